/*
 * Returns the absolute value of a numeric attribute. describe returns the info markup; format
 * ignores tok, parses propertyValue with StringUtil.parseDouble (0 as its second argument),
 * applies Math.abs and formats the result.
 */
package LanneTro;

public class AbsFunction2 extends AttributeFormatter implements FunctionDescriptor
{

	@Override
	public String describe()
	{
		return  "<rsb:info title='[rss:attr | " + StringUtil.functionName(this) + "()]' " +
		        "desc='Returns the absolute value of the numeric attribute value.'>" +
				"<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
				"<output desc='The absolute value of the specified attribute value.'/>" +
				"</rsb:info>";
	}

	@Override
	public String format(String propertyValue, String[] tok)
		throws FunctionException
	{
		// An input of "-3.5" parses to -3.5 and becomes 3.5 before StringUtil.formatNumber formats
		// it.
		return StringUtil.formatNumber(Math.abs(StringUtil.parseDouble(propertyValue, (double)0)));
	}
}
