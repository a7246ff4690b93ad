/*
 * Implements a HEX function of one argument: numbers become their hexadecimal form and strings
 * become the concatenated hex codes of their characters, all upper-cased.
 */
package GardeZa;

public class HexFunction extends FunctionBase
{
  public HexFunction()
  {
    super("HEX", 12, 1, 1);
  }

  @Override
  public Object evaluate(Object[] args)
    throws Exception
  {
    checkArguments(args);
    String result = "";

    if (args[0] == null)
    {
      result = "null";
    }
    else if ((args[0] instanceof Long) ||
        (args[0] instanceof Integer) ||
        (args[0] instanceof Double))
    {
      // Through Long.toHexString, a negative value prints as its 16-digit two's-complement form.
      result = Long.toHexString(Convert.asLong(args[0], 0L));
    }
    else if (args[0] instanceof String)
    {
      String val = Convert.asString(args[0], (String)null);
      for (int i = 0; i < val.length(); i++)
      {
        int charvalue = (int)val.charAt(i);
        // Codes are not padded, so "A\n" gives 41 then a, which becomes "41A".
        String thisHex = Integer.toHexString(charvalue);
        result += thisHex;
      }
    }
    else
    {
      throw ErrorMessages.createException("Function", ErrorMessages.getMessage("The parameter is not a valid value."), new Object[0]);
    }

    // A null argument comes out as "NULL" because the upper-casing applies to it too.
    return result.toUpperCase();
  }
}
