package GardeZa;

/**
 * The YESTERDAY date range: from midnight yesterday to midnight today.
 */
class YesterdayFunction extends DateExpression {
	public YesterdayFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "YESTERDAY";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date.addDays(-1);
		date = new CalendarDate(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date = new CalendarDate(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
