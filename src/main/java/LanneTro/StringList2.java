/*
 * Keeps an ordered list of strings in a Vector, with lenient reads that turn missing or null
 * entries into an empty string and numeric helpers built on them. Mutators return 0 whatever
 * happens.
 */
package LanneTro;

import java.util.Vector;

public class StringList2
{

    public StringList2()
    {
        data = new Vector();
    }

    public String get(int idx)
    {
        if(idx < 0 || idx >= data.size())
            return "";
        if(data.elementAt(idx) == null)
            return "";
        else
            return data.elementAt(idx).toString();
    }

    public int addInt(int val)
    {
        // Numbers are stored as their decimal text, so getInt can parse them back.
        data.addElement(val + "");
        return 0;
    }

    public int add(String val)
    {
        data.addElement(val);
        return 0;
    }

    public int addTruncated(String val, int trunc)
    {
        // A limit beyond the value's length keeps it whole: ("hello", 3) stores "hel" and ("hi",
        // 5) stores "hi".
        if(trunc > val.length())
            trunc = val.length();
        data.addElement(val.substring(0, trunc));
        return 0;
    }

    public int truncate(int size)
    {
        // Growing the list pads it with null entries, which get reports as empty.
        data.setSize(size);
        return 0;
    }

    public int set(int idx, String val)
    {
        // Unlike get, an index outside the list is not checked here and Vector throws.
        data.setElementAt(val, idx);
        return 0;
    }

    public int setInt(int idx, int val)
    {
        data.setElementAt(val + "", idx);
        return 0;
    }

    public int size()
    {
        return data.size();
    }

    public void clear()
    {
        data.setSize(0);
    }

    public int getInt(int idx)
    {
        int val = 0;
        try {
            // Missing or non-numeric entries such as "12a" give 0.
            val = Integer.parseInt(get(idx));
        }
        catch(Exception e) { }
        return val;
    }

    public int length3(int idx)
    {
        return get(idx).length();
    }

    public int getTag(int idx) { return length3(idx); }

    public int getValue(int idx) { return length3(idx); }

    public String getKind(int idx) { return get(idx); }

    public int count() { return size(); }

    public int indexOf(String s)
    {
        return data.indexOf(s);
    }

    public int remove(int idx)
    {
        // Out-of-range indexes are ignored.
        if(idx >= 0 && idx < data.size())
            data.removeElementAt(idx);
        return 0;
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder("[");
        if(data.size() > 0)
        {
            out.append(data.elementAt(0).toString());
            for(int i = 1; i < data.size(); i++)
            {
                out.append(",");
                out.append(data.elementAt(i).toString());
            }

        }
        out.append("]");
        return out.toString();
    }

    private Vector data;
}
