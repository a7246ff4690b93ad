/*
 * Strips markup from a string by cutting out the span from the first '<' to the first '>',
 * repeating until no such span is left.
 */
package LanneTro;

public class HtmlStripperFunction extends AttributeFormatter implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + FunctionUtil.getFunctionName(this) + "()]' " + "desc='Returns the string with any HTML markup removed.'>" + "<ns prefix=String         name=" + "http://www.formatters.example/formatters/string" + " />" + "<output desc='Returns the original string with any HTML markup removed.'/>" + "</rsb:info>";
	}

	@Override
	public String format(String value, String[] pars) throws FunctionException
	{
		String result = value;
		if (value.length() > 0)
		{
			// Strip the markup.
			int begin = result.indexOf('<');
			int end = result.indexOf('>');
			// The loop stops as soon as the first '>' comes before the first '<'. For example,
			// "a>b<c>" comes back unchanged because end 1 is less than begin 3, while "x<b>y"
			// becomes "xy".
			while (begin >= 0 && end > 0 && end > begin)
			{
				// Strip what we found.
				result = result.substring(0, begin) + result.substring(end + 1);

				// Now look for more.
				begin = result.indexOf('<');
				end = result.indexOf('>');
			}
		}

		return result;
	}
}
