/*
 * Matches a whole string against a pattern in which '*' matches any run, '?' matches one
 * character, and '<...>' matches one character from a set of characters and ranges such as a-z.
 * Any other pattern character matches itself. matchPattern walks pattern and string together and
 * recurses only for '*', trying each possible split.
 */
package GardeZa;

/**
    String wildcard matching supporting '*', '?' and character
    ranges enclosed in '<' and '>'.
**/
public class WildcardMatch {
    static char NEGATE = '^' ;
    static char RANGE_START = '<' ;
    static char RANGE_END = '>' ;
    
    public static boolean matchesIgnoreCase(String sToBeMatched, String sPattern)
    {
        // Both sides are lowercased with the default locale before matching.
        return matchPattern(sToBeMatched.toLowerCase() , sPattern.toLowerCase()) ;
    }

    public static boolean matches(String sToBeMatched, String sPattern) { return matchPattern(sToBeMatched, sPattern); }
 
    public static boolean matchPattern(String sToBeMatched, String sPattern)
    {
        int x = 0 , y = 0 ;
        while(sPattern.length() != x )
        {
        	// An exhausted string can still match only a '*'; this check also keeps y in range for
        	// every case below.
        	if(sToBeMatched.length() == y && sPattern.charAt(x) != '*' )
            {
                return false ;
            }
            else if(sPattern.charAt(x) == '*')
            {   //in case the wildcard is at the end, it is automatically a match
                if((++x) == sPattern.length())
                    return true ;
                
                // Tries the rest of the pattern against each suffix in turn; "abc" against "*c"
                // fails at "abc" and "bc" and succeeds at "c".
                while(!matchPattern(sToBeMatched.substring(y) , sPattern.substring(x)))
                      if(sToBeMatched.length() == y++)
                		return false ;
                return true ;
           }
            else if(sPattern.charAt(x) == '?')
            {
                x++ ; y++ ;
            }
            //processing ranges enclosed in <>
            else if(sPattern.charAt(x) == RANGE_START)
            {
                ++x ;
                boolean found = false ;
                while(sPattern.length() != x &&
                		sPattern.charAt(x) != RANGE_END)
                {
                    if(sPattern.charAt(x) != sToBeMatched.charAt(y))
                    {
                        // A non-matching single character skips one position, and a non-matching
                        // range a-b skips three.
                        if(sPattern.length() <= x + 1 || sPattern.charAt(x+1) != '-')
                            ++x ;
                        else
                        {
                        	// A '-' with no end character after it fails the whole match.
                        	if(sPattern.length() > x + 2)
                            {
                                char end = sPattern.charAt(x + 2) ;
                                // Range ends are accepted in either order, so "z-a" matches like
                                // "a-z".
                                if((sPattern.charAt(x) <= sToBeMatched.charAt(y) &&
                                     end >= sToBeMatched.charAt(y)) || 
                                    sPattern.charAt(x) >= sToBeMatched.charAt(y) &&
                                     end <= sToBeMatched.charAt(y))
                                {
                                    found = true ;
                                    break ;
                                }
                                else
                                    x += 3 ;
                            }
                            else
                                return false ;
                        }
                    }
                    else
                    {
                        found = true ;
                        break ;
                    }
                }
                //no entry of the range matched
                if(!found)
                    return false ;
                //as we've already found a matching we have to continue on the end of the current range found
                //in order to continue matching the string passed behind it
                while(sPattern.charAt(x) != RANGE_END)
                {
                     if(sPattern.length() == x)
                     {
                        --x ;
                        break ;
                     }
                     ++x ;
                }
                // Steps past '>' and consumes the one matched character; "<a-c>x" against "bx"
                // matches 'b' through a-c and then 'x' literally.
                ++x ;
                ++y ;
            }
            else if(sPattern.charAt(x) == sToBeMatched.charAt(y))
            {
                x++ ; y ++ ;
            }
            else
                return false ;
       }
       
       // Succeeds only when the pattern has consumed the whole string.
       return sToBeMatched.length() == y ;
    }
}
