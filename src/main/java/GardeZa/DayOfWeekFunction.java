/*
 * SQL DAYOFWEEK with one argument: the argument is converted to a date, and the calendar's
 * day-of-week value plus one is returned.
 */
package GardeZa;

public class DayOfWeekFunction extends FunctionBase {
  public DayOfWeekFunction() {
    super("DAYOFWEEK", -5, 1, 1);
  }


	@Override
	public Object evaluate(Object[] args) throws Exception {
    checkArgs(args);
    
    CalendarDate date = converter.toDate(args[0], new CalendarDate());
		return date.getDayOfWeek() + 1;
  }
}
