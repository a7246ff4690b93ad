/*
 * A SQUARE function: describe returns XML metadata naming one float input and a double output, and
 * evaluate parses its first argument and returns its square as text.
 */
package LanneTro;

/**
 * Returns the square of the specified float value.
 *
 */
public class SquareFunction extends FunctionBase implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    return "<rsb:info title='SQUARE ( float_expression )'" + " desc='Returns the square of the specified float value.'>" + "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" + "<input name='float_expression' desc='The expression of type float.' required='true' />" + "<output desc='The square of the specified float value.' xs:type='double'/>" + "</rsb:info>";
  }

  @Override
  public String evaluate(String[] values) throws FunctionException
  {
    // Only the first value is used, and any extra values are ignored.
    if (values.length < 1)
      throw ErrorFactory2.createException("SQUARE", "You must set one parameter.");

    double[] dblValue = new double[1];
    // tryParseDouble writes the parsed number into dblValue[0]; a failed parse is passed to
    // throwCastToNumber.
    if (!NumberUtils.tryParseDouble(values[0], dblValue))
      NumberUtils.throwCastToNumber("SQUARE", values[0]);

    double value = dblValue[0];
    // Joining with an empty string gives Java's double text, so 1.5 gives "2.25" and 3 gives
    // "9.0".
    return value * value + "";
  }
}
