package LanneTro;

/**
 * Provides glob pattern matching.
 */
class GlobMatcher {
    public static boolean matches(String text, String glob) {
        return matches(text.toCharArray(), 0, glob.toCharArray(), 0);
    }

    public static boolean matchGlob(String text, String glob) { return matches(text, glob); }

    public static boolean matches(String text, String glob, boolean ignoreCase) {
        return matches(text.toCharArray(), 0, glob.toCharArray(), 0, ignoreCase);
    }

    public static boolean matches(final char[] text, int start, final char[] glob, int pos) {
        return matches(text, start, glob, pos, false);
    }

    /**
     * Determines if the given <code>text</code> matches the provided
     * <code>glob</code> pattern.
     * 
     * @param text
     *            Text to attempt to match with the glob.
     * @param start
     *            The first character to evaluate in the input array.
     * @param glob
     *            Pattern to match against the input array.
     * @param pos
     *            The zero-relative position of the glob we are evaluating.
     * @param ignoreCase
     *            Whether characters are compared without regard to case.
     * @return <code>true</code> if the text was matched, or <code>false</code>
     *         if not.
     */
    public static boolean matches(final char[] text, int start, final char[] glob, int pos, boolean ignoreCase) {
        // end of the glob pattern means success of failure depends
        // whether there are no more characters to evaluate in the text
        // parameter provided.
        outer:
        while (glob.length != pos) {
            // once the text is used up, only a '*' can still match
            if (text.length == start && glob[pos] != '*') {
                return false;
            }

            // processing for matching any number of characters,
            // starting "here"--the current position in the text
            // parameter provided.
            if (glob[pos] == '*') {
                ++pos;

                // we can match everything to the end of the text
                // if the glob ends with the '*' since that has
                // a special meaning.
                if (glob.length == pos) {
                    return true;
                }

                // if we don't match out to the very end of the text
                // right here, be sure to continue to try for a match
                // by skipping ahead to the next character in the text
                // and ensure that we do this until we run out of text.
                // again, out of text means failure to match the glob.
                while (!matches(text, start, glob, pos, ignoreCase)) {

                    // if we run out
                    if (text.length == start) {
                        return false;
                    }
                    ++start;
                }

                // we successfully matched text to the glob.
                return true;
            } else if (glob[pos] == '?') {

                // we run around this loop again, using exactly the
                // next character on the text parameter.
                ++pos;
                ++start;
            // character class
            } else if (glob[pos] == '[') {
                pos++;
                for (; glob[pos] != ']'; ) {
                    //break when checker is in the end
                    if (glob.length == pos) {
                        return false;
                    }

                    // if the char matches character member of a class
                    if (glob[pos] == text[start]) {
                        // skip to the end of the class
                        for (; glob[pos] != ']'; pos++) {
                            if (glob.length == pos) {
                                pos--;
                                break;
                            }
                        }
                        pos++;
                        start++;
                        continue outer;
                    //if we found a range expression like a-z or z-a
                    } else if (glob[pos + 1] == '-') {
                        if (glob.length <= pos + 2) {
                            return false;
                        }
                        char currentMember = glob[pos];
                        char bound = glob[pos + 2];
                        
                        // if the char matches lower and upper bound
                        if (((currentMember <= text[start]) && (bound >= text[start]))
                                || ((currentMember >= text[start]) && (bound <= text[start]))) {
                            // skip to the end of the class
                            for (; glob[pos] != ']'; pos++) {
                                if (glob.length == pos) {
                                    pos--;
                                    break;
                                }
                            }
                            pos++;
                            start++;
                            continue outer;
                        } else {
                            pos += 2;
                        }
                    }
                    pos++;
                }
                // no member of the class matched
                return false;
            // the character we're checking might be escaped,
            // so deal with the escape character and move the cursor on to
            // the next character to evaluate.
            } else {
                if (glob[pos] == '\\') {
                    ++pos;

                    // it's a malformed pattern if the escape appears
                    // as the last character in the glob.
                    if (glob.length == pos) {
                        return false;
                    }
                }

                char charGlob = glob[pos];
                char charText = text[start];

                if (ignoreCase) {
                    charGlob = Character.toUpperCase(charGlob);
                    charText = Character.toUpperCase(charText);
                }

                // if the glob didn't match at this point, we can exit with
                // failure since this is a regular character in a pattern and
                // what we encountered in the text parameter didn't match it.
                if (charGlob != charText) {
                    return false;
                }

                // advance both positions--we still haven't hit the end
                ++pos;
                ++start;
            }
        }
        return text.length == start;
    }

}
