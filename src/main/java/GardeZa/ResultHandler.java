/*
 * Callback interface through which results arrive as text, pairs, flags, codes, blobs or binary
 * columns, each tagged with an identifier or value string.
 */
package GardeZa;

public interface ResultHandler
{
    void onNamedText(String val, int mimeOption, String contentType);
    void onFlags(String val, int mimeOption, boolean[] annotations);
    void onBlob(String id, byte[] blob, boolean shared);
    void onPair(String val, int mimeOption, String contentType);
    void onCodedText(String val, int mimeOption, String contentType);
    void onCode(String id);
    void onBinaryColumn(String id, byte[] items, String srcType, String timeType, String valueType, boolean[] annotations);
    void onEntry(String name, String value);
}
