/*
 * Implements LDQUARTER: the last day of the quarter holding a date, optionally shifted by whole
 * quarters.
 */
package GardeZa;

public class QuarterEndFunction extends FunctionBase {
    public QuarterEndFunction() {
        super("LDQUARTER", 93, 1, 2);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArgs(args);
        DateValue2 date = Convert.toDate(args[0], DateValue2.now());
        if (args.length >= 2) {
            date.addMonths(Convert.toInt(args[1], 0) * 3);
        }
        // Move to the last month of the quarter.
        date.addMonths(2 - (date.getMonth() - 1) % 3);
        // Example: month 5 gives (5-1)%3=1, moving one month to June, so the result is June 30.
        return new DateValue2(date.getYear(), date.getMonth(), date.getLastDayOfMonth());
    }

}
