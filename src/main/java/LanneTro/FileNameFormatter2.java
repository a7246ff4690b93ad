/*
 * Formatter that returns the last path element of the attribute value, and an empty string for
 * null, empty or blank input; describe builds its documentation markup around the function name
 * from StringUtil.
 */
package LanneTro;

import java.io.File;

public class FileNameFormatter2 extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<rsb:info title='[rss:attr | ").append(StringUtil.getFunctionName(this)).append("()]' desc='Returns the file name from the path represented by the attribute value.'>");
		sb.append("<ns prefix='Path'           name='http://www.rssbus.com/formatters/path' />");
		sb.append("<output desc='The name of the file including the file extension.'/>");
		sb.append("</rsb:info>");
		return sb.toString();
	}

	@Override
	public String format(String val, String[] formatProperties) throws FunctionException
	{
		try
		{
			if(StringUtil.isNullOrEmpty(val) || StringUtil.isBlank(val))
				return "";
			
			File f = new File(val);
			return f.getName();
		}
		catch(Exception ex)
		{
			// Used only when the File path fails: it keeps what follows the last slash of either
			// kind, so "a\b/c.txt" gives "c.txt", and it maps "." or ".." to an empty string.
			int lastSlash = Math.max(val.lastIndexOf("\\"), val.lastIndexOf("/"));
			if(lastSlash >= 0)
				val = val.substring(lastSlash + 1);
			
			if(val.equals("..") || val.equals("."))
				return "";
			
			return val;
		}
	}
}
