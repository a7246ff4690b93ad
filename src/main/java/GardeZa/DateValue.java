/*
 * Wraps a GregorianCalendar in the default time zone to give a date-time value that uses 1-based
 * months, can be parsed strictly from a pattern and can be formatted back to text. Constructors
 * and getters translate between the 1-based months callers use and the calendar's 0-based months.
 * addDays changes the wrapped calendar in place, so the value is mutable.
 */
package GardeZa;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateValue {
    /**
     * The only state; every getter, addDays and format2 work on this calendar.
     */
    private GregorianCalendar calendar = null;
    
    public DateValue() {
        calendar = new GregorianCalendar();
    }
    
    public DateValue(int year, int month, int day) {
        // Month 1 becomes calendar month 0; hour, minute, second and millisecond start at zero.
        calendar = new GregorianCalendar(year, month - 1, day);
    }
    
    public DateValue(int year, int month, int day, int hour, int minute, int second) {
        calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
    }
    
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String DEFAULT_FORMAT = DATETIME_FORMAT;

    public static DateValue parse(String value) throws ApiException2 {
        throw new ApiException2("parse", "TODO: Doesn't implementation in Java version.");
    }

    public static DateValue parseWithFormat(String value, String format) throws Exception {
        DateValue result = null;
        if (format == null || format.length() <= 0) {
            throw new Exception("Error parsing Date value with no format.");
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Strict parsing rejects out-of-range fields, so day 30 of February fails instead of
            // rolling into March.
            sdf.setLenient(false);

            // The result is rebuilt field by field, so milliseconds from the parsed text are
            // dropped.
            Date date = sdf.parse(value);
            // Date stores years from 1900 and zero-based months
            result = new DateValue(date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
        } catch(Exception e) {
            // Any failure, including a null value, becomes a plain Exception that names the value;
            // the original cause is not attached.
            throw new Exception("Error parsing Date value [" + value + "].");
        }

        return result;
    }


    public static DateValue now() {
        DateValue result = new DateValue();
        
        return result;
    }
    
    public String toDateTimeString() {
        return format2(DATETIME_FORMAT);
    }
    
    public String toDateString() {
        return format2(DATE_FORMAT);
    }
    
    public int getYear() {
        return calendar.get(GregorianCalendar.YEAR);
    }
    
    public int getMonth() {
        return calendar.get(GregorianCalendar.MONTH) + 1;
    }
    
    public int getDay() {
        return calendar.get(GregorianCalendar.DAY_OF_MONTH);
    }
    
    public int getHour() {
        return calendar.get(GregorianCalendar.HOUR_OF_DAY);
    }
    
    public int getMinute() {
        return calendar.get(GregorianCalendar.MINUTE);
    }
    
    public int getSecond() {
        return calendar.get(GregorianCalendar.SECOND);
    }

    public int getMillisecond() {
        // Zero for values built from fields; now() keeps the current milliseconds.
        return calendar.get(GregorianCalendar.MILLISECOND);
    }

    /**
     * 0 for Sunday through 6 for Saturday.
     */
    public int getDayOfWeek() {
        // Calendar numbers Sunday as 1, so subtracting one gives Sunday 0 and Saturday 6.
        return calendar.get(GregorianCalendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Carries into month and year.
     */
    public void addDays(int days) {
        calendar.add(GregorianCalendar.DAY_OF_YEAR, days);
    }
    
    public String format2(String formatString) {
        // A null or empty pattern falls back to the date-time pattern; a new formatter per call
        // avoids sharing SimpleDateFormat state.
        if (formatString == null || formatString.length() <= 0) {
            formatString = DEFAULT_FORMAT;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(formatString);

        return sdf.format(calendar.getTime());
    }
}
