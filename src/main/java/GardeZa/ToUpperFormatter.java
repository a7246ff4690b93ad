package GardeZa;

public class ToUpperFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | toupper()]' " +
			"desc='Returns the string represented by the attribute value with all characters converted to uppercase.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<output desc='An uppercase version of the attribute value.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		return value.toUpperCase();
	}
}
