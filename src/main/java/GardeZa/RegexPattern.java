package GardeZa;

import java.util.regex.Pattern;

/**
 * Simplified access to the java.util.regex package.
 */
class RegexPattern {
  private int flags = 0;

  private Pattern pattern = null;

  public RegexPattern(String pattern) {
    this(pattern, 0);
  }

  public RegexPattern(String pattern, int options) {
    this.flags = 0;

    // DOTALL and MULTILINE exclude each other here: bit 1 wins and bit 2 is then ignored. Bit 4
    // combines with either.
    if ((options & 1) == 1) {
      this.flags |= Pattern.DOTALL;
    } else if ((options & 2) == 2) {
      this.flags |= Pattern.MULTILINE;
    }
    if ((options & 4) == 4) {
      this.flags |= Pattern.CASE_INSENSITIVE;
    }
    this.pattern = Pattern.compile(pattern, this.flags);
  }

  public boolean matches(String text) {
    // This uses the compiled pattern, so the stored flags apply to matches().
    return pattern.matcher(text).matches();
  }

  public LineReader matcher(String text) {
    return new LineReader(text, pattern.matcher(text));
  }

  public LineReader match(String text) {
    return matcher(text);
  }

  /**
   * The first argument is the input text and the second is the regex.
   */
  public static String replaceFirstMatch(String text,
                                         String regex,
                                         String replacement) {
    RegexPattern rx = new RegexPattern(regex);
    LineReader match = rx.matcher(text);

    if (!match.found()) {
      return text;
    }
    return match.replace(replacement);
  }
}
