/*
 * Helpers for formatter names and numeric arguments: namespace declaration strings, mapping a
 * camel-case name to a package-style ops name, strict and lenient long parsing, and shortening a
 * qualified formatter class name for display.
 */
package LanneTro;

public class FormatterUtil {

  public static final String RSB_NS = "<ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/>";
  public static final String INFO_NS = "<ns prefix='info' name='http://www.rssbus.com/ns?RsbOps/v2/'/>";
  public static final String FILE_NS = "<ns prefix='file' name='http://www.rssbus.com/ns?RsbOps/v2/'/>";
  public static final String FEED_NS = "<ns prefix='feed' name='http://www.rssbus.com/ns?RsbOps/v2/'/>";
  public static final String DATE_NS = "<ns prefix='date' name=http://www.rssbus.com/formatters/date />";
  public static final String HTML_NS = "<ns prefix=html name=http://www.rssbus.com/formatters/html />";
  public static final String MISC_NS = "<ns prefix=misc name=http://www.rssbus.com/formatters/misc />";
  public static final String MATH_NS = "<ns prefix=math name=http://www.rssbus.com/formatters/math />";
  public static final String FORMAT_NS = "<ns prefix=format name=http://www.rssbus.com/formatters/format />";
  public static final String STRING_NS = "<ns prefix=string name=http://www.rssbus.com/formatters/string />";

  public static final String OPLIST_FILE = "oplist.xml";
  public static final String EVALLIST_FILE = "evallist.xml";


  /**
   * Returns null for a null or empty name, a name containing a dot, one that starts with an
   * uppercase letter, or one with no uppercase letter. Otherwise the name is split before its
   * first uppercase letter, so dateFormat becomes dateops.Format.
   */
  public static String toOpsClassName(String className) {
    if (className == null || className.length() == 0) return null;

    //change 'blehBleh' to 'blehops.Bleh'
    int idx = className.lastIndexOf('.');

    char nameChars[] = className.toCharArray();
    if (idx == -1) {
      //a name starting with an uppercase letter has no prefix
      if (nameChars[0] >= 'A' && nameChars[0] <= 'Z') return null;

      int castIdx = -1;
      for (int i = 0; i < nameChars.length; i++) {
        if (nameChars[i] >= 'A' && nameChars[i] <= 'Z') {
          castIdx = i;
          break;
        }
      }
      if (castIdx == -1 || castIdx == 0) return null;

      String className2 = new String(nameChars, 0, castIdx) + "ops." + className.substring(castIdx);
      return className2;
    } else {
      return null;
    }
  }

  /**
   * A null string gives 0. Surrounding whitespace is trimmed, and any text that is not a long
   * throws a FunctionException.
   */
  public static long parseLongStrict(String s) throws FunctionException {
    if (s == null) return 0;
    long l = 0;
    try {
      l = Long.parseLong(s.trim());
    } catch (Exception e) {
      throw new FunctionException("rsb:StrFormat", "Error parsing long value [" + s + "]");
    }
    return l;
  }

  /**
   * Never throws: null or unparsable text gives defaultValue.
   */
  public static long parseLongOrDefault(String s, long defaultValue) throws FunctionException {
    if (s == null) return defaultValue;
    long l = defaultValue;
    try {
      l = Long.parseLong(s.trim());
    } catch (Exception e) {}
    return l;
  }

  /**
   * First, a name whose next-to-last dot part contains ops is rewritten as that prefix plus the
   * last part, provided the prefix has two or more characters and starts with a lowercase letter:
   * a.dateops.Format becomes dateFormat. Then, for type 2, 3 or 4, the text after that type's
   * prefix is returned in lowercase: rssbus.formatters.ToUpper with type 2 becomes toupper.
   */
  static String stripFormatterPrefix(String displayName2, int type) {

    String displayName = displayName2;

    final char nsSep[] = new char[] {'.'};
    String parts[] = displayName2.split("\\.");
    if (parts.length > 1) {
      int opsIdx = parts[parts.length - 2].indexOf("ops");
      if (opsIdx != -1) {
        char prefix[] = parts[parts.length - 2].substring(0, opsIdx).toCharArray();
        //validate ns
        if (prefix.length > 1 && prefix[0] >= 'a' && prefix[0] <= 'z') {
          displayName = new String(prefix) + parts[parts.length - 1];
        }
      }
    }

    String potentialPrefix = null;

    switch (type) {
      case 2:
        potentialPrefix = "rssbus.formatters."; break;
      case 3:
        potentialPrefix = "rssbus.itemformatters."; break;
      case 4:
        potentialPrefix = "rssbus.feedformatters."; break;
    }

    if (potentialPrefix != null) {
      int idx = displayName.indexOf(potentialPrefix);
      if (idx != -1) {
        displayName = displayName.substring(idx + potentialPrefix.length()).toLowerCase();
      }
    }

    return displayName;
  }

  /**
   * The display name is the info XML that the operation produces.
   */
  static String getName(OperationInfo feedInfo) {
    return feedInfo.toInfoXml();
  }

}
