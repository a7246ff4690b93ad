package LanneTro;

public class SqrtFunction2 extends AbstractFunction {
	public SqrtFunction2() {
		super("SQRT", 8, 1, 1);
	}

	public Object evaluate(Object[] arguments) throws Exception {
		checkArgCount(arguments);

		// A null argument yields null; a negative argument gives NaN from Math.sqrt.
		if (arguments[0] == null) {
			return null;
		}

		double arg = sharedRegistry.toDouble(arguments[0], 0.0);

		return Math.sqrt(arg);
	}
}
