package LanneTro;

/**
 * The isleap formatter: tells whether the year in the attribute value (a year number or a date)
 * is a leap year.
 */
public class LeapYearFormatter extends FormatterBase implements Function4
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([inputformat])]' " +
			"desc='Returns true when the year of the attribute value (a year or a date) is a leap year, and false otherwise.'>" +
			"<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
			"<input name='inputformat' desc='The optional input format specifier of a date. Default is autodetected.'/>" +
			"<output desc='true or false.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] params) throws FunctionException
	{
		try
		{
			int year;
			if (StringUtil.isNumeric(value == null ? null : value.trim()))
				year = Integer.parseInt(value.trim());
			else
			{
				String format = (params != null && params.length > 0) ? params[0] : null;
				year = StringUtil.parseDate(value, Context3.now(), format).getYear();
			}
			return String.valueOf(java.time.Year.isLeap(year));
		}
		catch (Exception e)
		{
			throw new FunctionException(StringUtil.nameOf(this), StringUtil.messageOf(e));
		}
	}
}
