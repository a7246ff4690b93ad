/*
 * Formatter that reads the attribute value as a file path and returns that file's size in bytes as
 * text.
 */
package GardeZa;

import java.io.File;

public class FileSizeFormatter extends BaseFormatter implements Formatter2 
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "()]'" +
			" desc='Returns the file size from the path represented by the" +
			" attribute value.'>" +
			"<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" +
			"<output desc='The size of the file.'/>" +
			"</rsb:info>";
	}

	
	@Override
	public String format(String attr_value, String[] params) throws ApiException2
	{
		String filename = attr_value;

		if(StringUtil.isEmpty(filename))
			return "";

		// File.length reports 0 for a path that does not exist, so a missing file gives "0" and
		// not an error.
		File file = new File(filename);
		return "" + file.length();
	}
}
