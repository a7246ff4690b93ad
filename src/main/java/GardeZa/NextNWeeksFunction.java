package GardeZa;

class NextNWeeksFunction extends DateExpression {
    public NextNWeeksFunction(Command ds) {
        super(ds);
    }

    @Override
    public String getName() {
        return "NEXT_N_WEEKS";
    }

    @Override
    public CellReference openPrimary() {
        DateValue2 dv = new DateValue2();
        // Moves to the next week boundary, which is 7 minus the day-of-week number of days ahead,
        // and then truncates to midnight.
        dv.addDays(7 - dv.getDayOfWeek());
        dv = new DateValue2(dv.getYear(), dv.getMonth(), dv.getDay(), 0, 0, 0);
        return new CellReference(DataType.DATETIME, ((Command)this.session).getSecondaryFormatter().format(dv));
    }

    @Override
    public CellReference openSecondary() {
        DateValue2 dv = new DateValue2();
        // The end lies state weeks after the start boundary. With state 2, that is 14 days past
        // it.
        dv.addDays(7 - dv.getDayOfWeek() + 7 * this.state);
        dv = new DateValue2(dv.getYear(), dv.getMonth(), dv.getDay(), 0, 0, 0);
        return new CellReference(DataType.DATETIME, ((Command)this.session).getSecondaryFormatter().format(dv));
    }
}
