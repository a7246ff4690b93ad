package GardeZa;

import java.nio.charset.Charset;

/**
 * The charsets of TDS text: single-byte text without a collation reads and writes as ASCII,
 * Unicode text (NCHAR, NVARCHAR, NTEXT, login strings) as UTF-16LE.
 */
public class TdsCharsets
{
  public static Charset ASCII = Charset.forName("ascii");
  public static Charset UTF16LE = Charset.forName("UTF-16LE");
  public static Charset DEFAULT = ASCII;
  public static Charset UNICODE = UTF16LE;
}
