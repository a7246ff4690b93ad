package LanneTro;

import java.util.Vector;

/**
 * Parses and formats MIME header lines into QualifiedName2 name and value pairs.
 */
class HeaderUtil {
  private String raw= "";
  private Vector headers= new Vector();


  /**
    * Returns true if the supplied character is a space or horizontal tab
    * character.  Used to detect 'continuation' lines in MIME headers.
    */
  private static boolean isWhitespace(char c) {
    return (((c) == ' ') || ((c) == '\t'));
  }


  public static void parseHeaders(Vector headers, String buffer) {
    parseHeaders(headers, buffer, null);
  }


  /**
   * Folded lines are joined with their CRLF kept. A parse problem is reported through error[0] and
   * the line is skipped, without throwing.
   */
  public static void parseHeaders(Vector headers, String buffer,
    String error[]) {
    int left, right, quoteState;
    String line;
  
    headers.clear();

    if ((buffer == null) || (buffer.length() == 0))
      return;

    // Break into header lines, handling "folded" lines below.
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
      
      // Find the first : which is not in a quoted string.
      right= 0;
      quoteState= 0;
      while (right < line.length()) {
        char testChar= line.charAt(right);

        // A colon inside double quotes does not end the header name.
        if (testChar == '"')
          quoteState^= 1;

        if ((testChar == ':') && (quoteState == 0))
          break;
        else
          right++;
      }

      if (right >= line.length()) {
        if (error != null)
          error[0]= "Invalid header line '" + line + "'.";
      } else {
        String name= line.substring(0, right++).trim();

        while ((right < line.length()) && isWhitespace(line.charAt(right)))
          right++;

        // A line with an empty name is appended to the previous header; with none yet it is an
        // invalid line.
        if (name.length() == 0 && headers.isEmpty()) {
          if (error != null)
            error[0]= "Invalid header line '" + line + "'.";
        } else if (name.length() == 0)
          ((QualifiedName2) headers.lastElement()).appendText(
            line.substring(right).trim());
        else
          headers.addElement(new QualifiedName2(name,
            line.substring(right).trim()));
      }
    }

    return;
  }


  /**
    * Converts a vector of QualifiedName2 instances to a single string,
    * containing CRLF (carriage return, line feed) line endings, where the
    * name-value pairs are separated by a colon and single space.
    */
  public static String toHeaderString(Vector headers) {
    String blob= "";

    for (int i= 0; i < headers.size(); i++) {
      QualifiedName2 pair= (QualifiedName2) headers.elementAt(i);

      if (pair.getName().length() > 0)
        blob+= pair.getName() + ":";

      // A pair with an empty name is written as a continuation line that starts with a space.
      blob+= " " + pair.getText() + "\r\n";
    }

    return (blob);
  }


  /**
    * Returns true if the list of name-value pairs contains the named header.
    */
  public static boolean containsHeader(Vector headers, String name) {
    for (int i= 0; i < headers.size(); i++) {
      if (((QualifiedName2) headers.elementAt(i)).isNameEqual(name))
        return (true);
    }

    return (false);
  }


  /**
    * Returns the pair for the named header, or null if not found.
    */
  public static QualifiedName2 findHeader(Vector headers, String name) {
    QualifiedName2 header;

    if (headers == null)
      return (null);

    for (int i= 0; i < headers.size(); i++) {
      header= (QualifiedName2) headers.elementAt(i);

      if (header.isNameEqual(name))
        return (header);
    }

    return (null);
  }


  /**
    * Returns the value of the specified header, or an empty string if no
    * header was found with that name.
    */
  public static String getHeaderValue(Vector headers, String name) {
    QualifiedName2 header;

    header= HeaderUtil.findHeader(headers, name);
    if (header != null)
      return (header.getText());
    else
      return ("");
  }


  /**
    * Unfolds MIME headers by removing the line breaks that precede
    * continuation lines.
    */
  public static String unfold(String raw) {
    String merged= "";
    int left= 0, right;

    while (left < raw.length()) {
      right= raw.indexOf("\r\n", left);

      if (right < 0) {
        merged+= raw.substring(left);
        left= raw.length();
      } else {
        merged+= raw.substring(left, right);
        left= right + 2;

        // A line break is kept only before a line that is not a continuation.
        if ((left < raw.length()) && !isWhitespace(raw.charAt(left)))
          merged+= "\r\n";
      }
    }

    return (merged);
  }
}
