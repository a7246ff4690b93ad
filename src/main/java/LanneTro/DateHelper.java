/*
 * Parses date strings by trying every pattern in FORMATS with the US locale and choosing among
 * those that succeed, and formats dates with a given pattern; a failure either way becomes
 * PgpException 202. An instance keeps a Calendar fixed when it is built, which format7, toString
 * and formatNow format.
 */
package LanneTro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateHelper
{
	/**
	 * Every pattern that parses is kept in this order, and pickMatchingDate falls back to the
	 * earliest one, so position decides the result when no 'Z' length match is found.
	 */
	public final static String[] FORMATS =
	{
		"EEE, d MMM yy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss Z",
		"d MMM yy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss Z",

		"MM/dd/yyyy HH:mm:ss",

		"EEEE, MMMM dd, yyyy h:mm:ss a",

		"yyyy'-'MM'-'dd'T'HH':'mm':'ss",

		"yyyy'-'MM'-'dd HH':'mm':'ss'Z'",

		"M/d/yyyy hh:mm:ss a",
		"M/d/yyyy hh:mm a",

		"EEEE, MMMM dd, yyyy h:mm:ss a",
		"EEEE, MMMM dd yyyy h:mm a",

		"yyMMddHHmmssZ",
		"yyyyMMddHHmmssZ",

		"yyyyMMddHHmmss'Z'",
		"yyMMddHHmmss'Z'",

		"yyMMddHHmmsszzzz",
		"yyyyMMddHHmmsszzzz",
		"yyyyMMddHHmmssSSSS",

		"dd-MMM-yyyy HH:mm:ss",

	};
	/**
	 * The US locale makes names read by EEE, EEEE, MMM and MMMM parse and print in English.
	 */
	private static Locale LOCALE = Locale.US;

//===========================================================================================================
// PARSING DATES

	static Date parseDateWithPattern(
		String pattern,
		String s)
	{
		Date date = null;
		try
		{
			// A new formatter on each call means no formatter is shared between callers; any
			// pattern or parse error gives null instead of an exception.
			SimpleDateFormat fmt = new SimpleDateFormat(pattern, LOCALE);
			// a literal 'Z' suffix means the value is in GMT
			if (pattern.endsWith("'Z'"))
				fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			date = fmt.parse(s);
		}
		catch(Exception ex) { date = null; }
		return(date);

		
	}

	public static String formatNow(String format)
	{
		DateHelper helper = new DateHelper();
		String s = helper.format7(format);
		return(s);
	}

	static Date parseDate(String s)
	{
		return( parseWithKnownFormats(s, true) );
	}


	static Date parseWithKnownFormats(
		String value,
		boolean required)
	{
		return( parseWithFormats(value, FORMATS, required) );
		
	}

	/**
	 * Picks the last parsed date whose 'Z'-suffixed format has the same length as the
	 * value; otherwise the first parsed date.
	 */
	static Date pickMatchingDate(
		Vector formats,
		Vector dates,
		String value)
	{
		if (formats.size() == 0) return(null);
		// parse can succeed without reading the whole text, so one value may match several
		// patterns; the length test picks the 'Z' pattern that spans it. For example,
		// "yyyyMMddHHmmss'Z'" loses 3 characters and leaves 14, and a 15-character value ending in
		// Z loses 1 and leaves 14, so they match; "yyMMddHHmmss'Z'" leaves 12 and does not.
		for (int ii=formats.size()-1; ii>=0; ii--)
		{
			String format = (String)formats.get(ii);

			String sDate = value;
			String sFmt = format;
			if (sFmt.endsWith("'Z'") && sDate.endsWith("Z"))
			{
				sFmt = sFmt.substring(0, sFmt.length()-3);
				sDate = sDate.substring(0, sDate.length()-1);
				if (sFmt.length() == sDate.length())
				{
					Date date = (Date)dates.get(ii);
					return(date);
				}
			}
		}

		Date date = (Date)dates.get(0);
		return(date);
		
	}

	static Date parseWithFormats(
		String value,
		String[] formats,
		boolean required)
	{
		try
		{
			Vector passedFormats = new Vector();
			Vector passedDates = new Vector();
			Date passed = null;
			for (int ii=0; ii<formats.length; ii++)
			{
				Date date;
				if ((date = parseDateWithPattern(formats[ii], value)) == null)
					continue;

				passedFormats.add(formats[ii]);
				passedDates.add(date);
			}

			passed = pickMatchingDate(passedFormats, passedDates, value);
			if (passed != null)
				return(passed);
		}
		catch(Exception ex){}

		// Reached when no pattern parsed, or when an exception was caught above.
		throw new PgpException(202, "Date string is in an unknown format.");
		
	}



//===========================================================================================================
// FORMATTING DATES

	static String formatDate(
		Date date,
		String sFormat)
	{
		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat(sFormat, LOCALE);
			return(fmt.format(date));
		}
		catch(Exception ex)
		{
			throw new PgpException(202, "Could not understand date format string.");
		}
	}

//===========================================================================================================
// TIME COMPONENTS

	private Calendar calendar = null;

	public static DateHelper newInstance()
	{
		DateHelper helper = new DateHelper();
		return helper;
	}

	public DateHelper()
	{
		this(new Date());
	}

	public DateHelper(
		Date date)
	{
		// The Calendar uses the default time zone and locale, and it does not move with the clock
		// after this point.
		calendar = Calendar.getInstance();
		calendar.setTime(date);
	}


	@Override
	public String toString()
	{
		return(format7("MM/dd/yyyy HH:mm:ss"));
	}

	/**
	 * Format the date time into a string.
	 */
	public String format7(
		String format)
	{
		String s = formatDate(getDate(), format);
		return(s);
	}

	/**
	 * Returns the date representing the date stored in the helper.
	 */
	public Date getDate()
	{
		return calendar.getTime();
	}

}
