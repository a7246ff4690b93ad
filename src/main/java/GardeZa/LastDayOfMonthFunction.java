package GardeZa;

/**
 * LDMONTH: the last day of the month of a date, optionally moved by a number of months.
 */
public class LastDayOfMonthFunction extends FunctionBase {
    public LastDayOfMonthFunction() {
        // One or two arguments: the date, then an optional number of months to move by.
        super("LDMONTH", 93, 1, 2);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        validateArgs(args);
        // A value that cannot be converted falls back to the current date.
        DateValue2 dv = Convert.toDateValue(args[0], DateValue2.now());

        if (args.length >= 2) {
            dv.addMonths(Convert.toInt(args[1], 0));
        }

        // The day is set after the month shift, so Jan 31 plus one month gives the last day of
        // February.
        dv = new DateValue2(dv.getYear(), dv.getMonth(), dv.getLastDayOfMonth());
        return dv;
    }
}
