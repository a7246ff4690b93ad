/*
 * Implements a DATEPART-style formatter. invoke accepts two or three arguments and parses the date
 * with DateValue2, along with an optional first-day value. It then resolves the part name through
 * PART_NAMES and returns that part of the date as a decimal string. Unknown names and tzoffset
 * raise errors, and getInfo returns the markup describing the arguments.
 */
package GardeZa;

import java.util.Calendar;
import java.util.Hashtable;

public class DatePartFunction2
    implements Formatter2 {

  private static final int YEAR = 0;
  private static final int QUARTER = 1;
  private static final int MONTH = 2;
  private static final int DAY_OF_YEAR = 3;
  private static final int DAY = 4;
  private static final int WEEK = 5;
  private static final int WEEKDAY = 6;
  private static final int HOUR = 7;
  private static final int MINUTE = 8;
  private static final int SECOND = 9;
  private static final int MILLISECOND = 10;
  private static final int MICROSECOND = 11;
  private static final int NANOSECOND = 12;
  private static final int TZOFFSET = 13;
  private static final int ISO_WEEK = 14;

  /**
   * Keys are lower-case names and abbreviations, and invoke lower-cases its argument before
   * lookup, so matching ignores case; values are the boxed part constants above.
   */
  private static Hashtable PART_NAMES = new Hashtable();
  static {
    PART_NAMES.put("year", YEAR);
    PART_NAMES.put("yy", YEAR);
    PART_NAMES.put("yyyy", YEAR);
    PART_NAMES.put("quarter", QUARTER);
    PART_NAMES.put("qq", QUARTER);
    PART_NAMES.put("q", QUARTER);
    PART_NAMES.put("month", MONTH);
    PART_NAMES.put("mm", MONTH);
    PART_NAMES.put("m", MONTH);
    PART_NAMES.put("dayofyear", DAY_OF_YEAR);
    PART_NAMES.put("dy", DAY_OF_YEAR);
    PART_NAMES.put("y", DAY_OF_YEAR);
    PART_NAMES.put("day", DAY);
    PART_NAMES.put("dd", DAY);
    PART_NAMES.put("d", DAY);
    PART_NAMES.put("week", WEEK);
    PART_NAMES.put("wk", WEEK);
    PART_NAMES.put("ww", WEEK);
    PART_NAMES.put("weekday", WEEKDAY);
    PART_NAMES.put("dw", WEEKDAY);
    PART_NAMES.put("hour", HOUR);
    PART_NAMES.put("hh", HOUR);
    PART_NAMES.put("minute", MINUTE);
    PART_NAMES.put("mi", MINUTE);
    PART_NAMES.put("n", MINUTE);
    PART_NAMES.put("second", SECOND);
    PART_NAMES.put("ss", SECOND);
    PART_NAMES.put("s", SECOND);
    PART_NAMES.put("millisecond", MILLISECOND);
    PART_NAMES.put("ms", MILLISECOND);
    PART_NAMES.put("microsecond", MICROSECOND);
    PART_NAMES.put("mcs", MICROSECOND);
    PART_NAMES.put("nanosecond", NANOSECOND);
    PART_NAMES.put("ns", NANOSECOND);
    PART_NAMES.put("tzoffset", TZOFFSET);
    PART_NAMES.put("tz", TZOFFSET);
    PART_NAMES.put("iso_week", ISO_WEEK);
    PART_NAMES.put("isowk", ISO_WEEK);
    PART_NAMES.put("isoww", ISO_WEEK);
  }

  @Override
  public String getInfo() {
    return "<rsb:info title='DATEPART(datepart, date [,datefirst])' desc='Returns a character string that represents the specified date part of the specified date.'>" +
        "<ns prefix=SqlDate         " +
               "name=http://www.vendor.example/formatters/string />" +
      "<input name='datepart' desc='The part of the date to return. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), millisecond (ms), microsecond (mcs), nanosecond (ns), TZoffset (tz), and ISO_WEEK (isowk,isoww).' req=true/>" +
      "<input name='date' desc='The datetime string.' req=true/>" +
      "<input name='datefirst' desc='The optional datetime string.' />" +
      "<output desc='The string that represents the specified date part of the specified date.'/>" +
    "</rsb:info>";
  }

  @Override
  public String invoke(String[] args) throws ApiException2 {
    // Arity is checked first and the part name only for null or empty. Its validity is checked
    // after the date and datefirst, so a bad date is reported before an unknown part.
    if (args.length < 2) {
      throw ErrorFactory.create(StringUtil.nameOf(this),
                                       "You must set at least two parameters.", new Object[0]);
    }
    else if (args.length > 3) {
      throw ErrorFactory.create(StringUtil.nameOf(this),
                                       "You can set at most three parameters.", new Object[0]);
    }

    int part = -1;
    if (args[0] == null || args[0].length() <= 0) {
      throw ErrorFactory.create(StringUtil.nameOf(this),
                                       "The date part cannot be null.", new Object[0]);
    }

    // A missing, null or empty third argument leaves datefirst at 7.
    String datefirstArg = "";
    if (args.length > 2) {
      datefirstArg = args[2];
    }

    DateValue2 date = null;
    try {
      // Any parse failure is reported as the same invalid date-time error.
      date = DateValue2.parse(args[1]);
    }
    catch (Exception ex) {
      throw ErrorFactory.create(StringUtil.nameOf(this),
                                       "Invalid date-time string.", new Object[0]);
    }

    int datefirst = 7;
    boolean valid = true;
    try {
      if (datefirstArg != null && datefirstArg.length() > 0) {
        datefirst = Integer.parseInt(datefirstArg);
      }
      // A non-number and a number outside 1 to 7 both lead to the same error below.
      valid = datefirst >= 1 && datefirst <= 7;
    }
    catch (Exception ex) {
      valid = false;
    }
    if (!valid) {
      throw ErrorFactory.create(StringUtil.nameOf(this),
                                       "The datefirst parameter must be an integer from 1 to 7.", new Object[0]);
    }
    // Turns datefirst into a Calendar day constant: 1 becomes 2 (Calendar.MONDAY), 6 becomes 7
    // (Calendar.SATURDAY) and 7 becomes 1 (Calendar.SUNDAY); WEEK and WEEKDAY use this value.
    datefirst = (datefirst % 7) + 1;

    if (PART_NAMES.containsKey(args[0].toLowerCase())) {
      part = ( (Integer) PART_NAMES.get(args[0].toLowerCase())).intValue();
    }

    // part is still -1 when the name is not in the table, which falls to the default error.
    switch (part) {
      case YEAR:
        return date.getYear() + "";
      case QUARTER:
        int month = date.getMonth();
        // Integer division groups months in threes: month 5 gives (5 - 1) / 3 + 1 = 2, and month
        // 12 gives 4.
        int quarter = (month - 1) / 3 + 1;
        return quarter + "";
      case MONTH:
        return date.getMonth() + "";
      case DAY_OF_YEAR:
        return date.getDayOfYear() + "";
      case DAY:
        return date.getDay() + "";
      case WEEK:
      // ISO_WEEK uses Calendar's week-of-year with weeks starting on Monday and at least four
      // days in the first week; WEEK uses the chosen first day.
      case ISO_WEEK:
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(part == ISO_WEEK ? Calendar.MONDAY : datefirst);
        if (part == ISO_WEEK) {
          c.setMinimalDaysInFirstWeek(4);
        } else {
          c.setMinimalDaysInFirstWeek(1);
        }
        c.setTime(date.toDate());
        int week = c.get(Calendar.WEEK_OF_YEAR);
        // For WEEK, a late-December date that Calendar counts as week 1 of the next year is
        // reported as one past the week seven days earlier, for example 53 instead of 1; ISO_WEEK
        // keeps Calendar's value.
        if (part == WEEK && week == 1 && c.get(Calendar.MONTH) == Calendar.DECEMBER) {
          c.add(Calendar.DAY_OF_MONTH, -7);
          week = c.get(Calendar.WEEK_OF_YEAR) + 1;
        }
        return week + "";
      case WEEKDAY:
        // Rebases the weekday so datefirst counts as 1: weekday 3 with datefirst 2 gives 2, and
        // weekday 1 with datefirst 2 gives 1 - 2 + 8 = 7; inputs in 1 to 7 stay in 1 to 7.
        int weekday = date.getDayOfWeek() + 1;
        if (weekday >= datefirst) {
          return (weekday - datefirst + 1) + "";
        }
        else {
          return (weekday - datefirst + 8) + "";
        }
      case HOUR:
        return date.getHour() + "";
      case MINUTE:
        return date.getMinute() + "";
      case SECOND:
        return date.getSecond() + "";
      case MILLISECOND:
        return date.getMillisecond() + "";
      case MICROSECOND:
        return date.format("ffffff");
      case NANOSECOND:
        return date.format("fffffff00");
      case TZOFFSET:
        // tzoffset is a recognised name but always raises this error.
        throw ErrorFactory.create(StringUtil.nameOf(this),
                                         "TZoffset is not yet supported.", new Object[0]);
      default:
        throw new XmlWriterException(ErrorFactory.
                                         message("Invalid date-part string."));
    }
  }
}
