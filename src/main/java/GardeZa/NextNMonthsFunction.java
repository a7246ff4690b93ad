/*
 * Gives the range for NEXT_N_MONTHS as two DATETIME values formatted by the command's secondary
 * formatter. The start is the date after addMonths(1) and the end is the date after addMonths(1 +
 * state), each rebuilt as day 1 at 0:00:00, so only the year and month are kept.
 */
package GardeZa;

class NextNMonthsFunction extends DateExpression
{
    public NextNMonthsFunction(Command parent)
    {
        super(parent);
    }

    @Override
    public String getName()
    {
        return "NEXT_N_MONTHS";
    }

    @Override
    public CellReference openPrimary()
    {
        CalendarDate d = new CalendarDate();
        d.addMonths(1);
        d = new CalendarDate(d.getYear(),d.getMonth(),1,0,0,0);

        return new CellReference(DataType.DATETIME,((Command)session).getSecondaryFormatter().format(d));
    }

    @Override
    public CellReference openSecondary()
    {
        CalendarDate d = new CalendarDate();
        d.addMonths(1+state);
        d = new CalendarDate(d.getYear(),d.getMonth(),1,0,0,0);

        return new CellReference(DataType.DATETIME,((Command)session).getSecondaryFormatter().format(d));
    }
}
