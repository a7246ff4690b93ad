/*
 * Matches text against glob-style patterns, optionally ignoring case by upper-casing both sides.
 * The string entry points convert to char arrays and start at offset 0. matchCharsIgnoreCase walks
 * pattern and text together and recurses at each star. A match needs both the pattern and the text
 * to be used up completely.
 */
package GardeZa;

class WildcardMatcher {

    public static boolean matches(final String text, final String pattern) {
        return matchChars(text.toCharArray(), 0, pattern.toCharArray(), 0);
    }

    public static boolean matchesIgnoreCase(final String text, final String pattern, boolean ignoreCase) {
        return matchCharsIgnoreCase(text.toCharArray(), 0, pattern.toCharArray(), 0, ignoreCase);
    }

    /**
     * Case-sensitive form of matchCharsIgnoreCase, starting from the given offsets.
     */
    public static boolean matchChars(final char[] text, int ofs, final char[] pattern, int ofs2) {
        return matchCharsIgnoreCase(text, ofs, pattern, ofs2, false);
    }

    /**
     * Glob match: * any run, ? one char, [..] set or range, backslash escapes the next char.
     */
    public static boolean matchCharsIgnoreCase(final char[] text, int ofs, final char[] pattern, int ofs2, boolean ignoreCase) {
        while (pattern.length != ofs2) {
            // Once the text is used up, only stars can still match; this check also keeps
            // text[ofs] in range for the branches below.
            if (text.length == ofs && pattern[ofs2] != '*') {
                return false;
            }
            if (pattern[ofs2] == '*') {
                // A trailing star matches any remainder. Otherwise the rest of the pattern is
                // tried at every text offset, end of text included. Example: "*.csv" against
                // "a.csv" fails at offset 0 and succeeds at offset 1.
                if (pattern.length == ++ofs2) {
                    return true;
                }
                while (!matchCharsIgnoreCase(text, ofs, pattern, ofs2, ignoreCase)) {
                    if (text.length == ofs) {
                        return false;
                    }
                    ++ofs;
                }
                return true;
            }
            else if (pattern[ofs2] == '?') {
                ++ofs2;
                ++ofs;
            }
            else if (pattern[ofs2] == '[') {
                ++ofs2;
                while (true) {
                    // Scans the set's members until one matches the character; reaching ']' or the
                    // end of the pattern first fails the match.
                    if (pattern.length != ofs2 && pattern[ofs2] != ']') {
                        char lo = fold(pattern[ofs2], ignoreCase);
                        char v = fold(text[ofs], ignoreCase);
                        if (lo != v) {
                            if (pattern.length > ofs2 + 1 && pattern[ofs2 + 1] == '-') {
                                if (pattern.length <= ofs2 + 2) {
                                    return false;
                                }
                                char end = fold(pattern[ofs2 + 2], ignoreCase);
                                // This holds only when the character lies outside the range in
                                // both orders, so a range written high to low still matches: 'm'
                                // is inside [z-a].
                                if ((lo > v || end < v) && (lo < v || end > v)) {
                                    ofs2 += 3;
                                }
                                else {
                                    break;
                                }
                            }
                            else {
                                ++ofs2;
                            }
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        return false;
                    }
                }
                // After a match, skips ahead to the closing ']'. If the set is never closed, the
                // pattern ends there.
                while (pattern.length == ofs2 || pattern[ofs2] != ']') {
                    if (pattern.length == ofs2) {
                        --ofs2;
                        break;
                    }
                    ++ofs2;
                }
                ++ofs2;
                ++ofs;
            }
            else {
                if (pattern[ofs2] == '\\') {
                    // A backslash makes the next character literal; a backslash at the very end of
                    // the pattern never matches.
                    ++ofs2;
                    if (pattern.length == ofs2) {
                        return false;
                    }
                }
                char a = pattern[ofs2];
                char b = text[ofs];
                if (ignoreCase) {
                    a = Character.toUpperCase(a);
                    b = Character.toUpperCase(b);
                }
                if (a != b) {
                    return false;
                }
                ++ofs2;
                ++ofs;
            }
        }
        return text.length == ofs;
    }

    private static char fold(char c, boolean ignoreCase) {
        return ignoreCase ? Character.toUpperCase(c) : c;
    }
}
