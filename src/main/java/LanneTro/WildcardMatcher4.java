/*
 * Matches text against a wildcard pattern one character at a time. '*' matches any run, including
 * none; '?' matches one character; '[...]' matches one character from a set of single characters
 * or ranges; '\\' makes the next pattern character literal. matches is case-sensitive, while the
 * ignoreCase form compares upper-cased characters. A '*' is handled by recursion that retries the
 * rest of the pattern at each later text position.
 */
package LanneTro;

class WildcardMatcher4
{
  public static boolean matches(String text, String pattern)
  {
   return matchChars(text.toCharArray(), 0, pattern.toCharArray(), 0);
  }

  public static boolean matchesIgnoreCase(String text, String pattern, boolean ignoreCase)
  {
   return matchCharsIgnoreCase(text.toCharArray(), 0, pattern.toCharArray(), 0, ignoreCase);
  }

  public static boolean matchChars(char[] text, int textPos, char[] pattern, int patternPos)
  {
   return matchCharsIgnoreCase(text, textPos, pattern, patternPos, false);
  }

  public static boolean matchCharsIgnoreCase(char[] text, int textPos, char[] pattern, int patternPos, boolean ignoreCase)
  {
    outer:
    while (pattern.length != patternPos)
    {
      // The text is used up, so only '*' can still match. This check also keeps '?', '[' and
      // literals from reading past the end of the text.
      if ((text.length == textPos) && (pattern[patternPos] != '*')) {
        return false;
      }
      if (pattern[patternPos] == '*')
      {
        // A trailing '*' accepts whatever text remains.
        if (pattern.length == ++patternPos) {
         return true;
        }
       // Backtracking example: "a*c" against "abc" tries the rest "c" at "bc", fails, then tries
       // it at "c" and succeeds.
       while (!matchCharsIgnoreCase(text, textPos, pattern, patternPos, ignoreCase))
        {
         if (text.length == textPos) {
            return false;
          }
          textPos++;
        }
        return true;
      }
      if (pattern[patternPos] == '?')
      {
       patternPos++;
        textPos++;
        continue;
      }
      if (pattern[patternPos] == '[')
      {
        patternPos++;
        while ((pattern.length != patternPos) && (pattern[patternPos] != ']')) {
          char lo = fold(pattern[patternPos], ignoreCase);
          char c = fold(text[textPos], ignoreCase);
          if (lo != c) {
            if ((pattern.length <= patternPos + 1) || (pattern[(patternPos + 1)] != '-')) {
              patternPos++;
              continue;
            }
            if (pattern.length <= patternPos + 2) {
              return false;
            }
            //range of chars, either bound may come first
            char rangeEnd = fold(pattern[(patternPos + 2)], ignoreCase);
            // A range that excludes c moves past all three of its characters. For example, [c-a]
            // still accepts 'b'.
            if (((lo > c) || (rangeEnd < c)) && ((lo < c) || (rangeEnd > c))) {
              patternPos += 2;
              patternPos++;
              continue;
            }
          }
          //matched: skip to the closing bracket
            while ((pattern.length == patternPos) || (pattern[patternPos] != ']')) {
              if (pattern.length == patternPos)
              {
                patternPos--;
                break;
             }
              patternPos++;
            }
            patternPos++;
            textPos++;
            continue outer;
        }
        // No set member matched before the ']' or the end of the pattern.
        return false;
      }
      if (pattern[patternPos] == '\\') {
        if (pattern.length == ++patternPos) {
          return false;
        }
      }
     if (pattern[patternPos] != text[textPos])
      {
        if (!ignoreCase) {
          return false;
        }
       if (Character.toUpperCase(pattern[patternPos]) != Character.toUpperCase(text[textPos])) {
          return false;
        }
     }
      patternPos++;
     textPos++;
    }
   // The pattern is used up, so the match holds only if the text is used up too.
   return text.length == textPos;
 }

  private static char fold(char c, boolean ignoreCase)
  {
    return ignoreCase ? Character.toUpperCase(c) : c;
  }
}
