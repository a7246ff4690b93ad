/*
 * WEEK function: checks its arguments, converts the first one to a date and returns its
 * week-of-year number.
 */
package GardeZa;

public class WeekFunction
extends FunctionBase
{

  public WeekFunction()
  {
    super("WEEK", -5, 1, 1);
  }

  @Override
  public Object evaluate(Object[] params)
    throws Exception
  {
    validateArguments(params);
    DateValue2 dv = Convert.toDate(params[0], new DateValue2());
    return dv.getWeekOfYear();
  }
}
