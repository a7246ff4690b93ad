/*
 * Returns the first day of a date's month, after shifting the date by an optional number of
 * months.
 */
package LanneTro;

public class FdMonthFunction
  extends AbstractFunction
{

  public FdMonthFunction()
  {
    super("FDMONTH", 93, 1, 2);
  }

  @Override
  public Object evaluate(Object[] sourceArgs)
    throws Exception
  {
    checkArgCount(sourceArgs);
    Context3 date = sharedRegistry.toDateTime(sourceArgs[0], Context3.now());
    if (sourceArgs.length >= 2)
      date.addMonths(sharedRegistry.toInt(sourceArgs[1], 0));
    return new Context3(date.getYear(), date.getMonth(), 1);
  }
}
