package GardeZa;

/**
 * Strings encoded in the MySQL character set of a collation id (see CharsetInfo), and the 0 that
 * ends a string in it.
 */
class EncodedStrings {

  /** The string's bytes in the character set of the collation id (UTF-8 when unknown). */
  public static byte[] encode(String str, int code) {
    CharsetInfo info = CharsetInfo.fromId(code);
    return str.getBytes(info == null ? CharsetInfo.DEFAULT_CHARSET : info.getCharset());
  }

  /** The 0 character that ends a string in that character set: one zero per byte of its unit. */
  public static byte[] trailer(int code) {
    CharsetInfo info = CharsetInfo.fromId(code);
    return new byte[info == null ? 1 : info.getEncodingLimit()];
  }
}
