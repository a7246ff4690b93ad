/*
 * Evaluates LDWEEK: returns the date, without time, reached by moving the first argument's date
 * forward to day-of-week 6, then by whole weeks from the optional second argument.
 */
package LanneTro;

import java.sql.Types;

public class WeekFunction extends AbstractFunction {

        public WeekFunction() {
            super("LDWEEK", Types.TIMESTAMP, 1, 2);
        }

        @Override
        public Object evaluate(Object[] args)
            throws Exception {
            checkArgCount(args);

            Context3 dateTime = sharedRegistry.toDateTime(args[0], Context3.now());
            int dayOfWeek = dateTime.getDayOfWeek();
            // Example: day-of-week 2 gives diff 4; day-of-week 6 gives 0.
            int diff = 7 - (dayOfWeek + 1);
            dateTime.addDays(diff);

            if (args.length >= 2) {
                int weeks = sharedRegistry.toInt(args[1], 0);
                dateTime.addDays(weeks * 7);
            }

            return new Context3(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
        }
    }
