/*
 * Extends DataSink with calls for writing tagged and coded values, lengths, counts and raw bytes,
 * plus flush; encoding is left to implementations.
 */
package LanneTro;

public interface StreamWriter extends DataSink {
    void writeCode(int value);

    void writeCodeValue(int value, String data);

    void writeNamedValue(String name, int number, String value);

    void writeBytes(byte[] v);

    void writeTagValue(int tag, String name);

    void writeTag(int tag);

    void writeLength(int length);

    void writeStringValue(int tag, String value);

    void flush();

    void writeRaw(byte[] data);

    void writeFlag(int repeatCount);

    void writeCount(int data);
}
