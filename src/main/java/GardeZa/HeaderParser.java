package GardeZa;

/**
 * Reads the content lines of a vCard, "NAME;PARAM=value:value" as VCardFormatter writes them, and
 * hands each line to a PairCallback: onPut with the property name and its value, then onRemove
 * with the name and value of each of its parameters. A line break followed by a space or a tab
 * folds a line and is dropped first; lines without a colon are no content lines and are skipped.
 */
class HeaderParser
{
  private PairCallback callback;

  public HeaderParser(PairCallback callback)
  {
    this.callback = callback;
  }

  public void parseHeaders(String text)
  {
    String unfolded = text.replaceAll("(\r\n|\r|\n)[ \t]", "");
    String[] lines = unfolded.split("\r\n|\r|\n");
    for (int i = 0; i < lines.length; i++)
    {
      String line = lines[i];
      // The value starts after the first colon outside a quoted parameter value.
      int colon = indexOutsideQuotes(line, ':', 0);
      if (line.trim().length() == 0 || colon < 0)
        continue;
      String head = line.substring(0, colon);
      String value = line.substring(colon + 1);

      int end = indexOutsideQuotes(head, ';', 0);
      String name = (end < 0) ? head : head.substring(0, end);
      callback.onPut(name.trim(), value);

      while (end >= 0)
      {
        int start = end + 1;
        end = indexOutsideQuotes(head, ';', start);
        String param = (end < 0) ? head.substring(start) : head.substring(start, end);
        int eq = param.indexOf('=');
        if (eq < 0)
        {
          // A bare parameter, as vCard 2.1 writes "TEL;WORK:", is a value of TYPE.
          if (param.trim().length() > 0)
            callback.onRemove("TYPE", param.trim());
        }
        else
        {
          callback.onRemove(param.substring(0, eq).trim(), unquote(param.substring(eq + 1)));
        }
      }
    }
  }

  private static int indexOutsideQuotes(String s, char c, int from)
  {
    boolean quoted = false;
    for (int i = from; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      if (ch == '\\' && quoted && i + 1 < s.length())
        i++;
      else if (ch == '"')
        quoted = !quoted;
      else if (ch == c && !quoted)
        return i;
    }
    return -1;
  }

  /**
   * A quoted parameter value loses its quotes and the backslashes before quotes inside it, the
   * reverse of CsvField.escape.
   */
  private static String unquote(String s)
  {
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
      return s.substring(1, s.length() - 1).replace("\\\"", "\"");
    return s;
  }
}
