package LanneTro;

/**
 * Implements the RTRIM function.
 */
public class RtrimFunction2 extends FunctionBase implements FunctionDescriptor {
	private static final TrimEndFormatter FORMATTER = new TrimEndFormatter();

	/**
	 * Returns the function descriptor.
	 * 
	 * @return The descriptor payload.
	 */
	@Override
	public String describe() {
		return "<rsb:info title='RTRIM(character_expression)' " + "desc='"
				+ "Returns the character expression after it removes trailing blanks.'>"
				+ "<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />"
				+ "<input name='character_expression' desc='The character expression.' req='true'/>"
				+ "<output desc='The character expression with no trailing blanks.'/>" + "</rsb:info>";
	}

	/**
	 * Executes the function.
	 * 
	 * @param args
	 *            Argument list for the String formatter.
	 * @return The operation result.
	 */
	@Override
	public String evaluate(String[] args) throws FunctionException {
		// Exactly one argument is required.
		if (args.length != 1) {
			throw ErrorFactory2.create(StringUtil.nameOf(this),
					"You must set one parameter.", new Object[0]);
		}
		// The input string is passed to the formatter with no extra parameters.
		return FORMATTER.format(args[0], new String[0]);
	}
}
