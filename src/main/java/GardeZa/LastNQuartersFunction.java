package GardeZa;

/**
 * The LAST_N_QUARTERS date range: from the first day of the quarter the parameter's number of quarters
 * back to the first day of this quarter, at midnight.
 */
class LastNQuartersFunction extends DateExpression {
	public LastNQuartersFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "LAST_N_QUARTERS";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date.addMonths(-1 * (((date.getMonth() - 1) % 3) + 3 * this.state));
		date = new CalendarDate(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date.addMonths(-1 * ((date.getMonth() - 1) % 3));
		date = new CalendarDate(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
