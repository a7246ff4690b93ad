/*
 * Declares a writer with tag, code, pair, text, number and record calls much like
 * ProtocolVisitor's, plus writeFourFields, writeFlag and writeLine. The two interfaces are not
 * related by inheritance, so a class serving both must implement each.
 */
package GardeZa;

public interface ProtocolWriter2 {
    void writeTagString(int type, String value);
    void writeTagValue(int tagNumber, String tagValue);
    void writeTag(int tagNumber);
    void writeText(String text);
    void writeFourFields(String val1, String val2, String val3, String val4);
    void writeCode(int type, String value);
    void writeKeyValue(String key, String value);
    void writeTagPair(int tagNumber, String name, String value);
    void writeFlag(String flag, String name, boolean value);
    void writeSixFields(String val1, String val2, String val3, String val4, String val5, boolean val6);
    void writeBytes(byte[] data, String name, String value, String str, boolean[] flags);
    void writeLine(String text);
    void writeNumber(int number);
    void writeMixed(String name, int number, String str);
    void writeRecord(int timestamp, long id, int type, byte[] data);
}
