package GardeZa;

public class IsLowerCaseFunction extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | islower([iflower][, ifnotlower])]' " +
			"desc='Returns true (or iflower) if all letters in the attribute value are lowercase and there is at least one character that is a letter, false (or ifnotlower) otherwise.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='iflower' desc='The optional value returned if the attribute value is lowercase.' default= 'true' />" +
			  "<input name='ifnotlower' desc='The optional value returned if the attribute value is not lowercase.' default= 'false' />" +
			  "<output desc='The string true/false or iflower/ifnotlower as described.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		String ifLower = (args != null && args.length > 0) ? args[0] : "true";
		String ifNotLower = (args != null && args.length > 1) ? args[1] : "false";
		// An empty value is not lowercase.
		if (StringUtil.isNullOrEmpty(value))
			return ifNotLower;
		boolean hasLetter = false;
		for (int i = 0; i < value.length(); i++)
		{
			// Any letter that is not lowercase gives ifnotlower; characters that are not
			// letters, such as a digit or a space, are skipped.
			char c = value.charAt(i);
			if (Character.isLetter(c))
			{
				if (!Character.isLowerCase(c))
					return ifNotLower;
				hasLetter = true;
			}
		}
		return hasLetter ? ifLower : ifNotLower;
	}
}
