/*
 * A Vector-backed list of strings with lenient reads: getItem returns an empty string both for an
 * out-of-range index and for a null slot.
 */
package LanneTro;

import java.util.Vector;

public class StringList3 {
    private Vector items = new Vector();

    public String getItem(int index) {
        String result = "";

        if ((index >= 0) && (index < items.size())) {
            if (items.elementAt(index) == null) {
                result = "";
            } else {
                result = items.elementAt(index).toString();
            }
        }

        return result;
    }

    public int add(String val) {
        // The returned status is always zero.
        int result = 0;

        items.addElement(val);

        return result;
    }

    public int truncate(int length) {
        int result = 0;
        // Growing the list pads it with null slots, which getItem reads as empty strings;
        // shrinking it drops the tail.
        items.setSize(length);

        return result;
    }

    public int set(int index, String value) {
        int result = 0;

        // Unlike getItem, an index outside the list throws from the Vector.
        items.setElementAt(value, index);

        return result;
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.setSize(0);
    }

    public int indexOf(String findString) {
        return items.indexOf(findString);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("[");

        if (items.size() > 0) {
            result.append(items.elementAt(0).toString());

            for (int i = 1; i < items.size(); i++) {
                result.append(",");
                result.append(items.elementAt(i).toString());
            }
        }

        result.append("]");

        return result.toString();
    }
}
