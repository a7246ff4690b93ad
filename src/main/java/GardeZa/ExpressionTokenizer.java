package GardeZa;

/**
 * Splits the text of an Expression2 into tokens, one per nextToken call. getTokenType gives 1 for
 * an operator, 2 for a literal and 3 for a quoted string.
 */
class ExpressionTokenizer {
  public static final int NONE = -1;

  public static final int OPERATOR = 1;

  public static final int LITERAL = 2;

  public static final int STRING = 3;

  private String text;

  private int position;

  private int tokenType;

  private int flags = 0;

  public ExpressionTokenizer(String text) { this(text, 0); }

  public ExpressionTokenizer(String text, int flags) {
    this.text = text;
    this.position = 0;
    this.tokenType = -1;
    this.flags = flags;
  }

  /**
   * Null or empty text is returned as is. Past the end an empty string comes back.
   */
  public String nextToken() throws CodedException {
    if (StringUtil.isNullOrEmpty(this.text))
      return this.text;
    this.tokenType = -1;
    StringBuffer sb = new StringBuffer();
    char c = '\000';
    // 0: outside quotes, 1: in '...', 2: in "...", 3/4: after a backslash inside ' or "
    int quoteState = 0;
    while (this.position < this.text.length()) {
      c = this.text.charAt(this.position);
      // Quotes are handled only when flag bit 0x1 is set; otherwise quote characters go down the
      // operator path.
      if ((this.flags & 0x1) != 0) {
        if (quoteState != 0) {
          // A backslash makes the next character literal, including a quote character.
          if (c == '\\' && quoteState != 3 && quoteState != 4) {
            quoteState = (quoteState == 1) ? 3 : 4;
            this.position++;
            continue;
          }
          // The closing quote ends the token even if it is empty, so '' yields "" with type 3.
          if ((quoteState == 1 && c == '\'') || (quoteState == 2 && c == '"')) {
            this.position++;
            if (this.tokenType == -1)
              this.tokenType = 3;
            return sb.toString();
          }
          if (quoteState == 3) {
            quoteState = 1;
          } else if (quoteState == 4) {
            quoteState = 2;
          }
          sb.append(c);
          this.position++;
          continue;
        }
        if (c == '\'')
          quoteState = 1;
        if (c == '"')
          quoteState = 2;
        if (quoteState != 0) {
          this.position++;
          continue;
        }
      }
      // Whitespace is skipped without ending the current token.
      if (!Character.isSpaceChar(c)) {
        if (!Character.isDigit(c) && c != '.' && c != '@') {
          if (Character.isLetter(c)) {
            if (this.tokenType == -1)
              this.tokenType = 2;
            if (sb.length() > 0) {
              sb.append(c);
            } else {
              // "true" and "false" are matched without regard to case, only at a token's start,
              // and give "1" and "0".
              if (consumeKeyword("true"))
                return "1";
              if (consumeKeyword("false"))
                return "0";
              sb.append(c);
            }
          } else {
            if (this.tokenType == -1)
              this.tokenType = 1;
            // An operator character after a literal ends that literal. The position is not
            // advanced, so the operator starts the next token.
            if (this.tokenType == 1) {
              sb.append(c);
              switch (c) {
                case '&':
                  consumeIfNext(sb, '&');
                  break;
                case '|':
                  consumeIfNext(sb, '|');
                  break;
                case '=':
                  // A lone '=' fails; only "==", "=~" and "=#" are operators.
                  if (!consumeIfNext(sb, '=') && !consumeIfNext(sb, '~') && !consumeIfNext(sb, '#'))
                    throw new CodedException(this.position + 1, "Unknown operator.");
                  break;
                case '*':
                  consumeIfNext(sb, '*');
                  break;
                case '>':
                  consumeIfNext(sb, '=');
                  break;
                case '<':
                  consumeIfNext(sb, '=');
                  break;
                case '!':
                  consumeIfNext(sb, '=');
                  break;
              }
              this.position++;
              return sb.toString();
            }
            if (this.tokenType == 2)
              return sb.toString();
          }
        } else {
          if (this.tokenType == -1)
            this.tokenType = 2;
          if (this.tokenType == 2) {
            // Digits, '.' and '@' belong to literals, and a leading dot gets a zero: ".5" becomes
            // "0.5".
            if (c == '.' && sb.length() == 0)
              sb.append('0');
            sb.append(c);
          } else if (this.tokenType == 1) {
            return sb.toString();
          }
        }
      }
      this.position++;
    }
    return sb.toString();
  }

  public int getPosition() { return this.position; }

  public int getTokenType() { return this.tokenType; }

  private boolean consumeKeyword(String key) {
    int len = key.length();
    if (this.text.length() >= this.position + len && this.text
      .substring(this.position, this.position + len).toLowerCase().equals(key.toLowerCase())
      && (this.text.length() == this.position + len || !Character.isLetter(this.text.charAt(this.position + len)))) {
      this.position += len;
      return true;
    }
    return false;
  }

  private boolean consumeIfNext(StringBuffer sb, char ch) {
    // Appends and steps over the next character only when it equals ch.
    if (this.position + 1 < this.text.length() && this.text.charAt(this.position + 1) == ch) {
      sb.append(ch);
      this.position++;
      return true;
    }
    return false;
  }
}
