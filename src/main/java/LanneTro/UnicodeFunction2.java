package LanneTro;

/**
 * &lt;rsb:unicode&gt; tag. Returns the integer value defined by the Unicode standard of the first character of the input expression.<br/>
 * <br/>
 * Syntax:<br/>
 * UNICODE(character_expression).<br/>
 * <br/>
 * Returns:<br/>
 * Integer.<br/>
 */
public class UnicodeFunction2 extends FunctionBase implements FunctionDescriptor
{

	/**
	 * Get the function description.
	 */
	@Override
	public String describe()
	{
		return "<rsb:info title='UNICODE(ncharacter_expression)' desc='Returns the integer value defined by the Unicode standard of the first character of the input expression.'>"
				+ "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
				"<input name='ncharacter_expression' desc='The Unicode character expression.' req=true/>" +
				"<output desc='The integer code as defined by the Unicode standard of the first character.' xs:type='int'/>" +
				"</rsb:info>";
	}

	/**
	 * Execute the function evaluation.
	 */
	@Override
	public String evaluate(String[] parms) throws FunctionException
	{
		// Check args.
		if (parms.length != 1)
		{
			throw ErrorFactory2.create(StringUtil.nameOf(this), "You must set one parameter.", new Object[0]);
		}

		// Process.
		String value = parms[0];
		// Null or empty input returns "0" rather than an error.
		if (value == null || value.length() == 0)
			return "0";
		// Return.
		return "" + ((int) value.charAt(0));
	}
}
