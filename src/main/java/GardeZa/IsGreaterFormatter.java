package GardeZa;

public class IsGreaterFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | " + StringUtil.getFormatterName(this) + "(value[, ifgreater][, ifnotgreater])]' " +
			"desc='Returns true (or ifgreater) if the attribute value is greater than the parameter value, false (or ifnotgreater) otherwise.'>" +
			  "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
			  "<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />" +
			  "<input name='ifgreater'    desc='The optional value returned if the attribute value is greater than the parameter value.' default='true' />" +
			  "<input name='ifnotgreater' desc='The optional value returned if the attribute value is not greater than the parameter value.' default='false' />" +
			  "<output desc='The string true/false or ifgreater/ifnotgreater as described.'/>" +
			"</rsb:info>";
	}
	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		if (args.length < 1)
			throw new ApiException2(StringUtil.getClassName(this), "You must set one parameter.");
		// Values that do not parse as numbers count as 0.
		double a = StringUtil.toDouble(value, 0.0);
		double b = StringUtil.toDouble(args[0], 0.0);
		String ifGreater = (args.length > 1) ? args[1] : "true";
		String ifNotGreater = (args.length > 2) ? args[2] : "false";
		return (a > b) ? ifGreater : ifNotGreater;
	}
}
