package GardeZa;

import java.util.Date;

/**
 * A date and time value of the engine: a CalendarDate whose factory methods give DateValue2.
 */
public class DateValue2 extends CalendarDate
{
    /**
     * Current time in the default zone.
     */
    public DateValue2()
    {
        super();
    }

    /**
     * ticks are 100 ns units counted from 0001-01-01, as in .NET DateTime.Ticks.
     */
    public DateValue2(long ticks)
    {
        super(ticks);
    }

    public DateValue2(Date date)
    {
        super(date);
    }

    public DateValue2(Date date, boolean utcTime)
    {
        super(date, utcTime);
    }

    /**
     * month is 1-based.
     */
    public DateValue2(int year, int month, int day)
    {
        super(year, month, day);
    }

    public DateValue2(int year, int month, int day, int h, int m, int s)
    {
        super(year, month, day, h, m, s);
    }

    public DateValue2(int year, int month, int day, int h, int m, int s, int millisecond)
    {
        super(year, month, day, h, m, s, millisecond);
    }

    public static DateValue2 now()
    {
        return new DateValue2();
    }

    /**
     * Parses with the built-in pattern list in Locale.US; the value keeps the parsed instant.
     */
    public static DateValue2 parse(String s) throws ApiException2
    {
        return new DateValue2(CalendarDate.parse(s).toDate());
    }

    public static DateValue2 parsePattern(String value, String pattern) throws ApiException2
    {
        return new DateValue2(CalendarDate.parsePattern(value, pattern).toDate());
    }

    public static DateValue2 parse(String value, String pattern) throws ApiException2 { return parsePattern(value, pattern); }

    /**
     * A copy whose fields read as UTC, as CalendarDate.toUtc; a value already in UTC is returned
     * as is.
     */
    @Override
    public DateValue2 toUtc()
    {
        CalendarDate utc = super.toUtc();
        return utc == this ? this : new DateValue2(utc.toDate(), true);
    }

    public void addMilliseconds(int value) { addMillis(value); }

    /** The fraction of the second, in milliseconds. */
    public int getFraction() { return getMillisecond(); }
}
