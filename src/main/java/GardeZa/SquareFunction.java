/*
 * Implements SQUARE: getInfo returns its descriptor markup, and evaluate squares the first
 * argument.
 */
package GardeZa;

/**
   square( float )
*/
public class SquareFunction implements Function2 {

  /**
     SQUARE ( float )
   */
  @Override
  public String getInfo() {
    return "<rsb:info title='SQUARE ( float_expression )' desc='Returns the square of the specified float value.'>" +
           "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
           "<input name='float_expression' desc='The expression of type float.' required='true' />" +
           "<output desc='The square of the specified float value.' xs:type='double'/>" +
           "</rsb:info>";
  }

  @Override
  public String evaluate(String[] params) throws ApiException2 {

    // Extra parameters are ignored; only params[0] is read.
    if (params.length < 1) {
      throw ErrorFactory.create("SQUARE", "You must set one parameter.");
    }

    double[] num = new double[1];
    if (!MathUtil.tryParseDouble(params[0], num)) {
      MathUtil.throwNumberCastError("SQUARE", params[0]);
    }

    // Java's double formatting is used, so input 3 returns 9.0.
    return "" + num[0] * num[0];
  }

}
