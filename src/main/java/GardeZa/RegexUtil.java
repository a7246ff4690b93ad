/*
 * Wraps java.util.regex.Pattern and maps its own flag bits onto Pattern flags when compiling.
 * matches tests the whole input. matcher and match both wrap a Matcher in a RegexMatch. The static
 * replace compiles a fresh pattern with no flags on each call.
 */
package GardeZa;

import java.util.regex.Pattern;

class RegexUtil {
    public static final int NONE = 0;
    public static final int DOT_ALL = 1;
    public static final int MULTILINE = 2;
    public static final int CASE_INSENSITIVE = 4;

    private int compiledFlags = 0;

    private Pattern pattern = null;

    public RegexUtil(String pattern) {
        this(pattern, NONE);
    }

    public RegexUtil(String pattern, int flags) {
        compiledFlags = 0;

        // Only one of DOTALL and MULTILINE is applied. Flags 3 yield DOTALL alone, while flags 6
        // yield MULTILINE plus CASE_INSENSITIVE.
        if ((flags & DOT_ALL) == DOT_ALL) {
            compiledFlags |= Pattern.DOTALL;
        } else if ((flags & MULTILINE) == MULTILINE) {
            compiledFlags |= Pattern.MULTILINE;
        }

        if ((flags & CASE_INSENSITIVE) == CASE_INSENSITIVE) {
            compiledFlags |= Pattern.CASE_INSENSITIVE;
        }

        this.pattern = Pattern.compile(pattern, compiledFlags);
    }

    public String getPattern() {
        return this.pattern.pattern();
    }

    public boolean matches(String input) {
        // The whole input must match, not just a part of it.
        return this.pattern.matcher(input).matches();
    }

    public RegexMatch matcher(String input) {
        return new RegexMatch(input, pattern.matcher(input));
    }

    public RegexMatch match(String input) {
        return matcher(input);
    }

    public static String replace(String input, String pattern, String replace) {
        RegexUtil r = new RegexUtil(pattern);
        RegexMatch m = r.matcher(input);

        // When nothing matches, the same input string is returned without calling
        // RegexMatch.replace.
        if (!m.found()) return input;

        return m.replace(replace);
    }
}
