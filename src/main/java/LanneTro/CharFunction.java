/*
 * Implements a CHAR formatter that turns one integer string from 0 to 255 into the single
 * character with that code.
 */
package LanneTro;

public class CharFunction
  extends FunctionBase
  implements FunctionDescriptor
{
  @Override
  public String describe()
  {
    return "<rsb:info title='CHAR(integer_expression)' desc='Converts the integer ASCII code to the corresponding character.'>" +
           "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
           "<input name='integer_expression' desc='The integer from 0 through 255.' req=true />" +
           "<output desc='The character corresponding to the specified ASCII code. A value of null is returned if the integer is not in the range from 0 to 255.'/>" +
           "</rsb:info>";
  }

  @Override
  public String format(String params[]) throws FunctionException
  {
    // Any count other than one argument is an error.
    if(params.length != 1)
      throw new FunctionException("CHAR", ErrorFactory2.translate("You must set one parameter."));
    // A null argument yields a string holding the NUL character, not null.
    if(params[0] == null)
      return "\0";

    int i = -1;
    try
    {
      // Text that is not an integer leaves i at -1, so it reaches the null result below.
      i = Integer.parseInt(params[0]);
    }
    catch(Exception ex) { }
    if(i < 0 || i > 255)
      return null;
    // Example: "65" gives "A"; "256" or "-1" gives null.
    return "" + (char) i;
  }
}
