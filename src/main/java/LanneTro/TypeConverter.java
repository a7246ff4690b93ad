/*
 * Converts between strings and typed values for a session: convert turns a string into the Java
 * value for a java.sql.Types code, and format turns values back into strings. forClient and
 * forServer clone the shared default instance and fill in its date, GMT, null-replacement and bit
 * settings from the global ClassCache.settings and per-session lookups. They also set the mode
 * that parseDateTimeWithFormats checks. Numeric parsers take a fast standard-library path only for
 * the US locale and otherwise use StringUtil, and all date-time parsing is serialized through one
 * static Context3 parser.
 */
package LanneTro;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class TypeConverter
{
    /**
     * Client and Other let short date-only values be read as local time in
     * parseDateTimeWithFormats; Server does not.
     */
    public enum ConverterMode
    {
        Client, Server, Other
    }

    public static TypeConverter defaultInstance = new TypeConverter();

    /**
     * DEFAULT captures the instance at class initialization. If defaultInstance is later
     * reassigned, DEFAULT still refers to the first object, while forClient and forServer clone
     * whatever defaultInstance holds at that point.
     */
    public static final TypeConverter DEFAULT = defaultInstance;

    /**
     * Builds a client converter from the default. The session's convertdatetimetogmt setting
     * drives both reportsGmtTime and convertToGmt, and the preferred formats are emptied, so date
     * parsing gets no preferred list.
     */
    public static TypeConverter forClient(RedisSession session)
    {
        TypeConverter converter = defaultInstance.clone();
        converter.setUseGmtForDates(ClassCache.settings.getBoolean(ConfigKey.UseGMTForDates, false));
        converter.setReportsGmtTime(getBooleanSetting(session, "convertdatetimetogmt", false));
        converter.setConvertToGmt(getBooleanSetting(session, "convertdatetimetogmt", false));
        // A null or empty session format falls back to DEFAULT_DATETIME_FORMAT, whose trailing
        // zone letters format() may swap for +00:00.
        String dateTimeFormat = session.quoteIdentifier("DateTimeStringFormat");
        if (StringUtil.isNullOrEmpty(dateTimeFormat))
            dateTimeFormat = DEFAULT_DATETIME_FORMAT;

        converter.setDateTimeFormat(dateTimeFormat);
        converter.setPreferredFormats(new String[0]);
        converter.setMode(ConverterMode.Client);

        // Only client converters read BooleanAsBit from the session; other converters keep the
        // value copied from the default, which is false unless it was changed there.
        Boolean booleanAsBit = getBooleanSetting(session, "BooleanAsBit", false);
        converter.setBooleanAsBit(booleanAsBit);
        return converter;
    }

    /**
     * Server converters take reportsGmtTime (default true), the preferred date formats and the
     * output format from global settings. convertToGmt and both null-replacement switches come
     * from the session.
     */
    public static TypeConverter forServer(RedisSession session)
    {
        TypeConverter converter = defaultInstance.clone();
        converter.setUseGmtForDates(ClassCache.settings.getBoolean(ConfigKey.UseGMTForDates, false));
        converter.setConvertToGmt(getBooleanSetting(session, "convertdatetimetogmt", false));

        converter.setReportsGmtTime(ClassCache.settings.getBoolean(ConfigKey.ReportsGMTTime, true));

        converter.setPreferredFormats(ClassCache.settings.getStringArray(ConfigKey.PreferredDateFormats, new String[0]));

        converter.setDateTimeFormat(ClassCache.settings.getString(ConfigKey.SourceDatetimeStringFormat, DEFAULT_DATETIME_FORMAT));

        converter.setReplaceInvalidDatesWithNull(getBooleanSetting(session, "replaceinvaliddateswithnull", false));
        converter.setReplaceInvalidTypesWithNull(getBooleanSetting(session, "ReplaceInvalidTypesWithNull", false));

        converter.setMode(ConverterMode.Server);

        return converter;
    }

    public static void reset()
    {
        cachedLocale = null;
    }

    /**
     * The three-argument convert passes this as the local-time flag, so for timestamps it decides
     * whether parsed values are treated as local time.
     */
    private boolean reportsGmtTime = false;
    /**
     * Makes convert shift parsed timestamps to UTC and makes format render Context3 values in UTC.
     */
    private boolean convertToGmt = false;
    /**
     * Formats tried first when parsing dates. Clones copy this array reference, so a clone and its
     * source share the array.
     */
    private String[] preferredFormats = new String[0];
    private String dateTimeFormat;
    private Locale locale;
    /**
     * Consulted only for type codes that have no case in convert, which then return null instead
     * of the raw string.
     */
    private boolean replaceInvalidDatesWithNull = false;
    /**
     * When set, any exception raised while converting yields null instead of a FunctionException.
     */
    private boolean replaceInvalidTypesWithNull = false;
    /**
     * Read from settings when an instance is built. clone does not copy it, so a clone keeps the
     * settings value until setUseGmtForDates is called.
     */
    private boolean useGmtForDates = ClassCache.settings.getBoolean(ConfigKey.UseGMTForDates, false);
    /**
     * BASE64, in any case, makes parseBinary decode Base64; any other value turns the string's
     * characters into ISO-8859-1 bytes.
     */
    private String binaryDataFormat;
    private static Locale usLocale = Locale.US;
    private static Locale cachedLocale;
    private ConverterMode mode;
    /**
     * format unboxes this for Boolean values, so it must be non-null whenever a Boolean is
     * formatted.
     */
    private Boolean booleanAsBit;

    /**
     * Private, so instances come only from the static default and from clone(). The locale stays
     * null here and is set for the default by the static block.
     */
    private TypeConverter()
    {
        dateTimeFormat = DEFAULT_DATETIME_FORMAT;
        binaryDataFormat = ClassCache.settings.getString(ConfigKey.BinaryDataFormat, "BASE64");
        mode = ConverterMode.Other;
        booleanAsBit = false;
    }

    static
    {
        // Only the default instance gets a locale here. New instances start with null and clones
        // copy the source's locale, so converters from forClient and forServer inherit US.
        defaultInstance.locale = usLocale;
    }

    @Override
    public TypeConverter clone()
    {
        // Builds a fresh instance through the constructor, then copies the settings field by field
        // over the values the constructor read.
        TypeConverter c = new TypeConverter();
        c.reportsGmtTime = reportsGmtTime;
        c.convertToGmt = convertToGmt;
        c.preferredFormats = preferredFormats;
        c.locale = locale;
        c.replaceInvalidDatesWithNull = replaceInvalidDatesWithNull;
        c.replaceInvalidTypesWithNull = replaceInvalidTypesWithNull;
        c.dateTimeFormat = dateTimeFormat;
        c.binaryDataFormat = binaryDataFormat;
        c.mode = mode;
        c.booleanAsBit = booleanAsBit;
        return c;
    }

    public void setUseGmtForDates(boolean useGmtForDates)
    {
        this.useGmtForDates = useGmtForDates;
    }

    public void setReportsGmtTime(boolean reportsGmtTime)
    {
        this.reportsGmtTime = reportsGmtTime;
    }

    public void setConvertToGmt(boolean convertToGmt)
    {
        this.convertToGmt = convertToGmt;
    }

    public void setReplaceInvalidDatesWithNull(boolean replaceInvalidDatesWithNull)
    {
        this.replaceInvalidDatesWithNull = replaceInvalidDatesWithNull;
    }

    public void setReplaceInvalidTypesWithNull(boolean replaceInvalidTypesWithNull)
    {
        this.replaceInvalidTypesWithNull = replaceInvalidTypesWithNull;
    }

    public void setPreferredFormats(String[] preferredFormats)
    {
        this.preferredFormats = preferredFormats;
    }

    public void setDateTimeFormat(String dateTimeFormat)
    {
        this.dateTimeFormat = dateTimeFormat;
    }

    public void setMode(ConverterMode mode)
    {
        this.mode = mode;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public void setBooleanAsBit(Boolean bit)
    {
        booleanAsBit = bit;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public Object convert(String strValue, int sourceType, int sourceScale) throws FunctionException
    {
        // Uses reportsGmtTime as the local-time flag for timestamp parsing.
        return convert(strValue, sourceType, sourceScale, reportsGmtTime);
    }

    public Object parse(String strValue, int sourceType, int sourceScale) throws FunctionException { return convert(strValue, sourceType, sourceScale); }

    /**
     * Maps a string to the Java type for a java.sql.Types code. For example, INTEGER "42" gives
     * 42, and DECIMAL with scale 2 turns "1.005" into 1.00 by half-even rounding.
     */
    public Object convert(String strValue, int sourceType, int sourceScale, boolean isDateTimeLocal)
            throws FunctionException
    {
        // VARCHAR passes through before the null check, so a null VARCHAR returns null, as does a
        // null of any other type.
        if (sourceType == Types.VARCHAR)
        {
            return strValue;
        }
        if (strValue == null)
        {
            return null;
        }

        // Every parse failure lands in the catch below, including the FunctionExceptions thrown by
        // the DATE and TIMESTAMP handlers, so replaceInvalidTypesWithNull can still turn them into
        // null.
        try
        {
            switch (sourceType)
            {
            case Types.TINYINT:
                return parseByte(strValue);

            case Types.SMALLINT:
                return parseShort(strValue);

            case Types.INTEGER:
                return parseInt(strValue);

            case Types.FLOAT:
                return parseFloat(strValue, sourceScale);

            case Types.BIGINT:
                return parseLong(strValue);

            case Types.DOUBLE:
                return parseDouble(strValue, sourceScale);

            case Types.DECIMAL:
            case Types.NUMERIC:
                return parseBigDecimal(strValue, sourceScale);

            case Types.DATE:
                // A date that fails to parse is returned as its raw string when
                // SupportsDateLiterals is on; otherwise it is reported with the input in the
                // message. An empty string yields null.
                try
                {
                    return parseDateTimeValue(strValue, false, preferredFormats);
                }
                catch (FunctionException fex)
                {
                    if (ClassCache.settings.getBoolean(ConfigKey.SupportsDateLiterals, false))
                        return strValue;
                    else
                        throw new FunctionException("", Messages2.format("Error parsing date value [{0}].",
                                new Object[] { strValue }));
                }

            case Types.TIMESTAMP:
                try
                {
                    // Timestamps honor isDateTimeLocal. The UTC shift applies only to a non-null
                    // result, because an empty input parses to null.
                    Context3 dt = parseDateTimeValue(strValue, isDateTimeLocal, preferredFormats);
                    if (convertToGmt && dt != null)
                        dt = dt.toUtc();
                    return dt;
                }
                catch (FunctionException fex)
                {
                    if (ClassCache.settings.getBoolean(ConfigKey.SupportsDateLiterals, false))
                        return strValue;
                    else
                        throw new FunctionException("", Messages2.format("Error parsing date value [{0}].",
                                new Object[] { strValue }));
                }

            // TIME values are read as a time of day only, through parseDateTimeString, on day 1 of
            // month 1 of year 1.
            case Types.TIME:
                return parseDateValue(strValue);

            case Types.BOOLEAN: // BOOLEAN
                return parseBoolean(strValue);

            case Types.BINARY:
            case Types.BLOB:
                return parseBinary(strValue);

            case Types.NULL:
                return null;

            default:
                if (this.replaceInvalidDatesWithNull)
                {
                    return null;
                }
                else
                {
                    return strValue;
                }
            }
        }
        catch (Exception ex)
        {
            if (this.replaceInvalidTypesWithNull)
            {
                return null;
            }
            else
            {
                // A FunctionException keeps its own message; any other exception is wrapped with
                // the CoreTypeConverter code and its message.
                if (ex instanceof FunctionException)
                {
                    throw (FunctionException) ex;
                }
                else
                {
                    throw new FunctionException("CoreTypeConverter", StringUtil.getMessage(ex));
                }
            }
        }
    }

    /**
     * Formats with the instance's dateTimeFormat.
     */
    public String format(Object value)
    {
        return format(value, dateTimeFormat);
    }

    /**
     * These wrappers all route to format(value) and so all use dateTimeFormat; none of them
     * formats dates and date-times differently.
     */
    public String asString(Object value) { return format(value); }

    public String formatDate(Context3 value) { return format(value); }

    public String convert(Context3 value) { return formatDate(value); }

    public String convertDate(Context3 value) { return format(value); }

    public String formatDateTime(Context3 value) { return format(value); }

    public String convertDateTime(Context3 value) { return format(value); }

    public String toValue(Context3 value) { return format(value); }

    /**
     * Turns a value into a string. Null stays null, and Float, Double and BigDecimal use the
     * locale's decimal separator with no grouping and every fraction digit kept, so 1234.5 in a
     * German locale gives 1234,5. Context3 uses dateFormat, a Clob is read in full, and a Boolean
     * may become 1 or 0. Everything else, including a Clob whose read fails, uses toString().
     */
    public String format(Object value, String dateFormat)
    {
        if (value == null)
        {
            return null;
        }
        else if (value instanceof Float || value instanceof Double || value instanceof BigDecimal)
        {
            NumberFormat nf = NumberFormat.getInstance(locale);
            // Integer.MAX_VALUE lets the format keep all fraction digits, so 0.123456 is not cut
            // to 0.123 by the default limit.
            nf.setMaximumFractionDigits(Integer.MAX_VALUE);
            nf.setGroupingUsed(false);
            return nf.format(value);
        }
        else if (value instanceof Context3)
        {
            Context3 dt = (Context3) value;
            if (!convertToGmt)
            {
                // Without GMT conversion the whole pattern is used as given.
                return dt.formatWith(dateFormat, false, locale);
            }
            else
            {
                dt = dt.toUtc();

                // trailing zone letters are replaced by an explicit +00:00 offset
                int passedInGmtIndex = -1;
                // Walks back from the end over the run of Z/z letters. With the default pattern
                // ending in zzz, the index lands on the first z, so the value is formatted as
                // yyyy-MM-dd'T'HH:mm:ss.fff and +00:00 is appended. A z that is inside the pattern
                // but not at its end is left alone.
                for (int i = dateFormat.length() - 1; i >= 0; i--)
                {
                    char ch = dateFormat.charAt(i);
                    if (ch == 'Z' || ch == 'z')
                    {
                        passedInGmtIndex = i;
                    }
                    else
                    {
                        break;
                    }
                }

                String s = dt.formatWith(passedInGmtIndex > -1 ? dateFormat.substring(0, passedInGmtIndex) : dateFormat,
                        false, locale);
                if (passedInGmtIndex != -1)
                {
                    return s + "+00:00";
                }
                else
                {
                    return s;
                }
            }
        }
        else if (value instanceof Clob)
        {
            // Convert the clob to string
            Clob clob = (Clob) value;
            // Reads the character stream in 255-char chunks until read returns -1. If reading
            // fails, the exception is swallowed and the method falls through to value.toString()
            // at the end.
            StringBuffer sbValue = new StringBuffer();
            char buffer[] = new char[255];
            Reader r = null;

            try
            {
                r = clob.getCharacterStream();

                while (true)
                {
                    int l = r.read(buffer);
                    if (l == -1)
                        break;
                    sbValue.append(buffer, 0, l);
                }

                return sbValue.toString();
            }
            catch (Exception ex)
            { // eat exceptions
            }
            finally
            {
                // The reader is closed on every path, and a failing close is ignored.
                try
                {
                    if (r != null)
                    {
                        r.close();
                    }
                }
                catch (IOException ex)
                { // eat exceptions
                }
            }
        }
        else if (value instanceof Boolean && this.booleanAsBit)
        {
            // With booleanAsBit off, a Boolean falls through to toString and gives true or false.
            Boolean b = (Boolean) value;
            return b ? "1" : "0";
        }

        return value.toString();
    }

    /**
     * Reads a session setting through quoteIdentifier and StringUtil.toBoolean; a RuntimeException
     * from either call gives fallbackValue.
     */
    private static boolean getBooleanSetting(RedisSession rs, String name, boolean fallbackValue)
    {
        try
        {
            String value = rs.quoteIdentifier(name);
            return StringUtil.toBoolean(value, fallbackValue);
        }
        catch (RuntimeException fex)
        {
        }
        return fallbackValue;
    }

    private static String joinWithSemicolon(String[] arr)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : arr)
        {
            sb.append((sb.length() > 0 ? ";" : "") + s);
        }
        return sb.toString();
    }

    /**
     * A null or empty string gives 0. In the US locale Integer.parseInt is tried first and
     * StringUtil.toInt handles what it rejects; other locales go straight to StringUtil.toInt.
     */
    private int parseInt(String strValue) throws FunctionException
    {
        int retval = 0;
        if (strValue == null || strValue.equals(""))
            return 0;
        try
        {
            if (!locale.equals(usLocale))
            {
                // skip fast parse for non-US locales
                retval = StringUtil.toInt(strValue, 0, locale);
            }
            else
            {
                try
                {
                    retval = Integer.parseInt(strValue);
                }
                catch (Exception ex)
                {
                    // fastparse failed, try slow parse
                    retval = StringUtil.toInt(strValue, 0, locale);
                }
            }
        }
        catch (FunctionException fex)
        {
            // When the fallback throws, "true" and "false" in any case map to 1 and 0. A
            // format-error message becomes a ParseException naming the input, and anything else is
            // rethrown.
            if (StringUtil.equalsIgnoreCase(strValue, "true"))
            {
                return 1;
            }
            else if (StringUtil.equalsIgnoreCase(strValue, "false"))
            {
                return 0;
            }
            else if (StringUtil.getMessage(fex).contains("Input string was not in a correct format."))
            {
                throw Messages2.createException("ParseException", "Error parsing int value [{0}].", new Object[] { strValue });
            }

            throw fex;
        }
        return retval;
    }

    /**
     * Same flow as parseInt, with an extra BigInteger attempt between Long.parseLong and
     * StringUtil.toLong.
     */
    private long parseLong(String strValue) throws FunctionException
    {
        long retlong = 0L;
        if (strValue == null || strValue.equals(""))
            return 0L;
        try
        {
            if (!locale.equals(usLocale))
            {
                // skip fast parse for non-US locales
                retlong = StringUtil.toLong(strValue, 0l, locale);
            }
            else
            {
                try
                {
                    retlong = Long.parseLong(strValue);
                }
                catch (Exception ex)
                {
                    // fastparse failed, try bigInteger, convert to long
                    try
                    {
                        // Values outside the long range are read as BigInteger, fail
                        // longValueExact and go on to the slow parse instead of wrapping.
                        BigInteger bigInt = new BigInteger(strValue);
                        return bigInt.longValueExact();
                    }
                    catch (Exception ex2)
                    {
                        // fastparse failed, try slow parse
                        retlong = StringUtil.toLong(strValue, 0l, locale);
                    }
                }
            }
        }
        catch (FunctionException fex)
        {
            // Same recovery as parseInt: "true" and "false" map to 1 and 0, a format error becomes
            // a ParseException naming the input, and any other error is rethrown.
            if (StringUtil.equalsIgnoreCase(strValue, "true"))
            {
                return 1L;
            }
            else if (StringUtil.equalsIgnoreCase(strValue, "false"))
            {
                return 0L;
            }
            else if (StringUtil.getMessage(fex).contains("Input string was not in a correct format."))
            {
                throw Messages2.createException("ParseException", "Error parsing long value [{0}].", new Object[] { strValue });
            }

            throw fex;
        }
        return retlong;
    }

    private boolean parseBoolean(String strValue) throws FunctionException
    {
        return StringUtil.toBoolean(strValue, false);
    }

    /**
     * Trims the input first; null or empty gives BigDecimal.ZERO. The scale is capped at 28 and
     * only a positive scale rounds, half-even, so "2.345" at scale 2 gives 2.34 and "2.355" gives
     * 2.36. DecimalFormat.parse reads a leading number and ignores trailing text, so "12abc" gives
     * 12, and input with no leading number gives null.
     */
    private BigDecimal parseBigDecimal(String strValue, int scale)
    {
        if (strValue != null)
            strValue = strValue.trim();

        if (strValue == null || strValue.equals(""))
            return BigDecimal.ZERO;

        scale = Math.min(scale, 28);

        // Uses the converter's locale, so separators follow it; for example "1,5" is 1.5 in a
        // German locale.
        DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance(locale);
        nf.setMaximumFractionDigits(Integer.MAX_VALUE);
        nf.setParseBigDecimal(true);

        // unparseable input yields null
        BigDecimal d = null;
        try
        {
            d = (BigDecimal) nf.parse(strValue);
        }
        catch (Exception e)
        {
        }

        if (scale > 0 && d != null)
            d = d.setScale(scale, RoundingMode.HALF_EVEN);
        return d;
    }

    /**
     * Null or empty gives 0. A positive scale rounds half-up through the double's shortest decimal
     * string: 1.005 becomes "1.005" and then 1.01, whereas new BigDecimal(1.005) would expose the
     * binary value just below it and round to 1.00.
     */
    private double parseDouble(String strValue, int scale) throws FunctionException
    {
        Double d;

        if (strValue == null || strValue.equals(""))
            return 0;

        if (locale.equals(usLocale))
            d = StringUtil.toDouble(strValue.toString(), 0.0);
        else
            d = StringUtil.toDouble(strValue.toString(), 0.0, locale);

        if (scale > 0)
        {
            // round through BigDecimal to the requested scale
            d = new BigDecimal(Double.toString(d.doubleValue())).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        }

        return d;
    }

    /**
     * Same rounding as parseDouble but through Float.toString, so the float's short decimal form
     * is rounded rather than its binary value.
     */
    private float parseFloat(String strValue, int scale) throws FunctionException
    {
        float d;

        if (strValue == null || strValue.equals(""))
            return 0;

        if (locale.equals(usLocale))
            d = StringUtil.toFloat(strValue.toString(), 0.0F);
        else
            d = StringUtil.toFloat(strValue.toString(), 0.0F, locale);

        if (scale > 0)
        {
            d = new BigDecimal(Float.toString(d)).setScale(scale, RoundingMode.HALF_UP).floatValue();
        }

        return d;
    }

    private short parseShort(String strValue) throws FunctionException
    {
        short retval = 0;
        if (strValue == null || strValue.equals(""))
            return 0;
        try
        {
            if (!locale.equals(usLocale))
            {
                // skip fast parse for non-US locales
                retval = StringUtil.toShort(strValue.toString(), (short) 0, locale);
            }
            else
            {
                try
                {
                    retval = Short.parseShort(strValue);
                }
                catch (Exception ex)
                {
                    // fastparse failed, try slow parse
                    retval = StringUtil.toShort(strValue.toString(), (short) 0, locale);
                }
            }
        }
        catch (FunctionException fex)
        {
            // Same recovery as parseInt, mapping "true" and "false" to 1 and 0 and naming the
            // input in a format-error ParseException.
            if (StringUtil.equalsIgnoreCase(strValue, "true"))
            {
                return 1;
            }
            else if (StringUtil.equalsIgnoreCase(strValue, "false"))
            {
                return 0;
            }
            else if (StringUtil.getMessage(fex).contains("Input string was not in a correct format."))
            {
                throw Messages2.createException("ParseException", "Error parsing short value [{0}].", new Object[] { strValue });
            }

            throw fex;
        }
        return retval;
    }

    /**
     * Unlike the int, short and long parsers, this gives "true" and "false" no special mapping,
     * and a FunctionException from StringUtil.toByte propagates unchanged.
     */
    private byte parseByte(String strValue) throws FunctionException
    {
        if (strValue == null || strValue.equals(""))
            return 0;

        if (locale.equals(usLocale))
        {
            // fastparse
            try
            {
                return Byte.parseByte(strValue);
            }
            catch (Exception ex)
            {
                // fastparse failed, try slow parse
                return StringUtil.toByte(strValue.toString(), (byte) 0, locale);
            }
        }
        else
        {
            // skip fast parse for non-US locales
            return StringUtil.toByte(strValue.toString(), (byte) 0, locale);
        }
    }

    /**
     * A null or empty string gives null, which convert returns for DATE and TIMESTAMP.
     */
    private Context3 parseDateTimeValue(String strValue, boolean isDateTimeLocal, String[] preferredFormats)
            throws FunctionException
    {
        if (strValue == null || strValue.equals(""))
            return null;

        return parseDateTimeWithFormats(strValue.toString(), isDateTimeLocal, preferredFormats);
    }

    /**
     * Any parse failure, including exceptions other than FunctionException, is reported as a
     * ParseException naming the input.
     */
    private Context3 parseDateValue(String strValue) throws FunctionException
    {
        if (strValue == null || strValue.equals(""))
            return null;

        try
        {
            return parseDateTimeString(strValue);
        }
        catch (Exception ex)
        {
            throw Messages2.createException("ParseException", "Error parsing date value [{0}].", new Object[] { strValue });
        }
    }

    private byte[] parseBinary(String strValue) throws FunctionException
    {
        if (strValue == null)
        {
            return null;
        }
        else if (StringUtil.equalsIgnoreCase("BASE64", binaryDataFormat))
        {
            return StringUtil.decodeBase64(strValue);
        }
        else
        {
            return StringUtil.toBytes(strValue, "ISO-8859-1");
        }
    }

    /**
     * One parser shared by every converter. parseDateTimeWithFormats locks on it, so concurrent
     * conversions never use it at the same time.
     */
    private static Context3 dateTimeParser = new Context3();

    /**
     * Tries the preferred formats first and swallows their errors, then falls back to the general
     * parse when that attempt yields null or throws. Exceptions from the fallback reach the
     * caller.
     */
    private Context3 parseDateTimeWithFormats(String strValue, boolean isDateTimeLocal, String[] preferredFormats)
            throws FunctionException
    {
        Context3 result = null;
        boolean isDateTimeWithLocalTime = isDateTimeLocal;
        // With useGmtForDates on, client and other-mode converters treat a value of at most 10
        // chars with no colon, that is a date without a time, as local time whatever the caller
        // passed. Server mode keeps the caller's flag.
        if (useGmtForDates && (this.mode == ConverterMode.Client || this.mode == ConverterMode.Other)
                && !StringUtil.isNullOrEmpty(strValue) && strValue.length() <= 10 && strValue.indexOf(':') == -1)
        {
            // short values without a time part are read as local time
            isDateTimeWithLocalTime = true;
        }

        synchronized (dateTimeParser)
        {
            try
            {
                result = dateTimeParser.parseWithFormats(strValue, preferredFormats, isDateTimeWithLocalTime, true, true, locale);
            }
            catch (Exception ex)
            {
            }

            if (result == null)
            {
                result = dateTimeParser.parse(strValue, isDateTimeWithLocalTime, locale);
            }
        }

        return result;
    }

    /**
     * Ends in zzz, which format() replaces with +00:00 under GMT conversion.
     */
    private static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";

    /**
     * Parses a time of day of the form H:M:S onto day 1 of year 1, with an optional .fraction and
     * an optional Z, +HH:MM or -HHMM zone. Null or empty gives midnight with no offset. For
     * example, "12:34:56.7+05:30" gives hour 12, minute 34, second 56, milli 700 and an offset of
     * +5:30.
     */
    public static Context3 parseDateTimeString(String strValue) throws FunctionException
    {
        int pos;
        if (StringUtil.isNullOrEmpty(strValue))
        {
            return new Context3(1, 1, 1, 0, 0, 0, 0);
        }

        // Everything before the first colon becomes the hour and must parse as an int, so the
        // string has to start with the hour.
        pos = strValue.indexOf(':');
        if (pos == -1)
        {
            throw Messages2.createException("ParseException", "Error parsing date value [{0}].", new Object[] { strValue });
        }

        int hourPos1 = pos;
        int minutePos1 = pos + 1;

        // A second colon is required, so "12:34" alone fails.
        pos = strValue.indexOf(':', pos + 1);
        if (pos == -1)
        {
            throw Messages2.createException("ParseException", "Error parsing date value [{0}].", new Object[] { strValue });
        }
        int minutePos2 = pos;
        int secondPos1 = pos + 1;
        int millisPos1 = -1;
        int tzPos1 = -1;
        String tzOffset = "";
        pos++;

        boolean isTzPositive = true;

        int strLen = strValue.length();
        // Scans the seconds part. Z or z sets a zero offset, + or - marks the start and sign of
        // the zone, and a dot starts the fraction; other characters are skipped. The first zone
        // marker ends the scan.
        while (pos < strLen)
        {
            char c = strValue.charAt(pos);
            if (c == 'Z' || c == 'z')
            {
                tzPos1 = pos;
                tzOffset = "0000";
                break;
            }
            else if (c == '+' || c == '-')
            {
                if (c == '-')
                    isTzPositive = false;

                tzPos1 = pos;
                break;
            }
            else if (c == '.')
            {
                millisPos1 = pos;
                pos++;
                // Consumes the fraction digits. For "56.7+05:30" it stops on '+', and the step
                // back lets the outer loop see that character after its own increment.
                while (pos < strLen)
                {
                    char decChar = strValue.charAt(pos);
                    if (!(decChar >= '0' && decChar <= '9'))
                    {
                        // step back so the outer loop examines this character
                        pos--;
                        break;
                    }
                    pos++;
                }
            }
            pos++;
        }

        // With no zone marker, the seconds or fraction run to the end of the string.
        if (tzPos1 == -1)
        {
            tzPos1 = strLen;
        }

        // deal with value components
        String hour = strValue.substring(0, hourPos1);
        String minute = strValue.substring(minutePos1, minutePos2);
        String second = millisPos1 == -1 ? strValue.substring(secondPos1, tzPos1) : strValue.substring(secondPos1,
                millisPos1);
        String milli = millisPos1 == -1 ? "0" : strValue.substring(millisPos1 + 1, tzPos1);

        // Fraction digits are cut or right-padded to milliseconds: "7" becomes 700, "05" becomes
        // 050 (50) and "1234" becomes 123. The default "0" used when there is no fraction stays 0.
        if (milli.length() > 3)
        {
            milli = milli.substring(0, 3);
        }
        else if (!StringUtil.equalsIgnoreCase(milli, "0"))
        {
            while (milli.length() < 3)
            {
                milli += "0";
            }
        }

        if (StringUtil.isNullOrEmpty(tzOffset))
        {
            // The text after the sign is the offset; after Z the preset 0000 is kept.
            tzOffset = tzPos1 == strLen ? "" : strValue.substring(tzPos1 + 1);
        }

        if (!StringUtil.isNullOrEmpty(tzOffset))
        {
            // Colons are removed and short offsets are padded on the right, so "+05" reads as
            // 0500, five hours. More than four digits is rejected.
            tzOffset = StringUtil.replace(tzOffset, ":", "");
            if (tzOffset.length() > 4)
            {
                throw Messages2.createException("ParseException", "Error parsing date value [{0}].", new Object[] { strValue });
            }
            while (tzOffset.length() < 4)
            {
                tzOffset += "0";
            }
        }

        try
        {
            int hourValue = Integer.parseInt(hour);
            int minuteValue = Integer.parseInt(minute);
            int secondValue = Integer.parseInt(second);
            int milliValue = Integer.parseInt(milli);

            Context3 startDate = new Context3(1, 1, 1, hourValue, minuteValue, secondValue, milliValue);
            if (!StringUtil.isNullOrEmpty(tzOffset))
            {
                int tzHour = Integer.parseInt(tzOffset.substring(0, 2));
                int tzMinute = Integer.parseInt(tzOffset.substring(2, 4));
                // A minus sign negates both parts, so "-08:30" gives -8 hours and -30 minutes.
                if (!isTzPositive)
                {
                    tzHour = -tzHour;
                    tzMinute = -tzMinute;
                }

                startDate = startDate.withOffset(tzHour, tzMinute, 0);
            }

            return startDate;
        }
        catch (Exception e)
        {
        }
        // Reached when any numeric part fails to parse or the offset cannot be applied; the
        // message names the input.
        throw new FunctionException("", Messages2.format("Error parsing date value [{0}].", new Object[] { strValue }));
    }

    /**
     * An empty culture gives the JVM default locale.
     */
    public static Locale parseLocale(String culture) throws FunctionException
    {
        return findLocale(culture, Locale.getDefault());
    }

    public static Locale resolveLocale(String culture) throws FunctionException { return parseLocale(culture); }

    public static Locale parseCulture(String culture) throws FunctionException { return parseLocale(culture); }

    /**
     * Same lookup, but an empty culture gives Locale.US.
     */
    public static Locale parseLocaleDefaultUs(String culture) throws FunctionException
    {
        return findLocale(culture, Locale.US);
    }

    /**
     * "Current" in any case gives the JVM default. Otherwise the culture is compared, ignoring
     * case, with each available locale's toString, so "EN_us" also finds en_US. No match throws.
     */
    private static Locale findLocale(String culture, Locale defaultLocale) throws FunctionException
    {
        if (StringUtil.isNullOrEmpty(culture))
        {
            return defaultLocale;
        }
        else if (culture.equalsIgnoreCase("Current"))
        {
            return Locale.getDefault();
        }

        // accept culture names written like de-DE as well as de_DE
        culture = culture.replace("-", "_");
        for (Locale l : Locale.getAvailableLocales())
        {
            if (culture.equalsIgnoreCase(l.toString()))
            {
                return l;
            }
        }

        throw Messages2.createException("GetRealException", "The culture setting [{0}] is not supported.", new Object[] { culture });
    }

}
