package GardeZa;

/** Returns -1 if x is negative, 0 if x is zero and 1 if x is positive. */
public class SignFunction extends FunctionBase {
	public SignFunction() {
		super("SIGN", 4, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArgs(args);
		if (args[0] == null) {
			return null;
		}
		double d = Convert.toDouble(args[0], 1.0);
		// Negative zero also takes this branch because -0.0 == 0 is true, so it returns 0 and not
		// -1.
		if (d == 0) {
			return 0;
		}
		
		return d < 0 ? -1 : 1;

	}

}
