/*
 * Evaluates DAYOFYEAR by converting its single checked argument through sharedRegistry.toDateTime
 * with a new Context3 and returning that date's day of year.
 */
package LanneTro;

public class DayOfYearFunction extends AbstractFunction
{
	public DayOfYearFunction() 
	{
		super("DAYOFYEAR", -5, 1, 1);
	}

	public Object evaluate(Object[] params) throws Exception
	{
		checkArgCount(params);
		return (sharedRegistry.toDateTime(params[0], new Context3())).getDayOfYear();
    }
}
