/*
 * Matches text against a wildcard pattern in which '*' is any run of characters, '?' is exactly
 * one character, '[...]' is a set of characters or ranges, and a backslash takes the next
 * character literally. A single loop walks both arrays together and recurses at each '*'. The
 * two-argument entry points match case-sensitively from the given offsets.
 */
package LanneTro;

/** This class provides static methods to match wildcard strings. */
class WildcardMatcher2
{
    /** Matches the specified string against a wildcard pattern string. */
    public static boolean matches(String str,String pattern) 
	{
		// Both arguments must be non-null, because toCharArray is called on each.
		return matchesFrom(str.toCharArray(),0,pattern.toCharArray(),0);
    }
    
    /** This is used internally by the method <CODE>matches(String,String)</CODE>.
     * It may also be used to search in a specified character array list instead of a whole string. */
    public static boolean matchesFrom(char[] arr,int offset,char[] pttArr,int pttOffset) {
        return matchesFrom(arr, offset, pttArr, pttOffset, false);
    }

    public static boolean matchesFrom(char[] arr,int offset,char[] pttArr,int pttOffset, boolean ignoreCase)
	{
	NEXT_PTT:
        while (true) 
		{
            if (pttArr.length == pttOffset) 
			{
				// When the pattern is used up, the match succeeds only if the text is used up as
				// well.
				return arr.length == offset;
			}
            // When the text is used up, only a '*' can still match the empty rest, so a '?' or '['
            // here fails.
            if (arr.length == offset && pttArr[pttOffset]!='*') 
			{
                return false;
            }
            if (pttArr[pttOffset]=='*') 
			{
                pttOffset++;
                if (pttArr.length == pttOffset) 
				{
					return true;
				}
                // Try all remaining possibilities
                while (!matchesFrom(arr,offset,pttArr,pttOffset, ignoreCase)) 
				{
                    // Tries the rest of the pattern at each text offset in turn. For "abc" against
                    // "a*c", offset 1 fails on 'b' and offset 2 matches 'c', so the result is
                    // true.
                    if ((arr.length) == offset) 
					{
						return false;
					}
                    offset++;
                }
                return true;
            } 
			else if (pttArr[pttOffset]=='?') 
			{
                pttOffset++;
                offset++;
                continue;
            }
			else if (pttArr[pttOffset]=='[') 
			{
                pttOffset++;

                // Go to the list end
                while (pttArr.length==pttOffset || pttArr[pttOffset]!=']')
				{
                    if (pttArr.length==pttOffset) 
					{
						return false;
					}
                    
                    // Check for ranges
                    if (pttArr[pttOffset]!=arr[offset])
					{
                        // A range item x-y matches when the character lies between its ends in
                        // either order, so both [a-c] and [c-a] accept 'b'. A failed range skips
                        // its three pattern characters.
                        if (pttArr.length==pttOffset+1 || pttArr[pttOffset+1]!='-')
						{
                            pttOffset++;
                            continue;
                        }
                        if (pttArr.length <= pttOffset + 2)
						{
							return false;
						}
                        if (!((pttArr[pttOffset]<=arr[offset] && pttArr[pttOffset+2]>=arr[offset])
                            || (pttArr[pttOffset]>=arr[offset] && pttArr[pttOffset+2]<=arr[offset])))
						{
                            pttOffset += 3;
                            continue;
                        }
                    }

					// Go to the end
                    while (pttArr.length==pttOffset || pttArr[pttOffset]!=']')
					{
                        if (pttArr.length == pttOffset) 
						{
							pttOffset--;
							break;
						}
                        pttOffset++;
                    }
                    pttOffset++;
                    offset++;
                    continue NEXT_PTT;
                }
                // Reached at ']' when no item matched, for example 'b' against [x-z].
                return false;
            } 
			else if (pttArr[pttOffset]=='\\')
			{
                // The escaped character is then compared literally below; a trailing backslash
                // never matches.
                pttOffset++;
                if (pttArr.length == pttOffset) 
				{
					return false;
				}
            }
            char pttChar = pttArr[pttOffset];
            char chr = arr[offset];
            // ignoreCase affects only this literal comparison; bracket sets and ranges stay
            // case-sensitive.
            if (ignoreCase) {
                pttChar = Character.toUpperCase(pttChar);
                chr = Character.toUpperCase(chr);
            }
            if (pttChar != chr)
			{
                return false;
            }
            pttOffset++;
            offset++;
        }
    }
}
