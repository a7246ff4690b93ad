package LanneTro;

/**
 * Wildcard matching of a text against a pattern (second argument).
 */
class WildcardMatcher4
{
  public static boolean matches(String paramString1, String paramString2)
  {
   return matchChars(paramString1.toCharArray(), 0, paramString2.toCharArray(), 0);
  }

  public static boolean matchesIgnoreCase(String paramString1, String paramString2, boolean paramBoolean)
  {
   return matchCharsIgnoreCase(paramString1.toCharArray(), 0, paramString2.toCharArray(), 0, paramBoolean);
  }

  public static boolean matchChars(char[] paramArrayOfChar1, int paramInt1, char[] paramArrayOfChar2, int paramInt2)
  {
   return matchCharsIgnoreCase(paramArrayOfChar1, paramInt1, paramArrayOfChar2, paramInt2, false);
  }

  /**
   * In the pattern, '*' matches any run, '?' matches one character, "[...]" matches one character
   * from a set or range, and '\' makes the next character literal. When the flag is set, literal
   * characters compare by upper case.
   */
  public static boolean matchCharsIgnoreCase(char[] paramArrayOfChar1, int paramInt1, char[] paramArrayOfChar2, int paramInt2, boolean paramBoolean)
  {
    outer:
    while (paramArrayOfChar2.length != paramInt2)
    {
      if ((paramArrayOfChar1.length == paramInt1) && (paramArrayOfChar2[paramInt2] != '*')) {
        return false;
      }
      if (paramArrayOfChar2[paramInt2] == '*')
      {
        // A trailing '*' matches the remainder of the text, including an empty remainder.
        if (paramArrayOfChar2.length == ++paramInt2) {
         return true;
        }
       // Tries the rest of the pattern at every later text position, advancing one character at a
       // time.
       while (!matchCharsIgnoreCase(paramArrayOfChar1, paramInt1, paramArrayOfChar2, paramInt2, paramBoolean))
        {
         if (paramArrayOfChar1.length == paramInt1) {
            return false;
          }
          paramInt1++;
        }
        return true;
      }
      if (paramArrayOfChar2[paramInt2] == '?')
      {
       paramInt2++;
        paramInt1++;
        continue;
      }
      if (paramArrayOfChar2[paramInt2] == '[')
      {
        paramInt2++;
        while ((paramArrayOfChar2.length != paramInt2) && (paramArrayOfChar2[paramInt2] != ']')) {
          char lo = fold(paramArrayOfChar2[paramInt2], paramBoolean);
          char c = fold(paramArrayOfChar1[paramInt1], paramBoolean);
          if (lo != c) {
            if ((paramArrayOfChar2.length <= paramInt2 + 1) || (paramArrayOfChar2[(paramInt2 + 1)] != '-')) {
              paramInt2++;
              continue;
            }
            if (paramArrayOfChar2.length <= paramInt2 + 2) {
              return false;
            }
            //range of chars, either bound may come first
            char rangeEnd = fold(paramArrayOfChar2[(paramInt2 + 2)], paramBoolean);
            // Either bound may come first, so "[z-a]" matches 'c' just like "[a-z]".
            if (((lo > c) || (rangeEnd < c)) && ((lo < c) || (rangeEnd > c))) {
              paramInt2 += 2;
              paramInt2++;
              continue;
            }
          }
          //matched: skip to the closing bracket
            while ((paramArrayOfChar2.length == paramInt2) || (paramArrayOfChar2[paramInt2] != ']')) {
              if (paramArrayOfChar2.length == paramInt2)
              {
                paramInt2--;
                break;
             }
              paramInt2++;
            }
            paramInt2++;
            paramInt1++;
            continue outer;
        }
        return false;
      }
      if (paramArrayOfChar2[paramInt2] == '\\') {
        if (paramArrayOfChar2.length == ++paramInt2) {
          return false;
        }
      }
     if (paramArrayOfChar2[paramInt2] != paramArrayOfChar1[paramInt1])
      {
        if (!paramBoolean) {
          return false;
        }
       if (Character.toUpperCase(paramArrayOfChar2[paramInt2]) != Character.toUpperCase(paramArrayOfChar1[paramInt1])) {
          return false;
        }
     }
      paramInt2++;
     paramInt1++;
    }
   // A match requires the whole text to be consumed, not just the pattern.
   return paramArrayOfChar1.length == paramInt1;
 }

  private static char fold(char c, boolean ignoreCase)
  {
    return ignoreCase ? Character.toUpperCase(c) : c;
  }
}
