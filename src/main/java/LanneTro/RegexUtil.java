/*
 * Wraps java.util.regex: the constructor maps its own bit flags to Pattern flags and compiles
 * once, matcher wraps each Matcher in a RegexScanner2, and regexReplace replaces every match or
 * returns the input unchanged.
 */
package LanneTro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RegexUtil {

	private int flags = 0;// flags for constructing the pattern object
	private Pattern pattern = null;

	public RegexUtil(String expression) {
		this(expression, 0);
	}

	public RegexUtil(String expression, int flags) {
		this.flags = 0;
		// DOTALL wins over MULTILINE, so flags 7 give DOTALL plus CASE_INSENSITIVE only.
		if ((flags & 0x0001) == 0x0001)
		{
			this.flags |= Pattern.DOTALL;
		} else if ((flags & 0x0002) == 0x0002)
			this.flags |= Pattern.MULTILINE;
		if ((flags & 0x0004) == 0x0004)// ignore case
			this.flags |= Pattern.CASE_INSENSITIVE;

		pattern = Pattern.compile(expression, this.flags);
	}

	public RegexScanner2 matcher(String input) {
		Matcher scanner = pattern.matcher(input);
		return new RegexScanner2(input, scanner);
	}

	public static String regexReplace(String expression, String find,
			String replacement) {
		RegexUtil regex = new RegexUtil(find, 0);
		RegexScanner2 scanner = regex.matcher(expression);
		if (scanner.isFound()) {
			expression = scanner.replaceAll(replacement);
		}
		return expression;
	}
}
