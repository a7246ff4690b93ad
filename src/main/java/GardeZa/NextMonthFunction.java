/*
 * Produces the NEXT_MONTH bounds. The primary value is midnight on the first day of next month and
 * the secondary value is midnight on the first day of the month after that. Both are formatted by
 * the session's secondary formatter into DATETIME cells.
 */
package GardeZa;

class NextMonthFunction extends DateExpression
{
    public NextMonthFunction(Command session) {
        super(session);
    }

    @Override
    public String getName() {
        return "NEXT_MONTH";
    }

    @Override
    public CellReference openPrimary() {
        CalendarDate cd = new CalendarDate();
        cd.addMonths(1);

        cd = new CalendarDate(cd.getYear(), cd.getMonth(), 1, 0, 0, 0);
        return new CellReference(DataType.DATETIME, ((Command) session).getSecondaryFormatter().formatDate(cd));
    }

    @Override
    public CellReference openSecondary() {
        CalendarDate cd = new CalendarDate();
        cd.addMonths(2);

        cd = new CalendarDate(cd.getYear(), cd.getMonth(), 1, 0, 0, 0);
        return new CellReference(DataType.DATETIME, ((Command) session).getSecondaryFormatter().formatDate(cd));
    }
}
