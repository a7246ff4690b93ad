/*
 * Supplies the LAST_YEAR range as two formatted datetime cells, running from January 1 of the
 * previous year to January 1 of the current year, both at midnight.
 */
package GardeZa;

class LastYearPeriod extends DateExpression {

	public LastYearPeriod(AbstractCsvConnection session) {
		super(session);
	}

	@Override
	public String getName() {
		return "LAST_YEAR";
	}

	@Override
	public CellReference openPrimary() {
		DateValue2 dt = new DateValue2();
		// Stepping back one year first makes the start year one less than today's year.
		dt.addYears(-1);
		DateValue2 lastYearStart = new DateValue2(dt.getYear(), 1, 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) session).getSecondaryFormatter().format(lastYearStart));
	}

	@Override
	public CellReference openSecondary() {
		DateValue2 dt = new DateValue2();
		DateValue2 startDateBoundary = new DateValue2(dt.getYear(), 1, 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) session).getSecondaryFormatter().format(startDateBoundary));
	}
}
