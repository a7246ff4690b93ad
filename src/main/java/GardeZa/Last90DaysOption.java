/*
 * Date expression named LAST_90_DAYS whose bounds run from midnight 90 days before today to
 * midnight today, each formatted as DATETIME text with the session's secondary formatter.
 */
package GardeZa;

class Last90DaysOption extends DateExpression
{
	public Last90DaysOption(Command stmt)
	{
		super(stmt);
	}

	@Override
	public String getName()
	{
		return "LAST_90_DAYS";
	}

	@Override
	public CellReference openPrimary()
	{
		CalendarDate dt = new CalendarDate();

		dt.addDays(-90);

		CalendarDate d1 = new CalendarDate(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);

		return new CellReference(DataType.DATETIME, ((Command)session).getSecondaryFormatter().format(d1));
	}

	@Override
	public CellReference openSecondary()
	{
		CalendarDate dt = new CalendarDate();
		CalendarDate d1 = new CalendarDate(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);

		return new CellReference(DataType.DATETIME, ((Command)session).getSecondaryFormatter().format(d1));
	}

}
