/*
 * Holds one instant, either as a java.util.Date or as a GregorianCalendar. It parses, formats,
 * does date arithmetic and field access, and converts between epoch milliseconds, 100-nanosecond
 * ticks, file ticks, Unix seconds and a JSON "Date(...)" form. The parsing overloads funnel into
 * pattern-list parsers and into the heuristic parseAnyInLocale. The pattern-list parsers try each
 * ';'-separated pattern or keyword in turn. parseAnyInLocale tries a length-keyed cache, the
 * locale short date, integer file ticks, the parsePatterns list and the platform DateFormat
 * styles. Successful pattern matches are stored in the static lengthPatterns table under the
 * input's length, so a later input of the same length tries that pattern first. Formatting maps
 * letter names to shared preset or fixed formats and translates other patterns; zone names go
 * through resolveZone, which falls back to lazily loaded tables of names such as "Eastern Standard
 * Time".
 */
package GardeZa;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Instances are mutable: the add methods change the held calendar in place. toUtc, toLocal,
 * shiftOffset and convertToZone return a separate object, except where toUtc, toLocal or
 * convertToZone hand back this unchanged.
 */
public class CalendarDate
{
    /**
     * Null while the value lives only in originalDate; ensureCalendar builds it in the default
     * zone on first use. The tick, year-month-day and no-argument constructors create it at once.
     */
    private GregorianCalendar calendar = null;
    /**
     * Set only by the Date constructors. ensureCalendar moves it into calendar and nulls it; until
     * then toDate and formatting read it directly, so they see the very Date passed in.
     */
    private Date originalDate = null;
    /**
     * Marks a value that toUtc has already shifted by the default zone's offset. Only
     * CalendarDate(Date, boolean) sets it. toUtc and convertToZone then return this, toLocal
     * shifts the value back, and getTicks adds the offset again before converting.
     */
    private boolean isUtc = false;

    /**
     * Interval codes accepted by diff; any other value makes diff throw.
     */
    public static final int DAYS = 0;
    public static final int HOURS = 1;
    public static final int MINUTES = 2;
    public static final int SECONDS = 3;
    public static final int MILLISECONDS = 4;
    /**
     * Used by toString and by formatWithZone when the pattern is empty. Through translatePattern
     * the trailing zzz becomes ZZZ, so the output ends in an offset such as +0700, which
     * formatWithZone rewrites to +07:00.
     */
    private static String defaultPattern = "yyyy-MM-dd'T'HH:mm:sszzz";
    /**
     * Indexes into presetFormats. Slots 0 to 15 hold date-time formats ordered by date style, then
     * time style, each running SHORT, MEDIUM, LONG, FULL, so slot = 4 × date row + time row: slot
     * 12 is FULL date (row 3) with SHORT time (row 0). Slots 16 to 19 are date-only and 20 to 23
     * time-only, in the same style order.
     */
    private static final int formatIndex0 = 0; // "g", General short
    private static final int formatIndex1 = 1; // "G", General long
    private static final int formatIndex2 = 2;
    private static final int formatIndex3 = 3;
    private static final int formatIndex4 = 4;
    private static final int formatIndex5 = 5;
    private static final int formatIndex6 = 6;
    private static final int formatIndex7 = 7;
    private static final int formatIndex8 = 8;
    private static final int formatIndex9 = 9;
    private static final int formatIndex10 = 10;
    private static final int formatIndex11 = 11;
    private static final int formatIndex12 = 12; // "f", Full short
    private static final int formatIndex13 = 13; // "F", Full long
    private static final int formatIndex14 = 14;
    private static final int formatIndex15 = 15;
    private static final int formatIndex16 = 16; // "d", Short date
    private static final int formatIndex17 = 17;
    private static final int formatIndex18 = 18;
    private static final int formatIndex19 = 19; // "D", Long date
    private static final int formatIndex20 = 20; // "t", Short time
    private static final int formatIndex21 = 21; // "T", Long time
    private static final int formatIndex22 = 22;
    private static final int formatIndex23 = 23;

    /**
     * Appended to numbers to turn them into strings, and used as the monitor in initPresetFormats.
     * lock below refers to this same object, so zone-table loading and preset setup wait on one
     * monitor.
     */
    private static final String EMPTY = "";
    /**
     * Filled once by initPresetFormats and then shared by every instance and thread. It is
     * volatile, so a thread that sees the field non-null also sees the filled array.
     */
    private static volatile DateFormat[] presetFormats = null;
    /**
     * Reused whenever parsing assumes UTC or a format must print in UTC. parsePatternWithLocale
     * and parseAnyOfPatternsChecked compare a format's zone with it to undo a GMT zone left behind
     * by an earlier call.
     */
    private static TimeZone gmtZone = TimeZone.getTimeZone("GMT");


    /**
     * Memo for translatePattern, keyed by the untranslated pattern; clearCache does not empty it.
     */
    private static HashMap patternCache = new HashMap();
    /**
     * One SimpleDateFormat per instance, pointed at each new pattern by patternFormat(). Its time
     * zone persists between calls, which is why the parse methods set or reset the zone every time
     * they take it.
     */
    private SimpleDateFormat patternFormat = null;
    /**
     * Short date format built on the first call to localeDateFormat; the locale of that first call
     * stays in force for later calls on the same instance.
     */
    private SimpleDateFormat localeFormat = null;


    /**
     * Monitor for loadZoneTables; it is the same object as EMPTY.
     */
    private static String lock = EMPTY;
    /**
     * Zone ID to standard-time name, filled by loadZoneTables and read by javaToWindowsId;
     * Hashtable methods are synchronized individually.
     */
    private static Hashtable<String, String> javaToWindowsZones = new Hashtable();
    /**
     * Standard-time name to one chosen zone ID, read by windowsToJavaId and, through it, by
     * resolveZone.
     */
    private static Hashtable<String, String> windowsToJavaZones = new Hashtable();
    /**
     * Alternative spellings mapped to keys of windowsToJavaZones; windowsToJavaId applies one
     * lookup here before the main lookup.
     */
    private static Hashtable<String, String> windowsZoneAliases = new Hashtable();

    /**
     * Fallback patterns that parseAnyInLocale tries one by one through parsePatternFlags with the
     * US locale, returning the first that consumes the whole input. Order therefore matters: an
     * earlier entry that fully matches hides every later one. Entries without a date part, such as
     * HH:mm:ss, take the date from SimpleDateFormat's parse defaults.
     */
    protected static final String[] parsePatterns = new String[]{
            "yyyy-MM-dd'T'HH:mm:sszzz",
            "EEE, dd MMM yyyy HH:mm:ss.SSSSSSS ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss.SSSSSS ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss.SSSSS ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss.SSSS ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss.SSS ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss.SS ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss.S ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss.S ZZZ",
            "EEE, dd MMM yyyy HH:mm:ss.S ZZ",
            "EEE, dd MMM yyyy HH:mm:ss ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss ZZZ",
            "EEE, dd MMM yyyy HH:mm:ss ZZ",
            "EEE, dd MMM yy HH:mm:ss.SSSSSSS ZZZZ",
            "EEE, dd MMM yy HH:mm:ss.SSSSSS ZZZZ",
            "EEE, dd MMM yy HH:mm:ss.SSSSS ZZZZ",
            "EEE, dd MMM yy HH:mm:ss.SSSS ZZZZ",
            "EEE, dd MMM yy HH:mm:ss.SSS ZZZZ",
            "EEE, dd MMM yy HH:mm:ss.SSS ZZZ",
            "EEE, dd MMM yy HH:mm:ss.SSS ZZ",
            "EEE, dd MMM yy HH:mm:ss.SS ZZZZ",
            "EEE, dd MMM yy HH:mm:ss.S ZZZZ",
            "EEE, dd MMM yy HH:mm:ss ZZZZ",
            "EEE, dd MMM yy HH:mm:ss ZZZ",
            "EEE, dd MMM yy HH:mm:ss ZZ",
            "EEE, d MMM yyyy HH:mm:ss.SSSSSSS ZZZZ",
            "EEE, d MMM yyyy HH:mm:ss.SSSSSS ZZZZ",
            "EEE, d MMM yyyy HH:mm:ss.SSSSS ZZZZ",
            "EEE, d MMM yyyy HH:mm:ss.SSSS ZZZZ",
            "EEE, d MMM yyyy HH:mm:ss.SSS ZZZZ",
            "EEE, d MMM yyyy HH:mm:ss.SSS ZZZ",
            "EEE, d MMM yyyy HH:mm:ss.SSS ZZ",
            "EEE, d MMM yyyy HH:mm:ss.SS ZZZZ",
            "EEE, d MMM yyyy HH:mm:ss.S ZZZZ",
            "EEE, d MMM yyyy HH:mm:ss ZZZZ",
            "EEE, d MMM yyyy HH:mm:ss ZZZ",
            "EEE, d MMM yyyy HH:mm:ss ZZ",
            "EEE, d MMM yy HH:mm:ss.SSSSSSS ZZZZ",
            "EEE, d MMM yy HH:mm:ss.SSSSSS ZZZZ",
            "EEE, d MMM yy HH:mm:ss.SSSSS ZZZZ",
            "EEE, d MMM yy HH:mm:ss.SSSS ZZZZ",
            "EEE, d MMM yy HH:mm:ss.SSS ZZZZ",
            "EEE, d MMM yy HH:mm:ss.SSS ZZZ",
            "EEE, d MMM yy HH:mm:ss.SSS ZZ",
            "EEE, d MMM yy HH:mm:ss.SS ZZZZ",
            "EEE, d MMM yy HH:mm:ss.S ZZZZ",
            "EEE, d MMM yy HH:mm:ss ZZZZ",
            "EEE, d MMM yy HH:mm:ss ZZZ",
            "EEE, d MMM yy HH:mm:ss ZZ",
            "EEE dd MMM yyyy HH:mm:ss ZZZZ",
            "EEE dd MMM yyyy HH:mm:ss ZZZ",
            "EEE dd MMM yyyy HH:mm:ss ZZ",
            "EEE dd MMM yyyy HH:mm:ss Z",
            "EEE dd MMM yyyy HH:mm:ss",
            "EEE, dd MMM yy HH:mm ZZZZ",
            "EEE, dd MMM yy HH:mm ZZZ",
            "EEE, dd MMM yy HH:mm ZZ",
            "EEE, dd MMM yy HH:mm Z",
            "EEE, dd MMM yy HH:mm:ss ZZZZ",
            "EEE, dd MMM yy HH:mm:ss ZZZ",
            "EEE, dd MMM yy HH:mm:ss ZZ",
            "EEE, dd MMM yy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss ZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss ZZZ",
            "EEE, dd MMM yyyy HH:mm:ss ZZ",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yy HH:mm:ss ZZZ",
            "EEE, dd MMM yy HH:mm:ss ZZ",
            "EEE, dd MMM yy HH:mm:ss Z",
            "EEE, dd MMM yy HH:mm:ss",
            "EEE, MMM dd yy HH:mm:ss ZZZ",
            "EEE, MMM dd yy HH:mm:ss ZZ",
            "EEE, MMM dd yy HH:mm:ss Z",
            "EEE, MMM dd yy HH:mm:ss",
            "dd MMM yy HH:mm:ss ZZZ",
            "dd MMM yy HH:mm:ss ZZ",
            "dd MMM yy HH:mm:ss Z",
            "dd MMM yy HH:mm ZZZZ",
            "dd MMM yy HH:mm ZZZ",
            "dd MMM yy HH:mm ZZ",
            "dd MMM yy HH:mm Z",
            "dd MMM yyyy HH:mm:ss ZZZZ",
            "dd MMM yyyy HH:mm:ss ZZZ",
            "dd MMM yyyy HH:mm:ss ZZ",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm ZZZZ",
            "dd MMM yyyy HH:mm ZZZ",
            "dd MMM yyyy HH:mm ZZ",
            "dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss ZZZZ",
            "yyyy-MM-dd'T'HH:mm:ss ZZZ",
            "yyyy-MM-dd'T'HH:mm:ss ZZ",
            "yyyy-MM-dd'T'HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZZZZ",
            "yyyy-MM-dd'T'HH:mm:ssZZZ",
            "yyyy-MM-dd'T'HH:mm:ssZZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HHmmss.SSSZZZZ",
            "yyyy-MM-dd'T'HHmmss.SSSZZZ",
            "yyyy-MM-dd'T'HHmmss.SSSZZ",
            "yyyy-MM-dd'T'HHmmss.SSSZ",
            "yyyy-MM-dd'T'HHmmss.SSS",
            "yyyy-MM-dd'T'HH:mmZZZZ",
            "yyyy-MM-dd'T'HH:mmZZZ",
            "yyyy-MM-dd'T'HH:mmZZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd hh:mm:ss.SSS a",
            "yyyy-MM-dd hh:mm:ss a",
            "MM/dd/yy hh:mm:ss.SSS a",
            "MM/dd/yy HH:mm:ss.SSS a",
            "MM/dd/yy HH:mm:ss a",
            "MM/dd/yy hh:mm:ss a",
            "MM/dd/yy HH:mm:ss.SSS",
            "MM/dd/yy HH:mm:ss",
            "MM/dd/yy HH:mm",
            "MM/dd/yy",
            "MM/dd/yyyy hh:mm:ss.SSS a",
            "MM/dd/yyyy hh:mm:ss a",
            "MM/dd/yyyy HH:mm:ss.SSS a",
            "MM/dd/yyyy HH:mm:ss a",
            "MM/dd/yyyy HH:mm:ss.SSS",
            "MM/dd/yyyy HH:mm:ss",
            "MM/dd/yyyy HH:mm",
            "MM/dd/yyyy",
            "MMM dd, yyyy",
            "MMM dd yyyy",
            "MMM dd HH:mm",
            "yyyy-MM-dd HH:mm:ss ZZZZ",
            "yyyy-MM-dd HH:mm:ss ZZZ",
            "yyyy-MM-dd HH:mm:ss ZZ",
            "yyyy-MM-dd HH:mm:ss Z",
            "yyyy-MM-dd HH:mm:ssZZZZ",
            "yyyy-MM-dd HH:mm:ssZZZ",
            "yyyy-MM-dd HH:mm:ssZZ",
            "yyyy-MM-dd HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss.SSSZZZZ",
            "yyyy-MM-dd HH:mm:ss.SSSZZZ",
            "yyyy-MM-dd HH:mm:ss.SSSZZ",
            "yyyy-MM-dd HH:mm:ss.SSSZ",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HHmmss.SSSZZZZ",
            "yyyy-MM-dd HHmmss.SSSZZZ",
            "yyyy-MM-dd HHmmss.SSSZZ",
            "yyyy-MM-dd HHmmss.SSSZ",
            "yyyy-MM-dd HHmmss.SSS",
            "yyyy-MM-dd HH:mmZZZZ",
            "yyyy-MM-dd HH:mmZZZ",
            "yyyy-MM-dd HH:mmZZ",
            "yyyy-MM-dd HH:mmZ",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss ZZZ",
            "yyyy/MM/dd HH:mm:ssZZZ",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd'T'HH:mm:ss ZZZ",
            "yyyy/MM/dd'T'HH:mm:ssZZZ",
            "yyyy/MM/dd'T'HH:mm:ss",
            "yyyy/MM/dd",
            "MM-dd-yy HH:mm:ss a",
            "MM-dd-yy HH:mm:ss",
            "MM-dd-yy HH:mm",
            "MM-dd-yy",
            "MM-dd-yyyy hh:mm:ss a",
            "MM-dd-yyyy HH:mm:ss a",
            "MM-dd-yyyy HH:mm:ss",
            "MM-dd-yyyy HH:mm",
            "MM-dd-yyyy",
            "d-MMM-yy",
            "HH:mm:ss",
            "EEE MMM d HH:mm:ss ZZZ yyyy",
    };


    /**
     * Static map from input length (a boxed int) to the last pattern that parsed an input of that
     * length in full. It is shared by all instances and threads, read first by parseAnyInLocale
     * and emptied only by clearCache. Example: after "2012-05-25" parses with yyyy-MM-dd, the next
     * ten-character input tries yyyy-MM-dd first.
     */
    protected static Hashtable lengthPatterns = new Hashtable();


    /**
     * Gives each thread its own Calendar for buildMillis, which clears and refills it on every
     * call, so each thread writes only its own fields.
     */
    private static final ThreadLocal<Calendar> threadCalendar = new ThreadLocal<Calendar>();


    /**
     * Current instant in the default zone.
     */
    public CalendarDate()
    {
        calendar = new GregorianCalendar();
    }

    /**
     * Reads ticks on the ticksToMillis scale, 10,000 per millisecond, not as epoch milliseconds;
     * sub-millisecond digits are dropped.
     */
    public CalendarDate(long ticks)
    {
        this(ticks, false);
    }

    /**
     * isFileTimeFormat picks the conversion: file ticks go through filetimeToMillis, other ticks
     * through ticksToMillis. Both divide by 10,000 and differ only in the constant they subtract.
     */
    public CalendarDate(long ticks, boolean isFileTimeFormat)
    {
        calendar = new GregorianCalendar();
        if (isFileTimeFormat)
            calendar.setTimeInMillis(filetimeToMillis(ticks));
        else
            calendar.setTimeInMillis(ticksToMillis(ticks));
    }

    /**
     * With utcTime true the instant moves earlier by the default zone's raw offset and, if the
     * moved instant is in daylight time, by the DST saving too. Example: at default +01:00 with a
     * one-hour summer saving, a summer value moves back 3,600,000 ms and then another 3,600,000
     * ms. With utcTime false the instant is kept and the calendar's zone becomes GMT, so its
     * fields read as UTC.
     */
    public CalendarDate(long ticks, boolean isFileTimeFormat, boolean utcTime)
    {
        this(ticks, isFileTimeFormat);
        if (utcTime) {
            calendar.setTimeZone(TimeZone.getDefault());
            addMillis(-1 * TimeZone.getDefault().getRawOffset());
            // The daylight test runs on the instant already moved by the raw offset, not on the
            // original one.
            if (calendar.getTimeZone().inDaylightTime(calendar.getTime()))
                addMillis(-1 * TimeZone.getDefault().getDSTSavings());
        }
        else
            calendar.setTimeZone(gmtZone);
    }

    /**
     * Keeps only the Date; calendar stays null until ensureCalendar needs it.
     */
    public CalendarDate(Date date)
    {
        originalDate = date;
    }

    /**
     * utcTime marks the value as already shifted by toUtc; the instant itself is not changed here.
     */
    public CalendarDate(Date date, boolean utcTime)
    {
        this(date);
        isUtc = utcTime;
    }

    /**
     * month is 1-based while GregorianCalendar wants 0-based, so (2011, 3, 6) becomes month index
     * 2, March 6, in the default zone.
     */
    public CalendarDate(int year, int month, int day)
    {
        calendar = new GregorianCalendar(year, month - 1, day);
    }

    public CalendarDate(int year, int month, int day, int h, int m, int s)
    {
        calendar = new GregorianCalendar(year, month - 1, day, h, m, s);
    }

