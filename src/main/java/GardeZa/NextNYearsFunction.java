package GardeZa;

/**
 * The NEXT_N_YEARS date range: from January 1 of next year to January 1 the parameter's number of
 * years after it, at midnight.
 */
class NextNYearsFunction extends DateExpression {
	public NextNYearsFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "NEXT_N_YEARS";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date.addYears(1);
		date = new CalendarDate(date.getYear(), 1, 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date.addYears(1 + this.state);
		date = new CalendarDate(date.getYear(), 1, 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
