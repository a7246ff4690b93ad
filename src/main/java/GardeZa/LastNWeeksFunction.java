package GardeZa;

/**
 * The LAST_N_WEEKS date range: from the first day of the week the parameter's number of weeks back
 * to the first day of this week, at midnight.
 */
class LastNWeeksFunction extends DateExpression {
	public LastNWeeksFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "LAST_N_WEEKS";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date.addDays(-1 * date.getDayOfWeek() - 7 * this.state);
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
