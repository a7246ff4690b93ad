package GardeZa;

public class IsBetweenFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | isbetween(integer_lowvalue, integer_highvalue[, ifbetween][, ifnotbetween])]' " +
			"desc='Returns true (or ifbetween) if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value, false (or ifnotbetween) otherwise.'>" +
			  "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
			  "<input name='lowvalue' desc='The lower bound of the range to check.' required='true' />" +
			  "<input name='highvalue' desc='The higher bound of the range to check.' required='true' />" +
			  "<input name='ifbetween'    desc='The optional value returned if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value.' default='true'  />" +
			  "<input name='ifnotbetween' desc='The optional value returned if the attribute value is less than the first parameter value or greater than the second parameter value.' default='false' />" +
			  "<output desc='The string true/false or ifbetween/ifnotbetween as described.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 2)
			throw new ApiException2(StringUtil.getClassName(this), "You must set two parameters.");
		// Values that do not parse as numbers count as 0.
		double current = StringUtil.toDouble(value, 0.0);
		double low = StringUtil.toDouble(args[0], 0.0);
		double high = StringUtil.toDouble(args[1], 0.0);
		String ifBetween = (args.length > 2) ? args[2] : "true";
		String ifNotBetween = (args.length > 3) ? args[3] : "false";
		// Both bounds are inclusive.
		return ((current >= low) && (current <= high)) ? ifBetween : ifNotBetween;
	}
}
