/*
 * Implements a three-argument DATEADD whose arguments are a date-part name, an amount and a date.
 * evaluate lowercases the part name and looks it up in a static alias table to get a code from 0
 * to 12. It then calls the matching add method on the Context3 converted from the date argument
 * and returns that Context3.
 */
package LanneTro;

import java.util.Hashtable;

public class DateAddFunction
    extends AbstractFunction {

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
  /**
   * Maps each lowercased alias to its part code. A single "y" maps to 3, day of year, not to year,
   * and "m" means month while minutes use "mi" or "n".
   */
  private static Hashtable partCodes = new Hashtable();

  static {
    DateAddFunction.partCodes.put("year", 0);
    DateAddFunction.partCodes.put("yy", 0);
    DateAddFunction.partCodes.put("yyyy", 0);
    DateAddFunction.partCodes.put("quarter", 1);
    DateAddFunction.partCodes.put("qq", 1);
    DateAddFunction.partCodes.put("q", 1);
    DateAddFunction.partCodes.put("month", 2);
    DateAddFunction.partCodes.put("mm", 2);
    DateAddFunction.partCodes.put("m", 2);
    DateAddFunction.partCodes.put("dayofyear", 3);
    DateAddFunction.partCodes.put("dy", 3);
    DateAddFunction.partCodes.put("y", 3);
    DateAddFunction.partCodes.put("day", 4);
    DateAddFunction.partCodes.put("dd", 4);
    DateAddFunction.partCodes.put("d", 4);
    DateAddFunction.partCodes.put("week", 5);
    DateAddFunction.partCodes.put("wk", 5);
    DateAddFunction.partCodes.put("ww", 5);
    DateAddFunction.partCodes.put("weekday", 6);
    DateAddFunction.partCodes.put("dw", 6);
    DateAddFunction.partCodes.put("hour", 7);
    DateAddFunction.partCodes.put("hh", 7);
    DateAddFunction.partCodes.put("minute", 8);
    DateAddFunction.partCodes.put("mi", 8);
    DateAddFunction.partCodes.put("n", 8);
    DateAddFunction.partCodes.put("second", 9);
    DateAddFunction.partCodes.put("ss", 9);
    DateAddFunction.partCodes.put("s", 9);
    DateAddFunction.partCodes.put("millisecond", 10);
    DateAddFunction.partCodes.put("ms", 10);
    DateAddFunction.partCodes.put("microsecond", 11);
    DateAddFunction.partCodes.put("mcs", 11);
    DateAddFunction.partCodes.put("nanosecond", 12);
    DateAddFunction.partCodes.put("ns", 12);
  }

  public DateAddFunction() {

    super("DATEADD", 93, 3, 3);
  }

  @Override
  public Object evaluate(Object[] args)
      throws
      Exception {

    checkArgCount(args);

    // A null date short-circuits to null before the other arguments are converted. The amount is
    // converted with 0 passed as its fallback.
    if (args[2] == null) {
      return null;
    }
    long defaultAmount = 0L;
    long amount = sharedRegistry.asLong(args[1], defaultAmount);
    Context3 dateTime = sharedRegistry.asDateTime(args[2], (Context3) null);

    // A null part name becomes "", which is not in the table, so it reaches the default branch and
    // raises an invalid date part error.
    String partName = args[0] == null ? "" : sharedRegistry.asString(args[0], "").toLowerCase();
    int part = -1;

    if (partCodes.containsKey(partName)) {
      part = ( (Integer) partCodes.get(partName)).intValue();
    }

    switch (part) {
      case 0:
        dateTime.addYears( (int) amount);

        break;
      // Quarters become months, so 2 quarters become addMonths(6). The cast applies before the
      // multiplication, so the product is computed in int.
      case 1:
        dateTime.addMonths( (int) amount * 3);

        break;
      case 2:
        dateTime.addMonths( (int) amount);

        break;
      // Day of year, day and weekday all add the same plain day count.
      case 3:
        dateTime.addDays( (int) amount);

        break;
      case 4:
        dateTime.addDays( (int) amount);

        break;
      case 5:
        dateTime.addDays(7 * (int) amount);

        break;
      case 6:
        dateTime.addDays( (int) amount);

        break;
      case 7:
        dateTime.addHours( (int) amount);

        break;
      case 8:
        dateTime.addMinutes( (int) amount);

        break;
      // Seconds and milliseconds keep the full long amount. Every other part truncates it to int
      // first, so amounts beyond the int range wrap.
      case 9:
        dateTime.addLongSeconds(amount);

        break;
      case 10:
        dateTime.addLongMilliseconds(amount);

        break;
      // Microsecond and nanosecond are recognised aliases but always raise an error.
      case 11:
        throw ErrorMessages.createError("Function", ErrorMessages.message("Microsecond is not yet supported."),
            new Object[0]);

      case 12:
        throw ErrorMessages.createError("Function", ErrorMessages.message("Nanosecond is not yet supported."),
            new Object[0]);

      default:
        throw ErrorMessages.createError("Function", ErrorMessages.format("Invalid date part string [{0}],", partName),
            new Object[0]);
    }

    return dateTime;
  }
}
