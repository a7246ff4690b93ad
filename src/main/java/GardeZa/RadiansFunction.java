package GardeZa;

/**
 * An implementation of the RADIANS scalar function.
 */
public class RadiansFunction implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='RADIANS ( numeric_expression )' desc='Returns the angle in radians for the specified angle in degrees.'><input name='numeric_expression' desc='The angle in degrees.' req=true /><output desc='The angle in radians.' xs:type='double'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 1) {
      throw ErrorFactory.create("RADIANS", "You must set one parameter.");
    }

    double[] num = new double[1];
    if (!MathUtil.tryParseDouble(args[0], num)) {
      MathUtil.throwNumberCastError("RADIANS", args[0]);
    }

    return "" + MathUtil.toRadians(num[0]);
  }
}
