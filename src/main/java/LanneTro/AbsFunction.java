package LanneTro;

/**
 * ABS(number) - Returns the absolute value of the input number.
 */
public class AbsFunction
	extends AbstractFunction
{

	public AbsFunction()
	{
		// Expects exactly one argument.
		super("ABS", 8, 1, 1);
	}


	@Override
	public Object evaluate(Object[] args)
		throws Exception
	{
		checkArgCount(args);

		if (args[0] == null)
			return null;

		return Math.abs(
			Double.valueOf(sharedRegistry.toDouble(args[0], 0d)).doubleValue());
	}

}
