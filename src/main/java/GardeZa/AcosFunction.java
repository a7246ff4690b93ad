/*
 * Computes the arc cosine of one numeric argument and returns it as a string. getInfo supplies the
 * descriptor text for the function, and evaluate parses the argument, checks its range and either
 * returns a result or returns null.
 */
package GardeZa;

public class AcosFunction implements Formatter2 {
  @Override
  public String getInfo() {
    return "<rsb:info title='ACOS ( float_expression )' desc='Returns the arc cosine, the angle in radians whose cosine is the specified float expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression that specifies the cosine of the angle to be returned. Values outside the range from -1 to 1 return null.' req=true /><output desc='The angle in radians.' xs:type='double'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ApiException2 {
    // Exactly one argument is accepted, so both zero arguments and extra arguments raise the same
    // error.
    if (args.length != 1) {
      throw ErrorFactory.create("ACOS", "You must set one parameter.", new Object[0]);
    } else {
      // tryParseFloat hands back the parsed number through this one-element array, which serves as
      // an output slot.
      float[] parsed = new float[1];
      if (!MathUtil.tryParseFloat(args[0], parsed)) {
        MathUtil.throwFloatCastError("ACOS", args[0]);
      }

      // The accepted range includes both ends: "1" gives "0.0", "-1" gives the text of Math.PI,
      // and "1.5" falls into the null branch.
      if (!(-1.0F > parsed[0]) && !(parsed[0] > 1.0F)) {
        return "" + Math.acos(parsed[0]);
      } else {
        return null;
      }
    }
  }
}
