/*
 * SQL SIN of one argument in radians: null returns null, and any other value is converted to a
 * double, falling back to 0.0.
 */
package GardeZa;

public class SinFunction extends FunctionBase {
  public SinFunction() {
    super("SIN", 8, 1, 1);
  }

	@Override
	public Object evaluate(Object[] args) throws Exception {
    checkArgs(args);
    
    if (args[0] == null) {
      return null;
    } else {
    	return Math.sin(converter.toDouble(args[0], 0.0));
    }
  }
}
