package LanneTro;

import java.nio.charset.Charset;

/**
 * The character sets of TDS text: ASCII for single-byte text and UTF-16LE for Unicode text.
 */
public class Charsets2
{
  public static final Charset ASCII_CHARSET = Charset.forName("ascii");
  public static final Charset UTF16LE_CHARSET = Charset.forName("UTF-16LE");
}
