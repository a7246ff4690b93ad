/*
 * DAYOFMONTH function whose evaluate passes its arguments unchanged to a private DayFunction and
 * returns that result.
 */
package LanneTro;

public class DayOfMonthFunction extends AbstractFunction
{
	private DayFunction delegate = new DayFunction();

	public DayOfMonthFunction()
	{
		super("DAYOFMONTH", -5, 1, 1);
	}

	@Override
	public Object evaluate(Object[] parameters) throws Exception
	{
		return delegate.evaluate(parameters);
	}
}
