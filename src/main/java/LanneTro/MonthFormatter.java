package LanneTro;

/**
 * The month formatter: the month, 1 to 12, of the date in the attribute value.
 */
public class MonthFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([inputformat])]' " +
			"desc='Returns the month, expressed as a value between 1 and 12, of the date represented by the attribute value.'>" +
			"<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
			"<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
			"<output desc='The number of the month.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] params) throws FunctionException
	{
		try
		{
			String format = (params != null && params.length > 0) ? params[0] : null;
			return String.valueOf(StringUtil.parseDate(value, Context3.now(), format).getMonth());
		}
		catch (Exception e)
		{
			throw new FunctionException(StringUtil.nameOf(this), StringUtil.messageOf(e));
		}
	}
}
