/*
 * A string formatter whose format cuts the input from a start index for an optional length, and
 * whose describe returns markup documenting the index and length parameters.
 */
package LanneTro;

public class SubstringFunction extends AttributeFormatter implements FunctionDescriptor
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | substring(integer_index[, integer_length])]' desc='Returns a substring of the attribute " +
				"value; starts at the index specified by the parameter.'><ns prefix=String         " +
				"name=http://www.formatters.example/formatters/string /><input name='index' desc=" +
				"'The zero-based index at which the substring starts.' required='true' /><input name='length' desc='The optional length of characters from the start index. A substring to the end of the string is returned if length is not specified.'/><output desc='The substring.'/></rsb:info>";
	}

	@Override
	public String format(String s, String[] params) throws FunctionException
	{
		if (params.length < 1)
			throw new FunctionException(StringUtil.formatterName(this), "You must set one parameter.");

		int startIndex = StringUtil.parseInt(params[0], 0);
		int substringLength = -1;
		if (params.length > 1)
			substringLength = StringUtil.parseInt(params[1], -1);

		// An index that is negative or at or past the end returns the input unchanged instead of
		// throwing; "hello" with index 7 gives "hello".
		if (startIndex >= 0 && s.length() > startIndex)
		{
			// A negative length takes the rest of the string, and any other end is capped at the
			// length; "hello" with index 1 and length 10 gives "ello".
			if (substringLength < 0)
				s = s.substring(startIndex);
			else
				s = s.substring(startIndex, Math.min(s.length(), startIndex + substringLength));
		}

		return s;
	}
}
