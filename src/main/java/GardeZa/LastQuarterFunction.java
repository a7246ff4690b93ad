package GardeZa;

/**
 * The LAST_QUARTER date range: from the first day of last quarter to the first day of this quarter,
 * at midnight; in May that is January 1 to April 1.
 */
class LastQuarterFunction extends DateExpression {
	public LastQuarterFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "LAST_QUARTER";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date.addMonths(-1 * (((date.getMonth() - 1) % 3) + 3));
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
