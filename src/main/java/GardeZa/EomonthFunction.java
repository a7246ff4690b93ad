/*
 * Formatter for EOMONTH. getInfo returns its descriptor markup, and evaluate returns, as
 * yyyy-MM-dd, the last day of the month that holds start_date, moved by an optional whole number
 * of months. evaluate checks the argument count, parses the date with DateValue2 and the offset
 * with Integer.parseInt, and turns each failure into an ErrorFactory error. It then shifts the
 * date forward by offset + 1 months and steps back one day from the first of that month.
 */
package GardeZa;

public class EomonthFunction implements Formatter2 {
    @Override
    public String getInfo() {
        return
                "<rsb:info title='EOMONTH(start_date [, integer_month_to_add ])' desc='Returns the last day of the month that contains the specified date with an optional offset.'>"
                        + "<ns prefix=SqlDate         "
                        +        "name=http://www.vendor.example/formatters/string />"
                        + "<input name='start_date' desc='The datetime expression specifying the date for which to return the last day of the month.' req=true />"
                        + "<input name='month_to_add' desc='The optional integer expression specifying the number of months to add to start_date.' />"
                        + "<output desc='The date of the last day of the month.' xs:type='date'/>"
                        + "</rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws ApiException2 {
        int mtoAdd = 0;
        String sd = "";
        String mtoAddString = "";

        // Zero arguments, or more than two, are rejected before any parsing.
        if (args.length < 1) {
            throw ErrorFactory.create(StringUtil.nameOf(this), "At least one parameter is required.");
        }
        if (args.length > 2) {
            throw ErrorFactory.create(StringUtil.nameOf(this), "You must set two parameters.");
        }

        sd = args[0];
        if (args.length > 1) {
            mtoAddString = args[1];
        }

        DateValue2 dateValue2 = null;

        // A null or empty start_date fails with the same error as an unparsable one.
        if (sd != null && sd.length() > 0) {
            try {
                dateValue2 = DateValue2.parse(sd);
            } catch(Exception ex) {
                throw ErrorFactory.create(StringUtil.nameOf(this), "The value for start_date is not a valid date.");
            }
        } else {
            throw ErrorFactory.create(StringUtil.nameOf(this), "The value for start_date is not a valid date.");
        }

        try {
            // An absent or empty offset keeps the default of 0.
            if (mtoAddString != null && mtoAddString.length() > 0)
                mtoAdd = Integer.parseInt(mtoAddString);
        } catch (Exception ex) {
            throw ErrorFactory.create(StringUtil.nameOf(this), "The value for month_to_add must be an integer.");

        }

        // add the months
        dateValue2.addMonths(mtoAdd + 1);

        // Only the year and month of the shifted date are used. For example, start 2024-01-15 with
        // offset 1 gives addMonths(2), reaching 2024-03; the first of that month is 2024-03-01,
        // and one day back is 2024-02-29. With offset -1, addMonths(0) stays in January, and the
        // result is 2023-12-31.
        DateValue2 lastDay = new DateValue2(dateValue2.getYear(), dateValue2.getMonth(), 1);
        lastDay.addDays(-1);

        return lastDay.format("yyyy-MM-dd");
    }
}
