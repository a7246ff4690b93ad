package GardeZa;

/**
 * The TOMORROW date range: from midnight tomorrow to midnight the day after.
 */
class TomorrowFunction extends DateExpression {
	public TomorrowFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "TOMORROW";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date.addDays(1);
		date = new CalendarDate(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date.addDays(2);
		date = new CalendarDate(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
