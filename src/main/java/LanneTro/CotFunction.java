/*
 * Evaluates COT on one argument: null gives null, and any other value is converted to a double
 * before dividing cosine by sine.
 */
package LanneTro;

/*
 * Defines the COT function.
 *
 */
public class CotFunction extends AbstractFunction {
  
  public CotFunction() {
    super("COT", 8, 1, 1);
  }

  @Override
  public Object evaluate(Object[] args) throws Exception {
    checkArgCount(args);
    if (args[0] == null) {
      return null;
    }

    double val = sharedRegistry.toDouble(args[0], 0.0);

    // At zero this is 1.0/0.0, so the result is positive infinity rather than an error.
    return Math.cos(val) / Math.sin(val);
  }
}
