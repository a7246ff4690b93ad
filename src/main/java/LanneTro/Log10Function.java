/*
 * Implements a LOG10 function: describe returns its XML metadata, and evaluate parses the first
 * parameter as a double and returns its base-10 logarithm as a string.
 */
package LanneTro;

public class Log10Function extends FunctionBase implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title='LOG10 ( float_expression )' desc='Returns the base-10 logarithm of the specified float expression.'>" +
                    "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string " + "/>" +
                    "<input name='float_expression' desc='The expression of type float.' required='true' />" +
                    "<output desc='The base 10 logarithm of the specified float expression.' xs:type='double'/>" +
                    "</rsb:info>";
  }
  @Override
  public String evaluate(String[] params) throws FunctionException {
    if (params.length < 1)
      throw ErrorFactory2.create("LOG10", "You must set one parameter.", new Object[0]);
    double[] val = new double[1];
    // The one-element array carries the parsed value out of tryParseDouble beside its success
    // flag.
    if (!NumberUtils.tryParseDouble(params[0], val))
      NumberUtils.throwCastToNumber("LOG10", params[0]);

      // String concatenation of the double gives "2.0" for "100", "-Infinity" for 0 and "NaN" for
      // negatives.
      return "" + Math.log10(val[0]);
    }
}
