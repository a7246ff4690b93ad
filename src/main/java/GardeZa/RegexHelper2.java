/*
 * Compiles a regular expression once, with flags mapped from its own bit values, and hands out
 * MatcherScanner objects over it.
 */
package GardeZa;

import java.util.regex.Pattern;

class RegexHelper2
{
  private int flags = 0;
  private Pattern pattern = null;

  public RegexHelper2(String regexp)
  {
    this(regexp, 0);
  }

  public RegexHelper2(String regexp, int flags)
  {
    this.flags = 0;

    // Bit 1 wins over bit 2, so flags 3 gives DOTALL alone; bit 4 adds CASE_INSENSITIVE, e.g. 5
    // gives DOTALL plus CASE_INSENSITIVE, and other bits are ignored.
    if (((flags & 1) == 1))
       this.flags |= Pattern.DOTALL;
    else if (((flags & 2) == 2))
       this.flags |= Pattern.MULTILINE;

    if (((flags & 4) == 4)) this.flags |= Pattern.CASE_INSENSITIVE;

    this.pattern = Pattern.compile(regexp, this.flags);
  }

  public MatcherScanner matcher(String input)
  {
    return new MatcherScanner(input, this.pattern.matcher(input));
  }

  public static String replace(String input, String pattern, String replace)
  {
    RegexHelper2 re = new RegexHelper2(pattern, 0);
    MatcherScanner m = re.matcher(input);
    // Input with no match is returned as it is; the pattern is compiled anew on each call.
    if (!m.hasMatch()) return input;
    return m.replaceAll(replace);
  }
}
