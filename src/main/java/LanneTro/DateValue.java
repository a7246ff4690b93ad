/*
 * Wraps a Calendar and parses date strings against a fixed list of patterns. Each pattern is tried
 * on its own, and every success is collected. A best match is then chosen from those: a pattern
 * ending in a literal Z whose length fits the string, or else the first pattern that parsed.
 * Instances can be moved forward with chainable add methods, and formatted in the default zone or
 * in GMT.
 */
package LanneTro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateValue {
  /**
   * Order matters: when no literal-Z pattern matches exactly by length, pickBestMatch falls back
   * to the earliest pattern in this list that parsed.
   */
  public static final String[] DATE_FORMATS = {
    "EEE, d MMM yy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yy HH:mm:ss Z",
    "d MMM yyyy HH:mm:ss Z", "MM/dd/yyyy HH:mm:ss", "EEEE, MMMM dd, yyyy h:mm:ss a",
    "yyyy'-'MM'-'dd'T'HH':'mm':'ss", "yyyy'-'MM'-'dd HH':'mm':'ss'Z'",
    "M/d/yyyy hh:mm:ss a", "M/d/yyyy hh:mm a", "EEEE, MMMM dd, yyyy h:mm:ss a",
    "EEEE, MMMM dd yyyy h:mm a", "yyMMddHHmmssZ", "yyyyMMddHHmmssZ", "yyyyMMddHHmmss'Z'",
    "yyMMddHHmmss'Z'", "yyMMddHHmmsszzzz", "yyyyMMddHHmmsszzzz", "yyyyMMddHHmmssSSSS",
    "dd-MMM-yyyy HH:mm:ss"
  };
  /**
   * A US locale keeps month and weekday names in English when parsing and formatting.
   */
  private static Locale usLocale = Locale.US;
  private Calendar calendar = null;
  
  static Date parseWithPattern(String pattern, String dateStr) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern, usLocale);
      // A literal 'Z' in the pattern carries no zone information, so the parser is pinned to GMT
      // to read such strings as UTC.
      if (pattern.endsWith("'Z'"))
        sdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
      // DateFormat.parse(String) can succeed without consuming the whole input, so several
      // patterns may accept the same string. Any failure becomes null, so the caller can try the
      // next pattern.
      return sdf.parse(dateStr);
    } catch (Exception e) {
      return null;
    } 
  }
  
  public static String formatNow(String pattern) {
    return (new DateValue()).format(pattern);
  }
  
  static Date parseDate(String dateStr) { return parseDateAny(dateStr, true); }
  
  static Date parseDateAny(String dateStr, boolean ex) { return parseDateWithPatterns(dateStr, DATE_FORMATS, ex); }
  
  /**
   * Walks the matches from last to first. For a pattern ending in 'Z' and a string ending in Z, it
   * strips both and compares lengths. For example, yyyyMMddHHmmss'Z' becomes 14 characters, which
   * equals a 15-character string minus its Z, so that date wins; yyMMddHHmmss'Z' (12 characters)
   * is skipped.
   */
  static Date pickBestMatch(Vector patternsFound, Vector datesFound, String strToParse) {
    if (patternsFound.size() == 0)
      return null; 
    for (int i = patternsFound.size() - 1; i >= 0; i--) {
      String pattern = (String)patternsFound.get(i);
      String str = strToParse;
      if (pattern.endsWith("'Z'") && str.endsWith("Z")) {
        String patternNoZ = pattern.substring(0, pattern.length() - 3);
        String strNoZ = str.substring(0, str.length() - 1);
        if (patternNoZ.length() == strNoZ.length())
          return (Date)datesFound.get(i); 
        continue;
      } 
    } 
    return (Date)datesFound.get(0);
  }
  
  /**
   * Any exception in the loop is swallowed, and both an empty match list and a failure end in
   * ConfigException 202.
   */
  static Date parseDateWithPatterns(String dateStr, String[] patterns, boolean throwIfCannotParse) {
    try {
      Vector patternsFound = new Vector();
      Vector datesFound = new Vector();
      Date latestDate = null;
      for (int i = 0; i < patterns.length; i++) {
        Date dateFound;
        if ((dateFound = parseWithPattern(patterns[i], dateStr)) != null) {
          patternsFound.add(patterns[i]);
          datesFound.add(dateFound);
        } 
      } 
      if ((latestDate = pickBestMatch(patternsFound, datesFound, dateStr)) != null)
        return latestDate; 
    } catch (Exception e) {}
    throw new ConfigException(202, "Date string is in an unknown format.");
  }
  
  static String formatDate(Date date, String fmt) {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(fmt, usLocale);
      return sdf.format(date);
    } catch (Exception e) {
      throw new ConfigException(202, "Could not understand date format string.");
    } 
  }
  
  public static DateValue ofNow() { return new DateValue(); }
  
  public DateValue() { this(new Date()); }
  
  public DateValue(Date d) {
    this.calendar = Calendar.getInstance();
    this.calendar.setTime(d);
  }
  
  public DateValue(String dateStr) { this(parseDate(dateStr)); }
  
  /**
   * The argument is read as milliseconds since the epoch; the calendar's own zone is restored
   * afterwards.
   */
  public DateValue(long time) {
    this.calendar = Calendar.getInstance();
    TimeZone tz = this.calendar.getTimeZone();
    this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    this.calendar.setTime(new Date(time));
    this.calendar.setTimeZone(tz);
  }
  
  @Override
  public String toString() { return format("MM/dd/yyyy HH:mm:ss"); }
  
  public String format(String fmt) { return formatDate(getDate(), fmt); }
  
  public Date getDate() { return this.calendar.getTime(); }
  
  /**
   * Epoch milliseconds do not depend on the calendar's zone, so this returns the same instant as
   * getDate().
   */
  public long getTimeMillisUtc() {
    Calendar c = (Calendar)this.calendar.clone();
    c.setTime(getDate());
    c.setTimeZone(TimeZone.getTimeZone("GMT"));
    return c.getTimeInMillis();
  }
  
  public String formatUtc(String patternStr) {
    Calendar c = (Calendar)this.calendar.clone();
    c.setTime(getDate());
    c.setTimeZone(TimeZone.getTimeZone("GMT"));
    SimpleDateFormat df = new SimpleDateFormat(patternStr, usLocale);
    // It is the formatter's GMT zone that makes the text come out in UTC.
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    return df.format(c.getTime());
  }
  
  public DateValue addMinutes(int mins) {
    // Field 12 is Calendar.MINUTE. This changes this instance in place and returns it for
    // chaining.
    this.calendar.add(12, mins);
    return this;
  }
  
  public DateValue addSeconds(int secs) {
    // Field 13 is Calendar.SECOND; this also changes the instance in place.
    this.calendar.add(13, secs);
    return this;
  }
  
  public int compareDate(DateValue otherDate) { return getDate().compareTo(otherDate.getDate()); }
}
