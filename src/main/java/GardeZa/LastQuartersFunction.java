/*
 * Supplies the date bounds for LAST_N_QUARTERS as DATETIME cells formatted by the connection's
 * secondary formatter.
 */
package GardeZa;

class LastQuartersFunction extends DateExpression {

	public LastQuartersFunction(AbstractCsvConnection conn) {
				super(conn);
		}

		@Override
		public String getName() {
        return "LAST_N_QUARTERS";
    }

	@Override
	public CellReference openPrimary() {
		DateValue2 dNow = new DateValue2();
		// Steps back to the quarter's first month plus 3 months per state: in August with state 2,
		// (8-1)%3 + 6 = 7 months back gives January 1.
		dNow.addMonths(-1 * (((dNow.getMonth() - 1) % 3) + (3 * this.state)));
		DateValue2 dStartOfQuarter = new DateValue2(dNow.getYear(), dNow.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(dStartOfQuarter));
	}

	@Override
	public CellReference openSecondary() {
		DateValue2 dNow = new DateValue2();
		// Same arithmetic without extra quarters: the first day of the current quarter.
		dNow.addMonths(-1 * ((dNow.getMonth() - 1) % 3));
		DateValue2 dStartOfQuarter = new DateValue2(dNow.getYear(), dNow.getMonth(), 1, 0, 0, 0);
		return new CellReference(DataType.DATETIME, ((AbstractCsvConnection) this.session).getSecondaryFormatter().format(dStartOfQuarter));
	}
	
}
