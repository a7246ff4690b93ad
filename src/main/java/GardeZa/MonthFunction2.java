/*
 * Checks that exactly one date parameter is given; any other count raises an error named MONTH.
 * The month extraction is delegated to one static MonthFunction3 instance shared by all callers,
 * with no extra options.
 */
package GardeZa;

/**
 * Description: Gets the month of the specified date.
 * 
 **/
public class MonthFunction2 implements Formatter2
{
	private static final MonthFunction3 dates = new MonthFunction3();

	@Override
	public String getDescription()
	{
		return "" +
			"<rsb:info title='MONTH(date)' desc='Returns the integer that represents the month of the specified date.'>" +
				"<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
				"<input name='date' desc='The datetime string.' req=true/>" +
				"<output desc='The integer that represents the month of the specified date.' xs:type='int'/>" +
			"</rsb:info>";
	}
	
	@Override
	public String evaluate(String[] params) throws ApiException2
	{
		if (params.length != 1)
            throw ErrorFactory.create("MONTH", "You must set one parameter.", new Object[0]);
		
		return dates.evaluate(params[0], new String[0]);
	}
}
