/*
 * MINUTE checks the argument count, converts the first argument to a date-time and returns its
 * minute.
 */
package LanneTro;

public class MinuteFunction extends AbstractFunction
{
	public MinuteFunction()
	{
		super("MINUTE", -5, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception
	{
		checkArgCount(args);

		return sharedRegistry.toDateTime(args[0], new Context3()).getMinute();
	}
}
