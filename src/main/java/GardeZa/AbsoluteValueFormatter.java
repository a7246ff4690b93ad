/*
 * format parses the value with StringUtil2.parseNumber (0.0 as second argument), applies Math.abs
 * and formats the number back to text; describe returns markup that documents this formatter.
 */
package GardeZa;

public class AbsoluteValueFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String describe()
	{
		return
		    "<rsb:info title='[rss:attr | " + StringUtil2.getFormatterName(this) + "()]' " +
			"desc='Returns the absolute value of the numeric attribute value.'>" +
			  "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
			  "<output desc='The absolute value of the specified attribute value.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws ApiException2
	{
		return StringUtil2.formatNumber(Math.abs(StringUtil2.parseNumber(value, 0.0)));
	}

}
