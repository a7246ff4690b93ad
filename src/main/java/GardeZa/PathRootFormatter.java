/*
 * Formatter that returns the root directory of a path string, or an empty string for empty input;
 * its info title is built from StringUtil.getFormatterName(this).
 */
package GardeZa;

public class PathRootFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "()]' desc='Returns the root directory for the specified path string.'>"
			+ "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />"
			+ "<output desc='The root directory path.'/>"
			+ "</rsb:info>";
	}

	@Override
	public String format(String value, String[] currentArgs) throws ApiException2
	{
		if(StringUtil.isEmpty(value))
			return "";

		return StringUtil.getPathRoot(value);
	}

}