    /**
     * The millisecond is set after construction because this GregorianCalendar constructor takes
     * no millisecond argument.
     */
    public CalendarDate(int year, int month, int day, int h, int m, int s,
            int millisecond)
    {
        calendar = new GregorianCalendar(year, month - 1, day, h, m, s);
        calendar.set(Calendar.MILLISECOND, millisecond);
    }

    /**
     * Turns the era-relative year into a signed one: 1 BC gives 1 - 1 = 0, 2 BC gives -1, and AD
     * years pass through unchanged. setCalendarFields reverses this.
     */
    private static int signedYear(Calendar cal)
    {
        int year = cal.get(Calendar.YEAR);
        int era = cal.get(Calendar.ERA);
        if (era == GregorianCalendar.BC) year = 1 - year;
        return year;
    }

    /**
     * Lazily creates this thread's Calendar with the default zone and locale in force at that
     * moment; an existing one does not follow later changes to those defaults.
     */
    private static Calendar getThreadCalendar()
    {
        Calendar cal = threadCalendar.get();
        // The first call on a thread creates and stores the Calendar; later calls on that thread
        // return the same object.
        if (cal == null) {
            cal = Calendar.getInstance();
            threadCalendar.set(cal);
        }
        return cal;
    }

    /**
     * Writes a signed year and a 1-based month into cal, matching signedYear. Fields are only set
     * here; the time is computed when the caller reads it.
     */
    private static void setCalendarFields(Calendar cal, int year, int month, int day,
            int hour, int minute, int second, int millisecond)
    {
        // Years 0 and below are stored as BC with the count 1 - year, so 0 becomes 1 BC and -5
        // becomes 6 BC.
        if (year <= 0)
        {
            cal.set(Calendar.ERA, GregorianCalendar.BC);
            cal.set(Calendar.YEAR, 1 - year);
        }
        else
        {
            cal.set(Calendar.ERA, GregorianCalendar.AD);
            cal.set(Calendar.YEAR, year);
        }
        // Calendar months are 0-based, so 1-based month 3 is stored as 2.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millisecond);
    }

    /**
     * Builds epoch milliseconds from wall-clock fields, read in the thread calendar's zone, which
     * is the default zone at the time that calendar was made.
     */
    private static long buildMillis(int year, int month, int day, int hour, int minute, int second, int millisecond)
    {
        Calendar cal = getThreadCalendar();
        // Clearing first removes every field left from the previous use on this thread; otherwise
        // a field the setter does not touch could carry over into the result.
        cal.clear();
        setCalendarFields(cal, year, month, day, hour, minute, second, millisecond);
        Date d = cal.getTime();
        return d.getTime();
    }

    /**
     * Keeps the calendar date of date as seen in outCal's zone and returns midnight of that date
     * in the thread calendar's zone. Example: outCal in UTC, instant 2020-01-01T23:00Z and default
     * zone +02:00 give the fields 2020-01-01, and midnight there is 2019-12-31T22:00Z.
     */
    public static java.sql.Date toSqlDate(Date date, Calendar outCal)
    {
        // Works on a clone so the caller's calendar keeps its own time.
        Calendar cal = (Calendar)outCal.clone();
        cal.setTimeInMillis(date.getTime());
        // Only the date fields cross over; hour, minute, second and millisecond are forced to 0.
        long millis = buildMillis(
                signedYear(cal),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                0,
                0,
                0,
                0);
        return new java.sql.Date(millis);
    }

