package GardeZa;

/**
 * A callback sink that takes tagged values, attributes, binary data and records. Implementations
 * decide how each write is handled.
 */
public interface EventSink4 {
    void writeTaggedString(int tagNumber, String strValue);

    void writeTaggedName(int tagNumber, String name);

    void writeAttribute(String key, String value);

    void writeBinary(int tag, long salt, int qCode, byte[] data);

    void writeText(int tagNumber, String textValue);

    void writeLength(int value);

    void writeTag(int b);

    void writeNamed(String name, int value, String message);

    void writeRange(String del, int gen, int eq);

    void writeElement(String prefix, String uri, String localName, String qName);

    void writeTriple(String a, String b, String c);

    void writePair(String key, String value);

    void writeRecord(String name, String type, String owner, String schema, String table, String column, long size, String format, String label, String value, String description, String extra);

    void writeAlias(String value);

    void writeBytes(byte[] data, String eol, String eole, String a, boolean[] nullableFlags);
}
