/*
 * The xmlencode formatter returns an empty string for empty input and otherwise the value encoded
 * by StringUtil.xmlEncode.
 */
package GardeZa;

public class XmlEncodeFunction extends BaseFormatter implements Formatter2
{

	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | xmlencode()]' desc='Converts the attribute value to a XML encoded string.'><ns prefix=String         name=http://www.rssbus.com/formatters/string /><output desc='The result of XML encoding.'/></rsb:info>";
	}

	@Override
	public String format(String value, String[] params)
	throws ApiException2
	{
		if (StringUtil.isEmpty(value))
			return "";

		return StringUtil.xmlEncode(value, true);
	}
}
