/*
 * Wraps a Calendar instant with US-locale formatting, parsing and field access. Static helpers
 * parse free-form text by trying every pattern in KNOWN_FORMATS, keeping each pattern that yields
 * a date and then picking one of them; failures surface as ServiceException code 202. Instances
 * are built from the current time, a Date, parsed text or epoch milliseconds. The add methods
 * change the calendar in place and return this for chaining.
 */
package LanneTro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateTime {
   public static final String DEFAULT_FORMAT = "MM/dd/yyyy HH:mm:ss";
   public static final String RFC822_SHORT_FORMAT = "EEE, d MMM yy HH:mm:ss Z";
   public static final String RFC822_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
   public static final String RFC822_SHORT_YEAR4_FORMAT = "d MMM yy HH:mm:ss Z";
   public static final String RFC822_YEAR4_FORMAT = "d MMM yyyy HH:mm:ss Z";
   public static final String DASHED_DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";
   public static final String COMPACT_MILLIS_FORMAT = "yyyyMMddHHmmssSSSS";
   public static final String ISO_MILLIS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
   public static final String[] KNOWN_FORMATS = new String[]{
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
      "dd-MMM-yyyy HH:mm:ss"};
   private static Locale DEFAULT_LOCALE = Locale.US;
   private static final int MILLIS_PER_HOUR = 3600000;
   private Calendar calendar = null;

   static Date parseWithFormat(String format, String text) {
      try {
         // Patterns ending in a literal 'Z' read the text as GMT. A bad pattern or unparsable text
         // returns null instead of throwing. Because parse need not consume the whole text,
         // several patterns can match one string, which is why the matches are ranked afterwards.
         SimpleDateFormat dateFormat = new SimpleDateFormat(format, DEFAULT_LOCALE);
         if (format.endsWith("'Z'")) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
         }

         return dateFormat.parse(text);
      } catch (Exception e) {
         return null;
      }
   }

   public static String currentDateString() {
      return formatNow("MM/dd/yyyy HH:mm:ss");
   }

   public static String formatNow(String format) {
      return (new DateTime()).format(format);
   }

   static Date parseDate(String text) {
      return parseDateAnyFormat(text, true);
   }

   static Date parseDateAnyFormat(String text, boolean option) {
      return parseDateWithFormats(text, KNOWN_FORMATS, option);
   }

   // Prefers the last matching format whose literal 'Z' lines up with a trailing Z in the text.
   static Date pickBestMatch(Vector formats, Vector dates, String text) {
      if (formats.size() == 0) {
         return null;
      } else {
         for(int index = formats.size() - 1; index >= 0; --index) {
            String format = (String)formats.get(index);
            String value = text;
            if (format.endsWith("'Z'") && text.endsWith("Z")) {
               format = format.substring(0, format.length() - 3);
               value = text.substring(0, text.length() - 1);
               if (format.length() == value.length()) {
                  return (Date)dates.get(index);
               }
            }
         }

         return (Date)dates.get(0);
      }
   }

   static Date parseDateWithFormats(String text, String[] formats, boolean option) {
      try {
         Vector matchedFormats = new Vector();
         Vector matchedDates = new Vector();
         Object unused = null;

         for(int index = 0; index < formats.length; ++index) {
            Date parsed;
            if ((parsed = parseWithFormat(formats[index], text)) != null) {
               matchedFormats.add(formats[index]);
               matchedDates.add(parsed);
            }
         }

         // When no pattern matches, including when text is null, control ends at the
         // ServiceException below.
         Date best = pickBestMatch(matchedFormats, matchedDates, text);
         if (best != null) {
            return best;
         }
      } catch (Exception e) {
      }

      throw new ServiceException(202, "Date string is in an unknown format.");
   }

   static String formatDate(Date date, String format) {
      try {
         // A bad pattern or a null date is reported as ServiceException 202 rather than as the
         // underlying exception.
         return (new SimpleDateFormat(format, DEFAULT_LOCALE)).format(date);
      } catch (Exception e) {
         throw new ServiceException(202, "Could not understand date format string.");
      }
   }

   static String parseDateSkippingComment(String text) throws ServiceException {
      // Codes 40 and 41 are '(' and ')'. The first parenthesised part is cut out only when ')'
      // comes after '(', so "A (B) C" becomes "A  C"; the remainder is parsed and then rendered in
      // DEFAULT_FORMAT.
      int open = text.indexOf(40);
      int close = text.indexOf(41);
      String stripped = text;
      if (open > -1) {
         stripped = text;
         if (close > open) {
            stripped = text.substring(0, open) + text.substring(close + 1);
         }
      }

      return formatDate(parseDate(stripped), "MM/dd/yyyy HH:mm:ss");
   }

   public static String currentRfc822Date() {
      return formatNow("EEE, d MMM yyyy HH:mm:ss Z");
   }

   public static String formatCurrentAs(String format) {
      return formatNow(format);
   }

   public static int localOffsetHours(Date date) {
      int daylight = 0;
      Calendar now = Calendar.getInstance();
      // Field 15 is the zone's raw offset in milliseconds, taken from the default zone rather than
      // from this object's calendar. Integer division truncates, so an offset of 5.5 hours counts
      // as 5. One hour is added when the given date, or the current time when date is null, falls
      // in daylight time.
      int hours = now.get(15) / 3600000;
      TimeZone zone = now.getTimeZone();
      Date when = date;
      if (date == null) {
         when = new Date();
      }

      if (zone.inDaylightTime(when)) {
         daylight = 1;
      }

      return hours + daylight;
   }

   public static DateTime now() {
      return new DateTime();
   }

   public DateTime() {
      this(new Date());
   }

   public DateTime(Date date) {
      this.calendar = Calendar.getInstance();
      this.calendar.setTime(date);
   }

   public DateTime(String text) {
      this(parseDate(text));
   }

   /**
    * The instant is millis after the epoch, and the calendar ends up back in its original zone.
    */
   public DateTime(long millis) {
      this.calendar = Calendar.getInstance();
      TimeZone zone = this.calendar.getTimeZone();
      this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
      this.calendar.setTime(new Date(millis));
      this.calendar.setTimeZone(zone);
   }

   @Override
   public String toString() {
      return this.format("MM/dd/yyyy HH:mm:ss");
   }

   public String format(String format) {
      return formatDate(this.getDate(), format);
   }

   public Date getDate() {
      return this.calendar.getTime();
   }

   public long getUtcMillis() {
      Calendar utc;
      (utc = (Calendar)this.calendar.clone()).setTime(this.getDate());
      // Only the clone's zone changes, so this object's calendar keeps its own zone; the result is
      // the same epoch milliseconds as getDate.
      utc.setTimeZone(TimeZone.getTimeZone("GMT"));
      return utc.getTimeInMillis();
   }

   public String formatUtc(String format) {
      Calendar utc;
      (utc = (Calendar)this.calendar.clone()).setTime(this.getDate());
      utc.setTimeZone(TimeZone.getTimeZone("GMT"));
      SimpleDateFormat dateFormat;
      (dateFormat = new SimpleDateFormat(format, DEFAULT_LOCALE)).setTimeZone(TimeZone.getTimeZone("GMT"));
      return dateFormat.format(utc.getTime());
   }

   public int getTimezoneOffset() {
      return localOffsetHours(this.getDate());
   }

   public String getTimezoneString() {
      String empty = "";
      int offset = this.getTimezoneOffset();
      String digits;
      if (offset > 0) {
         digits = empty + offset;
      } else {
         digits = empty + -offset;
      }

      // Examples: -5 gives "-05:00", -11 gives "-11:00", 0 gives "+00:00" and 9 gives "+09:00";
      // every branch ends in ":00".
      if (offset <= -10) {
         return "-" + digits + ":00";
      } else if (offset < 0) {
         return "-0" + digits + ":00";
      } else if (offset < 10) {
         return "+0" + digits + ":00";
      } else {
         return "+" + digits + ":00";
      }
   }

   public int getDayOfMonth() {
      return this.calendar.get(5);
   }

   public int getDayOfWeek() {
      return this.calendar.get(7);
   }

   public int getDayOfYear() {
      return this.calendar.get(6);
   }

   public int getHour12() {
      // Field 10 gives the 12-hour value from 0 to 11, so noon returns 0.
      return this.calendar.get(10);
   }

   public int getHourOfDay() {
      return this.calendar.get(11);
   }

   public int getMillisecond() {
      return this.calendar.get(14);
   }

   public int getMinute() {
      return this.calendar.get(12);
   }

   public int getMonth() {
      // Calendar months count from 0, so January returns 0.
      return this.calendar.get(2);
   }

   public int getSecond() {
      return this.calendar.get(13);
   }

   public int getYear() {
      return this.calendar.get(1);
   }

   public DateTime addDays(int days) {
      // Field 6 is day of year; Calendar.add carries overflow into the year, so adding 1 on the
      // last day of a year moves into the next year.
      this.calendar.add(6, days);
      return this;
   }

   public DateTime addHours(int hours) {
      // Field 10 is the 12-hour field, but add still moves the instant by whole hours and carries
      // into the day.
      this.calendar.add(10, hours);
      return this;
   }

   public DateTime addMillis(long millis) {
      this.calendar.setTimeInMillis(this.calendar.getTimeInMillis() + millis);
      return this;
   }

   public DateTime addMinutes(int minutes) {
      this.calendar.add(12, minutes);
      return this;
   }

   public DateTime addMonths(int months) {
      this.calendar.add(2, months);
      return this;
   }

   public DateTime addSeconds(int seconds) {
      this.calendar.add(13, seconds);
      return this;
   }

   public DateTime addYears(int years) {
      this.calendar.add(1, years);
      return this;
   }

   public int compareTo(DateTime other) {
      return this.getDate().compareTo(other.getDate());
   }
}
