/*
 * Wraps a Calendar holding one instant, with static helpers that parse strings against every
 * pattern in SUPPORTED_FORMATS and format dates with SimpleDateFormat in the US locale. All
 * successful matches are collected in list order and pickBest chooses one; when nothing fits, the
 * result is ErrorUtil code 202. The add methods change the calendar in place and return this for
 * chaining, and the format methods read it back out.
 */
package GardeZa;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateTime
{
  public static final String
    SLASH_DATE_TIME_FORMAT     = "MM/dd/yyyy HH:mm:ss",
    RFC822_SHORT_FORMAT        = "EEE, d MMM yy HH:mm:ss Z",
    RFC822_FORMAT              = "EEE, d MMM yyyy HH:mm:ss Z",
    RFC822_SHORT_YEAR_FORMAT   = "d MMM yy HH:mm:ss Z",
    RFC822_LONG_YEAR_FORMAT    = "d MMM yyyy HH:mm:ss Z",
    DASH_DATE_TIME_FORMAT      = "dd-MMM-yyyy HH:mm:ss",
    COMPACT_TIMESTAMP_FORMAT   = "yyyyMMddHHmmssSSSS",
    ISO_DATE_TIME_FORMAT       = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  /**
   * Order matters: when pickBest finds no closer fit it returns the first pattern in this list
   * that parsed.
   */
  public static final String[] SUPPORTED_FORMATS =
  {
    DateTime.RFC822_SHORT_FORMAT,
    DateTime.RFC822_FORMAT,
    DateTime.RFC822_SHORT_YEAR_FORMAT,
    DateTime.RFC822_LONG_YEAR_FORMAT,
    DateTime.SLASH_DATE_TIME_FORMAT,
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
    DateTime.COMPACT_TIMESTAMP_FORMAT,
    DateTime.DASH_DATE_TIME_FORMAT
  };

  /**
   * A fixed locale keeps day and month names parsing and printing in English whatever the default
   * locale is.
   */
  private static Locale LOCALE = Locale.US;
  private static final int MILLIS_PER_HOUR = 1000 * 60 * 60;

  private Calendar calendar = null;

  static Date parseWith(String fmt, String str)
  {
    try
    {
      SimpleDateFormat sdf = new SimpleDateFormat(fmt, DateTime.LOCALE);
      // A quoted 'Z' is a literal letter, not a zone field, so such patterns are read as GMT.
      if (fmt.endsWith("'Z'")) {
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      }
      // parse(String) needs only a leading part of the string to fit, so several patterns can
      // succeed on one input.
      return sdf.parse(str);
    }
    catch (Exception ex)
    {
    }
    // Any failure, including an invalid pattern, yields null so the caller moves on to the next
    // pattern.
    return null;
  }

  public static String now()
  {
    return DateTime.formatNow(DateTime.SLASH_DATE_TIME_FORMAT);
  }

  public static String formatNow(String fmt)
  {
    return (new DateTime()).format(fmt);
  }

  static Date parseDate(String str)
  {
    return parseDate(str, true);
  }

  static Date parseDate(String str, boolean supportISO)
  {
    return parseDate(str, DateTime.SUPPORTED_FORMATS, supportISO);
  }

  static Date pickBest(Vector vfmt, Vector vdate, String str)
  {
    if (vfmt.size() == 0) return null;

    // Scans matches from last to first for a literal-'Z' pattern whose length, less its
    // three-character quoted Z, equals the input's length less its final Z. Example: a
    // 15-character input ending in Z fits yyyyMMddHHmmss'Z' (14 against 14) but not
    // yyMMddHHmmss'Z' (12 against 14).
    for (int i = vfmt.size() - 1; i >= 0; i--)
    {
      String fmt1 = (String)vfmt.get(i);
      String fmt2 = str;

      if (fmt1.endsWith("'Z'") && fmt2.endsWith("Z"))
      {
        fmt1 = fmt1.substring(0, fmt1.length() - 3);
        fmt2 = fmt2.substring(0, fmt2.length() - 1);
        if (fmt1.length() == fmt2.length()) return (Date)vdate.get(i);
      }
    }

    // With no such fit, the earliest successful pattern wins.
    return (Date)vdate.get(0);
  }

  static Date parseDate(String str, String[] formats, boolean supportISO)
  {
    try
    {
      Vector vformat = new Vector();
      Vector vdate = new Vector();
      Date match = null;

      for (int i = 0; i < formats.length; i++)
      {
        Date dt;
        if ( (dt = DateTime.parseWith(formats[i], str)) != null)
        {
          vformat.add(formats[i]);
          vdate.add(dt);
        }
      }

      if ( (match = DateTime.pickBest(vformat, vdate, str)) != null)
      {
        return match;
      }
    }
    catch (Exception ex)
    {
    }

    // Reached when no pattern parsed or anything threw while the matches were being collected.
    throw new ErrorUtil(202, "Date string is in an unknown format.");
  }

  static String formatDate(Date dt, String fmt)
  {
    try
    {
      return (new SimpleDateFormat(fmt, LOCALE)).format(dt);
    }
    catch (Exception ex)
    {
      throw new ErrorUtil(202, "Could not understand date format string.");
    }
  }

  static String stripParenthetical(String str)
    throws ErrorUtil
  {
    int lp = str.indexOf('(');
    int rp = str.indexOf(')');

    // Only the first '(' and the first ')' are used; a parenthesised zone comment is cut out, then
    // the rest is re-parsed and printed in the slash format.
    if (lp > -1 && rp > lp) str = str.substring(0, lp) + str.substring(rp + 1);
    return DateTime.formatDate(DateTime.parseDate(str), DateTime.SLASH_DATE_TIME_FORMAT);
  }

  public static String today()
  {
    return DateTime.formatNow(DateTime.RFC822_FORMAT);
  }

  public static String formatPattern(String fmt)
  {
    return DateTime.formatNow(fmt);
  }

  public static int offsetHours(Date dt)
  {
    int result = 0;
    Calendar cal = Calendar.getInstance();
    // Integer division truncates, so a zone 5.5 hours ahead gives 5.
    result = (cal.get(cal.ZONE_OFFSET) / DateTime.MILLIS_PER_HOUR);

    // One hour is added when dt, or the current time if dt is null, falls in daylight time for the
    // default zone.
    if (cal.getTimeZone().inDaylightTime( (dt == null ? (new java.util.Date()) : dt)))
    {
      result++;
    }

    return result;
  }

  public static DateTime newInstance()
  {
    return new DateTime();
  }

  public DateTime()
  {
    this(new Date());
  }

  public DateTime(Date dt)
  {
    calendar = Calendar.getInstance();
    calendar.setTime(dt);
  }

  public DateTime(String str)
  {
    this(DateTime.parseDate(str));
  }

  public DateTime(long millis)
  {
    calendar = Calendar.getInstance();
    TimeZone tz = calendar.getTimeZone();
    // Setting the time from millis fixes an absolute instant, so the calendar ends up in the
    // default zone holding exactly that instant.
    calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    calendar.setTime(new Date(millis));
    calendar.setTimeZone(tz);
  }

  public String toString()
  {
    return format(DateTime.SLASH_DATE_TIME_FORMAT);
  }

  public String format(String fmt)
  {
    return DateTime.formatDate(getDate(), fmt);
  }

  public Date getDate()
  {
    return calendar.getTime();
  }

  public long getTimeMillisGmt()
  {
    // Working on a clone leaves this calendar's zone unchanged; changing the zone does not shift
    // the instant, so the result equals getDate().getTime().
    java.util.Calendar c = (java.util.Calendar) calendar.clone();
    c.setTime(getDate());
    c.setTimeZone(TimeZone.getTimeZone("GMT"));
    return c.getTimeInMillis();
  }

  public String formatGmt(String fmt)
  {
    java.util.Calendar c = (java.util.Calendar) calendar.clone();
    c.setTime(getDate());
    c.setTimeZone(TimeZone.getTimeZone("GMT"));
    SimpleDateFormat dateFormat = new SimpleDateFormat(fmt, LOCALE);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(c.getTime());
  }

  public int getTimezoneOffset()
  {
    return DateTime.offsetHours(getDate());
  }

  public String getTimezoneOffsetString()
  {
    int offset = getTimezoneOffset();
    // Worked values: -5 gives "-05:00", 0 gives "+00:00" and 11 gives "+11:00"; offsets are whole
    // hours only.
    String str = offset > 0 ? "" + offset : "" + ( -offset);
    if (offset <= -10)
    {
      return "-" + str + ":00";
    }
    else if (offset < 0)
    {
      return "-0" + str + ":00";
    }
    else if (offset < 10)
    {
      return "+0" + str + ":00";
    }
    else
    {
      return "+" + str + ":00";
    }
  }

  public int getDayOfMonth()
  {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  public int getDayOfWeek()
  {
    return calendar.get(Calendar.DAY_OF_WEEK);
  }

  public int getDayOfYear()
  {
    return calendar.get(Calendar.DAY_OF_YEAR);
  }

  public int getHour12()
  {
    return calendar.get(Calendar.HOUR);
  }

  public int getHourOfDay()
  {
    return calendar.get(Calendar.HOUR_OF_DAY);
  }

  public int getMillisecond()
  {
    return calendar.get(Calendar.MILLISECOND);
  }

  public int getMinute()
  {
    return calendar.get(Calendar.MINUTE);
  }

  public int getMonth()
  {
    // Calendar months are zero-based, so January is 0.
    return calendar.get(Calendar.MONTH);
  }

  public int getSecond()
  {
    return calendar.get(Calendar.SECOND);
  }

  public int getYear()
  {
    return calendar.get(Calendar.YEAR);
  }

  public DateTime addDays(int n)
  {
    calendar.add(Calendar.DAY_OF_YEAR, n);
    return this;
  }

  public DateTime addHours(int n)
  {
    calendar.add(Calendar.HOUR, n);
    return this;
  }

  public DateTime addMillis(long millis)
  {
    this.calendar.setTimeInMillis(this.calendar.getTimeInMillis() + millis);
    return this;
  }

  public DateTime addMinutes(int n)
  {
    calendar.add(Calendar.MINUTE, n);
    return this;
  }

  public DateTime addMonths(int n)
  {
    // Calendar.add keeps the day valid, e.g. adding one month to the 31st lands on the last day of
    // a 30-day month.
    calendar.add(Calendar.MONTH, n);
    return this;
  }

  public DateTime addSeconds(int n)
  {
    calendar.add(Calendar.SECOND, n);
    return this;
  }

  public DateTime addYears(int n)
  {
    calendar.add(Calendar.YEAR, n);
    return this;
  }

  public int compareTo(DateTime dt)
  {
    // Negative, zero or positive as this instant is before, equal to or after dt's.
    return getDate().compareTo(dt.getDate());
  }
}
