package LanneTro;

import java.util.Vector;

/**
 * MIME header helpers over vectors of TextPair: the headers parsed out of a block of header
 * lines, the lookup of a header by name, and the name and value of one header line.
 */
public class HeaderUtil2 {

  private static boolean isWhitespace(char c) {
    return c == ' ' || c == '\t';
  }

  /**
   * Fills headers (cleared first) with a TextPair per header line of buffer. Folded lines are
   * joined with their CRLF kept; a line without a colon outside quotes is skipped.
   */
  public static void parseHeaders(Vector headers, String buffer) {
    int left, right, quoteState;
    String line;

    headers.clear();

    if ((buffer == null) || (buffer.length() == 0))
      return;

    left= 0;
    while (left < buffer.length()) {
      line= "";

      while (left < buffer.length()) {
        right= buffer.indexOf("\r\n", left);

        if (right == -1) {
          line+= buffer.substring(left);
          left= buffer.length();
          break;
        } else {
          line+= buffer.substring(left, right);
          left= right + 2;

          // A following line that starts with a space or tab continues the current header.
          if ((left == buffer.length()) || !isWhitespace(buffer.charAt(left)))
            break;
          else
            line+= "\r\n";
        }
      }

      if (line.length() == 0)
        continue;

      // The first colon outside double quotes ends the name.
      right= 0;
      quoteState= 0;
      while (right < line.length()) {
        char testChar= line.charAt(right);

        if (testChar == '"')
          quoteState^= 1;

        if ((testChar == ':') && (quoteState == 0))
          break;
        else
          right++;
      }

      if (right < line.length()) {
        String name= line.substring(0, right++).trim();

        while ((right < line.length()) && isWhitespace(line.charAt(right)))
          right++;

        // A line with an empty name is appended to the previous header, if there is one.
        if (name.length() == 0) {
          if (!headers.isEmpty())
            ((TextPair) headers.lastElement()).appendWord(line.substring(right).trim());
        } else
          headers.addElement(new TextPair(name, line.substring(right).trim()));
      }
    }
  }

  /**
   * Returns true if the list of name-value pairs contains the named header.
   */
  public static boolean containsHeader(Vector headers, String name) {
    return getHeader(headers, name) != null;
  }

  /**
   * Returns the pair for the named header (names compare without case), or null if not found.
   */
  public static TextPair getHeader(Vector headers, String name) {
    if (headers == null)
      return (null);

    for (int i= 0; i < headers.size(); i++) {
      TextPair header= (TextPair) headers.elementAt(i);

      if (header.nameEquals(name))
        return (header);
    }

    return (null);
  }

  /**
   * The name of a header line: the text before the first colon, or the whole line without one;
   * "" for an empty line or a continuation line (one that starts with a space or a tab).
   */
  public static String headerName(String line) {
    if ((line != null) && (line.length() != 0) && !isWhitespace(line.charAt(0))) {
      int colon = line.indexOf(':');
      if (colon == -1)
        colon = line.length();
      return line.substring(0, colon);
    }
    return "";
  }

  /**
   * The value of a header line: the text after the first ": " (else after the first colon, else
   * ""); a continuation line is returned whole.
   */
  public static String headerValue(String line) {
    if ((line != null) && (line.length() != 0) && !isWhitespace(line.charAt(0))) {
      int colon = line.indexOf(": ");
      if (colon != -1)
        return line.substring(colon + 2);
      colon = line.indexOf(':');
      return colon == -1 ? "" : line.substring(colon + 1);
    }
    return line.substring(0);
  }
}
