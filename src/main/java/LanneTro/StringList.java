/*
 * String list backed by a Vector whose reads never fail. getItem returns an empty string for an
 * out-of-range index or a null entry, and getInt returns 0 when parsing fails. The int-returning
 * mutators always return 0.
 */
package LanneTro;

import java.util.Vector;

public class StringList {
    private Vector items = new Vector();

    public StringList() {
    }

    public String getItem(int index) {
        return index >= 0 && index < this.items.size() ? (this.items.elementAt(index) == null ? "" : this.items.elementAt(index).toString()) : "";
    }

    public String get(int index) { return getItem(index); }

    public int addInt(int i) {
        this.items.addElement("" + i);
        return 0;
    }

    public int addItem(String item) {
        this.items.addElement(item);
        return 0;
    }

    /**
     * Growing the list pads it with null entries, which getItem reads as empty strings.
     */
    public int setSize(int size) {
        this.items.setSize(size);
        return 0;
    }

    public int setItem(int index, String item) {
        // Unlike getItem, an index outside the current size makes Vector throw.
        this.items.setElementAt(item, index);
        return 0;
    }

    public int size() {
        return this.items.size();
    }

    public void clear() {
        this.items.setSize(0);
    }

    public int getInt(int i) {
        int ret = 0;

        try {
            // "abc" and "0" both yield 0, so a result of 0 does not show that parsing succeeded.
            ret = Integer.parseInt(this.getItem(i));
        } catch (Exception e) {
        }

        return ret;
    }

    public int indexOf(String item) {
        return this.items.indexOf(item);
    }

    public int removeItem(int i) {
        // An out-of-range index is ignored.
        if (i >= 0 && i < this.items.size()) {
            this.items.removeElementAt(i);
        }

        return 0;
    }

    @Override
    public String toString() {
        // Items are joined without spaces or quotes: items a and b give [a,b], and an empty list
        // gives [].
        StringBuilder ret = new StringBuilder("[");
        if (this.items.size() > 0) {
            ret.append(this.items.elementAt(0).toString());

            for(int i = 1; i < this.items.size(); ++i) {
                ret.append(",");
                ret.append(this.items.elementAt(i).toString());
            }
        }

        ret.append("]");
        return ret.toString();
    }

    public int getCount() { return size(); }
}
