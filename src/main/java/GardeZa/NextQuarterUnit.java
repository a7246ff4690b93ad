/*
 * NEXT_QUARTER date expression. Its primary value is midnight on the first day of the next
 * calendar quarter, and its secondary value is midnight on the first day of the quarter after
 * that. Each is formatted by the session's secondary formatter as a DATETIME cell.
 */
package GardeZa;

class NextQuarterUnit extends DateExpression
{


    public NextQuarterUnit(Command cmd2)

    {

        super(cmd2);

    }











    @Override
    public String getName()

    {

        return "NEXT_QUARTER";

    }

    @Override
    public CellReference openPrimary()

    {

        CalendarDate d = new CalendarDate();


        // With months counted 1 to 12, qtr is the month's position within its quarter. For
        // example, May gives offset 4 and qtr 1, so 2 months are added, reaching July.
        int offset = d.getMonth() - 1;

        int qtr = offset % 3;

        offset = 3 - qtr;

        d.addMonths(offset);


        // Day and time are reset to midnight on day 1.
        d = new CalendarDate(d.getYear(),d.getMonth(),1,0,0,0);

        return new CellReference(DataType.DATETIME,((Command)session).getSecondaryFormatter().format(d));

    }

    @Override
    public CellReference openSecondary()

    {

        CalendarDate d = new CalendarDate();


        int offset = d.getMonth() - 1;

        int qtr = offset % 3;

        // Three months further than openPrimary; May gives 5 months, reaching October.
        offset = 6 - qtr;

        d.addMonths(offset);


        d = new CalendarDate(d.getYear(),d.getMonth(),1,0,0,0);

        return new CellReference(DataType.DATETIME,((Command)session).getSecondaryFormatter().format(d));

    }


}
