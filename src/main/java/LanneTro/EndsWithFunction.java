/*
 * Implements ENDSWITH as a function descriptor: describe returns its help markup, and evaluate
 * passes the two arguments to one shared EndsWithFormatter.
 */
package LanneTro;

/**
 * The 'EndsWith' function.
 */
public class EndsWithFunction extends FunctionBase implements FunctionDescriptor
{
	private static final EndsWithFormatter functions = new EndsWithFormatter();
	
	public String describe()
	{
		return "<rsb:info title='ENDSWITH(character_expression, character_suffix)' desc='Returns 1 if character_expression ends with character_suffix; otherwise, 0.'><ns prefix=SqlString         name=http://www.formatters.example/formatters/string /><input name='character_expression' desc='The character expression.' req='true'/><input name='character_suffix' desc='The character suffix to search for.' req='true'/><output desc='Returns 1 if character_expression ends with character_suffix; otherwise, 0.' xs:type='int'/></rsb:info>";
	}
	
	public String evaluate(String[] params) throws FunctionException
	{
		// Exactly two parameters are accepted; any other count throws before formatting.
		if (params.length != 2)
			throw ErrorFactory2.create(FunctionUtil.nameOf(this), "Two parameters are required.", new Object[0]);
		// The formatter gets the suffix, then "1" and "0" as the results the description gives for
		// a match and for no match.
		return functions.format(params[0], new String[] {params[1], "1", "0"});
	}
}
