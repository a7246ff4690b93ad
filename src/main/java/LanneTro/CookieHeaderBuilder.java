/*
 * Builds a semicolon-separated "name=value" string. add appends each pair to one shared buffer
 * through appendPair, build returns the text so far, and clear starts a new empty buffer.
 */
package LanneTro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CookieHeaderBuilder
{
	private static Pattern VALID_VALUE = Pattern.compile("^[^\"'=;\\s\\p{Cc}]*$");
	private StringBuilder buffer = new StringBuilder();

	public void add(String name, String value)
	{
		CookieHeaderBuilder.appendPair(buffer, name, value);
	}

	public String build()
	{
		return buffer.toString();
	}

	public void clear()
	{
		buffer = new StringBuilder();
	}

	private static void appendPair(StringBuilder buffer, String name, String value)
	{
		if (name == null) return;

		if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ';')
		{
			buffer.append(";");
		}

		// An '=' in a name is doubled, so a=b is written as "a==b=". A null name adds nothing, and
		// a null value leaves just "name=".
		buffer.append(name.replaceAll("=", "=="));
		buffer.append("=");

		if (value != null)
		{
			Matcher matcher = CookieHeaderBuilder.VALID_VALUE.matcher(value);
			if (matcher.find())
			{
				// An empty value matches the pattern and is written as ''.
				buffer.append(value.equals("") ? "''" : value);
			}
			else
			{
				// A value that fails the pattern gets quotes. a"b becomes 'a"b' with no escaping.
				// a b and a'"b go in double quotes with any inner double quotes doubled, giving "a
				// b" and "a'""b".
				if (value.indexOf((char) 34) > -1 && value.indexOf((char) 39) == -1)
				{
					buffer.append((char)39);
					buffer.append(value);
					buffer.append((char)39);
				}
				else
				{
					buffer.append((char)34);
					buffer.append(value.replaceAll("\"", "\"\""));
					buffer.append((char)34);
				}
			}
		}
	}

}
