/*
 * Implements the SQL ASIN function: it checks for exactly one argument, parses it as a double and
 * returns the arc sine as text.
 */
package GardeZa;

public class AsinFunction
  implements Formatter2
{
  @Override
  public String getInfo()
  {
    return "<rsb:info title='ASIN ( float_expression )' desc='Returns the arc sine, the angle in radians whose sine is the specified float expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression that specifies the sine of the angle to be returned. Values outside the range from -1 to 1 return null.' required='true' /><output desc='The angle in radians.' xs:type='double'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args)
    throws ApiException2
  {
    // Zero arguments or more than one both raise this same error before any parsing happens.
    if (args.length != 1) {
      throw ErrorFactory.create("ASIN", "You must set one parameter.", new Object[0]);
    }

    double[] parsed = new double[1];
    if (!MathUtil.tryParseDouble(args[0], parsed)) {
      MathUtil.throwNumberCastError("ASIN", args[0]);
    }
    // The parsed value is read back from parsed[0], and the angle is returned in radians as Double
    // text. For example, argument "1" gives "1.5707963267948966".
    return "" + Math.asin(parsed[0]);
  }
}
