package LanneTro;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * The string and file helpers of the functions and the remoting daemon. They are those of
 * StringUtil, which this class extends, plus the names below.
 */
public class FunctionUtil extends StringUtil {

  public static final String newLine = System.getProperty("line.separator");

  // Put between the messages of several errors.
  public static final String SEPARATOR = newLine;

  /** True when the value equals one of the items, without regard to case. */
  public static boolean inList(String value, String[] items) {
    if (items == null)
      return false;
    for (int i = 0; i < items.length; i++)
      if (equalsIgnoreCase(value, items[i]))
        return true;
    return false;
  }

  public static String encodeBase64(byte[] data) { return base64Encode(data); }

  public static String encodeHex(byte[] data, boolean lowerCase) { return toHex(data, lowerCase); }

  public static boolean equalsNoCase(String s1, String s2) { return equalsIgnoreCase(s1, s2); }

  public static boolean equalsText(String s1, String s2) { return equalsIgnoreCase(s1, s2); }

  public static boolean namesMatch(String s1, String s2) { return equalsIgnoreCase(s1, s2); }

  public static boolean matchesKeyword(String s1, String s2) { return equalsIgnoreCase(s1, s2); }

  public static String escapeXml(String s) { return xmlEncode(s, false); }

  public static String xmlDecode(String s) { return htmlDecode(s); }

  public static boolean exists(String path) { return fileExists(path); }

  public static boolean isNumericIndex(String s) { return isDigits(s); }

  public static boolean parseBool(String s, boolean defaultValue) { return parseBoolean(s, defaultValue); }

  public static double parseDoubleOrDefault(String s, double defaultValue) { return parseDouble(s, defaultValue); }

  public static long parseLongOrDefault(String s, long defaultValue) { return parseLong(s, defaultValue); }

  public static String stackTraceOf(Exception e) { return getStackTrace(e); }

  public static String toText(int value) { return intToString(value); }

  public static Context3 parseDate(String s) throws FunctionException { return Context3.parse(s); }

  public static String formatDate(Context3 date, String format) { return date.format(format); }

  public static String boolToString(boolean b) { return String.valueOf(b); }

  public static String formatOutput(String s) { return StringUtil.asString(s); }

  /**
   * The DER certificate as PEM text between BEGIN and END CERTIFICATE lines.
   */
  public static String toPem(byte[] der) { return ByteUtils.toRawText(ByteUtils.toPem(der, "CERTIFICATE")); }

  /**
   * Copies every property of source into target; without overwrite only the properties that are
   * empty in target are set.
   */
  public static void copyFields(SettingsStore2 source, SettingsStore2 target, boolean overwrite) throws FunctionException {
    String[] names = source.getPropertyNames();
    for (int i = 0; i < names.length; i++)
      if (overwrite || isNullOrEmpty(target.getProperty(names[i])))
        target.setProperty(names[i], source.getProperty(names[i]));
  }

  /**
   * Returns a sorted copy; the array passed in is left as it is.
   */
  public static String[] sort(String[] values) {
    String[] sorted = values.clone();
    Arrays.sort(sorted);
    return sorted;
  }

  /**
   * Returns the connection string with the values of its password properties masked, so that it
   * can be logged. A string that cannot be parsed is masked whole.
   */
  public static String maskConnection(String connectionString) {
    StringBuilder sb = new StringBuilder();
    try {
      ConnectionStringParser parser = new ConnectionStringParser(connectionString);
      Triple2 pair;
      while ((pair = parser.nextPair()) != null) {
        if (sb.length() > 0) {
          sb.append(';');
        }
        boolean secret = pair.second != null && pair.second.toLowerCase().contains("password");
        sb.append(pair.second).append('=').append(secret ? "******" : pair.third);
      }
    }
    catch (Exception ex) {
      return "******";
    }
    return sb.toString();
  }

  /**
   * Appends the message as one line to the log file.
   */
  public static void writeToLog(String message, String fileName) throws FunctionException {
    try (FileWriter writer = new FileWriter(fileName, true)) {
      writer.write(message);
      writer.write(newLine);
    }
    catch (IOException ex) {
      throw new FunctionException("writeToLog", ex.getMessage(), ex);
    }
  }
}
