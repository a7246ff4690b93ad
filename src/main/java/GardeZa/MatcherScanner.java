package GardeZa;

import java.util.regex.Matcher;

// / <summary>
// / This class is used by the string replacement routines to remember replacement
// / expression state information such as the previous position, current position.
// / It's used to walk a string replacing tokens or variables, appending whatever
// / was in between one match and the next.
// / 
class MatcherScanner {
    private Matcher matcher = null;
    private int matchStart = 0;
    private int matchEnd = 0;
    private int previousEnd = 0;
    private boolean hasMatch = false;
    private String input = "";

    // / <summary>
    // / Create new object instance with provided input string and match object
    // / </summary>
    // / 
    // / <param name="input">
    // /  input string, the object which find/replace operations are performed
    // /  on
    // / </param>
    // / 
    // / <param name="matcher">
    // /  Java's regular expression matcher for the input
    // / </param>
    // / 
    public MatcherScanner(String input, Matcher matcher) {
        this.input = input;
        this.matcher = matcher;
        // Construction already scans for the first match, so hasMatch() is valid straight away.
        reset();
    }

    // / <summary>
    // / Indicates whether or not the specified matcher has successfully
    // / matched an expression
    // / </summary>
    // / 
    public boolean hasMatch() {
        return this.hasMatch;
    }

    // / <summary>
    // / Tells whether the whole input matches the expression; the groups then
    // / refer to that match.
    // / </summary>
    // / 
    public boolean matches() {
        this.hasMatch = this.matcher != null && this.matcher.matches();
        return this.hasMatch;
    }

    // / <summary>
    // / Scans for the next match and returns true.  This method returns
    // / false if no additional matches are found.
    // / </summary>
    // / 
    public boolean find() {
        boolean result = false;

        // A null matcher never matches; positions stay at zero.
        if (this.matcher != null) {
            result = this.matcher.find();

            if (result) {
                // previousEnd takes the prior match end before the new bounds are recorded, so the
                // gap text runs from previousEnd to matchStart.
                previousEnd = matchEnd;
                matchStart = this.matcher.start();
                matchEnd = this.matcher.end();
            }
        }

        return result;
    }

    // / <summary>
    // / Returns matching group string using 0 based index
    // / </summary>
    // / 
    // / <param name="index">
    // /  0 based index of match group
    // / </param>
    // / 
    // / <returns>
    // /  Matching group string found at specified by index parameter
    // / </returns>
    // / 
    public String group(int index) {
        return matcher.group(index);
    }

    // / <summary>
    // / Resets the matcher and the stored positions, then scans for the
    // / first match again.
    // / </summary>
    // / 
    public void reset() {
        if (matcher != null) {
            matcher.reset();
        }

        matchStart = 0;
        matchEnd = 0;
        previousEnd = 0;
        // reset() consumes the first match, so a later find() yields the second one.
        hasMatch = find();
    }

    // / <summary>
    // / Appends the text before the current match and the specified
    // / replacement string to the string buffer argument
    // / </summary>
    // / 
    // / <param name="result">
    // /  StringBuffer the replacement should be appended to
    // / </param>
    // / 
    // / <param name="replacement">
    // /  Replacement string
    // / </param>
    // / 
    public void appendReplacement(StringBuffer result, String replacement) {
        matcher.appendReplacement(result, replacement);
    }

    // / <summary>
    // / Returns the remaining portion of the input string that occurs after
    // / the last match.
    // / </summary>
    // / 
    // / <returns>
    // /  Remainder of input string that follows the string that matched the
    // /  regular expression pattern.
    // / </returns>
    // / 
    public String remainder() {
        // With no match matchEnd is 0 and the whole input is returned.
        return this.input.substring(this.matchEnd);
    }

    // / <summary>
    // / Iterates through input string replacing occurrences of the pattern
    // / with the specified replacement text and appends the result to the
    // / specified buffer.
    // / </summary>
    // / 
    // / <param name="result">
    // /  StringBuffer the replacement should be appended to
    // / </param>
    // / 
    // / <param name="replacement">
    // /  Replacement string
    // / </param>
    // / 
    public void replaceAllInto(StringBuffer result, String replacement) {
        reset();

        // The do/while starts on the match found by reset(), so the first match is not skipped.
        if (this.hasMatch) {
            do {
                appendReplacement(result, replacement);
            } while (this.find());
        }

        result.append(remainder());
        // The second reset leaves the scanner positioned at the first match again for reuse.
        reset();
    }

    // / <summary>
    // / Iterates through input string replacing occurrences of the pattern
    // / with the specified replacement text.
    // / </summary>
    // / 
    // / <param name="replacement">
    // /  Replacement string
    // / </param>
    // / 
    // / <returns>
    // /  A new string with each match replaced with the replacement string
    // / </returns>
    // / 
    public String replaceAll(String replacement) {
        StringBuffer result = new StringBuffer();
        this.replaceAllInto(result, replacement);
        return result.toString();
    }
}
