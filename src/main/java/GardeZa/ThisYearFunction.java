package GardeZa;

/**
 * The THIS_YEAR date range: from January 1 of this year to January 1 of the next, at midnight.
 */
class ThisYearFunction extends DateExpression {
	public ThisYearFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "THIS_YEAR";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date = new CalendarDate(date.getYear(), 1, 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date.addYears(1);
		date = new CalendarDate(date.getYear(), 1, 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
