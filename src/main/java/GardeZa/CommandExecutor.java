package GardeZa;

/**
 * Helpers of the OAuth operations.
 */
public class CommandExecutor {

  /**
   * RFC 3986 percent encoding of a value, as OAuth 1.0 signs it: "a b*~" gives "a%20b%2A~".
   */
  public static String urlEncode(String s) {
    return StringUtil.percentEncode(s, true);
  }
}
