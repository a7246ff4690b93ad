/*
 * Formatter that returns the attribute value escaped by StringUtil.csvEscape; describe returns the
 * markup that documents its title, namespace and output.
 */
package LanneTro;

public class CsvEscapeFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | csvescape()]' desc='Converts the attribute value to a CSV-escaped, single-line string.'>" +
			   "<ns prefix=String         name=http://www.rssbus.com/formatters/string />" +
			   "<output desc='A CSV-escaped version of the attribute value.'/>" +
			   "</rsb:info>";
	}

	@Override
	public String format(String val, String[] formatProperties) throws FunctionException
	{
		return StringUtil.csvEscape(val);
	}
}
