/*
 * Implements ATAN: a null argument gives null, otherwise the argument's arctangent in radians.
 */
package GardeZa;

/**
 * ATAN: Arctangent function
 */
public class AtanFunction extends FunctionBase
{
	public AtanFunction()
	{
		super("ATAN", 8, 1, 1);
	}
	@Override
	public Object evaluate(Object o[]) throws Exception
	{
		checkArguments(o);
		if (o[0] == null)
			return null;
		return Math.atan(Convert.toDouble(o[0], 0.0));
	}
}
