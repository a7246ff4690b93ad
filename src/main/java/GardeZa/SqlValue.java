package GardeZa;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A value that can be sent or received from database.
 */
public class SqlValue implements Copyable {

  private static final int TYPE_BINARY = Types.BINARY;
  private static final int TYPE_BOOLEAN = Types.BOOLEAN;
  private static final int TYPE_DATE = Types.DATE;
  private static final int TYPE_TIMESTAMP = Types.TIMESTAMP;
  private static final int TYPE_DECIMAL = Types.DECIMAL;
  private static final int TYPE_DOUBLE = Types.DOUBLE;
  private static final int TYPE_TINYINT = Types.TINYINT;
  private static final int TYPE_SMALLINT = Types.SMALLINT;
  private static final int TYPE_INTEGER = Types.INTEGER;
  private static final int TYPE_BIGINT = Types.BIGINT;
  private static final int TYPE_FLOAT = Types.FLOAT;
  private static final int TYPE_VARCHAR = Types.VARCHAR;
  private static final int TYPE_TIME = Types.TIME;

  public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";

  /**
   * The display text "NULL" goes through the string constructor, so the shared null value has kind
   * NULL and sqlType VARCHAR.
   */
  private static SqlValue NULL_VALUE = new SqlValue(DataType.NULL, "NULL");

  private int sqlType;
  private DataType kind;
  private Object value;
  private Locale locale;
  private DateValue2 parsedValue;

  private String format = null;

  /**
   * Creates a value of given type.
   * 
   * @param kind the kind of value.
   * @param s the string value of object.
   */
  public SqlValue(DataType kind, String s) {
    this(kind, s, Locale.US);
  }

  /**
   * Creates a value of given type.
   * @param kind the kind of value.
   * @param s the string value of object.
   * @param loc the locale to use.
   */
  public SqlValue(DataType kind, String s, Locale loc) {
    this.kind = kind;
    // The parsed number only picks the SQL type; the raw string is what gets stored, so asObject
    // parses it again later.
    if (kind == DataType.NUMBER) {
      try {
        Object parsed = parseNumber(s, loc);
        if (parsed instanceof Integer) {
          this.sqlType = TYPE_INTEGER;
        } else if (parsed instanceof Long) {
          this.sqlType = TYPE_BIGINT;
        } else {
          // default to double.
          this.sqlType = TYPE_DOUBLE;
        }
      } catch (Exception e) {
        // default to double for a number
        this.sqlType = TYPE_DOUBLE;
      }   
    } else if (kind == DataType.BOOLEAN) {
      this.sqlType = TYPE_BOOLEAN;
    } else {
      this.sqlType = TYPE_VARCHAR;
    }
    
    this.value = s;
    this.locale = loc;
  }

  /**
   * Creates a value of given type.
   * @param sqlType the type of value.
   * @param value the value.
   * @param format the format.
   */
  public SqlValue(int sqlType, Object value, String format) {
    this.sqlType = sqlType;
    this.kind = kindOf(sqlType, value);
    this.value = value;
    // A null format falls back to the date pattern, so values from this constructor always have a
    // non-null format and decodeString always tries date parsing on strings.
    if (format != null) {
      this.format = format;
    } else {
      this.format = DEFAULT_DATE_PATTERN;
    }
  }

  protected SqlValue() {
  }

  /**
   * Returns the SQL type.
   * @return the SQL type.
   */
  public int getSqlType() {
    return sqlType;
  }

  /**
   * Returns the kind of value.
   * @return the kind of value.
   */
  public DataType getKind() {
    return kind;
  }

  /**
   * Returns preferred locale
   * @return preferred locale.
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * Returns the underlying value.
   * @return the underlying value.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Returns the value as string.
   * @param def the default to use in case of a null value.
   * @return the value as string.
   */
  public String asString(String def) {
    return asString(def, locale);
  }

  /**
   * Returns the value as string.
   * @param def the default to use in case of a null value.
   * @param locale the locale to use.
   * @return the value as string.
   */
  public String asString(String def, Locale locale) {
    if (value != null) {
      if (format != null && value instanceof DateValue2) {
        return ((DateValue2) value).format(format);
      } else if (locale != null && (value instanceof Float || value instanceof Double || value instanceof BigDecimal)) {
        NumberFormat nf = NumberFormat.getInstance(locale);
        nf.setMaximumFractionDigits(Integer.MAX_VALUE);       
        nf.setGroupingUsed(false);
        return nf.format(value);
      }
      return value.toString();
    } else {
      return def;
    }
  }
  
  /**
   * Returns the value as a date/time string in the current format.
   * 
   * @param def the default value to use when null.
   * @param utc whether to use UTC.
   * @return the formatted string.
   */
  public String decodeString(String def, boolean utc)
  throws Exception {    
    if (value != null) {
      if (value instanceof DateValue2) {
        return ((DateValue2) value).formatUtc(format, utc);
      } else if (value instanceof String) {
        if (format != null) {
          return (DateValue2.parse((String) value)).formatUtc(format, utc); 
        } else {
          return (String) value;
        }
      }
    }
    return def;
  }

