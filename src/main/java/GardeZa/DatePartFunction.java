/*
 * Evaluates a DATEPART-style call: the first argument names a date part, the second holds the
 * date, and an optional third sets datefirst from 1 to 7, with 7 as the default. The part name is
 * lowercased and mapped through PART_CODES to a code; the switch then returns that part as a
 * string. A null or empty part name, a bad datefirst, an unknown part name or tzoffset raises a
 * Function error, while an empty date returns null.
 */
package GardeZa;

import java.util.Calendar;
import java.util.Hashtable;

public class DatePartFunction extends Function3 {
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
  private static final int TZ_OFFSET = 13;
  private static final int ISO_WEEK = 14;
  /**
   * Maps lowercase aliases to part codes; the lookup lowercases the name first, so "YYYY" and
   * "yyyy" give the same code.
   */
  private static Hashtable PART_CODES = new Hashtable();

  static {
    PART_CODES.put("year", YEAR);
    PART_CODES.put("yy", YEAR);
    PART_CODES.put("yyyy", YEAR);
    PART_CODES.put("quarter", QUARTER);
    PART_CODES.put("qq", QUARTER);
    PART_CODES.put("q", QUARTER);
    PART_CODES.put("month", MONTH);
    PART_CODES.put("mm", MONTH);
    PART_CODES.put("m", MONTH);
    PART_CODES.put("dayofyear", DAY_OF_YEAR);
    PART_CODES.put("dy", DAY_OF_YEAR);
    PART_CODES.put("y", DAY_OF_YEAR);
    PART_CODES.put("day", DAY);
    PART_CODES.put("dd", DAY);
    PART_CODES.put("d", DAY);
    PART_CODES.put("week", WEEK);
    PART_CODES.put("wk", WEEK);
    PART_CODES.put("ww", WEEK);
    PART_CODES.put("weekday", WEEKDAY);
    PART_CODES.put("dw", WEEKDAY);
    PART_CODES.put("hour", HOUR);
    PART_CODES.put("hh", HOUR);
    PART_CODES.put("minute", MINUTE);
    PART_CODES.put("mi", MINUTE);
    PART_CODES.put("n", MINUTE);
    PART_CODES.put("second", SECOND);
    PART_CODES.put("ss", SECOND);
    PART_CODES.put("s", SECOND);
    PART_CODES.put("millisecond", MILLISECOND);
    PART_CODES.put("ms", MILLISECOND);
    PART_CODES.put("microsecond", MICROSECOND);
    PART_CODES.put("mcs", MICROSECOND);
    PART_CODES.put("nanosecond", NANOSECOND);
    PART_CODES.put("ns", NANOSECOND);
    PART_CODES.put("tzoffset", TZ_OFFSET);
    PART_CODES.put("tz", TZ_OFFSET);
    PART_CODES.put("iso_week", ISO_WEEK);
    PART_CODES.put("isowk", ISO_WEEK);
    PART_CODES.put("isoww", ISO_WEEK);
  }

  public DatePartFunction() {
    super("DATEPART", 12, 2, 3);
  }

