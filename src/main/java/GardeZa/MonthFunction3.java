package GardeZa;

/**
 * The month formatter: the month, 1 to 12, of the date in the attribute value.
 */
public class MonthFunction3 extends BaseFormatter implements Formatter2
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
	public String format(String value, String[] params) throws ApiException2
	{
		try
		{
			String format = (params != null && params.length > 0) ? params[0] : null;
			return StringUtil.toText(StringUtil.parseDate(value, DateValue2.now(), format).getMonth());
		}
		catch (Exception e)
		{
			throw new ApiException2(StringUtil.nameOf(this), StringUtil.messageOf(e));
		}
	}

	public String evaluate(String value, String[] params) throws ApiException2 { return format(value, params); }
}
