/*
 * Yields the NEXT_WEEK range as two midnight boundaries seven days apart, each formatted as a
 * DATETIME cell by the connection's secondary formatter.
 */
package GardeZa;

class NextWeekFunction
  extends DateExpression
{
  public NextWeekFunction(AbstractCsvConnection connection)
  {
    super(connection);
  }

  @Override
  public String getName() { return "NEXT_WEEK"; }
 

  @Override
  public 
  CellReference openPrimary()
  {
    DateValue _date = new DateValue();
    int _dow = _date.getDayOfWeek();
    // Moves forward 7 minus the day-of-week number, e.g. 4 days when that number is 3.
    _date.addDays(7 - _dow);
    // Rebuilt from year, month and day alone so the time part is zero.
    _date = new DateValue(_date.getYear(), _date.getMonth(), _date.getDay(), 0, 0, 0);

    return new CellReference(DataType.DATETIME, ((AbstractCsvConnection)session).getSecondaryFormatter().format(_date));
  }

  @Override
  public 
  CellReference openSecondary()
  {
    DateValue _date = new DateValue();
    int _dow = _date.getDayOfWeek();
    // Lands seven days past the primary boundary.
    _date.addDays(7 - _dow + 7);
    _date = new DateValue(_date.getYear(), _date.getMonth(), _date.getDay(), 0, 0, 0);

    return new CellReference(DataType.DATETIME, ((AbstractCsvConnection)session).getSecondaryFormatter().format(_date));
  }

}
