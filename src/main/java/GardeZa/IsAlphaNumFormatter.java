package GardeZa;

public class IsAlphaNumFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "([ifalphanum][, ifnotalphanum]) ]' " +
			"desc='Returns true (or ifalphanum) if all characters in the attribute value are alphanumeric and there is at least one character, false (or ifnotalphanum) otherwise.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='ifalphanum' desc='The optional value returned if the attribute value contains only alphabetic or numeric characters.' default= 'true' />" +
			  "<input name='ifnotalphanum' desc='The optional value returned if the attribute value contains nonalphabetic or nonnumeric characters.' default= 'false' />" +
			  "<output desc='The string true/false or ifalphanum/ifnotalphanum as described.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		String ifAlphaNum = (args != null && args.length > 0) ? args[0] : "true";
		String ifNotAlphaNum = (args != null && args.length > 1) ? args[1] : "false";
		if (StringUtil.isNullOrEmpty(value))
			return ifNotAlphaNum;
		for (int i = 0; i < value.length(); i++)
		{
			if (!Character.isLetterOrDigit(value.charAt(i)))
				return ifNotAlphaNum;
		}
		return ifAlphaNum;
	}
}
