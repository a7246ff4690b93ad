/*
 * Compiles a regular expression once, mapping option bits to Pattern flags, then tests whole
 * strings or hands out matchers wrapped in PatternMatch.
 */
package LanneTro;

import java.util.regex.Pattern;

class RegexMatcher2 {
	
	private int flags = 0;
	private Pattern pattern = null;
	
	public RegexMatcher2(String expression) {
		this(expression, 0);
	}
	
	public RegexMatcher2(String expression, int options) {
		
		flags = 0;
		if ((options & 1) == 1) {
			flags |= Pattern.DOTALL;
		} 
		else if ((options & 2) == 2) {
			flags |= Pattern.MULTILINE;
		}
		
		if ((options & 4) == 4) {
			flags |= Pattern.CASE_INSENSITIVE;
		}
		
		pattern = Pattern.compile(expression, flags);		
	}
	
	public boolean matches(String input) {
		// Matching uses the compiled pattern, so the stored flags apply here.
		return pattern.matcher(input).matches();
	}

    public PatternMatch matcher(String input) {		
		return new PatternMatch(input, pattern.matcher(input));
	}

	public PatternMatch find(String input) { return matcher(input); }
}
