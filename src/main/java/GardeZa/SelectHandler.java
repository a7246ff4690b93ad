package GardeZa;

/**
 * The htmldecode formatter: turns the HTML entities and character references in the attribute
 * value back into their characters.
 */
public class SelectHandler extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' " +
			"desc='Converts the HTML-encoded attribute value to a decoded string.'>" +
			"<ns prefix=Html             name=http://www.vendor.example/formatters/html />" +
			"<output desc='The decoded string.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] hints) throws ApiException2
	{
		if (StringUtil.isEmpty(value))
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length())
		{
			char c = value.charAt(i);
			int end = c == '&' ? value.indexOf(';', i) : -1;
			String decoded = null;
			if (end > i + 1)
			{
				String entity = value.substring(i + 1, end);
				if (entity.equals("amp")) decoded = "&";
				else if (entity.equals("lt")) decoded = "<";
				else if (entity.equals("gt")) decoded = ">";
				else if (entity.equals("quot")) decoded = "\"";
				else if (entity.equals("apos")) decoded = "'";
				else if (entity.equals("nbsp")) decoded = "\u00a0";
				else if (entity.startsWith("#x") || entity.startsWith("#X"))
					decoded = codePoint(entity.substring(2), 16);
				else if (entity.startsWith("#"))
					decoded = codePoint(entity.substring(1), 10);
			}
			// An unknown or malformed entity stays as it is.
			if (decoded != null)
			{
				sb.append(decoded);
				i = end + 1;
			}
			else
			{
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static String codePoint(String digits, int radix)
	{
		try
		{
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
