/*
 * Supplies the THIS_WEEK date range. Both bounds start from today, move by the day-of-week value,
 * are truncated to midnight and are formatted by the session's secondary formatter.
 */
package GardeZa;

class ThisWeekRange extends DateExpression {

	public ThisWeekRange(Command session) {
		super(session);
	}

	@Override
	public String getName() {
		return "THIS_WEEK";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate cal2 = new CalendarDate();
		cal2.addDays(-1 * cal2.getDayOfWeek());
		CalendarDate cal = new CalendarDate(cal2.getYear(), cal2.getMonth(), cal2.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((Command) super.session)
				.getSecondaryFormatter().format(cal));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate cal2 = new CalendarDate();
		// With a day-of-week of 3, the start is 3 days back and the end 4 days ahead, 7 days
		// apart.
		cal2.addDays(7 - cal2.getDayOfWeek());
		CalendarDate cal = new CalendarDate(cal2.getYear(), cal2.getMonth(), cal2.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((Command) super.session)
				.getSecondaryFormatter().format(cal));
	}

}
