package LanneTro;

import java.util.ArrayList;

/**
 * The pages of rows a result set has read, kept in order so that they can be read again. The
 * index is the page a reader has moved to; getAvailable counts the rows of all pages held.
 */
class PageCache
{
    /**
     * A page of the cache: its rows can be dropped while its row count is kept.
     */
    abstract static class Page
    {
        public abstract void clearRows();

        public abstract int getTotal();
    }

    private ArrayList<Page> pages = new ArrayList<Page>();
    private int index = 0;

    public void add(Page page)
    {
        pages.add(page);
    }

    public int size()
    {
        return pages.size();
    }

    public Page get(int i)
    {
        return pages.get(i);
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public int getAvailable()
    {
        int total = 0;
        for (Page page : pages)
            total += page.getTotal();
        return total;
    }
}
