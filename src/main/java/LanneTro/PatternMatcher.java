package LanneTro;

import java.util.regex.Pattern;

/**
 * A compiled regular expression that gives a PatternMatch over an input.
 */
public class PatternMatcher extends RegexMatcher2
{
  public PatternMatcher(String expression)
  {
    super(expression);
  }

  public PatternMatcher(String expression, int options)
  {
    super(expression, options);
  }

  public PatternMatch match(String input) { return matcher(input); }

  /**
   * Replaces every match of the expression in the input.
   */
  public static String replace(String input, String expression, String replacement)
  {
    return Pattern.compile(expression).matcher(input).replaceAll(replacement);
  }
}
