package GardeZa;

/**
 * The THIS_MONTH date range: from the first of this month to the first of next month, at midnight.
 */
class ThisMonthFunction extends DateExpression {
	public ThisMonthFunction(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "THIS_MONTH";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate date = new CalendarDate();
		date = new CalendarDate(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate date = new CalendarDate();
		date.addMonths(1);
		date = new CalendarDate(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(date));
	}
}
