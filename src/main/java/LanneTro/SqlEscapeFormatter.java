package LanneTro;

/**
 * Formatter escaping values safe for SQL/SQLite.
 */
public class SqlEscapeFormatter extends AttributeFormatter implements FunctionDescriptor {
  private static final int MODE_SQL = 0;
  private static final int MODE_SQLITE = 1;

  private int mode = MODE_SQL;
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /* (non-Javadoc)
   * @see FunctionDescriptor#describe()
   */
  @Override
  public String describe() {
    return "<rsb:info title='[rss:attr | sqlescape()]' desc='Converts the attribute value to an SQL-escaped, single-line string.'>" +
           "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
           "<input name='dbtype' desc='The database type to encode. The allowed values are SQL or SQLite. Default is SQL.' default='SQL' values='SQL,SQLite' />" +
           "<output desc='An SQL-escaped version of the attribute value.'/>" +
           "</rsb:info>";
  }

  /* (non-Javadoc)
   * @see FunctionDescriptor#format(java.lang.String, java.lang.String[])
   */
  @Override
  public String format(String value, String[] args) throws FunctionException {
    // Values are quoted unless the second argument is "false".
    boolean quotes = true;

    mode = MODE_SQL;

    if ((args != null) && (args.length > 0)) {
      if (args[0].toLowerCase().equals("sqlite")) {
        // The mode is stored in the instance and reset to SQL at the start of each call.
        mode = MODE_SQLITE;
      }
    }

    if ((args != null) && (args.length > 1)) {
      if (args[1].toLowerCase().equals("false")) {
        quotes = false;
      }
    }

    // An empty value becomes an empty quoted literal, or nothing when quotes are off.
    if (value.length() == 0) {
      return (quotes) ? "''" : "";
    }

    String concatenator = "";

    switch (mode) {
      case MODE_SQL:
        concatenator = "+";
        break;
      case MODE_SQLITE:
        concatenator = "||";
        break;
    }

    // break the quoted section at the first sight of a dangerous char
    String result = "";
    boolean inQuote = false;

    // Runs of ordinary characters are quoted, and each special character becomes its own escaped
    // term, joined by the concatenator. For example, in SQL mode "a;b" gives 'a' + CHAR(59) + 'b'.
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);

      switch (ch) {
        case '\r':
        case '\n':
        case '\t':
        case '\'':
        case ';': {
          if (inQuote) {
            // The space left after the closing quote separates it from the concatenator that
            // follows.
            result += (quotes) ? "' " : " ";
            inQuote = false;
          }

          if (result.length() > 0) {
            result += concatenator + " ";
          }

          result += escapeChar(ch) + " ";
          break;
        }
        default:
          if (!inQuote) {
            if (result.length() > 0) {
              result += concatenator + " ";
            }

            if (quotes) {
              result += "'";
            }

            inQuote = true;
          }

          result += ch;
      }
    }

    if (inQuote && quotes) {
      result += "'";
    }

    return result;
  }

  private String escapeChar(char ch) {
    switch (mode) {
      case MODE_SQL:
        return "CHAR(" + ((int)ch) + ")";
      case MODE_SQLITE:
        // Keeps only the low byte of the char, so characters above 0xFF lose their high bits. For
        // example, '\n' (10) gives x'0A'.
        byte byt = (byte)ch;
        return "x'" + HEX_DIGITS[(byt >> 4) & 0x0f] + HEX_DIGITS[(byt & 0x0f)] + "'";
    }

    return "";
  }
}
