package GardeZa;

public class IsAlphaFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "([ifalpha][, ifnotalpha])]' " +
			"desc='Returns true (or ifalpha) if all characters in the attribute value are alphabetic and there is at least one character, false (or ifnotalpha) otherwise.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='ifalpha' desc='The optional value returned if the attribute value is alphabetic.' default= 'true' />" +
			  "<input name='ifnotalpha' desc='The optional value returned if the attribute value is not alphabetic.' default= 'false' />" +
			  "<output desc='The string true/false or ifalpha/ifnotalpha as described.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		String ifAlpha = (args != null && args.length > 0) ? args[0] : "true";
		String ifNotAlpha = (args != null && args.length > 1) ? args[1] : "false";
		// An empty value is not alphabetic.
		if (StringUtil.isNullOrEmpty(value))
			return ifNotAlpha;
		for (int i = 0; i < value.length(); i++)
		{
			if (!Character.isLetter(value.charAt(i)))
				return ifNotAlpha;
		}
		return ifAlpha;
	}
}
