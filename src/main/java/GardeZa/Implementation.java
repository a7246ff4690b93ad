package GardeZa;

/**
 * The YEAR formatter: the year of a date, read with the format given as its first parameter or
 * with any known format when there is none.
 */
public class Implementation
{
	public String parse(String value, String[] params) throws ApiException2
	{
		String format = (params != null && params.length > 0) ? params[0] : null;
		CalendarDate date = StringUtil.parseDate(value, DateValue2.now(), format);
		return Integer.toString(date.getYear());
	}
}
