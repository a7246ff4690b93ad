package LanneTro;

import java.util.regex.Matcher;

/**
 * This class provides simple scanner-like functionality using
 * regular expressions. Unlike Java's Scanner class, it does not match against
 * a set of delimiters, and does not tokenize.
 */
class RegexScanner
{
    /**
     * Construct a RegexScanner.
     *
     * @param input the scanner's input.
     * @param matcher movable Matcher to scan the input.
     */
    public RegexScanner(String input, Matcher matcher)
    {
        // The input is kept but not used in matching; the matcher already holds what it scans.
        this.input = input;
        this.matcher = matcher;
        // The first match is made at construction, so hasMatch is valid right away.
        restart();
    }

    /**
     * Check if the scanner has a match.
     *
     * @return  boolean true if there is a match, false otherwise.
     */
    public boolean hasMatch()
    {
        // This reflects the match from restart, not from later advance calls, which only return
        // their result.
        return matched;
    }

    /**
     * Advance the scanner to the next match within the scanner's
     * input.
     *
     * @return  boolean true if there is a match, false otherwise.
     */
    public boolean advance()
    {
        // This local hides the field, so advance does not update hasMatch.
        boolean matched = false;

        if (matcher != null)
            if (matched = matcher.find())
            {
                // previousEnd keeps the end of the last match, which gives the span of text
                // between matches.
                previousEnd = end;
                start = matcher.start();
                end = matcher.end();
            }

        return matched;
    }

    /**
     * Fetch a pattern subgroup of the current match.
     *
     * @param group    subgroup to fetch.
     *
     * @return  String the matching subgroup.
     */
    public String group(int group)
    {
        // This throws IllegalStateException when there is no current match.
        return matcher.group(group);
    }

    /**
     * Restart the scanner.
     */
    public void restart()
    {
        if (matcher != null)
            matcher.reset();

        start = 0;
        end = 0;
        previousEnd = 0;

        // The positions are zeroed before advancing, so previousEnd for the first match is 0.
        matched = advance();
    }

    private Matcher matcher = null;
    private int start = 0;
    private int end = 0;
    private int previousEnd = 0;
    private boolean matched = false;
    private String input = "";
}
