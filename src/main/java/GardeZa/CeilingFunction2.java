package GardeZa;

/**
 * An implementation of the CEILING scalar function.
 */
public class CeilingFunction2 implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='CEILING ( numeric_expression )' desc='Returns the smallest integer greater than or equal to the specified numeric expression.'><input name='numeric_expression' desc='The numeric expression.' req=true /><output desc='The smallest integer greater than or equal to the expression.' xs:type='double'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 1) {
      throw ErrorFactory.create("CEILING", "You must set one parameter.");
    }

    double[] num = new double[1];
    if (!MathUtil.tryParseDouble(args[0], num)) {
      MathUtil.throwNumberCastError("CEILING", args[0]);
    }

    return "" + MathUtil.ceil(num[0]);
  }
}