    /**
     * Same field transfer as toSqlDate but with the time of day kept, so the wall time seen in
     * outCal's zone becomes the same wall time in the default zone.
     */
    public static Timestamp toSqlTimestamp(Timestamp date, Calendar outCal)
    {
        Calendar cal = (Calendar)outCal.clone();
        cal.setTimeInMillis(date.getTime());
        long millis = buildMillis(
                signedYear(cal),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND));
        Timestamp result = new Timestamp(millis);
        // buildMillis carries only whole milliseconds, so the nanosecond part is copied back from
        // the input.
        result.setNanos(date.getNanos());
        return result;
    }

    /**
     * Heuristic parse with the US locale; text without a zone is read as local.
     */
    public static CalendarDate parse(String s) throws ApiException2 {
        return parseAssumingUtc(s, false);
    }

    /**
     * cultureSensitive only chooses the locale here: the default locale when true, US otherwise.
     */
    public static CalendarDate parseWithLocaleOption(String s, boolean utcResult, boolean cultureSensitive) throws ApiException2 {
        return parseInLocale(s, utcResult, cultureSensitive ? Locale.getDefault(): Locale.US);
    }

    /**
     * assumeUtc reads text without a zone as UTC; the locale is fixed to US.
     */
    public static CalendarDate parseAssumingUtc(String s, boolean assumeUtc) throws ApiException2 {
        return parseInLocale(s, assumeUtc, Locale.US);
    }

    /**
     * Parses through a fresh instance, so its per-instance formats start unset and take this
     * locale when first built.
     */
    public static CalendarDate parseInLocale(String s, boolean assumeUtc, java.util.Locale locale) throws ApiException2 {
        CalendarDate var = new CalendarDate();
        return var.parseAnyInLocale(s, assumeUtc, locale);
    }

    /**
     * Defaults down the chain: no forced UTC, translated patterns, US locale, strict errors and
     * strictUnix false.
     */
    public static CalendarDate parsePattern(String value, String pattern) throws ApiException2 {
        return parsePatternUtc(value, pattern, false);
    }

    public static CalendarDate parsePatternUtc(String value, String pattern, boolean utcResult) throws ApiException2 {
        return parsePatternLocale(value, pattern, utcResult, true, Locale.US);
    }

    public static CalendarDate parsePatternLocale(String value, String pattern, boolean utcResult, boolean cultureSensitive, java.util.Locale locale) throws ApiException2 {
        return parsePatternStrict(value, pattern, utcResult, cultureSensitive, true, locale);
    }

    public static CalendarDate parsePatternStrict(String value, String pattern, boolean utcResult, boolean cultureSensitive, boolean strictFormatting, java.util.Locale locale) throws ApiException2 {
        return parsePatternChecked(value, pattern, utcResult, cultureSensitive, strictFormatting, locale, false);
    }

    /**
     * Tries each ';'-separated entry of pattern in order and returns the first full match. The
     * keywords UNIX, UNIXMILIS, TICKS and FILETICKS read the text as a number, ODATA reads a
     * "Date(...)" string, and any other entry is a date pattern parsed by a new non-lenient
     * SimpleDateFormat. When nothing matches, or pattern is empty, the heuristic parseAssumingUtc
     * runs with the US locale, whatever locale was passed.
     */
    public static CalendarDate parsePatternChecked(String value, String pattern, boolean utcResult, boolean cultureSensitive, boolean strictFormatting, java.util.Locale locale, boolean strictUnix) throws ApiException2 {
        // Length of the raw input, taken before normalizeFraction can shorten it, so the cache key
        // matches the way parseAnyInLocale looks it up.
        int vLen = value.length();

        CalendarDate result = null;
        if (!StringUtil.isNullOrEmpty(pattern)) {
            String[] patterns = StringUtil.split(pattern, true, ';');

            for (int i = 0; i < patterns.length; i++) {
                XmlWriterException err = null;
                try {
                    String p = patterns[i];

                    // Trims the text, cuts a fraction of seconds to three digits and rewrites a
                    // trailing offset. The rewritten value is kept for all later entries and for
                    // the final fallback.
                    value = normalizeFraction(value);

                    // Numeric keywords: the text must be numeric, optionally after one leading +
                    // or - sign. ODATA is handled in the last branch, and only when the text
                    // contains "Date(".
                    if (p.equals("UNIX") || p.equals("UNIXMILIS") || p.equals("TICKS") || p.equals("FILETICKS")) {
                        boolean valid = StringUtil.isNumeric(value, true);
                        if (!valid && (value.length() > 1) && ((value.indexOf('-') == 0) || (value.indexOf('+') == 0)))
                            valid = StringUtil.isNumeric(value.substring(1), true);
                        if (!valid) {
                            // continue goes to the next entry and skips the strict-throw check at
                            // the end of this iteration, so this error is not thrown even for the
                            // last entry.
                            err = new XmlWriterException("Error parsing Date value [" + value + "].");
                            continue;
                        }

                        // The number is used only when it differs from the 0.5 passed as the
                        // second argument. The cast then drops any fraction, so 1338000000.9
                        // counts as 1338000000.
                        double dbl = StringUtil.toDouble(value, .5);
                        // Each keyword applies only inside its range: UNIX below 10,000,000,000,
                        // UNIXMILIS below 10,000,000,000,000, TICKS above 500,000,000,000,000,000,
                        // FILETICKS between 50,000,000,000,000,000 and 200,000,000,000,000,000.
                        // Negative numbers pass the checks that have only an upper bound. A number
                        // outside its range leaves result null with no error and the loop goes on.
                        // !strictUnix becomes fromUnixMillis' assumeLocal, so by default the
                        // instant is kept and shown in the default zone.
                        if (dbl != .5)
                            if ((p.equals("UNIX")) && ((long)dbl < 10000000000L))
                                return fromUnixSeconds((long)dbl, !strictUnix);
                            else if ((p.equals("UNIXMILIS")) && ((long)dbl < 10000000000000L))
                                return fromUnixMillis((long)dbl, !strictUnix);
                            else if ((p.equals("TICKS")) && ((long)dbl > 500000000000000000L))
                                return new CalendarDate((long)dbl);
                            else if ((p.equals("FILETICKS")) && ((long)dbl > 50000000000000000L) && ((long)dbl < 200000000000000000L))
                                return new CalendarDate((long)dbl, true);
                    } else if (!(p.equals("ODATA"))) {
                        // translatePattern rewrites the alternative letters (f, F, z, Z, ddd,
                        // dddd, t, g) outside quotes into SimpleDateFormat letters; the pattern
                        // cached below is the translated one.
                        if (cultureSensitive)
                            p = translatePattern(p);

                        ParsePosition pp = new ParsePosition(0);

                        // A new format for each entry, so settings made here do not reach other
                        // calls. It is non-lenient, so an out-of-range field such as month 13
                        // fails instead of rolling over.
                        SimpleDateFormat format = new SimpleDateFormat(p, locale);
                        format.setLenient(false);

                        // GMT applies only to text without its own zone; a zone in the text
                        // overrides the format's zone.
                        if (utcResult) {
                            format.setTimeZone(gmtZone);
                        }

                        // parse returns null on failure instead of throwing; the position check
                        // below is what rejects it.
                        result = new CalendarDate(format.parse(value, pp));
                        // The whole input must be consumed: "2012-05-25x" with yyyy-MM-dd stops at
                        // index 10 of 11 and is rejected.
                        if (value.length() != pp.getIndex()) {
                            result =  null;
                            // Without strictFormatting a mismatch records no error, so the loop
                            // and the fallback run silently.
                            err = strictFormatting ? new XmlWriterException("Error parsing Date value [" + value + "].") : null;
                        }

                        if (result != null) {
                            // Remembers the translated pattern under the raw length; break then
                            // skips the remaining entries and the fallback.
                            cachePattern(vLen, p);
                            break;
                        }
                    } else if (!StringUtil.isNullOrEmpty(value) && value.indexOf("Date(") > -1)
                        return parseJsonDate(value);
                } catch (Exception e) {
                    // Any exception, such as the IllegalArgumentException SimpleDateFormat raises
                    // for an invalid pattern letter, becomes a parse error for this entry.
                    err = new XmlWriterException("Error parsing Date value [" + value + "].");
                }

                // Only the last entry's error can be thrown; errors from earlier entries are
                // dropped when the next iteration begins.
                if (strictFormatting && err != null && i + 1 == patterns.length)
                    throw err;
            }
        }

        // Fallback heuristic: US locale, with utcResult as the UTC assumption.
        if (result == null)
            return parseAssumingUtc(value, utcResult);

        return result;
    }



    /**
     * Instance form of the heuristic parse: US locale, and text without a zone is read as local.
     */
    public CalendarDate parseAny(String s) throws ApiException2
    {
        return parseAnyUtc(s, false);
    }

    /**
     * cultureSensitive picks the default locale when true and US otherwise.
     */
    public CalendarDate parseAnyLocaleOption(String s, boolean assumeUtc, boolean cultureSensitive) throws ApiException2
    {
        return parseAnyInLocale(s, assumeUtc, cultureSensitive ? Locale.getDefault(): Locale.US);
    }

    public CalendarDate parseAnyUtc(String s, boolean assumeUtc) throws ApiException2
    {
        return parseAnyInLocale(s, assumeUtc, Locale.US);
    }

    /**
     * Heuristic parse in a fixed order: the pattern cached for this input length, the instance's
     * short date format, a positive integer read as file ticks, each parsePatterns entry, then
     * every DateFormat date-time style pair, date-only style and time-only style in the default
     * locale. The first of the cache, integer, list and style steps to consume the whole input
     * returns its result. The short-date step only records its pattern in the cache.
     */
    public CalendarDate parseAnyInLocale(String s, boolean assumeUtc, java.util.Locale locale) throws ApiException2
    {
        int vLen = s.length();

        // An empty string is rejected before any parsing.
        if (StringUtil.isNullOrEmpty(s))
            throw new XmlWriterException("The date value is null or empty");

        CalendarDate result = null;
        java.text.ParsePosition pp;

        // Example: if a ten-character input last parsed with yyyy-MM-dd, "2012-05-25" tries that
        // pattern first. cultureSensitive is false because cached patterns are already translated.
        String pattern = (String)lengthPatterns.get(s.length());
        if (!StringUtil.isNullOrEmpty(pattern))
        {
            try
            {
                // A cached pattern that fails is ignored and the full search follows.
                return parsePatternWithLocale(s, pattern, assumeUtc, false, locale);
            }
            catch (Exception e)
            {
            }
        }

        // One ParsePosition serves the short-date step and, reset each time, the style loops.
        pp = new java.text.ParsePosition(0);
        try
        {
            // localeDateFormat returns the instance's cached format, so the GMT zone set below
            // stays on it for later calls on this instance.
            DateFormat format = localeDateFormat(locale);

            if (assumeUtc)
                format.setTimeZone(gmtZone);

            // A full match here only records its pattern in the length cache; the search carries
            // on with the later steps.
            result = new CalendarDate(format.parse(s, pp));
            if (s.length() != pp.getIndex())
                result = null;
            else
                cachePattern(vLen, ((SimpleDateFormat)format).toPattern());
        }
        catch (Exception e)
        {
        }

        try
        {
            // Digit-only text is read as file ticks when positive. 0, negatives and text that
            // toLong cannot convert (the -1 default) fall through to the patterns.
            if (StringUtil.isInteger(s))
            {
                long ticks = StringUtil.toLong(s, -1L);
                if (ticks > 0L)
                    return new CalendarDate(ticks, true);
            }
        }
        catch (Exception e)
        {
        }

        for (int i = 0; i < parsePatterns.length; i++)
            try
            {
                // parsePatternFlags throws on any mismatch, and the empty catch turns that into
                // trying the next pattern. It uses this instance's patternFormat with the US
                // locale.
                return parsePatternFlags(s, parsePatterns[i], assumeUtc, false);
            }
            catch (Exception e)
            {
            }

        // DateFormat style constants run from FULL = 0 to SHORT = 3, so counting down tries SHORT
        // first and FULL last, 16 date-time pairs in all. These use the default locale, not the
        // locale argument.
        for (int a = 3; a >= 0; a--)
            for (int b = 3; b >= 0; b--)
            {
                DateFormat format = DateFormat.getDateTimeInstance(a, b);
                // The same ParsePosition is reused, so its index is reset before each attempt.
                pp.setIndex(0);

                if (assumeUtc)
                    format.setTimeZone(gmtZone);

                // The object is built even when parse returns null; it is kept only if the whole
                // input was consumed.
                CalendarDate dt = new CalendarDate(format.parse(s, pp));
                if (s.length() == pp.getIndex())
                {
                    cachePattern(vLen, ((SimpleDateFormat)format).toPattern());
                    return dt;
                }

                result = null;
            }

        // Date-only styles, SHORT to FULL, in the default locale.
        for (int a = 3; a >= 0; a--)
        {
            DateFormat format = DateFormat.getDateInstance(a);
            pp.setIndex(0);

            if (assumeUtc)
                format.setTimeZone(gmtZone);

            CalendarDate dt = new CalendarDate(format.parse(s, pp));
            if (s.length() == pp.getIndex())
            {
                cachePattern(vLen, ((SimpleDateFormat)format).toPattern());
                return dt;
            }

            result = null;
        }

        for (int a = 3; a >= 0; a--)
        {
            // Time-only styles; a bare time gets SimpleDateFormat's default date of 1 January 1970
            // in the format's zone.
            DateFormat format = DateFormat.getTimeInstance(a);
            pp.setIndex(0);

            if (assumeUtc)
                format.setTimeZone(gmtZone);

            CalendarDate dt = new CalendarDate(format.parse(s, pp));
            if (s.length() == pp.getIndex())
            {
                cachePattern(vLen, ((SimpleDateFormat)format).toPattern());
                return dt;
            }

            result = null;
        }

        // Reached only after every step failed to return.
        if (result == null)
            throw new XmlWriterException("Error parsing Date value [" + s + "].");

        return result;
    }


    /**
     * US-locale form of parsePatternWithLocale. It throws instead of falling back, which
     * parseAnyInLocale relies on to move to its next pattern.
     */
    public CalendarDate parsePatternFlags(String value, String pattern, boolean assumeUtc, boolean cultureSensitive) throws Exception {
        return parsePatternWithLocale(value, pattern, assumeUtc, cultureSensitive, Locale.US);
    }

    /**
     * Parses value with exactly one pattern through this instance's reusable patternFormat and
     * throws XmlWriterException unless the whole text is consumed. On success the pattern is
     * stored in the length cache under the raw input length.
     */
    public CalendarDate parsePatternWithLocale(String value, String pattern, boolean assumeUtc, boolean cultureSensitive, java.util.Locale locale) throws ApiException2 {
        int vLen = value.length();

        java.text.ParsePosition pp = null;
        CalendarDate result = null;

        // Normalizing can shorten the text, for example a seven-digit fraction to three digits,
        // which is why vLen was taken first.
        value = normalizeFraction(value);

        // Translation comes after normalizing and before the format is set up; the cached pattern
        // is the translated one.
        if (cultureSensitive)
            pattern = translatePattern(pattern);

        SimpleDateFormat format = patternFormat(pattern, locale);
        pp = new java.text.ParsePosition(0);

        // The shared format keeps whatever zone the last call set. assumeUtc sets GMT; otherwise a
        // GMT zone left by an earlier UTC call is replaced by the default zone, so local input is
        // not read as UTC.
        if (assumeUtc)
            format.setTimeZone(gmtZone);
        else if (format.getTimeZone().equals(gmtZone))
            format.setTimeZone(TimeZone.getDefault());

        // parse returns null instead of throwing when nothing matches; the position check decides.
        result = new CalendarDate(format.parse(value, pp));
        // A partial match, such as trailing text after the pattern, raises an error instead of
        // returning.
        if (value.length() != pp.getIndex()) {
            result = null;

            throw new XmlWriterException("Error parsing Date value [" + value + "].");
        }

        cachePattern(vLen, pattern);

        return result;
    }

    /**
     * Stores pattern under the length unless that length already has an entry and pattern is
     * already stored under some length. Example: with 10 → yyyy-MM-dd, a success of MM/dd/yyyy at
     * length 10 replaces the entry because that pattern is new. A success of a pattern already
     * cached at another length leaves 10 as it is.
     */
    private static void cachePattern(int vLen, String pattern)
    {
        if (!lengthPatterns.containsKey(vLen) || !lengthPatterns.containsValue(pattern))
            lengthPatterns.put(vLen, pattern);
    }

    /**
     * Cuts the text at its first '(' and drops one space before it: "Tue May 02 2017 (PST)"
     * becomes "Tue May 02 2017"; text without '(' is returned unchanged.
     */
    private static String stripTrailingParens(String value)
    {
        String result = value;
        if (value.indexOf('(') > -1) {
            result = value.substring(0, value.indexOf("("));
            if (result.endsWith(" "))
                result = result.substring(0, result.length() - 1);
        }
        return result;
    }


    private SimpleDateFormat localeDateFormat(java.util.Locale locale) {
        if (localeFormat == null)
            localeFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return localeFormat;
    }

    /**
     * Returns this instance's single SimpleDateFormat set to pattern. It is created non-lenient
     * from the SHORT date format of the first locale seen; later calls only swap the pattern, so
     * their locale argument has no effect.
     */
    private SimpleDateFormat patternFormat(String pattern, java.util.Locale locale) {
        // Created once; its starting SHORT date pattern is replaced right away by applyPattern
        // below when it differs.
        if (patternFormat == null) {
            patternFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
            patternFormat.setLenient(false);
        }

        // pattern may change between calls
        if (!patternFormat.toPattern().equals(pattern))
            patternFormat.applyPattern(pattern);

        return patternFormat;
    }

    /**
     * cultureSensitive is true, so the pattern is translated before use.
     */
    public CalendarDate parsePatternAdjusted(String value, String pattern, boolean assumeUtc) throws Exception {
        return parsePatternFlags(value, pattern, assumeUtc, true);
    }

    /**
     * Same as parsePatternOptions, with text without a zone read as local.
     */
    public CalendarDate parsePatternDefault(String value, String pattern) throws ApiException2 {
        return parsePatternOptions(value, pattern, false);
    }

    /**
     * Translated patterns, strict errors and the US locale.
     */
    public CalendarDate parsePatternOptions(String value, String pattern, boolean assumeUtc) throws ApiException2 {
        return parsePatternAllOptions(value, pattern, assumeUtc, true, true);
    }

    public CalendarDate parsePatternAllOptions(String value, String pattern, boolean assumeUtc, boolean cultureSensitive, boolean strictFormatting) throws ApiException2 {
        return parsePatternFull(value, pattern, assumeUtc, cultureSensitive, strictFormatting, Locale.US);
    }

    /**
     * Both unix flags are passed as false.
     */
    public CalendarDate parsePatternFull(String value, String pattern, boolean assumeUtc, boolean cultureSensitive, boolean strictFormatting, java.util.Locale localeId) throws ApiException2 {
        return parsePatternResolved(value, pattern, assumeUtc, cultureSensitive, strictFormatting, localeId, false, false);
    }

    public CalendarDate parsePatternFullChecked(String value, String pattern, boolean assumeUtc, boolean cultureSensitive, boolean strictFormatting, java.util.Locale locale, boolean strictUnix) throws ApiException2 {
        return parsePatternResolved(value, pattern, assumeUtc, cultureSensitive, strictFormatting, locale, strictUnix, false);
    }

    /**
     * A non-empty pattern is split on ';' and handed to parseAnyOfPatternsChecked; an empty or
     * null one goes straight to the heuristic parse in the given locale.
     */
    public CalendarDate parsePatternResolved(String value, String pattern, boolean assumeUtc, boolean cultureSensitive, boolean strictFormatting, java.util.Locale locale, boolean strictUnix, boolean listStrictUnix) throws ApiException2 {
        CalendarDate result = null;

        if (!StringUtil.isNullOrEmpty(pattern)) {
            // strictUnix is not used here; the last flag is handed on to the pattern list
            result = parseAnyOfPatternsChecked(value, StringUtil.split(pattern, true, ';'), assumeUtc, cultureSensitive, strictFormatting, locale, listStrictUnix);
        }
        else
            result = parseAnyInLocale(value, assumeUtc, locale);

        return result;
    }

    /**
     * strictUnix is false, so unix numbers come back in the default zone.
     */
    public CalendarDate parseAnyOfPatterns(String value, String[] patterns, boolean assumeUtc, boolean cultureSensitive, boolean strictFormatting, java.util.Locale locale) throws ApiException2 {
        return parseAnyOfPatternsChecked(value, patterns, assumeUtc, cultureSensitive, strictFormatting, locale, false);
    }

    /**
     * Instance counterpart of parsePatternChecked, with three differences. Date patterns go
     * through this instance's reusable patternFormat, whose zone is set or reset on each use.
     * normalizeFraction runs only before date patterns, so numeric keywords see the raw text. The
     * fallback is parseAnyInLocale with the given locale instead of the US one.
     */
    public CalendarDate parseAnyOfPatternsChecked(String value, String[] patterns, boolean assumeUtc, boolean cultureSensitive, boolean strictFormatting, java.util.Locale locale, boolean strictUnix) throws ApiException2 {
        // Raw length, taken before any normalization, used as the cache key.
        int vLen = value.length();
        CalendarDate result = null;

        // A null array skips the loop and goes straight to the fallback.
        if (patterns != null) {
            for (int i = 0; i < patterns.length; i++) {
                XmlWriterException err = null;
                try {
                    String p = patterns[i];

                    // Same numeric keywords, sign handling and ranges as in parsePatternChecked,
                    // on text that has not been normalized.
                    if (p.equals("UNIX") || p.equals("UNIXMILIS") || p.equals("TICKS") || p.equals("FILETICKS")) {
                        boolean valid = StringUtil.isNumeric(value, true);
                        if (!valid && (value.length() > 1) && ((value.indexOf('-') == 0) || (value.indexOf('+') == 0)))
                            valid = StringUtil.isNumeric(value.substring(1), true);
                        if (!valid) {
                            err = new XmlWriterException("Error parsing Date value [" + value + "].");
                            continue;
                        }

                        double dbl = StringUtil.toDouble(value, .5);
                        if (dbl != .5) {
                            if ((p.equals("UNIX")) && ((long)dbl < 10000000000L))
                                return fromUnixSeconds((long)dbl, !strictUnix);
                            else if ((p.equals("UNIXMILIS")) && ((long)dbl < 10000000000000L))
                                return fromUnixMillis((long)dbl, !strictUnix);
                            else if ((p.equals("TICKS")) && ((long)dbl > 500000000000000000L))
                                return new CalendarDate((long)dbl);
                            else if ((p.equals("FILETICKS")) && ((long)dbl > 50000000000000000L) && ((long)dbl < 200000000000000000L))
                                return new CalendarDate((long)dbl, true);
                        }
                    }
                    else if (!(p.equals("ODATA"))) {
                        // Normalized again each time a date pattern is tried; the rewritten value
                        // stays for later entries and for the fallback.
                        value = normalizeFraction(value);

                        if (cultureSensitive)
                            p = translatePattern(p);

                        // This reuses the instance format, so its last pattern and zone carry into
                        // the next call unless changed.
                        SimpleDateFormat format = patternFormat(p, locale);

                        ParsePosition pp = new java.text.ParsePosition(0);
                        // Same set-or-reset of the zone as in parsePatternWithLocale, needed
                        // because patternFormat is shared across calls on this instance.
                        if (assumeUtc)
                            format.setTimeZone(gmtZone);
                        else if (format.getTimeZone().equals(gmtZone))
                            format.setTimeZone(TimeZone.getDefault());

                        result = new CalendarDate(format.parse(value, pp));

                        if (pp.getIndex() != value.length()) {
                            result = null;

                            err = strictFormatting ? new XmlWriterException("Error parsing the Date value [" + value + "].") : null;
                        }

                        // The first full match is cached under the raw length and ends the loop;
                        // later entries are not tried.
                        if (result != null) {
                            cachePattern(vLen, p);
                            break;
                        }
                    }
                    else if (!StringUtil.isNullOrEmpty(value)  && value.indexOf("Date(") > -1)
                        return parseJsonDate(value);
                } catch (Exception e) {
                    // An invalid pattern or any other exception counts as a parse error for this
                    // entry.
                    err = new XmlWriterException("Error parsing the Date value [" + value + "].");
                }

                // Only the last entry's error is thrown; earlier ones are overwritten on the next
                // iteration.
                if (strictFormatting && err != null && i + 1 == patterns.length)
                    throw err;
            }
        }

        // No entry matched, or only numeric keywords out of range: fall back to the heuristic
        // parse in the given locale.
        if (result == null)
            return parseAnyInLocale(value, assumeUtc, locale);

        return result;
    }


    /**
     * Current instant in the default zone.
     */
    public static CalendarDate now()
    {
        return new CalendarDate();
    }

    /**
     * Current instant shifted by toUtc, so its default-zone fields read the UTC wall time; the
     * time of day is kept, not set to midnight.
     */
    public static CalendarDate today()
    {
        return new CalendarDate().toUtc();
    }

    /**
     * Gregorian rule: divisible by 4, except centuries, which must be divisible by 400. Examples:
     * 2004 → true, 1900 → false, 2000 → true, 200 → false since 200 % 400 is 200. Years outside 1
     * to 9999 throw.
     */
    public static boolean isLeapYear(int year) throws ApiException2
    {
        if (year >= 1 && year <= 9999)
        {
            if (year % 4 != 0)
                return false;
            else if (year % 100 == 0)
                return year % 400 == 0;
            else
                return true;
        }
        else
            throw new XmlWriterException("The year is out of range. (0 < year < 9999)");
    }


    /**
     * Empties only the length-keyed pattern cache; patternCache and presetFormats stay.
     */
    public static void clearCache()
    {
        lengthPatterns.clear();
    }

    /**
     * Replaces any earlier value with a calendar in the default zone. originalDate is cleared, so
     * toDate and formatting use the new calendar.
     */
    public void setDate(Date value)
    {
        // A fresh default-zone calendar; isUtc keeps its previous value.
        calendar = new GregorianCalendar();
        calendar.setTime(value);
        originalDate = null;
    }

    /**
     * Each add method first moves a Date-backed value into calendar. Calendar.add carries over
     * into larger fields, so adding 3 days to 2001-12-30 gives 2002-01-02.
     */
    public void addDays(int value)
    {
        ensureCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, value);
    }

    public void addHours(int value)
    {
        ensureCalendar();
        calendar.add(Calendar.HOUR_OF_DAY, value);
    }

    public void addMillis(int value)
    {
        ensureCalendar();
        calendar.add(Calendar.MILLISECOND, value);
    }

    /**
     * Calendar.add takes an int, so a large positive amount goes in chunks of Integer.MAX_VALUE.
     * Example: 5,000,000,000 ms is added as 2,147,483,647 twice and then 705,032,706.
     */
    public void addMillisLong(long value)
    {
        ensureCalendar();
        while (value > Integer.MAX_VALUE)
        {
            calendar.add(Calendar.MILLISECOND, Integer.MAX_VALUE);
            value -= Integer.MAX_VALUE;
        }
        calendar.add(Calendar.MILLISECOND, (int)value);
    }

    public void addMinutes(int value)
    {
        ensureCalendar();
        calendar.add(Calendar.MINUTE, value);
    }

    public void addMonths(int value)
    {
        ensureCalendar();
        calendar.add(Calendar.MONTH, value);
    }

    public void addSeconds(int value)
    {
        ensureCalendar();
        calendar.add(Calendar.SECOND, value);
    }

    /**
     * Same chunking as addMillisLong, in seconds.
     */
    public void addSecondsLong(long value)
    {
        ensureCalendar();
        while (value > Integer.MAX_VALUE)
        {
            calendar.add(Calendar.SECOND, Integer.MAX_VALUE);
            value -= Integer.MAX_VALUE;
        }
        calendar.add(Calendar.SECOND, (int)value);
    }

    public void addYears(int value)
    {
        ensureCalendar();
        calendar.add(Calendar.YEAR, value);
    }

    /**
     * Compares instants only; time zones and the isUtc mark play no part. ensureCalendar may
     * convert either Date-backed value.
     */
    public int compareTo(CalendarDate value)
    {
        ensureCalendar();
        value.ensureCalendar();
        return calendar.compareTo(value.calendar);
    }

    /**
     * Calendar.equals compares the instant and the calendar settings, including the time zone. Two
     * equal instants in different zones can therefore be unequal while compareTo returns 0, for
     * example one from the GMT tick constructor and one in the default zone.
     */
    public boolean equalsValue(CalendarDate value)
    {
        ensureCalendar();
        value.ensureCalendar();
        return calendar.equals(value.calendar);
    }

    /**
     * Subtracts value from this and divides with truncation toward zero. Example: dt1 (2001-01-01
     * 01:01:01) diff dt3 (2001-01-04 02:03:05) in SECONDS is -(3 × 86,400 + 3,600 + 120 + 4) =
     * -262,924, with no offset change between them.
     */
    public long diff(CalendarDate value, int interval) throws XmlWriterException {
        ensureCalendar();
        value.ensureCalendar();
        long diffMilli = calendar.getTimeInMillis() - value.calendar.getTimeInMillis();
        long result;

        switch (interval) {
            case DAYS:
                // 86,400,000 fits in an int, so the constant product does not overflow before the
                // long division.
                result = diffMilli / (1000 * 60 * 60 * 24);
                break;
            case HOURS:
                result = diffMilli / (1000 * 60 * 60);
                break;
            case MINUTES:
                result = diffMilli / (1000 * 60);
                break;
            case SECONDS:
                result = diffMilli / (1000);
                break;
            case MILLISECONDS:
                result = diffMilli;
                break;
            default:
                throw new XmlWriterException("An unsupported interval type was specified.");
        }

        return result;
    }

    /**
     * Formats with the US locale, translation on and no forced UTC.
     */
    public String format(String pattern) {
        return formatUtc(pattern, false);
    }

    public String formatInLocale(String pattern, boolean assumeUtc, java.util.Locale locale) {
        return formatWith(pattern, assumeUtc, true, locale);
    }

    /**
     * zoneId is null, so no explicit target zone applies.
     */
    public String formatWith(String pattern, boolean assumeUtc, boolean cultureSensitive, java.util.Locale locale) {
        return formatWithZone(pattern, assumeUtc, cultureSensitive, locale, null);
    }

    /**
     * Picks a format by name, chooses the zone to print in, formats, puts back any zone it changed
     * and finally inserts a colon into a trailing four-digit offset. Single letters select preset
     * or fixed formats; UNIX, UNIXMILIS and file return numbers at once. Any other text is a
     * pattern, translated when cultureSensitive.
     */
    public String formatWithZone(String pattern, boolean assumeUtc, boolean cultureSensitive, java.util.Locale locale, String zoneId) {
        if (StringUtil.isNullOrEmpty(pattern))
            pattern = defaultPattern;

        DateFormat format;
        boolean utcConverted = false;
        CalendarDate utcDate = null;
        String result = "";

        // The preset formats are shared across threads and instances. A zone set on one below is
        // put back after formatting.
        initPresetFormats();

        // Builds the calendar first so the named branches can read its time and zone.
        ensureCalendar();

        // Letter names are case-sensitive except r, and "short" and "full" match without regard to
        // case. s and u use this instance's patternFormat, so they change its pattern for later
        // calls.
        if (pattern.equals("d") || pattern.equalsIgnoreCase("short"))
            format = presetFormats[formatIndex16];
        else if (pattern.equals("D") || pattern.equalsIgnoreCase("full"))
            format = presetFormats[formatIndex19];
        else if (pattern.equals("f"))
            format = presetFormats[formatIndex12];
        else if (pattern.equals("F"))
            format = presetFormats[formatIndex13];
        else if (pattern.equals("g"))
            format = presetFormats[formatIndex0];
        else if (pattern.equals("G"))
            format = presetFormats[formatIndex1];
        else if (pattern.equalsIgnoreCase("r")) {
            // A new format with English symbols on each call for the RFC-style r pattern;
            // assumeUtc forces GMT below.
            format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new DateFormatSymbols(Locale.ENGLISH));
            assumeUtc = true;
        }
        else if (pattern.equals("s"))
            format = patternFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        else if (pattern.equals("t"))
            format = presetFormats[formatIndex20];
        else if (pattern.equals("T"))
            format = presetFormats[formatIndex21];
        else if (pattern.equals("u")) {
            // The Z is a quoted literal, so the text claims UTC; assumeUtc makes the printed
            // fields actually UTC.
            format = patternFormat("yyyy-MM-dd HH:mm:ss'Z'", locale);
            assumeUtc = true;
        }
        else if (pattern.equals("U"))
        {
            // U reuses the FULL date, MEDIUM time preset, printed in GMT.
            format = presetFormats[formatIndex13];
            assumeUtc = true;
        }
        else if (pattern.toUpperCase().equals("UNIX"))
            return toUnixSeconds() + EMPTY;
        else if (pattern.toUpperCase().equals("UNIXMILIS"))
            return toUnixMillis() + EMPTY;
        else if (pattern.toLowerCase().equals("file"))
            return StringUtil.longToString(millisToFiletime(calendar.getTimeInMillis()));
        else {
            // Custom pattern. A pattern ending in Z asks for UTC output with a literal Z:
            // translation turns that Z into ZZZ, the pattern is cut at its first Z and 'Z' is
            // appended, and the value is shifted to UTC. Example: "yyyy-MM-dd HH:mmZ" becomes
            // "yyyy-MM-dd HH:mm'Z'".
            if (cultureSensitive) {
                String p = pattern;
                pattern = translatePattern(pattern);

                if (p.endsWith("Z")) {
                    // ix is the first Z of the translated pattern; everything from there on is
                    // replaced by the literal.
                    int ix = pattern.indexOf('Z');

                    pattern = pattern.substring(0, ix) + "'Z'";

                    // A value already marked UTC is printed as it is; any other value is shifted
                    // through toUtc into utcDate.
                    utcConverted = isUtc;
                    if (!utcConverted) {
                        utcDate = toUtc();
                        utcConverted = true;
                    }
                }
            }

            // With a locale, a new format is made for this call; without one, the shared
            // patternFormat with the US locale is used.
            if (locale != null)
                format = new SimpleDateFormat(pattern, locale);
            else
                format = patternFormat(pattern, Locale.US);
        }

        // Holds the format's zone from before any change so it can be put back after formatting.
        TimeZone tMem = null;
        String pp = EMPTY;

        if (utcConverted && (pattern.equals("u") || (!StringUtil.isNullOrEmpty(pp) && pp.endsWith("Z"))))
            utcDate = toLocal();
        else if (!StringUtil.isNullOrEmpty(zoneId)) {
            // An explicit zone is checked before assumeUtc. If resolveZone throws for an unknown
            // name, the format keeps its zone and formatting goes on.
            try {
                tMem = format.getTimeZone();
                format.setTimeZone(resolveZone(zoneId));
            }
            catch (Exception e) {
            }
        }
        else if (!utcConverted && assumeUtc) {
            // assumeUtc prints in GMT unless the value was already shifted to UTC above, since
            // printing a shifted value in GMT would shift it twice.
            tMem = format.getTimeZone();
            format.setTimeZone(gmtZone);
        }
        else if (calendar.getTimeZone().equals(gmtZone)) {
            // A calendar already in GMT, as made by the tick constructor with utcTime false, is
            // printed in GMT so its fields appear unchanged.
            tMem = format.getTimeZone();
            format.setTimeZone(gmtZone);
        }

        // utcDate comes from toUtc, which returns a Date-backed object, so its originalDate is
        // what gets formatted.
        if (utcDate != null) {
            if (utcDate.originalDate != null)
                result = format.format(utcDate.originalDate);
            else
                result = format.format(utcDate.calendar.getTime());
        }
        else {
            if (originalDate != null)
                result = format.format(originalDate);
            else
                result = format.format(calendar.getTime());
        }

        if (tMem != null)
            format.setTimeZone(tMem);

        // Inserts a colon before the last two characters when the pattern ends in zzz or ZZZ.
        // Example: "yyyy/MM/dd HH:mm:ss zzz" translates to "... ZZZ", prints "2001/01/04 02:03:05
        // +0700" and becomes "2001/01/04 02:03:05 +07:00".
        if (pattern.endsWith("zzz") || pattern.endsWith("ZZZ"))
            result = result.substring(0, result.length() - 2) + ":" + result.substring(result.length() - 2);

        return result;
    }

    /**
     * US locale with translation on.
     */
    public String formatUtc(String pattern, boolean assumeUtc) {
        return formatInLocale(pattern, assumeUtc, Locale.US);
    }

    @Override
    public String toString()
    {
        return format(defaultPattern);
    }

    /**
     * Shifts the instant earlier by the default zone's total offset at that instant, not by the
     * calendar's own zone, so the default-zone fields of the result read as UTC wall time.
     * Example: at default +02:00, 14:00 local becomes an instant whose local fields read 12:00.
     * The result is marked isUtc, and toUtc on it returns it unchanged.
     */
    public CalendarDate toUtc()
    {
        if (isUtc)
            return this;

        ensureCalendar();

        // A default-zone Calendar supplies the offsets; ZONE_OFFSET plus DST_OFFSET is the full
        // offset at this instant.
        Calendar rd = Calendar.getInstance();
        rd.setTime(calendar.getTime());

        // At +02:00 this adds -7,200,000 ms.
        rd.add(Calendar.MILLISECOND, -(rd.get(Calendar.ZONE_OFFSET) + rd.get(Calendar.DST_OFFSET)));
        Date date = rd.getTime();
        // Returned Date-backed and marked UTC; this object is left as it was.
        return new CalendarDate(date, true);
    }

    /**
     * Reverses toUtc by adding the default zone's offset, taken at the UTC-marked instant itself.
     * Unmarked values come back as this.
     */
    public CalendarDate toLocal()
    {
        if (!isUtc)
            return this;

        ensureCalendar();

        Calendar rd = Calendar.getInstance();
        rd.setTime(calendar.getTime());

        // At +02:00 this adds 7,200,000 ms.
        rd.add(Calendar.MILLISECOND, rd.get(Calendar.ZONE_OFFSET) + rd.get(Calendar.DST_OFFSET));
        Date date = rd.getTime();
        return new CalendarDate(date, false);
    }

    /**
     * Moves the instant by the default zone's offset minus the given offset. Example: at default
     * +02:00, shiftOffset(5, 30, 0) adds 7,200,000 - 19,800,000 = -12,600,000 ms, three and a half
     * hours earlier. The result is Date-backed and not marked UTC.
     */
    public CalendarDate shiftOffset(int hours, int minutes, int seconds)
    {
        ensureCalendar();

        Calendar rd = Calendar.getInstance();
        rd.setTime(calendar.getTime());

        rd.add(Calendar.MILLISECOND, (rd.get(Calendar.ZONE_OFFSET) + rd.get(Calendar.DST_OFFSET)) - (hours * 3600 * 1000 + minutes * 60 * 1000 + seconds * 1000));

        return new CalendarDate(rd.getTime());
    }

    /**
     * Moves the instant by the difference between the target zone's and this calendar's offsets,
     * so that default-zone fields read as wall time in zone. Example: from +01:00 to +09:00, offs
     * = 9h-1h and the instant moves 8 h forward. UTC-marked
     * values are returned unchanged.
     */
    public CalendarDate convertToZone(TimeZone zone)
    {
        if (isUtc)
            return this;

        ensureCalendar();

        Calendar rd = Calendar.getInstance();
        rd.setTime(calendar.getTime());

        // Setting the zone recomputes the fields, so the next two reads give the target zone's
        // offsets at this instant.
        rd.setTimeZone(zone);
        int os = rd.get(Calendar.ZONE_OFFSET);
        int dst = rd.get(Calendar.DST_OFFSET);

        // Back in this calendar's own zone, which may differ from the default, to read the current
        // offsets.
        rd.setTimeZone(calendar.getTimeZone());

        // Target minus current offsets. Example: current -05:00 in standard time, target +09:00
        // without DST gives (32,400,000 + 18,000,000) + 0 = 50,400,000 ms, 14 hours.
        int offs = (os - rd.get(Calendar.ZONE_OFFSET)) + (dst - rd.get(Calendar.DST_OFFSET));
        rd.add(Calendar.MILLISECOND, offs);
        Date date = rd.getTime();

        // Date-backed and unmarked, so later calls see it in the default zone.
        return new CalendarDate(date);
    }

    /**
     * These shortcuts go through format() and use the default-locale preset formats without
     * forcing UTC, except formatRfc, whose r pattern does.
     */
    public String formatLongDate()
    {
        return format("D");
    }

    public String formatShortDate()
    {
        return format("d");
    }

    public String formatLongTime()
    {
        return format("T");
    }

    public String formatShortTime()
    {
        return format("t");
    }

    public String formatRfc()
    {
        return format("r");
    }

    /**
     * Converts the instant to ticks with millisToTicks. For a UTC-marked value, the offset of the
     * calendar's zone at that instant is added first, which undoes the shift toUtc applied.
     * Example: the unmarked instant 0 gives 621,355,968,000,000,000 ticks.
     */
    public long getTicks()
    {
        ensureCalendar();

        int offs = 0;
        // Zone and DST parts of the calendar zone's offset, added together.
        if (isUtc)
            offs = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return millisToTicks(calendar.getTimeInMillis() + offs);
    }

    /**
     * Era-relative: 1 BC reads as 1, the same as AD 1; signedYear is the signed form.
     */
    public int getYear()
    {
        ensureCalendar();
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 1-based, unlike Calendar.MONTH.
     */
    public int getMonth()
    {
        ensureCalendar();
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay()
    {
        ensureCalendar();
        return calendar.get(Calendar.DATE);
    }

    /**
     * Sunday is 0 through Saturday 6, since Calendar.SUNDAY is 1. Example: 2011-03-06, a Sunday,
     * gives 0.
     */
    public int getDayOfWeek()
    {
        ensureCalendar();
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Depends on the first day of the week and the minimal days in the first week, taken from the
     * default locale when the calendar was created.
     */
    public int getWeekOfMonth()
    {
        ensureCalendar();
        return calendar.get(Calendar.WEEK_OF_MONTH);
    }

    public int getWeekOfYear()
    {
        ensureCalendar();
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public int getDayOfYear()
    {
        ensureCalendar();
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Days in the current month: 29 for February 2012, 28 for February 2011.
     */
    public int getLastDayOfMonth()
    {
        ensureCalendar();
        return calendar.getActualMaximum(Calendar.DATE);
    }

    public int getHour()
    {
        ensureCalendar();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute()
    {
        ensureCalendar();
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond()
    {
        ensureCalendar();
        return calendar.get(Calendar.SECOND);
    }

    public int getMillisecond()
    {
        ensureCalendar();
        return calendar.get(Calendar.MILLISECOND);
    }

    /**
     * A Date-backed value returns the very Date given to the constructor, not a copy; otherwise
     * the calendar's time.
     */
    public Date toDate() {
        if (originalDate != null)
            return originalDate;
        return calendar.getTime();
    }

    /**
     * Cleans text before pattern parsing: trims it, cuts a fraction of seconds to three digits and
     * rewrites a trailing zone offset into a four-digit form. Text of 10 characters or fewer is
     * only trimmed, so a bare date is left alone.
     */
    private static String normalizeFraction(String value) {
        if (StringUtil.isNullOrEmpty(value))
            return value;

        // Blanks are dropped first, so the length tests below count only the text itself.
        value = value.trim();

        // Example: "2012-05-25 13:39:04.0165432" keeps "016" and drops "5432".
        if (value.length() > 10) {
            // cut the fraction of seconds down to three digits
            int ix = value.lastIndexOf('.') + 1;
            // The last '.' is used, and ix = 0 means there is none.
            if (ix > 0) {
                StringBuilder sb = new StringBuilder();

                int dotIx = ix, sLen = 0;
                // Scans the digit run after the dot, copying at most three digits and counting all
                // of them in sLen.
                while (ix < value.length() && value.charAt(ix) >= '0' && value.charAt(ix) <= '9') {
                    if (sb.length() < 3)
                        sb.append(value.charAt(ix));
                    ix++;
                    sLen++;
                }

                // Rebuilds the text only when digits were dropped; text after the digit run, such
                // as an offset, is kept.
                if (sLen > sb.length())
                    value = value.substring(0, dotIx) + sb.toString() + (sLen + dotIx < value.length() ? value.substring(dotIx + sLen) : "");
            }
        }

        // The length is checked again because the fraction cut may have shortened the text.
        if (value.length() > 10) {
            // normalize a trailing time zone offset
            String tz = value.substring(value.length() - 6);

            // Positions within the last six characters decide the form of the offset.
            int pl = tz.lastIndexOf("+");
            int mi = tz.lastIndexOf("-");
            // The colon position tells +hh:mm and +h:mm apart.
            int co = tz.lastIndexOf(":");

            // Sign at position 4 means a one-digit hour: for "...02:03:05+7" the last six
            // characters "3:05+7" become "3:05+0700".
            if (pl == 4 || mi == 4) {
                // missing leading zero - add back
                tz = tz.substring(0, 5) + "0" + tz.substring(5) + "00";
                value = value.substring(0, value.length() - 6) + tz;
            }
            else if (pl == 3 || mi == 3) {
                // missing minutes
                tz += "00";
                // Sign at position 3 means no minutes: "...05+07" gains "00" and reads
                // "...05+0700".
                value = value.substring(0, value.length() - 6) + tz;
            }
            else if ((pl == 1 || mi == 1) && co == 3) {
                // Sign at 1 with a colon at 3: "x+7:00" becomes "x+0700", padding the hour and
                // dropping the colon.
                tz = tz.substring(0, 2) + "0" + tz.substring(2, 3) + tz.substring(4);
                value = value.substring(0, value.length() - 6) + tz;
            }
            else if ((pl == 0 || mi == 0) && co == 3) {
                // drop the colon of +hh:mm unless the offset follows GMT
                if (!"GMT".equals(value.substring(value.length() - 9, value.length() - 6))) {
                    // Sign at 0 with a colon at 3: "+07:00" becomes "+0700". The test above leaves
                    // the colon when GMT comes right before the offset, as in "GMT+07:00".
                    tz = tz.substring(0, 3) + tz.substring(4);
                    value = value.substring(0, value.length() - 6) + tz;
                }
            }
            else if (tz.charAt(tz.length() - 1) == 'Z') {
                // A trailing Z is replaced by +0000: "2012-06-09T10:42:45Z" becomes
                // "2012-06-09T10:42:45+0000".
                tz = tz.substring(0, 5) + "+0000";
                value = value.substring(0, value.length() - 6) + tz;
            }
        }

        return value;
    }

    //
    // transformation between UNIX time and CLR DateTime
    //

    public static CalendarDate fromUnixSeconds(long utcOrLocal, boolean quirk) {
        // Seconds are scaled to milliseconds; quirk is passed on as fromUnixMillis' assumeLocal.
        return fromUnixMillis(utcOrLocal * 1000, quirk);
    }

    /**
     * Puts the millisecond count into a calendar and then chooses how it is shown. The 1970 fields
     * given to the constructor are overwritten at once and only supply the calendar.
     */
    public static CalendarDate fromUnixMillis(long utcMillis, boolean assumeLocal) {
        CalendarDate epoch = new CalendarDate(1970, 1, 1, 0, 0, 0, 0);

        epoch.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // setTimeInMillis places the instant directly, so the result does not depend on the fields
        // set by the constructor.
        epoch.calendar.setTimeInMillis(utcMillis);

        // assumeLocal keeps the instant and switches the fields to the default zone. Otherwise
        // toUtc moves the instant by the default offset and marks it UTC. Example: 0 with
        // assumeLocal false at default +02:00 gives the instant -7,200,000, whose local fields
        // read 1970-01-01 00:00.
        if (assumeLocal) {
            epoch.calendar.setTimeZone(TimeZone.getDefault());
        }
        else
            epoch = epoch.toUtc();

        return epoch;
    }

    /**
     * Integer division truncates toward zero: -1,500 ms gives -1 s, not -2.
     */
    public long toUnixSeconds() {
        return toUnixMillis() / 1000L;
    }

    /**
     * The raw instant, with no adjustment for the isUtc mark.
     */
    public long toUnixMillis() {
        ensureCalendar();

        return calendar.getTime().getTime();
    }

    //
    // JSON
    //

    public static CalendarDate parseJsonDate(String spec) {
        // Reads "Date(millis±hhmm)" text, or the bare content without the wrapper, into a value.
        // Example: "/Date(1338000000000+0200)/" gives the data "1338000000000+0200", millis
        // 1338000000000 and the offset +0200, which adds 2 hours. Any exception yields the value
        // for tick count 0 with a GMT calendar.
        CalendarDate result;

        try {
            String data = spec;

            // The content runs from after "Date(" to the first ')' in the whole text.
            int ix = spec.indexOf("Date(");
            if (ix >= 0)
                data = spec.substring(ix + 5, spec.indexOf(")"));

            // The last sign separates the millis from the offset. A sign at index 0 belongs to
            // the millis value, so it is not taken as an offset.
            ix = data.lastIndexOf("+");
            if (ix < 0)
                ix = data.lastIndexOf("-");
            if (ix == 0)
                ix = -1;

            long millis = 0;

            // The millis part runs up to the offset sign; without an offset the whole content is
            // the number.
            if (ix > -1)
                millis = StringUtil.toLong(data.substring(0, ix), 0L);
            else
                millis = StringUtil.toLong(data, 0L);

            // The millis are turned into ticks so the tick constructor can be used; with utcTime
            // true it subtracts the default zone's offset, as that constructor does.
            result = new CalendarDate((millis + 62135596800000L) * 10000, false, true);

            // Offset of the calendar's zone before the hour shift, compared afterwards to detect a
            // DST change crossed by the shift.
            int prev = result.calendar.getTimeZone().getOffset(result.calendar.getTime().getTime());

            // the offset is given as hhmm; only whole hours are applied
            if (ix > -1)
                result.addHours(StringUtil.toInt(data.substring(ix)) / 100);

            // If the offset changed, prev - curr is added: crossing into a period one hour further
            // ahead adds -3,600,000 ms.
            int curr = result.calendar.getTimeZone().getOffset(result.calendar.getTime().getTime());

            // DST adjustment
            if (curr != prev)
                result.addMillis(prev - curr);
        }
        catch (Exception e) {
            result = new CalendarDate(0, false, false);
        }

        return result;
    }

    /**
     * Parses with the heuristic parseAny, then converts. The 1970 instance only serves to call the
     * instance method; parseAny returns a different object.
     */
    public static CalendarDate convertToZoneNamed(String date, String zoneName) throws ApiException2 {
        CalendarDate dt = new CalendarDate(1970, 1, 1, 0, 0, 0, 0).parseAny(date);
        return convertToZoneNamed(dt, zoneName);
    }

    public static CalendarDate convertToZoneNamed(CalendarDate origin, String zoneName) throws ApiException2 {
        CalendarDate result = new CalendarDate(origin.toDate());
        // convertToZone returns origin itself when it is marked UTC; resolveZone throws for names
        // it cannot resolve.
        result = origin.convertToZone(resolveZone(zoneName));
        return result;
    }

    //
    // time zone table, Windows zones support
    //

    public static TimeZone resolveZone(String zoneName) throws ApiException2 {
        // TimeZone.getTimeZone returns GMT for IDs it does not know. A GMT result for a name other
        // than GMT (any case) or UTC therefore means the lookup failed, and the name is tried as a
        // standard-time name. Example: "Eastern Standard Time" is unknown to getTimeZone and maps
        // to America/New_York.
        TimeZone zone = TimeZone.getTimeZone(zoneName);

        if (!zoneName.equalsIgnoreCase("GMT") && !zoneName.equals("UTC") && zone.getID().equals("GMT")) {
            // windowsToJavaId throws for names missing from its tables; the check below catches a
            // mapped ID that the platform still does not know.
            zone = TimeZone.getTimeZone(windowsToJavaId(zoneName));
            if (zone.getID().equals("GMT"))
                throw new XmlWriterException("Unable to resolve the timezone \"" + zoneName + "\" to one recognized by the system.");
        }

        return zone;
    }

    /**
     * Fills the three tables on first use.
     */
    private static void loadZoneTables() {
        // The size is read outside the lock; the same test inside the lock stops a thread that
        // waited from filling the tables again after another thread did. Until javaToWindowsZones
        // holds 622 entries, each call runs the puts again, and Hashtable.put then stores the same
        // pairs over themselves.
        if (javaToWindowsZones.size() == 622)
            return;

        synchronized (lock) {
            if (javaToWindowsZones.size() == 622)
                return;

            // Zone ID to standard-time name. Many IDs share one name, so this table cannot be
            // inverted directly; windowsToJavaZones lists one chosen ID per name instead.
            javaToWindowsZones.put("Africa/Abidjan", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Accra", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Addis_Ababa", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Algiers", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Asmara", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Asmera", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Bamako", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Bangui", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Banjul", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Bissau", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Blantyre", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Brazzaville", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Bujumbura", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Cairo", "Egypt Standard Time");
            javaToWindowsZones.put("Africa/Casablanca", "Morocco Standard Time");
            javaToWindowsZones.put("Africa/Ceuta", "Romance Standard Time");
            javaToWindowsZones.put("Africa/Conakry", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Dakar", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Dar_es_Salaam", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Djibouti", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Douala", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/El_Aaiun", "Morocco Standard Time");
            javaToWindowsZones.put("Africa/Freetown", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Gaborone", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Harare", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Johannesburg", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Juba", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Kampala", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Khartoum", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Kigali", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Kinshasa", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Lagos", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Libreville", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Lome", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Luanda", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Lubumbashi", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Lusaka", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Malabo", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Maputo", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Maseru", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Mbabane", "South Africa Standard Time");
            javaToWindowsZones.put("Africa/Mogadishu", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Monrovia", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Nairobi", "E. Africa Standard Time");
            javaToWindowsZones.put("Africa/Ndjamena", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Niamey", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Nouakchott", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Ouagadougou", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Porto-Novo", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Sao_Tome", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Timbuktu", "Greenwich Standard Time");
            javaToWindowsZones.put("Africa/Tripoli", "Libya Standard Time");
            javaToWindowsZones.put("Africa/Tunis", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Africa/Windhoek", "Namibia Standard Time");

            javaToWindowsZones.put("America/Adak", "Aleutian Standard Time");
            javaToWindowsZones.put("America/Anchorage", "Alaskan Standard Time");
            javaToWindowsZones.put("America/Anguilla", "SA Western Standard Time");
            javaToWindowsZones.put("America/Antigua", "SA Western Standard Time");
            javaToWindowsZones.put("America/Araguaina", "Tocantins Standard Time");
            javaToWindowsZones.put("America/Argentina/Buenos_Aires", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/Catamarca", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/ComodRivadavia", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/Cordoba", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/Jujuy", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/La_Rioja", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/Mendoza", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/Rio_Gallegos", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/Salta", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/San_Juan", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/San_Luis", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/Tucuman", "Argentina Standard Time");
            javaToWindowsZones.put("America/Argentina/Ushuaia", "Argentina Standard Time");
            javaToWindowsZones.put("America/Aruba", "SA Western Standard Time");
            javaToWindowsZones.put("America/Asuncion", "Paraguay Standard Time");
            javaToWindowsZones.put("America/Atikokan", "SA Eastern Standard Time");
            javaToWindowsZones.put("America/Atka", "Aleutian Standard Time");
            javaToWindowsZones.put("America/Bahia", "Bahia Standard Time");
            javaToWindowsZones.put("America/Bahia_Banderas", "Central Standard Time (Mexico)");
            javaToWindowsZones.put("America/Barbados", "SA Western Standard Time");
            javaToWindowsZones.put("America/Belem", "SA Eastern Standard Time");
            javaToWindowsZones.put("America/Belize", "Central America Standard Time");
            javaToWindowsZones.put("America/Blanc-Sablon", "SA Western Standard Time");
            javaToWindowsZones.put("America/Boa_Vista", "SA Western Standard Time");
            javaToWindowsZones.put("America/Bogota", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Boise", "Mountain Standard Time");
            javaToWindowsZones.put("America/Buenos_Aires", "Argentina Standard Time");
            javaToWindowsZones.put("America/Cambridge_Bay", "Mountain Standard Time");
            javaToWindowsZones.put("America/Campo_Grande", "Central Brazilian Standard Time");
            javaToWindowsZones.put("America/Cancun", "Eastern Standard Time (Mexico)");
            javaToWindowsZones.put("America/Caracas", "Venezuela Standard Time");
            javaToWindowsZones.put("America/Catamarca", "Argentina Standard Time");
            javaToWindowsZones.put("America/Cayenne", "SA Eastern Standard Time");
            javaToWindowsZones.put("America/Cayman", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Chicago", "Central Standard Time");
            javaToWindowsZones.put("America/Chihuahua", "Mountain Standard Time (Mexico)");
            javaToWindowsZones.put("America/Coral_Harbour", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Cordoba", "Argentina Standard Time");
            javaToWindowsZones.put("America/Costa_Rica", "Central America Standard Time");
            javaToWindowsZones.put("America/Creston", "US Mountain Standard Time");
            javaToWindowsZones.put("America/Cuiaba", "Central Brazilian Standard Time");
            javaToWindowsZones.put("America/Curacao", "SA Western Standard Time");
            javaToWindowsZones.put("America/Danmarkshavn", "UTC");
            javaToWindowsZones.put("America/Dawson", "Pacific Standard Time");
            javaToWindowsZones.put("America/Dawson_Creek", "US Mountain Standard Time");
            javaToWindowsZones.put("America/Denver", "Mountain Standard Time");
            javaToWindowsZones.put("America/Detroit", "Eastern Standard Time");
            javaToWindowsZones.put("America/Dominica", "SA Western Standard Time");
            javaToWindowsZones.put("America/Edmonton", "Mountain Standard Time");
            javaToWindowsZones.put("America/Eirunepe", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/El_Salvador", "Central America Standard Time");
            javaToWindowsZones.put("America/Ensenada", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Fort_Wayne", "Eastern Standard Time");
            javaToWindowsZones.put("America/Fort_Nelson", "US Mountain Standard Time");
            javaToWindowsZones.put("America/Fortaleza", "SA Eastern Standard Time");
            javaToWindowsZones.put("America/Glace_Bay", "Atlantic Standard Time");
            javaToWindowsZones.put("America/Godthab", "Greenland Standard Time");
            javaToWindowsZones.put("America/Goose_Bay", "Atlantic Standard Time");
            javaToWindowsZones.put("America/Grand_Turk", "Turks And Caicos Standard Time");
            javaToWindowsZones.put("America/Grenada", "SA Western Standard Time");
            javaToWindowsZones.put("America/Guadeloupe", "SA Western Standard Time");
            javaToWindowsZones.put("America/Guatemala", "Central America Standard Time");
            javaToWindowsZones.put("America/Guayaquil", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Guyana", "SA Western Standard Time");
            javaToWindowsZones.put("America/Halifax", "Atlantic Standard Time");
            javaToWindowsZones.put("America/Havana", "Cuba Standard Time");
            javaToWindowsZones.put("America/Hermosillo", "US Mountain Standard Time");
            javaToWindowsZones.put("America/Indiana/Indianapolis", "Eastern Standard Time");
            javaToWindowsZones.put("America/Indiana/Knox", "Central Standard Time");
            javaToWindowsZones.put("America/Indiana/Marengo", "US Eastern Standard Time");
            javaToWindowsZones.put("America/Indiana/Petersburg", "Eastern Standard Time");
            javaToWindowsZones.put("America/Indiana/Tell_City", "Central Standard Time");
            javaToWindowsZones.put("America/Indiana/Vevay", "US Eastern Standard Time");
            javaToWindowsZones.put("America/Indiana/Vincennes", "Eastern Standard Time");
            javaToWindowsZones.put("America/Indiana/Winamac", "Eastern Standard Time");
            javaToWindowsZones.put("America/Indianapolis", "US Eastern Standard Time");
            javaToWindowsZones.put("America/Inuvik", "Mountain Standard Time");
            javaToWindowsZones.put("America/Iqaluit", "Eastern Standard Time");
            javaToWindowsZones.put("America/Jamaica", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Jujuy", "Argentina Standard Time");
            javaToWindowsZones.put("America/Juneau", "Alaskan Standard Time");
            javaToWindowsZones.put("America/Kentucky/Louisville", "Eastern Standard Time");
            javaToWindowsZones.put("America/Kentucky/Monticello", "Eastern Standard Time");
            javaToWindowsZones.put("America/Knox_IN", "Central America Standard Time");
            javaToWindowsZones.put("America/Kralendijk", "SA Western Standard Time");
            javaToWindowsZones.put("America/La_Paz", "SA Western Standard Time");
            javaToWindowsZones.put("America/Lima", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Los_Angeles", "Pacific Standard Time");
            javaToWindowsZones.put("America/Louisville", "Eastern Standard Time");
            javaToWindowsZones.put("America/Lower_Princes", "SA Western Standard Time");
            javaToWindowsZones.put("America/Maceio", "SA Eastern Standard Time");
            javaToWindowsZones.put("America/Managua", "Central America Standard Time");
            javaToWindowsZones.put("America/Manaus", "SA Western Standard Time");
            javaToWindowsZones.put("America/Marigot", "SA Western Standard Time");
            javaToWindowsZones.put("America/Martinique", "SA Western Standard Time");
            javaToWindowsZones.put("America/Matamoros", "Central Standard Time");
            javaToWindowsZones.put("America/Mazatlan", "Mountain Standard Time (Mexico)");
            javaToWindowsZones.put("America/Mendoza", "Argentina Standard Time");
            javaToWindowsZones.put("America/Menominee", "Central Standard Time");
            javaToWindowsZones.put("America/Merida", "Central Standard Time (Mexico)");
            javaToWindowsZones.put("America/Metlakatla", "Alaskan Standard Time");
            javaToWindowsZones.put("America/Mexico_City", "Central Standard Time (Mexico)");
            javaToWindowsZones.put("America/Miquelon", "Saint Pierre Standard Time");
            javaToWindowsZones.put("America/Moncton", "Atlantic Standard Time");
            javaToWindowsZones.put("America/Monterrey", "Central Standard Time (Mexico)");
            javaToWindowsZones.put("America/Montevideo", "Montevideo Standard Time");
            javaToWindowsZones.put("America/Montreal", "Eastern Standard Time");
            javaToWindowsZones.put("America/Montserrat", "SA Western Standard Time");
            javaToWindowsZones.put("America/Nassau", "Eastern Standard Time");
            javaToWindowsZones.put("America/New_York", "Eastern Standard Time");
            javaToWindowsZones.put("America/Nipigon", "Eastern Standard Time");
            javaToWindowsZones.put("America/Nome", "Alaskan Standard Time");
            javaToWindowsZones.put("America/Noronha", "UTC-02");
            javaToWindowsZones.put("America/North_Dakota/Beulah", "Central Standard Time");
            javaToWindowsZones.put("America/North_Dakota/Center", "Central Standard Time");
            javaToWindowsZones.put("America/North_Dakota/New_Salem", "Central Standard Time");
            javaToWindowsZones.put("America/Ojinaga", "Mountain Standard Time");
            javaToWindowsZones.put("America/Panama", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Pangnirtung", "Eastern Standard Time");
            javaToWindowsZones.put("America/Paramaribo", "SA Eastern Standard Time");
            javaToWindowsZones.put("America/Phoenix", "US Mountain Standard Time");
            javaToWindowsZones.put("America/Port-au-Prince", "Haiti Standard Time");
            javaToWindowsZones.put("America/Port_of_Spain", "SA Western Standard Time");
            javaToWindowsZones.put("America/Porto_Acre", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Porto_Velho", "SA Western Standard Time");
            javaToWindowsZones.put("America/Puerto_Rico", "SA Western Standard Time");
            javaToWindowsZones.put("America/Rainy_River", "Central Standard Time");
            javaToWindowsZones.put("America/Rankin_Inlet", "Central Standard Time");
            javaToWindowsZones.put("America/Recife", "SA Eastern Standard Time");
            javaToWindowsZones.put("America/Regina", "Canada Central Standard Time");
            javaToWindowsZones.put("America/Resolute", "Central Standard Time");
            javaToWindowsZones.put("America/Rio_Branco", "SA Pacific Standard Time");
            javaToWindowsZones.put("America/Rosario", "Argentina Standard Time");
            javaToWindowsZones.put("America/Santa_Isabel", "Pacific Standard Time (Mexico)");
            javaToWindowsZones.put("America/Santarem", "SA Eastern Standard Time");
            javaToWindowsZones.put("America/Santiago", "Pacific SA Standard Time");
            javaToWindowsZones.put("America/Santo_Domingo", "SA Western Standard Time");
            javaToWindowsZones.put("America/Sao_Paulo", "E. South America Standard Time");
            javaToWindowsZones.put("America/Scoresbysund", "Azores Standard Time");
            javaToWindowsZones.put("America/Shiprock", "US Mountain Standard Time");
            javaToWindowsZones.put("America/Sitka", "Alaskan Standard Time");
            javaToWindowsZones.put("America/St_Barthelemy", "SA Western Standard Time");
            javaToWindowsZones.put("America/St_Johns", "Newfoundland Standard Time");
            javaToWindowsZones.put("America/St_Kitts", "SA Western Standard Time");
            javaToWindowsZones.put("America/St_Lucia", "SA Western Standard Time");
            javaToWindowsZones.put("America/St_Thomas", "SA Western Standard Time");
            javaToWindowsZones.put("America/St_Vincent", "SA Western Standard Time");
            javaToWindowsZones.put("America/Swift_Current", "Canada Central Standard Time");
            javaToWindowsZones.put("America/Tegucigalpa", "Central America Standard Time");
            javaToWindowsZones.put("America/Thule", "Atlantic Standard Time");
            javaToWindowsZones.put("America/Thunder_Bay", "Eastern Standard Time");
            javaToWindowsZones.put("America/Tijuana", "Pacific Standard Time (Mexico)");
            javaToWindowsZones.put("America/Toronto", "Eastern Standard Time");
            javaToWindowsZones.put("America/Tortola", "SA Western Standard Time");
            javaToWindowsZones.put("America/Vancouver", "Pacific Standard Time");
            javaToWindowsZones.put("America/Virgin", "SA Western Standard Time");
            javaToWindowsZones.put("America/Whitehorse", "Pacific Standard Time");
            javaToWindowsZones.put("America/Winnipeg", "Central Standard Time");
            javaToWindowsZones.put("America/Yakutat", "Alaskan Standard Time");
            javaToWindowsZones.put("America/Yellowknife", "Mountain Standard Time");

            javaToWindowsZones.put("Antarctica/Casey", "Central Pacific Standard Time");
            javaToWindowsZones.put("Antarctica/Davis", "SE Asia Standard Time");
            javaToWindowsZones.put("Antarctica/DumontDUrville", "West Pacific Standard Time");
            javaToWindowsZones.put("Antarctica/Macquarie", "Central Pacific Standard Time");
            javaToWindowsZones.put("Antarctica/Mawson", "West Asia Standard Time");
            javaToWindowsZones.put("Antarctica/McMurdo", "New Zealand Standard Time");
            javaToWindowsZones.put("Antarctica/Palmer", "Pacific SA Standard Time");
            javaToWindowsZones.put("Antarctica/Rothera", "SA Eastern Standard Time");
            javaToWindowsZones.put("Antarctica/South_Pole", "New Zealand Standard Time");
            javaToWindowsZones.put("Antarctica/Syowa", "E. Africa Standard Time");
            javaToWindowsZones.put("Antarctica/Vostok", "Central Asia Standard Time");
            javaToWindowsZones.put("Arctic/Longyearbyen", "W. Europe Standard Time");

            javaToWindowsZones.put("Asia/Aden", "Arab Standard Time");
            javaToWindowsZones.put("Asia/Almaty", "Central Asia Standard Time");
            javaToWindowsZones.put("Asia/Amman", "Jordan Standard Time");
            javaToWindowsZones.put("Asia/Anadyr", "Russia Time Zone 11");
            javaToWindowsZones.put("Asia/Aqtau", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Aqtobe", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Ashgabat", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Ashkhabad", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Atyrau", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Baghdad", "Arabic Standard Time");
            javaToWindowsZones.put("Asia/Bahrain", "Arab Standard Time");
            javaToWindowsZones.put("Asia/Baku", "Azerbaijan Standard Time");
            javaToWindowsZones.put("Asia/Bangkok", "SE Asia Standard Time");
            javaToWindowsZones.put("Asia/Barnaul", "Altai Standard Time");
            javaToWindowsZones.put("Asia/Beirut", "Middle East Standard Time");
            javaToWindowsZones.put("Asia/Bishkek", "Central Asia Standard Time");
            javaToWindowsZones.put("Asia/Brunei", "Singapore Standard Time");
            javaToWindowsZones.put("Asia/Calcutta", "India Standard Time");
            javaToWindowsZones.put("Asia/Chita", "Transbaikal Standard Time");
            javaToWindowsZones.put("Asia/Choibalsan", "Ulaanbaatar Standard Time");
            javaToWindowsZones.put("Asia/Chongqing", "Ulaanbaatar Standard Time");
            javaToWindowsZones.put("Asia/Chungking", "Ulaanbaatar Standard Time");
            javaToWindowsZones.put("Asia/Colombo", "Sri Lanka Standard Time");
            javaToWindowsZones.put("Asia/Dacca", "Bangladesh Standard Time");
            javaToWindowsZones.put("Asia/Damascus", "Syria Standard Time");
            javaToWindowsZones.put("Asia/Dhaka", "Bangladesh Standard Time");
            javaToWindowsZones.put("Asia/Dili", "Tokyo Standard Time");
            javaToWindowsZones.put("Asia/Dubai", "Arabian Standard Time");
            javaToWindowsZones.put("Asia/Dushanbe", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Gaza", "West Bank Standard Time");
            javaToWindowsZones.put("Asia/Harbin", "China Standard Time");
            javaToWindowsZones.put("Asia/Hebron", "SE Asia Standard Time");
            javaToWindowsZones.put("Asia/Ho_Chi_Minh", "West Bank Standard Time");
            javaToWindowsZones.put("Asia/Hong_Kong", "China Standard Time");
            javaToWindowsZones.put("Asia/Hovd", "W. Mongolia Standard Time");
            javaToWindowsZones.put("Asia/Irkutsk", "North Asia East Standard Time");
            javaToWindowsZones.put("Asia/Istanbul", "SE Asia Standard Time");
            javaToWindowsZones.put("Asia/Jakarta", "SE Asia Standard Time");
            javaToWindowsZones.put("Asia/Jayapura", "Tokyo Standard Time");
            javaToWindowsZones.put("Asia/Jerusalem", "Israel Standard Time");
            javaToWindowsZones.put("Asia/Kabul", "Afghanistan Standard Time");
            javaToWindowsZones.put("Asia/Kamchatka", "Russia Time Zone 11");
            javaToWindowsZones.put("Asia/Karachi", "Pakistan Standard Time");
            javaToWindowsZones.put("Asia/Kashgar", "China Standard Time");
            javaToWindowsZones.put("Asia/Kathmandu", "Nepal Standard Time");
            javaToWindowsZones.put("Asia/Katmandu", "Nepal Standard Time");
            javaToWindowsZones.put("Asia/Khandyga", "Yakutsk Standard Time");
            javaToWindowsZones.put("Asia/Kolkata", "India Standard Time");
            javaToWindowsZones.put("Asia/Krasnoyarsk", "North Asia Standard Time");
            javaToWindowsZones.put("Asia/Kuala_Lumpur", "Singapore Standard Time");
            javaToWindowsZones.put("Asia/Kuching", "Singapore Standard Time");
            javaToWindowsZones.put("Asia/Kuwait", "Arab Standard Time");
            javaToWindowsZones.put("Asia/Macao", "China Standard Time");
            javaToWindowsZones.put("Asia/Macau", "China Standard Time");
            javaToWindowsZones.put("Asia/Magadan", "Magadan Standard Time");
            javaToWindowsZones.put("Asia/Makassar", "Singapore Standard Time");
            javaToWindowsZones.put("Asia/Manila", "Singapore Standard Time");
            javaToWindowsZones.put("Asia/Muscat", "Arabian Standard Time");
            javaToWindowsZones.put("Asia/Nicosia", "GTB Standard Time");
            javaToWindowsZones.put("Asia/Novokuznetsk", "North Asia Standard Time");
            javaToWindowsZones.put("Asia/Novosibirsk", "N. Central Asia Standard Time");
            javaToWindowsZones.put("Asia/Omsk", "Omsk Standard Time");
            javaToWindowsZones.put("Asia/Oral", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Phnom_Penh", "SE Asia Standard Time");
            javaToWindowsZones.put("Asia/Pontianak", "SE Asia Standard Time");
            javaToWindowsZones.put("Asia/Pyongyang", "North Korea Standard Time");
            javaToWindowsZones.put("Asia/Qatar", "Arab Standard Time");
            javaToWindowsZones.put("Asia/Qyzylorda", "Central Asia Standard Time");
            javaToWindowsZones.put("Asia/Rangoon", "Myanmar Standard Time");
            javaToWindowsZones.put("Asia/Riyadh", "Arab Standard Time");
            javaToWindowsZones.put("Asia/Saigon", "SE Asia Standard Time");
            javaToWindowsZones.put("Asia/Sakhalin", "Sakhalin Standard Time");
            javaToWindowsZones.put("Asia/Samarkand", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Seoul", "Korea Standard Time");
            javaToWindowsZones.put("Asia/Shanghai", "China Standard Time");
            javaToWindowsZones.put("Asia/Singapore", "Singapore Standard Time");
            javaToWindowsZones.put("Asia/Srednekolymsk", "Russia Time Zone 10");
            javaToWindowsZones.put("Asia/Taipei", "Taipei Standard Time");
            javaToWindowsZones.put("Asia/Tashkent", "West Asia Standard Time");
            javaToWindowsZones.put("Asia/Tbilisi", "Georgian Standard Time");
            javaToWindowsZones.put("Asia/Tehran", "Iran Standard Time");
            javaToWindowsZones.put("Asia/Tel_Aviv", "Israel Standard Time");
            javaToWindowsZones.put("Asia/Thimbu", "Bangladesh Standard Time");
            javaToWindowsZones.put("Asia/Thimphu", "Bangladesh Standard Time");
            javaToWindowsZones.put("Asia/Tokyo", "Tokyo Standard Time");
            javaToWindowsZones.put("Asia/Tomsk", "Tomsk Standard Time");
            javaToWindowsZones.put("Asia/Ujung_Pandang", "Singapore Standard Time");
            javaToWindowsZones.put("Asia/Ulaanbaatar", "Ulaanbaatar Standard Time");
            javaToWindowsZones.put("Asia/Ulan_Bator", "Ulaanbaatar Standard Time");
            javaToWindowsZones.put("Asia/Urumqi", "Central Asia Standard Time");
            javaToWindowsZones.put("Asia/Ust-Nera", "Vladivostok Standard Time");
            javaToWindowsZones.put("Asia/Vientiane", "SE Asia Standard Time");
            javaToWindowsZones.put("Asia/Vladivostok", "Vladivostok Standard Time");
            javaToWindowsZones.put("Asia/Yakutsk", "Yakutsk Standard Time");
            javaToWindowsZones.put("Asia/Yekaterinburg", "Ekaterinburg Standard Time");
            javaToWindowsZones.put("Asia/Yerevan", "Caucasus Standard Time");

            javaToWindowsZones.put("Atlantic/Azores", "Azores Standard Time");
            javaToWindowsZones.put("Atlantic/Bermuda", "Atlantic Standard Time");
            javaToWindowsZones.put("Atlantic/Canary", "GMT Standard Time");
            javaToWindowsZones.put("Atlantic/Cape_Verde", "Cape Verde Standard Time");
            javaToWindowsZones.put("Atlantic/Faeroe", "GMT Standard Time");
            javaToWindowsZones.put("Atlantic/Faroe", "GMT Standard Time");
            javaToWindowsZones.put("Atlantic/Jan_Mayen", "Central Europe Standard Time");
            javaToWindowsZones.put("Atlantic/Madeira", "GMT Standard Time");
            javaToWindowsZones.put("Atlantic/Reykjavik", "Greenwich Standard Time");
            javaToWindowsZones.put("Atlantic/South_Georgia", "UTC-02");
            javaToWindowsZones.put("Atlantic/St_Helena", "Greenwich Standard Time");
            javaToWindowsZones.put("Atlantic/Stanley", "SA Eastern Standard Time");

            javaToWindowsZones.put("Australia/ACT", "E. Australia Standard Time");
            javaToWindowsZones.put("Australia/Adelaide", "Cen. Australia Standard Time");
            javaToWindowsZones.put("Australia/Brisbane", "E. Australia Standard Time");
            javaToWindowsZones.put("Australia/Broken_Hill", "Cen. Australia Standard Time");
            javaToWindowsZones.put("Australia/Canberra", "E. Australia Standard Time");
            javaToWindowsZones.put("Australia/Currie", "Tasmania Standard Time");
            javaToWindowsZones.put("Australia/Darwin", "AUS Central Standard Time");
            javaToWindowsZones.put("Australia/Eucla", "Aus Central W. Standard Time");
            javaToWindowsZones.put("Australia/Hobart", "Tasmania Standard Time");
            javaToWindowsZones.put("Australia/LHI", "Lord Howe Standard Time");
            javaToWindowsZones.put("Australia/Lindeman", "E. Australia Standard Time");
            javaToWindowsZones.put("Australia/Lord_Howe", "Lord Howe Standard Time");
            javaToWindowsZones.put("Australia/Melbourne", "AUS Eastern Standard Time");
            javaToWindowsZones.put("Australia/NSW", "AUS Eastern Standard Time");
            javaToWindowsZones.put("Australia/North", "AUS Central Standard Time");
            javaToWindowsZones.put("Australia/Perth", "W. Australia Standard Time");
            javaToWindowsZones.put("Australia/Queensland", "AUS Eastern Standard Time");
            javaToWindowsZones.put("Australia/South", "AUS Central Standard Time");
            javaToWindowsZones.put("Australia/Sydney", "AUS Eastern Standard Time");
            javaToWindowsZones.put("Australia/Tasmania", "AUS Eastern Standard Time");
            javaToWindowsZones.put("Australia/Victoria", "AUS Eastern Standard Time");
            javaToWindowsZones.put("Australia/West", "W. Australia Standard Time");
            javaToWindowsZones.put("Australia/Yancowinna", "AUS Central Standard Time");

            javaToWindowsZones.put("Brazil/Acre", "SA Pacific Standard Time");
            javaToWindowsZones.put("Brazil/DeNoronha", "UTC-02");
            javaToWindowsZones.put("Brazil/East", "SA Eastern Standard Time");
            javaToWindowsZones.put("Brazil/West", "SA Western Standard Time");

            javaToWindowsZones.put("CET", "Central Europe Standard Time");

            javaToWindowsZones.put("CST6CDT", "Central Standard Time");

            javaToWindowsZones.put("Canada/Atlantic", "Atlantic Standard Time");
            javaToWindowsZones.put("Canada/Central", "Central Standard Time");
            javaToWindowsZones.put("Canada/East-Saskatchewan", "Central Standard Time");
            javaToWindowsZones.put("Canada/Eastern", "Eastern Standard Time");
            javaToWindowsZones.put("Canada/Mountain", "Mountain Standard Time");
            javaToWindowsZones.put("Canada/Newfoundland", "Newfoundland Standard Time");
            javaToWindowsZones.put("Canada/Pacific", "Pacific Standard Time");
            javaToWindowsZones.put("Canada/Saskatchewan", "Central Standard Time");
            javaToWindowsZones.put("Canada/Yukon", "Pacific Standard Time");

            javaToWindowsZones.put("Chile/Continental", "Pacific Standard Time");
            javaToWindowsZones.put("Chile/EasterIsland", "Pacific Standard Time");

            javaToWindowsZones.put("Cuba", "Cuba Standard Time");

            javaToWindowsZones.put("EET", "E. Europe Standard Time");

            javaToWindowsZones.put("EST5EDT", "Eastern Standard Time");

            javaToWindowsZones.put("Egypt", "Egypt Standard Time");

            javaToWindowsZones.put("Eire", "Greenwich Standard Time");

            javaToWindowsZones.put("Etc/GMT", "UTC");
            javaToWindowsZones.put("Etc/GMT+0", "Greenwich Standard Time");
            javaToWindowsZones.put("Etc/GMT+1", "Cape Verde Standard Time");
            javaToWindowsZones.put("Etc/GMT+10", "Hawaiian Standard Time");
            javaToWindowsZones.put("Etc/GMT+11", "UTC-11");
            javaToWindowsZones.put("Etc/GMT+12", "Dateline Standard Time");
            javaToWindowsZones.put("Etc/GMT+2", "UTC-02");
            javaToWindowsZones.put("Etc/GMT+3", "SA Eastern Standard Time");
            javaToWindowsZones.put("Etc/GMT+4", "SA Western Standard Time");
            javaToWindowsZones.put("Etc/GMT+5", "SA Pacific Standard Time");
            javaToWindowsZones.put("Etc/GMT+6", "Central America Standard Time");
            javaToWindowsZones.put("Etc/GMT+7", "US Mountain Standard Time");
            javaToWindowsZones.put("Etc/GMT+8", "UTC-08");
            javaToWindowsZones.put("Etc/GMT+9", "UTC-09");
            javaToWindowsZones.put("Etc/GMT-0", "UTC-09");

            javaToWindowsZones.put("Etc/GMT-1", "W. Central Africa Standard Time");
            javaToWindowsZones.put("Etc/GMT-10", "West Pacific Standard Time");
            javaToWindowsZones.put("Etc/GMT-11", "Central Pacific Standard Time");
            javaToWindowsZones.put("Etc/GMT-12", "UTC+12");
            javaToWindowsZones.put("Etc/GMT-13", "Tonga Standard Time");
            javaToWindowsZones.put("Etc/GMT-14", "Line Islands Standard Time");
            javaToWindowsZones.put("Etc/GMT-2", "South Africa Standard Time");
            javaToWindowsZones.put("Etc/GMT-3", "E. Africa Standard Time");
            javaToWindowsZones.put("Etc/GMT-4", "Arabian Standard Time");
            javaToWindowsZones.put("Etc/GMT-5", "West Asia Standard Time");
            javaToWindowsZones.put("Etc/GMT-6", "Central Asia Standard Time");
            javaToWindowsZones.put("Etc/GMT-7", "SE Asia Standard Time");
            javaToWindowsZones.put("Etc/GMT-8", "Singapore Standard Time");
            javaToWindowsZones.put("Etc/GMT-9", "Tokyo Standard Time");

            javaToWindowsZones.put("Etc/GMT0", "Greenwich Standard Time");
            javaToWindowsZones.put("Etc/Greenwich", "Greenwich Standard Time");
            javaToWindowsZones.put("Etc/UCT", "UTC");
            javaToWindowsZones.put("Etc/Universal", "UTC");
            javaToWindowsZones.put("Etc/Zulu", "UTC");

            javaToWindowsZones.put("Europe/Amsterdam", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Andorra", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Astrakhan", "Astrakhan Standard Time");
            javaToWindowsZones.put("Europe/Athens", "GTB Standard Time");
            javaToWindowsZones.put("Europe/Belfast", "Greenwich Standard Time");
            javaToWindowsZones.put("Europe/Belgrade", "Central Europe Standard Time");
            javaToWindowsZones.put("Europe/Berlin", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Bratislava", "Central Europe Standard Time");
            javaToWindowsZones.put("Europe/Brussels", "Romance Standard Time");
            javaToWindowsZones.put("Europe/Bucharest", "GTB Standard Time");
            javaToWindowsZones.put("Europe/Budapest", "Central Europe Standard Time");
            javaToWindowsZones.put("Europe/Busingen", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Chisinau", "E. Europe Standard Time");
            javaToWindowsZones.put("Europe/Copenhagen", "Romance Standard Time");
            javaToWindowsZones.put("Europe/Dublin", "GMT Standard Time");
            javaToWindowsZones.put("Europe/Gibraltar", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Guernsey", "GMT Standard Time");
            javaToWindowsZones.put("Europe/Helsinki", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Isle_of_Man", "GMT Standard Time");
            javaToWindowsZones.put("Europe/Istanbul", "Turkey Standard Time");
            javaToWindowsZones.put("Europe/Jersey", "GMT Standard Time");
            javaToWindowsZones.put("Europe/Kaliningrad", "Kaliningrad Standard Time");
            javaToWindowsZones.put("Europe/Kiev", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Kirov", "Russian Standard Time");
            javaToWindowsZones.put("Europe/Lisbon", "GMT Standard Time");
            javaToWindowsZones.put("Europe/Ljubljana", "Central Europe Standard Time");
            javaToWindowsZones.put("Europe/London", "GMT Standard Time");
            javaToWindowsZones.put("Europe/Luxembourg", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Madrid", "Romance Standard Time");
            javaToWindowsZones.put("Europe/Malta", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Mariehamn", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Minsk", "Belarus Standard Time");
            javaToWindowsZones.put("Europe/Monaco", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Moscow", "Russian Standard Time");
            javaToWindowsZones.put("Europe/Nicosia", "E. Europe Standard Time");
            javaToWindowsZones.put("Europe/Oslo", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Paris", "Romance Standard Time");
            javaToWindowsZones.put("Europe/Podgorica", "Central Europe Standard Time");
            javaToWindowsZones.put("Europe/Prague", "Central Europe Standard Time");
            javaToWindowsZones.put("Europe/Riga", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Rome", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Samara", "Russia Time Zone 3");
            javaToWindowsZones.put("Europe/San_Marino", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Sarajevo", "Central European Standard Time");
            javaToWindowsZones.put("Europe/Saratov", "Astrakhan Standard Time");
            javaToWindowsZones.put("Europe/Simferopol", "Russian Standard Time");
            javaToWindowsZones.put("Europe/Skopje", "Central European Standard Time");
            javaToWindowsZones.put("Europe/Sofia", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Stockholm", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Tallinn", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Tirane", "Central Europe Standard Time");
            javaToWindowsZones.put("Europe/Tiraspol", "E. Europe Standard Time");
            javaToWindowsZones.put("Europe/Ulyanovsk", "Astrakhan Standard Time");
            javaToWindowsZones.put("Europe/Uzhgorod", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Vaduz", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Vatican", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Vienna", "W. Europe Standard Time");
            javaToWindowsZones.put("Europe/Vilnius", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Volgograd", "Russian Standard Time");
            javaToWindowsZones.put("Europe/Warsaw", "Central European Standard Time");
            javaToWindowsZones.put("Europe/Zagreb", "Central European Standard Time");
            javaToWindowsZones.put("Europe/Zaporozhye", "FLE Standard Time");
            javaToWindowsZones.put("Europe/Zurich", "W. Europe Standard Time");

            javaToWindowsZones.put("GB", "Greenwich Standard Time");
            javaToWindowsZones.put("GB-Eire", "Greenwich Standard Time");

            javaToWindowsZones.put("GMT", "Greenwich Standard Time");
            javaToWindowsZones.put("GMT0", "Greenwich Standard Time");

            javaToWindowsZones.put("Greenwich", "Greenwich Standard Time");

            javaToWindowsZones.put("Hongkong", "China Standard Time");

            javaToWindowsZones.put("Iceland", "Greenwich Standard Time");

            javaToWindowsZones.put("Indian/Antananarivo", "E. Africa Standard Time");
            javaToWindowsZones.put("Indian/Chagos", "Central Asia Standard Time");
            javaToWindowsZones.put("Indian/Christmas", "SE Asia Standard Time");
            javaToWindowsZones.put("Indian/Cocos", "Myanmar Standard Time");
            javaToWindowsZones.put("Indian/Comoro", "E. Africa Standard Time");
            javaToWindowsZones.put("Indian/Kerguelen", "West Asia Standard Time");
            javaToWindowsZones.put("Indian/Mahe", "Mauritius Standard Time");
            javaToWindowsZones.put("Indian/Maldives", "West Asia Standard Time");
            javaToWindowsZones.put("Indian/Mauritius", "Mauritius Standard Time");
            javaToWindowsZones.put("Indian/Mayotte", "E. Africa Standard Time");

            javaToWindowsZones.put("Indian/Reunion", "Mauritius Standard Time");

            javaToWindowsZones.put("Iran", "Iran Standard Time");

            javaToWindowsZones.put("Israel", "Israel Standard Time");

            javaToWindowsZones.put("Jamaica", "Eastern Standard Time");

            javaToWindowsZones.put("Japan", "Tokyo Standard Time");

            javaToWindowsZones.put("Kwajalein", "UTC+12");

            javaToWindowsZones.put("Libya", "E. Europe Standard Time");

            javaToWindowsZones.put("MST7MDT", "Mountain Standard Time");

            javaToWindowsZones.put("Mexico/BajaNorte", "Pacific Standard Time");
            javaToWindowsZones.put("Mexico/BajaSur", "Mountain Standard Time");
            javaToWindowsZones.put("Mexico/General", "Central Standard Time (Mexico)");

            javaToWindowsZones.put("NZ", "New Zealand Standard Time");
            javaToWindowsZones.put("NZ-CHAT", "Chatham Islands Standard Time");

            javaToWindowsZones.put("Navajo", "Mountain Standard Time");

            javaToWindowsZones.put("PRC", "China Standard Time");

            javaToWindowsZones.put("Pacific/Apia", "Samoa Standard Time");
            javaToWindowsZones.put("Pacific/Auckland", "New Zealand Standard Time");
            javaToWindowsZones.put("Pacific/Bougainville", "Bougainville Standard Time");
            javaToWindowsZones.put("Pacific/Chatham", "Chatham Islands Standard Time");
            javaToWindowsZones.put("Pacific/Chuuk", "West Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Easter", "Easter Island Standard Time");
            javaToWindowsZones.put("Pacific/Efate", "Central Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Enderbury", "Tonga Standard Time");
            javaToWindowsZones.put("Pacific/Fakaofo", "Tonga Standard Time");
            javaToWindowsZones.put("Pacific/Fiji", "Fiji Standard Time");
            javaToWindowsZones.put("Pacific/Funafuti", "UTC+12");
            javaToWindowsZones.put("Pacific/Galapagos", "Central America Standard Time");
            javaToWindowsZones.put("Pacific/Gambier", "UTC-09");
            javaToWindowsZones.put("Pacific/Guadalcanal", "Central Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Guam", "West Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Honolulu", "Hawaiian Standard Time");
            javaToWindowsZones.put("Pacific/Johnston", "Hawaiian Standard Time");
            javaToWindowsZones.put("Pacific/Kiritimati", "Line Islands Standard Time");
            javaToWindowsZones.put("Pacific/Kosrae", "Central Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Kwajalein", "UTC+12");
            javaToWindowsZones.put("Pacific/Majuro", "UTC+12");
            javaToWindowsZones.put("Pacific/Marquesas", "Marquesas Standard Time");
            javaToWindowsZones.put("Pacific/Midway", "UTC-11");
            javaToWindowsZones.put("Pacific/Nauru", "UTC+12");
            javaToWindowsZones.put("Pacific/Niue", "UTC-11");
            javaToWindowsZones.put("Pacific/Norfolk", "Norfolk Standard Time");
            javaToWindowsZones.put("Pacific/Noumea", "Central Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Pago_Pago", "UTC-11");
            javaToWindowsZones.put("Pacific/Palau", "Tokyo Standard Time");
            javaToWindowsZones.put("Pacific/Pitcairn", "UTC-08");
            javaToWindowsZones.put("Pacific/Pohnpei", "Central Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Ponape", "Central Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Port_Moresby", "West Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Rarotonga", "Hawaiian Standard Time");
            javaToWindowsZones.put("Pacific/Saipan", "West Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Samoa", "UTC-11");
            javaToWindowsZones.put("Pacific/Tahiti", "Hawaiian Standard Time");
            javaToWindowsZones.put("Pacific/Tarawa", "UTC+12");
            javaToWindowsZones.put("Pacific/Tongatapu", "Tonga Standard Time");
            javaToWindowsZones.put("Pacific/Truk", "West Pacific Standard Time");
            javaToWindowsZones.put("Pacific/Wake", "UTC+12");
            javaToWindowsZones.put("Pacific/Wallis", "UTC+12");
            javaToWindowsZones.put("Pacific/Yap", "West Pacific Standard Time");

            javaToWindowsZones.put("PST8PDT", "Pacific Standard Time");

            javaToWindowsZones.put("Poland", "Central European Standard Time");

            javaToWindowsZones.put("Portugal", "GMT Standard Time");

            javaToWindowsZones.put("ROK", "Korea Standard Time");

            javaToWindowsZones.put("Singapore", "Singapore Standard Time");

            javaToWindowsZones.put("SystemV/AST4", "Atlantic Standard Time");
            javaToWindowsZones.put("SystemV/AST4ADT", "Atlantic Standard Time");
            javaToWindowsZones.put("SystemV/CST6", "Central Standard Time");
            javaToWindowsZones.put("SystemV/CST6CDT", "Central Standard Time");
            javaToWindowsZones.put("SystemV/EST5", "Eastern Standard Time");
            javaToWindowsZones.put("SystemV/EST5EDT", "Eastern Standard Time");
            javaToWindowsZones.put("SystemV/HST10", "Hawaiian Standard Time");
            javaToWindowsZones.put("SystemV/MST7", "Mountain Standard Time");
            javaToWindowsZones.put("SystemV/MST7MDT", "Mountain Standard Time");
            javaToWindowsZones.put("SystemV/PST8", "Pacific Standard Time");
            javaToWindowsZones.put("SystemV/PST8PDT", "Pacific Standard Time");
            javaToWindowsZones.put("SystemV/YST9", "Alaskan Standard Time");
            javaToWindowsZones.put("SystemV/YST9YDT", "Alaskan Standard Time");

            javaToWindowsZones.put("Turkey", "Turkey Standard Time");

            javaToWindowsZones.put("UCT", "UTC");

            javaToWindowsZones.put("US/Alaska", "Alaskan Standard Time");
            javaToWindowsZones.put("US/Aleutian", "Aleutian Standard Time");
            javaToWindowsZones.put("US/Arizona", "Mountain Standard Time");
            javaToWindowsZones.put("US/Central", "Central Standard Time");
            javaToWindowsZones.put("US/East-Indiana", "Eastern Standard Time");
            javaToWindowsZones.put("US/Eastern", "Eastern Standard Time");
            javaToWindowsZones.put("US/Hawaii", "Hawaiian Standard Time");
            javaToWindowsZones.put("US/Indiana-Starke", "Central Standard Time");
            javaToWindowsZones.put("US/Michigan", "Eastern Standard Time");
            javaToWindowsZones.put("US/Mountain", "Mountain Standard Time");
            javaToWindowsZones.put("US/Pacific", "Pacific Standard Time");
            javaToWindowsZones.put("US/Pacific-New", "Pacific Standard Time");
            javaToWindowsZones.put("US/Samoa", "Samoa Standard Time");

            javaToWindowsZones.put("UTC", "UTC");

            javaToWindowsZones.put("Universal", "UTC");

            javaToWindowsZones.put("W-SU", "Russian Standard Time");

            javaToWindowsZones.put("WET", "W. Europe Standard Time");

            javaToWindowsZones.put("Zulu", "UTC");

            javaToWindowsZones.put("EST", "Eastern Standard Time");
            javaToWindowsZones.put("HST", "Hawaiian Standard Time");
            javaToWindowsZones.put("MST", "Mountain Standard Time");

            javaToWindowsZones.put("ACT", "Central Standard Time");
            javaToWindowsZones.put("AET", "Eastern Standard Time");
            javaToWindowsZones.put("AGT", "Argentina Standard Time");
            javaToWindowsZones.put("ART", "E. Europe Standard Time");
            javaToWindowsZones.put("AST", "Alaskan Standard Time");
            javaToWindowsZones.put("BET", "E. South America Standard Time");
            javaToWindowsZones.put("BST", "Bangladesh Standard Time");
            javaToWindowsZones.put("CAT", "W. Central Africa Standard Time");
            javaToWindowsZones.put("CNT", "Newfoundland Standard Time");

            javaToWindowsZones.put("CST", "Central Standard Time");
            javaToWindowsZones.put("CTT", "China Standard Time");
            javaToWindowsZones.put("EAT", "E. Africa Standard Time");
            javaToWindowsZones.put("ECT", "Central European Standard Time");
            javaToWindowsZones.put("IET", "Eastern Standard Time");
            javaToWindowsZones.put("IST", "India Standard Time");
            javaToWindowsZones.put("JST", "Tokyo Standard Time");
            javaToWindowsZones.put("MIT", "Samoa Standard Time");
            javaToWindowsZones.put("NET", "Caucasus Standard Time");
            javaToWindowsZones.put("NST", "New Zealand Standard Time");
            javaToWindowsZones.put("PLT", "Pakistan Standard Time");
            javaToWindowsZones.put("PNT", "Mountain Standard Time");
            javaToWindowsZones.put("PRT", "Atlantic Standard Time");
            javaToWindowsZones.put("PST", "Pacific Standard Time");
            javaToWindowsZones.put("SST", "Central Pacific Standard Time");
            javaToWindowsZones.put("VST", "SE Asia Standard Time");



            // Standard-time name to one zone ID, the direction resolveZone uses. Names with a
            // parenthesised suffix are separate keys, so "Central Standard Time" and "Central
            // Standard Time (Mexico)" map to different IDs.
            windowsToJavaZones.put("Afghanistan Standard Time", "Asia/Kabul");
            windowsToJavaZones.put("Alaskan Standard Time", "America/Anchorage");
            windowsToJavaZones.put("Aleutian Standard Time", "America/Adak");
            windowsToJavaZones.put("Altai Standard Time", "Asia/Barnaul");
            windowsToJavaZones.put("Arab Standard Time", "Asia/Riyadh");
            windowsToJavaZones.put("Arabian Standard Time", "Asia/Dubai");
            windowsToJavaZones.put("Arabic Standard Time", "Asia/Baghdad");
            windowsToJavaZones.put("Argentina Standard Time", "America/Buenos_Aires");
            windowsToJavaZones.put("Astrakhan Standard Time", "Europe/Astrakhan");
            windowsToJavaZones.put("Atlantic Standard Time", "America/Halifax");
            windowsToJavaZones.put("AUS Central Standard Time", "Australia/Darwin");
            windowsToJavaZones.put("Aus Central W. Standard Time", "Australia/Eucla");
            windowsToJavaZones.put("AUS Eastern Standard Time", "Australia/Sydney");
            windowsToJavaZones.put("Azerbaijan Standard Time", "Asia/Baku");
            windowsToJavaZones.put("Azores Standard Time", "Atlantic/Azores");
            windowsToJavaZones.put("Bahia Standard Time", "America/Bahia");
            windowsToJavaZones.put("Bangladesh Standard Time", "Asia/Dhaka");
            windowsToJavaZones.put("Belarus Standard Time", "Europe/Minsk");
            windowsToJavaZones.put("Bougainville Standard Time", "Pacific/Bougainville");
            windowsToJavaZones.put("Canada Central Standard Time", "America/Regina");
            windowsToJavaZones.put("Cape Verde Standard Time", "Atlantic/Cape_Verde");
            windowsToJavaZones.put("Caucasus Standard Time", "Asia/Yerevan");
            windowsToJavaZones.put("Cen. Australia Standard Time", "Australia/Adelaide");
            windowsToJavaZones.put("Central America Standard Time", "America/Guatemala");
            windowsToJavaZones.put("Central Asia Standard Time", "Asia/Almaty");
            windowsToJavaZones.put("Central Brazilian Standard Time", "America/Cuiaba");
            windowsToJavaZones.put("Central Europe Standard Time", "Europe/Budapest");
            windowsToJavaZones.put("Central European Standard Time", "Europe/Warsaw");
            windowsToJavaZones.put("Central Pacific Standard Time", "Pacific/Guadalcanal");
            windowsToJavaZones.put("Central Standard Time (Mexico)", "America/Mexico_City");
            windowsToJavaZones.put("Central Standard Time", "America/Chicago");
            windowsToJavaZones.put("Chatham Islands Standard Time", "Pacific/Chatham");
            windowsToJavaZones.put("China Standard Time", "Asia/Shanghai");
            windowsToJavaZones.put("Cuba Standard Time", "America/Havana");
            windowsToJavaZones.put("Dateline Standard Time", "Etc/GMT+12");
            windowsToJavaZones.put("E. Africa Standard Time", "Africa/Nairobi");
            windowsToJavaZones.put("E. Australia Standard Time", "Australia/Brisbane");
            windowsToJavaZones.put("E. Europe Standard Time", "Europe/Chisinau");
            windowsToJavaZones.put("E. South America Standard Time", "America/Sao_Paulo");
            windowsToJavaZones.put("Easter Island Standard Time", "Pacific/Easter");
            windowsToJavaZones.put("Eastern Standard Time (Mexico)", "America/Cancun");
            windowsToJavaZones.put("Eastern Standard Time", "America/New_York");
            windowsToJavaZones.put("Egypt Standard Time", "Africa/Cairo");
            windowsToJavaZones.put("Ekaterinburg Standard Time", "Asia/Yekaterinburg");
            windowsToJavaZones.put("Fiji Standard Time", "Pacific/Fiji");
            windowsToJavaZones.put("FLE Standard Time", "Europe/Kiev");
            windowsToJavaZones.put("Georgian Standard Time", "Asia/Tbilisi");
            windowsToJavaZones.put("GMT Standard Time", "Europe/London");
            windowsToJavaZones.put("Greenland Standard Time", "America/Godthab");
            windowsToJavaZones.put("Greenwich Standard Time", "Atlantic/Reykjavik");
            windowsToJavaZones.put("GTB Standard Time", "Europe/Bucharest");
            windowsToJavaZones.put("Haiti Standard Time", "America/Port-au-Prince");
            windowsToJavaZones.put("Hawaiian Standard Time", "Pacific/Honolulu");
            windowsToJavaZones.put("India Standard Time", "Asia/Calcutta");
            windowsToJavaZones.put("Iran Standard Time", "Asia/Tehran");
            windowsToJavaZones.put("Israel Standard Time", "Asia/Jerusalem");
            windowsToJavaZones.put("Jordan Standard Time", "Asia/Amman");
            windowsToJavaZones.put("Kaliningrad Standard Time", "Europe/Kaliningrad");
            windowsToJavaZones.put("Korea Standard Time", "Asia/Seoul");
            windowsToJavaZones.put("Libya Standard Time", "Africa/Tripoli");
            windowsToJavaZones.put("Line Islands Standard Time", "Pacific/Kiritimati");
            windowsToJavaZones.put("Lord Howe Standard Time", "Australia/Lord_Howe");
            windowsToJavaZones.put("Magadan Standard Time", "Asia/Magadan");
            windowsToJavaZones.put("Marquesas Standard Time", "Pacific/Marquesas");
            windowsToJavaZones.put("Mauritius Standard Time", "Indian/Mauritius");
            windowsToJavaZones.put("Middle East Standard Time", "Asia/Beirut");
            windowsToJavaZones.put("Montevideo Standard Time", "America/Montevideo");
            windowsToJavaZones.put("Morocco Standard Time", "Africa/Casablanca");
            windowsToJavaZones.put("Mountain Standard Time (Mexico)", "America/Chihuahua");
            windowsToJavaZones.put("Mountain Standard Time", "America/Denver");
            windowsToJavaZones.put("Myanmar Standard Time", "Asia/Rangoon");
            windowsToJavaZones.put("N. Central Asia Standard Time", "Asia/Novosibirsk");
            windowsToJavaZones.put("Namibia Standard Time", "Africa/Windhoek");
            windowsToJavaZones.put("Nepal Standard Time", "Asia/Katmandu");
            windowsToJavaZones.put("New Zealand Standard Time", "Pacific/Auckland");
            windowsToJavaZones.put("Newfoundland Standard Time", "America/St_Johns");
            windowsToJavaZones.put("Norfolk Standard Time", "Pacific/Norfolk");
            windowsToJavaZones.put("North Asia East Standard Time", "Asia/Irkutsk");
            windowsToJavaZones.put("North Asia Standard Time", "Asia/Krasnoyarsk");
            windowsToJavaZones.put("North Korea Standard Time", "Asia/Pyongyang");
            windowsToJavaZones.put("Omsk Standard Time", "Asia/Omsk");
            windowsToJavaZones.put("Pacific SA Standard Time", "America/Santiago");
            windowsToJavaZones.put("Pacific Standard Time (Mexico)", "America/Tijuana");
            windowsToJavaZones.put("Pacific Standard Time", "America/Los_Angeles");
            windowsToJavaZones.put("Pakistan Standard Time", "Asia/Karachi");
            windowsToJavaZones.put("Paraguay Standard Time", "America/Asuncion");
            windowsToJavaZones.put("Romance Standard Time", "Europe/Paris");
            windowsToJavaZones.put("Russia Time Zone 10", "Asia/Srednekolymsk");
            windowsToJavaZones.put("Russia Time Zone 11", "Asia/Kamchatka");
            windowsToJavaZones.put("Russia Time Zone 3", "Europe/Samara");
            windowsToJavaZones.put("Russian Standard Time", "Europe/Moscow");
            windowsToJavaZones.put("SA Eastern Standard Time", "America/Cayenne");
            windowsToJavaZones.put("SA Pacific Standard Time", "America/Bogota");
            windowsToJavaZones.put("SA Western Standard Time", "America/La_Paz");
            windowsToJavaZones.put("Saint Pierre Standard Time", "America/Miquelon");
            windowsToJavaZones.put("Sakhalin Standard Time", "Asia/Sakhalin");
            windowsToJavaZones.put("Samoa Standard Time", "Pacific/Apia");
            windowsToJavaZones.put("SE Asia Standard Time", "Asia/Bangkok");
            windowsToJavaZones.put("Singapore Standard Time", "Asia/Singapore");
            windowsToJavaZones.put("South Africa Standard Time", "Africa/Johannesburg");
            windowsToJavaZones.put("Sri Lanka Standard Time", "Asia/Colombo");
            windowsToJavaZones.put("Syria Standard Time", "Asia/Damascus");
            windowsToJavaZones.put("Taipei Standard Time", "Asia/Taipei");
            windowsToJavaZones.put("Tasmania Standard Time", "Australia/Hobart");
            windowsToJavaZones.put("Tocantins Standard Time", "America/Araguaina");
            windowsToJavaZones.put("Tokyo Standard Time", "Asia/Tokyo");
            windowsToJavaZones.put("Tomsk Standard Time", "Asia/Tomsk");
            windowsToJavaZones.put("Tonga Standard Time", "Pacific/Tongatapu");
            windowsToJavaZones.put("Transbaikal Standard Time", "Asia/Chita");
            windowsToJavaZones.put("Turkey Standard Time", "Europe/Istanbul");
            windowsToJavaZones.put("Turks And Caicos Standard Time", "America/Grand_Turk");
            windowsToJavaZones.put("Ulaanbaatar Standard Time", "Asia/Ulaanbaatar");
            windowsToJavaZones.put("US Eastern Standard Time", "America/Indianapolis");
            windowsToJavaZones.put("US Mountain Standard Time", "America/Phoenix");
            windowsToJavaZones.put("UTC", "Etc/GMT");
            windowsToJavaZones.put("UTC+12", "Etc/GMT-12");
            windowsToJavaZones.put("UTC-02", "Etc/GMT+2");
            windowsToJavaZones.put("UTC-08", "Etc/GMT+8");
            windowsToJavaZones.put("UTC-09", "Etc/GMT+9");
            windowsToJavaZones.put("UTC-11", "Etc/GMT+11");
            windowsToJavaZones.put("Venezuela Standard Time", "America/Caracas");
            windowsToJavaZones.put("Vladivostok Standard Time", "Asia/Vladivostok");
            windowsToJavaZones.put("W. Australia Standard Time", "Australia/Perth");
            windowsToJavaZones.put("W. Central Africa Standard Time", "Africa/Lagos");
            windowsToJavaZones.put("W. Europe Standard Time", "Europe/Berlin");
            windowsToJavaZones.put("W. Mongolia Standard Time", "Asia/Hovd");
            windowsToJavaZones.put("West Asia Standard Time", "Asia/Tashkent");
            windowsToJavaZones.put("West Bank Standard Time", "Asia/Hebron");
            windowsToJavaZones.put("West Pacific Standard Time", "Pacific/Port_Moresby");
            windowsToJavaZones.put("Yakutsk Standard Time", "Asia/Yakutsk");

            // Alternative spellings mapped to keys of windowsToJavaZones. Example: "Coordinated
            // Universal Time" → "UTC" → Etc/GMT.
            windowsZoneAliases.put("Turks and Caicos Standard Time", "Turks And Caicos Standard Time");
            windowsZoneAliases.put("Cabo Verde Standard Time", "Cape Verde Standard Time");
            windowsZoneAliases.put("Coordinated Universal Time", "UTC");
            windowsZoneAliases.put("West Bank Gaza Standard Time", "West Bank Standard Time");
            windowsZoneAliases.put("Jerusalem Standard Time", "Israel Standard Time");
            windowsZoneAliases.put("Russia TZ 1 Standard Time", "Kaliningrad Standard Time");
            windowsZoneAliases.put("Russia TZ 2 Standard Time", "Russian Standard Time");
            windowsZoneAliases.put("Russia TZ 3 Standard Time", "Russia Time Zone 3");
            windowsZoneAliases.put("Russia TZ 4 Standard Time", "Ekaterinburg Standard Time");
            windowsZoneAliases.put("Russia TZ 6 Standard Time", "North Asia Standard Time");
            windowsZoneAliases.put("Russia TZ 7 Standard Time", "North Asia East Standard Time");
            windowsZoneAliases.put("Russia TZ 8 Standard Time", "Yakutsk Standard Time");
            windowsZoneAliases.put("Russia TZ 9 Standard Time", "Vladivostok Standard Time");
            windowsZoneAliases.put("Russia TZ 10 Standard Time", "Russia Time Zone 10");
            windowsZoneAliases.put("Russia TZ 11 Standard Time", "Russia Time Zone 11");
            windowsZoneAliases.put("Novosibirsk Standard Time", "N. Central Asia Standard Time");
            windowsZoneAliases.put("Malay Peninsula Standard Time", "Singapore Standard Time");
        }
    }

    /**
     * Resolves a standard-time name to a zone ID, allowing one alias step first. Lookups are
     * case-sensitive, so "Turks and Caicos Standard Time" needs its alias entry to reach the key
     * spelled with "And".
     */
    public static String windowsToJavaId(String wId) throws ApiException2 {
        loadZoneTables();

        if (windowsZoneAliases.containsKey(wId))
            wId = windowsZoneAliases.get(wId);

        if (windowsToJavaZones.containsKey(wId))
            return windowsToJavaZones.get(wId);
        else
            throw new XmlWriterException("Unable to resolve the timezone \"" + wId + "\" to one recognized by the system.");
    }

    /**
     * Exact, case-sensitive lookup of a zone ID; unknown IDs throw.
     */
    public static String javaToWindowsId(String jId) throws ApiException2 {
        loadZoneTables();

        if (javaToWindowsZones.containsKey(jId))
            return javaToWindowsZones.get(jId);
        else
            throw new XmlWriterException("Unable to resolve the timezone \"" + jId + "\" to one recognized by the system.");
    }

    /**
     * Double-checked lazy setup. The array is filled first and only then stored in the field, so
     * another thread never sees a partly filled array.
     */
    private static void initPresetFormats() {
        if (presetFormats == null) {
            // EMPTY is the same object as lock, so this setup also waits while the zone tables
            // load.
            synchronized (EMPTY) {
                if (presetFormats == null) {
                    // A local array shadows the field; the field is assigned only at the end.
                    DateFormat[] presetFormats = new DateFormat[24];

                    // Every preset takes the default locale and zone in force at this moment, and
                    // keeps them afterwards apart from the temporary zone changes made in
                    // formatWithZone.
                    presetFormats[formatIndex0] = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT); // "g"; General short
                    presetFormats[formatIndex1] = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM); // "G"; General long
                    presetFormats[formatIndex2] = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
                    presetFormats[formatIndex3] = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
                    presetFormats[formatIndex4] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                    presetFormats[formatIndex5] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                    presetFormats[formatIndex6] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
                    presetFormats[formatIndex7] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL);
                    presetFormats[formatIndex8] = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
                    presetFormats[formatIndex9] = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
                    presetFormats[formatIndex10] = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                    presetFormats[formatIndex11] = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL);
                    presetFormats[formatIndex12] = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT); // "f"; Full short
                    presetFormats[formatIndex13] = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM); // "F"; Full long
                    presetFormats[formatIndex14] = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG);
                    presetFormats[formatIndex15] = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);

                    presetFormats[formatIndex16] = DateFormat.getDateInstance(DateFormat.SHORT); // "d"; Short date
                    presetFormats[formatIndex17] = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    presetFormats[formatIndex18] = DateFormat.getDateInstance(DateFormat.LONG);
                    presetFormats[formatIndex19] = DateFormat.getDateInstance(DateFormat.FULL); // "D"; Long date

                    presetFormats[formatIndex20] = DateFormat.getTimeInstance(DateFormat.SHORT); // "t"; Short time
                    presetFormats[formatIndex21] = DateFormat.getTimeInstance(DateFormat.MEDIUM); // "T"; Long time
                    presetFormats[formatIndex22] = DateFormat.getTimeInstance(DateFormat.LONG);
                    presetFormats[formatIndex23] = DateFormat.getTimeInstance(DateFormat.FULL);
                    CalendarDate.presetFormats = presetFormats;
                }
            }
        }
    }

    /**
     * Rewrites the alternative pattern letters into SimpleDateFormat letters outside quoted text
     * and memoizes the result. Example: "yyyy-MM-dd'T'HH:mm:sszzz" splits at the quotes into
     * "yyyy-MM-dd", "'T" and "'HH:mm:sszzz". The first and last segments are translated, giving
     * "yyyy-MM-dd'T'HH:mm:ssZZZ".
     */
    private static String translatePattern(String pattern) {
        if (StringUtil.isNullOrEmpty(pattern))
            return pattern;

        // Null or empty patterns return early; the memo lets repeated use of one pattern skip the
        // regex replacements.
        if (patternCache.containsKey(pattern))
            return (String)patternCache.get(pattern);

        // translate only the parts outside of quoted literals
        StringBuffer sb = new StringBuffer();
        int ix = -1, start = 0, end;

        // Segments alternate between translated and copied, starting with translated text before
        // the first quote.
        boolean verbatim = true;
        do {
            // ix moves to the next quote; end is where the current segment stops, or -1 after the
            // last quote.
            end = (ix = pattern.indexOf("'", ix + 1));

            if (verbatim) {
                // After the last quote the segment runs to the end of the pattern.
                if (ix == -1)
                    end = pattern.length();
                // Order matters. Z becomes ZZZ before z becomes Z, so lowercase z ends up
                // uppercase without being tripled ("zzz" → "ZZZ"), and dddd is replaced before
                // ddd. f and F become S ("fff" → "SSS"), t becomes a ("tt" → "aa") and g becomes
                // G.
                sb.append(pattern.substring(start, end).replaceAll("f", "S").replaceAll("F", "S").replaceAll("Z", "ZZZ").replaceAll("z", "Z").replaceAll("dddd", "EEEE").replaceAll("ddd", "EEE").replaceAll("t", "a").replaceAll("g", "G"));
                verbatim = false;
            }
            else {
                sb.append(pattern.substring(start, end));
                verbatim = true;
            }

            // The next segment starts at the quote, so quote characters are copied along with the
            // text that follows them.
            start = ix;
        }
        while (ix > -1);

        patternCache.put(pattern, sb.toString());
        return sb.toString();
    }

    /**
     * Divides by 10,000 ticks per millisecond, then subtracts the fixed constant. Example:
     * 621,355,968,000,000,000 ticks → 62,135,596,800,000 - 62,135,596,800,000 = 0 ms.
     */
    private static long ticksToMillis(long ticks) {
        return (ticks / 10000) - 62135596800000L;
    }

    /**
     * Inverse of ticksToMillis; a round trip loses sub-millisecond digits: 621,355,968,000,012,345
     * → 1 ms → 621,355,968,000,010,000.
     */
    private static long millisToTicks(long ms) {
        return (ms + 62135596800000L) * 10000;
    }

    /**
     * Same scaling with a different constant. Example from main: 129,300,428,476,875,000 / 10,000
     * = 12,930,042,847,687 (remainder dropped), minus 11,644,473,600,000 gives 1,285,569,247,687
     * ms.
     */
    private static long filetimeToMillis(long filetime) {
        return (filetime / 10000) - 11644473600000L;
    }

    /**
     * Inverse of filetimeToMillis; used by format("file").
     */
    private static long millisToFiletime(long ms) {
        return (ms + 11644473600000L) * 10000;
    }

    /**
     * Turns a Date-backed value into a default-zone calendar once. Afterwards originalDate is null
     * and every reader uses calendar.
     */
    private void ensureCalendar() {
        if (calendar == null) {
            calendar = new GregorianCalendar();
            // originalDate is read once and then dropped, so later changes go only to calendar.
            calendar.setTime(originalDate);
            originalDate = null;
        }
    }

    /**
     * Prints sample results for the constructors, arithmetic, formatting names and parsing; the
     * first exception stops the run and its message is printed.
     */
    public static void main(String[] args) {
        CalendarDate d1, d2, d3;

        d1 = CalendarDate.now();

        System.out.println(d1.toString());

        try
        {
            // Starts at 2001-01-01 01:01:01; the adds below give 2002-03-04 05:06:07.007.
            d3 = new CalendarDate(2001, 1, 1, 1, 1, 1);

            d3.addYears(1);
            d3.addMonths(2);
            d3.addDays(3);

            d3.addHours(4);
            d3.addMinutes(5);
            d3.addSeconds(6);
            d3.addMillis(7);


            System.out.println(d3.toString());

            d2 = CalendarDate.now();

            System.out.println(d3.compareTo(d2));

            // Prints false for 200, a century not divisible by 400, and true for 2004.
            System.out.println("isLeapYear200 " + CalendarDate.isLeapYear(200));
            System.out.println("isLeapYear2004 " + CalendarDate.isLeapYear(2004));

            System.out.println("toLongDate " + d3.formatLongDate());
            System.out.println("toShortDate " + d3.formatShortDate());

            System.out.println("toLongTime " + d3.formatLongTime());
            System.out.println("toShortTime " + d3.formatShortTime());

            CalendarDate dt1 = new CalendarDate(2001, 1, 1, 1, 1, 1);

            CalendarDate dt2 = new CalendarDate(2001, 1, 1, 1, 1, 1);

            // Same fields in the same default zone, so compareTo prints 0.
            System.out.println(dt1.compareTo(dt2));

            System.out.println(dt1.equalsValue(dt2));

            CalendarDate dt3 = new CalendarDate(2001, 1, 4, 2, 3, 5);

            // Prints -262,924: dt1 is earlier, and diff subtracts the argument from this.
            System.out.println("between " + dt1.diff(dt3, SECONDS));


            System.out.println("d " + dt3.format("d"));
            System.out.println("D " + dt3.format("D"));
            System.out.println("f " + dt3.format("f"));
            System.out.println("F " + dt3.format("F"));
            System.out.println("g " + dt3.format("g"));
            System.out.println("G " + dt3.format("G"));
            System.out.println("R " + dt3.format("R"));
            System.out.println("s " + dt3.format("s"));
            System.out.println("t " + dt3.format("t"));
            System.out.println("T " + dt3.format("T"));
            System.out.println("u " + dt3.format("u"));
            System.out.println("U " + dt3.format("U"));
            System.out.println("yyyy-MM-dd HH:mm:ss z " + dt3.format("yyyy-MM-dd HH:mm:ss z"));
            System.out.println("yyyy-MM-dd HH:mm:ss.fff " + d1.format("yyyy-MM-dd HH:mm:ss.fff"));
            System.out.println("ddd, yyyy-MM-dd HH:mm:ss " + d1.format("ddd, yyyy-MM-dd HH:mm:ss"));
            System.out.println("ddd, dd MMM yyyy HH:mm:ss.ff zzzz " + d1.format("ddd, dd MMM yyyy HH:mm:ss.ff zzzz"));
            System.out.println("yyyy-MM-dd HH:mm tt " + d1.format("yyyy-MM-dd HH:mm tt"));
            System.out.println("gg yyyy-MM-dd " + d1.format("gg yyyy-MM-dd"));
            System.out.println("file " + dt3.format("file"));

            // File-tick constructor; see filetimeToMillis for the millisecond value it yields.
            CalendarDate fdt = new CalendarDate(129300428476875000L, true);
            System.out.println("fticks fdt " + fdt.format("s"));


            // Round trip: the ticks from dt3 build dt4 through ticksToMillis; dt3 is not
            // UTC-marked, so no offset enters.
            long ticks = dt3.getTicks();
            System.out.println("ticks " + ticks);

            // Built from ticks, so its calendar is in the default zone, like dt3's.
            CalendarDate dt4 = new CalendarDate(ticks);

            System.out.println(dt4.toString() + " | " + dt3.equalsValue(dt4));

            System.out.println("dt3.getYear() " + dt4.getYear());
            System.out.println("dt3.getMonth() " + dt4.getMonth());
            System.out.println("dt3.getDay() " + dt4.getDay());

            System.out.println("dt3.getDayOfWeek() " + dt4.getDayOfWeek());
            System.out.println("dt3.getDayOfYear() " + dt4.getDayOfYear());

            System.out.println("dt3.getHour() " + dt4.getHour());
            System.out.println("dt3.getMinute() " + dt4.getMinute());
            System.out.println("dt3.getSecond() " + dt4.getSecond());
            System.out.println("dt3.getMillisecond() " + dt4.getMillisecond());

            CalendarDate dt5 = new CalendarDate(2011, 3, 6);

            System.out.println(dt5.toString());

            // 2011-03-06 is a Sunday, so 0 is printed.
            System.out.println("getDayOfWeek " + dt5.getDayOfWeek());

            System.out.println("getWeekOfMonth " + dt5.getWeekOfMonth());
            System.out.println("getLastDayOfMonth " + dt5.getLastDayOfMonth());

            // zzz translates to ZZZ, which parses "+0700".
            d3 = parsePattern("2001-01-04T02:03:05 +0700", "yyyy-MM-dd'T'HH:mm:ss zzz");
            System.out.println("parse format 2001-01-04T02:03:05 +0700 => " + d3.format("yyyy-MM-dd'T'HH:mm:ss 'f' zzz"));

            // ddd becomes EEE and fff becomes SSS, so "Fri" and ".016" parse.
            d3 = parsePattern("Fri, 2012-05-25 13:39:04.016", "ddd, yyyy-MM-dd HH:mm:ss.fff");
            System.out.println("parse format Fri, 2012-05-25 13:39:54.016 => " + d3.format("ddd, yyyy-MM-dd HH:mm:ss.fff"));

            // zzzz translates to ZZZZ, which reads "+0800" as an RFC 822 offset.
            d3 = parsePattern("Fri, 25 May 2012 14:15:44.650 +0800", "ddd, dd MMM yyyy HH:mm:ss.fff zzzz");
            System.out.println("parse format Fri, 25 May 2012 14:15:44.650 +0800 => " + d3.format("ddd, dd MMM yyyy HH:mm:ss.fff zzzz"));

            // normalizeFraction turns the trailing "+07:00" into "+0700" before ZZZ parses it.
            d3 = parsePattern("2001/01/04 02:03:05 +07:00", "yyyy/MM/dd HH:mm:ss zzz");
            System.out.println("parse format 2001/01/04 02:03:05 +07:00 => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parsePattern("2001/01/04 02:03:05 EST", "yyyy/MM/dd HH:mm:ss zzz");
            System.out.println("parse format 2001/01/04 02:03:05 EST => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            // "3/4/2012" has fewer than 11 characters, so normalizeFraction only trims it; M and d
            // accept a single digit.
            d3 = parsePattern("3/4/2012", "M/d/yyyy");
            System.out.println("parse format 3/4/2012 => " + d3.format("M/d/yyyy"));

            // tt translates to aa for the AM marker.
            d3 = parsePattern("03/04/2012 05:06:07 AM", "MM/dd/yyyy HH:mm:ss tt");
            System.out.println("parse format 03/04/2012 05:06:07 AM => " + d3.format("MM/dd/yyyy HH:mm:ss tt"));

            // parse runs the heuristic search; the matching pattern is cached under this input's
            // length for later parses.
            d3 = parse("2001-01-04T02:03:05 +0700");
            System.out.println("parse 2001-01-04T02:03:05 +0700 => " + d3.format("yyyy-MM-dd'T'HH:mm:ss 'f' zzz"));

            d3 = parse("2012-05-25 13:39:04.016");
            System.out.println("parse 2012-05-25 13:39:54.016 => " + d3.format("yyyy-MM-dd HH:mm:ss.fff"));

            d3 = parse("Fri, 25 May 2012 14:15:44.650 +0800");
            System.out.println("parse Fri, 25 May 2012 14:15:44.650 +0800 => " + d3.format("ddd, dd MMM yyyy HH:mm:ss.fff zzzz"));

            d3 = parse("2001/01/04 02:03:05 +07:00");
            // formatUtc with assumeUtc true prints the fields in GMT.
            System.out.println("parse 2001/01/04 02:03:05 +07:00 => " + d3.formatUtc("yyyy/MM/dd HH:mm:ss zzz", true));

            d3 = parse("2001/01/04 02:03:05 UT");
            System.out.println("parse 2001/01/04 02:03:05 UT => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 GMT");
            System.out.println("parse 2001/01/04 02:03:05 GMT => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 EST");
            System.out.println("parse 2001/01/04 02:03:05 EST => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 EDT");
            System.out.println("parse 2001/01/04 02:03:05 EDT => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 CST");
            System.out.println("parse 2001/01/04 02:03:05 CST => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 CDT");
            System.out.println("parse 2001/01/04 02:03:05 CDT => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 MST");
            System.out.println("parse 2001/01/04 02:03:05 MST => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 MDT");
            System.out.println("parse 2001/01/04 02:03:05 MDT => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 PST");
            System.out.println("parse 2001/01/04 02:03:05 PST => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 PDT");
            System.out.println("parse 2001/01/04 02:03:05 PDT => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 Z");
            System.out.println("parse 2001/01/04 02:03:05 Z => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 A");
            System.out.println("parse 2001/01/04 02:03:05 A => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 M");
            System.out.println("parse 2001/01/04 02:03:05 M => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 N");
            System.out.println("parse 2001/01/04 02:03:05 N => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("2001/01/04 02:03:05 Y");
            System.out.println("parse 2001/01/04 02:03:05 Y => " + d3.format("yyyy/MM/dd HH:mm:ss zzz"));

            d3 = parse("3-4-2012");
            System.out.println("parse 3-4-2012 => " + d3.format("M-d-yyyy"));

            d3 = parse("3/4/2012");
            System.out.println("parse 3/4/2012 => " + d3.format("M/d/yyyy"));

            d3 = parse("7/24/03");
            System.out.println("parse 7/24/03 => " + d3.format("MM/dd/yy"));

            d3 = parse("03/04/2012 05:06:07 AM");
            System.out.println("parse 03/04/2012 05:06:07 AM => " + d3.format("MM/dd/yyyy HH:mm:ss tt"));

            // In the pattern-list step, normalizeFraction rewrites the trailing Z to +0000 before
            // each pattern is tried.
            d3 = parse("2012-06-09T10:42:45Z");
            System.out.println("parse 2012-06-09T10:42:45Z => " + d3.formatUtc("yyyy-MM-dd'T'HH:mm:ss", true) + "Z");

            d3 = parse("2007-02-20T08:36:00+10:00");
            System.out.println("parse 2007-02-20T08:36:00+10:00 => " + d3.format("yyyy-MM-dd'T'HH:mm:sszzz"));

            d3 = parse("May 02 2017");
            System.out.println("parse May 02 2017 => " + d3.format("MMM dd yyyy"));

            d3 = parse("May 02  2017");
            System.out.println("parse May 02  2017 => " + d3.format("MMM dd  yyyy"));
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
