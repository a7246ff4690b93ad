/*
 * Keeps an ordered list of strings in a Vector with index-based access. Out-of-range reads return
 * an empty string, and integer reads fall back to 0. Integers are stored as their decimal text, so
 * getInt parses them back. The int-returning mutators return 0 whenever they return normally.
 */
package GardeZa;

import java.util.Vector;

public
class StringList {
    private Vector items = new Vector();

    public String get(int nIndex) {
        // Out-of-range indexes and null entries both give "", so a caller cannot tell them from a
        // stored empty string.
        if (nIndex >= 0 && nIndex < items.size()) {
            if (items.elementAt(nIndex) == null)
                return "";
            return items.elementAt(nIndex).toString();
        } else
            return "";
    }

    public int addInt(int nInteger) {
        items.addElement("" + nInteger);
        return 0;
    }

    public int add(String sValue) {
        items.addElement(sValue);
        return 0;
    }

    /**
     * nSize is capped at the string length, so the substring never overruns. A negative nSize
     * still throws.
     */
    public int addPrefix(String sValue, int nSize) {
        if (nSize > sValue.length())
            nSize = sValue.length();
        items.addElement(sValue.substring(0, nSize));
        return 0;
    }

    /**
     * Vector.setSize drops items past nSize or pads the list with null entries, which get reports
     * as "".
     */
    public int truncate(int nSize) {
        items.setSize(nSize);
        return 0;
    }

    public int setSize(int nSize) { return truncate(nSize); }

    /**
     * Unlike get, set does no range check, and Vector.setElementAt throws for an index outside the
     * current size.
     */
    public int set(int nIndex, String sValue) {
        items.setElementAt(sValue, nIndex);
        return 0;
    }

    public int setInt(int nIndex, int nValue) {
        items.setElementAt("" + nValue, nIndex);
        return 0;
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.setSize(0);
    }

    /**
     * Any parse failure, including the "" returned for a missing index, gives 0.
     */
    public int getInt(int nIndex) {
        int nResult = 0;
        try {
            return Integer.parseInt(get(nIndex));
        } catch (Exception e) {
        }
        return nResult;
    }

    public int length(int nIndex) {
        return get(nIndex).length();
    }

    public int flagAt(int nIndex) { return length(nIndex); }

    public int indexOf(String string) {
        return items.indexOf(string);
    }

    /**
     * An out-of-range index is ignored.
     */
    public int remove(int nIndex) {
        if (nIndex >= 0 && nIndex < items.size()) {
            items.removeElementAt(nIndex);
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb;
        sb = new StringBuilder();
        // Items are joined with commas and no spaces, for example [a,b,c]. An empty list prints
        // [].
        sb.append("[");
        if (items.size() > 0) {
            sb.append(items.elementAt(0).toString());
            for (int x = 1; x < items.size(); x++) {
                sb.append(",");
                sb.append(items.elementAt(x).toString());
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
