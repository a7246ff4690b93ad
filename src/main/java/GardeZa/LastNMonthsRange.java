package GardeZa;

class LastNMonthsRange extends DateExpression {
	public LastNMonthsRange(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "LAST_N_MONTHS";
	}

	@Override
	public CellReference openPrimary() {
		CalendarDate startDate = new CalendarDate();
		// State 3 moves May back to February.
		startDate.addMonths(-1 * this.state);
		// Day, hour, minute and second are reset to 1 and zeros.
		startDate = new CalendarDate(startDate.getYear(), startDate.getMonth(), 1, 0, 0, 0);

		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(startDate));
	}

	@Override
	public CellReference openSecondary() {
		CalendarDate startDate = new CalendarDate();
		startDate = new CalendarDate(startDate.getYear(), startDate.getMonth(), 1, 0, 0, 0);

		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(startDate));
	}
}
