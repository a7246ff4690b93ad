/*
 * Keeps an ordered list of cache pages and closes the oldest ones once the count exceeds
 * maxPageCount. Closed pages stay in the list, and firstLivePage marks the first page not yet
 * closed.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

class PageCache
{
    private List<CachePage> pages;
    private int maxPageCount = GlobalDefaults.current.getInt(ConnectionProperty.MaxCachePageCount, 5);
    private int firstLivePage;

	public PageCache()
	{
		pages = new ArrayList<CachePage>();
        firstLivePage = 0;
	}

    public int getFirstLivePage()
    {
        return firstLivePage;
    }

	public void setMaxPageCount(int maxCount)
	{
		this.maxPageCount = maxCount;
		evictOldPages();
	}

	public int getMaxPageCount()
	{
		return this.maxPageCount;
	}

	public void addPage(CachePage page)
	{
		pages.add(page);
		evictOldPages();
	}

	public CachePage getPage(int index)
	{
		return pages.get(index);
	}

	public int getPageCount()
	{
		return pages.size();
	}

	private void evictOldPages()
	{
		// A zero or negative limit turns eviction off.
		if (this.maxPageCount <= 0)
			return;

		// Starting at firstLivePage skips pages already closed. Example: with a limit of 5, 7
		// pages and firstLivePage 0, pages 0 and 1 are closed and firstLivePage becomes 2.
		for (int i = firstLivePage; i < getPageCount() - maxPageCount; i++)
		{
			pages.get(i).close();  // Close pages beyond the limit
			firstLivePage = i + 1;
		}
	}
}
