/*
 * Implements FROM_UNIXTIME. evaluate reads a timestamp, an optional format and an optional seconds
 * flag, converts the timestamp to milliseconds when the flag holds, and formats the resulting
 * date. toDate builds that date through a GMT calendar, and describe returns the function's
 * signature markup.
 */
package LanneTro;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FromUnixTimeFunction extends FunctionBase implements FunctionDescriptor {
    public FromUnixTimeFunction() {
    }

    @Override
    public String describe() {
        return "<rsb:info title='FROM_UNIXTIME(time, format, issecond)' desc='Returns a representation of the unix_timestamp argument as a value in 'YYYY-MM-DD HH:MM:SS' or YYYYMMDDHHMMSS format.  The default format value is expressed in the current time zone'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='time' desc='The time stamp value from epoch time, milliseconds is accepted.' required='true'/><input name='format' desc='The format of output.'/><input name='issecond' desc='Indicate the time stamp value is milliseconds to epoch time.'/><output desc='Returns a representation of the unix_timestamp argument as a value in 'YYYY-MM-DD HH:MM:SS' or YYYYMMDDHHMMSS format.' xsi:type='string'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws FunctionException {
        if (args.length < 1) {
            throw ErrorFactory2.create("FROM_UNIXTIME", "You must set at least one parameter.");
        } else {
            // The first argument is parsed as a long, with -1 passed as the fallback.
            long time = TextUtils.toLong(args[0], -1L);
            String fmt = "";
            if (args.length > 1) {
                fmt = args[1];
            }

            // Seconds are assumed unless a third argument turns this off; true is passed as that
            // argument's parse fallback.
            boolean issecond = true;
            if (args.length > 2) {
                issecond = TextUtils.toBoolean(args[2], true);
            }

            if (issecond) {
                // Example: "1500" becomes 1,500,000 ms, while with issecond false it stays 1500
                // ms. Very large second values overflow the long without any error.
                time *= 1000L;
            }

            Context3 d = this.toDate(time);
            if (TextUtils.isNullOrEmpty(fmt)) {
                return d.format("yyyy-MM-dd HH:mm:ss");
            } else {
                return d.format(fmt);
            }
        }
    }

    public Context3 toDate(long unixtime) throws FunctionException {
        try {
            GregorianCalendar cal = new GregorianCalendar();
            // The GMT zone does not change the instant that getTime returns; the zone used for
            // display is up to Context3.format.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTimeInMillis(unixtime);
            return new Context3(cal.getTime());
        } catch (Exception e) {
            throw new WrappedException2(e);
        }
    }
}
