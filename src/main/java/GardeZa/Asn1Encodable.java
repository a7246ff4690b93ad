package GardeZa;

import java.nio.charset.Charset;

/**
 * A TDS collation: its name and its five-byte code as it goes on the wire. The first four bytes
 * hold, little-endian, the LCID (low 20 bits), the comparison flags (next 8 bits) and the version;
 * the fifth byte is the SQL sort id (0 for Windows collations).
 */
public class Asn1Encodable
{
  private static final int LCID_JAPANESE = 0x0411;

  private String name;
  private long code;

  public Asn1Encodable(String name, long code) {
    this.name = name;
    this.code = code;
  }

  public String getName() {
    return name;
  }

  /** The collation name (COLLATION_NAME of the column rowset). */
  public String getCharacterSet() { return getName(); }

  public long getCode() {
    return code;
  }

  public long getValue() { return getCode(); }

  /** The five bytes in wire order. */
  public byte[] toBytes() {
    return new byte[] {
      (byte)(code >>> 32), (byte)(code >>> 24), (byte)(code >>> 16), (byte)(code >>> 8), (byte)code
    };
  }

  /** The collation info word as it reads little-endian from the first four wire bytes. */
  private int info() {
    return Integer.reverseBytes((int)(code >>> 8));
  }

  /** The LCID of the collation (COLUMN_LCID of the column rowset). */
  public int getPrecision() {
    return info() & 0xFFFFF;
  }

  /** The comparison flags byte of the collation (ignore case, accent, kana, width...). */
  public byte getFlags() {
    return (byte)(info() >>> 20);
  }

  /** The charset of the collation's code page. */
  public Charset getEncoding() {
    if (getPrecision() == LCID_JAPANESE)
      return Charset.forName("MS932");
    return Charset.forName("Cp1252");
  }

  public String decode(byte[] data, int offset, int length) {
    return new String(data, offset, length, getEncoding());
  }

  public String decodeValue(byte[] data, int offset, int length) { return decode(data, offset, length); }

  public byte[] encode(String value) {
    return value.getBytes(getEncoding());
  }
}
