/*
 * Attribute formatter that tests whether a value is made only of digits and returns either strings
 * the caller supplies or the defaults "true" and "false"; describe returns the markup that
 * documents the arguments and the output.
 */
package LanneTro;

public class IsNumericFunction extends AttributeFormatter
	 implements FunctionDescriptor {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | "
			+  StringUtil.nameOf(this)
			+  "([ifnum][, ifnotnum])]' "
			+  "desc='Returns true (or ifnum) if all characters in the attribute value are digits"
			+  " and there is at least one character, false (or ifnotnum) otherwise.'>"

			+  "<ns prefix=String         name=http://www.provider.example/formatters/string />"
			+  "<input name='ifnum' desc='The optional value returned if the attribute value is numeric.' default= 'true' />"
			+  "<input name='ifnotnum' desc='The optional value returned if the attribute value is not numeric.' default= 'false' />"
			+  "<output desc='The string true/false or ifnum/ifnotnum as described.'/>"
			+  "</rsb:info>";
	}

	@Override
	public String format(String value, String[] args)
			throws FunctionException {
		// Missing arguments fall back to the defaults: with args {"yes"}, ifnum is "yes" and
		// ifnotnum stays "false".
		String ifnum    = args == null || args.length < 1 ? "true" :args[0];
		String ifnotnum = args == null || args.length < 2 ? "false" :args[1];

		// A null or empty value counts as non-numeric.
		if (StringUtil.isNullOrEmpty(value)) return ifnotnum;

		for (int i=0;i<value.length();i++) {
			final char c = value.charAt(i);
			// Character.isDigit accepts any Unicode decimal digit, but a sign or decimal point
			// fails the test, so "-5" and "1.0" both return ifnotnum.
			if (!Character.isDigit(c))
				return ifnotnum;
		}

		return ifnum;
	}
}
