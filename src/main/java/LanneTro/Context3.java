package LanneTro;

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
 * Date and time helper with .NET-style parsing and formatting on top of Java's calendar classes.
 */
public class Context3    {
	/**
	 * Null for instances built from a Date until ensureCalendar creates it; the component getters,
	 * the add methods and the comparisons call ensureCalendar first, so after any of them the
	 * value lives here and date is null.
	 */
	private GregorianCalendar calendar = null;
	/**
	 * Set only by the Date constructors, holding the caller's reference as given; getDate returns
	 * it directly while it is non-null, and ensureCalendar copies its instant into calendar and
	 * then clears it, as setDate does.
	 */
	private Date date;
	/**
	 * Marks a value produced by toUtc or by the Date-and-flag constructor. It changes neither the
	 * instant nor the calendar's zone; toUtc and toLocal return this instance unchanged when the
	 * flag already has the wanted state, toTimeZone returns it unchanged when set, and toTicks
	 * adds the zone offset back when set.
	 */
	private boolean utc = false;

    // Interval types
    public static final int DAYS = 0;
    /**
     * Interval codes accepted by differenceIn; any other value makes it throw.
     */
    public static final int HOURS = 1;
    public static final int MINUTES = 2;
    public static final int SECONDS = 3;
    public static final int MILLISECONDS = 4;
	
    /** Default parsing and formatting pattern - aligns with result of toString(). */
    private static String defaultPattern = "yyyy-MM-dd'T'HH:mm:sszzz";
    
    /**
     * Positions in presetFormats. For the date-time entries the index is (3 - date style) * 4 + (3
     * - time style), with SHORT = 3 and FULL = 0, so INDEX_13 holds a FULL date with a MEDIUM
     * time; 16 to 19 are date-only and 20 to 23 time-only styles, SHORT first.
     */
    private static final int INDEX_0 = 0;
    private static final int INDEX_1 = 1;
    private static final int INDEX_2 = 2;
    private static final int INDEX_3 = 3;
    private static final int INDEX_4 = 4;
    private static final int INDEX_5 = 5;
    private static final int INDEX_6 = 6;
    private static final int INDEX_7 = 7;
    private static final int INDEX_8 = 8;
    private static final int INDEX_9 = 9;
    private static final int INDEX_10 = 10;
    private static final int INDEX_11 = 11;
    private static final int INDEX_12 = 12;
    private static final int INDEX_13 = 13;
    private static final int INDEX_14 = 14;
    private static final int INDEX_15 = 15;
    private static final int INDEX_16 = 16;
    private static final int INDEX_17 = 17;
    private static final int INDEX_18 = 18;
    private static final int INDEX_19 = 19;
    private static final int INDEX_20 = 20;
    private static final int INDEX_21 = 21;
    private static final int INDEX_22 = 22;
    private static final int INDEX_23 = 23;
    /**
     * Besides serving as the empty zone text in format, this string literal is the monitor
     * initPresetFormats locks on.
     */
    private static final String EMPTY = "";
    /**
     * Built once by initPresetFormats and then shared by every instance and thread; volatile so
     * that a thread seeing the array also sees all 24 entries, which are filled before the field
     * is assigned.
     */
    private static volatile DateFormat[] presetFormats = null;
    /**
     * The GMT zone used whenever a value is parsed or written as UTC; format compares a calendar's
     * zone against it to decide whether to write in UTC.
     */
    private static TimeZone utcZone = TimeZone.getTimeZone("GMT");
    /** Converted .NET-style patterns, keyed by the original pattern. */ // not sure if thread-safe.
    private static HashMap patternCache = new HashMap();

    /**
     * Per-instance formatters created lazily by getPatternFormat and getOutputFormat with the
     * locale of their first call; later calls reuse them, so a locale passed afterwards does not
     * change their month and weekday symbols.
     */
    private SimpleDateFormat parseFormat = null, outputFormat = null;
    /**
     * Monitor for initZoneMaps. As the literal "" it is the same interned String object as EMPTY,
     * so zone-table building and preset-format building lock one and the same monitor.
     */
    private static String zoneLock = ""; // (in case multiple threads)
    // IANA zone IDs to Windows zone IDs.
    private static Hashtable<String, String> ianaToWindows = new Hashtable<String, String>();
    /** Windows zone IDs to IANA zone IDs. */
    private static Hashtable<String, String> windowsToIana = new Hashtable<String, String>();
    /** Obsolete Windows zone IDs to current ones. */
    private static Hashtable<String, String> legacyToWindows = new Hashtable<String, String>();

    /**
     * Tried in order by parseAny through parseWithPattern and the per-instance non-lenient pattern
     * formatter; the first pattern that consumes the whole input wins. Inputs pass through
     * normalizeFraction first, so fractions longer than three digits and offsets such as "+07:00"
     * or a trailing "Z" arrive as three digits and "+hhmm". Longer fraction patterns precede
     * shorter ones within each group, and the order across groups decides which reading an input
     * that fits several patterns gets.
     */
    protected static final String[] parsePatterns = new String[]{  
        "yyyy-MM-dd'T'HH:mm:sszzz"   // toString()
		// Subsecond formats
		, "EEE, dd MMM yyyy HH:mm:ss.SSSSSSS ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss.SSSSSS ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss.SSSSS ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss.SSSS ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss.SSS ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss.SS ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss.S ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss.S ZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss.S ZZ"
		// Supra-subsecond formats
		, "EEE, dd MMM yyyy HH:mm:ss ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss ZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss ZZ"
                // Two-digit year
		, "EEE, dd MMM yy HH:mm:ss.SSSSSSS ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss.SSSSSS ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss.SSSSS ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss.SSSS ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss.SSS ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss.SSS ZZZ"
		, "EEE, dd MMM yy HH:mm:ss.SSS ZZ"
		, "EEE, dd MMM yy HH:mm:ss.SS ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss.S ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss ZZZ"
		, "EEE, dd MMM yy HH:mm:ss ZZ"
                // Single digit day no padding
		, "EEE, d MMM yyyy HH:mm:ss.SSSSSSS ZZZZ"
		, "EEE, d MMM yyyy HH:mm:ss.SSSSSS ZZZZ"
		, "EEE, d MMM yyyy HH:mm:ss.SSSSS ZZZZ"
		, "EEE, d MMM yyyy HH:mm:ss.SSSS ZZZZ"
		, "EEE, d MMM yyyy HH:mm:ss.SSS ZZZZ"
		, "EEE, d MMM yyyy HH:mm:ss.SSS ZZZ"
		, "EEE, d MMM yyyy HH:mm:ss.SSS ZZ"
		, "EEE, d MMM yyyy HH:mm:ss.SS ZZZZ"
		, "EEE, d MMM yyyy HH:mm:ss.S ZZZZ"
		, "EEE, d MMM yyyy HH:mm:ss ZZZZ"
		, "EEE, d MMM yyyy HH:mm:ss ZZZ"
		, "EEE, d MMM yyyy HH:mm:ss ZZ"
		, "EEE, d MMM yy HH:mm:ss.SSSSSSS ZZZZ"
		, "EEE, d MMM yy HH:mm:ss.SSSSSS ZZZZ"
		, "EEE, d MMM yy HH:mm:ss.SSSSS ZZZZ"
		, "EEE, d MMM yy HH:mm:ss.SSSS ZZZZ"
		, "EEE, d MMM yy HH:mm:ss.SSS ZZZZ"
		, "EEE, d MMM yy HH:mm:ss.SSS ZZZ"
		, "EEE, d MMM yy HH:mm:ss.SSS ZZ"
		, "EEE, d MMM yy HH:mm:ss.SS ZZZZ"
		, "EEE, d MMM yy HH:mm:ss.S ZZZZ"
		, "EEE, d MMM yy HH:mm:ss ZZZZ"
		, "EEE, d MMM yy HH:mm:ss ZZZ"
		, "EEE, d MMM yy HH:mm:ss ZZ"
                // Comma-less and other variants
		, "EEE dd MMM yyyy HH:mm:ss ZZZZ"
		, "EEE dd MMM yyyy HH:mm:ss ZZZ"
		, "EEE dd MMM yyyy HH:mm:ss ZZ"
		, "EEE dd MMM yyyy HH:mm:ss Z"
		, "EEE dd MMM yyyy HH:mm:ss"
		, "EEE, dd MMM yy HH:mm ZZZZ"
		, "EEE, dd MMM yy HH:mm ZZZ"
		, "EEE, dd MMM yy HH:mm ZZ"
		, "EEE, dd MMM yy HH:mm Z"
		, "EEE, dd MMM yy HH:mm:ss ZZZZ"
		, "EEE, dd MMM yy HH:mm:ss ZZZ"
		, "EEE, dd MMM yy HH:mm:ss ZZ"
		, "EEE, dd MMM yy HH:mm:ss Z"
		, "EEE, dd MMM yyyy HH:mm:ss ZZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss ZZZ"
		, "EEE, dd MMM yyyy HH:mm:ss ZZ"
		, "EEE, dd MMM yyyy HH:mm:ss Z"
		, "EEE, dd MMM yy HH:mm:ss ZZZ"
		, "EEE, dd MMM yy HH:mm:ss ZZ"
		, "EEE, dd MMM yy HH:mm:ss Z"
		, "EEE, dd MMM yy HH:mm:ss"
		, "EEE, MMM dd yy HH:mm:ss ZZZ"
		, "EEE, MMM dd yy HH:mm:ss ZZ"
		, "EEE, MMM dd yy HH:mm:ss Z"
		, "EEE, MMM dd yy HH:mm:ss"
		, "dd MMM yy HH:mm:ss ZZZ"
		, "dd MMM yy HH:mm:ss ZZ"
		, "dd MMM yy HH:mm:ss Z"
		, "dd MMM yy HH:mm ZZZZ"
		, "dd MMM yy HH:mm ZZZ"
		, "dd MMM yy HH:mm ZZ"
		, "dd MMM yy HH:mm Z"
		, "dd MMM yyyy HH:mm:ss ZZZZ"
		, "dd MMM yyyy HH:mm:ss ZZZ"
		, "dd MMM yyyy HH:mm:ss ZZ"
		, "dd MMM yyyy HH:mm:ss Z"
		, "dd MMM yyyy HH:mm ZZZZ"
		, "dd MMM yyyy HH:mm ZZZ"
		, "dd MMM yyyy HH:mm ZZ"
		, "dd MMM yyyy HH:mm Z"
        // Simple date formats
        , "yyyy-MM-dd'T'HH:mm:ss ZZZZ"
        , "yyyy-MM-dd'T'HH:mm:ss ZZZ"
        , "yyyy-MM-dd'T'HH:mm:ss ZZ"
        , "yyyy-MM-dd'T'HH:mm:ss Z"
        , "yyyy-MM-dd'T'HH:mm:ssZZZZ"
        , "yyyy-MM-dd'T'HH:mm:ssZZZ"
        , "yyyy-MM-dd'T'HH:mm:ssZZ"
        , "yyyy-MM-dd'T'HH:mm:ssZ"
        , "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ"
        , "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ"
        , "yyyy-MM-dd'T'HH:mm:ss.SSSZZ"
        , "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        , "yyyy-MM-dd'T'HH:mm:ss.SSS"
        , "yyyy-MM-dd'T'HH:mm:ss"
        , "yyyy-MM-dd'T'HHmmss.SSSZZZZ"
        , "yyyy-MM-dd'T'HHmmss.SSSZZZ"
        , "yyyy-MM-dd'T'HHmmss.SSSZZ"
        , "yyyy-MM-dd'T'HHmmss.SSSZ"
        , "yyyy-MM-dd'T'HHmmss.SSS"
        , "yyyy-MM-dd'T'HH:mmZZZZ"
        , "yyyy-MM-dd'T'HH:mmZZZ"
        , "yyyy-MM-dd'T'HH:mmZZ"
        , "yyyy-MM-dd'T'HH:mmZ"
        , "yyyy-MM-dd'T'HH:mm"
        , "yyyy-MM-dd hh:mm:ss.SSS a"
        , "yyyy-MM-dd hh:mm:ss a"
        
        // US date formats
        , "MM/dd/yy hh:mm:ss.SSS a"
        , "MM/dd/yy HH:mm:ss.SSS a"
        , "MM/dd/yy HH:mm:ss a"
        , "MM/dd/yy hh:mm:ss a"
        , "MM/dd/yy HH:mm:ss.SSS"
        , "MM/dd/yy HH:mm:ss"
        , "MM/dd/yy HH:mm"
        , "MM/dd/yy"
        , "MM/dd/yyyy hh:mm:ss.SSS a"
        , "MM/dd/yyyy hh:mm:ss a"
        , "MM/dd/yyyy HH:mm:ss.SSS a"
        , "MM/dd/yyyy HH:mm:ss a"
        , "MM/dd/yyyy HH:mm:ss.SSS"
        , "MM/dd/yyyy HH:mm:ss"
        , "MM/dd/yyyy HH:mm"
        , "MM/dd/yyyy"
        , "MMM dd, yyyy"
        , "MMM dd yyyy"
        , "MMM dd HH:mm"
        
        , "yyyy-MM-dd HH:mm:ss ZZZZ"
        , "yyyy-MM-dd HH:mm:ss ZZZ"
        , "yyyy-MM-dd HH:mm:ss ZZ"
        , "yyyy-MM-dd HH:mm:ss Z"
        , "yyyy-MM-dd HH:mm:ssZZZZ"
        , "yyyy-MM-dd HH:mm:ssZZZ"
        , "yyyy-MM-dd HH:mm:ssZZ"
        , "yyyy-MM-dd HH:mm:ssZ"
        , "yyyy-MM-dd HH:mm:ss.SSSZZZZ"
        , "yyyy-MM-dd HH:mm:ss.SSSZZZ"
        , "yyyy-MM-dd HH:mm:ss.SSSZZ"
        , "yyyy-MM-dd HH:mm:ss.SSSZ"
        , "yyyy-MM-dd HH:mm:ss.SSS"
        , "yyyy-MM-dd HH:mm:ss"
        , "yyyy-MM-dd HHmmss.SSSZZZZ"
        , "yyyy-MM-dd HHmmss.SSSZZZ"
        , "yyyy-MM-dd HHmmss.SSSZZ"
        , "yyyy-MM-dd HHmmss.SSSZ"
        , "yyyy-MM-dd HHmmss.SSS"
        , "yyyy-MM-dd HH:mmZZZZ"
        , "yyyy-MM-dd HH:mmZZZ"
        , "yyyy-MM-dd HH:mmZZ"
        , "yyyy-MM-dd HH:mmZ"
        , "yyyy-MM-dd HH:mm"
        , "yyyy-MM-dd"
        
        , "yyyy/MM/dd HH:mm:ss ZZZ"
        , "yyyy/MM/dd HH:mm:ssZZZ"
        , "yyyy/MM/dd HH:mm:ss"
        , "yyyy/MM/dd'T'HH:mm:ss ZZZ"
        , "yyyy/MM/dd'T'HH:mm:ssZZZ"
        , "yyyy/MM/dd'T'HH:mm:ss"
        , "yyyy/MM/dd"
        , "MM-dd-yy HH:mm:ss a"
        , "MM-dd-yy HH:mm:ss"
        , "MM-dd-yy HH:mm"
        , "MM-dd-yy"
        , "MM-dd-yyyy hh:mm:ss a"
        , "MM-dd-yyyy HH:mm:ss a"
        , "MM-dd-yyyy HH:mm:ss"
        , "MM-dd-yyyy HH:mm"
        , "MM-dd-yyyy"
        , "d-MMM-yy"
        , "HH:mm:ss"
        , "EEE MMM d HH:mm:ss ZZZ yyyy"
        
    };

    /** Last pattern that parsed a value of a given length, keyed by that length. */
    protected static Hashtable lengthToPattern = new Hashtable();
    
    // Per-thread Calendar used by toMillis, since Calendar is not thread-safe.
    private static final ThreadLocal<Calendar> threadCalendar = new ThreadLocal<Calendar>();

        /**
         * Creates a new instance set to the current date and time.
         */
        public Context3() {
            // Current instant in the default zone; utc is false and date stays null.
            calendar = new GregorianCalendar();
        }

        /**
         * Creates a new instance from ticks or file time ticks.
         * @param date The tick value.
         * @param isTicks if true, date holds Windows file time ticks (since 1601-01-01); otherwise .NET ticks (since 0001-01-01).
         * @param local if true, the value is shifted from UTC to the default time zone; otherwise the calendar is set to UTC.
         */
        public Context3(long date, boolean isTicks, boolean local){
            // Sets the instant from the ticks first; the branches below only change how that
            // instant is read.
            this(date, isTicks);
            if (local) {
                // The calendar built by the two-argument constructor is already in the default
                // zone; this states it explicitly before the shifts.
                calendar.setTimeZone(TimeZone.getDefault());
                // Moves the instant back by the raw offset so that, read in the default zone, the
                // fields show what the ticks showed in UTC. For a zone at UTC+1, ticks meaning
                // 12:00 UTC become the instant 11:00 UTC, which reads 12:00 locally. A zone west
                // of UTC has a negative offset, so there the instant moves forward.
                addMilliseconds(-1 * TimeZone.getDefault().getRawOffset());
                // Daylight time is checked at the already shifted instant, and when it applies the
                // DST saving is taken off as well.
                if (calendar.getTimeZone().inDaylightTime(calendar.getTime())) {
                    addMilliseconds(-1 * TimeZone.getDefault().getDSTSavings());
                }
            } else {
                // Keeps the instant and reads the fields in GMT, so the getters return the UTC
                // components of the ticks; format also checks for this zone and writes such a
                // value in UTC.
                calendar.setTimeZone(utcZone);
            }
        }
	
        /**
         * Creates a new instance from .NET ticks.
         * @param date Ticks (100-nanosecond intervals since 0001-01-01 00:00:00 UTC).
         */    
        public Context3(long date){
        // .NET ticks, read in the default zone and not flagged UTC.
        this(date, false);
	}

        /**
         * Creates a new instance from ticks or file time ticks.
         * @param date The tick value.
         * @param isTicks if true, date holds Windows file time ticks (since 1601-01-01); otherwise .NET ticks (since 0001-01-01).
         */        
        public Context3(long date, boolean isTicks){
        calendar = new GregorianCalendar();
        // isTicks set selects Windows file-time ticks, clear selects .NET ticks; both conversions
        // drop ticks below one millisecond through integer division.
        if (isTicks) {
            calendar.setTimeInMillis(fileTimeToUnixMillis(date));
        } else {
                calendar.setTimeInMillis(ticksToUnixMillis(date));
        }
	}

