/*
 * Implements the YEAR(date) function: getDescription returns its markup metadata, and evaluate
 * passes the single date argument to one shared static Implementation parser with an empty option
 * list.
 */
package GardeZa;

public class YearFunction implements Function2
{
	private static final Implementation parser = new Implementation();

	public YearFunction()
	{
		super();
	}

	@Override
	public String getDescription()
	{
		return "<rsb:info title='YEAR(date)' desc='Returns the integer that specifies the year of the specified date.'>" +
		"<ns prefix=SqlDate " +
		"        name=http://www.vendor.example/formatters/string />" +
		"<input name='date' desc='The datetime string.' req=true/>" +
		"<output desc='The integer that specifies the year of the specified date.' xs:type='int'/>" +
		"</rsb:info>";
	}

	@Override
	public String evaluate(String[] arg_args) throws ApiException2
	{
		// Any count other than one, including zero, throws before the parser runs.
		if(arg_args.length != 1)
			throw ExceptionUtil.newException("YEAR", "You must set one parameter.", new Object[0]);
		return parser.parse(arg_args[0], new String[0]);
	}
}
