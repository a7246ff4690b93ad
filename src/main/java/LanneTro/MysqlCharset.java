/*
 * Describes a fixed set of MySQL character sets, each tying a numeric id, a MySQL name and a
 * collation to a Java charset and name, and converts strings to and from bytes by id. Every lookup
 * scans ALL_CHARSETS in order and returns the first match or null. encodeString and decodeBytes
 * fall back to utf8 when the id has no Java name.
 */
package LanneTro;

import java.nio.charset.Charset;

public class MysqlCharset {

  static public Charset ascii = Charset.forName("ascii");
  static public Charset utf16le = Charset.forName("UTF-16LE");
  static public Charset utf8 = Charset.forName("UTF-8");
  static public Charset latin1Charset = Charset.forName("iso-8859-1");
  static public Charset latin1 = Charset.forName("latin1");
  static public Charset gb2312Charset = Charset.forName("gb2312");
  // Null means Binary
  static public Charset binaryCharset = null;

  static public final int UTF8_ID = 0x21;
  static public final int LATIN1_ID = 0x08;
  static public final int BINARY_ID = 0x3f;

  /**
   * Every entry is marked multibyte and lowercase-compare and gets a 1-byte buffer. The number
   * before each Java alias is the maximum number of bytes per character, 3 for utf8.
   */
  static public MysqlCharset ALL_CHARSETS[] = {
    new MysqlCharset(UTF8_ID, utf8,          "utf8",     "utf8_general_ci",    true,  true, 3, "utf-8", "utf-8",     1, "UTF-8 Unicode",   1),
    new MysqlCharset(LATIN1_ID, latin1,        "latin1",   "latin1_swedish_ci",  true,  true, 1, "latin1","latin1",    1, "cp1252 West European", 1),
    new MysqlCharset(0x18, gb2312Charset,   "gb2312",   "gb2312_chinese_ci",  true,  true, 2, "gb2312","gb2312",    1, "GB2312 Simplified Chinese", 1),
    new MysqlCharset(BINARY_ID, binaryCharset, "binary",   "binary",             true,  true, 1, null, null, 1, "Binary", 1),
  };


  private Charset charset;

  private String mysqlName;

  private String collation;

  private String javaAlias;

  private String javaName;

  private String description;

  private int id;

  private int maxLength;

  private int priority;

  private byte buffer[];

  private boolean multibyte;

  private boolean lowercaseCompare;


  /**
   * Leaves id at 0, and the MySQL name, collation, description and buffer null.
   */
  public MysqlCharset(Charset cs, String al, String jname, int pri) {
    charset = cs;
    javaAlias = al;
    javaName = jname;
    priority = pri;
  }

  private MysqlCharset(int id2, Charset cs, String mname, String col, boolean mbyte, boolean lowerc, int maxl, String alias, String jname, int bufferLen, String descript, int priority2) {
    id = id2;
    charset = cs;
    mysqlName = mname;
    collation = col;
    multibyte = mbyte;
    lowercaseCompare = lowerc;
    maxLength = maxl;
    javaAlias = alias;
    javaName = jname;
    buffer = new byte[bufferLen];
    description = descript;
    priority = priority2;
  }


  public int getId() {
    return id;
  }

  public String getCollation() {
    return collation;
  }

  public Charset getCharset() {
    return charset;
  }

  public String getJavaName() {
    return javaName;
  }

  public String getMysqlName() {
    return mysqlName;
  }

  public boolean isMultibyte() {
    return multibyte;
  }

  public boolean isLowercaseCompare() {
    return lowercaseCompare;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public String getDescription() {
    return description;
  }

  public int getPriority() {
    return priority;
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public int getBufferLength() {
    return buffer.length;
  }

  /** Every character set listed here is the default of its collation. */
  public boolean isDefault() {
    return true;
  }

  /** Every character set listed here is built in. */
  public boolean isCompiled() {
    return true;
  }

  /** The sort length of the default collations: 1 byte per character. */
  public int getSortLength() {
    return 1;
  }


  /**
   * Returns the entry's own buffer, which is the same array on every call, or a new 1-byte array
   * for an unknown id.
   */
  public static byte[] getBytesForId(int id) {

    MysqlCharset cs = findById(id);
    if (cs != null) return cs.buffer;
    else {
      return new byte[1];
    }

  }


  public static String getJavaNameForId(int id) {
    MysqlCharset cs = findById(id);
    if (cs != null) return cs.javaName;
    return null;
  }


  /**
   * Matches without regard to case. collation must not be null, because equalsIgnoreCase is called
   * on it.
   */
  public static MysqlCharset findByCollation(String collation) {
    for (int i = 0; i < ALL_CHARSETS.length; i++) {
      MysqlCharset cs = ALL_CHARSETS[i];
      if (collation.equalsIgnoreCase(cs.getCollation())) return cs;
    }
    return null;
  }

  /**
   * Same rules as findByCollation, applied to the MySQL name.
   */
  public static MysqlCharset findByMysqlName(String mysqlName) {
    for (int i = 0; i < ALL_CHARSETS.length; i++) {
      MysqlCharset cs = ALL_CHARSETS[i];
      if (mysqlName.equalsIgnoreCase(cs.getMysqlName())) return cs;
    }
    return null;
  }

  public static MysqlCharset findById(int id) {
    for (int i = 0; i < ALL_CHARSETS.length; i++) {
      MysqlCharset cs = ALL_CHARSETS[i];
      if (id == cs.id) return cs;
    }
    return null;
  }

  /**
   * A null array gives an empty string. Unknown ids and the binary id (63) both decode as utf8. A
   * decoding failure returns null rather than throwing.
   */
  public static String decodeBytes(byte buf2[], int charset) {
    if (buf2 == null) return "";
    String name = getJavaNameForId(charset);
    if (name == null) name = "utf8";
    String result = null;
    try {
      result = new String(buf2, name);
    } catch (Exception e) {}
    return result;
  }

  /**
   * A null string gives an empty array, and so does an encoding failure. Ids fall back to utf8 as
   * in decodeBytes.
   */
  public static byte[] encodeString(String value, int charset) {
    if (value == null) return new byte[0];
    String name = getJavaNameForId(charset);
    if (name == null) name = "utf8";
    byte result[] = null;
    try {
      result = value.getBytes(name);
    } catch (Exception e) { result = new byte[0]; }
    return result;
  }
}
