/*
 * Implements a replace formatter. format returns the input with every occurrence of params[0]
 * replaced by params[1], reading params[0] as a hex character code when params[2] is "true".
 * getDocumentation returns the usage description.
 */
package GardeZa;

/**
 * Formatter that replaces all occurrences of a string in an attribute value.
 */
public class ReplaceFormatter extends BaseFormatter implements Function2 {

	@Override
	public String getDocumentation()
	{
		return "<rsb:info title='[rss:attr | replace(oldvalue, newvalue[, ishex])]' desc='Replaces all occurrences of the first parameter in the string represented by the attribute value with the value of the second parameter.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><input name='oldvalue' desc='The string to be replaced.' required='true' /><input name='newvalue' desc='The string to replace all occurrences of the first parameter.' required='true' /><input name='ishex' desc='The optional boolean value specifying whether the first parameter is a hex representation of a character to replace. Default is false.' default='false' /><output desc='The attribute value with all occurrences of the first parameter replaced with the value of the second parameter.'/></rsb:info>";
	}

	@Override
	public String format(String interpreter, String[] params) throws ApiException2
	{
		// Fewer than two parameters throws ApiException2.
		if (params.length < 2)
			throw new ApiException2(StringUtil2.nameOf(this), "You must set at least one parameter.");

		// Null or empty input is returned unchanged before any parameter handling.
		if(StringUtil2.isEmpty(interpreter))
			return interpreter;
		
		// The flag is compared case-insensitively, and the converted character overwrites the
		// caller's params[0].
		if(params.length > 2 && "true".equals(params[2].toLowerCase()))
			params[0] = hexToChar(params[0]);
			
		// An empty search string returns the replacement alone instead of the input.
		if("".equals(params[0]))
			return params[1];
		
		return StringUtil2.replace(interpreter, params[0], params[1]);
	}
	
	/**
	 * Parses base-16 and casts to char, so "41" gives 65, which is "A"; values above 0xFFFF are
	 * truncated and non-hex text throws NumberFormatException.
	 */
	private String hexToChar(String value) {
		int hex = Integer.parseInt(value, 16);
		return new Character((char)hex).toString();
	}
}
