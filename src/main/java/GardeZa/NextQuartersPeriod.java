/*
 * Supplies the NEXT_N_QUARTERS range as formatted datetime cells. The primary cell is the first
 * day of the next calendar quarter. The secondary cell lies a further "state" quarters after that.
 */
package GardeZa;

class NextQuartersPeriod extends DateExpression {

	public NextQuartersPeriod(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "NEXT_N_QUARTERS";
	}

	@Override
	public CellReference openPrimary() {
		DateValue2 nextQuarterBegin = new DateValue2();
		// Worked example: in May (month 5), (5-1)%3 = 1, so 2 months are added. That reaches July,
		// which the next line truncates to July 1 at midnight.
		nextQuarterBegin.addMonths(3 - ((nextQuarterBegin.getMonth() - 1) % 3));
		nextQuarterBegin = new DateValue2(nextQuarterBegin.getYear(), nextQuarterBegin.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) session).getSecondaryFormatter().format(nextQuarterBegin));
	}

	@Override
	public CellReference openSecondary() {
		DateValue2 nextQuarterBegin = new DateValue2();
	    // Worked example: with state 2 in May, 2 + 6 = 8 months are added, which lands in January
	    // of the following year.
	    nextQuarterBegin.addMonths(3 - ((nextQuarterBegin.getMonth() - 1) % 3) + (3 * state));
	    nextQuarterBegin = new DateValue2(nextQuarterBegin.getYear(), nextQuarterBegin.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) session).getSecondaryFormatter().format(nextQuarterBegin));
	}
}
