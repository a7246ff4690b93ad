/*
 * Defines the function EXP, which returns e raised to its single argument converted to double, or
 * null when that argument is null.
 */
package LanneTro;

public class ExpFunction extends AbstractFunction {
	public ExpFunction() {
		super("EXP", 8, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArgCount(args);
		if (args[0] == null) {
			return null;
		}
		return Math.pow(Math.E, sharedRegistry.toDouble(args[0], 1.0F));
	}
}
