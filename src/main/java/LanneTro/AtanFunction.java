/*
 * Returns the arc tangent, in radians, of its single argument converted to double, or null when
 * that argument is null.
 */
package LanneTro;

/**
 * computes the arc tangent of its argument
 *
 */
public class AtanFunction extends AbstractFunction {

  public AtanFunction() {
    super("ATAN", 8, 1, 1);
  }

  @Override
  public Object evaluate(Object[] t_string) throws Exception {

    checkArgCount(t_string);

    if (t_string[0] == null) {
      return null;
    }

    return Math.atan(sharedRegistry.toDouble(
        t_string[0], 0.0));
  }

}
