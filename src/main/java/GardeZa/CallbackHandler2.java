/*
 * Listener contract with fifteen callbacks, each receiving one kind of event as plain values:
 * names and strings, indexes and counts, flags, or a byte array with its id, offset and length.
 * The interface declares no default methods, so an implementer must supply every one.
 */
package GardeZa;

public interface CallbackHandler2 extends java.util.EventListener {
    void onBooleanArray(int start, int count, boolean[] values);
    void onEntryText(int index, String text);
    void onEntryName(int index, String name);
    void onCount(int count);
    void onEntryValue(int index, String value);
    void onPair(String key, String value);
    void onSextet(String name, String type, String value, String source, String target, boolean flag);
    void onStatus(int status);
    void onTriple(String name, int index, String value);
    void onBinary(int id, long offset, int length, byte[] data);
    void onRecord(String name, String type, String value, int flags, String source, String target, long size);
    void onNamed(String name);
    void onStrings(String name, String type, String value);
    void onFlagged(String name, boolean enabled, String value);
    void onComplex(String name, int start, int end, String type, String value, boolean flag);
}
