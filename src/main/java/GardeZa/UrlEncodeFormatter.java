package GardeZa;

public class UrlEncodeFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | urlencode()]' " +
			"desc='Converts the attribute value to a URL encoded string.'>" +
			  "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
			  "<output desc='The result of URL encoding.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		return StringUtil.urlEncode(value);
	}
}
