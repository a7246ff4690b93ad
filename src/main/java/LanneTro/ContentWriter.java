/*
 * Declares a sink for serialized content, with a separate write method for each kind of item,
 * taking codes, names, values and flags as arguments.
 */
package LanneTro;

/**
 * Low-level writer for serialized content.
 */

public interface ContentWriter
{
    public void writeCode(int code, String param);

    public void writeNamed(String code, int paramcode, String param);

    public void writeTag(int i, String s);

    public void writeNumber(int number);

    public void writeOption(int param1, String param);

    public void writeValue(String name, String val);

    public void writeField(int propertyCode, String name, String val);

    public void writeFlags(String set, boolean[] flags);

    public void writeRecord(String table, String schema, String format, String key, String property, boolean valueIsDeferred);

    /**
     * Unlike writeRecord, the deferred flag here is a boolean array.
     */
    public void writeBinary(byte[] bytes, String guid, String extension, String mimeType, boolean[] valueIsDeferred);

    public void writeText(String noStandardMobileTextProcessing);

    public void writeIndent(int position);

    public void writeRef(String table, int property, String key);

    /**
     * Unlike writeNumber, the value is a long and comes with a tag and a flag.
     */
    public void writeLong(int tag, long val, int flag);
}
