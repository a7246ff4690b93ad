package GardeZa;

public class RegexReplaceFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | regexreplace(search, replacewith[, integer_startat])]' " +
			"desc='Replaces all occurrences of the regular expression pattern found in the attribute value with replacewith.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='search'        desc='The regular expression to search with.'   required=true />" +
			  "<input name='replacewith'   desc='The text to replace the match with.'      required=true />" +
			  "<input name='startat'       desc='The optional character index at which to start replacement. Default is 0.' default='0' />" +
			  "<output                     desc='The regex replaced string.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 2)
			throw new ApiException2(StringUtil.getClassName(this), "You must provide both the search string and the replacement text to regexreplace.");
		if (StringUtil.isNullOrEmpty(value))
			return value;
		int startAt = 0;
		if (args.length > 2)
			startAt = Math.max(0, Math.min(StringUtil.toInt(args[2], startAt), value.length()));
		// An empty pattern gives the replacement text itself.
		if ("".equals(args[0]))
			return args[1];
		// The text before startat is kept unchanged.
		return value.substring(0, startAt) + value.substring(startAt).replaceAll(args[0], args[1]);
	}
}
