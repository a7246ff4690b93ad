package GardeZa;

class LastMonthRange extends DateExpression {

	public LastMonthRange(Command session) {
		super(session);
	}

	@Override
	public String getName() {
		return "LAST_MONTH";
	}

	/**
	 * Start of the range: midnight on the first day of the previous month. For example, on 15
	 * March this gives 1 February 00:00:00.
	 */
	@Override
	public CellReference openPrimary() {

		CalendarDate date = new CalendarDate();
		date.addMonths(-1);
		date = new CalendarDate(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((Command) session).getSecondaryFormatter().format(date));
	}

	/**
	 * End of the range: midnight on the first of the current month, so the range covers the whole
	 * of last month.
	 */
	@Override
	public CellReference openSecondary() {

		CalendarDate date = new CalendarDate();
		date = new CalendarDate(date.getYear(), date.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((Command) session).getSecondaryFormatter().format(date));
	}
}
