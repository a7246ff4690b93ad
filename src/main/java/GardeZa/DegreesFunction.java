package GardeZa;

/**
 * An implementation of the DEGREES scalar function.
 */
public class DegreesFunction implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='DEGREES ( numeric_expression )' desc='Returns the angle in degrees for the specified angle in radians.'><input name='numeric_expression' desc='The angle in radians.' req=true /><output desc='The angle in degrees.' xs:type='double'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 1) {
      throw ErrorFactory.create("DEGREES", "You must set one parameter.");
    }

    double[] num = new double[1];
    if (!MathUtil.tryParseDouble(args[0], num)) {
      MathUtil.throwNumberCastError("DEGREES", args[0]);
    }

    return "" + MathUtil.toDegrees(num[0]);
  }
}