  @Override
  public Object evaluate(final Object[] args) throws Exception {
    checkArgs(args);
    // The part name is checked before the date, so a missing name fails even when the date is also
    // missing.
    if (args[0] == null || Convert.toText(args[0], (String) null).length() == 0) {
      throw ErrorMessages.error("Function", ErrorMessages.message("The date part cannot be null."), new Object[0]);
    }
    final String part = Convert.toText(args[1], (String) null);
    // An empty or null date yields null rather than an error.
    if (TextUtil.isNullOrEmpty(part)) {
      return null;
    }
    String strDF = "";
    final String partName = Convert.toText(args[0], (String) null).toLowerCase();
    if (args.length > 2) {
      strDF = Convert.toText(args[2], (String) null);
    }
    final CalendarDate d = Convert.toDate((Object) part, (CalendarDate) null);
    boolean isValidDF = false;
    int datefirst = 7;
    try {
      if (strDF != null && strDF.length() > 0) {
        // A non-numeric value such as "x" throws here and lands in the catch block, which marks it
        // invalid.
        datefirst = Integer.parseInt(strDF);
      }
      // Values outside 1..7, such as 0 or 8, are rejected just like unparsable ones.
      isValidDF = (datefirst >= 1 && datefirst <= 7);
    } catch (final Exception ignore) {
      isValidDF = false;
    }
    if (!isValidDF) {
      throw ErrorMessages.error("Function", ErrorMessages.message("The datefirst parameter must be an integer from 1 to 7."), new Object[0]);
    }
    // Converts datefirst to a Calendar day constant: 7 gives 1 (Calendar.SUNDAY), 1 gives 2
    // (MONDAY) and 6 gives 7 (SATURDAY).
    final int firstDay = (datefirst % 7) + 1;
    // Names not found in the map keep -1, which no case matches, so they reach the final error.
    int partCode = -1;
    if (PART_CODES.containsKey(partName)) {
      partCode = ((Integer) PART_CODES.get(partName)).intValue();
    }
    switch (partCode) {
      case YEAR:
        return "" + d.getYear();
      case QUARTER:
        // Months 1-3 give quarter 1; month 8 gives (7/3)+1 = 3.
        return "" + (((d.getMonth() - 1) / 3) + 1);
      case MONTH:
        return "" + d.getMonth();
      case DAY_OF_YEAR:
        return "" + d.getDayOfYear();
      case DAY:
        return "" + d.getDay();
      case WEEK: {
        final Calendar c = Calendar.getInstance();
        // The week starts on firstDay, and a first week of one day means the week holding January
        // 1 is always week 1.
        c.setFirstDayOfWeek(firstDay);
        c.setMinimalDaysInFirstWeek(1);
        c.setTime(d.toDate());
        int week = c.get(Calendar.WEEK_OF_YEAR);
        // Calendar counts late-December days that fall in the week containing the next January 1
        // as week 1. Stepping back seven days and adding one gives the following number instead,
        // for example 53 rather than 1.
        if (week == 1 && c.get(Calendar.MONTH) == Calendar.DECEMBER) {
          c.add(Calendar.DAY_OF_MONTH, -7);
          week = c.get(Calendar.WEEK_OF_YEAR) + 1;
        }
        return "" + week;
      }
      case WEEKDAY: {
        // The +1 puts the day on the same 1..7 scale as firstDay. With firstDay 2, day 3 gives
        // 3-2+1 = 2, and day 1 wraps to 1-2+8 = 7.
        final int dayOfWeek = d.getDayOfWeek() + 1;
        if (dayOfWeek >= firstDay) {
          return "" + (dayOfWeek - firstDay + 1);
        } else {
          return "" + (dayOfWeek - firstDay + 8);
        }
      }
      case HOUR:
        return "" + d.getHour();
      case MINUTE:
        return "" + d.getMinute();
      case SECOND:
        return "" + d.getSecond();
      case MILLISECOND:
        return "" + d.getMillisecond();
      case MICROSECOND:
        // Unlike the numeric parts built by concatenation, these two return whatever text d.format
        // produces for the pattern.
        return d.format("ffffff");
      case NANOSECOND:
        return d.format("fffffff00");
      case TZ_OFFSET:
        // tzoffset and tz are recognised names but always raise this error.
        throw ErrorMessages.error("Function", ErrorMessages.message("TZoffset is not yet supported."), new Object[0]);
      // Uses a fixed Monday start and a first week of at least four days, ignoring the datefirst
      // setting.
      case ISO_WEEK: {
        final Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        c.setTime(d.toDate());
        return "" + c.get(Calendar.WEEK_OF_YEAR);
      }
    }
    // Reached only for part names missing from PART_CODES.
    throw ErrorMessages.error("Function", ErrorMessages.message("Invalid date-part string."), new Object[0]);
  }
}
