/*
 * Supplies a date range as two DATETIME cells formatted by the session's secondary formatter. The
 * primary cell is midnight today and the secondary is midnight of the day that lies state days
 * ahead.
 */
package GardeZa;

/**
 * NEXT_N_DAYS: range from the start of today to the start of the day N days ahead.
 */
class NextNDaysFunction extends DateExpression {

  public NextNDaysFunction(AbstractCsvConnection command) {
    super(command);
  }

  @Override
  public String getName() {
    return "NEXT_N_DAYS"; //$NON-NLS-1$
  }
  
  
  @Override
  public CellReference openPrimary() {
    // The current time is truncated to 00:00:00 of the same day.
    DateValue2 now = new DateValue2(); 
    DateValue2 next = new DateValue2(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
    return new CellReference(DataType.DATETIME, ((AbstractCsvConnection)session).getSecondaryFormatter().format(next));
  }
  
  @Override
  public CellReference openSecondary() {
    DateValue2 next = new DateValue2();
    // Days are added before truncating, so with state 3 on the 10th the result is the 13th at
    // 00:00.
    next.addDays(state);
    next = new DateValue2(next.getYear(), next.getMonth(), next.getDay(), 0, 0, 0);
    return new CellReference(DataType.DATETIME, ((AbstractCsvConnection)session).getSecondaryFormatter().format(next));
  }
}
