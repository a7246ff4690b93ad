/*
 * Implements a DATEDIFF function. evaluate takes a date-part name and two datetime strings, parses
 * both with Context3.parse, maps the lower-cased part name through a static alias table to a
 * numeric code, and returns endDate.differenceIn(startDate, unit) as a decimal string. Only day,
 * hour, minute, second and millisecond produce a result. Every other known part throws a
 * not-supported error, and an unknown part throws an invalid-part error. describe returns fixed
 * metadata markup naming the parameters and the integer output.
 */
package LanneTro;

import java.util.Hashtable;

public class DateDiffFunction3 extends FunctionBase implements FunctionDescriptor {
   /**
    * Part codes that serve as values in DATE_PART_CODES; the switch in evaluate uses the same
    * numbers as literals, so the two must change together.
    */
   private static final int YEAR_PART = 0;
   private static final int QUARTER_PART = 1;
   private static final int MONTH_PART = 2;
   private static final int DAY_OF_YEAR_PART = 3;
   private static final int DAY_PART = 4;
   private static final int WEEK_PART = 5;
   private static final int WEEKDAY_PART = 6;
   private static final int HOUR_PART = 7;
   private static final int MINUTE_PART = 8;
   private static final int SECOND_PART = 9;
   private static final int MILLISECOND_PART = 10;
   private static final int MICROSECOND_PART = 11;
   private static final int NANOSECOND_PART = 12;
   /**
    * Maps lower-cased aliases to part codes; it is filled once in the static initializer and
    * afterwards only read by evaluate.
    */
   private static Hashtable DATE_PART_CODES = new Hashtable();

   @Override
   public String describe() {
      return "<rsb:info title='DATEDIFF ( datepart , startdate , enddate )' desc='Returns the difference (a signed integer) of the specified time interval between the specified start date and end date.'><ns prefix=SqlDate         name=http://www.vendor.example/formatters/string /><input name='datepart' desc='The part of the date that is the time interval of the difference between the start date and end date. The valid values and abbreviations are day (dd, d), hour (hh), minute (mi, n), second (ss, s), and millisecond (ms).' req=true/><input name='startdate' desc='The datetime expression of the start date.' req=true/><input name='enddate' desc='The datetime expression of the end date.' req=true/><output desc='The difference (integer).' xs:type='int'/></rsb:info>";
   }

   @Override
   public String evaluate(String[] args) throws FunctionException {
      // Exactly three arguments are required, and the count is checked before any parsing.
      if (args.length != 3) {
         throw ErrorFactory2.create(StringUtil.nameOf(this), "You must set three parameters.", new Object[0]);
      } else {
         Context3 startDate;
         // Both dates are parsed before the part is looked up, so a bad date is reported even when
         // the part name is also invalid.
         try {
            startDate = Context3.parse(args[1]);
         } catch (Exception e) {
            throw ErrorFactory2.create(StringUtil.nameOf(this), "The value is not a valid datetime. Provided [{0}].", new Object[]{args[1]});
         }

         Context3 endDate;
         try {
            endDate = Context3.parse(args[2]);
         } catch (Exception e) {
            throw ErrorFactory2.create(StringUtil.nameOf(this), "The value is not a valid datetime. Provided [{0}].", new Object[]{args[2]});
         }

         // A null part becomes an empty string so toLowerCase is never called on null; it has no
         // table entry and ends in the default error. Lower-casing makes "DD" and "dd" equivalent.
         String part = args[0] == null ? "" : args[0].toLowerCase();
         // -1 marks a part missing from the table and selects the default branch.
         int part_type = -1;
         if (DATE_PART_CODES.containsKey(part)) {
            part_type = (Integer)DATE_PART_CODES.get(part);
         }

         switch (part_type) {
            case 0:
               throw ErrorFactory2.create("datediff", "Year is not yet supported.", new Object[0]);
            case 1:
               throw ErrorFactory2.create("datediff", "Quarter is not yet supported.", new Object[0]);
            case 2:
               throw ErrorFactory2.create("datediff", "Month is not yet supported.", new Object[0]);
            case 3:
               throw ErrorFactory2.create("datediff", "Dayofyear is not yet supported.", new Object[0]);
            // Day is unit 0 of differenceIn; string concatenation turns the numeric result into
            // the returned text.
            case 4:
               return "" + endDate.differenceIn(startDate, 0);
            case 5:
               throw ErrorFactory2.create("datediff", "Week is not yet supported.", new Object[0]);
            case 6:
               throw ErrorFactory2.create("datediff", "Weekday is not yet supported.", new Object[0]);
            // Hour, minute, second and millisecond map to units 1 to 4 in that order.
            case 7:
               return "" + endDate.differenceIn(startDate, 1);
            case 8:
               return "" + endDate.differenceIn(startDate, 2);
            case 9:
               return "" + endDate.differenceIn(startDate, 3);
            case 10:
               return "" + endDate.differenceIn(startDate, 4);
            case 11:
               throw ErrorFactory2.create("datediff", "Microsecond is not yet supported.", new Object[0]);
            case 12:
               throw ErrorFactory2.create("datediff", "Nanosecond is not yet supported.", new Object[0]);
            // Reached by any unmapped alias; the message echoes the lower-cased part.
            default:
               throw ErrorFactory2.create("DataException", "Invalid date part string [{0}].", new Object[]{part});
         }
      }
   }

   static {
      // Single letters are easy to mix up: "y" means day of year rather than year, "m" means
      // month, and minute uses "mi" or "n".
      DATE_PART_CODES.put("year", 0);
      DATE_PART_CODES.put("yy", 0);
      DATE_PART_CODES.put("yyyy", 0);
      DATE_PART_CODES.put("quarter", 1);
      DATE_PART_CODES.put("qq", 1);
      DATE_PART_CODES.put("q", 1);
      DATE_PART_CODES.put("month", 2);
      DATE_PART_CODES.put("mm", 2);
      DATE_PART_CODES.put("m", 2);
      DATE_PART_CODES.put("dayofyear", 3);
      DATE_PART_CODES.put("dy", 3);
      DATE_PART_CODES.put("y", 3);
      DATE_PART_CODES.put("day", 4);
      DATE_PART_CODES.put("dd", 4);
      DATE_PART_CODES.put("d", 4);
      DATE_PART_CODES.put("week", 5);
      DATE_PART_CODES.put("wk", 5);
      DATE_PART_CODES.put("ww", 5);
      DATE_PART_CODES.put("weekday", 6);
      DATE_PART_CODES.put("dw", 6);
      DATE_PART_CODES.put("hour", 7);
      DATE_PART_CODES.put("hh", 7);
      DATE_PART_CODES.put("minute", 8);
      DATE_PART_CODES.put("mi", 8);
      DATE_PART_CODES.put("n", 8);
      DATE_PART_CODES.put("second", 9);
      DATE_PART_CODES.put("ss", 9);
      DATE_PART_CODES.put("s", 9);
      DATE_PART_CODES.put("millisecond", 10);
      DATE_PART_CODES.put("ms", 10);
      DATE_PART_CODES.put("microsecond", 11);
      DATE_PART_CODES.put("mcs", 11);
      DATE_PART_CODES.put("nanosecond", 12);
      DATE_PART_CODES.put("ns", 12);
   }
}
