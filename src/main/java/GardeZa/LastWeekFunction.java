package GardeZa;

/**
 * The LAST_WEEK date range: from the first day of last week to the first day of this week, at
 * midnight.
 */
class LastWeekFunction extends DateExpression {
	public LastWeekFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "LAST_WEEK";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date.addDays(-1 * date.getDayOfWeek() - 7);
		date = new CalendarDate(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date.addDays(-1 * date.getDayOfWeek());
		date = new CalendarDate(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
