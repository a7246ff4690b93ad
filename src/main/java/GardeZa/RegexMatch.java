package GardeZa;

import java.util.regex.Matcher;

/**
 * Walks the matches of a pattern over an input string. The first match is looked for at
 * construction, so found() tells straight away whether the pattern occurs, and next() moves on to
 * the following match.
 */
class RegexMatch {
    private Matcher matcher = null;
    private String input = "";
    private boolean found = false;

    public RegexMatch(String input, Matcher matcher) {
        this.input = input;
        this.matcher = matcher;
        found = matcher.find();
    }

    /**
     * Tells whether the current match exists.
     */
    public boolean found() {
        return found;
    }

    public boolean find() {
        return found();
    }

    /**
     * Scans for the next match; false when there is none left.
     */
    public boolean next() {
        found = matcher.find();
        return found;
    }

    public boolean findNext() {
        return next();
    }

    /**
     * Tells whether the whole input matches the pattern; the groups then refer to that match.
     */
    public boolean matches() {
        found = matcher.matches();
        return found;
    }

    public String group(int index) {
        return matcher.group(index);
    }

    /**
     * Replaces every match in the input with the replacement.
     */
    public String replace(String replacement) {
        matcher.reset();
        String result = matcher.replaceAll(replacement);
        found = matcher.reset().find();
        return result;
    }
}
