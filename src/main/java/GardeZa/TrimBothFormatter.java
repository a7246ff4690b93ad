package GardeZa;

/**
 * Trims leading and trailing white space from an attribute.
 */
public class TrimBothFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "()]' " +
			"desc='Trims leading and trailing white space from an attribute.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<output desc='The trimmed string.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		return value.trim();
	}
}
