/*
 * Implements ASIN: a null argument gives null, otherwise the arc sine in radians of the argument
 * converted to double.
 */
package GardeZa;

public class AsinFunction2 extends FunctionBase {

	
	public AsinFunction2() {		
		super("ASIN",8,1,1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArguments(args);
		if (args[0]==null)
			return null;
		return Math.asin(Convert.toDouble(args[0],0.0));
	}
}
