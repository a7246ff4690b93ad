package LanneTro;

/**
 * The replace formatter: replaces every occurrence of the first parameter in the attribute value
 * with the second.
 */
public class ReplaceFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | replace(oldvalue, newvalue[, ishex])]' desc='Replaces all occurrences of the first parameter in the string represented by the attribute value with the value of the second parameter.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='oldvalue' desc='The string to be replaced.' required='true' /><input name='newvalue' desc='The string to replace all occurrences of the first parameter.' required='true' /><input name='ishex' desc='The optional boolean value specifying whether the first parameter is a hex representation of a character to replace. Default is false.' default='false' /><output desc='The attribute value with all occurrences of the first parameter replaced with the value of the second parameter.'/></rsb:info>";
	}

	@Override
	public String format(String value, String[] params) throws FunctionException
	{
		// At least oldvalue and newvalue are required.
		if (params.length < 2)
			throw new FunctionException(StringUtil.nameOf(this), "You must set at least one parameter.");

		// Null or empty input is returned unchanged.
		if (StringUtil.isNullOrEmpty(value))
			return value;

		// With ishex true, oldvalue is read as a base-16 code, e.g. "41" becomes "A".
		if (params.length > 2 && "true".equals(params[2].toLowerCase()))
			params[0] = hexToChar(params[0]);

		// An empty oldvalue makes the whole result equal newvalue.
		if ("".equals(params[0]))
			return params[1];

		return StringUtil.replace(value, params[0], params[1]);
	}

	private String hexToChar(String value)
	{
		int hex = Integer.parseInt(value, 16);
		return String.valueOf((char) hex);
	}
}
