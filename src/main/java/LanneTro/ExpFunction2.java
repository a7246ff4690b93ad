package LanneTro;

/**
 * Provides the exponential value of an input.
 *
 */
public class ExpFunction2 extends FunctionBase implements FunctionDescriptor {

  /**
   * Displays the description of this function in XML format.
   * @return metadata
   */
  @Override
  public String describe() {
    // Returns the XML help text for EXP.
    return "<rsb:info title='EXP ( float_expression )' desc='Returns the exponential value of the specified float expression. For example, EXP(LOG(20)) is 20.'>"
        + "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
        "<input name='float_expression' desc='The float expression.' req=true />" + 
        "<output desc='The exponent of the float expression.' xs:type='float''/>" +
      "</rsb:info>";
  }

  /**
   * Computes e raised to the given value.
   * @param args the single float argument.
   * @return the result as a string.
   * @throws FunctionException if the argument count is wrong.
   */
  @Override
  public String evaluate(String[] args) throws FunctionException {
    // A null args array throws NullPointerException rather than FunctionException.
    if (args.length != 1)
        throw ErrorFactory2.create("EXP", "You must set one parameter.");

    float[] f = new float[1];
    // throwCastToFloat is expected to throw when the text is not a float.
    if (!NumberUtils.tryParseFloat(args[0], f))
        NumberUtils.throwCastToFloat("EXP", args[0]);

    // The argument is parsed as a float, so precision beyond float is lost before exponentiation.
    // For example, EXP(1) gives 2.718281828459045.
    return (Math.pow(Math.E, f[0])+ "");
  }
}
