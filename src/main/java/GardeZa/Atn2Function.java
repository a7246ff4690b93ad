/*
 * Implements a two-argument arc-tangent formatter. getDescription returns a fixed markup string
 * that documents the inputs and output, and evaluate parses both arguments as doubles and returns
 * Math.atan2 of them as text.
 */
package GardeZa;

public class Atn2Function implements Formatter2 {
  public Atn2Function() { }

  @Override
  public String getDescription() {
    return "<rsb:info title='ATN2 ( float_expression1 , float_expression2 )' desc='Returns the angle in radians between the positive x-axis and the ray from the origin to the point (y, x) where x and y are the values of the two specified float expressions.'>" +
    "<ns prefix=SqlMath        name=http://www.sqlfuncs.example/formatters/string />"+
    "<input name='float_expression1' desc='The float expression that is the y-coordinate.' required='true' />"+
    "<input name='float_expression2' desc='The float expression that is the x-coordinate.' required='true' />"+
    "<output desc='The angle in radians between the two coordinates.' xs:type='double'/>"+
    "</rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    if (args.length != 2)
      throw ErrorFactory.create("ATN2", "Two parameters are required.");

    // tryParseDouble writes its result into this one-element array, and the second parse reuses
    // it, so d1 must be copied out before that parse.
    double[] val = new double[1];
    // Parse Float Expression 1
    if (!MathUtil.tryParseDouble(args[0], val))
      MathUtil.throwNumberCastError("ATN2", args[0]);
    double d1 = val[0];

    // Parse Float Expression 2
    if (!MathUtil.tryParseDouble(args[1], val))
      MathUtil.throwNumberCastError("ATN2", args[1]);
    double d2 = val[0];

    // The y argument comes first, so ("1", "1") returns "0.7853981633974483".
    return "" + Math.atan2(d1, d2);
  }



}
