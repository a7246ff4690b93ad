package GardeZa;

public class EscapeCharacterFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | escapecharacter(toescape, escapewith)]' " +
			"desc='Escapes toescape with escapewith.'>" +
			  "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
			  "<input name='toescape' desc='The character to escape.' required='true' />" +
			  "<input name='escapewith' desc='The character to escape the character.' required='true' />" +
			  "<output desc='The escaped string.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 2)
			throw new ApiException2(StringUtil.getClassName(this), "You passed an incorrect number of arguments to " + StringUtil.getClassName(this));
		// Only the first character of each argument is used.
		if (args[0].length() <= 0 || args[1].length() <= 0)
			throw new ApiException2(StringUtil.getClassName(this), "You passed incorrect arguments to " + StringUtil.getClassName(this));
		char toEscape = args[0].charAt(0);
		char escapeWith = args[1].charAt(0);
		StringBuilder sb = new StringBuilder();
		// Each lone toescape gets escapewith in front of it; an already doubled one is kept once.
		// With toescape ' and escapewith \, a'b gives a\'b and a''b gives a'b.
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == toEscape)
			{
				if (i + 1 < value.length() && value.charAt(i + 1) == toEscape)
				{
					sb.append(c);
					i++;
					continue;
				}
				sb.append(escapeWith);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
