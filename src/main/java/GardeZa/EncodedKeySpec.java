/*
 * Evaluates a DATENAME function. The first argument names a date part and the second is converted
 * to text and parsed as a date. The part name is lowercased and looked up in a static alias table
 * filled once by the static block. The resulting code selects which piece of the date is returned,
 * always as a String. Unknown part names and the time-zone offset raise errors instead of
 * returning a value.
 */
package GardeZa;

import java.util.Calendar;
import java.util.Hashtable;

public class EncodedKeySpec extends Function3 {
	private static final int YEAR_PART = 0;
	private static final int QUARTER_PART = 1;
	private static final int MONTH_PART = 2;
	private static final int DAY_OF_YEAR_PART = 3;
	private static final int DAY_PART = 4;
	private static final int WEEK_PART = 5;
	private static final int WEEKDAY_PART = 6;
	private static final int HOUR_PART = 7;
	private static final int MINUTE_PART = 8;
	private static final int SECOND_PART = 9;
	private static final int MILLISECOND_PART = 10;
	private static final int MICROSECOND_PART = 11;
	private static final int NANOSECOND_PART = 12;
	private static final int TIMEZONE_OFFSET_PART = 13;
	/**
	 * Maps lowercase aliases to the part codes above, with several aliases per code. It is filled
	 * once at class load and only read afterwards.
	 */
	private static Hashtable DATE_PART_CODES = new Hashtable();

	public EncodedKeySpec() {
		super("DATENAME", 12, 2, 2);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArgs(args);

		// An absent or empty date-part name is rejected before the date argument is looked at.
		if ((args[0] == null)
				|| (ValueConverter.toStr(args[0], null).length() <= 0)) {
			throw ErrorMessages.buildError("Function", ErrorMessages.message("The date part cannot be null."),
					new Object[0]);
		}
		String value = ValueConverter.toStr(args[1], null);
		CalendarDate date = ValueConverter.asDate(value, null);

		// code stays -1 for an unknown alias, which matches no case and ends in the invalid
		// date-part error. For example, "Month" becomes "month", which maps to code 2.
		int code = -1;

		if (DATE_PART_CODES.containsKey(ValueConverter.toStr(args[0], null).toLowerCase()))
			code = ((Integer) DATE_PART_CODES
					.get(ValueConverter.toStr(args[0], null).toLowerCase())).intValue();
		switch (code) {
			case 0 :
				return date.getYear() + "";
			case 1 :
				// For month 8 this gives (8 - 1) / 3 + 1 = 3.
				return ((date.getMonth() - 1) / 3 + 1) + "";
			case 2 :
				// Month and weekday are returned as names produced by format patterns, not as
				// numbers.
				return date.format("MMMM");
			case 3 :
				return date.getDayOfYear() + "";
			case 4 :
				return date.getDay() + "";
			case 5 :
				Calendar calendar = Calendar.getInstance();
				// Weeks start on Sunday; week 1 holds January 1, and the last days of December stay
				// in the year's last week.
				calendar.setFirstDayOfWeek(1);
				calendar.setMinimalDaysInFirstWeek(1);
				calendar.setTime(date.toDate());
				// Field 3 is Calendar.WEEK_OF_YEAR.
				int week = calendar.get(3);
				// A late-December day whose week also contains the next January 1 reports week 1.
				// The date steps back 7 days, reads that week (for example 52) and returns one
				// more (53).
				if (week == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
					calendar.add(Calendar.DAY_OF_MONTH, -7);
					week = calendar.get(3) + 1;
				}
				return week + "";
			case 6 :
				return date.format("dddd");
			case 7 :
				return date.getHour() + "";
			case 8 :
				return date.getMinute() + "";
			case 9 :
				return date.getSecond() + "";
			case 10 :
				return date.getMillisecond() + "";
			case 11 :
				return date.format("ffffff");
			case 12 :
				return date.format("fffffff00");
			// Both tzoffset aliases reach this case and always fail.
			case 13 :
				throw ErrorMessages.buildError("Function", ErrorMessages
						.message("TZoffset is not yet supported."), new Object[0]);
		}

		throw ErrorMessages.buildError("Function", ErrorMessages.message("Invalid date-part string."),
				new Object[0]);
	}

	static {
		DATE_PART_CODES.put("year", Integer.valueOf(0));
		DATE_PART_CODES.put("yy", Integer.valueOf(0));
		DATE_PART_CODES.put("yyyy", Integer.valueOf(0));

		DATE_PART_CODES.put("quarter", Integer.valueOf(1));
		DATE_PART_CODES.put("qq", Integer.valueOf(1));
		DATE_PART_CODES.put("q", Integer.valueOf(1));

		DATE_PART_CODES.put("month", Integer.valueOf(2));
		DATE_PART_CODES.put("mm", Integer.valueOf(2));
		DATE_PART_CODES.put("m", Integer.valueOf(2));

		DATE_PART_CODES.put("dayofyear", Integer.valueOf(3));
		DATE_PART_CODES.put("dy", Integer.valueOf(3));
		DATE_PART_CODES.put("y", Integer.valueOf(3));

		DATE_PART_CODES.put("day", Integer.valueOf(4));
		DATE_PART_CODES.put("dd", Integer.valueOf(4));
		DATE_PART_CODES.put("d", Integer.valueOf(4));

		DATE_PART_CODES.put("week", Integer.valueOf(5));
		DATE_PART_CODES.put("wk", Integer.valueOf(5));
		DATE_PART_CODES.put("ww", Integer.valueOf(5));

		DATE_PART_CODES.put("weekday", Integer.valueOf(6));
		DATE_PART_CODES.put("dw", Integer.valueOf(6));

		DATE_PART_CODES.put("hour", Integer.valueOf(7));
		DATE_PART_CODES.put("hh", Integer.valueOf(7));

		DATE_PART_CODES.put("minute", Integer.valueOf(8));
		DATE_PART_CODES.put("mi", Integer.valueOf(8));
		DATE_PART_CODES.put("n", Integer.valueOf(8));

		DATE_PART_CODES.put("second", Integer.valueOf(9));
		DATE_PART_CODES.put("ss", Integer.valueOf(9));
		DATE_PART_CODES.put("s", Integer.valueOf(9));

		DATE_PART_CODES.put("millisecond", Integer.valueOf(10));
		DATE_PART_CODES.put("ms", Integer.valueOf(10));

		DATE_PART_CODES.put("microsecond", Integer.valueOf(11));
		DATE_PART_CODES.put("mcs", Integer.valueOf(11));

		DATE_PART_CODES.put("nanosecond", Integer.valueOf(12));
		DATE_PART_CODES.put("ns", Integer.valueOf(12));

		DATE_PART_CODES.put("tzoffset", Integer.valueOf(13));
		DATE_PART_CODES.put("tz", Integer.valueOf(13));
	}
}
