/*
 * Defines the LAST_N_DAYS range: openPrimary gives midnight N days ago and openSecondary gives
 * midnight today, both as DATETIME text from the connection's secondary formatter.
 */
package GardeZa;

class LastNDaysPeriod extends DateExpression {
    public LastNDaysPeriod(AbstractCsvConnection drv) {
        super(drv);
    }

    @Override
    public String getName() {
        return "LAST_N_DAYS";
    }

    @Override
    public CellReference openPrimary() {
        CalendarDate today = new CalendarDate();
        // N is the inherited state field; e.g. with state 7 on the 10th, the range runs from the
        // 3rd at 00:00:00 to the 10th at 00:00:00.
        today.addDays(-1 * this.state);
        CalendarDate date = new CalendarDate(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
        return new CellReference(DataType.DATETIME, ((AbstractCsvConnection)this.session).getSecondaryFormatter().format(date));
    }

    @Override
    public CellReference openSecondary() {
        CalendarDate today = new CalendarDate();
        CalendarDate date = new CalendarDate(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
        return new CellReference(DataType.DATETIME, ((AbstractCsvConnection)this.session).getSecondaryFormatter().format(date));
    }
}
