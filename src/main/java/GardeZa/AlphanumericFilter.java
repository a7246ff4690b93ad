/*
 * Keeps only the ASCII letters and digits of the input string and drops every other character. It
 * describes itself through an info block titled with StringUtil.nameOf(this).
 */
package GardeZa;

/**
 * Description: Filters out any characters that aren't letters or numbers.
 * 
 **/
public class AlphanumericFilter extends BaseFormatter
	implements Formatter2
{
	@Override
	public String getDescription()
	{
		return new StringBuilder()
			.append("<rsb:info title='[rss:attr | ").append(StringUtil.nameOf(this)).append("()]' desc='Returns only the alphanumeric characters in a string.'>")
				.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />")
				.append("<output desc='An alphanumeric string.'/>")
			.append("</rsb:info>")
			.toString();
	}

	@Override
	public String format(String item, String[] params) throws ApiException2
	{
		String buf = "";	
		
		char[] chars = item.toCharArray();		
		for (int i = 0; i < chars.length; i++)
		{
			char ch = chars[i];
			// Only the ranges a-z, A-Z and 0-9 pass, so accented letters, other scripts,
			// punctuation and whitespace are dropped; for example "a-b 9!" yields "ab9".
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
			{
				buf += ch;
			}
		}
		
		return buf;
	}
}
