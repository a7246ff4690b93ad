/*
 * Implements EXP: a null argument gives null, otherwise e raised to the argument converted to
 * float.
 */
package GardeZa;

public class ExpFunction2 extends FunctionBase {

	
	public ExpFunction2() {		
		super("EXP",8,1,1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArguments(args);
		if (args[0]==null)
			return null;
		return Math.pow(Math.E,Convert.toFloat(args[0],1.0f));
	}
}
