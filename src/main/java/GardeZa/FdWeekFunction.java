package GardeZa;

/**
 * Implements the FDWEEK function.
 */
public class FdWeekFunction extends Function3 {

    public FdWeekFunction() {
        // 93 and the range of 1 to 2 arguments are passed as given.
        super("FDWEEK", 93, 1, 2);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArguments(args);

        // A missing or unconvertible date falls back to the current date.
        DateValue2 dat = Convert.toDate(args[0],
                DateValue2.now());

        // Go back by the day of the week
        dat
                .addDays(-dat.getDayOfWeek());

        // Advance weeks forward if second parameter specified.
        if (args.length >= 2) {
            int offset = Convert.toInt(args[1], 0);
            // A negative offset moves back; offset 2 adds 14 days.
            dat.addDays(7 * offset);
        }

        // Only year, month and day are kept, dropping any time of day.
        return new DateValue2(dat.getYear(),
                dat.getMonth(), dat.getDay());
    }
}
