package GardeZa;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateTime2 {

	public static final String[] DATE_FORMATS = new String[] { "EEE, d MMM yy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "MM/dd/yyyy HH:mm:ss",
			"EEEE, MMMM dd, yyyy h:mm:ss a", "yyyy'-'MM'-'dd'T'HH':'mm':'ss", "yyyy'-'MM'-'dd HH':'mm':'ss'Z'",
			"M/d/yyyy hh:mm:ss a", "M/d/yyyy hh:mm a", "EEEE, MMMM dd, yyyy h:mm:ss a", "EEEE, MMMM dd yyyy h:mm a",
			"yyMMddHHmmssZ", "yyyyMMddHHmmssZ", "yyyyMMddHHmmss'Z'",
			"yyMMddHHmmss'Z'", "yyMMddHHmmsszzzz", "yyyyMMddHHmmsszzzz",
			"yyyyMMddHHmmssSSSS", "dd-MMM-yyyy HH:mm:ss" };

	private static Locale LOCALE = Locale.US;
	private Calendar calendar = null;

	/**
	 * Returns a date parsed using a custom date format pattern.
	 * 
	 * @param pattern
	 *            date format pattern (see SimpleDateFormat)
	 * @param s
	 *            date to parse
	 * @return a Date, null if parse failed
	 */
	static Date parseWithFormat(String pattern, String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern, LOCALE);

			// set to GMT if 'Z' is appended
			if (pattern.endsWith("'Z'")) {
				// A literal 'Z' is only quoted text in the pattern, so the time zone is set to GMT
				// by hand.
				f.setTimeZone(TimeZone.getTimeZone("GMT"));
			}
			// Parsing is lenient by default and ignores trailing text, so several formats can
			// match one string.
			return f.parse(s);
		} catch (Exception ignored) {
		}
		return null;
	}

	public static String formatNow(String format) {
		return new DateTime2().format(format);
	}

	static Date parseDefault(String s) {
		return parseDate(s, true);
	}

	static Date parseDate(String s, boolean throwIfNull) {
		return parseWithAnyFormat(s, DATE_FORMATS, throwIfNull);
	}

	static Date findMatchingFormat(Vector formatList, Vector results, String dateString) {
		if (formatList.size() == 0)
			return null;

		// iterate backwards, so later formats take precedence
		//
		for (int i = formatList.size() - 1; i >= 0; --i) {
			String format = (String) formatList.get(i);

			// a format ending in a quoted 'Z' only matches a date string ending
			// in "Z" of the same length
			//
			String ds = dateString;
			if (format.endsWith("'Z'") && ds.endsWith("Z")) {
				String fs1 = format.substring(0, format.length() - 3);
				String ds1 = ds.substring(0, ds.length() - 1);
				// The lengths compare the pattern text, not the expanded width. For example,
				// "yyyyMMddHHmmss" is 14 characters, matching "20240101120000" without its Z.
				if (fs1.length() == ds1.length()) {
					return (Date) results.get(i);
				}
			}
		}
		return (Date) results.get(0);
	}

	static Date parseWithAnyFormat(String s, String[] formats, boolean throwIfNull) {
		try {
			Date result = null;

			// a date format may also match a string with trailing characters,
			// so collect all matching formats and their results,
			// then pick the best-fitting one.
			Vector formatList = new Vector();
			Vector results = new Vector();

			for (int i = 0; i < formats.length; i++) {
				result = parseWithFormat(formats[i], s);
				if (result != null) {
					formatList.add(formats[i]);
					results.add(result);
				}
			}

			Date d = findMatchingFormat(formatList, results, s);
			if (d != null)
				return d;
		} catch (Exception ex) {
		}

		// This is reached even when throwIfNull is false, because any failure to match always
		// throws.
		throw new ProtocolException(202, "Date string is in an unknown format.");
	}

	static String formatWithPattern(Date date, String pattern) {
		try {
			return new SimpleDateFormat(pattern, LOCALE).format(date);
		} catch (Exception e) {
			throw new ProtocolException(202, "Could not understand date format string.");
		}
	}

	static String normalizeDate(String dateStr) throws ProtocolException {
		// strip a parenthesized part such as '(CST)'
		int pos = dateStr.indexOf('(');
		int end = dateStr.indexOf(')');

		// Only the first pair of parentheses is removed. For example, "1 Jan 2020 10:00:00 -0600
		// (CST)" loses " (CST)" but keeps the space before it.
		if (pos > -1 && end > pos) {
			dateStr = dateStr.substring(0, pos) + dateStr.substring(end + 1);
		}

		// format the datestring in the default format; this
		// will normalize the date string as well.
		return formatWithPattern(parseDefault(dateStr), "MM/dd/yyyy HH:mm:ss");
	}

	public static String nowDefault() {
		return formatNow("EEE, d MMM yyyy HH:mm:ss Z");
	}

	public static DateTime2 now() {
		return new DateTime2();
	}

	public DateTime2() {
		this(new Date());
	}

	public DateTime2(Date d) {
		calendar = Calendar.getInstance();
		calendar.setTime(d);
	}

	public DateTime2(long offsetInMillis) {
		calendar = Calendar.getInstance();

		// store current timezone; set the time in GMT; restore the timezone
		TimeZone timezone = calendar.getTimeZone();
		// Setting the time uses absolute milliseconds, so switching the zone does not shift the
		// instant; only the field values are computed in the restored zone.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

		Date date = new Date(offsetInMillis);
		calendar.setTime(date);
		calendar.setTimeZone(timezone);
	}

	public String toString() {
		return format("MM/dd/yyyy HH:mm:ss");
	}

	public String format(String pattern) {
		return formatWithPattern(getDate(), pattern);
	}

	public Date getDate() {
		return calendar.getTime();
	}

	public long getTimeMillis() {
		Calendar c = (Calendar) calendar.clone();
		c.setTime(getDate());
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		return c.getTimeInMillis();
	}

	public String formatGmt(String pattern) {
		Calendar c = (Calendar) calendar.clone();
		c.setTime(getDate());
		c.setTimeZone(TimeZone.getTimeZone("GMT"));

		SimpleDateFormat f = new SimpleDateFormat(pattern, LOCALE);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(c.getTime());
	}

	public int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public DateTime2 addMillis(long millis) {
		// This adds raw milliseconds, so DST changes do not adjust the result.
		calendar.setTimeInMillis(calendar.getTimeInMillis() + millis);
		return this;
	}

	public DateTime2 addSeconds(int seconds) {
		calendar.add(Calendar.SECOND, seconds);
		return this;
	}

	public int compareTo2(DateTime2 that) {
		return this.getDate().compareTo(that.getDate());
	}

}
