/*
 * Declares a sink of setters through which a producer passes names, values, labels, counts, flags,
 * typed values and blobs, addressed by index or by name; it extends KeyCallback and holds no
 * logic.
 */
package LanneTro;

public interface ResultWriter extends KeyCallback {
    void setNameAt(int index, String name);

    void setNamedValue(String name, int value, String text);

    void setValueAt(int index, String value);

    void setCount(int count);

    void setLabelAt(int index, String label);

    void setPair(String key, String value);

    void setTriple(int index, String first, String second);

    void setFlags(String name, boolean[] flags);

    void setDetails(String first, String second, String third, String fourth, String fifth, boolean flag);

    void setTyped(String name, int value, String text);

    void setKind(int kind);

    void setBlob(int index, long size, int kind, byte[] data);
}
