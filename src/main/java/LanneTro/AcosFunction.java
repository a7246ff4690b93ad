/*
 * Implements an ACOS function over string arguments: describe returns a fixed XML description, and
 * evaluate parses exactly one float argument and returns its arc cosine in radians as a string, or
 * null when the value lies outside -1 to 1.
 */
package LanneTro;

public class AcosFunction extends FunctionBase implements FunctionDescriptor

{


  public String describe()
  {
    String doc = "<rsb:info title='ACOS ( float_expression )' desc='Returns the arc cosine, the angle in radians whose cosine is the specified float expression.'>" +
                 "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
                 "<input name='float_expression' desc='The float expression that specifies the cosine of the angle to be returned. Values outside the range from -1 to 1 return null.' req=true />" +
                 "<output desc='The angle in radians.' xs:type='double'/>" +
                 "</rsb:info>";

    return doc;
  }


  public String evaluate(String[] args)
    throws FunctionException
  {
    if (args.length != 1) throw ErrorFactory2.create("ACOS", "You must set one parameter.", new Object[0]);
    float[] oCoord = new float[1];
    if (!NumberUtils.tryParseFloat(args[0], oCoord)) NumberUtils.throwCastToFloat("ACOS", args[0]);
    // Both bounds are inclusive, so "1" gives "0.0" and "-1" gives "3.141592653589793", while
    // "1.0001" returns null instead of reaching Math.acos.
    if (-1.0F > oCoord[0]) return null;
    if (oCoord[0] > 1.0F) return null;
    return Math.acos(oCoord[0]) + "";
  }
}
