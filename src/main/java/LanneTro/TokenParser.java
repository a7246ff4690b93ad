/*
 * Reads space-separated tokens from a string one at a time, moving pos toward end. A token is an
 * atom up to the next space, a double-quoted string returned unescaped, a parenthesized group
 * returned whole with its nesting, or a {n} literal followed by CRLF and n characters. Any index
 * error ends parsing and yields an empty string.
 */
package LanneTro;

class TokenParser
{
  private String text;
  private int pos;
  private int end;

  TokenParser(String text)
  {
    this(text, false);
  }

  TokenParser(String text, boolean stripOuterParens)
  {
    this.pos = 0;
    this.text = text;
    this.end = text.length();

    // The leading ( and trailing ) are dropped independently, so an unbalanced string loses only
    // the one that is present.
    if ((stripOuterParens) && (this.end > 0))
    {
      if (text.charAt(0) == '(')
      {
        this.pos += 1;
      }
      if (text.charAt(this.end - 1) == ')')
        this.end -= 1;
    }
  }

  String nextValue()
  {
    return nextToken(true);
  }

  String nextToken(boolean stripValue)
  {
    if (!hasMore()) {
      return "";
    }

    try
    {
      int s = pos;

      char ch = this.text.charAt(this.pos++);
      for (; ch == ' '; 
        ch = this.text.charAt(this.pos++));
      String retVal;
      if (ch == '{')
      {
        // literal: {length} followed by CRLF and that many characters
        int literalEnd = this.text.indexOf('}', this.pos);
        // For example, {3} then CRLF then abc def gives count 3, pos 8 and the token abc, then pos
        // 9 after the space.
        int count = Integer.parseInt(this.text.substring(s + 1, literalEnd));
        this.pos = (literalEnd + 1 + "\r\n".length() + count);
        int tokenEnd = this.pos;


        if ((this.pos < this.end) && (this.text.charAt(this.pos) == ' ')) {
          this.pos += 1;
        }
        retVal = this.text.substring(literalEnd + 1 + "\r\n".length(), tokenEnd);

        return retVal;
      }
      
      if (ch == '"')
      {
        StringBuffer sb = new StringBuffer();


        // readQuoted stops at the closing quote; adding 2 steps past it and the space after it.
        this.pos = (readQuoted(this.text, this.pos, sb) + 2);
        retVal = sb.toString();
      }
      else
      {
        int count;
        if (ch == '(')
        {
          // Depth starts at 1 for the opening parenthesis. Quoted strings and literals inside are
          // jumped over, so their parentheses do not count.
          for (count = 1; this.pos < this.end;)
          {
            ch = this.text.charAt(this.pos++);
            switch (ch)
            {
            case '(':
              count++;
              break;
            case ')':
              count--;
              break;
            case '"':
              this.pos = this.text.indexOf('"', this.pos);
              for (; this.text.charAt(this.pos - 1) == '\\'; this.pos = this.text.indexOf('"', this.pos + 1)); this.pos += 1;
              break;
            case '{':
              int literalEnd = this.text.indexOf('}', this.pos);
              int count2 = Integer.parseInt(this.text.substring(this.pos, literalEnd));
              this.pos = (literalEnd + 1 + "\r\n".length() + count2);
              break;
            }

            if (count == 0) {
              break;
            }
          }
          int tokenEnd = this.pos;

          if ((this.pos < this.end) && (this.text.charAt(this.pos) == ' ')) {
            this.pos += 1;
          }
          retVal = this.text.substring(s, tokenEnd);

          return retVal;
        }
        // With no further space, the token runs to end, so a trailing ) removed by the constructor
        // stays excluded.
        this.pos = (this.text.indexOf(' ', this.pos) + 1);
        if (this.pos == 0) {
          this.pos = (this.end + 1); }
        retVal = this.text.substring(s, this.pos - 1);
      }

      return retVal;
    } catch (IndexOutOfBoundsException exc) {
      this.pos = this.end;
    }return "";
  }

  String lastQuotedValue()
  {
    if (!hasMore()) {
      return "";
    }
    try
    {
      // Takes the text between the last quote and the previous quote not preceded by a backslash,
      // without unescaping, and leaves pos unchanged.
      int end = this.text.lastIndexOf('"');
      int start = this.text.lastIndexOf('"', end - 1);

      for (; start != 0 && this.text.charAt(start - 1) == '\\'; start = this.text
        .lastIndexOf('"', start - 1));
      return this.text.substring(start + 1, end);
    } catch (IndexOutOfBoundsException exc) {
    }
    return "";
  }

  static int readQuoted(String text, int pos, StringBuffer quoted)
  {
    for (; pos < text.length(); pos++)
    {
      char ch = text.charAt(pos);
      if (ch == '"')
      {
        break;

      }
      if (ch == '\\')
      {
        if (pos < text.length() - 1)
        {
          char nextCh = text.charAt(++pos);

          // A backslash is dropped only before a quote or another backslash. Before any other
          // character both are kept, so backslash-quote becomes a quote while backslash-n stays as
          // both characters.
          if ((nextCh != '"') && (nextCh != '\\'))
          {
            quoted.append(ch);
          }
          ch = nextCh;
        }

      }

      quoted.append(ch);
    }
    return pos;
  }

  static String quote(String value, boolean preserveExterior)
  {
    StringBuffer quoted = new StringBuffer();
    for (int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);
      if ((ch == '\\') || (ch == '"'))
      {
        // With preserveExterior, a quote or backslash at the first or last position is dropped
        // rather than escaped. A value x wrapped in quotes comes back as x wrapped in one pair of
        // quotes.
        if ((preserveExterior) && ((i == 0) || (i + 1 == value.length()))) {
          continue;
        }
        quoted.append('\\');
      }
      quoted.append(ch);
    }
    return '"' + quoted.toString() + '"';
  }

  boolean hasMore()
  {
    return this.pos < this.end;
  }
}
