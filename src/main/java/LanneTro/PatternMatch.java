package LanneTro;

import java.util.regex.Matcher;

/**
 * A regular expression match over one input, positioned on the first match.
 */
public class PatternMatch extends RegexMatcherCursor
{
  public PatternMatch(String input, Matcher matcher)
  {
    super(input, matcher);
  }

  public boolean isFound() { return hasMatch(); }

  public boolean isMatch() { return hasMatch(); }

  public boolean found() { return hasMatch(); }

  public boolean next() { return find(); }
}
