package GardeZa;

/**
 * The year formatter: the year of the date in the attribute value.
 */
public class YearFunction2 extends BaseFormatter implements Formatter2
{
	private static final Implementation parser = new Implementation();

	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([inputformat])]' " +
			"desc='Returns the year of the date represented by the attribute value.'>" +
			"<ns prefix='Date'           name=http://www.vendor.example/formatters/date />" +
			"<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>" +
			"<output desc='The year.'/>" +
			"</rsb:info>";
	}

	@Override
	public String format(String value, String[] params) throws ApiException2
	{
		return parser.parse(value, params);
	}
}
