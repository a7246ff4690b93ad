package GardeZa;

public class SubstringFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | substring(integer_index[, integer_length])]' " +
			"desc='Returns a substring of the attribute value; starts at the index specified by the parameter.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='index' desc='The zero-based index at which the substring starts.' required='true' />" +
			  "<input name='length' desc='The optional length of characters from the start index. A substring to the end of the string is returned if length is not specified.'/>" +
			  "<output desc='The substring.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 1)
			throw new ApiException2(StringUtil.getClassName(this), "You must set one parameter.");
		// An index that does not parse is 0; a length that does not parse, or a negative one,
		// means the rest of the string.
		int start = StringUtil.parseInt(args[0], 0);
		int length = -1;
		if (args.length > 1)
			length = StringUtil.parseInt(args[1], -1);
		// An index that is negative or past the end gives the value unchanged.
		if (start >= 0 && value.length() > start)
		{
			if (length < 0)
				return value.substring(start);
			return value.substring(start, Math.min(value.length(), start + length));
		}
		return value;
	}
}
