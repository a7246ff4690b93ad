package GardeZa;

/**
 * The THIS_QUARTER date range: from the first day of this quarter to the first day of the next, at
 * midnight; in May that is April 1 to July 1.
 */
class ThisQuarterFunction extends DateExpression {
	public ThisQuarterFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "THIS_QUARTER";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date.addMonths(-1 * ((date.getMonth() - 1) % 3));
		date = new CalendarDate(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date.addMonths(3 - (date.getMonth() - 1) % 3);
		date = new CalendarDate(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
