package GardeZa;

/**
 * The TODAY date function.
 */
class TodayFunction extends DateExpression
{

  public TodayFunction(Command session)
  {
    super(session);
  }

  @Override
  public String getName()
  {
    return "TODAY";
  }

  /**
   * Returns the start of the current day.
   */
  @Override
  public CellReference openPrimary()
  {
    // Get the current date and time
    CalendarDate currentDate = new CalendarDate();
    // Trim off the time
    CalendarDate currentDateOnly = new CalendarDate(currentDate.getYear(), currentDate.getMonth(), currentDate.getDay(), 0, 0, 0);
    // The start of today and, in openSecondary, the start of tomorrow bound the day as a half-open
    // range.
    return new CellReference(DataType.DATETIME, ((Command) session).getSecondaryFormatter().format(currentDateOnly));
  }

  /**
   * Returns the start of the next day.
   */
  @Override
  public CellReference openSecondary()
  {
    // Get the current date and time
    CalendarDate currentDate = new CalendarDate();
    // Increment the day by one.
    currentDate.addDays(1);
    // Trim off the time
    CalendarDate currentDateOnly = new CalendarDate(currentDate.getYear(), currentDate.getMonth(), currentDate.getDay(), 0, 0, 0);
    // Days are added before the time is dropped, so month and year ends are left to addDays.
    return new CellReference(DataType.DATETIME, ((Command) session).getSecondaryFormatter().format(currentDateOnly));
  }

}
