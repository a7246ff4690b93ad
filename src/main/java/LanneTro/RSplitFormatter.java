package LanneTro;

/**
 * The rsplit formatter: splits the attribute value at the delimiter and returns the token at the
 * index, counted from the right.
 */
public class RSplitFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "(delimiter, index)]' " +
			"desc='Splits the string represented by the attribute value into tokens delimited by the first parameter and returns the token at the index specified by the second parameter; counts from the right.'>" +
			"<ns prefix=String           name=http://www.vendor.example/formatters/string />" +
			"<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true'/>" +
			"<input name='index' desc='The index of the token requested where the last token is at index 1.' required='true'/>" +
			"<output desc='The requested token.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws FunctionException
	{
		if (args.length < 2)
			throw new FunctionException(StringUtil.nameOf(this), "You must set two parameters.");
		int index = StringUtil.parseInt(args[1], 1);
		if (index == 0 || StringUtil.isNullOrEmpty(value))
			return "";
		String delimiter = StringUtil.isNullOrEmpty(args[0]) ? " " : args[0];
		String[] tokens = StringUtil.split(value, false, delimiter);
		// 1 is the last token; a negative index counts from the left: -1 is the first token.
		if (index >= 1 && index <= tokens.length)
			return tokens[tokens.length - index];
		if (index < 0 && -index <= tokens.length)
			return tokens[-index - 1];
		return "";
	}
}
