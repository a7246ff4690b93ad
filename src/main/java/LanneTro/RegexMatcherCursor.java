/*
 * Wraps a Matcher together with the text it scans, tracking the bounds of the current and previous
 * match. reset rewinds the matcher and pre-finds the first match, recording in hasMatch whether
 * one exists. replaceAll builds on that: it appends replacements from match to match, then appends
 * the input after the last match end. Example: input "a1b2c", pattern \d and replacement "#" yield
 * "a#b#c".
 */
package LanneTro;

import java.util.regex.Matcher;

class RegexMatcherCursor
{
  private Matcher  matcher = null;
  private int      matchStart = 0;
  private int      matchEnd = 0;
  /**
   * Holds the end of the match before the current one; find shifts matchEnd into it before
   * updating.
   */
  private int      previousEnd = 0;
  private boolean  hasMatch = false;
  private String   input = "";

  public RegexMatcherCursor(String input, Matcher matcher)
  {
    this.input = input;
    this.matcher = matcher;
    reset();
  }

  public boolean hasMatch()
  {
    return hasMatch;
  }

  public boolean find()
  {
    boolean found = false;
    if (matcher != null)
    {
      if ((found = matcher.find()) == true)
      {
        previousEnd = matchEnd;
        matchStart = matcher.start();
        matchEnd = matcher.end();
      }
    }
    return found;
  }

  public String group(int ix)
  {
    return matcher.group(ix);
  }

  public void reset()
  {
    if (matcher != null) matcher.reset();
    matchStart = previousEnd = matchEnd = 0;
    // hasMatch reflects only this first search; later find calls do not update it.
    hasMatch = find();
  }

  public void appendReplacement(StringBuffer sb, String replacement)
  {
    matcher.appendReplacement(sb, replacement);
  }

  public String remainingInput()
  {
    // Assumes input is the same text the matcher was created over, since matchEnd is a position in
    // the matcher's input.
    return input.substring(matchEnd);
  }

  public void replaceAllInto(StringBuffer sb, String replacement)
  {
    // The do-while appends once before calling find, relying on reset having positioned the
    // matcher on the first match; with no match at all the loop is skipped.
    reset();
    if (hasMatch) do
    {
      appendReplacement(sb, replacement);
    }
    while(find());
    sb.append(remainingInput());
    // The final reset leaves the cursor on the first match again, ready for another pass.
    reset();
  }

  public String replaceAll(String replacement)
  {
    StringBuffer matchBuf = new StringBuffer();
    replaceAllInto(matchBuf, replacement);
    return matchBuf.toString();
  }
}