  /**
   * Returns the date/value as parsed value.
   * @param def the default value.
   * @return the date/value as parsed value.
   * @throws Exception
   */
  public DateValue2 asParsedValue(DateValue2 def)
  throws Exception {    
    // The parse result is cached on first success, so later changes to value or format are not
    // seen; an empty or null string is not cached and returns def every time.
    if (parsedValue == null) {
      String s = asString(null);
      if (StringUtil.isNullOrEmpty(s)) {
        return def;
      }
      parsedValue = DateValue2.parse(s);
    }
    return parsedValue;
  }

  /**
   * Returns the value as int.
   * @param def the default to use in case of a null value.
   * @return the value as int.
   */
  public int asInt(int def)
  throws Exception {
    // These converters parse the locale-formatted string from asString, so the same locale has to
    // read it back.
    return StringUtil.parseInt(asString((String) null), def, locale);
  }

  /**
   * Returns the value as double.
   * @param def the default to use in case of a null value.
   * @return the value as double.
   */
  public double asDouble(double def)
  throws Exception {
    return StringUtil.parseDouble(asString((String) null), def, locale);
  }

  /**
   * Returns the value as float.
   * @param def the default to use in case of a null value.
   * @return the value as float.
   */
  public float asFloat(float def)
  throws Exception {
    return StringUtil.parseFloat(asString((String) null), def, locale);
  }

  /**
   * Returns the value as an object.
   * @return the value as an object.
   */
  public Object asObject(Object def)
  throws Exception {
    String s = asString((String) null);
    if (s == null) {
      return def;
    }
    // Any sqlType other than INTEGER or BIGINT, strings and booleans included, is parsed as a
    // double.
    if (sqlType == TYPE_INTEGER) {
      return StringUtil.parseInt(s, 0, locale);
    } else if (sqlType == TYPE_BIGINT) {
      return StringUtil.parseLong(s, 0L,locale);
    }
    return StringUtil.parseDouble(s, 0.0d, locale);
  }

  /**
   * Returns the value as boolean.
   * @param def the default to use in case of a null value.
   * @return the value as boolean.
   */
  public boolean asBoolean(boolean def)
  throws Exception {
    return StringUtil.parseBoolean(asString((String) null), def);
  }

  /**
   * Returns a null value.
   * @return a null value.
   */
  public static SqlValue nullValue() {
    return NULL_VALUE;
  }

  private static DataType kindOf(int sqlType, Object value) {
    if (value == null) {
      return DataType.NULL;
    }
    switch (sqlType) {
    case TYPE_DATE:
    case TYPE_TIME:
    case TYPE_TIMESTAMP:
      return DataType.DATETIME;
    case 0:
      return DataType.NULL;
    case TYPE_BOOLEAN:
      return DataType.BOOLEAN;
    case TYPE_INTEGER:
    case TYPE_DOUBLE:
    case TYPE_DECIMAL:
    case TYPE_TINYINT:
    case TYPE_FLOAT:
    case TYPE_BIGINT:
    case TYPE_SMALLINT:
      return DataType.NUMBER;
    case TYPE_VARCHAR:
      return DataType.STRING;
    case TYPE_BINARY:
      return DataType.BINARY;
    default:
      return DataType.UNKNOWN;
    }
  }

  private static Object parseNumber(String s, Locale loc)
  throws Exception {
    // Without a locale the default-locale instance is used, so the same text can parse differently
    // from one machine to another.
    NumberFormat fmt = NumberFormat.getInstance();
    if (loc != null) {
      fmt = NumberFormat.getNumberInstance(loc);
    }
    Number n = fmt.parse(s);
    // A Double comes back only for fractional or out-of-range text; whole numbers become Long,
    // then Integer if they fit, for example "3000000000" stays a Long.
    if (n instanceof Double) {
      return n;
    }
    long l = n.longValue();
    if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
      return l;
    }
    return n.intValue();
  }

  /**
   * Clones this object.
   * 
   * @return the cloned object.
   * @see Copyable
   */
  @Override
  public Object clone() {
    SqlValue copy = new SqlValue();
    copy.copyFrom(this);
    return copy;
  }

  protected void copyFrom(SqlValue other) {
    this.sqlType = other.sqlType;
    this.kind = other.kind;
    this.value = other.value;
    // The cached parsed date is rebuilt from its ticks so the copy does not share it; value itself
    // is shared by reference.
    this.parsedValue = (other.parsedValue == null) ? null : new DateValue2(other.parsedValue.getTicks());
    this.format = other.format;
    this.locale = other.locale;
  }

}
