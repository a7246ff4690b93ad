/*
 * Implements SQL SECOND: after the argument count is checked, the first argument is converted to a
 * date-time and its seconds field returned.
 */
package LanneTro;

// Class: SecondFunction
// Description: SQL function SECOND.
public class SecondFunction extends AbstractFunction
{
	public SecondFunction()
	{
		super("SECOND", -5, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args)
			throws Exception

	{
		checkArgCount(args);

		return sharedRegistry.toDateTime(args[0], new Context3()).getSecond();
	}
}
