package GardeZa;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateUtil
{
	public static final String[] DATE_FORMATS = {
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
		"dd-MMM-yyyy HH:mm:ss"
	};

	private static Locale US_LOCALE = Locale.US;
	private Calendar calendar = null;

	static Date parseDate(String format, String s)
	{
		try
		{
			SimpleDateFormat parse = new SimpleDateFormat(format, US_LOCALE);
			// Formats ending in a literal 'Z' carry no zone field, so the value is read as GMT.
			if (format.endsWith("'Z'"))
				parse.setTimeZone(TimeZone.getTimeZone("GMT"));
			return parse.parse(s);
		}
		catch (Exception ex)
		{
		}

		return null;
	}

    public static String now(String format)
	{
		return new DateUtil().format(format);
    }

	static Date parseGmtDate(String date)
	{
		return parseDateWithZone(date, true);
	}

	static Date parseDateWithZone(String date, boolean utc)
	{
		return parseAnyFormat(date, DATE_FORMATS, utc);
	}

	/**
	 * Among formats that parsed, prefers the last one whose literal 'Z' lines up with a trailing Z
	 * of equal length; otherwise takes the first match.
	 */
	static Date pickBestMatch(Vector formats, Vector dates, String date)
	{
		if (formats.size() == 0)
			return null;

		for (int i = formats.size()-1; i >= 0; i--)
		{
			String format = (String)formats.get(i);	
			String str = date;
			if (format.endsWith("'Z'") && str.endsWith("Z"))
			{
				format = format.substring(0, format.length()-3);	
				str = str.substring(0, str.length()-1);

				if (format.length() == str.length())
					return (Date)dates.get(i);
			}
		}

		return (Date)dates.get(0);
	}

	/**
	 * Tries every format, because SimpleDateFormat is lenient and several may accept one string.
	 * The utc flag has no effect here.
	 */
	static Date parseAnyFormat(String date, String[] formats, boolean utc)
	{
		try
		{
			Vector goodFormats = new Vector();	
			Vector dates = new Vector();
			TimeZone tm = null;
			for (int i = 0; i < formats.length; i++)
			{
				Date dtObj;
				if ((dtObj = parseDate(formats[i], date)) != null)
				{
					goodFormats.add(formats[i]);
					dates.add(dtObj);
				}	
			}

			Date result = pickBestMatch(goodFormats, dates, date);
			if (result != null)
				return result;
		}
		catch (Exception ex)
		{
		}

		// Also thrown when nothing matched, since pickBestMatch returns null for an empty list.
		throw new CodedException2(202, "Date string is in an unknown format.");
    }

	static String formatDate(Date date, String format)
	{
		try
		{
			DateFormat formatter = new SimpleDateFormat(format, US_LOCALE);
			return formatter.format(date);
		}
		catch (Exception ex)
		{
		}

		throw new CodedException2(202, "Could not understand date format string.");
	}

	public static DateUtil create()
	{
		return new DateUtil();
	}
	
	public DateUtil()
	{
		this(new Date());
	}

	public DateUtil(Date date)
	{
		calendar = Calendar.getInstance();
		calendar.setTime(date);
	}

	@Override
    public String toString()
	{
		return format("MM/dd/yyyy HH:mm:ss");
    }

	public String format(String format)
	{
		return formatDate(getTime(), format);
	}

	public Date getTime()
	{
		return calendar.getTime();
	}
}
