package GardeZa;

/**
 * Moves to the last day of the week from the input week date time value.
 */
public class LastDayOfWeekFunction extends FunctionBase {

  /**
   * Default constructor.
   */
  public LastDayOfWeekFunction() {
    super("LDWEEK", 93, 1, 2);
  }

  /**
   * Evaluates the function to return the last day of the week of input.
   * 
   * @param args
   *          The date and an optional number of weeks to add.
   * @throws Exception
   *           If any error occurs.
   */
  @Override
  public Object evaluate(Object[] args) throws Exception {
    checkArguments(args);

    // A missing or unconvertible argument falls back to the current date.
    DateValue2 date = Convert.toDate(args[0], DateValue2.now());

    // Moves forward to day index 6 of getDayOfWeek, e.g. index 2 adds 4 days and index 6 adds
    // none.
    date.addDays(7 - (date.getDayOfWeek() + 1));

    if (args.length >= 2) {
      date.addDays(7 * Convert.toInt(args[1], 0));
    }

    // Rebuilt from year, month and day only, so no time part is returned.
    return new DateValue2(date.getYear(), date.getMonth(), date.getDay());
  }
}
