/*
 * Callback interface for leveled output: text lines, named entries, byte dumps, warnings, info,
 * name/value fields, flag arrays and multi-part records, plus flush.
 */
package LanneTro;

public interface EventSink2 extends ListenerBase {
    void writeLine(int level, String text);

    void writeEntry(String name, int level, String text);

    void writeBytes(int level, byte[] data, boolean flag);

    void writeWarning(int level, String text);

    void writeInfo(int level, String text);

    void writeField(String name, String value);

    void flush();

    void writeFlags(String name, boolean[] flags);

    void writeRecord(String name, String kind, String value, String label, String detail, boolean enabled);
}