        /**
         * Creates a new instance with the specified date.
         * @param date A date.
         */
        public Context3(Date date){
    // Only the reference is kept; calendar stays null until ensureCalendar copies the instant.
    // Changing the caller's Date before then changes this value, and getDate hands the same object
    // back.
    this.date = date;
	}        
        
        /**
         * Creates a new instance with the specified date.
         * @param date A date to restore data into.
         * @param isUtc If true, the date argument is considered to be a UTC date.
         */        
        public Context3(Date date, boolean isUtc){
        this(date);
        // The flag only labels the value; the Date is not shifted here. toUtc builds such
        // instances after shifting the instant itself.
        this.utc = isUtc;
    }

        /**
         * Creates a new instance set to the specified year, month, and day.
         * @param year The year (i.e. 2011).
         * @param month The month, with January being 1, February being 2, and so on.
         * @param day The day of the month.
         */
	public Context3(int year,int month,int day) {
        // Calendar months start at 0, hence month - 1. The time is midnight in the default zone.
        // The calendar is lenient, so month 13 rolls into January of the next year and day 0 means
        // the last day of the previous month.
        calendar = new GregorianCalendar(year, month-1, day);
	}
	
        /**
         * Creates a new instance set to the specified year, month, day, and time "HH:mm:ss" portions.
         * @param year The year (i.e. 2011).
         * @param month The month, with January being 1, February being 2, and so on.
         * @param day The day of the month.
         * @param hour The "HH" portion of a "HH:mm:ss"-based time.
         * @param minute The "mm" portion of a "HH:mm:ss"-based time.
         * @param second The "ss" portion of a "HH:mm:ss"-based time.
         */
	public Context3(int year,int month,int day,int hour,int minute,int second) {
        // Same lenient handling of out-of-range values; milliseconds are zero.
        calendar = new GregorianCalendar(year, month-1, day, hour, minute, second);
	}
	
        /**
         * Creates a new instance set to the specified year, month, day, and time "HH:mm:ss" portions.
         * @param year The year (i.e. 2011).
         * @param month The month, with January being 1, February being 2, and so on.
         * @param day The day of the month.
         * @param hour The "HH" portion of a "HH:mm:ss"-based time.
         * @param minute The "mm" portion of a "HH:mm:ss"-based time.
         * @param second The "ss" portion of a "HH:mm:ss"-based time.
         * @param millisecond The milliseconds.
         */
	public Context3(int year,int month,int day,int hour,int minute,int second,int millisecond) {
        calendar = new GregorianCalendar(year, month-1, day, hour, minute, second);
        // Set after construction because the GregorianCalendar constructors take no millisecond
        // argument; a value of 1000 or more carries into the seconds.
        calendar.set(GregorianCalendar.MILLISECOND, millisecond);
	}
    
    // The functions below convert standard java dates to SQL dates / timestamps
    // by copying the calendar fields instead of using the JDBC calendar methods.
    
    /**
     * Get calendar's era and year, returning them as a single year with zero
     * or negative values for BC/BCE.
     */
    private static int eraYear(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        if (cal.get(Calendar.ERA) == GregorianCalendar.BC) {
            // BC years count down from 1, so 1 BC becomes 0 and 2 BC becomes -1; AD years pass
            // through unchanged.
            year = 1 - year;
        }
        return year;
    }

    /**
     * Retrieve the thread's Calendar instance, creating a new instance if necessary.
     * The instance is not thread-safe.
     *
     * @return Calendar instance.
     */
    private static Calendar getThreadCalendar() {
        // One Calendar per thread, created on first use with the default zone and locale; callers
        // on the same thread share the object, and toMillis clears it before each use.
        Calendar cal = threadCalendar.get();
        if (cal == null) {
            cal = Calendar.getInstance();
            threadCalendar.set(cal);
        }

        return cal;
    }

    /**
     * Set the fields of a Calendar, carefully handling BC years.
     */
    private static void setCalendarFields(Calendar cal,
                                          int year, int month, int day,
                                          int hour, int minute, int second, int ms) {
        // Inverse of eraYear: 0 becomes year 1 BC and -1 becomes year 2 BC, so the two helpers
        // round-trip.
        if (year <= 0) {
            cal.set(Calendar.YEAR, 1 - year);
            cal.set(Calendar.ERA, GregorianCalendar.BC);
        } else {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.ERA, GregorianCalendar.AD);
        }

