/*
 * Implements PATINDEX. A pattern with a leading and/or trailing % becomes a regular expression,
 * and the result is returned as a string: the 1-based start of the first match in the expression,
 * or 0 when there is no match.
 */
package LanneTro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndexFunction2 extends FunctionBase implements FunctionDescriptor
{
	public String describe()
	{
		return "<rsb:info title='PATINDEX(pattern, expression)' desc='Returns the starting position of the first occurrence of the pattern in the expression. Returns 0 if the pattern is not found.'>" + 
				"<ns prefix=SqlString         name=http://www.formatters.example/formatters/string />" + 
				"<input name='pattern' desc='The character expression that contains the sequence to be found. The wild-card character % can be used only at the start or end of the expression.' req='true'/>" + 
				"<input name='expression' desc='The expression, typically a column, to search for the pattern.' req='true'/>" + 
				"<output desc='The starting position of the first occurrence of the pattern in the expression.' xs:type='int'/>" +
			"</rsb:info>";
	}
	
	public String evaluate(String[] functionArgs) throws FunctionException
	{
		// A null or empty pattern yields null rather than 0.
		if(functionArgs[0] == null || functionArgs[0].length() <= 0)
			return null;
		
		String pattern = functionArgs[0];
		
		boolean startWild = false, endWild = false;
		if(pattern.startsWith("%"))
			startWild = true;
		if(pattern.endsWith("%"))
			endWild = true;
		
		// With % at both ends the match may fall anywhere; with only a leading % it is anchored at
		// the end, and with only a trailing % at the start. A pattern with no % returns 0 without
		// searching. A lone % or %% leaves an empty pattern, which matches at 0 and returns 1.
		if(startWild && endWild)
			pattern = pattern.length() > 1 ? pattern.substring(1, pattern.length() - 1) : "";
		else if(startWild && !endWild)
			pattern = pattern.substring(1) + "$";
		else if(!startWild && endWild)
			pattern = "^" + pattern.substring(0, pattern.length() - 1);
		else // No wildcards
			return "0";
		
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			// Each _ becomes ".", so it matches exactly one character. The anchor added above keeps
			// its regex meaning; any other character is matched literally.
			if(c == '_')
				sb.append(".");
			else if((c == '^' && i == 0 && !startWild && endWild)
					|| (c == '$' && i == pattern.length() - 1 && startWild && !endWild))
				sb.append(c);
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		}
		pattern = sb.toString();
		
		Matcher m = Pattern.compile(pattern).matcher(functionArgs[1]);
		if(m.find())
		{
			// m.start() is 0-based, so one is added. Example: %b_d on abcd becomes b, any
			// character, d, then end of input; this matches at 1 and the result is 2.
			return "" + (m.start() + 1);
		}
		return "0";
	}
}
