package GardeZa;

public class StripHtmlFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "()]' " +
			"desc='Returns the string with any HTML markup removed.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<output desc='Returns the original string with any HTML markup removed.'/>" +
			"</rsb:info>";
	}
	/**
	 * Removes the span from the first '<' to the first '>' as long as the '>' comes after the '<':
	 * "a<b>c<d>e" gives "ace".
	 */
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		String result = value;
		int begin = result.indexOf('<');
		int end = result.indexOf('>');
		while (begin >= 0 && end > begin)
		{
			result = result.substring(0, begin) + result.substring(end + 1);
			begin = result.indexOf('<');
			end = result.indexOf('>');
		}
		return result;
	}
}
