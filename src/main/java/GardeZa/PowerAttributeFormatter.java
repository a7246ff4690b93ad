/*
 * Formatter that raises a numeric attribute value to a power taken from the first parameter. Its
 * info markup is returned by describe.
 */
package GardeZa;

public class PowerAttributeFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.getFunctionName(this) + "([value])]'" +
			" desc='Returns the numeric attribute value raised to the power specified by" +
			" the parameter value.'>" +
			"<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
			"<input name='value' desc='The optional power to raise the attribute value to." +
			" Default is 2.' default='2' />" +
			"<output desc='Result of raising the attribute value to the specified power.'/>" +
			"</rsb:info>";
	}

	
	@Override
	public String format(String attr_value, String[] params) throws ApiException2
	{
		double power = 2.0;
		
		if((params != null) && (params.length > 0))
			power = StringUtil.parseDouble(params[0], 2.0);
		
		// The attribute and the power are parsed with 0.0 and 2.0 as fallbacks. An attribute of
		// "3" with parameter "3" gives 27 before formatDouble.
		return StringUtil.formatDouble(Math.pow(StringUtil.parseDouble(attr_value, 0.0), power));
	}
}
