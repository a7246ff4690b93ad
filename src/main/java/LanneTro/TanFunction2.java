package LanneTro;

/**
 * Tan returns the tangent of an angle represented in radians.
 */
public class TanFunction2 extends AbstractFunction {
	/**
	 * Create a new instance of TAN function. TAN(number).
	 */
	public TanFunction2() {
		// TAN takes exactly one argument.
		super("TAN", 8, 1, 1);
	}

	@Override
	public Object evaluate(Object[] aArgs) throws Exception {
		checkArgCount(aArgs);

		// check if the argument is null
		if (aArgs[0] == null) return null;

		// A value that cannot be converted falls back to 0.0, which makes the result 0.
		double e = sharedRegistry.toDouble(aArgs[0], 0.0);

		return Math.tan(e);
	}
}
