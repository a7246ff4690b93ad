/*
 * Sink for structured output: named entries with start and size, leveled lines, plain text, and
 * byte blocks tagged with a type, stream and value.
 */
package LanneTro;

public interface RecordWriter {
    void writeEntry(String entryName, int entryStart, String entryType, int entrySize);

    void writeLine(int level, String value);

    void writeText(String value);

    void writeBlock(byte[] content, String blockType, String stream, String value, int valueStart, int valueSize);

    void writeBlockFlag(byte[] data, String blockType, String stream, String value, boolean state);
}
