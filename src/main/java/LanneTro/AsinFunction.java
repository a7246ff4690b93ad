/*
 * Returns the arc sine of the single argument, converted to a double, or null when that argument
 * is null.
 */
package LanneTro;

public class AsinFunction extends AbstractFunction
{
	public AsinFunction()
	{
		super("ASIN", 8, 1, 1);
	}

	@Override
	public Object evaluate(Object[] parameters) throws Exception
	{
		checkArgCount(parameters);

		if (parameters[0] == null)
			return null;

		double d = sharedRegistry.toDouble(parameters[0], 0D);
		return Math.asin(d);
	}
}
