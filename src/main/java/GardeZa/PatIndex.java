/*
 * Implements a PATINDEX-style formatter that turns a pattern into a Java regular expression and
 * reports where that pattern first matches in an expression. describe only returns the markup
 * documenting the function. evaluate does the work: it reads the pattern from data[0] and the
 * searched text from data[1], and returns the 1-based position as a string, or "0" when there is
 * no match.
 */
package GardeZa;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndex 
	implements Formatter2 {
	
	@Override
	public String describe() {
	    return "<rsb:info title='PATINDEX(pattern, expression)' " + 
	        "desc='Returns the starting position of the first occurrence of the pattern in the " + 
	        "expression. Returns 0 if the pattern is not found.'>" +
	        "<ns prefix=SqlString         name=http://www.ns.example/formatters/string />" +
	        "<input name='pattern' desc='The character expression that contains the sequence to be found. " +
	        "The wild-card character % can be used only at the start or end of the expression.' req='true'/>" +
	        "<input name='expression' desc='The expression, typically a column, to search for the pattern.' req='true'/>" +
	        "<output desc='The starting position of the first occurrence of the pattern in the expression.' xs:type='int'/>" +
	       "</rsb:info>";	
	}

	
	@Override
	public String evaluate(
			String[] data
	) throws ApiException2 {
        // An absent or empty pattern yields null rather than "0".
        if (data[0] == null || data[0].length() <= 0)
            return null;
        boolean bStart1 = false;
        boolean bEnd1 = false;
        String s = data[0];
        if(s.startsWith("%"))
        	bStart1 = true;
        if(s.endsWith("%"))
        	bEnd1 = true;
        
        // With % on both sides the match may occur anywhere. Math.max turns a lone "%" into
        // substring(1, 1), so it becomes empty, and the empty regex matches at position 1.
        if(bStart1 && bEnd1){
        	s = s.substring(1, Math.max(1, s.length()-1));
        } else if(bStart1 && !bEnd1){
        	s = s.substring(1);
        	s += "$";
        } else if(!bStart1 && bEnd1){
        	s = s.substring(0, s.length()-1);
        	s = "^" + s;
        } else {
        	// A pattern without % at either end is not searched at all.
        	return "0";
        }
        StringBuffer bufMatch = new StringBuffer();        
        char [] ch = s.toCharArray();
        for(int i = 0; i< ch.length;i++){
        	char c = ch[i];
    		// Each '_' becomes ".", so it matches exactly one character.
    		if(c == '_'){
    			bufMatch.append(".");
    		} else if((c == '^' && i == 0 && !bStart1 && bEnd1)
    				|| (c == '$' && i == ch.length-1 && bStart1 && !bEnd1)){
    			// The anchor added above keeps its regex meaning.
    			bufMatch.append(c);
    		} else {
    			// Other characters in the pattern are matched literally.
    			bufMatch.append(Pattern.quote(String.valueOf(c)));
    		}
        }
        Matcher m =
            Pattern.compile(bufMatch.toString()).matcher(data[1]);
        // Matcher.start is 0-based, so one is added: for "%lo%" in "hello" the match starts at
        // index 3 and "4" is returned.
        if (m.find()) {
            return "" + (m.start() + 1);
        }
        return "0";
	}
	
}
