package LanneTro;

/**
 * Returns the square of the argument
 */
public class SquareFunction2 extends AbstractFunction {

	/**
	 * Creates the SQUARE function taking exactly one argument.
	 */
	public SquareFunction2() {
		super("SQUARE", 8, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		// Arguments are counted before args[0] is read.
		this.checkArgCount(args);

		// A null argument gives null rather than zero.
		if (args[0] == null)
			return null;
		double val = sharedRegistry.toDouble(args[0], 0.0);
		return val * val;
	}
}
