/*
 * Formatter that returns the English weekday name of a date value. The value is parsed with an
 * optional input format taken from the first parameter. Any failure, including an unknown day
 * number, is reported as a FunctionException carrying the function's name.
 */
package LanneTro;

public class DayOfWeekFunction2 extends AttributeFormatter implements FunctionDescriptor {
    @Override
    public String describe() {
        // Builds the descriptor XML by plain concatenation; the nested builders only join the
        // pieces in order.
        return new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append("<rsb:info title='[rss:attr | ").append(FunctionUtil.getName(this)).append("([inputformat])]' desc='Returns the day of week for the date represented by the attribute value.'>").toString()).append("<ns prefix='Date'           name=http://www.rssbus.com/formatters/date />").toString()).append("<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>").toString()).append("<output desc='The day of the week.' />").toString()).append("</rsb:info>").toString();
    }

    @Override
    public String format(String value, String[] parameters) throws FunctionException {
        try {
            String fmt = null;
            // A missing, empty or null first parameter leaves fmt null, and null is what is passed
            // to parseDate.
            if (!(parameters == null || parameters.length <= 0 || parameters[0] == null)) {
                fmt = parameters[0];
            }
            // shift so that Monday is 0 and Sunday is 6
            int day = FunctionUtil.parseDate(value, Context3.now(), fmt).getDayOfWeek() - 1;
            // A getDayOfWeek result of 0 becomes -1 and is mapped to Sunday; a result of 3 becomes
            // 2, which is Wednesday.
            if (day < 0) {
                day = 6;
            }
            switch (day) {
                case 0:
                    return "Monday";
                case 1:
                    return "Tuesday";
                case 2:
                    return "Wednesday";
                case 3:
                    return "Thursday";
                case 4:
                    return "Friday";
                case 5:
                    return "Saturday";
                case 6:
                    return "Sunday";
                default:
                    throw new FunctionException(FunctionUtil.getName(this), "Unknown day of week.");
            }
        } catch (Exception e) {
            Exception ex = e;
            throw new FunctionException(FunctionUtil.getName(this), FunctionUtil.getMessage(ex));
        }
    }
}
