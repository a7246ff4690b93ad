package GardeZa;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Base64;
import java.util.Locale;

/**
 * Converts between strings and typed values for a connection, using a locale, date formats, GMT
 * flags and rules for replacing bad input with null.
 */
public class DataTypeConverter {

  public enum Source {
    Client, Server, Other
  }

  public static DataTypeConverter defaultInstance = new DataTypeConverter();

  private static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";

  private static Locale usLocale = Locale.US;

  /**
   * Runs after defaultInstance is created, so the default and every copy of it use the US locale
   * unless setLocale is called.
   */
  static {
    defaultInstance.locale = usLocale;
  }

  private boolean reportsGmtTime = false;
  private boolean convertDateTimeToGmt = false;
  private String[] preferredDateFormats = new String[0];
  private String dateTimeFormat = DEFAULT_DATETIME_FORMAT;
  private Locale locale;
  private boolean replaceInvalidDatesWithNull = false;
  private boolean replaceInvalidTypesWithNull = false;
  private boolean useGmtForDates = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.UseGMTForDates, false);
  private String binaryDataFormat = CsvProviderRegistry.capabilities.getString(ConnectionProperty.BinaryDataFormat, "BASE64");
  private Source source = Source.Other;
  private boolean booleanAsBit = false;

  @Override
  public DataTypeConverter clone() {
    DataTypeConverter c = new DataTypeConverter();
    c.reportsGmtTime = reportsGmtTime;
    c.convertDateTimeToGmt = convertDateTimeToGmt;
    c.preferredDateFormats = preferredDateFormats;
    c.locale = locale;
    c.replaceInvalidDatesWithNull = replaceInvalidDatesWithNull;
    c.replaceInvalidTypesWithNull = replaceInvalidTypesWithNull;
    c.dateTimeFormat = dateTimeFormat;
    c.binaryDataFormat = binaryDataFormat;
    c.source = source;
    c.booleanAsBit = booleanAsBit;
    return c;
  }

  /**
   * The converter for values the client sends and reads, from a copy of the default instance and
   * the connection's settings.
   */
  public static DataTypeConverter createFromConfig(AbstractCsvConnection connection) {
    DataTypeConverter converter = defaultInstance.clone();
    // Both GMT flags read the same connection setting, so they are always equal for a client
    // converter.
    converter.setReportsGmtTime(connection.getBooleanProperty("convertdatetimetogmt", false));
    converter.setConvertDateTimeToGmt(connection.getBooleanProperty("convertdatetimetogmt", false));
    String format = connection.getProperty("DateTimeStringFormat");
    converter.setDateTimeFormat(StringUtil.isNullOrEmpty(format) ? DEFAULT_DATETIME_FORMAT : format);
    // An empty preferred-format list makes date parsing use the generic parser only.
    converter.setPreferredDateFormats(new String[0]);
    converter.setSource(Source.Client);
    converter.setBooleanAsBit(connection.getBooleanProperty("BooleanAsBit", false));
    return converter;
  }

  /**
   * The converter for values of the data source; unlike the client one, it takes the GMT
   * reporting flag, preferred formats and date format from the provider's capabilities.
   */
  public static DataTypeConverter createServerFromConfig(AbstractCsvConnection connection) {
    DataTypeConverter converter = defaultInstance.clone();
    converter.setConvertDateTimeToGmt(connection.getBooleanProperty("convertdatetimetogmt", false));
    converter.setReportsGmtTime(CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.ReportsGMTTime, true));
    converter.setPreferredDateFormats(CsvProviderRegistry.capabilities.getStringArray(ConnectionProperty.PreferredDateFormats, new String[0]));
    converter.setDateTimeFormat(CsvProviderRegistry.capabilities.getString(ConnectionProperty.SourceDatetimeStringFormat, DEFAULT_DATETIME_FORMAT));
    converter.setReplaceInvalidDatesWithNull(connection.getBooleanProperty("replaceinvaliddateswithnull", false));
    converter.replaceInvalidTypesWithNull = connection.getBooleanProperty("ReplaceInvalidTypesWithNull", false);
    converter.setSource(Source.Server);
    return converter;
  }

  public void setUseGmtForDates(boolean useGmtForDates) {
    this.useGmtForDates = useGmtForDates;
  }

  public void setReportsGmtTime(boolean reportsGmtTime) {
    this.reportsGmtTime = reportsGmtTime;
  }

  public void setConvertDateTimeToGmt(boolean convertDateTimeToGmt) {
    this.convertDateTimeToGmt = convertDateTimeToGmt;
  }

  public void setReplaceInvalidDatesWithNull(boolean replaceInvalidDatesWithNull) {
    this.replaceInvalidDatesWithNull = replaceInvalidDatesWithNull;
  }

  public void setPreferredDateFormats(String[] preferredDateFormats) {
    this.preferredDateFormats = preferredDateFormats;
  }

  public void setDateTimeFormat(String dateTimeFormat) {
    this.dateTimeFormat = dateTimeFormat;
  }

  public void setSource(Source source) {
    this.source = source;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public void setBooleanAsBit(boolean booleanAsBit) {
    this.booleanAsBit = booleanAsBit;
  }

  /**
   * VARCHAR values come back unchanged even when null; for other types a null string gives null.
   * Dates and times come back as DateValue2. When invalid types are replaced with null, any parse
   * failure gives null instead of an exception.
   */
  public Object convert(String strValue, int sourceType, int sourceScale) throws ApiException2 {
    return convert(strValue, sourceType, sourceScale, reportsGmtTime);
  }

  /**
   * As above, with the timestamp text read as GMT time when assumeGmt is set instead of as the
   * converter's reportsGmtTime says.
   */
  public Object convert(String strValue, int sourceType, int sourceScale, boolean assumeGmt) throws ApiException2 {
    if (sourceType == Types.VARCHAR) {
      return strValue;
    }
    if (strValue == null) {
      return null;
    }
    try {
      switch (sourceType) {
      case Types.TINYINT:
        return Byte.valueOf(parseNumber(strValue, "byte").byteValue());
      case Types.SMALLINT:
        return Short.valueOf(parseNumber(strValue, "short").shortValue());
      case Types.INTEGER:
        return Integer.valueOf(parseNumber(strValue, "int").intValue());
      case Types.BIGINT:
        return Long.valueOf(parseLong(strValue));
      case Types.FLOAT:
        return Float.valueOf(roundTo(parseNumber(strValue, "float").floatValue(), sourceScale).floatValue());
      case Types.DOUBLE:
        return Double.valueOf(roundTo(parseNumber(strValue, "double").doubleValue(), sourceScale).doubleValue());
      case Types.DECIMAL:
      case Types.NUMERIC:
        return parseBigDecimal(strValue, sourceScale);
      case Types.DATE:
      case Types.TIMESTAMP:
        try {
          // DATE values are always parsed as non-GMT time.
          DateValue2 dt = parseDateTime(strValue, sourceType == Types.TIMESTAMP && assumeGmt);
          // With convertDateTimeToGmt set, a timestamp is shifted to UTC before it is returned.
          return (sourceType == Types.TIMESTAMP && convertDateTimeToGmt && dt != null) ? dt.toUtc() : dt;
        } catch (ApiException2 ex) {
          // With date literals supported, an unparseable date is passed through as its text.
          if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsDateLiterals, false))
            return strValue;
          throw new ApiException2("", StringUtil.format("Error parsing date value [{0}].", new String[] { strValue }));
        }
      case Types.TIME:
        return parseTime(strValue);
      case Types.BOOLEAN:
        return Boolean.valueOf("true".equalsIgnoreCase(strValue.trim()) || "1".equals(strValue.trim()));
      case Types.BINARY:
      case Types.BLOB:
        return StringUtil.equalsIgnoreCase("BASE64", binaryDataFormat) ? Base64.getMimeDecoder().decode(strValue)
            : strValue.getBytes(StandardCharsets.ISO_8859_1);
      case Types.NULL:
        return null;
      default:
        // Unknown types are returned as the text, or as null when invalid dates are replaced
        // with null.
        return replaceInvalidDatesWithNull ? null : strValue;
      }
    } catch (Exception ex) {
      if (replaceInvalidTypesWithNull)
        return null;
      if (ex instanceof ApiException2)
        throw (ApiException2) ex;
      throw new ApiException2("CoreTypeConverter", ErrorUtil.messageOf(ex));
    }
  }

  /**
   * Empty input gives 0; "true" and "false" give 1 and 0 when the text is not a number. The US
   * locale reads plain numbers first, other locales use their own number format.
   */
  private Number parseNumber(String strValue, String typeName) throws ApiException2 {
    String s = strValue.trim();
    if (s.length() == 0)
      return Integer.valueOf(0);
    if (locale.equals(usLocale)) {
      try {
        return new BigDecimal(s);
      } catch (NumberFormatException ex) {
        // not a plain number, try the locale format
      }
    }
    ParsePosition pos = new ParsePosition(0);
    Number n = NumberFormat.getInstance(locale).parse(s, pos);
    if (n != null && pos.getIndex() == s.length())
      return n;
    if (s.equalsIgnoreCase("true"))
      return Integer.valueOf(1);
    if (s.equalsIgnoreCase("false"))
      return Integer.valueOf(0);
    throw new ApiException2("ParseException", StringUtil.format("Error parsing " + typeName + " value [{0}].", new String[] { strValue }));
  }

  /**
   * Values outside the long range are read as BigInteger, fail longValueExact and go on to the
   * locale parse instead of wrapping.
   */
  private long parseLong(String strValue) throws ApiException2 {
    try {
      return new BigInteger(strValue.trim()).longValueExact();
    } catch (NumberFormatException | ArithmeticException ex) {
      return parseNumber(strValue, "long").longValue();
    }
  }

  private static BigDecimal roundTo(double value, int scale) {
    BigDecimal d = new BigDecimal(Double.toString(value));
    return scale > 0 ? d.setScale(scale, RoundingMode.HALF_UP) : d;
  }

  /**
   * Empty input gives zero, unparseable input gives null, and a positive scale is capped at 28
   * and rounded half-even, so "2.345" at scale 2 gives 2.34.
   */
  private BigDecimal parseBigDecimal(String strValue, int scale) {
    String s = strValue.trim();
    if (s.length() == 0)
      return BigDecimal.ZERO;
    scale = Math.min(scale, 28);
    DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance(locale);
    nf.setMaximumFractionDigits(Integer.MAX_VALUE);
    nf.setParseBigDecimal(true);
    BigDecimal d = null;
    try {
      d = (BigDecimal) nf.parse(s);
    } catch (Exception e) {
      // unparseable input yields null
    }
    if (scale > 0 && d != null)
      d = d.setScale(scale, RoundingMode.HALF_EVEN);
    return d;
  }

  private static CalendarDate dateTimeParser = new CalendarDate();

  /**
   * The preferred formats are tried first, then the generic parser. In client or default mode
   * with GMT dates, values of at most 10 characters without a colon, such as "2020-01-31", are
   * read as GMT.
   */
  private DateValue2 parseDateTime(String strValue, boolean assumeUtc) throws ApiException2 {
    if (strValue.length() == 0)
      return null;
    if (useGmtForDates && (source == Source.Client || source == Source.Other) && strValue.length() <= 10
        && strValue.indexOf(':') == -1)
      assumeUtc = true;
    CalendarDate result = null;
    // The shared parser is locked for both attempts, so concurrent conversions never use it at
    // the same time.
    synchronized (dateTimeParser) {
      try {
        result = dateTimeParser.parseAnyOfPatterns(strValue, preferredDateFormats, assumeUtc, true, true, locale);
      } catch (Exception ex) {
        // fall back to the generic parse
      }
      if (result == null)
        result = dateTimeParser.parseAnyInLocale(strValue, assumeUtc, locale);
    }
    return new DateValue2(result.toDate(), assumeUtc);
  }

  /**
   * Parses "H:M:S[.fff]" onto the date 1-1-1; empty input gives midnight of that date.
   */
  private static DateValue2 parseTime(String strValue) throws ApiException2 {
    if (strValue.length() == 0)
      return new DateValue2(1, 1, 1, 0, 0, 0, 0);
    try {
      String[] parts = strValue.trim().split(":");
      String[] seconds = parts[2].split("\\.");
      String milli = seconds.length > 1 ? (seconds[1] + "00").substring(0, 3) : "0";
      return new DateValue2(1, 1, 1, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
          Integer.parseInt(seconds[0]), Integer.parseInt(milli));
    } catch (Exception e) {
      throw new ApiException2("ParseException", StringUtil.format("Error parsing date value [{0}].", new String[] { strValue }));
    }
  }

  public String format(Object value) {
    return format(value, dateTimeFormat);
  }

  public String formatValue(Object value) { return format(value); }

  public String convert(Object value) { return format(value); }

  public String formatDate(CalendarDate value) { return format(value); }

  public String formatValueWithPattern(Object value, String pattern) { return format(value, pattern); }

  /**
   * Numbers are written without grouping and with every fraction digit; dates with the format,
   * shifted to GMT with a +00:00 offset when dates are converted to GMT; a Clob as its text.
   */
  public String format(Object value, String dateFormat) {
    if (value == null) {
      return null;
    } else if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
      NumberFormat nf = NumberFormat.getInstance(locale);
      nf.setMaximumFractionDigits(Integer.MAX_VALUE);
      nf.setGroupingUsed(false);
      return nf.format(value);
    } else if (value instanceof DateValue) {
      DateValue d = (DateValue) value;
      return format(new CalendarDate(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond()), dateFormat);
    } else if (value instanceof CalendarDate) {
      CalendarDate dt = (CalendarDate) value;
      if (!convertDateTimeToGmt)
        return dt.formatInLocale(dateFormat, false, locale);
      dt = dt.toUtc();
      // Trailing zone letters are replaced by an explicit +00:00 offset.
      int gmtIndex = -1;
      for (int i = dateFormat.length() - 1; i >= 0 && (dateFormat.charAt(i) == 'Z' || dateFormat.charAt(i) == 'z'); i--)
        gmtIndex = i;
      String s = dt.formatInLocale(gmtIndex > -1 ? dateFormat.substring(0, gmtIndex) : dateFormat, false, locale);
      return gmtIndex > -1 ? s + "+00:00" : s;
    } else if (value instanceof Clob) {
      // On a read error the text falls back to value.toString().
      StringBuilder sbValue = new StringBuilder();
      char[] buffer = new char[255];
      Reader r = null;
      try {
        r = ((Clob) value).getCharacterStream();
        for (int l = r.read(buffer); l != -1; l = r.read(buffer))
          sbValue.append(buffer, 0, l);
        return sbValue.toString();
      } catch (Exception ex) {
        // eat exceptions
      } finally {
        try {
          if (r != null)
            r.close();
        } catch (IOException ex) {
          // eat exceptions
        }
      }
    } else if (value instanceof Boolean && booleanAsBit) {
      return ((Boolean) value).booleanValue() ? "1" : "0";
    }
    return value.toString();
  }

  public static Locale parseLocale(String culture) throws ApiException2 {
    return findLocale(culture, Locale.getDefault());
  }

  public static Locale parseLocaleUs(String culture) throws ApiException2 {
    return findLocale(culture, usLocale);
  }

  /**
   * "Current" is the default locale; culture names are accepted as de-DE or de_DE.
   */
  private static Locale findLocale(String culture, Locale defaultLocale) throws ApiException2 {
    if (StringUtil.isNullOrEmpty(culture))
      return defaultLocale;
    if (culture.equalsIgnoreCase("Current"))
      return Locale.getDefault();
    culture = culture.replace("-", "_");
    for (Locale l : Locale.getAvailableLocales()) {
      if (culture.equalsIgnoreCase(l.toString()))
        return l;
    }
    throw new ApiException2("GetRealException", StringUtil.format("The culture setting [{0}] is not supported.", new String[] { culture }));
  }
}
