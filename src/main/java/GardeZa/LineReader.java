package GardeZa;

import java.util.regex.Matcher;

/**
 * The matches of a pattern over an input string, under the names the pattern's callers use;
 * MatcherScanner does the work. The first match is looked for at construction.
 */
class LineReader extends MatcherScanner {
    public LineReader(String input, Matcher matcher) {
        super(input, matcher);
    }

    public boolean found() {
        return hasMatch();
    }

    public boolean next() {
        return find();
    }

    public String replace(String replacement) {
        return replaceAll(replacement);
    }
}
