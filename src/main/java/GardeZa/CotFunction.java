/*
 * A Function2 that returns the cotangent of its first argument, in radians, as decimal text.
 */
package GardeZa;

public class CotFunction implements Function2 {

  @Override
  public String getInfo() {
    return "<rsb:info title='COT ( float_expression )' desc='Returns the trigonometric cotangent of the angle in radians specified by float_expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression of the angle in radians.' required='true' /><output desc='Returns the trigonometric cotangent of the angle in radians.' xs:type='double'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    // Extra arguments are ignored, and only args[0] is parsed.
    if (args.length < 1) throw ErrorFactory.createError("COT", "You must set one parameter.");
      double[] val = new double[1];
    if (!MathUtil.tryParseDouble(args[0],val)) MathUtil.throwNumberCastError("COT",args[0]);
    // The result is cos/sin, so an argument of 0 divides by 0.0 and returns "Infinity".
    return "" + (Math.cos(val[0])/Math.sin(val[0]));
  }

}
