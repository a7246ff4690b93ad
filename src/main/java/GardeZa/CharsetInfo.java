package GardeZa;

import java.nio.charset.Charset;

/**
 * A MySQL character set with its default collation: the collation id sent in the handshake and
 * in column definitions, the names shown by SHOW CHARACTER SET / SHOW COLLATION, the maximum bytes
 * per character and the Java charset that encodes it.
 */
class CharsetInfo {
  public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

  public static final CharsetInfo[] ALL = {
    new CharsetInfo(1, "big5", "big5_chinese_ci", "Big5 Traditional Chinese", 2, "Big5"),
    new CharsetInfo(8, "latin1", "latin1_swedish_ci", "cp1252 West European", 1, "windows-1252"),
    new CharsetInfo(9, "latin2", "latin2_general_ci", "ISO 8859-2 Central European", 1, "ISO-8859-2"),
    new CharsetInfo(11, "ascii", "ascii_general_ci", "US ASCII", 1, "US-ASCII"),
    new CharsetInfo(12, "ujis", "ujis_japanese_ci", "EUC-JP Japanese", 3, "EUC-JP"),
    new CharsetInfo(13, "sjis", "sjis_japanese_ci", "Shift-JIS Japanese", 2, "Shift_JIS"),
    new CharsetInfo(19, "euckr", "euckr_korean_ci", "EUC-KR Korean", 2, "EUC-KR"),
    new CharsetInfo(24, "gb2312", "gb2312_chinese_ci", "GB2312 Simplified Chinese", 2, "GB2312"),
    new CharsetInfo(28, "gbk", "gbk_chinese_ci", "GBK Simplified Chinese", 2, "GBK"),
    new CharsetInfo(33, "utf8", "utf8_general_ci", "UTF-8 Unicode", 3, "UTF-8"),
    new CharsetInfo(35, "ucs2", "ucs2_general_ci", "UCS-2 Unicode", 2, "UTF-16BE"),
    new CharsetInfo(45, "utf8mb4", "utf8mb4_general_ci", "UTF-8 Unicode", 4, "UTF-8"),
    new CharsetInfo(51, "cp1251", "cp1251_general_ci", "Windows Cyrillic", 1, "windows-1251"),
    new CharsetInfo(54, "utf16", "utf16_general_ci", "UTF-16 Unicode", 4, "UTF-16BE"),
    new CharsetInfo(60, "utf32", "utf32_general_ci", "UTF-32 Unicode", 4, "UTF-32BE"),
    new CharsetInfo(63, "binary", "binary", "Binary pseudo charset", 1, "ISO-8859-1")
  };

  private int id;
  private String name;
  private String collation;
  private String description;
  private int maxLength;
  private String javaName;

  private CharsetInfo(int id, String name, String collation, String description, int maxLength, String javaName) {
    this.id = id;
    this.name = name;
    this.collation = collation;
    this.description = description;
    this.maxLength = maxLength;
    this.javaName = javaName;
  }

  /** The character set with the given collation id, or null. */
  public static CharsetInfo fromId(int id) {
    for (int i = 0; i < ALL.length; i++) {
      if (ALL[i].id == id) return ALL[i];
    }
    return null;
  }

  /** The character set of the given name, ignoring case, or null. */
  public static CharsetInfo fromName(String name) {
    if (name == null) return null;
    for (int i = 0; i < ALL.length; i++) {
      if (ALL[i].name.equalsIgnoreCase(name)) return ALL[i];
    }
    return null;
  }

  /** The character set whose default collation has the given name, ignoring case, or null. */
  public static CharsetInfo fromCollation(String collation) {
    if (collation == null) return null;
    for (int i = 0; i < ALL.length; i++) {
      if (ALL[i].collation.equalsIgnoreCase(collation)) return ALL[i];
    }
    return null;
  }

  /** The bytes as text in the character set of the given collation id (UTF-8 when unknown). */
  public static String decodeBytes(byte[] data, int id) {
    CharsetInfo info = fromId(id);
    return new String(data, info == null ? DEFAULT_CHARSET : info.getCharset());
  }

  public int getId() {
    return id;
  }

  public String getCharsetName() {
    return name;
  }

  public String getCollation() {
    return collation;
  }

  public String getDescription() {
    return description;
  }

  /** The maximum number of bytes one character takes. */
  public int getMaxLength() {
    return maxLength;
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
   * The width in bytes of a character unit and so of the 0 that ends a string: 2 for ucs2 and
   * utf16, 4 for utf32, 1 otherwise.
   */
  public int getEncodingLimit() {
    if (name.equals("ucs2") || name.equals("utf16")) return 2;
    if (name.equals("utf32")) return 4;
    return 1;
  }

  /** The Java name of the charset that encodes this character set. */
  public String getName() {
    return javaName;
  }

  public Charset getCharset() {
    try {
      return Charset.forName(javaName);
    } catch (Exception ex) {
      return DEFAULT_CHARSET;
    }
  }
}
