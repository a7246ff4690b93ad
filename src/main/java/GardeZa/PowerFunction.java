/*
 * POWER of two arguments: null if either is null, otherwise Math.pow of both converted to double.
 */
package GardeZa;

public class PowerFunction extends FunctionBase {
  public PowerFunction() {
    super("POWER", 8,2,2);
  }
  @Override
  public Object evaluate(Object[] params) throws Exception {
    validateParams(params);
    if (params[0]==null || params[1]==null)
      return null;
    return Math.pow(Convert.asDouble(params[0],0.0),Convert.asDouble(params[1],0.0));
  }
}
