/*
 * A recursive glob matcher in which '*' matches any run of characters, '?' matches exactly one,
 * '[...]' matches one character from a set or a range, and a backslash makes the next pattern
 * character literal. A match needs the whole value to be consumed. Case-insensitive matching
 * upper-cases both sides before comparing.
 */
package GardeZa;

class WildcardMatcher2
{
    public static boolean matches(String val, String pattern)
    {
        return matchesAt(val.toCharArray(), 0, pattern.toCharArray(), 0);
    }

    public static boolean matchesIgnoreCase(String val, String pattern, boolean ignoreCase)
    {
        return matchesAtIgnoreCase(val.toCharArray(), 0, pattern.toCharArray(), 0, ignoreCase);
    }

    public static boolean matchesAt(char val[], int valAt, char pat[], int patAt)
    {
        return matchesAtIgnoreCase(val, valAt, pat, patAt, false);
    }

    public static boolean matchesAtIgnoreCase(char val[], int valAt, char pat[], int patAt, boolean ignoreCase)
    {
        char c1 = '\0';
        outer:
        while (pat.length != patAt)
        {
            // Once the value is used up, only '*' can still match, since it accepts an empty run.
            if (val.length == valAt && pat[patAt] != '*')
            {
                return false;
            }
            if (pat[patAt] == '*')
            {
                patAt++;
                // A trailing '*' matches the rest of the value, however long.
                if (pat.length == patAt)
                {
                    return true;
                }
                // Tries the rest of the pattern at each later value position. For "a*c" against
                // "abc", after 'a' it tries "c" at "bc", which fails, then at "c", which succeeds.
                for (; !matchesAtIgnoreCase(val, valAt, pat, patAt, ignoreCase); valAt++)
                {
                    if (val.length == valAt)
                    {
                        return false;
                    }
                }

                return true;
            }
            if (pat[patAt] == '?')
            {
                patAt++;
                // '?' consumes one character; the check above guarantees one is there.
                valAt++;
                continue;
            }
            else
            if (pat[patAt] == '[')
            {
                // character class: single characters or ranges such as a-z
                for (patAt++; pat.length != patAt && pat[patAt] != ']'; patAt++)
                {
                    char lo = fold(pat[patAt], ignoreCase);
                    char v = fold(val[valAt], ignoreCase);
                    if (lo != v)
                    {
                        // A member not followed by '-' is a single character, and a mismatch moves
                        // on to the next member.
                        if (pat.length <= patAt + 1 || pat[patAt + 1] != '-')
                        {
                            continue;
                        }

                        // A '-' right at the end of the pattern leaves a range with no upper
                        // bound, so the match fails.
                        if (pat.length <= patAt + 2)
                        {
                            return false;
                        }

                        c1 = fold(pat[patAt + 2], ignoreCase);

                        // Skips the range when v lies outside it in either order, so "[c-a]" and
                        // "[a-c]" both accept 'b'.
                        if ((lo > v || c1 < v) && (lo < v || c1 > v))
                        {
                            patAt += 2;
                            continue;
                        }
                    }
                    // On a match, advances to the closing ']'; if there is none, it stops at the
                    // pattern's end so that the class counts as the last token.
                    for (; pat.length == patAt || pat[patAt] != ']'; patAt++)
                    {
                        if (pat.length == patAt)
                        {
                            patAt--;
                            break;
                        }
                    }

                    patAt++;
                    valAt++;
                    continue outer;
                }

                // Reached when ']' or the pattern's end comes before any member matched.
                return false;
            }
            else
            if (pat[patAt] == '\\')
            {
                ++patAt;

                // A backslash at the very end has nothing to escape, so the match fails.
                if (pat.length == patAt)
                {
                    return false;
                }
            }

            char c = pat[patAt];
            char c2 = val[valAt];

            if (ignoreCase)
            {
                c = Character.toUpperCase(c);
                c2 = Character.toUpperCase(c2);
            }

            if (c != c2)
            {
                return false;
            }

            patAt++;
            valAt++;
        }

        // The pattern is used up, so the match succeeds only if the value is too.
        return val.length == valAt;
    }

    private static char fold(char c, boolean ignoreCase)
    {
        return ignoreCase ? Character.toUpperCase(c) : c;
    }
}
