/*
 * Growable list of strings where reads outside the list or of null entries give an empty string
 * instead of failing.
 */
package GardeZa;

import java.util.Vector;

public class StringList2 {
    private Vector items = new Vector();

    public String get(int index) {
        // Indexes below 0 or at or beyond the size give "" rather than an exception.
        if (index >= 0 && index < items.size()) {
            if (items.elementAt(index) == null) {
                return "";
            }
            return items.elementAt(index).toString();
        }
        return "";
    }

    /**
     * Always returns 0; the return value carries no information, and set and setSize do the same.
     */
    public int add(String element) {
        items.addElement(element);
        return 0;
    }

    public int setSize(int parameter) {
        // Growing pads with null entries, which get reads as "".
        items.setSize(parameter);
        return 0;
    }

    public int set(int index1, String element) {
        // Unlike get, an index outside the list throws ArrayIndexOutOfBoundsException from Vector.
        items.setElementAt(element, index1);
        return 0;
    }

    public int size() {
        return items.size();
    }

    public void clear()
    {
        items.setSize(0);
    }

    public int indexOf(String s)
    {
        return items.indexOf(s);
    }

    @Override
    public String toString()
    {
        // Entries are joined with commas and no spaces inside brackets; an empty list gives "[]".
        StringBuilder sb = new StringBuilder("[");

        if (items.size() > 0) {
            sb.append(items.elementAt(0).toString());

            for (int j = 1; j < items.size(); j++) {
                sb.append(",");
                sb.append(items.elementAt(j).toString());
            }
        }

        sb.append("]");

        return sb.toString();
    }
}
