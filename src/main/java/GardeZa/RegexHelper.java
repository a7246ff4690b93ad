package GardeZa;

import java.util.regex.Pattern;

class RegexHelper {

  /**
   * The pattern flags.
   */
  private int flags = 0;

  /**
   * The underlying pattern instance.
   */
  private Pattern pattern = null;

  /**
   * Creates a regex helper acting on the specified expression.
   * No matching options are used.
   *
   * @param expression The regex expression to match.
   */
  public RegexHelper(String expression) {
    this(expression, 0);
  }

  /**
   * Creates a regex helper.
   *
   * @param expression The regex expression to match.
   * @param flags      1 lets '.' match line terminators (takes precedence over 2),
   *                   2 enables multiline mode, 4 ignores case.
   */
  public RegexHelper(
    String expression,
    int flags) {
    this.flags = 0;
    // Flag 1 wins over flag 2; passing 3 gives DOTALL only.
    if ((flags & 1) == 1) {
      this.flags |= Pattern.DOTALL;
    } else if ((flags & 2) == 2) {
      this.flags |= Pattern.MULTILINE;
    }

    if ((flags & 4) == 4) {
      this.flags |= Pattern.CASE_INSENSITIVE;
    }
    pattern = Pattern.compile(expression, this.flags);
  }

  /**
   * Creates a matcher on this regex helper.
   *
   * @param line The line to match.
   * @return The regex-based matcher.
   */
  public RegexMatch matcher(String line) {
    return new RegexMatch(line, pattern.matcher(line));
  }

  public RegexMatch match(String line) {
    return matcher(line);
  }

  public static String replaceAll(
    String input,
    String expression,
    String replacement) {
    RegexMatch matcher =
      new RegexHelper(expression, 0).matcher(input);
    // Returns the input unchanged when nothing matches; replace runs only after a successful find.
    return !matcher.find() ? input : matcher.replace(replacement);
  }
}
