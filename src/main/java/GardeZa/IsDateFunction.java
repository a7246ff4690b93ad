/*
 * Implements an ISDATE function. Given a value and an optional format, it returns 1 when the value
 * parses as a date (by pattern when a format is given) and 0 otherwise.
 */
package GardeZa;

public class IsDateFunction extends FunctionBase
{
  public IsDateFunction()
  {
    super("ISDATE", 4, 1, 2);
  }

  @Override
  public Object evaluate(Object[] args)
      throws Exception
  {
    checkArguments(args);

    // A null or empty value returns the string "0", while parse results come back as Integer 0 or
    // 1.
    if (args[0] == null) {
      return "0";
    }
    String date = Convert.asString(args[0], (String) null);
    String format = "";

    if (args.length > 1)
    {
      format = Convert.asString(args[1], (String) null);
    }
    if ((date == null) || (date.length() <= 0)) {
      return "0";
    }
    int value = 0;
    try
    {
      if ((format == null) || (format.length() <= 0))
      {
        DateValue2.parse(date);
      }
      else
        DateValue2.parsePattern(date, format);
      value = 1;
    }
    catch (Exception e) {
    }
    return Integer.valueOf(value);
  }
}
