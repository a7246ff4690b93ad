package GardeZa;

/**
 * The NEXT_90_DAYS date range: from midnight today to midnight 90 days on.
 */
class Next90DaysFunction extends DateExpression {
	public Next90DaysFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "NEXT_90_DAYS";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date = new CalendarDate(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date.addDays(90);
		date = new CalendarDate(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
