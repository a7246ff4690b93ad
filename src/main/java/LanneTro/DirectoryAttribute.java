/*
 * Holds one directory attribute: its name, raw byte value, modification operation, an optional
 * string form and an optional converter. getFormattedValue and setFormattedValue turn raw bytes
 * into readable text and back for attributes whose names end in GUID or Sid, but only when a
 * converter is set and enables that format. In every other case, and on any conversion error, the
 * bytes pass through unchanged.
 */
package LanneTro;

public class DirectoryAttribute extends PathNodeBase
{
  private   int    modOp;
  private   String attributeName;
  private   byte[] value;
  /**
   * Set only by the string constructors, and cleared whenever setValue replaces the bytes, so it
   * never describes a different value.
   */
  private   String stringValue = null;
  private   LdapSettings converter;

  public DirectoryAttribute()
  {
    this("", "", 0);
  }

  public DirectoryAttribute(String attributeName)
  {
    this(attributeName, CryptoBase2.EMPTY_BYTES, 0);
  }

  public DirectoryAttribute(String attributeName, String value)
  {
    this(attributeName, value, 0);
  }

  public DirectoryAttribute(String attributeName, String value, int modOp)
  {
    this(attributeName, DataUtil.getBytes(value), modOp);
    this.stringValue = value;
  }

  public DirectoryAttribute(String attributeName, byte[] value, int modOp)
  {
    this(null, attributeName, value, modOp);
  }

  /**
   * A null converter is allowed; formatted and raw values are then identical.
   */
  public DirectoryAttribute(LdapSettings converter, String attributeName, byte[] value, int modOp)
  {
    this.converter = converter;
    this.modOp = modOp;
    this.attributeName = attributeName;
    this.value = value;
  }

  public  int    getModOp() { return modOp; }
  public  String getAttributeName() { return attributeName; }
  public  byte[] getValue() { return value; }
  public  byte[] getFormattedValue() { return decodeValue(this.getValue()); }
  public  String getStringValue() { return stringValue; }

  public  void   setModOp(int modOp) throws DriverException {
    // Only 0 to 2 are accepted here; the constructors store modOp as given.
    if (modOp >= 0 && modOp <= 2)
      this.modOp = modOp;
    else
      throw new DriverException(202, "Invalid ModOp value.");
  }
  public  void   setAttributeName(String attributeName) { this.attributeName = attributeName; }
  public  void   setValue(byte[] value)
  {
    this.value = value;
    // Any cached string form is dropped, since it no longer matches the new bytes.
    stringValue = null;
  }

  public  void   setFormattedValue(byte[] value)
  {
    setValue(encodeValue(value));
  }

  public  void  setConverter(LdapSettings converter)
  {
    this.converter = converter;
  }

  /**
   * Returns the input array itself whenever no conversion applies or an exception is thrown,
   * because ret is only reassigned after a conversion completes.
   */
  private byte[] decodeValue(byte[] value)
  {
    byte[] ret = value;

    try
    {
      if (converter == null || DataUtil.isNullOrEmpty(attributeName) || value == null || value.length <= 0)
              return ret;
     if (converter.hasGuidFormat() && attributeName.endsWith("GUID"))
      {
        ret = converter.encodeText(DataUtil.formatGuid(value));
      }
      else if (converter.hasSidFormat() && attributeName.endsWith("Sid"))
      {
        // Fewer than 28 bytes cannot hold the header plus five 4-byte values, so the raw bytes are
        // returned.
        if (value.length < 28)
        {
          return ret;
        }
        // readable form: S-<byte 0>-<byte 1> followed by five 4-byte values starting at offset 8
        int index = 0;
        String sid = "S" + "-" + value[index++];
        sid += "-" + value[index++];
        // Bytes 2 to 7 are skipped. For example, bytes 0 and 1 holding 1 and 5, followed by five
        // values read at offsets 8, 12, 16, 20 and 24, produce "S-1-5-v1-v2-v3-v4-v5".
        index += 6;
        for (int st = 0;  st < 5; ++st)
        {
          sid += "-" + DataUtil.readUnsigned(value, index, 4);
          index += 4;
        }
        ret = converter.encodeText(sid);
      }
    }
    catch (Exception ex)
    {

    }
    return ret;
  }

  private byte[] encodeValue(byte[] value)
  {
    byte[] ret = value;
    try
    {
      if (converter == null || DataUtil.isNullOrEmpty(attributeName) || value == null || value.length <= 0)
        return ret;
      if (converter.hasGuidFormat() && attributeName.endsWith("GUID"))
      {
        ret = DataUtil.parseGuid(converter.decodeText(value));
      }
      else if (converter.hasSidFormat() && attributeName.endsWith("Sid"))
      {
        // parts 1 and 2 fill bytes 0, 1 and 7; parts 3 to 7 become 4-byte values from offset 8
        int index = 0;
        String[] objectSidParts = DataUtil.split(converter.decodeText(value), "-", true, true);
        // At least eight dash-separated parts are needed, and the first must be "S". Any parts
        // after the eighth are ignored.
        if ( objectSidParts == null || objectSidParts.length < 8 || !objectSidParts[0].equals("S"))
          return ret;
        byte[] sid = new byte[28];
        ret = sid;
        // Worked example: "S-1-5-21-10-20-30-40" sets byte 0 to 1, and bytes 1 and 7 to 5. It then
        // writes 21, 10, 20, 30 and 40 as 4-byte values at offsets 8, 12, 16, 20 and 24, leaving
        // index at 28.
        for (int st = 1;  st < 8; ++st)
        {
          if (st == 1)
            sid[index++] = (byte)(Integer.parseInt(objectSidParts[st]) & 0xFF);
          else if (st == 2)
          {
            sid[index++] = (byte)(Integer.parseInt(objectSidParts[st]) & 0xFF);
            index += 5;
            sid[index++] = (byte)(Integer.parseInt(objectSidParts[st]) & 0xFF);
          }
          else
          {
            DataUtil.writeUnsigned(Long.parseLong(objectSidParts[st]), sid, index, 4);
            index += 4;
          }
        }
      }
    }
    catch (Exception ex)
    {
    }
    return ret;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
