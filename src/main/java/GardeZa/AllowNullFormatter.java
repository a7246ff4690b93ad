package GardeZa;

/**
 * Passes the attribute value straight through: a missing attribute gives null, any other value is
 * returned unchanged.
 */
public class AllowNullFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | allownull()]' " +
			"desc='Returns NULL if the attribute does not exist or the value if it does.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<output desc='Returns NULL if the attribute does not exist or the value if it does.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		return value;
	}
}
