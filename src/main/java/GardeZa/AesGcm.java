/*
 * Declares a write-only sink that emits ints, strings, string arrays, boolean flag arrays and byte
 * blocks in fixed combinations, with one method per argument shape. Nothing is returned, so any
 * encoding, framing or error handling belongs to the implementation.
 */
package GardeZa;

public interface AesGcm {

    void writeIntString(int tag, String value);

    void writeStringIntString(String name, int tag, String text);

    void writeIntStringB(int code, String text);

    void writeInt(int value);

    void writeIntStringC(int code, String text);

    void writeStringPair(String name, String type);

    void writeStringArrays(String[] names, String[] types);

    void writeIntStringPair(int tag, String name, String alias);

    void writeStringFlags(String name, boolean[] options);

    void writeNamedArrays(String prefix, String type, String[] fields,
                          String[] details);

    /**
     * This is the widest text header shape here, with five strings and a flag; writeBinaryHeader
     * starts with raw bytes and takes a flag array in place of the key and filler.
     */
    void writeFullHeader(String name, String key, String filler, String value, String terminator, boolean unlimitedVal);

    void writeBinaryHeader(byte[] data, String name, String value, String terminator, boolean[] fields);

    void writeString(String text);

    void writeIntB(int code);

    void writeNamedIntString(String name, int code, String text);

    void writeLongBlock(int code, long sizeOrLength, int reserved, byte[] data);
}
