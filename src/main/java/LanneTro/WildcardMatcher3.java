package LanneTro;

/**
 * Matches strings with wildcards.
 */
class WildcardMatcher3 {
    // Methods --------------------------------------------------------------------------------------------------------

    /**
     * Convenience method for determining exact match.
     *
     * @param value   The string to evaluate
     * @param pattern The pattern with wildcards. '*' denotes 0+ characters, while '?' denotes one character.
     * @return True if it is a match.
     */
    public static boolean matches(String value, String pattern) {
        // Case is compared exactly; a null value or pattern throws when its characters are read.
        return matchFrom(value.toCharArray(), 0, pattern.toCharArray(), 0);
    }


    /**
     * Convenience method for determining exact match, optionally ignoring case
     *
     * @param value   The string to evaluate
     * @param pattern The pattern with wildcards. '*' denotes 0+ characters, while '?' denotes one character.
     * @param noCase  True to ignore case.
     * @return True if it is a match.
     */
    static public boolean matchesWithCase(String value, String pattern, boolean noCase) {
        return matchAt(value.toCharArray(), 0, pattern.toCharArray(), 0, noCase);
    }

    /**
     * Convenience method for determining exact match, from the start of the pattern
     *
     * @param value   The string to evaluate
     * @param pattern The pattern with wildcards. '*' denotes 0+ characters, while '?' denotes one character.
     * @return True if it is a match.
     */
    public static boolean matches(char[] value, char[] pattern) {
        return matchFrom(value, 0, pattern, 0);
    }

    /**
     * Convenience method for determining exact match.
     *
     * @param value   The string to evaluate
     * @param pattern The pattern with wildcards. '*' denotes 0+ characters, while '?'denotes one character.
     * @return True if it is a match.
     */
    public static boolean matchFrom(char[] value, int pos, char[] pattern, int offset) {
        return matchAt(value, pos, pattern, offset, false);
    }

    /**
     * Convenience method for determining exact match.
     *
     * @param value   The string to evaluate
     * @param pattern The pattern with wildcards. '*' denotes 0+ characters, while '?'denotes one character.
     * @param noCase  True to ignore case.
     * @return True if it is a match.
     */
    public static boolean matchAt(char[] value, int pos, char[] pattern, int offset, boolean noCase) {
        char ch, ch2;

        // Exhausted the pattern string?
        while (pattern.length != offset) {
            // Once the value is used up, only trailing "*" entries can still match, since they may
            // stand for nothing.
            if (value.length == pos && pattern[offset] != '*')
                return false;

            if (pattern[offset] == '*') {
                // increment past the '*'
                if (pattern.length == ++offset)
                    return true;
                for (; ; ) {
                    // Tries each possible length for the "*", shortest first, by matching the rest
                    // of the pattern from every later position.
                    if (matchAt(value, pos, pattern, offset, noCase))
                        return true;
                    if (value.length == pos)
                        return false;
                    pos++;
                }
            }

            // A "?" takes exactly one character; running out of value is caught by the check at
            // the start of the next pass.
            if (pattern[offset] == '?') {
                offset++;
                pos++;
                continue;
            }
            // Handle character comparison
            if (pattern[offset] == '[') {
                offset++;
                for (; ;) {
                    // An empty set or a pattern ending inside the set fails
                    if (pattern.length == offset || pattern[offset] == ']')
                        return false;
                    // Characters in a set are compared exactly, even when case is being ignored.
                    if (pattern[offset] != value[pos]) {
                        if (pattern.length <= offset + 1 || pattern[offset + 1] != '-')
                            ++offset;
                        else {
                            if (pattern.length <= offset + 2)
                                return false;
                            ch = pattern[offset + 2];
                            // A range matches in either order, so "a-z" and "z-a" accept the same
                            // characters.
                            if ((pattern[offset] <= value[pos]) && (ch >= value[pos])) {
                                offset += 2;
                                break;
                            }
                            else if ((pattern[offset] >= value[pos]) && (ch <= value[pos])) {
                                offset += 2;
                                break;
                            }
                            else
                                offset += 3;
                        }
                    }
                    else
                        break;
                }
                // find closing bracket
                for (; ;) {
                    // An unclosed set steps back one place so the offset++ below ends exactly at
                    // the pattern end.
                    if (pattern.length == offset) { // Unclosed bracket
                        offset -= 1;
                        break;
                    }
                    if (pattern[offset] == ']')
                        break;
                    offset += 1;
                }

                // Match!
                pos++;
                offset++;
                continue;
            }

            //  - this feature is used to escape the metacharacters [, *, ], ?, and - if they occur as literals:
            if (pattern[offset] == '\\') {
                // An escaped metacharacter is then compared like any other literal character.
                offset += 1;
                if (pattern.length == offset) { // unterminated escape
                    return false;
                }
            }

            ch = pattern[offset];
            ch2 = value[pos];
            if (noCase) {
                ch = Character.toUpperCase(ch);
                ch2 = Character.toUpperCase(ch2);
            }

            if (ch != ch2)
                return false;

            offset++;
            pos++;
        }
        // The pattern is used up, so it is a match only if the value is too; "ab" against "a"
        // fails.
        return value.length == pos;
    }
}
