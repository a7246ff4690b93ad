/*
 * Formatter that puts escapewith before each occurrence of toescape in the value, using only the
 * first character of each argument.
 */
package LanneTro;

public class EscapeCharFunction extends AttributeFormatter implements FunctionDescriptor {
	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | escapecharacter(toescape, escapewith)]' desc='Escapes toescape with escapewith.'><ns prefix=HTML             name=http://www.rssbus.com/formatters/html /><input name='toescape' desc='The character to escape.' required='true' /><input name='escapewith' desc='The character to escape the character.' required='true' /><output desc='The escaped string.'/></rsb:info>";
	}

	@Override
	public String format(final String value, final String[] args) throws FunctionException {
		// Arguments beyond the first two are ignored; fewer than two, or an empty one, throws a
		// FunctionException naming this function.
		if (args.length < 2) {
			throw new FunctionException(StringUtil.getFunctionName(this), "You passed an incorrect number of arguments to " + StringUtil.getFunctionName(this));
		}
		if (args[0].length() <= 0 || args[1].length() <= 0) {
			throw new FunctionException(StringUtil.getFunctionName(this), "You passed incorrect arguments to " + StringUtil.getFunctionName(this));
		}
		String s = "";
		final char toEscape = args[0].charAt(0);
		final char escapeWith = args[1].charAt(0);
		int i = 0;
		// Example: value a'b''c' with toescape ' and escapewith ^ gives a^'b'c^' because the lone
		// quotes are escaped and the doubled pair is collapsed.
		while (i < value.length()) {
			if (value.charAt(i) == toEscape) {
				if (i + 1 < value.length()) {
					if (value.charAt(i + 1) != toEscape) {
						s = s + escapeWith;
						s += value.charAt(i);
					}
					else {
						// an already doubled character is kept once and its pair skipped
						s += value.charAt(i);
						++i;
					}
				}
				else {
					// A toescape at the very end has no following character to pair with, so it is
					// always escaped.
					s = s + escapeWith;
					s += value.charAt(i);
				}
			}
			else {
				s += value.charAt(i);
			}
			++i;
		}
		return s;
	}
}