        // month arrives 1-based and is stored 0-based.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, ms);
    }

    private static long toMillis(int year, int month, int day,
                                 int hour, int minute, int second, int ms) {
        // Reuses this thread's calendar, so no Calendar is allocated per conversion.
        Calendar cal = getThreadCalendar();
        // clear() drops the fields and time left from the previous use on this thread, so only the
        // fields set below decide the result.
        cal.clear();
        setCalendarFields(cal, year, month, day, hour, minute, second, ms);
        // The fields are read in the thread calendar's zone, which is the default zone, so the
        // result is the instant whose local reading equals the given components.
        return cal.getTime().getTime();
    }
    
    /**
     * Converts a standard java date to a SQL date.
     * @param d A standard Date object.
     * @param tzCal The Calendar object used to project the Date onto a specific time zone.
     * @return A SQL Date object.
     */
    public static java.sql.Date toSqlDate(Date d, Calendar tzCal) {
        // Cloned so that setTimeInMillis does not move the caller's calendar.
        Calendar correctTzCal = (Calendar)tzCal.clone();
        correctTzCal.setTimeInMillis(d.getTime());
        // The date components are read in tzCal's zone and rebuilt at midnight in the default
        // zone. An instant at 23:30 UTC read through a calendar at UTC+2 falls on the following
        // day, so the result is that following day's local midnight.
        long millis = toMillis(eraYear(correctTzCal),
                               correctTzCal.get(Calendar.MONTH) + 1,
                               correctTzCal.get(Calendar.DATE),
                               0, 0, 0, 0);
        return new java.sql.Date(millis);
    }

    /**
     * Converts a Timestamp to a SQL Timestamp in the calendar's time zone.
     * @param ts A Timestamp containing a date and time portion.
     * @param tzCal The Calendar object used to project the Date onto a specific time zone.
     * @return A SQL Timestamp containing both a date and time component, including milliseconds.
     */
    public static Timestamp toSqlTimestamp(Timestamp ts, Calendar tzCal) {
        // Cloned so the caller's calendar keeps its instant.
        Calendar correctTzCal = (Calendar)tzCal.clone();
        correctTzCal.setTimeInMillis(ts.getTime());
        // All components down to milliseconds are read in tzCal's zone and rebuilt as the same
        // wall-clock reading in the default zone; the instant therefore moves by the difference
        // between the two zones' offsets at that time.
        long millis = toMillis(eraYear(correctTzCal),
                               correctTzCal.get(Calendar.MONTH) + 1,
                               correctTzCal.get(Calendar.DATE),
                               correctTzCal.get(Calendar.HOUR_OF_DAY),
                               correctTzCal.get(Calendar.MINUTE),
                               correctTzCal.get(Calendar.SECOND),
                               correctTzCal.get(Calendar.MILLISECOND));
        Timestamp result = new Timestamp(millis);
 
        // The constructor above only takes millis and to preserve the nanoseconds
        // (if there are any) it is necessary to reset it.
        result.setNanos(ts.getNanos());
 
        return result;
    } 
    
    /**
     * Parse a string as a date, attempting several date formats.
     * @param day Date string.
     * @return Date object.
     */
    public static Context3 parse(String day) throws FunctionException {
        // Not UTC, US locale; the work is done by parseAny.
        return parse(day,false);
	}
	
        /**
         * Parse a string as a date, attempting several date formats.
         * @param day Date string.
         * @param isUtc If true, the parsed string is considered to be a UTC date.
         * @param useDefaultLocale If true, the default locale is used instead of US.
         * @return Date object.
         */
    public static Context3 parse(String day,boolean isUtc, boolean useDefaultLocale) throws FunctionException {
            return parse(day, isUtc, useDefaultLocale ? Locale.getDefault() : Locale.US);
    }

    public static Context3 parse(String day,boolean isUtc) throws FunctionException {
            return parse(day, isUtc, Locale.US);
    }
    
    public static Context3 parse(String day,boolean isUtc, Locale useLocale) throws FunctionException {
        
        // The fresh instance only supplies its per-instance formatters; parseAny builds and
        // returns a different Context3, so the current time held by this one is not part of the
        // result.
        Context3 dt = new Context3();
        dt = dt.parseAny(day, isUtc, useLocale);
        return dt;
    }

        
	/**
         * Parse a string as a date with the given ';'-separated formats, falling back to the general parser.
         * @param day A date string.
         * @param dateFormat The formatting patterns to use.
         * @return Date object.
         */
    public static Context3 parse(String day,String dateFormat) throws FunctionException {
        return parse(day,dateFormat,false);
    }

        /**
         * Parse a string as a date with the given ';'-separated formats, falling back to the general parser.
         * @param day A date string.
         * @param dateFormat The formatting patterns to use.
         * @param isUtc If true, the parsed string is considered to be a UTC date.
         * @return Date object.
         */
    public static Context3 parse(String day,String dateFormat,boolean isUtc) throws FunctionException {
        // Custom entries are treated as .NET patterns (isLocal true) and parsed with the US
        // locale; an error on the last entry is thrown.
        return parseWithFormats(day, dateFormat, isUtc, true, Locale.US);
    }

    public static Context3 parseWithFormats(String day,String dateFormat,boolean isUtc,boolean isLocal, Locale useLocale) throws FunctionException {
        // raiseErrors set: a failing last entry throws instead of reaching the fallback.
        return parseWithFormats(day, dateFormat, isUtc, isLocal, true, useLocale);
    }
        public static Context3 parseWithFormats(String day,String dateFormat,boolean isUtc,boolean isLocal,boolean raiseErrors, Locale useLocale) throws FunctionException {
    	// Taken before normalizeFraction so the length cache is keyed by the raw input length,
    	// which is what parseAny looks up.
    	int rawDayLength = day.length();
        Context3 dt = null;
   		// Without formats the loop is skipped and the value goes straight to the general parser at
   		// the end.
   		if (!StringUtil.isNullOrEmpty(dateFormat)){
    		// Entries are tried in list order until one yields a date.
    		String[] formatList = StringUtil.split(dateFormat,true,';');
    		for (int i=0; i < formatList.length; i++) {
                    // Declared per entry, so only an error from the last entry can reach the throw
                    // below; errors from earlier entries are dropped.
                    WrappedException2 parseError = null;
                    try {
                        String format = formatList[i];
                        // The normalized text replaces day for this and every later entry and for
                        // the final fallback.
                        day = normalizeFraction(day);
                        if (format.equals("UNIX") 
                                || format.equals("UNIXMILIS") 
                                || format.equals("TICKS") 
                                || format.equals("FILETICKS")){
                            // The numeric keywords first require isNumeric to accept day, or the
                            // text after a leading '+' or '-' as checked below.
                            boolean fltOK = StringUtil.isNumeric(day, true);
                            // If the first character is a plus or minus, and the rest of the string is a number,
                            // it has to count
                            if(!fltOK && day.length() > 1){
                                if(day.indexOf('-') == 0 || day.indexOf('+') == 0){
                                    fltOK = StringUtil.isNumeric(day.substring(1), true);
                                }
                            }							
                            // A non-number moves to the next entry without recording an error, so
                            // even as the last entry it never triggers the throw below.
                            if (!fltOK){
                                new WrappedException2("Error parsing Date value [" + day + "].");
                                continue;				
                            }
                            // 0.5 serves as a marker: a result equal to it skips all four
                            // conversions, as does any value outside a keyword's range, and the
                            // loop goes on to the next entry.
                            double date = StringUtil.toDouble(day, 0.5d);
                            if (date != 0.5d) {
                                // The ranges keep each reading plausible: UNIX takes values below
                                // 10^10, UNIXMILIS below 10^13, TICKS above 5 x 10^17 and
                                // FILETICKS strictly between 5 x 10^16 and 2 x 10^17. So
                                // "1500000000" with UNIX is read as seconds, while the same digits
                                // with TICKS fall outside the range and are skipped. Any fraction
                                // is cut off by the cast to long.
                                if (format.equals("UNIX") && (long)date < 10000000000L){
                                    return Context3.fromUnixSeconds((long)date,isUtc);
                                }
                                if (format.equals("UNIXMILIS") && (long)date < 10000000000000L){
                                    return Context3.fromUnixMilliseconds((long)date,isUtc);
                                }
                                if (format.equals("TICKS") && (long)date > 500000000000000000L){
                                    // false selects .NET ticks in the two-argument constructor.
                                    return new Context3((long)date,false);
                                }
                                if (format.equals("FILETICKS") && (long)date > 50000000000000000L && (long)date < 200000000000000000L){
                                    // true selects Windows file-time ticks.
                                    return new Context3((long)date,true);
                                }
                            }
                        } else if(format.equals("ODATA")) {
                                // ODATA needs the text "Date(" somewhere in the value; otherwise
                                // the entry is skipped like a non-number, without an error.
                                if (StringUtil.isNullOrEmpty(day) || !(day.indexOf("Date(") > -1)) { continue; }
                                return parseJsonDate(day);
                        } else {
                            if (isLocal) {
                                    // .NET pattern letters are translated first, e.g. "ddd,
                                    // yyyy-MM-dd HH:mm:ss.fff" becomes "EEE, yyyy-MM-dd
                                    // HH:mm:ss.SSS".
                                    format = toJavaPattern(format);
                            }

                            ParsePosition pp = new ParsePosition(0);
                            // A new formatter per entry with the caller's locale; unlike the
                            // instance variant it shares no formatter with other calls.
                            SimpleDateFormat dformat = new SimpleDateFormat(format, useLocale);
                            // Non-lenient, so out-of-range fields such as month 13 fail instead of
                            // rolling over.
                            dformat.setLenient(false);
                            if (isUtc) {
                                dformat.setTimeZone(utcZone);
                            }
                            // parse with a ParsePosition returns null instead of throwing on
                            // failure; the instance wrapping that null is then discarded by the
                            // length check below, because a failed parse leaves the index short of
                            // the input length.
                            dt = new Context3(dformat.parse(day,pp));
                            // Only a parse that consumes every character is accepted; a pattern
                            // matching just a prefix, such as "yyyy-MM-dd" against a value with a
                            // time after it, is rejected here.
                            if (day.length() != pp.getIndex()) {
                                    dt = null;
                                    parseError = raiseErrors ? new WrappedException2("Error parsing Date value [" + day + "].") : null;
                            }
                            if (dt != null) {
                                // The Java form of the pattern is cached under the raw length, so
                                // a later parseAny of a value with the same length tries it first.
                                cachePattern(rawDayLength,format);
                                break;
                            }
                        }
                    } catch(Exception e){
                            // Any exception, such as an invalid pattern rejected by
                            // SimpleDateFormat, becomes the parse error for this entry.
                            parseError = new WrappedException2("Error parsing Date value [" + day + "].");
                    }
                    // Thrown only after the last entry and only for that entry's own failure; with
                    // raiseErrors set, the fallback below is reached when no entry matched and the
                    // last one recorded no error, such as a keyword whose value was out of range.
                    if(raiseErrors && parseError != null && (i+1) == formatList.length) {
                        throw parseError;
                    }
    		}
    	}
   		// Fall back to parsing without a format hint.
                if (dt == null) {
                    // General parsing with the US locale; isUtc is passed on, useLocale is not.
                    return parse(day,isUtc);
                }
   		return dt;
    }

    public Context3 parseAny(String day) throws FunctionException{
	// Not UTC, US locale.
	return parseAny(day, false);
	}
	
    public Context3 parseAny(String day,boolean isUtc, boolean useDefaultLocale) throws FunctionException{
            // useDefaultLocale picks the JVM default locale, otherwise US.
            return parseAny(day, isUtc, useDefaultLocale ? Locale.getDefault() : Locale.US);
    }
        public Context3 parseAny(String day,boolean isUtc) throws FunctionException {
                return parseAny(day, isUtc, Locale.US);
        }
        /**
         * Parses a date with no cues about what the format used, this function uses a huge list of pre-defined
         * date/time formats that are tried successively. This function will most likely take longer to execute
         * than most other date-parsing functions included in this library.
         *
         * @param day A string value that represents the date to be parsed.
         * @param isUtc If true, the value is parsed as UTC.
         * @param useLocale The locale of the first formatter tried.
         * @return The parsed date.
         * @throws FunctionException if no format matches.
         */
        public Context3 parseAny(String day,boolean isUtc, Locale useLocale) throws FunctionException {
            // Taken before any normalization, as the cache key for this input.
            int rawDayLength = day.length();
            // A value isNullOrEmpty flags is rejected before any formatter is tried.
            if(StringUtil.isNullOrEmpty(day)){
                throw(new WrappedException2("The date value is null or empty"));
		}
            Context3 dt = null;
            // Try the pattern last cached for a value of this length first.
            DateFormat dformat = null;
            // The Hashtable key is the boxed length, matching the keys cachePattern stores.
            String cachedPattern = (String)lengthToPattern.get(day.length());
            if (!StringUtil.isNullOrEmpty(cachedPattern)) {
                try{
                    // The remembered pattern is already in Java syntax, hence isLocal false; any
                    // failure is swallowed and the full search below runs.
                    return parseWithPatternLocale(day, cachedPattern, isUtc, false, useLocale);
                } catch (Exception e) {
                    }
            }
            ParsePosition cursor = new ParsePosition(0);
            try{
                    // The instance's SHORT date formatter for the locale of its first use. A UTC
                    // zone set on it here stays for later calls on this instance.
                    DateFormat formatter = getOutputFormat(useLocale);
                    if(isUtc){
                        formatter.setTimeZone(utcZone);
                    }          
                    dt = new Context3(formatter.parse(day,cursor));
                    // A full match only stores this formatter's pattern in the length cache; the
                    // parsed value is not returned at this point and the search continues below,
                    // while the next value of the same length tries the short pattern first.
                    if (day.length() == cursor.getIndex()) {
                            cachePattern(rawDayLength, ((SimpleDateFormat)formatter).toPattern());
                    }
                    else {
                        dt = null;
                    }
            } 
            catch(Exception e)
            {		
            }
            try {
                // A plain number is taken as Windows file time ticks.
                if (StringUtil.isWholeNumber(day)) {
                    long ticks = StringUtil.toLong(day, -1L);
                    // Values not above zero, including the -1 default passed to toLong, fall
                    // through to the patterns.
                    if (ticks > 0) {
                        return new Context3(ticks, true);
                    }
                }
            } 
            catch (Exception ex){}
            // Each attempt goes through parseWithPattern, which throws on a mismatch; the first
            // pattern consuming the whole input is returned and cached under the input's length.
            for (int i=0,il=parsePatterns.length;i<il;i++){
                String pattern = parsePatterns[i];
                try {
                    return parseWithPattern(day, pattern, isUtc, false);
                } catch (Exception e) {}
            }
            // Try the locale's preset date-time, then date, then time formats, from SHORT to FULL.
            for(int ty = DateFormat.SHORT; ty >= DateFormat.FULL; ty--){
                for(int dty = DateFormat.SHORT; dty >= DateFormat.FULL; dty--){
                    // The outer style is the date part and the inner one the time part.
                    dformat = DateFormat.getDateTimeInstance(ty, dty);
                    // The shared cursor is rewound because a partial match from the previous
                    // attempt advanced it, and every attempt must start at character 0.
                    cursor.setIndex(0);
                    if(isUtc){
                        dformat.setTimeZone(utcZone);
                    }          
                    // A failed parse returns null; the instance wrapping it is discarded when the
                    // length check fails.
                    dt = new Context3(dformat.parse(day,cursor));
                    if (day.length() == cursor.getIndex()) {
                            // On a full match the preset's pattern is cached, so a later value of
                            // the same length is tried against it first.
                            cachePattern(rawDayLength, ((SimpleDateFormat)dformat).toPattern());
                            return dt;
                    }
                    dt = null;
                }
            }
            for(int ty = DateFormat.SHORT; ty >= DateFormat.FULL; ty--){
                // Date-only styles: a match yields midnight of that day in the formatter's zone.
                dformat = DateFormat.getDateInstance(ty);
                cursor.setIndex(0);
                if(isUtc){
                    dformat.setTimeZone(utcZone);
                }          
                dt = new Context3(dformat.parse(day,cursor));
                if (day.length() == cursor.getIndex()) {
                    cachePattern(rawDayLength, ((SimpleDateFormat)dformat).toPattern());
                    return dt;
                }    
                dt = null;
            }
            for(int ty = DateFormat.SHORT; ty >= DateFormat.FULL; ty--){
                // Time-only styles: a match yields that time on the epoch day, since the parsed
                // text sets no date fields.
                dformat = DateFormat.getTimeInstance(ty);
                cursor.setIndex(0);
                if(isUtc){
                    dformat.setTimeZone(utcZone);
                }          
                dt = new Context3(dformat.parse(day,cursor));
                if (day.length() == cursor.getIndex()) {
                    cachePattern(rawDayLength, ((SimpleDateFormat)dformat).toPattern());
                    return dt;
                } 
                dt = null;
            }
            // Reached only after every attempt failed, because each loop resets dt to null after a
            // miss.
            if (dt == null) {
                throw new WrappedException2("Error parsing Date value [" + day + "].");
            } 
            return dt;	
	}
    
    public Context3 parseWithPattern(String day,String dateFormat,boolean isUtc, boolean isLocal) throws Exception {
        // Passes the US locale, which only takes effect if this call creates the per-instance
        // formatter.
        return parseWithPatternLocale(day, dateFormat, isUtc, isLocal, Locale.US);
    }
    public Context3 parseWithPatternLocale (String day,String dateFormat,boolean isUtc, boolean isLocal, Locale useLocale) throws FunctionException {
        // The raw length is the cache key, while the length check below uses the normalized text.
        int rawDayLength = day.length();
        // Trims, shortens fractions beyond three digits and rewrites trailing offsets to +hhmm
        // before parsing.
        String candidate = normalizeFraction(day);
        if (isLocal) {
                dateFormat = toJavaPattern(dateFormat);
        }
        // The per-instance formatter with this pattern applied; its symbols come from the locale
        // of its first creation.
        SimpleDateFormat dformat = getPatternFormat(dateFormat, useLocale);
        ParsePosition pp = new ParsePosition(0);
        if (isUtc) {
            // A UTC zone set here stays on the shared formatter until a later call without isUtc
            // resets it below.
            dformat.setTimeZone(utcZone);
        } 
        // A formatter left in UTC by an earlier call goes back to the default zone.
        else if (dformat.getTimeZone().equals(utcZone)) {
            dformat.setTimeZone(TimeZone.getDefault());
        }
        // A mismatch returns null and leaves the position at 0, so the check below rejects it
        // without a separate null test.
        Context3 dt = new Context3(dformat.parse(candidate,pp));
        if (candidate.length() != pp.getIndex()) {
            // Throwing rather than returning null is what lets parseAny move on to the next
            // candidate from its catch blocks.
            throw new WrappedException2("Error parsing Date value [" + candidate + "].");
        }
        // Cached under the raw input length with the Java pattern actually used.
        cachePattern(rawDayLength,dateFormat);
        return dt;
    }
    
    private static void cachePattern(int length, String dateFormat) {
        // Skips the write when this length already has an entry and the pattern is stored under
        // any length, not necessarily this one; otherwise the entry for this length is replaced.
        // With A stored for 10 and B for 19, caching A for 19 changes nothing, while caching a new
        // C for 19 replaces B.
        if (lengthToPattern.containsKey(length) && lengthToPattern.containsValue(dateFormat)) {
            return;
        }
        lengthToPattern.put(length, dateFormat);
    }
    
    private static String stripParenthetical(String day) {
        String strippedDay = day;
        if (day.indexOf('(')  > -1) {
            // Drops everything from the first '(' on, so "... 05 GMT (EST)" becomes "... 05 GMT"
            // once the single trailing space is removed below; only one space is removed, and text
            // without '(' is returned as is.
            strippedDay = day.substring(0, day.indexOf("("));
            // If there is a trailing space, remove so there isn't an index mismatch in the parse instance
            if (strippedDay.endsWith(" ")) {
                strippedDay = strippedDay.substring(0, strippedDay.length()-1);
            }
        }
        return strippedDay;
    }
    
    private SimpleDateFormat getOutputFormat(Locale locale) {
        // Built on the first call with that call's locale and then reused, including any time zone
        // an earlier parseAny set on it.
        if (outputFormat == null) {
            outputFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
        }
        return outputFormat;
    }
    
    // Returns the shared non-lenient formatter with the given pattern applied.
    private SimpleDateFormat getPatternFormat (String pattern, Locale locale) {
        if (parseFormat == null) {
            // Starts from the locale's SHORT date formatter so that its DateFormatSymbols, such as
            // month and weekday names, come from the first locale given; the pattern itself is
            // replaced below.
            parseFormat =  (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
            // Non-lenient for every pattern applied later, since applyPattern keeps this setting.
            parseFormat.setLenient(false);
        }
        // applyPattern is skipped when the pattern is unchanged, which spares repeated pattern
        // compilation when parseAny or format reuse one pattern.
        if (!parseFormat.toPattern().equals(pattern)) {
            parseFormat.applyPattern(pattern);
        }
        return parseFormat;
    }

    
    
    public Context3 parseWithPattern(String day, String dateFormat, boolean isUtc) throws Exception {
        // Treats the pattern as .NET syntax (isLocal true), US locale passed on.
        return  parseWithPattern(day, dateFormat, isUtc, true);
    }
    public Context3 parseWithPattern(String day, String dateFormat) throws FunctionException {
        // Goes through the format-list path, so the text may be a ';'-separated list with keywords
        // and falls back to parseAny.
        return  parseWithFormats(day, dateFormat, false);
    }
    public Context3 parseWithFormats(String day,String dateFormat,boolean isUtc) throws FunctionException {
        // .NET patterns, errors raised, US locale.
        return parseWithFormats(day, dateFormat, isUtc, true, true);
    }
    
    public Context3 parseWithFormats(String day,String dateFormat, boolean isUtc, boolean isLocal, boolean raiseErrors) throws FunctionException {
        return parseWithFormatsLocale(day, dateFormat, isUtc, isLocal, raiseErrors, Locale.US);
    }
    public Context3 parseWithFormatsLocale(String day,String dateFormat, boolean isUtc, boolean isLocal, boolean raiseErrors, Locale locale) throws FunctionException {
        return parseWithFormats(day, dateFormat, isUtc, isLocal, raiseErrors, locale, false);
    }
    
    public Context3 parseWithFormats(String day,String dateFormat, boolean isUtc, boolean isLocal, boolean raiseErrors, Locale locale, boolean unused) throws FunctionException {
        Context3 dt = null;
        // A non-empty list is split on ';' for the array overload; an empty one goes straight to
        // parseAny with the given locale.
        if (!StringUtil.isNullOrEmpty(dateFormat)){
            dt = this.parseWithFormats(day, StringUtil.split(dateFormat, true, ';'),isUtc,isLocal,raiseErrors,locale);
        }
        else {
            dt = parseAny(day,isUtc,locale);
        }
        return dt;
    }
    
    public Context3 parseWithFormats(String day,String[] formatList, boolean isUtc, boolean isLocal, boolean raiseErrors, Locale locale) throws FunctionException {
    	// Raw length kept as the cache key before the value is normalized inside the loop.
    	int rawDayLength = day.length();        
        Context3 dt = null;
        WrappedException2 parseError;
        // A null list skips straight to the parseAny fallback.
        if (formatList != null){
    	    for (int i=0; i < formatList.length; i++) {
                // Reset per entry, so only the last entry's error can be thrown.
                parseError = null;
    		    try {
                    String format = formatList[i];
    			    if (format.equals("UNIX") || format.equals("UNIXMILIS") || format.equals("TICKS") || format.equals("FILETICKS")){
                                // Unlike the static variant, the numeric keywords here see day
                                // before normalizeFraction runs, unless an earlier pattern entry
                                // already replaced it, so surrounding spaces are not trimmed for
                                // them.
                                boolean fltOK = StringUtil.isNumeric(day, true);
                                // If the first character is a plus or minus, and the rest of the string is a number,
                                // it has to count
                                if(!fltOK && day.length() > 1){
                                    if(day.indexOf('-') == 0 || day.indexOf('+') == 0){
                                        fltOK = StringUtil.isNumeric(day.substring(1), true);
                                    }
                                }	
                                if (!fltOK){
                                    new WrappedException2("Error parsing Date value [" + day + "].");
                                    // Skipped without a recorded error, so this entry can never
                                    // trigger the throw below.
                                    continue;
                                }
			        // Same marker and ranges as the static variant: UNIX below 10^10, UNIXMILIS
			        // below 10^13, TICKS above 5 x 10^17, FILETICKS between 5 x 10^16 and 2 x
			        // 10^17; values outside fall through to the next entry.
			        double date = StringUtil.toDouble(day, 0.5d);
			        if (date != 0.5d) {
    	    			if (format.equals("UNIX") && (long)date < 10000000000L){
    	    				return Context3.fromUnixSeconds((long)date,isUtc);
    	    			}
  	    			    if (format.equals("UNIXMILIS") && (long)date < 10000000000000L){
  	    				    return Context3.fromUnixMilliseconds((long)date,isUtc);
  	    			    }
    	    			if (format.equals("TICKS") && (long)date > 500000000000000000L){
    	    				return new Context3((long)date,false);
    	    			}
    	    			if (format.equals("FILETICKS") && (long)date > 50000000000000000L && (long)date < 200000000000000000L){
    	    				return new Context3((long)date,true);
    	    			}
    				}
    			}
    				else if(format.equals("ODATA")) {
    					// Without "Date(" in the value the ODATA entry is skipped without an
    					// error.
    					if (StringUtil.isNullOrEmpty(day) || !(day.indexOf("Date(") > -1)) { continue; }
    				    	return parseJsonDate(day);
    				    }
    				    else {
    					    // The normalized text replaces day for the remaining entries and for
    					    // the fallback.
    					    day = normalizeFraction(day);
    					    if (isLocal) {
    							format = toJavaPattern(format);
    					    }

                            // Unlike the static variant, this reuses the instance's pattern
                            // formatter instead of building one per entry; its locale is the one
                            // of its first creation.
                            SimpleDateFormat dformat = getPatternFormat(format,locale);                            
                            ParsePosition pp = new ParsePosition(0);
    					    if (isUtc) {
    							dformat.setTimeZone(utcZone);
    					    }
                            else if (dformat.getTimeZone().equals(utcZone)) {
                                // A UTC zone left by an earlier isUtc call is put back to the
                                // default, so a local parse is not read as UTC.
                                dformat.setTimeZone(TimeZone.getDefault());
                            }
    					    dt = new Context3(dformat.parse(day,pp));
    					    // Only a parse consuming every character counts; a failed parse
    					    // returns null and leaves the index at 0.
    					    if (pp.getIndex() != day.length()) {
    							dt = null;
    							parseError = raiseErrors ? new WrappedException2("Error parsing the Date value [" + day + "].") : null;
    					    }
    					    if (dt != null) {
    					        // The Java pattern is remembered under the raw length for later
    					        // parseAny calls.
    					        cachePattern(rawDayLength,format);
    					        break;
    					    }
                    }
	    	    }
                catch(Exception e){
                        // Any exception, such as an invalid pattern from applyPattern, becomes
                        // this entry's error.
                        parseError = new WrappedException2("Error parsing the Date value [" + day + "].");
                }
                if(raiseErrors && parseError != null && (i+1) == formatList.length) {
                    // Only the last entry's own failure is thrown; with no error recorded the
                    // fallback below runs instead.
                    throw parseError;
                }
	    	}
    	}
   		// Fall back to parsing without a format hint.
    	if (dt == null) {
            // The fallback keeps the caller's locale and UTC choice.
            dt = parseAny(day,isUtc,locale);
        }
   		return dt;
    }
    
    /**
     * Generates a new instance of Context3 with a date value of now().
     * @return Date object.
     */
    public static Context3 now() {
        // Current instant in the default zone, not flagged UTC.
        return new Context3();
    }
    
    /**
     * Generates a new instance of Context3 with a utcdate value of now().
     * @return Date object as a UTC date.
     */
    public static Context3 nowUtc() {
        // toUtc shifts the instant by the default zone's offset so that its local reading shows
        // the UTC wall clock, and flags the copy as UTC.
        return new Context3().toUtc();
    }
    
    /**
     * Determine if the indicated year is a leap year.
     * @param year Any integer between 1 and 9999 inclusive representing the year to be tested.
     * @return true if the indicated year is a leap year, otherwise false.
     * @throws FunctionException if the year is out of bounds.
     */
    public static boolean isLeapYear(int year) throws FunctionException {
        // Outside 1 to 9999 throws instead of answering.
        if(year < 1 || year > 9999) {
            throw new WrappedException2("The year is out of range. (0 < year < 9999)");
        }
       if (year % 4 != 0) {
           return false;
       }
       // Gregorian rule: divisible by 4, except centuries, which must be divisible by 400. So 2004
       // is a leap year, 1900 is not, 2000 is, and 200 is not.
       if (year % 100 == 0) {
           return (year % 400) == 0;
       }
       return true;
    }
	
    /**
     * Clears the date format cache.
     */
    public static void clearCache() {
        // Only the length-to-pattern cache is cleared; patternCache and the preset formats stay.
        lengthToPattern.clear();
    }
    
    /**
     * Sets the current object to the indicated date.
     * @param day Date object.
     */
    public void setDate(Date day){
        // Replaces the state with a new calendar in the default zone. The UTC flag is not changed;
        // any stored Date is cleared.
        calendar = new GregorianCalendar();
        // setTime copies the instant, so later changes to the passed Date do not affect this
        // value.
        calendar.setTime(day);
        date = null;
    }
	
    /**
     * Adds the specified number of days to this Context3 object.
     * @param days Number of days to add.
     */
    public void addDays(int days){
        // ensureCalendar comes first in each add method because instances built from a Date have
        // no calendar yet. Adding to DAY_OF_YEAR carries into month and year and keeps the
        // wall-clock time across a daylight-saving change.
        ensureCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, days);
    }

    /**
     * Adds the specified number of hours to this Context3 object.
     * @param hours Number of hours to add.
     */
    public void addHours(int hours){
        ensureCalendar();
        // Hours, minutes, seconds and milliseconds are added as elapsed time, so across a
        // daylight-saving change addHours(24) can land an hour off from addDays(1).
        calendar.add(Calendar.HOUR_OF_DAY, hours);
    }

    /**
     * Adds the specified number of milliseconds to this Context3 object.
     * @param milliseconds Number of milliseconds to add.
     */
    public void addMilliseconds(int milliseconds){
        ensureCalendar();
        // The lenient calendar carries overflow into larger fields: adding 1500 ms to 00:00:00.800
        // gives 00:00:02.300.
        calendar.add(Calendar.MILLISECOND, milliseconds);
    }

    public void addLongMilliseconds(long milliseconds) {
        ensureCalendar();
        // Positive amounts beyond the int range are added in chunks of Integer.MAX_VALUE;
        // 5,000,000,000 ms goes in as two chunks of 2,147,483,647 and a remainder of 705,032,706.
        while (milliseconds > (long)Integer.MAX_VALUE) {
            calendar.add(Calendar.MILLISECOND, Integer.MAX_VALUE);
            milliseconds -= (long)Integer.MAX_VALUE;
        }
        calendar.add(Calendar.MILLISECOND, (int)milliseconds);
    }

    /**
     * Adds the specified number of minutes to this Context3 object.
     * @param minutes Number of minutes to add.
     */
    public void addMinutes(int minutes){
        ensureCalendar();
        calendar.add(Calendar.MINUTE, minutes);
    }

    /**
     * Adds the specified number of months to this Context3 object.
     * @param months Number of months to add.
     */
    public void addMonths(int months){
        ensureCalendar();
        // Month addition clamps the day to the target month's length: day 31 plus one month gives
        // day 30 in a 30-day month, and the 28th or 29th when it lands in February.
        calendar.add(Calendar.MONTH, months);
    }

    /**
     * Adds the specified number of seconds to this Context3 object.
     * @param seconds Number of seconds to add.
     */
    public void addSeconds(int seconds){
        ensureCalendar();
        calendar.add(Calendar.SECOND, seconds);
    }

    public void addLongSeconds(long seconds) {
        ensureCalendar();
        // Same chunking as addLongMilliseconds, in seconds: 3,000,000,000 s is one chunk of
        // 2,147,483,647 and a remainder of 852,516,353.
        while (seconds > (long)Integer.MAX_VALUE) {
            calendar.add(Calendar.SECOND, Integer.MAX_VALUE);
            seconds -= (long)Integer.MAX_VALUE;
        }
        calendar.add(Calendar.SECOND, (int)seconds);
    }

    /**
     * Adds the specified number of years to this Context3 object.
     * @param years Number of years to add.
     */
    public void addYears(int years){
        ensureCalendar();
        // Year addition also clamps: day 29 of February plus one year gives day 28 of February in
        // a common year.
        calendar.add(Calendar.YEAR, years);
    }

    /**
     * Compares this object to the specified object.
     * @param day The Date object to compare to this instance.
     */
    public int compareTo(Context3 day){
        ensureCalendar();
        // The argument's calendar is built as well, which clears that instance's stored Date.
        day.ensureCalendar();
        // Calendar.compareTo orders by instant only, so equal instants in different zones compare
        // as 0.
        return calendar.compareTo(day.calendar);
    }
	
    /**
     * Returns a value indicating whether this instance is equal to a specified object.
     * @param day The Date object to compare with this instance.
     * @return A boolean indicating true if the dates are identical otherwise false.
     */
    public boolean isSameAs(Context3 day){
        ensureCalendar();
        day.ensureCalendar();
        // Calendar.equals also compares the zone and calendar settings, so equal instants in
        // different zones are not the same here even though compareTo returns 0.
        return calendar.equals(day.calendar);
    }
	
    /**
     * Gets the time between this object and another provided object.
     * @param day The Date to measure time between.
     * @param interval The interval of time to return the difference in.
     * @return The difference of time between this object and another object.
     */
    public long differenceIn(Context3 day, int interval) throws WrappedException2
    {
        ensureCalendar();
        day.ensureCalendar();
        // This value minus day: positive when this one is later.
        long diff = calendar.getTimeInMillis() - day.calendar.getTimeInMillis();
    	switch(interval)
    	{
            case DAYS:
                // Integer division truncates toward zero. A value 3 days, 1 hour, 2 minutes and 4
                // seconds before day gives -262924 for SECONDS, -4382 for MINUTES, -73 for HOURS
                // and -3 for DAYS.
                return diff / (1000 * 60 * 60 * 24);
            case HOURS:
                return diff / (1000 * 60 * 60);
            case MINUTES:
                return diff / (1000 * 60);
            case SECONDS:
                return diff / 1000;
            case MILLISECONDS:
                return diff;
            default:
                // Any code other than the five constants throws.
                throw new WrappedException2("An unsupported interval type was specified.");
    	}
    }
    
    /**
     * Converts the DateTime object to a String given a .NET standard format specifier or a custom pattern.
     * @param format A standard format specifier or a custom pattern.
     */
    public String format(String format) {
        // Not UTC, .NET pattern conversion on, US locale.
        return format(format,false);
    }

    public String formatWith(String format, boolean isUtc, Locale language) {
        // Custom patterns are always treated as .NET syntax on this path.
        return format(format, isUtc, true, language);
    }

    public String format(String format, boolean isUtc, Locale language) { return formatWith(format, isUtc, language); }

    /**
     * Converts the DateTime object to a String given a .NET standard format specifier or a custom pattern.
     * @param format A standard format specifier or a custom pattern.
     * @param isUtc If true, the value is written in UTC.
     * @param localizeFormat If true, a custom pattern is converted from .NET syntax first.
     * @param locale The locale of a custom pattern; if null, a shared US formatter is used.
     * @return A formatted String representation of the object.
     */
    public String format(String format,boolean isUtc, boolean localizeFormat, Locale locale) {
        // When isNullOrEmpty reports the format blank, defaultPattern is written, the same text
        // toString gives.
        if (StringUtil.isNullOrEmpty(format))
            format = defaultPattern;
        // Set once the value to write is known to be in UTC.
        boolean utcConverted = false;
        DateFormat formatter = null;
        Context3 dt = null;
        // Preset formats are built on first use and then shared; they use the default locale,
        // whatever locale is passed here.
        initPresetFormats();
                // Gives a Date-based instance its calendar; from here on date is null for this
                // instance.
                ensureCalendar();
        // Single-letter specifiers are matched case-sensitively, as in .NET, while "short",
        // "full", "r", UNIX, UNIXMILIS and "file" ignore case. d, D, t and T map to date-only and
        // time-only presets and f, F, g, G and U to date-time presets, following the index layout
        // described at INDEX_0.
        if (format.equals("d") || format.equalsIgnoreCase("short")){
        	formatter = presetFormats[INDEX_16];
        }
        else if (format.equals("D") || format.equalsIgnoreCase("full")){
        	formatter = presetFormats[INDEX_19];
        }
        else if (format.equals("f")){
        	formatter = presetFormats[INDEX_12];
        }
        else if (format.equals("F")){
        	formatter = presetFormats[INDEX_13];
        }
        else if (format.equals("g")){
        	formatter = presetFormats[INDEX_0];
        }
        else if (format.equals("G")){
        	formatter = presetFormats[INDEX_1];
        }
        else if (format.equalsIgnoreCase("r")){
            // Built per call with English symbols so weekday and month names are English in any
            // locale; written in UTC, so the zone prints as GMT.
            formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new DateFormatSymbols(Locale.ENGLISH));
            isUtc = true;
        }
        else if (format.equals("s")){
                // The sortable form uses the instance's pattern formatter; its pattern carries no
                // zone.
                formatter = getPatternFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        }
        else if (format.equals("t")){
        	formatter = presetFormats[INDEX_20];
        }
        else if (format.equals("T")){
        	formatter = presetFormats[INDEX_21];
        }
        else if (format.equals("u")){
                // The Z is a quoted literal; forcing isUtc makes the digits match it.
                formatter = getPatternFormat("yyyy-MM-dd HH:mm:ss'Z'", locale);
                isUtc = true;
        }
        else if (format.equals("U")){
        	// Same FULL date, MEDIUM time preset as F, written in UTC.
        	formatter = presetFormats[INDEX_13];
        	isUtc = true;
        }
        else if (format.toUpperCase().equals("UNIX")) {
            // Whole seconds since the Unix epoch, truncated toward zero.
            return toUnixSeconds() + "";
        }
        else if (format.toUpperCase().equals("UNIXMILIS")) {
            return toUnixMilliseconds() + "";
        }
        else if (format.toLowerCase().equals("file")) {
            // Windows file-time ticks of the calendar's instant, whatever the utc flag.
            return StringUtil.longToString(unixMillisToFileTime(calendar.getTimeInMillis()));
        }
        else {
            // With localizeFormat off the pattern must already be in Java syntax.
            if (localizeFormat) {
                String oldFormat = format;
                // The converted form is cached per input pattern in patternCache.
                format = this.toJavaPattern(format);

                // A mask ending in Z writes a literal Z with the value in UTC.
    			if (oldFormat.endsWith("Z")) {
      				// The converted pattern is cut at its first 'Z' and a quoted 'Z' appended:
      				// "HH:mm:ssZ" becomes "HH:mm:ssZZZ" and then "HH:mm:ss'Z'". Anything after
      				// that first Z in the pattern is dropped.
      				format = format.substring(0, format.indexOf('Z')) + "'Z'";
    				utcConverted = utc;
    				if (!utcConverted) {
    					// The UTC copy is what gets formatted below; its instant is already
    					// shifted so that a default-zone reading shows UTC, which is why
    					// utcConverted keeps the isUtc branch below from switching the formatter
    					// to UTC as well.
    					dt = this.toUtc();
    					utcConverted = true;
    				}
    			}
            }
                
            // If locale is set, don't cache or use cached formatter
            if (locale != null) {
                // With a locale a new formatter is made per call, so neither the pattern nor the
                // zone changes below touch a shared formatter.
                formatter = new SimpleDateFormat(format, locale);
            }
            else
                formatter = getPatternFormat(format, Locale.US);
        }
        
        String zone = EMPTY;   
        // The zone set on a shared formatter is put back after formatting.
        TimeZone zoneMem = null;
        if(utcConverted && (format.equals("u") || !StringUtil.isNullOrEmpty(zone) && zone.endsWith("Z"))) {
        	dt = this.toLocal();
        }
        else if (!utcConverted && isUtc) {
        	// The formatter's zone is saved before switching to UTC so that a preset or
        	// per-instance formatter is put back after this call.
        	zoneMem = formatter.getTimeZone();
        	formatter.setTimeZone(utcZone);
        }
        else if (calendar.getTimeZone().equals(utcZone)) {
            // A calendar in utcZone, as left by the ticks constructor with local false, is written
            // in UTC even without isUtc, so its text matches what its getters return.
            zoneMem = formatter.getTimeZone();
            formatter.setTimeZone(utcZone);
        }
        
        String parsed;
        if(dt != null){
            // The UTC copy keeps its value in date, since it was built from a Date and its
            // calendar was never created.
            if (dt.date != null) {
                parsed = formatter.format(dt.date);
            }
            else {
                parsed = formatter.format(dt.calendar.getTime());
            }
        }
        else{
            if (date != null) {
                parsed = formatter.format(date);
            }
            else {
                parsed = formatter.format(calendar.getTime());
            }
        }
        // Restores the saved zone; preset formatters are shared by every instance, so leaving UTC
        // on them would change later output elsewhere.
        if (zoneMem != null) {
            formatter.setTimeZone(zoneMem);
        }
        // Write the zone offset as +hh:mm.
        if(format.endsWith("zzz") || format.endsWith("ZZZ")){
        	// Turns an RFC 822 offset into +hh:mm by inserting a colon before the last two
        	// characters. defaultPattern becomes "yyyy-MM-dd'T'HH:mm:ssZZZ" through toJavaPattern,
        	// so an offset "-0400" is written as "-04:00". The check reads the converted pattern,
        	// which is how .NET "zzz" qualifies.
        	parsed = parsed.substring(0,parsed.length()-2) + ":" + parsed.substring(parsed.length() - 2);
        }
        return parsed;
    }

    /**
     * Converts the DateTime object to a String given a .NET standard format specifier or a custom pattern.
     * @param format A standard format specifier or a custom pattern.
     * @param isUtc If true, the value is written in UTC.
     */
    public String format(String format, boolean isUtc) {
    	// US locale with .NET pattern conversion.
    	return formatWith(format, isUtc, Locale.US);
    }
    
    /**
     * Converts the DateTime object to a String representation given the standard format of 'yyyy-MM-dd'T'HH:mm:sszzz (2011-12-31T23:59:59-0400)
     * @return A formatted String representation of the object.
     */
    @Override
    public String toString() {
        // Default pattern with .NET conversion and the colon added to the offset.
        return format(defaultPattern);
    }

    /**
     * Returns a copy shifted from local time to UTC, or this instance if it already is UTC.
     */
    public Context3 toUtc(){

        // Already flagged: the same instance is returned, not a copy.
        if(utc){
            return this;
        }
        ensureCalendar();
        // A fresh calendar in the default zone, so the offset used comes from the default zone at
        // this instant, not from this value's own calendar zone.
        Calendar castCal = Calendar.getInstance();
        castCal.setTime(calendar.getTime());
        // Subtracts zone plus DST offset. In a zone at UTC-5 without daylight time, a value
        // reading 07:00 locally is the instant 12:00 UTC; subtracting -5 hours gives the instant
        // 17:00 UTC, which reads 12:00 in the default zone, the UTC wall clock.
        castCal.add(Calendar.MILLISECOND, -(castCal.get(Calendar.ZONE_OFFSET) + castCal.get(Calendar.DST_OFFSET)));
        Date converted = castCal.getTime();
        // The copy is Date-based and flagged UTC; its calendar is built on first use.
        Context3 dt = new Context3(converted, true);

        return dt;
    }

    /**
     * Returns a copy shifted from UTC to local time, or this instance if it is not UTC.
     */
    public Context3 toLocal(){

        if(!utc){
            return this;
        }
        ensureCalendar();
        Calendar castCal = Calendar.getInstance();
        castCal.setTime(calendar.getTime());
        // Adds the offset back, undoing toUtc: the instant 17:00 UTC from the example there
        // returns to 12:00 UTC in a UTC-5 zone.
        castCal.add(Calendar.MILLISECOND, (castCal.get(Calendar.ZONE_OFFSET) + castCal.get(Calendar.DST_OFFSET)));
        Date converted = castCal.getTime();
        // Date-based copy, not flagged.
        Context3 dt = new Context3(converted, false);

        return dt;
    }

    /**
     * Returns a copy shifted by the local zone offset minus the given offset.
     */
    public Context3 withOffset(int hours, int minutes, int seconds) {
        ensureCalendar();
        Calendar castCal = Calendar.getInstance();
        castCal.setTime(calendar.getTime());
        // caldiff is the default zone's total offset at this instant and pseudiff the requested
        // offset; the instant moves by their difference. With the default zone at UTC+1 and an
        // offset of 3 hours, caldiff is 3,600,000, pseudiff 10,800,000, and the instant moves back
        // by 7,200,000 ms.
        int caldiff = castCal.get(Calendar.ZONE_OFFSET) + castCal.get(Calendar.DST_OFFSET);
        int pseudiff = 0;
        
        pseudiff += 3600000 * hours;
        pseudiff += 60000 * minutes;
        pseudiff += 1000 * seconds;
        
        castCal.add(Calendar.MILLISECOND, caldiff-pseudiff);
        Date converted = castCal.getTime();
        // The copy is not flagged UTC, whatever this value's flag.
        Context3 dt = new Context3(converted);

        return dt;
    }

    /**
     * Returns a copy shifted from this value's time zone to the given one, or this instance if it is UTC.
     */
    public Context3 toTimeZone(TimeZone zone) {

        // UTC-flagged values are returned as they are, without conversion.
        if(utc){
            return this;
        }

        ensureCalendar();
        Calendar castCal = Calendar.getInstance();
        castCal.setTime(calendar.getTime());

        castCal.setTimeZone(zone);
        // The offsets are read at the same instant, first in the target zone and then in the
        // source zone. The clock is then moved by their difference. For example, from UTC-5 to
        // UTC+1 the value moves forward 6 hours. The calendar's zone is restored first, so get()
        // reads the source fields.
        int targetOffset = castCal.get(Calendar.ZONE_OFFSET) + castCal.get(Calendar.DST_OFFSET);

        castCal.setTimeZone(calendar.getTimeZone());
        int sourceOffset = castCal.get(Calendar.ZONE_OFFSET) + castCal.get(Calendar.DST_OFFSET);

        castCal.add(Calendar.MILLISECOND, targetOffset - sourceOffset);
        Date converted = castCal.getTime();
        // Date-based copy, not flagged; its calendar, built later, uses the default zone, so when
        // this value's calendar is also in the default zone the result shows the target zone's
        // wall clock as a default-zone reading.
        Context3 dt = new Context3(converted);

        return dt;
    }

    /**
     * Gets a long-format date string representation of the DateTime object.
     * @return A long-format date String.
     */
    public String toLongDate() {
        // Default-locale FULL date preset.
        return format("D");
    }
	
    /**
     * Gets a short-format date string representation of the DateTime object.
     * @return A short-format date String.
     */
    public String toShortDate() {
            // Default-locale SHORT date preset.
            return format("d");
	}

    /**
     * Gets a long-format time string representation of the DateTime object.
     * @return A long-format time String.
     */
    public String toLongTime() {
        // Default-locale MEDIUM time preset.
        return format("T");
    }
	
    /**
     * Gets a short-format time string representation of the DateTime object.
     * @return A short-format time String.
     */
    public String toShortTime() {
            // Default-locale SHORT time preset.
            return format("t");
	}
    
    /**
     * Gets an RFC 1123 string representation of the DateTime object.
     * @return An RFC 1123 formatted String.
     */
    public String toRfc1123() {
        // English names, written in UTC.
        return format("r");
    }

    public long toTicks() {
        ensureCalendar();
        int zoneOffset = 0;
        if(utc){
            // For a UTC-flagged value the calendar's offset is added back, undoing the shift toUtc
            // made, so the ticks describe the unshifted instant; unflagged values convert
            // directly.
            zoneOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        }
        // With unixMillisToTicks, 0 ms becomes 621,355,968,000,000,000 ticks.
        return unixMillisToTicks(calendar.getTimeInMillis()+ zoneOffset);
    }

    public long getTicks() { return toTicks(); }

    /**
     * Returns the year component of the date represented by this instance.
     * @return The year.
     */
    public int getYear() {
        ensureCalendar();
        // Components are read in the calendar's zone, which is the default zone unless a
        // constructor set GMT, as the ticks constructor with local false does.
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Returns the month component of the date represented by this instance.
     * @return The month component, expressed as a value between 1 and 12.
     */
    public int getMonth() {
        ensureCalendar();
        // +1 turns the 0-based Calendar month into 1 to 12.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Returns the day of the month represented by this instance.
     * @return The day component, expressed as a value between 1 and 31.
     */
    public int getDay() {
        ensureCalendar();
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the day of the week represented by this instance.
     * @return A value between 0 and 6, where 0 indicates Sunday, 1 indicates Monday, 2 indicates Tuesday, 3 indicates Wednesday, 4 indicates Thursday, 5 indicates Friday, and 6 indicates Saturday.
     */
    public int getDayOfWeek() {
        ensureCalendar();
        // Calendar numbers Sunday 1 to Saturday 7; subtracting 1 gives 0 to 6.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Returns which occurrence of its weekday in the month this date is.
     * @return A value between 1 and 5.
     */
    public int getWeekOfMonth() {
        ensureCalendar();
        // DAY_OF_WEEK_IN_MONTH counts occurrences, not calendar rows: days 1 to 7 give 1, days 8
        // to 14 give 2, and so on, whatever weekday day 1 falls on.
        return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    }

    /**
     * Returns the week of the year represented by this instance.
     * @return The week of the year, an integer in the range of 1 to 53.
     */
    public int getWeekOfYear() {
        ensureCalendar();
        // Week numbering follows the default locale's first day of week and minimal days in the
        // first week, so the same date can get different numbers in different locales.
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Returns the day of the year represented by this instance.
     * @return The day of the year, expressed as a value between 1 and 366.
     */
    public int getDayOfYear() {
        ensureCalendar();
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    public int getLastDayOfMonth() {
        ensureCalendar();
        // getActualMaximum looks at this month and year, giving 28 or 29 for February and 30 or 31
        // otherwise.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the hour component of the date represented by this instance.
     * @return The hour component, expressed as a value between 0 and 23.
     */
    public int getHour() {
        ensureCalendar();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns the minute component of the date represented by this instance.
     * @return The minute component, expressed as a value between 0 and 59.
     */
    public int getMinute() {
        ensureCalendar();
        return calendar.get(Calendar.MINUTE);
    }
	
    /**
     * Returns the second component of the date represented by this instance.
     * @return The second component, expressed as a value between 0 and 59.
     */
    public int getSecond() {
        ensureCalendar();
        return calendar.get(Calendar.SECOND);
    }
	
    /**
     * Gets the milliseconds portion of the date.
     * @return Milliseconds of the date.
     */
    public int getMillisecond() {
        ensureCalendar();
        return calendar.get(Calendar.MILLISECOND);
    }

    public int getMillis() { return getMillisecond(); }

    /**
     * Gets the value as a java.util.Date.
     *
     * @return the Date.
     */
    public Date getDate() {
    	// A still-unconverted Date is handed back as the same object; otherwise getTime creates a
    	// new Date from the calendar.
    	if(this.date != null){
    		return this.date;
    	}
        return calendar.getTime();
    }

    public Date toDate() { return getDate(); }

    public Date toJavaDate() { return getDate(); }

    /**
     * The value as a parameter of a SQL command: a Timestamp of its UTC instant.
     */
    public Timestamp toSqlValue() {
        // toUtc shifts an unflagged value so that a default-zone reading shows UTC, and the
        // Timestamp is built from that shifted instant; a UTC-flagged value is used unshifted.
        return new Timestamp(toUtc().getDate().getTime());
    }
    
    private static String normalizeFraction(String candidate) {
        // Values isNullOrEmpty accepts are returned unchanged.
        if (StringUtil.isNullOrEmpty(candidate)) {
            return candidate;
        }
        // Trimmed first, so the positions below count back from the last visible character.
        candidate = candidate.trim();
        String mangled = candidate;
        // Values of ten characters or fewer skip both rewrites.
        if (mangled.length() > 10) {
            // Cut the fraction of a second after the last '.' to at most three digits.
            if ((mangled.lastIndexOf('.') + 1) > 0) {
                // The digit run after the last '.' is copied up to three digits while being
                // counted in full; being stops at the first non-digit.
                int being = mangled.lastIndexOf('.') + 1;
                int start = being;
                StringBuilder ms = new StringBuilder();
                int it = 0;
                while (being < mangled.length() && mangled.charAt(being) >= '0' && mangled.charAt(being) <= '9') {
                    if (ms.length() < 3) {
                        ms.append(mangled.charAt(being));
                    }
                    being++;
                    it++;
                }
                // Rewrites only when there were more than three digits: ".1234567+0700" becomes
                // ".123+0700", keeping whatever followed the digits. Excess digits are cut, not
                // rounded.
                if (it > ms.length()) {
                    mangled = mangled.substring(0, start) + ms.toString() + (it + start < mangled.length() ? mangled.substring(start + it) : "");
                }
            }
        }
        if (mangled.length() > 10) {
                // Normalize the zone offset in the last six characters to +hhmm.
                String tzPart = mangled.substring(mangled.length() - 6);
                // The last six characters are searched for a sign at a known position to tell the
                // offset form; the checks run in order and at most one applies.
                int plusIndex = tzPart.lastIndexOf('+');
                int minusIndex = tzPart.lastIndexOf('-');
                int colonIndex = tzPart.lastIndexOf(':');
                // Account for format "+7"
                if (plusIndex == 4 || minusIndex == 4) {
                    // A sign at position 4 means one digit after it: " +7" becomes " +0700",
                    // making the value three characters longer.
                    tzPart = tzPart.substring(0, 5) + "0" + tzPart.substring(5) + "00";
                    mangled = mangled.substring(0, mangled.length() - 6) + tzPart;
                }
                // Account for format "+07"
                else if (plusIndex == 3 || minusIndex == 3) {
                    // A sign at position 3 means two digits: "+07" becomes "+0700".
                    tzPart = tzPart + "00";
                    mangled = mangled.substring(0, mangled.length() - 6) + tzPart;
                }
                // Account for format "+7:00"
                else if ((plusIndex == 1 || minusIndex == 1) && colonIndex == 3) {
                    // A sign at position 1 with a colon at 3 is the "+h:mm" form: "+7:00" becomes
                    // "+0700".
                    tzPart = tzPart.substring(0, 2) + "0" + tzPart.substring(2, 3) + tzPart.substring(4);
                    mangled = mangled.substring(0, mangled.length() - 6) + tzPart;
                }
                // Account for format "+00:00" or -00:00, but leave "GMT-07:00" alone
                else if ((plusIndex == 0 || minusIndex == 0) && colonIndex == 3) {
                    // A sign at 0 with a colon at 3 is "+hh:mm", and the colon is dropped:
                    // "+10:00" becomes "+1000". When the three characters before it are "GMT", as
                    // in "GMT-07:00", the text is left for the general zone parser.
                    if (!"GMT".equals(mangled.substring(mangled.length() - 9, mangled.length() - 6))) {
                        tzPart = tzPart.substring(0, 3) + tzPart.substring(4);
                        mangled = mangled.substring(0, mangled.length() - 6) + tzPart;
                    }
                }
                // Account for a trailing "Z"
                else if (tzPart.charAt(tzPart.length() - 1) == 'Z') {
                    // A trailing Z is replaced by "+0000": "42:45Z" becomes "42:45+0000".
                    tzPart = tzPart.substring(0, 5) + "+0000";
                    mangled = mangled.substring(0, mangled.length() - 6) + tzPart;
                }
        }
        return mangled;
    }
    
    public static Context3 fromUnixSeconds(long value, boolean isUtc) {
    	// Seconds times 1000; the multiplication is unchecked, so a magnitude above Long.MAX_VALUE
    	// / 1000 wraps around.
    	return Context3.fromUnixMilliseconds(value*1000, isUtc);
    }
    
    public static Context3 fromUnixMilliseconds(long value, boolean isUtc) {
    	// The constructor arguments only create the calendar; setTimeInMillis below replaces its
    	// instant.
    	Context3 start = new Context3(1970, 1, 1, 0, 0, 0, 0);
        // Switching to GMT before setting the instant does not change it; it only affects how
        // fields read until the zone changes below.
        start.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        start.calendar.setTimeInMillis(value);
        if (isUtc) {
        	// isUtc true keeps the instant and reads it in the default zone, unflagged.
        	start.calendar.setTimeZone(TimeZone.getDefault());
        }
        else {
            // isUtc false returns toUtc's copy: the instant shifted by the default zone's offset
            // and flagged UTC, so a default-zone reading shows the UTC wall clock of the Unix
            // time.
            start = start.toUtc();
        }
        return start;
    }
    
    public long toUnixSeconds() {
    	// Integer division truncates toward zero: -1500 ms gives -1 s.
    	return this.toUnixMilliseconds() / 1000;
    }

    public long toUnixMilliseconds() {
        ensureCalendar();
        // The calendar's instant as is; unlike toTicks, no offset is added back for UTC-flagged
        // values.
        return calendar.getTime().getTime();
    }
    
	public static Context3 parseJsonDate(String day) {
        Context3 dayz = null;
    	try
        {
            // Accepts "Date(millis[+-hhmm])" or the bare value.
            day = day.indexOf("Date(") >= 0 ? day.substring(day.indexOf("Date(") + 5, day.indexOf(")")) : day;
            // The last '+' is preferred. A '-' is looked for only when there is no '+'; a sign at
            // index 0 belongs to the millisecond value, not to an offset.
            int offsetIndex = day.lastIndexOf("+");
            // For "1500000000000+0200" the '+' at index 13 splits value and offset; for
            // "-86400000" the only '-' is at index 0 and stays with the value.
            offsetIndex = offsetIndex >= 0 ? offsetIndex : day.lastIndexOf("-");
            if (offsetIndex == 0)
                offsetIndex = -1;
            // unixSeconds holds milliseconds here; the next two steps move them to the tick origin
            // and into 100-ns ticks, the form the ticks constructor takes. Text that does not
            // convert becomes 0 through the default passed to toLong.
            long unixSeconds =	offsetIndex > -1 ?
                                StringUtil.toLong(day.substring(0, offsetIndex), 0l) :
                                StringUtil.toLong(day, 0l);

            // offset the unix milliseconds to jan1 year 1
            unixSeconds += 62135596800000l;
            // turn the milliseconds value into ticks
            unixSeconds *= 10000l;
            // local true shifts the instant so that the default-zone reading shows the UTC wall
            // clock of the milliseconds.
            dayz = new Context3(unixSeconds, false, true);
            // The zone offset before the hour shift, compared afterwards to catch a
            // daylight-saving boundary crossed by it.
            int initialZoneOffset = dayz.calendar.getTimeZone().getOffset(dayz.calendar.getTime().getTime());
            if (offsetIndex > -1) {
                // Integer division keeps only the hours: "+0200" adds 2 hours, "-0500" subtracts
                // 5, and "+0530" adds 5, dropping the 30 minutes.
                dayz.addHours(StringUtil.toInt(day.substring(offsetIndex)) / 100);
            }
            // Undo any daylight saving change caused by the shift.
            int finalZoneOffset = dayz.calendar.getTimeZone().getOffset(dayz.calendar.getTime().getTime());
            if (finalZoneOffset != initialZoneOffset) {
                // If the shift crossed into or out of daylight time, the difference is added back
                // so the wall clock moves by exactly the offset hours.
                dayz.addMilliseconds(initialZoneOffset - finalZoneOffset);
            }

        }
        catch (Exception e)
        {
            // Any failure, such as "Date(" without a closing ")", yields tick 0 read in UTC
            // instead of an exception.
            dayz = new Context3(0l, false, false);
        }
        return dayz;
    }

    // Parses a date and converts it to the given time zone.
    public static Context3 parseToZone(String day, String tz) throws FunctionException {
        // Parsed by a throwaway instance with the US locale and not as UTC, then converted.
        Context3 when = new Context3(1970, 1, 1, 0,0,0,0).parseAny(day);
        return convertToZone(when, tz);
    }
    
    public static Context3 convertToZone (Context3 keepComponents, String tz) throws FunctionException {
    	new Context3(keepComponents.getDate());
    	// TimeZone.getTimeZone returns GMT for an ID it does not know, so a GMT result for
    	// anything but "GMT" or "UTC" marks an unknown ID; "GMT" is compared ignoring case, "UTC"
    	// exactly.
    	TimeZone targetZone = TimeZone.getTimeZone(tz);

        // For "Eastern Standard Time", unknown to TimeZone, the lookup below yields
        // "America/New_York".
        if (!tz.equalsIgnoreCase("GMT") && !tz.equals("UTC") && targetZone.getID().equals("GMT")) {
            // Java does not know Windows zone IDs; map them to IANA IDs first.
            targetZone = TimeZone.getTimeZone(toIanaZone(tz));
            // toIanaZone already throws for an unmapped Windows ID; this check catches a mapped
            // IANA ID that this JVM still does not know.
            if (targetZone.getID().equals("GMT")) {
                throw new WrappedException2("Unable to resolve the timezone \"" + tz + "\" to one recognized by the system.");
            }
        }
        // toTimeZone returns a UTC-flagged value unchanged.
        return keepComponents.toTimeZone(targetZone);
    }
    
    private static void initZoneMaps() {
        // 455 is the number of put calls into ianaToWindows below; while the table holds that many
        // entries the block is not run again and no lock is taken. The same test inside the lock
        // stops a thread that waited from filling the tables a second time.
        if (ianaToWindows.size() == 455) {
            return;
        }
        synchronized(zoneLock) {
            if (ianaToWindows.size() == 455) {
                return;
            }
            // IANA ID to Windows ID; several IANA IDs share one Windows ID, e.g. "Europe/Madrid"
            // and "Europe/Paris" both map to "Romance Standard Time".
            ianaToWindows.put("Africa/Abidjan","Greenwich Standard Time");
            ianaToWindows.put("Africa/Accra","Greenwich Standard Time");
            ianaToWindows.put("Africa/Addis_Ababa","E. Africa Standard Time");
            ianaToWindows.put("Africa/Algiers","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Asmera","E. Africa Standard Time");
            ianaToWindows.put("Africa/Bamako","Greenwich Standard Time");
            ianaToWindows.put("Africa/Bangui","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Banjul","Greenwich Standard Time");
            ianaToWindows.put("Africa/Bissau","Greenwich Standard Time");
            ianaToWindows.put("Africa/Blantyre","South Africa Standard Time");
            ianaToWindows.put("Africa/Brazzaville","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Bujumbura","South Africa Standard Time");
            ianaToWindows.put("Africa/Cairo","Egypt Standard Time");
            ianaToWindows.put("Africa/Casablanca","Morocco Standard Time");
            ianaToWindows.put("Africa/Ceuta","Romance Standard Time");
            ianaToWindows.put("Africa/Conakry","Greenwich Standard Time");
            ianaToWindows.put("Africa/Dakar","Greenwich Standard Time");
            ianaToWindows.put("Africa/Dar_es_Salaam","E. Africa Standard Time");
            ianaToWindows.put("Africa/Djibouti","E. Africa Standard Time");
            ianaToWindows.put("Africa/Douala","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/El_Aaiun","Morocco Standard Time");
            ianaToWindows.put("Africa/Freetown","Greenwich Standard Time");
            ianaToWindows.put("Africa/Gaborone","South Africa Standard Time");
            ianaToWindows.put("Africa/Harare","South Africa Standard Time");
            ianaToWindows.put("Africa/Johannesburg","South Africa Standard Time");
            ianaToWindows.put("Africa/Juba","E. Africa Standard Time");
            ianaToWindows.put("Africa/Kampala","E. Africa Standard Time");
            ianaToWindows.put("Africa/Khartoum","E. Africa Standard Time");
            ianaToWindows.put("Africa/Kigali","South Africa Standard Time");
            ianaToWindows.put("Africa/Kinshasa","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Lagos","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Libreville","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Lome","Greenwich Standard Time");
            ianaToWindows.put("Africa/Luanda","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Lubumbashi","South Africa Standard Time");
            ianaToWindows.put("Africa/Lusaka","South Africa Standard Time");
            ianaToWindows.put("Africa/Malabo","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Maputo","South Africa Standard Time");
            ianaToWindows.put("Africa/Maseru","South Africa Standard Time");
            ianaToWindows.put("Africa/Mbabane","South Africa Standard Time");
            ianaToWindows.put("Africa/Mogadishu","E. Africa Standard Time");
            ianaToWindows.put("Africa/Monrovia","Greenwich Standard Time");
            ianaToWindows.put("Africa/Nairobi","E. Africa Standard Time");
            ianaToWindows.put("Africa/Ndjamena","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Niamey","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Nouakchott","Greenwich Standard Time");
            ianaToWindows.put("Africa/Ouagadougou","Greenwich Standard Time");
            ianaToWindows.put("Africa/Porto-Novo","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Sao_Tome","Greenwich Standard Time");
            ianaToWindows.put("Africa/Tripoli","Libya Standard Time");
            ianaToWindows.put("Africa/Tunis","W. Central Africa Standard Time");
            ianaToWindows.put("Africa/Windhoek","Namibia Standard Time");
            ianaToWindows.put("America/Adak","Aleutian Standard Time");
            ianaToWindows.put("America/Anchorage","Alaskan Standard Time");
            ianaToWindows.put("America/Anguilla","SA Western Standard Time");
            ianaToWindows.put("America/Antigua","SA Western Standard Time");
            ianaToWindows.put("America/Araguaina","Tocantins Standard Time");
            ianaToWindows.put("America/Argentina/La_Rioja","Argentina Standard Time");
            ianaToWindows.put("America/Argentina/Rio_Gallegos","Argentina Standard Time");
            ianaToWindows.put("America/Argentina/Salta","Argentina Standard Time");
            ianaToWindows.put("America/Argentina/San_Juan","Argentina Standard Time");
            ianaToWindows.put("America/Argentina/San_Luis","Argentina Standard Time");
            ianaToWindows.put("America/Argentina/Tucuman","Argentina Standard Time");
            ianaToWindows.put("America/Argentina/Ushuaia","Argentina Standard Time");
            ianaToWindows.put("America/Aruba","SA Western Standard Time");
            ianaToWindows.put("America/Asuncion","Paraguay Standard Time");
            ianaToWindows.put("America/Bahia","Bahia Standard Time");
            ianaToWindows.put("America/Bahia_Banderas","Central Standard Time (Mexico)");
            ianaToWindows.put("America/Barbados","SA Western Standard Time");
            ianaToWindows.put("America/Belem","SA Eastern Standard Time");
            ianaToWindows.put("America/Belize","Central America Standard Time");
            ianaToWindows.put("America/Blanc-Sablon","SA Western Standard Time");
            ianaToWindows.put("America/Boa_Vista","SA Western Standard Time");
            ianaToWindows.put("America/Bogota","SA Pacific Standard Time");
            ianaToWindows.put("America/Boise","Mountain Standard Time");
            ianaToWindows.put("America/Buenos_Aires","Argentina Standard Time");
            ianaToWindows.put("America/Cambridge_Bay","Mountain Standard Time");
            ianaToWindows.put("America/Campo_Grande","Central Brazilian Standard Time");
            ianaToWindows.put("America/Cancun","Eastern Standard Time (Mexico)");
            ianaToWindows.put("America/Caracas","Venezuela Standard Time");
            ianaToWindows.put("America/Catamarca","Argentina Standard Time");
            ianaToWindows.put("America/Cayenne","SA Eastern Standard Time");
            ianaToWindows.put("America/Cayman","SA Pacific Standard Time");
            ianaToWindows.put("America/Chicago","Central Standard Time");
            ianaToWindows.put("America/Chihuahua","Mountain Standard Time (Mexico)");
            ianaToWindows.put("America/Coral_Harbour","SA Pacific Standard Time");
            ianaToWindows.put("America/Cordoba","Argentina Standard Time");
            ianaToWindows.put("America/Costa_Rica","Central America Standard Time");
            ianaToWindows.put("America/Creston","US Mountain Standard Time");
            ianaToWindows.put("America/Cuiaba","Central Brazilian Standard Time");
            ianaToWindows.put("America/Curacao","SA Western Standard Time");
            ianaToWindows.put("America/Danmarkshavn","UTC");
            ianaToWindows.put("America/Dawson","Pacific Standard Time");
            ianaToWindows.put("America/Dawson_Creek","US Mountain Standard Time");
            ianaToWindows.put("America/Denver","Mountain Standard Time");
            ianaToWindows.put("America/Detroit","Eastern Standard Time");
            ianaToWindows.put("America/Dominica","SA Western Standard Time");
            ianaToWindows.put("America/Edmonton","Mountain Standard Time");
            ianaToWindows.put("America/Eirunepe","SA Pacific Standard Time");
            ianaToWindows.put("America/El_Salvador","Central America Standard Time");
            ianaToWindows.put("America/Fort_Nelson","US Mountain Standard Time");
            ianaToWindows.put("America/Fortaleza","SA Eastern Standard Time");
            ianaToWindows.put("America/Glace_Bay","Atlantic Standard Time");
            ianaToWindows.put("America/Godthab","Greenland Standard Time");
            ianaToWindows.put("America/Goose_Bay","Atlantic Standard Time");
            ianaToWindows.put("America/Grand_Turk","Turks And Caicos Standard Time");
            ianaToWindows.put("America/Grenada","SA Western Standard Time");
            ianaToWindows.put("America/Guadeloupe","SA Western Standard Time");
            ianaToWindows.put("America/Guatemala","Central America Standard Time");
            ianaToWindows.put("America/Guayaquil","SA Pacific Standard Time");
            ianaToWindows.put("America/Guyana","SA Western Standard Time");
            ianaToWindows.put("America/Halifax","Atlantic Standard Time");
            ianaToWindows.put("America/Havana","Cuba Standard Time");
            ianaToWindows.put("America/Hermosillo","US Mountain Standard Time");
            ianaToWindows.put("America/Indiana/Knox","Central Standard Time");
            ianaToWindows.put("America/Indiana/Marengo","US Eastern Standard Time");
            ianaToWindows.put("America/Indiana/Petersburg","Eastern Standard Time");
            ianaToWindows.put("America/Indiana/Tell_City","Central Standard Time");
            ianaToWindows.put("America/Indiana/Vevay","US Eastern Standard Time");
            ianaToWindows.put("America/Indiana/Vincennes","Eastern Standard Time");
            ianaToWindows.put("America/Indiana/Winamac","Eastern Standard Time");
            ianaToWindows.put("America/Indianapolis","US Eastern Standard Time");
            ianaToWindows.put("America/Inuvik","Mountain Standard Time");
            ianaToWindows.put("America/Iqaluit","Eastern Standard Time");
            ianaToWindows.put("America/Jamaica","SA Pacific Standard Time");
            ianaToWindows.put("America/Jujuy","Argentina Standard Time");
            ianaToWindows.put("America/Juneau","Alaskan Standard Time");
            ianaToWindows.put("America/Kentucky/Monticello","Eastern Standard Time");
            ianaToWindows.put("America/Kralendijk","SA Western Standard Time");
            ianaToWindows.put("America/La_Paz","SA Western Standard Time");
            ianaToWindows.put("America/Lima","SA Pacific Standard Time");
            ianaToWindows.put("America/Los_Angeles","Pacific Standard Time");
            ianaToWindows.put("America/Louisville","Eastern Standard Time");
            ianaToWindows.put("America/Lower_Princes","SA Western Standard Time");
            ianaToWindows.put("America/Maceio","SA Eastern Standard Time");
            ianaToWindows.put("America/Managua","Central America Standard Time");
            ianaToWindows.put("America/Manaus","SA Western Standard Time");
            ianaToWindows.put("America/Marigot","SA Western Standard Time");
            ianaToWindows.put("America/Martinique","SA Western Standard Time");
            ianaToWindows.put("America/Matamoros","Central Standard Time");
            ianaToWindows.put("America/Mazatlan","Mountain Standard Time (Mexico)");
            ianaToWindows.put("America/Mendoza","Argentina Standard Time");
            ianaToWindows.put("America/Menominee","Central Standard Time");
            ianaToWindows.put("America/Merida","Central Standard Time (Mexico)");
            ianaToWindows.put("America/Metlakatla","Alaskan Standard Time");
            ianaToWindows.put("America/Mexico_City","Central Standard Time (Mexico)");
            ianaToWindows.put("America/Miquelon","Saint Pierre Standard Time");
            ianaToWindows.put("America/Moncton","Atlantic Standard Time");
            ianaToWindows.put("America/Monterrey","Central Standard Time (Mexico)");
            ianaToWindows.put("America/Montevideo","Montevideo Standard Time");
            ianaToWindows.put("America/Montreal","Eastern Standard Time");
            ianaToWindows.put("America/Montserrat","SA Western Standard Time");
            ianaToWindows.put("America/Nassau","Eastern Standard Time");
            ianaToWindows.put("America/New_York","Eastern Standard Time");
            ianaToWindows.put("America/Nipigon","Eastern Standard Time");
            ianaToWindows.put("America/Nome","Alaskan Standard Time");
            ianaToWindows.put("America/Noronha","UTC-02");
            ianaToWindows.put("America/North_Dakota/Beulah","Central Standard Time");
            ianaToWindows.put("America/North_Dakota/Center","Central Standard Time");
            ianaToWindows.put("America/North_Dakota/New_Salem","Central Standard Time");
            ianaToWindows.put("America/Ojinaga","Mountain Standard Time");
            ianaToWindows.put("America/Panama","SA Pacific Standard Time");
            ianaToWindows.put("America/Pangnirtung","Eastern Standard Time");
            ianaToWindows.put("America/Paramaribo","SA Eastern Standard Time");
            ianaToWindows.put("America/Phoenix","US Mountain Standard Time");
            ianaToWindows.put("America/Port_of_Spain","SA Western Standard Time");
            ianaToWindows.put("America/Port-au-Prince","Haiti Standard Time");
            ianaToWindows.put("America/Porto_Velho","SA Western Standard Time");
            ianaToWindows.put("America/Puerto_Rico","SA Western Standard Time");
            ianaToWindows.put("America/Rainy_River","Central Standard Time");
            ianaToWindows.put("America/Rankin_Inlet","Central Standard Time");
            ianaToWindows.put("America/Recife","SA Eastern Standard Time");
            ianaToWindows.put("America/Regina","Canada Central Standard Time");
            ianaToWindows.put("America/Resolute","Central Standard Time");
            ianaToWindows.put("America/Rio_Branco","SA Pacific Standard Time");
            ianaToWindows.put("America/Santa_Isabel","Pacific Standard Time (Mexico)");
            ianaToWindows.put("America/Santarem","SA Eastern Standard Time");
            ianaToWindows.put("America/Santiago","Pacific SA Standard Time");
            ianaToWindows.put("America/Santo_Domingo","SA Western Standard Time");
            ianaToWindows.put("America/Sao_Paulo","E. South America Standard Time");
            ianaToWindows.put("America/Scoresbysund","Azores Standard Time");
            ianaToWindows.put("America/Sitka","Alaskan Standard Time");
            ianaToWindows.put("America/St_Barthelemy","SA Western Standard Time");
            ianaToWindows.put("America/St_Johns","Newfoundland Standard Time");
            ianaToWindows.put("America/St_Kitts","SA Western Standard Time");
            ianaToWindows.put("America/St_Lucia","SA Western Standard Time");
            ianaToWindows.put("America/St_Thomas","SA Western Standard Time");
            ianaToWindows.put("America/St_Vincent","SA Western Standard Time");
            ianaToWindows.put("America/Swift_Current","Canada Central Standard Time");
            ianaToWindows.put("America/Tegucigalpa","Central America Standard Time");
            ianaToWindows.put("America/Thule","Atlantic Standard Time");
            ianaToWindows.put("America/Thunder_Bay","Eastern Standard Time");
            ianaToWindows.put("America/Tijuana","Pacific Standard Time (Mexico)");
            ianaToWindows.put("America/Toronto","Eastern Standard Time");
            ianaToWindows.put("America/Tortola","SA Western Standard Time");
            ianaToWindows.put("America/Vancouver","Pacific Standard Time");
            ianaToWindows.put("America/Whitehorse","Pacific Standard Time");
            ianaToWindows.put("America/Winnipeg","Central Standard Time");
            ianaToWindows.put("America/Yakutat","Alaskan Standard Time");
            ianaToWindows.put("America/Yellowknife","Mountain Standard Time");
            ianaToWindows.put("Antarctica/Casey","Central Pacific Standard Time");
            ianaToWindows.put("Antarctica/Davis","SE Asia Standard Time");
            ianaToWindows.put("Antarctica/DumontDUrville","West Pacific Standard Time");
            ianaToWindows.put("Antarctica/Macquarie","Central Pacific Standard Time");
            ianaToWindows.put("Antarctica/Mawson","West Asia Standard Time");
            ianaToWindows.put("Antarctica/McMurdo","New Zealand Standard Time");
            ianaToWindows.put("Antarctica/Palmer","Pacific SA Standard Time");
            ianaToWindows.put("Antarctica/Rothera","SA Eastern Standard Time");
            ianaToWindows.put("Antarctica/Syowa","E. Africa Standard Time");
            ianaToWindows.put("Antarctica/Vostok","Central Asia Standard Time");
            ianaToWindows.put("Arctic/Longyearbyen","W. Europe Standard Time");
            ianaToWindows.put("Asia/Aden","Arab Standard Time");
            ianaToWindows.put("Asia/Almaty","Central Asia Standard Time");
            ianaToWindows.put("Asia/Amman","Jordan Standard Time");
            ianaToWindows.put("Asia/Anadyr","Russia Time Zone 11");
            ianaToWindows.put("Asia/Aqtau","West Asia Standard Time");
            ianaToWindows.put("Asia/Aqtobe","West Asia Standard Time");
            ianaToWindows.put("Asia/Ashgabat","West Asia Standard Time");
            ianaToWindows.put("Asia/Atyrau","West Asia Standard Time");
            ianaToWindows.put("Asia/Baghdad","Arabic Standard Time");
            ianaToWindows.put("Asia/Bahrain","Arab Standard Time");
            ianaToWindows.put("Asia/Baku","Azerbaijan Standard Time");
            ianaToWindows.put("Asia/Bangkok","SE Asia Standard Time");
            ianaToWindows.put("Asia/Barnaul","Altai Standard Time");
            ianaToWindows.put("Asia/Beirut","Middle East Standard Time");
            ianaToWindows.put("Asia/Bishkek","Central Asia Standard Time");
            ianaToWindows.put("Asia/Brunei","Singapore Standard Time");
            ianaToWindows.put("Asia/Calcutta","India Standard Time");
            ianaToWindows.put("Asia/Chita","Transbaikal Standard Time");
            ianaToWindows.put("Asia/Choibalsan","Ulaanbaatar Standard Time");
            ianaToWindows.put("Asia/Colombo","Sri Lanka Standard Time");
            ianaToWindows.put("Asia/Damascus","Syria Standard Time");
            ianaToWindows.put("Asia/Dhaka","Bangladesh Standard Time");
            ianaToWindows.put("Asia/Dili","Tokyo Standard Time");
            ianaToWindows.put("Asia/Dubai","Arabian Standard Time");
            ianaToWindows.put("Asia/Dushanbe","West Asia Standard Time");
            ianaToWindows.put("Asia/Gaza","West Bank Standard Time");
            ianaToWindows.put("Asia/Hebron","West Bank Standard Time");
            ianaToWindows.put("Asia/Hong_Kong","China Standard Time");
            ianaToWindows.put("Asia/Hovd","W. Mongolia Standard Time");
            ianaToWindows.put("Asia/Irkutsk","North Asia East Standard Time");
            ianaToWindows.put("Asia/Jakarta","SE Asia Standard Time");
            ianaToWindows.put("Asia/Jayapura","Tokyo Standard Time");
            ianaToWindows.put("Asia/Jerusalem","Israel Standard Time");
            ianaToWindows.put("Asia/Kabul","Afghanistan Standard Time");
            ianaToWindows.put("Asia/Kamchatka","Russia Time Zone 11");
            ianaToWindows.put("Asia/Karachi","Pakistan Standard Time");
            ianaToWindows.put("Asia/Katmandu","Nepal Standard Time");
            ianaToWindows.put("Asia/Khandyga","Yakutsk Standard Time");
            ianaToWindows.put("Asia/Krasnoyarsk","North Asia Standard Time");
            ianaToWindows.put("Asia/Kuala_Lumpur","Singapore Standard Time");
            ianaToWindows.put("Asia/Kuching","Singapore Standard Time");
            ianaToWindows.put("Asia/Kuwait","Arab Standard Time");
            ianaToWindows.put("Asia/Macau","China Standard Time");
            ianaToWindows.put("Asia/Magadan","Magadan Standard Time");
            ianaToWindows.put("Asia/Makassar","Singapore Standard Time");
            ianaToWindows.put("Asia/Manila","Singapore Standard Time");
            ianaToWindows.put("Asia/Muscat","Arabian Standard Time");
            ianaToWindows.put("Asia/Nicosia","GTB Standard Time");
            ianaToWindows.put("Asia/Novokuznetsk","North Asia Standard Time");
            ianaToWindows.put("Asia/Novosibirsk","N. Central Asia Standard Time");
            ianaToWindows.put("Asia/Omsk","Omsk Standard Time");
            ianaToWindows.put("Asia/Oral","West Asia Standard Time");
            ianaToWindows.put("Asia/Phnom_Penh","SE Asia Standard Time");
            ianaToWindows.put("Asia/Pontianak","SE Asia Standard Time");
            ianaToWindows.put("Asia/Pyongyang","North Korea Standard Time");
            ianaToWindows.put("Asia/Qatar","Arab Standard Time");
            ianaToWindows.put("Asia/Qyzylorda","Central Asia Standard Time");
            ianaToWindows.put("Asia/Rangoon","Myanmar Standard Time");
            ianaToWindows.put("Asia/Riyadh","Arab Standard Time");
            ianaToWindows.put("Asia/Saigon","SE Asia Standard Time");
            ianaToWindows.put("Asia/Sakhalin","Sakhalin Standard Time");
            ianaToWindows.put("Asia/Samarkand","West Asia Standard Time");
            ianaToWindows.put("Asia/Seoul","Korea Standard Time");
            ianaToWindows.put("Asia/Shanghai","China Standard Time");
            ianaToWindows.put("Asia/Singapore","Singapore Standard Time");
            ianaToWindows.put("Asia/Srednekolymsk","Russia Time Zone 10");
            ianaToWindows.put("Asia/Taipei","Taipei Standard Time");
            ianaToWindows.put("Asia/Tashkent","West Asia Standard Time");
            ianaToWindows.put("Asia/Tbilisi","Georgian Standard Time");
            ianaToWindows.put("Asia/Tehran","Iran Standard Time");
            ianaToWindows.put("Asia/Thimphu","Bangladesh Standard Time");
            ianaToWindows.put("Asia/Tokyo","Tokyo Standard Time");
            ianaToWindows.put("Asia/Tomsk","Tomsk Standard Time");
            ianaToWindows.put("Asia/Ulaanbaatar","Ulaanbaatar Standard Time");
            ianaToWindows.put("Asia/Urumqi","Central Asia Standard Time");
            ianaToWindows.put("Asia/Ust-Nera","Vladivostok Standard Time");
            ianaToWindows.put("Asia/Vientiane","SE Asia Standard Time");
            ianaToWindows.put("Asia/Vladivostok","Vladivostok Standard Time");
            ianaToWindows.put("Asia/Yakutsk","Yakutsk Standard Time");
            ianaToWindows.put("Asia/Yekaterinburg","Ekaterinburg Standard Time");
            ianaToWindows.put("Asia/Yerevan","Caucasus Standard Time");
            ianaToWindows.put("Atlantic/Azores","Azores Standard Time");
            ianaToWindows.put("Atlantic/Bermuda","Atlantic Standard Time");
            ianaToWindows.put("Atlantic/Canary","GMT Standard Time");
            ianaToWindows.put("Atlantic/Cape_Verde","Cape Verde Standard Time");
            ianaToWindows.put("Atlantic/Faeroe","GMT Standard Time");
            ianaToWindows.put("Atlantic/Madeira","GMT Standard Time");
            ianaToWindows.put("Atlantic/Reykjavik","Greenwich Standard Time");
            ianaToWindows.put("Atlantic/South_Georgia","UTC-02");
            ianaToWindows.put("Atlantic/St_Helena","Greenwich Standard Time");
            ianaToWindows.put("Atlantic/Stanley","SA Eastern Standard Time");
            ianaToWindows.put("Australia/Adelaide","Cen. Australia Standard Time");
            ianaToWindows.put("Australia/Brisbane","E. Australia Standard Time");
            ianaToWindows.put("Australia/Broken_Hill","Cen. Australia Standard Time");
            ianaToWindows.put("Australia/Currie","Tasmania Standard Time");
            ianaToWindows.put("Australia/Darwin","AUS Central Standard Time");
            ianaToWindows.put("Australia/Eucla","Aus Central W. Standard Time");
            ianaToWindows.put("Australia/Hobart","Tasmania Standard Time");
            ianaToWindows.put("Australia/Lindeman","E. Australia Standard Time");
            ianaToWindows.put("Australia/Lord_Howe","Lord Howe Standard Time");
            ianaToWindows.put("Australia/Melbourne","AUS Eastern Standard Time");
            ianaToWindows.put("Australia/Perth","W. Australia Standard Time");
            ianaToWindows.put("Australia/Sydney","AUS Eastern Standard Time");
            ianaToWindows.put("CST6CDT","Central Standard Time");
            ianaToWindows.put("EST5EDT","Eastern Standard Time");
            ianaToWindows.put("Etc/GMT","UTC");
            ianaToWindows.put("Etc/GMT+1","Cape Verde Standard Time");
            ianaToWindows.put("Etc/GMT+10","Hawaiian Standard Time");
            ianaToWindows.put("Etc/GMT+11","UTC-11");
            ianaToWindows.put("Etc/GMT+12","Dateline Standard Time");
            ianaToWindows.put("Etc/GMT+2","UTC-02");
            ianaToWindows.put("Etc/GMT+3","SA Eastern Standard Time");
            ianaToWindows.put("Etc/GMT+4","SA Western Standard Time");
            ianaToWindows.put("Etc/GMT+5","SA Pacific Standard Time");
            ianaToWindows.put("Etc/GMT+6","Central America Standard Time");
            ianaToWindows.put("Etc/GMT+7","US Mountain Standard Time");
            ianaToWindows.put("Etc/GMT+8","UTC-08");
            ianaToWindows.put("Etc/GMT+9","UTC-09");
            ianaToWindows.put("Etc/GMT-1","W. Central Africa Standard Time");
            ianaToWindows.put("Etc/GMT-10","West Pacific Standard Time");
            ianaToWindows.put("Etc/GMT-11","Central Pacific Standard Time");
            ianaToWindows.put("Etc/GMT-12","UTC+12");
            ianaToWindows.put("Etc/GMT-13","Tonga Standard Time");
            ianaToWindows.put("Etc/GMT-14","Line Islands Standard Time");
            ianaToWindows.put("Etc/GMT-2","South Africa Standard Time");
            ianaToWindows.put("Etc/GMT-3","E. Africa Standard Time");
            ianaToWindows.put("Etc/GMT-4","Arabian Standard Time");
            ianaToWindows.put("Etc/GMT-5","West Asia Standard Time");
            ianaToWindows.put("Etc/GMT-6","Central Asia Standard Time");
            ianaToWindows.put("Etc/GMT-7","SE Asia Standard Time");
            ianaToWindows.put("Etc/GMT-8","Singapore Standard Time");
            ianaToWindows.put("Etc/GMT-9","Tokyo Standard Time");
            ianaToWindows.put("Europe/Amsterdam","W. Europe Standard Time");
            ianaToWindows.put("Europe/Andorra","W. Europe Standard Time");
            ianaToWindows.put("Europe/Astrakhan","Astrakhan Standard Time");
            ianaToWindows.put("Europe/Athens","GTB Standard Time");
            ianaToWindows.put("Europe/Belgrade","Central Europe Standard Time");
            ianaToWindows.put("Europe/Berlin","W. Europe Standard Time");
            ianaToWindows.put("Europe/Bratislava","Central Europe Standard Time");
            ianaToWindows.put("Europe/Brussels","Romance Standard Time");
            ianaToWindows.put("Europe/Bucharest","GTB Standard Time");
            ianaToWindows.put("Europe/Budapest","Central Europe Standard Time");
            ianaToWindows.put("Europe/Busingen","W. Europe Standard Time");
            ianaToWindows.put("Europe/Chisinau","E. Europe Standard Time");
            ianaToWindows.put("Europe/Copenhagen","Romance Standard Time");
            ianaToWindows.put("Europe/Dublin","GMT Standard Time");
            ianaToWindows.put("Europe/Gibraltar","W. Europe Standard Time");
            ianaToWindows.put("Europe/Guernsey","GMT Standard Time");
            ianaToWindows.put("Europe/Helsinki","FLE Standard Time");
            ianaToWindows.put("Europe/Isle_of_Man","GMT Standard Time");
            ianaToWindows.put("Europe/Istanbul","Turkey Standard Time");
            ianaToWindows.put("Europe/Jersey","GMT Standard Time");
            ianaToWindows.put("Europe/Kaliningrad","Kaliningrad Standard Time");
            ianaToWindows.put("Europe/Kiev","FLE Standard Time");
            ianaToWindows.put("Europe/Kirov","Russian Standard Time");
            ianaToWindows.put("Europe/Lisbon","GMT Standard Time");
            ianaToWindows.put("Europe/Ljubljana","Central Europe Standard Time");
            ianaToWindows.put("Europe/London","GMT Standard Time");
            ianaToWindows.put("Europe/Luxembourg","W. Europe Standard Time");
            ianaToWindows.put("Europe/Madrid","Romance Standard Time");
            ianaToWindows.put("Europe/Malta","W. Europe Standard Time");
            ianaToWindows.put("Europe/Mariehamn","FLE Standard Time");
            ianaToWindows.put("Europe/Minsk","Belarus Standard Time");
            ianaToWindows.put("Europe/Monaco","W. Europe Standard Time");
            ianaToWindows.put("Europe/Moscow","Russian Standard Time");
            ianaToWindows.put("Europe/Oslo","W. Europe Standard Time");
            ianaToWindows.put("Europe/Paris","Romance Standard Time");
            ianaToWindows.put("Europe/Podgorica","Central Europe Standard Time");
            ianaToWindows.put("Europe/Prague","Central Europe Standard Time");
            ianaToWindows.put("Europe/Riga","FLE Standard Time");
            ianaToWindows.put("Europe/Rome","W. Europe Standard Time");
            ianaToWindows.put("Europe/Samara","Russia Time Zone 3");
            ianaToWindows.put("Europe/San_Marino","W. Europe Standard Time");
            ianaToWindows.put("Europe/Sarajevo","Central European Standard Time");
            ianaToWindows.put("Europe/Saratov","Astrakhan Standard Time");
            ianaToWindows.put("Europe/Simferopol","Russian Standard Time");
            ianaToWindows.put("Europe/Skopje","Central European Standard Time");
            ianaToWindows.put("Europe/Sofia","FLE Standard Time");
            ianaToWindows.put("Europe/Stockholm","W. Europe Standard Time");
            ianaToWindows.put("Europe/Tallinn","FLE Standard Time");
            ianaToWindows.put("Europe/Tirane","Central Europe Standard Time");
            ianaToWindows.put("Europe/Ulyanovsk","Astrakhan Standard Time");
            ianaToWindows.put("Europe/Uzhgorod","FLE Standard Time");
            ianaToWindows.put("Europe/Vaduz","W. Europe Standard Time");
            ianaToWindows.put("Europe/Vatican","W. Europe Standard Time");
            ianaToWindows.put("Europe/Vienna","W. Europe Standard Time");
            ianaToWindows.put("Europe/Vilnius","FLE Standard Time");
            ianaToWindows.put("Europe/Volgograd","Russian Standard Time");
            ianaToWindows.put("Europe/Warsaw","Central European Standard Time");
            ianaToWindows.put("Europe/Zagreb","Central European Standard Time");
            ianaToWindows.put("Europe/Zaporozhye","FLE Standard Time");
            ianaToWindows.put("Europe/Zurich","W. Europe Standard Time");
            ianaToWindows.put("Indian/Antananarivo","E. Africa Standard Time");
            ianaToWindows.put("Indian/Chagos","Central Asia Standard Time");
            ianaToWindows.put("Indian/Christmas","SE Asia Standard Time");
            ianaToWindows.put("Indian/Cocos","Myanmar Standard Time");
            ianaToWindows.put("Indian/Comoro","E. Africa Standard Time");
            ianaToWindows.put("Indian/Kerguelen","West Asia Standard Time");
            ianaToWindows.put("Indian/Mahe","Mauritius Standard Time");
            ianaToWindows.put("Indian/Maldives","West Asia Standard Time");
            ianaToWindows.put("Indian/Mauritius","Mauritius Standard Time");
            ianaToWindows.put("Indian/Mayotte","E. Africa Standard Time");
            ianaToWindows.put("Indian/Reunion","Mauritius Standard Time");
            ianaToWindows.put("MST7MDT","Mountain Standard Time");
            ianaToWindows.put("Pacific/Apia","Samoa Standard Time");
            ianaToWindows.put("Pacific/Auckland","New Zealand Standard Time");
            ianaToWindows.put("Pacific/Bougainville","Bougainville Standard Time");
            ianaToWindows.put("Pacific/Chatham","Chatham Islands Standard Time");
            ianaToWindows.put("Pacific/Easter","Easter Island Standard Time");
            ianaToWindows.put("Pacific/Efate","Central Pacific Standard Time");
            ianaToWindows.put("Pacific/Enderbury","Tonga Standard Time");
            ianaToWindows.put("Pacific/Fakaofo","Tonga Standard Time");
            ianaToWindows.put("Pacific/Fiji","Fiji Standard Time");
            ianaToWindows.put("Pacific/Funafuti","UTC+12");
            ianaToWindows.put("Pacific/Galapagos","Central America Standard Time");
            ianaToWindows.put("Pacific/Gambier","UTC-09");
            ianaToWindows.put("Pacific/Guadalcanal","Central Pacific Standard Time");
            ianaToWindows.put("Pacific/Guam","West Pacific Standard Time");
            ianaToWindows.put("Pacific/Honolulu","Hawaiian Standard Time");
            ianaToWindows.put("Pacific/Johnston","Hawaiian Standard Time");
            ianaToWindows.put("Pacific/Kiritimati","Line Islands Standard Time");
            ianaToWindows.put("Pacific/Kosrae","Central Pacific Standard Time");
            ianaToWindows.put("Pacific/Kwajalein","UTC+12");
            ianaToWindows.put("Pacific/Majuro","UTC+12");
            ianaToWindows.put("Pacific/Marquesas","Marquesas Standard Time");
            ianaToWindows.put("Pacific/Midway","UTC-11");
            ianaToWindows.put("Pacific/Nauru","UTC+12");
            ianaToWindows.put("Pacific/Niue","UTC-11");
            ianaToWindows.put("Pacific/Norfolk","Norfolk Standard Time");
            ianaToWindows.put("Pacific/Noumea","Central Pacific Standard Time");
            ianaToWindows.put("Pacific/Pago_Pago","UTC-11");
            ianaToWindows.put("Pacific/Palau","Tokyo Standard Time");
            ianaToWindows.put("Pacific/Pitcairn","UTC-08");
            ianaToWindows.put("Pacific/Ponape","Central Pacific Standard Time");
            ianaToWindows.put("Pacific/Port_Moresby","West Pacific Standard Time");
            ianaToWindows.put("Pacific/Rarotonga","Hawaiian Standard Time");
            ianaToWindows.put("Pacific/Saipan","West Pacific Standard Time");
            ianaToWindows.put("Pacific/Tahiti","Hawaiian Standard Time");
            ianaToWindows.put("Pacific/Tarawa","UTC+12");
            ianaToWindows.put("Pacific/Tongatapu","Tonga Standard Time");
            ianaToWindows.put("Pacific/Truk","West Pacific Standard Time");
            ianaToWindows.put("Pacific/Wake","UTC+12");
            ianaToWindows.put("Pacific/Wallis","UTC+12");
            ianaToWindows.put("PST8PDT","Pacific Standard Time");
            
            // One IANA ID per Windows ID, so a round trip through toWindowsZone and toIanaZone can
            // return a different IANA ID in the same Windows zone: "Europe/Madrid" comes back as
            // "Europe/Paris".
            windowsToIana.put("Afghanistan Standard Time","Asia/Kabul");
            windowsToIana.put("Alaskan Standard Time","America/Anchorage");
            windowsToIana.put("Aleutian Standard Time","America/Adak");
            windowsToIana.put("Altai Standard Time","Asia/Barnaul");
            windowsToIana.put("Arab Standard Time","Asia/Riyadh");
            windowsToIana.put("Arabian Standard Time","Asia/Dubai");
            windowsToIana.put("Arabic Standard Time","Asia/Baghdad");
            windowsToIana.put("Argentina Standard Time","America/Buenos_Aires");
            windowsToIana.put("Astrakhan Standard Time","Europe/Astrakhan");
            windowsToIana.put("Atlantic Standard Time","America/Halifax");
            windowsToIana.put("AUS Central Standard Time","Australia/Darwin");
            windowsToIana.put("Aus Central W. Standard Time","Australia/Eucla");
            windowsToIana.put("AUS Eastern Standard Time","Australia/Sydney");
            windowsToIana.put("Azerbaijan Standard Time","Asia/Baku");
            windowsToIana.put("Azores Standard Time","Atlantic/Azores");
            windowsToIana.put("Bahia Standard Time","America/Bahia");
            windowsToIana.put("Bangladesh Standard Time","Asia/Dhaka");
            windowsToIana.put("Belarus Standard Time","Europe/Minsk");
            windowsToIana.put("Bougainville Standard Time","Pacific/Bougainville");
            windowsToIana.put("Canada Central Standard Time","America/Regina");
            windowsToIana.put("Cape Verde Standard Time","Atlantic/Cape_Verde");
            windowsToIana.put("Caucasus Standard Time","Asia/Yerevan");
            windowsToIana.put("Cen. Australia Standard Time","Australia/Adelaide");
            windowsToIana.put("Central America Standard Time","America/Guatemala");
            windowsToIana.put("Central Asia Standard Time","Asia/Almaty");
            windowsToIana.put("Central Brazilian Standard Time","America/Cuiaba");
            windowsToIana.put("Central Europe Standard Time","Europe/Budapest");
            windowsToIana.put("Central European Standard Time","Europe/Warsaw");
            windowsToIana.put("Central Pacific Standard Time","Pacific/Guadalcanal");
            windowsToIana.put("Central Standard Time (Mexico)","America/Mexico_City");
            windowsToIana.put("Central Standard Time","America/Chicago");
            windowsToIana.put("Chatham Islands Standard Time","Pacific/Chatham");
            windowsToIana.put("China Standard Time","Asia/Shanghai");
            windowsToIana.put("Cuba Standard Time","America/Havana");
            windowsToIana.put("Dateline Standard Time","Etc/GMT+12");
            windowsToIana.put("E. Africa Standard Time","Africa/Nairobi");
            windowsToIana.put("E. Australia Standard Time","Australia/Brisbane");
            windowsToIana.put("E. Europe Standard Time","Europe/Chisinau");
            windowsToIana.put("E. South America Standard Time","America/Sao_Paulo");
            windowsToIana.put("Easter Island Standard Time","Pacific/Easter");
            windowsToIana.put("Eastern Standard Time (Mexico)","America/Cancun");
            windowsToIana.put("Eastern Standard Time","America/New_York");
            windowsToIana.put("Egypt Standard Time","Africa/Cairo");
            windowsToIana.put("Ekaterinburg Standard Time","Asia/Yekaterinburg");
            windowsToIana.put("Fiji Standard Time","Pacific/Fiji");
            windowsToIana.put("FLE Standard Time","Europe/Kiev");
            windowsToIana.put("Georgian Standard Time","Asia/Tbilisi");
            windowsToIana.put("GMT Standard Time","Europe/London");
            windowsToIana.put("Greenland Standard Time","America/Godthab");
            windowsToIana.put("Greenwich Standard Time","Atlantic/Reykjavik");
            windowsToIana.put("GTB Standard Time","Europe/Bucharest");
            windowsToIana.put("Haiti Standard Time","America/Port-au-Prince");
            windowsToIana.put("Hawaiian Standard Time","Pacific/Honolulu");
            windowsToIana.put("India Standard Time","Asia/Calcutta");
            windowsToIana.put("Iran Standard Time","Asia/Tehran");
            windowsToIana.put("Israel Standard Time","Asia/Jerusalem");
            windowsToIana.put("Jordan Standard Time","Asia/Amman");
            windowsToIana.put("Kaliningrad Standard Time","Europe/Kaliningrad");
            windowsToIana.put("Korea Standard Time","Asia/Seoul");
            windowsToIana.put("Libya Standard Time","Africa/Tripoli");
            windowsToIana.put("Line Islands Standard Time","Pacific/Kiritimati");
            windowsToIana.put("Lord Howe Standard Time","Australia/Lord_Howe");
            windowsToIana.put("Magadan Standard Time","Asia/Magadan");
            windowsToIana.put("Marquesas Standard Time","Pacific/Marquesas");
            windowsToIana.put("Mauritius Standard Time","Indian/Mauritius");
            windowsToIana.put("Middle East Standard Time","Asia/Beirut");
            windowsToIana.put("Montevideo Standard Time","America/Montevideo");
            windowsToIana.put("Morocco Standard Time","Africa/Casablanca");
            windowsToIana.put("Mountain Standard Time (Mexico)","America/Chihuahua");
            windowsToIana.put("Mountain Standard Time","America/Denver");
            windowsToIana.put("Myanmar Standard Time","Asia/Rangoon");
            windowsToIana.put("N. Central Asia Standard Time","Asia/Novosibirsk");
            windowsToIana.put("Namibia Standard Time","Africa/Windhoek");
            windowsToIana.put("Nepal Standard Time","Asia/Katmandu");
            windowsToIana.put("New Zealand Standard Time","Pacific/Auckland");
            windowsToIana.put("Newfoundland Standard Time","America/St_Johns");
            windowsToIana.put("Norfolk Standard Time","Pacific/Norfolk");
            windowsToIana.put("North Asia East Standard Time","Asia/Irkutsk");
            windowsToIana.put("North Asia Standard Time","Asia/Krasnoyarsk");
            windowsToIana.put("North Korea Standard Time","Asia/Pyongyang");
            windowsToIana.put("Omsk Standard Time","Asia/Omsk");
            windowsToIana.put("Pacific SA Standard Time","America/Santiago");
            windowsToIana.put("Pacific Standard Time (Mexico)","America/Tijuana");
            windowsToIana.put("Pacific Standard Time","America/Los_Angeles");
            windowsToIana.put("Pakistan Standard Time","Asia/Karachi");
            windowsToIana.put("Paraguay Standard Time","America/Asuncion");
            windowsToIana.put("Romance Standard Time","Europe/Paris");
            windowsToIana.put("Russia Time Zone 10","Asia/Srednekolymsk");
            windowsToIana.put("Russia Time Zone 11","Asia/Kamchatka");
            windowsToIana.put("Russia Time Zone 3","Europe/Samara");
            windowsToIana.put("Russian Standard Time","Europe/Moscow");
            windowsToIana.put("SA Eastern Standard Time","America/Cayenne");
            windowsToIana.put("SA Pacific Standard Time","America/Bogota");
            windowsToIana.put("SA Western Standard Time","America/La_Paz");
            windowsToIana.put("Saint Pierre Standard Time","America/Miquelon");
            windowsToIana.put("Sakhalin Standard Time","Asia/Sakhalin");
            windowsToIana.put("Samoa Standard Time","Pacific/Apia");
            windowsToIana.put("SE Asia Standard Time","Asia/Bangkok");
            windowsToIana.put("Singapore Standard Time","Asia/Singapore");
            windowsToIana.put("South Africa Standard Time","Africa/Johannesburg");
            windowsToIana.put("Sri Lanka Standard Time","Asia/Colombo");
            windowsToIana.put("Syria Standard Time","Asia/Damascus");
            windowsToIana.put("Taipei Standard Time","Asia/Taipei");
            windowsToIana.put("Tasmania Standard Time","Australia/Hobart");
            windowsToIana.put("Tocantins Standard Time","America/Araguaina");
            windowsToIana.put("Tokyo Standard Time","Asia/Tokyo");
            windowsToIana.put("Tomsk Standard Time","Asia/Tomsk");
            windowsToIana.put("Tonga Standard Time","Pacific/Tongatapu");
            windowsToIana.put("Transbaikal Standard Time","Asia/Chita");
            windowsToIana.put("Turkey Standard Time","Europe/Istanbul");
            windowsToIana.put("Turks And Caicos Standard Time","America/Grand_Turk");
            windowsToIana.put("Ulaanbaatar Standard Time","Asia/Ulaanbaatar");
            windowsToIana.put("US Eastern Standard Time","America/Indianapolis");
            windowsToIana.put("US Mountain Standard Time","America/Phoenix");
            windowsToIana.put("UTC","Etc/GMT");
            windowsToIana.put("UTC+12","Etc/GMT-12");
            windowsToIana.put("UTC-02","Etc/GMT+2");
            windowsToIana.put("UTC-08","Etc/GMT+8");
            windowsToIana.put("UTC-09","Etc/GMT+9");
            windowsToIana.put("UTC-11","Etc/GMT+11");
            windowsToIana.put("Venezuela Standard Time","America/Caracas");
            windowsToIana.put("Vladivostok Standard Time","Asia/Vladivostok");
            windowsToIana.put("W. Australia Standard Time","Australia/Perth");
            windowsToIana.put("W. Central Africa Standard Time","Africa/Lagos");
            windowsToIana.put("W. Europe Standard Time","Europe/Berlin");
            windowsToIana.put("W. Mongolia Standard Time","Asia/Hovd");
            windowsToIana.put("West Asia Standard Time","Asia/Tashkent");
            windowsToIana.put("West Bank Standard Time","Asia/Hebron");
            windowsToIana.put("West Pacific Standard Time","Pacific/Port_Moresby");
            windowsToIana.put("Yakutsk Standard Time","Asia/Yakutsk");
            
            // Separate hash for obsolete IDs
            legacyToWindows.put("Turks and Caicos Standard Time","Turks And Caicos Standard Time");
            legacyToWindows.put("Cabo Verde Standard Time","Cape Verde Standard Time");
            // Each value in this table is a key of windowsToIana, so toIanaZone resolves an old
            // name in two steps: "Coordinated Universal Time" becomes "UTC" and then "Etc/GMT".
            legacyToWindows.put("Coordinated Universal Time","UTC");
            legacyToWindows.put("West Bank Gaza Standard Time","West Bank Standard Time");
            legacyToWindows.put("Jerusalem Standard Time","Israel Standard Time");
            legacyToWindows.put("Russia TZ 1 Standard Time","Kaliningrad Standard Time");
            legacyToWindows.put("Russia TZ 2 Standard Time","Russian Standard Time");
            legacyToWindows.put("Russia TZ 3 Standard Time","Russia Time Zone 3");
            legacyToWindows.put("Russia TZ 4 Standard Time","Ekaterinburg Standard Time");
            legacyToWindows.put("Russia TZ 6 Standard Time","North Asia Standard Time");
            legacyToWindows.put("Russia TZ 7 Standard Time","North Asia East Standard Time");
            legacyToWindows.put("Russia TZ 8 Standard Time","Yakutsk Standard Time");
            legacyToWindows.put("Russia TZ 9 Standard Time","Vladivostok Standard Time");
            legacyToWindows.put("Russia TZ 10 Standard Time","Russia Time Zone 10");
            legacyToWindows.put("Russia TZ 11 Standard Time","Russia Time Zone 11");
            legacyToWindows.put("Novosibirsk Standard Time","N. Central Asia Standard Time");
            legacyToWindows.put("Malay Peninsula Standard Time","Singapore Standard Time");
        }
    }
    
    // Maps a Windows time zone ID, current or obsolete, to an IANA ID.
    public static String toIanaZone(String zone) throws FunctionException {
        // The tables are built on first use by either lookup.
        initZoneMaps();
        // Obsolete names are first replaced by their current Windows ID; names not in that table
        // pass unchanged. Lookups are case-sensitive, as Hashtable keys compare with
        // String.equals.
        if (legacyToWindows.containsKey(zone)) {
            zone = legacyToWindows.get(zone);
        }
        if (windowsToIana.containsKey(zone)) {
            return windowsToIana.get(zone);
        }
        // An unknown ID, including an IANA-style one, throws rather than passing through.
        throw new WrappedException2("Unable to resolve the timezone \"" + zone + "\" to one recognized by the system.");
    }
    
    public static String toWindowsZone(String zone) throws FunctionException {
        initZoneMaps();
        // Exact, case-sensitive match on the IANA ID; IDs not listed throw.
        if (ianaToWindows.containsKey(zone)) {
            return ianaToWindows.get(zone);
        }
        throw new WrappedException2("Unable to resolve the timezone \"" + zone + "\" to one recognized by the system.");
    }

    /**
     * Initializes the preset date, time and date-time formats of the default locale.
     */
    private static void initPresetFormats(){
        // Double-checked: the unlocked test avoids locking once the array exists, and the test
        // inside the lock stops a second thread from building it again.
        if (presetFormats == null) {
            synchronized(EMPTY){
                if (presetFormats == null) {
                    // Filled in a local array and published in one assignment at the end, so no
                    // thread sees a partly built array through the volatile field.
                    DateFormat[] presetFormats = new DateFormat[24];
                    // All presets take the default locale current at first use; later changes to
                    // the default locale do not reach them.
                    presetFormats[INDEX_0] = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
                    presetFormats[INDEX_1] = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);
                    presetFormats[INDEX_2] = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG);
                    presetFormats[INDEX_3] = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.FULL);
                    presetFormats[INDEX_4] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
                    presetFormats[INDEX_5] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);
                    presetFormats[INDEX_6] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.LONG);
                    presetFormats[INDEX_7] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.FULL);
                    presetFormats[INDEX_8] = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT);
                    presetFormats[INDEX_9] = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.MEDIUM);
                    presetFormats[INDEX_10] = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
                    presetFormats[INDEX_11] = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.FULL);
                    presetFormats[INDEX_12] = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.SHORT);
                    presetFormats[INDEX_13] = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.MEDIUM);
                    presetFormats[INDEX_14] = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.LONG);
                    presetFormats[INDEX_15] = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL);
                    presetFormats[INDEX_16] = DateFormat.getDateInstance(DateFormat.SHORT);
                    presetFormats[INDEX_17] = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    presetFormats[INDEX_18] = DateFormat.getDateInstance(DateFormat.LONG);
                    presetFormats[INDEX_19] = DateFormat.getDateInstance(DateFormat.FULL);
                    presetFormats[INDEX_20] = DateFormat.getTimeInstance(DateFormat.SHORT);
                    presetFormats[INDEX_21] = DateFormat.getTimeInstance(DateFormat.MEDIUM);
                    presetFormats[INDEX_22] = DateFormat.getTimeInstance(DateFormat.LONG);
                    presetFormats[INDEX_23] = DateFormat.getTimeInstance(DateFormat.FULL);
                    Context3.presetFormats = presetFormats;
                }
            }
        }
    }
	
    /**
     * Converts .NET-style custom DateTime patterns to patterns Java can understand. Quoted text is left as is.
     * @param pattern String describing how a date should be formatted.
     * @return The pattern properly formatted for use with Java DateFormat classes.
     */
    private static String toJavaPattern(String pattern)  {
        // Values isNullOrEmpty accepts are returned as is and not cached.
        if (StringUtil.isNullOrEmpty(pattern))
                return pattern;
        // Each distinct input pattern is converted once; the HashMap is read and written without a
        // lock.
        if (patternCache.containsKey(pattern))
            return (String)patternCache.get(pattern);

		StringBuffer buf = new StringBuffer();
        // even is true outside quotes. The pattern is cut at each quote: unquoted segments get the
        // letter replacements and quoted ones are copied as they are. A segment starts at its
        // opening quote, so the closing quote travels at the head of the next unquoted segment,
        // where it is not a letter and is left alone.
        boolean even = true;
        int next = -1;
        int current = 0;
        do  {
            next = pattern.indexOf("'", next + 1);
            int offset = next;
            if (even) {
            	if (next == -1) {
            		offset = pattern.length();
            	}
                // Replacement order matters: Z becomes ZZZ before z becomes Z, so .NET "zzz" ends
                // up "ZZZ" rather than nine Zs, and dddd is replaced before ddd so "dddd" becomes
                // "EEEE". f and F become S for fractions, t becomes a for the AM/PM marker and g
                // becomes G for the era. "yyyy-MM-dd'T'HH:mm:sszzz" comes out as
                // "yyyy-MM-dd'T'HH:mm:ssZZZ".
                buf.append(pattern.substring(current, offset).replaceAll("f", "S").replaceAll("F", "S").replaceAll("Z", "ZZZ").replaceAll("z", "Z").replaceAll("dddd", "EEEE").replaceAll("ddd", "EEE").replaceAll("t", "a").replaceAll("g", "G"));
                even = false;
            }
            else  {
				buf.append(pattern.substring(current, offset));
                even = true;
            }
            // next becomes -1 once no quote remains, which ends the loop after the final segment.
            current = next;
		} while (next > -1);
        
        patternCache.put(pattern, buf.toString());
		return buf.toString();
    }
	
	private static long ticksToUnixMillis(long ticks) {
		// Ticks are 100-ns units counted from the tick origin: dividing by 10,000 gives
		// milliseconds, and 62,135,596,800,000 ms is the origin's distance before the Unix epoch,
		// so 621,355,968,000,000,000 ticks map to 0. Division truncates toward zero, dropping
		// sub-millisecond ticks.
		return (ticks/10000) - 62135596800000l;		
	}
	
	private static long unixMillisToTicks(long unixMillis) {
		// Inverse of ticksToUnixMillis; a round trip through both helpers returns the same
		// millisecond value.
		return (unixMillis + 62135596800000l) * 10000;
	}
	
	private static long fileTimeToUnixMillis(long fileTicks) {
		// File-time ticks are also 100-ns units; 11,644,473,600,000 ms separates their origin from
		// the Unix epoch, so 116,444,736,000,000,000 file ticks map to 0.
		return (fileTicks / 10000) - 11644473600000l;
	}
	
	private static long unixMillisToFileTime(long unixMillis) {
		// Inverse of fileTimeToUnixMillis; the "file" specifier in format writes this value.
		return (unixMillis + 11644473600000l) * 10000;
	}
    
    private void ensureCalendar() {
               // A Date-based instance gets its calendar here, in the default zone, from the
               // stored Date; date is then cleared so later reads and changes all go through
               // calendar. This expects date to be non-null whenever calendar is null.
               if (calendar == null) {
                       calendar = new GregorianCalendar();
                       calendar.setTime(date);
                       date = null;
               }
    }

    /**
     * Prints sample parsing and formatting results.
     * @param args unused
     */
  	public static void main(String[] args)  {
            // Manual demonstration; each result is printed, and any exception ends the run with
            // its message.
            Context3 current = now();
            System.out.println(current.toString());
            try {
                // The adds are applied in order to one calendar, each carrying into larger fields
                // as needed.
                Context3 dt = new Context3(2001, 1, 1, 1, 1, 1);
                dt.addYears(1);
                dt.addMonths(2);
                dt.addDays(3);
                dt.addHours(4);
                dt.addMinutes(5);
                dt.addSeconds(6);
                dt.addMilliseconds(7);
                System.out.println(dt.toString());

                Context3 dt3 = now();
                // Prints -1, 0 or 1 from Calendar.compareTo.
                System.out.println(dt.compareTo(dt3));
                // 200 is a century not divisible by 400, so this prints false; 2004 prints true.
                System.out.println("isLeapYear200 "+isLeapYear(200));
                System.out.println("isLeapYear2004 "+isLeapYear(2004));
                System.out.println("toLongDate "+dt.toLongDate());
                System.out.println("toShortDate "+dt.toShortDate());
                System.out.println("toLongTime "+dt.toLongTime());
                System.out.println("toShortTime "+dt.toShortTime());

                dt = new Context3(2001, 1, 1, 1, 1, 1);
                Context3 dt2 = new Context3(2001, 1, 1, 1, 1, 1);
                System.out.println(dt.compareTo(dt2));

                System.out.println(dt.isSameAs(dt2));

                dt3 = new Context3(2001, 1, 4, 2, 3, 5);
                // Prints this value minus dt3 in seconds, negative because dt3 is later.
                System.out.println("between "+dt.differenceIn(dt3, SECONDS));

                System.out.println("d "+dt3.format("d"));
                System.out.println("D "+dt3.format("D"));
                System.out.println("f " + dt3.format("f"));
                System.out.println("F "+dt3.format("F"));
                System.out.println("g "+dt3.format("g"));
                System.out.println("G "+dt3.format("G"));
                System.out.println("R "+dt3.format("R"));
                System.out.println("s "+dt3.format("s"));
                System.out.println("t "+dt3.format("t"));
                System.out.println("T "+dt3.format("T"));
                System.out.println("u "+dt3.format("u"));
                System.out.println("U "+dt3.format("U"));

                System.out.println("yyyy-MM-dd HH:mm:ss z "+dt3.format("yyyy-MM-dd HH:mm:ss z"));
                System.out.println("yyyy-MM-dd HH:mm:ss.fff "+current.format("yyyy-MM-dd HH:mm:ss.fff"));
                System.out.println("ddd, yyyy-MM-dd HH:mm:ss "+current.format("ddd, yyyy-MM-dd HH:mm:ss"));
                System.out.println("ddd, dd MMM yyyy HH:mm:ss.ff zzzz "+current.format("ddd, dd MMM yyyy HH:mm:ss.ff zzzz"));
                System.out.println("yyyy-MM-dd HH:mm tt "+current.format("yyyy-MM-dd HH:mm tt"));
                System.out.println("gg yyyy-MM-dd "+current.format("gg yyyy-MM-dd"));
                // Writes the Windows file-time ticks of the instant.
                System.out.println("file "+dt3.format("file"));

                // true reads the number as Windows file-time ticks.
                Context3 dt4 = new Context3(129300428476875000l, true);
                System.out.println("fticks fdt "+dt4.format("s"));
                
                // The tick round trip below keeps the millisecond instant, because toTicks and
                // Context3(long) use the same offset and factor for an unflagged value.
                long ticks = dt3.toTicks();
                System.out.println("ticks "+ticks);

                Context3 dt5 = new Context3(ticks);
                System.out.println(dt5.toString() + " | " + dt3.isSameAs(dt5));
                System.out.println("dt3.getYear() "+dt5.getYear());
                System.out.println("dt3.getMonth() "+dt5.getMonth());
                System.out.println("dt3.getDay() "+dt5.getDay());
                System.out.println("dt3.getDayOfWeek() "+dt5.getDayOfWeek());
                System.out.println("dt3.getDayOfYear() "+dt5.getDayOfYear());
                System.out.println("dt3.getHour() "+dt5.getHour());
                System.out.println("dt3.getMinute() "+dt5.getMinute());
                System.out.println("dt3.getSecond() "+dt5.getSecond());
                System.out.println("dt3.getMillisecond() "+dt5.getMillisecond());

                Context3 dt7 = new Context3(2011, 3, 6);
                System.out.println(dt7.toString());
                System.out.println("getDayOfWeek "+dt7.getDayOfWeek());
                System.out.println("getWeekOfMonth "+dt7.getWeekOfMonth());
                System.out.println("getLastDayOfMonth "+dt7.getLastDayOfMonth());

                // Parsing with a .NET pattern hint: "zzz" becomes "ZZZ" in Java syntax, which
                // reads "+0700".
                dt = Context3.parse("2001-01-04T02:03:05 +0700", "yyyy-MM-dd'T'HH:mm:ss zzz");
                System.out.println("parse format 2001-01-04T02:03:05 +0700 => " + dt.format("yyyy-MM-dd'T'HH:mm:ss 'f' zzz"));

                // "ddd" becomes "EEE" and "fff" becomes "SSS"; the weekday name is parsed with US
                // symbols.
                dt = Context3.parse("Fri, 2012-05-25 13:39:04.016", "ddd, yyyy-MM-dd HH:mm:ss.fff");
                System.out.println("parse format Fri, 2012-05-25 13:39:54.016 => " + dt.format("ddd, yyyy-MM-dd HH:mm:ss.fff"));

                dt = Context3.parse("Fri, 25 May 2012 14:15:44.650 +0800", "ddd, dd MMM yyyy HH:mm:ss.fff zzzz");
                System.out.println("parse format Fri, 25 May 2012 14:15:44.650 +0800 => " + dt.format("ddd, dd MMM yyyy HH:mm:ss.fff zzzz"));
                
                // normalizeFraction turns "+07:00" into "+0700" before the pattern is applied.
                dt = Context3.parse("2001/01/04 02:03:05 +07:00", "yyyy/MM/dd HH:mm:ss zzz");
                System.out.println("parse format 2001/01/04 02:03:05 +07:00 => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 EST", "yyyy/MM/dd HH:mm:ss zzz");
                System.out.println("parse format 2001/01/04 02:03:05 EST => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("3/4/2012", "M/d/yyyy");
                System.out.println("parse format 3/4/2012 => " + dt.format("M/d/yyyy"));

                dt = Context3.parse("03/04/2012 05:06:07 AM", "MM/dd/yyyy HH:mm:ss tt");
                System.out.println("parse format 03/04/2012 05:06:07 AM => " + dt.format("MM/dd/yyyy HH:mm:ss tt"));

                // No hint: parseAny tries the cached pattern for this length, then the
                // parsePatterns list.
                dt = Context3.parse("2001-01-04T02:03:05 +0700");
                System.out.println("parse 2001-01-04T02:03:05 +0700 => " + dt.format("yyyy-MM-dd'T'HH:mm:ss 'f' zzz"));

                dt = Context3.parse("2012-05-25 13:39:04.016");
                System.out.println("parse 2012-05-25 13:39:54.016 => " + dt.format("yyyy-MM-dd HH:mm:ss.fff"));

                dt = Context3.parse("Fri, 25 May 2012 14:15:44.650 +0800");
                System.out.println("parse Fri, 25 May 2012 14:15:44.650 +0800 => " + dt.format("ddd, dd MMM yyyy HH:mm:ss.fff zzzz"));

                dt = Context3.parse("2001/01/04 02:03:05 +07:00");
                System.out.println("parse 2001/01/04 02:03:05 +07:00 => " + dt.format("yyyy/MM/dd HH:mm:ss zzz", true));

                dt = Context3.parse("2001/01/04 02:03:05 UT");
                System.out.println("parse 2001/01/04 02:03:05 UT => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 GMT");
                System.out.println("parse 2001/01/04 02:03:05 GMT => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 EST");
                System.out.println("parse 2001/01/04 02:03:05 EST => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 EDT");
                System.out.println("parse 2001/01/04 02:03:05 EDT => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 CST");
                System.out.println("parse 2001/01/04 02:03:05 CST => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 CDT");
                System.out.println("parse 2001/01/04 02:03:05 CDT => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 MST");
                System.out.println("parse 2001/01/04 02:03:05 MST => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 MDT");
                System.out.println("parse 2001/01/04 02:03:05 MDT => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 PST");
                System.out.println("parse 2001/01/04 02:03:05 PST => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 PDT");
                System.out.println("parse 2001/01/04 02:03:05 PDT => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 Z");
                System.out.println("parse 2001/01/04 02:03:05 Z => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 A");
                System.out.println("parse 2001/01/04 02:03:05 A => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 M");
                System.out.println("parse 2001/01/04 02:03:05 M => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 N");
                System.out.println("parse 2001/01/04 02:03:05 N => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("2001/01/04 02:03:05 Y");
                System.out.println("parse 2001/01/04 02:03:05 Y => " + dt.format("yyyy/MM/dd HH:mm:ss zzz"));

                dt = Context3.parse("3-4-2012");
                System.out.println("parse 3-4-2012 => " + dt.format("M-d-yyyy"));

                dt = Context3.parse("3/4/2012");
                System.out.println("parse 3/4/2012 => " + dt.format("M/d/yyyy"));

                dt = Context3.parse("7/24/03");
                System.out.println("parse 7/24/03 => " + dt.format("MM/dd/yy"));

                dt = Context3.parse("03/04/2012 05:06:07 AM");
                System.out.println("parse 03/04/2012 05:06:07 AM => " + dt.format("MM/dd/yyyy HH:mm:ss tt"));


                // The trailing Z becomes "+0000" in normalizeFraction, which a Z-offset pattern in
                // the list can then read.
                dt = Context3.parse("2012-06-09T10:42:45Z");
                System.out.println("parse 2012-06-09T10:42:45Z => " + dt.format("yyyy-MM-dd'T'HH:mm:ss", true) + "Z");

                dt = Context3.parse("2007-02-20T08:36:00+10:00");
                System.out.println("parse 2007-02-20T08:36:00+10:00 => " + dt.format("yyyy-MM-dd'T'HH:mm:sszzz"));

                dt = Context3.parse("May 02 2017");
                System.out.println("parse May 02 2017 => " + dt.format("MMM dd yyyy"));

                dt = Context3.parse("May 02  2017");
                System.out.println("parse May 02  2017 => " + dt.format("MMM dd  yyyy"));

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
       
  	}

}
