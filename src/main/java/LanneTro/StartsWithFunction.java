/*
 * Implements STARTSWITH by passing its two arguments to one formatter shared by all instances;
 * describe returns fixed metadata for the function.
 */
package LanneTro;

public class StartsWithFunction extends FunctionBase implements
		FunctionDescriptor
{
	private static final StartsWithFormatter function = new StartsWithFormatter();

	@Override
	public String describe()
	{
		return "<rsb:info title='STARTSWITH(character_expression, character_prefix)' desc='Returns 1 if character_expression starts with character_prefix; otherwise, 0.'>"
				+ "<ns prefix=SqlString         "
				+ "name=http://www.vendor.example/formatters/string />"
				+ "<input name='character_expression' desc='The character expression.' req='true'/>"
				+ "<input name='character_prefix' desc='The character prefix to search for.' req='true'/>"
				+ "<output desc='Returns 1 if character_expression starts with character_prefix; otherwise, 0.' xs:type='int'/>"
				+ "</rsb:info>";
	}

	@Override
	public String evaluate(String[] args) throws FunctionException
	{
		// Exactly two arguments are accepted; any other count raises the ErrorFactory2 error
		// before the formatter runs.
		if (args.length != 2)
		{
			throw ErrorFactory2.create(StringUtil.getClassName(this),
					"Two parameters are required.", new Object[0]);
		}

		// The prefix is passed together with the strings "1" and "0", the same values the
		// description gives as results.
		return function.format(args[0], new String[] { args[1], "1", "0" });
	}
}
