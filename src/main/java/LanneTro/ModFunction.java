/*
 * Evaluates MOD on two arguments using Java's remainder, so the sign follows the dividend: MOD(-7,
 * 3) gives -1, and a null argument gives null.
 */
package LanneTro;

public class ModFunction extends AbstractFunction {

	public ModFunction() {
		super("MOD", 4, 2, 2);
	}

	@Override
	public Object evaluate(Object[] params) throws Exception {
		this.checkArgCount(params);

		if ( params[0] == null || params[1] == null ) {
			return null;
		}

		// A Double operand switches to a floating remainder, so MOD(7.5, 2) gives 1.5; otherwise
		// both operands are converted to int.
		if ( params[0] instanceof Double || params[1] instanceof Double ) {
			return sharedRegistry.toDouble(params[0], 0d) % sharedRegistry.toDouble(params[1], 0d);
		} else {
			return sharedRegistry.toInt(params[0], 0) % sharedRegistry.toInt(params[1], 0);
		}
	}

}
