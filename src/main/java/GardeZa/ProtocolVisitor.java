/*
 * Declares write callbacks for tags, codes, key-value pairs, text, numbers, flag arrays, byte data
 * with metadata, and timestamped records. Each callback takes its values as separate arguments.
 * The format each call produces is left to the implementing class.
 */
package GardeZa;

public interface ProtocolVisitor {
    void writeTagString(int i, String str);

    void writeMixed(String m1, int i, String m2);

    void writeTagValue(int i, String str);

    void writeTag(int i);

    void writeCode(int i, String str);

    void writeKeyValue(String key, String val);

    void writeTagPair(int i, String key, String val);

    void writeNamedPair(String key, String val);

    void writeTenFields(int i, String param1, String param2, String param3, String param4, String param5, String param6, String param7, String param8, String param9);

    void writeFlags(String title, boolean[] flags);

    void writeSixFields(String param1, String param2, String param3, String param4, String param5, boolean flag);

    void writeBytes(byte[] data, String param1, String param2, String param3, boolean[] param4);

    void writeText(String str);

    void writeNumber(int i);

    void writeNamedMixed(String m1, int id, String m2);

    /**
     * The record takes an int timestamp and a long id, in that order, before its type and bytes.
     */
    void writeRecord(int timestamp, long id, int type, byte[] data);
}
