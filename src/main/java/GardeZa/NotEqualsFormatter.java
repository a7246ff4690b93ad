package GardeZa;

public class NotEqualsFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | notequals(value[, notequals][, equals])]' " +
			"desc='Compares the attribute value with the first parameter value. Returns true (or notequals) if they are not equal and false (or equals) if they are.'>" +
			  "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
			  "<input name='value' desc='The string to compare with the attribute value.' required='true' />" +
			  "<input name='notequals'    desc='The optional value returned if the attribute value does not equal the value represented by the first parameter.' default= 'true' />" +
			  "<input name='equals' desc='The optional value returned if the attribute value equals the value represented by the first parameter.' default= 'false' />" +
			  "<output desc='The string true/false or equals/notequals as described.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 1)
			throw new ApiException2(StringUtil.getClassName(this), "You must set at least one parameter.");
		String notEqual = (args.length > 1) ? args[1] : "true";
		String equal = (args.length > 2) ? args[2] : "false";
		// The comparison is case-sensitive.
		return value.equals(args[0]) ? equal : notEqual;
	}
}
