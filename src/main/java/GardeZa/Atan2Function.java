/*
 * Evaluates ATN2: null when either argument is null, otherwise Math.atan2 of both arguments
 * converted to double (fallback 0.0), returned as a Double.
 */
package GardeZa;

public class Atan2Function extends FunctionBase {
	public Atan2Function() {
		super("ATN2", 8, 2, 2);
	}
	
	@Override
	public Object evaluate(Object[] args) throws Exception {
		validateArgs(args);
		if ((args[0]==null)||(args[1]==null)) return null;
		double a1=Convert.toDouble(args[0], 0.0);
		double a2=Convert.toDouble(args[1], 0.0);
		return Double.valueOf(Math.atan2(a1, a2));
	}
}
