/*
 * Holds one LDAP attribute: a name, a modification operation and a raw byte value, with an
 * optional text form. When a schema is set, getValue and setValue convert between raw bytes and
 * text form for attributes whose names end in "GUID" or "Sid". They do this only if the schema
 * enables that format. Any other attribute passes through unchanged.
 */
package LanneTro;

public class LdapAttribute extends AbstractSettings {
  private int modOp;
  
  private String attrName;
  
  private byte[] rawValue;
  
  /**
   * Set only by the String constructor and cleared whenever the raw value is replaced, so it may
   * be null even when a value exists.
   */
  private String textValue = null;
  
  private LdapSettings schema;
  
  private static final byte[] EMPTY_VALUE = new byte[0];
  
  public LdapAttribute() { this("", "", 0); }
  
  public LdapAttribute(String attrName) { this(attrName, EMPTY_VALUE, 0); }
  
  public LdapAttribute(String attrName, String value) { this(attrName, value, 0); }
  
  public LdapAttribute(String attrName, String value, int modOp) {
    this(attrName, StringUtil3.toBytes(value), modOp);
    this.textValue = value;
  }
  
  public LdapAttribute(String attrName, byte[] encoded, int modOp) { this(null, attrName, encoded, modOp); }
  
  public LdapAttribute(LdapSettings schema, String attrName, byte[] encoded, int modOp) {
    this.schema = schema;
    this.modOp = modOp;
    this.attrName = attrName;
    this.rawValue = encoded;
  }
  
  public int getModOp() { return this.modOp; }
  
  public String getAttrName() { return this.attrName; }
  
  public byte[] getRawValue() { return this.rawValue; }
  
  public byte[] getValue() { return encodeValue(getRawValue()); }
  
  public String getText() { return this.textValue; }
  
  public String getName() { return getAttrName(); }
  
  public int getFlags() { return getModOp(); }
  
  public void setModOp(int modOp) throws ConfigException {
    // Only 0, 1 and 2 are accepted here; the constructors store modOp unchecked.
    if (modOp >= 0 && modOp <= 2) {
      this.modOp = modOp;
      return;
    } 
    throw new ConfigException(202, "Invalid ModOp value.");
  }
  
  public void setAttrName(String attrName) { this.attrName = attrName; }
  
  public void setName(String attrName) { setAttrName(attrName); }
  
  public void setFlags(int modOp) throws ConfigException { setModOp(modOp); }
  
  public void setRawValue(byte[] value) {
    this.rawValue = value;
    this.textValue = null;
  }
  
  public void setValue(byte[] value) { setRawValue(decodeValue(value)); }
  
  public void setSchema(LdapSettings settings) { this.schema = settings; }
  
  /**
   * For GUIDs, the bytes become a GUID string, which is then encoded through the schema. For SIDs
   * of at least 28 bytes, it builds "S-" followed by byte 0 and byte 1. It then skips bytes 2–7
   * and appends five 4-byte unsigned values read from offsets 8, 12, 16, 20 and 24. Exceptions are
   * swallowed, and buf is returned.
   */
  private byte[] encodeValue(byte[] value) {
    byte[] buf = value;
    try {
      if (this.schema != null && !StringUtil3.isNullOrEmpty(this.attrName) && value != null && value.length > 0)
        if (this.schema.hasGuidFormat() && this.attrName.endsWith("GUID")) {
          buf = this.schema.encodeText(StringUtil3.toGuidString(value));
        } else if (this.schema.hasSidFormat() && this.attrName.endsWith("Sid") && value.length >= 28) {
          int nIndex = 0;
          String sid = "S";
          sid = sid + "-" + value[nIndex++];
          sid = sid + "-" + value[nIndex++];
          nIndex += 6;
          sid = sid + "-" + StringUtil3.readUnsigned(value, nIndex, 4);
          nIndex += 4;
          sid = sid + "-" + StringUtil3.readUnsigned(value, nIndex, 4);
          nIndex += 4;
          sid = sid + "-" + StringUtil3.readUnsigned(value, nIndex, 4);
          nIndex += 4;
          sid = sid + "-" + StringUtil3.readUnsigned(value, nIndex, 4);
          nIndex += 4;
          sid = sid + "-" + StringUtil3.readUnsigned(value, nIndex, 4);
          buf = this.schema.encodeText(sid);
        }  
    } catch (Exception exception) {}
    return buf;
  }
  
  private byte[] decodeValue(byte[] value) {
    byte[] buf = value;
    try {
      if (this.schema != null && !StringUtil3.isNullOrEmpty(this.attrName) && value != null && value.length > 0) {
        if (this.schema.hasGuidFormat() && this.attrName.endsWith("GUID")) {
          buf = StringUtil3.fromGuidString(this.schema.decodeText(value));
        } else if (this.schema.hasSidFormat() && this.attrName.endsWith("Sid")) {
          // The text must split into at least eight parts starting with "S" before anything is
          // written.
          String[] sidComponents = StringUtil3.split(this.schema.decodeText(value), "-", true, true);
          if (sidComponents != null && sidComponents.length >= 8 && sidComponents[0].equals("S")) {
            int nIndex = 0;
            buf = new byte[28];
            // Writes a 28-byte layout. Part 1 goes to byte 0. Part 2 goes to byte 1 and again to
            // byte 7, after skipping five bytes (index 2 plus 5 gives 7). Parts 3–7 are written as
            // 4-byte unsigned values at offsets 8, 12, 16, 20 and 24.
            for (int nIter = 1; nIter < 8; nIter++) {
              if (nIter == 1) {
                buf[nIndex++] = (byte)(Integer.parseInt(sidComponents[nIter]) & 0xFF);
              } else if (nIter == 2) {
                buf[nIndex++] = (byte)(Integer.parseInt(sidComponents[nIter]) & 0xFF);
                nIndex += 5;
                buf[nIndex++] = (byte)(Integer.parseInt(sidComponents[nIter]) & 0xFF);
              } else {
                StringUtil3.writeUnsigned(Long.parseLong(sidComponents[nIter]), buf, nIndex, 4);
                nIndex += 4;
              } 
            } 
          } 
        } 
      }
    } catch (Exception exception) {}
    return buf;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException { return super.clone(); }
}
