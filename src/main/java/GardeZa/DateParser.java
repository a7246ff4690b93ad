/*
 * Parses date strings by trying a fixed list of patterns and picking among the ones that succeed,
 * and wraps a Calendar for the current or a given instant that can be shifted, compared and
 * formatted. Parsing runs through parseAny, which calls parseWith for each pattern and hands the
 * successes to pickParsed. An input that no pattern accepts raises ApiException 202. Every pattern
 * uses the US locale, so day and month names must be in English.
 */
package GardeZa;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateParser
{
	public static final String[] DATE_FORMATS =
	{
		"EEE, d MMM yy HH:mm:ss Z"
		, "EEE, d MMM yyyy HH:mm:ss Z"
		, "d MMM yy HH:mm:ss Z"
		, "d MMM yyyy HH:mm:ss Z"

		, "MM/dd/yyyy HH:mm:ss"
		, "EEEE, MMMM dd, yyyy h:mm:ss a"

		, "yyyy'-'MM'-'dd'T'HH':'mm':'ss"
		, "yyyy'-'MM'-'dd HH':'mm':'ss'Z'"

		, "M/d/yyyy hh:mm:ss a"
		, "M/d/yyyy hh:mm a"

		, "EEEE, MMMM dd, yyyy h:mm:ss a"
		, "EEEE, MMMM dd yyyy h:mm a"
		
		, "yyMMddHHmmssZ"
		, "yyyyMMddHHmmssZ"
		, "yyyyMMddHHmmss'Z'"
		, "yyMMddHHmmss'Z'"
		, "yyMMddHHmmsszzzz"
		, "yyyyMMddHHmmsszzzz"
		, "yyyyMMddHHmmssSSSS"
		
		, "dd-MMM-yyyy HH:mm:ss"
	};
	
	private static Locale LOCALE = Locale.US;
	
	private Calendar calendar = null;
	
	static Date parseWith(String format, String value)
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format, LOCALE);
			// A pattern ending in a quoted literal Z marks a UTC time, so the parser is switched
			// to GMT instead of the default zone.
			if (format.endsWith("'Z'"))
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			// SimpleDateFormat.parse may stop before the end of the text, so several patterns can
			// accept the same input; any parse failure becomes null.
			Date date = sdf.parse(value);
			return date;
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}
	
	public static String formatNow(String format)
	{
		return new DateParser().format3(format);
	}
	
	static Date parse(String value)
	{
		return parseOptional(value, true);
	}
	
	/**
	 * Enumerates a set of well-known standard date formats used in Internet messages and
	 * otherwise.
	 * 
	 **/
	static Date parseOptional(String value, boolean required)
	{
		return parseAny(value, DATE_FORMATS, required);
	}
	
	static Date pickParsed(Vector formats, Vector dates, String origValue)
	{
		if (formats.size() == 0)
			return null;
		
		// Iterate in reverse order, to pick GMT times first if the input date ends with Z.
		
		for (int i = formats.size() - 1; i >= 0; i--)
		{
			String format = (String) formats.get(i);
			String value = origValue;
			
			// A match counts only when the pattern and the input both end in Z and their lengths
			// agree once that Z is removed. For "yyyyMMddHHmmss'Z'" the stripped pattern has 14
			// characters, so a 15-character input ending in Z is taken at once.
			if (format.endsWith("'Z'") && value.endsWith("Z"))
			{
				String format2 = format.substring(0, format.length() - 3);
				String value2 = value.substring(0, value.length() - 1);
				
				// If the date formats are the same length, return the parsed date immediately.
				if (format2.length() == value2.length())
					return (Date) dates.get(i);
			}
		}
		
		// With no such match, the earliest successful pattern in DATE_FORMATS order wins.
		return (Date) dates.get(0);
	}
	
	static Date parseAny(String value, String[] formats, boolean required)
	{
		try
		{
			boolean needsGmt = false;

			Vector formatsList = new Vector();
			Vector datesList = new Vector();
			
			for (int i = 0; i < formats.length; i++)
			{
				Date date = null;
				if ((date = parseWith(formats[i], value)) != null)
				{
					formatsList.add(formats[i]);
					datesList.add(date);
				}
			}
			
			Date date = pickParsed(formatsList, datesList, value);
			if (date != null)
				return date;
		}
		catch (Exception ex)
		{		
		}

		throw new ApiException(202, "Date string is in an unknown format.");
	}
	
	static String format4(Date date, String format)
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format, LOCALE);
			return sdf.format(date);
		}
		catch (Exception ex)
		{
			throw new ApiException(202, "Could not understand date format string.");
		}
	}

	public static int timezoneOffset(Date value)
	{	
		Calendar c = Calendar.getInstance();
		
		// The raw zone offset is cut to whole hours by integer division, so a +5:30 zone gives 5.
		// One hour is added when the given date, or now for null, falls in daylight time.
		int offset = c.get(Calendar.ZONE_OFFSET) / 3600000;
		if (c.getTimeZone().inDaylightTime(value == null ? new Date() : value))
			offset++;
		
		return offset;
	}
	
	public static DateParser now()
	{
		return new DateParser();
	}
	
	public DateParser()
	{
		this(new Date());
	}
	
	public DateParser(Date date)
	{
		calendar = Calendar.getInstance();
		calendar.setTime(date);
	}
	
	// Creates a local date time instance based on GMT.
	public DateParser(long utc)
	{
		// The instant is set while the calendar is on GMT, and the default zone is then restored,
		// so the calendar holds the utc millisecond instant with its fields read in local time.
		calendar = Calendar.getInstance();
		TimeZone sourceTz = calendar.getTimeZone();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTime(new Date(utc));
		calendar.setTimeZone(sourceTz);
	}
	
	@Override
	public String toString()
	{
		return format3("MM/dd/yyyy HH:mm:ss");
	}
	
	public String format3(String format)
	{
		return format4(getTime(), format);
	}
	
	public Date getTime()
	{
		return calendar.getTime();
	}
	
	public long getUtcMillis()
	{
		Calendar calendar2 = (Calendar) calendar.clone();
		calendar2.setTime(getTime());
		calendar2.setTimeZone(TimeZone.getTimeZone("GMT"));
		return calendar2.getTimeInMillis();
	}
	
	public String formatUtc(String format)
	{
		Calendar calendar2 = (Calendar) calendar.clone();
		calendar2.setTime(getTime());
		calendar2.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat sdf = new SimpleDateFormat(format, LOCALE);
		// Both the clone and the formatter are set to GMT, so the text shows UTC fields regardless
		// of the default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(calendar2.getTime());
	}
	
	public int getOffset()
	{
		return timezoneOffset(getTime());
	}
	
	public DateParser addHours(int count)
	{
		// The add methods change this instance in place and return it, so calls can be chained.
		calendar.add(Calendar.HOUR, count);
		return this;
	}
	
	public DateParser addMinutes(int count)
	{
		calendar.add(Calendar.MINUTE, count);
		return this;
	}
	
	public DateParser addSeconds(int count)
	{
		calendar.add(Calendar.SECOND, count);
		return this;
	}
	
	public int compareDate(DateParser date)
	{
		return getTime().compareTo(date.getTime());
	}
}
