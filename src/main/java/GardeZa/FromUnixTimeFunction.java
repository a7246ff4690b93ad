/*
 * Formats an epoch timestamp as a date string. evaluate reads the time, an optional output pattern
 * and a seconds flag from its parameter array. It scales seconds to milliseconds, converts the
 * value through toDate in a GMT calendar, and formats the resulting CalendarDate. getDescription
 * returns the markup describing these inputs and the output.
 */
package GardeZa;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FromUnixTimeFunction implements Formatter2 {
	@Override
	public String getDescription() {
		return "<rsb:info title='FROM_UNIXTIME(time, format, issecond)' desc='Returns a representation of the unix_timestamp argument as a value in 'YYYY-MM-DD HH:MM:SS' or YYYYMMDDHHMMSS format.  The default format value is expressed in the current time zone'>" + "<ns prefix="
				+ "SqlString" + "         " + "name=http://www.formatters.example/formatters/string />" + "<input name='time' desc='The time stamp value from epoch time, milliseconds is accepted.' required='true'/>" + "<input name='format' desc='The format of output.'/>" + "<input name='issecond' desc='Indicate the time stamp value is milliseconds to epoch time.'/>"
				+ "<output desc='Returns a representation of the unix_timestamp argument as a value in 'YYYY-MM-DD HH:MM:SS' or YYYYMMDDHHMMSS format.' xsi:type='string'/>" + "</rsb:info>";
	}

	@Override
	public String evaluate(String[] parameters) throws ApiException2 {
		// An empty array is rejected; only the time is required.
		if (parameters.length < 1) {
			throw ErrorFactory.create("FROM_UNIXTIME", "You must set at least one parameter.", new Object[0]);
		}
		else {
			// -1 is the fallback handed to toLong; with seconds scaling it becomes -1000 ms.
			long unixtime = StringUtil.toLong(parameters[0], -1L);
			String format = "";
			if (parameters.length > 1) {
				format = parameters[1];
			}
			// Seconds are assumed when no third parameter is given.
			boolean issecond = true;
			if (parameters.length > 2) {
				issecond = StringUtil.toBoolean(parameters[2], true);
			}
			if (issecond) {
				// Example: 1700000000 seconds becomes 1700000000000 ms, which fits in a long.
				unixtime *= 1000;
			}
			CalendarDate cDate = toDate(unixtime);
			// An empty or absent pattern selects the default layout.
			if (StringUtil.isEmpty(format)) {
				return cDate.format("yyyy-MM-dd HH:mm:ss");
			}
			else {
				return cDate.format(format);
			}
		}
	}

	public CalendarDate toDate(long date) throws ApiException2 {
		try {
			GregorianCalendar cal = new GregorianCalendar();
			// The zone is set before the millisecond value; getTime yields the same instant either
			// way.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(date);
			return new CalendarDate(cal.getTime());
		}
		catch (Exception ex) {
			throw new XmlWriterException(ex);
		}
	}
}
