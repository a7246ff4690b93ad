/*
 * Parses date strings by trying a fixed list of patterns and keeping one result, and wraps a
 * Calendar for formatting, GMT conversion and simple arithmetic. Static parsing runs each pattern
 * through parseWithFormat, collects the ones that succeed and lets pickBestMatch choose among
 * them. Each instance holds one mutable calendar, which the add methods change in place.
 */
package LanneTro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateHelper2 {

  /**
   * Order matters: when no literal-Z pattern wins on length, pickBestMatch returns the result of
   * the earliest pattern here that parsed.
   */
  public static final String DATE_FORMATS[] = {
    "EEE, d MMM yy HH:mm:ss Z",
    "EEE, d MMM yyyy HH:mm:ss Z",
    "d MMM yy HH:mm:ss Z",
    "d MMM yyyy HH:mm:ss Z",
    "MM/dd/yyyy HH:mm:ss",
    "EEEE, MMMM dd, yyyy h:mm:ss a",
    "yyyy'-'MM'-'dd'T'HH':'mm':'ss",  // ISO8601 date string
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

  private static Locale LOCALE = Locale.US;

  private Calendar calendar = null;

  /**
   * Returns null rather than throwing when the pattern is bad or the text does not parse.
   * DateFormat.parse may stop before the end of the text, so several patterns can succeed on the
   * same string.
   */
  static Date parseWithFormat(String format, String date) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(format, LOCALE);
      // A pattern ending in a quoted Z has no zone field, so its text is read as GMT.
      if (format.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      return sdf.parse(date);
    } catch (Exception e) {
    }
    return null;
  }

  static String formatDate(Date date, String format) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(format, LOCALE);
      return sdf.format(date);
    } catch (Exception e) {
      throw new SshException(202, "Could not understand date format string.");
    }
  }

  public static String formatNow(String format) {
    return new DateHelper2().format(format);
  }

  static Date parseAny(String s) {
    return parseAny(s, true);
  }

  static Date parseAny(String s, boolean multiResults) {
    return parseWithAnyFormat(s, DATE_FORMATS, multiResults);
  }

  // Here, we need to pick the date format to which the date most closely matches.
  static Date pickBestMatch(Vector formats, Vector results, String src) {

    // Scans the successful patterns from last to first and takes the first literal-Z pattern whose
    // length without the quoted Z equals the source length without its trailing Z. For a
    // 13-character source ending in Z, yyMMddHHmmss'Z' gives 15 - 3 = 12 and the source gives 13 -
    // 1 = 12, so that pattern wins. With no such pattern, the first success is returned.
    if (formats.size() == 0) return null;

    // For now, do very simple string length comparison.
    for (int i = formats.size() - 1; i >= 0; i--) {
      String format = (String)formats.get(i);
      String src2 = src;
      if (format.endsWith("'Z'") && src2.endsWith("Z")) {
        String format2 = format.substring(0, format.length() - 3);
        String src3 = src2.substring(0, src2.length() - 1);
        if (format2.length() == src3.length()) return (Date)results.get(i);
      }
    }

    return (Date)results.get(0);
  }

  /**
   * Any exception, and a null pick when no pattern parsed, both end in the same error 202.
   */
  static Date parseWithAnyFormat(String date, String formats[], boolean multiResults) {
    try {
      Vector formatsprocessed = new Vector();
      Vector results = new Vector();
      for (int i = 0; i < formats.length; i++) {
        Date result = parseWithFormat(formats[i], date);
        if (result != null) {
          formatsprocessed.add(formats[i]);
          results.add(result);
        }
      }
      Date ret = pickBestMatch(formatsprocessed, results, date);
      if (ret != null) return ret;
    } catch (Exception e) {
    }
    throw new SshException(202, "Date string is in an unknown format.");
  }

  // ---- INSTANCE FIELDS & METHODS ----

  public static DateHelper2 now() {
    return new DateHelper2();
  }

  public DateHelper2() {
    this(new Date());
  }

  public DateHelper2(Date value) {
    calendar = Calendar.getInstance();
    calendar.setTime(value);
  }

  public DateHelper2(String date2) {
    this(parseAny(date2));
  }

  /**
   * The milliseconds are set while the calendar is in GMT and the calendar's own zone is then
   * restored, so the instant is kept and fields read later use the default zone.
   */
  public DateHelper2(long time) {
    calendar = Calendar.getInstance();
    TimeZone tz = calendar.getTimeZone();
    calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    calendar.setTime(new Date(time));
    calendar.setTimeZone(tz);
  }

  @Override
  public String toString() {
    return format("MM/dd/yyyy HH:mm:ss");
  }

  public String format(String format) {
    return formatDate(getTime(), format);
  }

  public Date getTime() {
    return calendar.getTime();
  }

  public long toGmtMillis() {
    // Works on a clone so this object's calendar keeps its zone.
    Calendar c = (Calendar) calendar.clone();
    c.setTime(getTime());
    c.setTimeZone(TimeZone.getTimeZone("GMT"));
    return c.getTimeInMillis();
  }

  public String formatGmt(String format) {
    Calendar c = (Calendar) calendar.clone();
    c.setTime(getTime());
    c.setTimeZone(TimeZone.getTimeZone("GMT"));
    SimpleDateFormat sdf = new SimpleDateFormat(format, LOCALE);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.format(c.getTime());
  }

  public int getYear() {
    return calendar.get(Calendar.YEAR);
  }

  /**
   * Changes this object and returns it so calls can be chained; addSeconds does the same through
   * Calendar.add.
   */
  public DateHelper2 addMillis(long ms) {
    calendar.setTimeInMillis(calendar.getTimeInMillis() + ms);
    return this;
  }

  public DateHelper2 addSeconds(int seconds) {
    calendar.add(Calendar.SECOND, seconds);
    return this;
  }

  public int compareTo(DateHelper2 other) {
    return this.getTime().compareTo(other.getTime());
  }

}
