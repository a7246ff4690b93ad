package LanneTro;

/**
 * Thin wrapper over Integer.parseInt, which throws on null or non-numeric text.
 */
public class IntParser {
  /**
   * Parse given string to an int.
   * 
   * @param str the text to parse
   * @return the parsed value
   * @throws NumberFormatException if the text is not an integer
   */
  public static int parseInt(String str) throws NumberFormatException {
    return Integer.parseInt(str);
  }
}
