package LanneTro;

import java.util.Vector;

/**
 * An ordered list of strings, filled by the tokenizers and read by index.
 */
public class ArgumentList
{
    private Vector<String> items = new Vector<String>();

    public void addItem(String item)
    {
        this.items.add(item);
    }

    public String getItem(int index)
    {
        return this.items.get(index);
    }

    public int size()
    {
        return this.items.size();
    }

    public void clear()
    {
        this.items.clear();
    }
}
