/*
 * Holds one column value together with its SQL type code, a DataType2 category, an optional locale
 * and an optional date pattern, and converts the value on demand. The DataType2-and-String
 * constructors work out the SQL type from the text, while the int constructor works out the
 * category from the SQL type through typeOf. Every typed getter first renders the value with
 * getString(null) and then parses that text with StringUtil, so each conversion makes a round trip
 * through a string. getDateTime caches its parsed result, and clone copies every field but gives
 * the clone its own cache instance.
 */
package LanneTro;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Locale;

public final class ColumnValue implements Copyable
{
	private int sqlType;
	private DataType2 type;
	private Object value;
	private Locale locale;
	private Context3 dateTimeCache;
	private String dateFormat = null;

	private final static int TYPE_BINARY = Types.BINARY;
    private final static int TYPE_BOOLEAN = Types.BOOLEAN;
    private final static int TYPE_DATE = Types.DATE;
    private final static int TYPE_TIMESTAMP = Types.TIMESTAMP;
    private final static int TYPE_DECIMAL = Types.DECIMAL;
    private final static int TYPE_DOUBLE = Types.DOUBLE;
    private final static int TYPE_TINYINT = Types.TINYINT;
    private final static int TYPE_SMALLINT = Types.SMALLINT;
    private final static int TYPE_INTEGER = Types.INTEGER;
    private final static int TYPE_BIGINT = Types.BIGINT;
    private final static int TYPE_FLOAT = Types.FLOAT;
    private final static int TYPE_VARCHAR = Types.VARCHAR;
    private final static int TYPE_TIME = Types.TIME;

    public final static String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    /**
     * getNull returns this one instance every time; its value is the text NULL, and because its
     * category is neither NUMBER nor BOOLEAN its SQL type is VARCHAR.
     */
    private static ColumnValue NULL_VALUE = new ColumnValue(DataType2.NULL, "NULL");
    
    public ColumnValue(DataType2 type, String value)
    {
        this(type, value, Locale.US);
    }
    
    public ColumnValue(DataType2 type, String value, Locale locale)
    {
        this.type = type;
        // Only NUMBER text is parsed here. For example, "42" gives INTEGER, "3000000000" gives
        // BIGINT, "1.5" gives DOUBLE, and unparseable text falls back to DOUBLE. This path leaves
        // dateFormat null, so the value is later returned as plain text.
        if(type == DataType2.NUMBER)
        {
        	try
        	{
	            Object d = parseNumber(value, locale);
	            if(d instanceof Integer)
	                sqlType = TYPE_INTEGER;
	            else if(d instanceof Long)
	                sqlType = TYPE_BIGINT;
	            else
	                sqlType = TYPE_DOUBLE;
        	}
        	catch(Exception ex)
        	{
        		sqlType = TYPE_DOUBLE;
        	}
        }
        else if(type == DataType2.BOOLEAN)
        	sqlType = TYPE_BOOLEAN;
        else
            sqlType = TYPE_VARCHAR;
        this.value = value;
        this.locale = locale;
    }
    
    /**
     * A null dateFormat falls back to the same pattern as DEFAULT_DATETIME_FORMAT. So on this path
     * dateFormat is never null, and Context3 values are always formatted with a pattern.
     */
    public ColumnValue(int sqlType, Object value, String dateFormat)
    {
        this.sqlType = sqlType;
        // This path leaves locale null, so getString(String) prints Float, Double and BigDecimal
        // values with toString; for example, Double 1.0E7 prints as "1.0E7" and not as "10000000".
        this.type = typeOf(sqlType, value);
        this.value = value;
        if(dateFormat != null)
            this.dateFormat = dateFormat; else
            this.dateFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    }

	private ColumnValue()
    {
     
    }

	public int getSqlType()
    {
        return sqlType;
    }

    public DataType2 getType()
    {
        return type;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public Object getValue()
    {
        return value;
    }

    public String getString(String defaultValue)
    {
        return getString(defaultValue, locale);
    }

    /**
     * These one-line methods are aliases: they return exactly what getString, getSqlType or
     * getType return.
     */
    public String resolve(String defaultValue) { return getString(defaultValue); }

    public String asString(String defaultValue) { return getString(defaultValue); }

    public String getName(String defaultValue) { return getString(defaultValue); }

    public int getTypeCode() { return getSqlType(); }

    public int getId() { return getSqlType(); }

    public DataType2 getDataType() { return getType(); }

    public String format(String defaultValue) { return getString(defaultValue); }

    /**
     * Context3 values use dateFormat when one is set. Float, Double and BigDecimal use the locale
     * without grouping and with unlimited fraction digits, so 1234.5 under Locale.US gives
     * "1234.5", not "1,234.5". Everything else uses toString.
     */
    public String getString(String defaultValue, Locale locale)
    {
        if(value != null)
		{
			if (dateFormat != null && value instanceof Context3) {
				return ((Context3)value).format(dateFormat);
			}
			else if (locale != null && (value instanceof Float || value instanceof Double || value instanceof BigDecimal)) {
				// A new NumberFormat is built on each call, and the locale argument (not the
				// stored field) picks the decimal separator, so 1234.5 under Locale.GERMANY gives
				// "1234,5".
				NumberFormat numberFormat = NumberFormat.getInstance(locale);
				numberFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
				numberFormat.setGroupingUsed(false);
				return  numberFormat.format(value);
			}
			return value.toString();
		}
        else
            return defaultValue;
    }

    /**
     * Only Context3 and String values are formatted. Any other non-null value returns
     * defaultValue. A String is parsed as a date only when dateFormat is set, and a parse failure
     * propagates.
     */
    public String getFormattedValue(String defaultValue, boolean isLocal) throws Exception
    {
        if(value != null)
        {
           if(value instanceof Context3)
           {
               Context3 time = (Context3)value;
               return time.format(dateFormat, isLocal);
           }
           if(value instanceof String)
           {
               if(dateFormat != null)
                   return Context3.parse((String)value).format(dateFormat, isLocal); else
                   return (String)value;
           }
        }
        return defaultValue;
    }

    public Context3 getDateTime(Context3 defaultValue) throws Exception
    {
        // The first non-empty parse is cached and returned on every later call, whatever
        // defaultValue is passed. Empty text is not cached and is read again each time. A parse
        // failure propagates and leaves the cache empty.
        if(dateTimeCache == null)
        {
            String text = getString(null);
            if(StringUtil.isNullOrEmpty(text))
                return defaultValue;
            dateTimeCache = Context3.parse(text);
        }
        return dateTimeCache;
    }

    public int getInt(int defaultValue)  throws Exception
    {
        // getInt, getDouble and getFloat pass the rendered text, which may be null, to StringUtil
        // together with the stored locale and the caller's default.
        return StringUtil.parseInt(getString(null), defaultValue, locale);
    }

    public int toInt(int defaultValue) throws Exception { return getInt(defaultValue); }

    public int asInt(int defaultValue) throws Exception { return getInt(defaultValue); }

    public double getDouble(double defaultValue)  throws Exception
    {
        return StringUtil.parseDouble(getString(null), defaultValue, locale);
    }

    public float getFloat(float defaultValue)  throws Exception
    {
        return StringUtil.parseFloat(getString(null), defaultValue, locale);
    }

    public Object getObject(Object defaultValue)  throws Exception
    {
        // The boxed type follows sqlType: INTEGER gives an Integer, BIGINT gives a Long, and every
        // other code, VARCHAR included, is parsed as a Double. The zero defaults apply inside the
        // parse, while defaultValue is used only when the rendering is null.
        String s = getString(null);
        if(s == null)
            return defaultValue;
        if(sqlType == TYPE_INTEGER)
            return StringUtil.parseInt(s, 0, locale);
        else
            if(sqlType == TYPE_BIGINT)
                return StringUtil.parseLong(s, 0L, locale); else
                return StringUtil.parseDouble(s, 0D, locale);
    }

    public boolean getBoolean(boolean defaultValue)  throws Exception
    {
        return StringUtil.parseBoolean(getString(null), defaultValue);
    }

    public boolean asBoolean(boolean defaultValue) throws Exception { return getBoolean(defaultValue); }

    public static ColumnValue getNull()
    {
        return NULL_VALUE;
    }

    /**
     * A null value gives NULL whatever the code. Codes not listed, such as CHAR or CLOB, give
     * UNKNOWN, so VARCHAR is the only code that counts as STRING.
     */
    private static DataType2 typeOf(int sqlType, Object value)
    {
        if(value == null)
            return DataType2.NULL;
        switch(sqlType)
        {
        default:
            return DataType2.UNKNOWN;

        case TYPE_BOOLEAN: 
            return DataType2.BOOLEAN;

        case TYPE_TINYINT: 
        case TYPE_SMALLINT: 
        case TYPE_INTEGER: 
        case TYPE_BIGINT: 
        case TYPE_FLOAT: 
        case TYPE_DOUBLE: 
        case TYPE_DECIMAL: 
            return DataType2.NUMBER;

        case TYPE_VARCHAR: 
            return DataType2.STRING;

        case Types.DATE: 
        case Types.TIME: 
        case Types.TIMESTAMP:    
            return DataType2.DATETIME;

        case TYPE_BINARY: 
            return DataType2.BINARY;

        case Types.NULL: 
            return DataType2.NULL;
        }
    } 

    private static Object parseNumber(String text, Locale locale) throws Exception
    {
        // Without a locale the default locale's format is used. NumberFormat.parse reads from the
        // start of the text and may stop early, so "12abc" parses as 12; it returns a Long for
        // integral values and a Double otherwise.
        NumberFormat format =  NumberFormat.getInstance();
        if(locale != null)
		{
			format = NumberFormat.getNumberInstance(locale);
		}
        Number numVal = format.parse(text);
        // Non-integral results are returned as Double unchanged; integral results are narrowed to
        // Integer when they fit.
        if(numVal instanceof Double)
            return numVal;
        long longVal = numVal.longValue();
        // values outside the int range stay Long
        if(longVal < -2147483648L || longVal > 2147483647L)
            return numVal.longValue();
        else
            return numVal.intValue();
    }

	@Override
    public Object clone()
	{
		// The private constructor sets no fields, so copyFrom alone decides the state of the
		// clone.
		ColumnValue inst = new ColumnValue(); 
        inst.copyFrom(this);
		return inst;
    }

    /**
     * The cached Context3 is rebuilt from ticks so the clone has its own instance. The value
     * itself is shared by reference.
     */
    private void copyFrom(ColumnValue src)
    {
        this.sqlType = src.sqlType;
        this.type = src.type;
        this.value = src.value;
		this.dateTimeCache = src.dateTimeCache == null ? null : new Context3(src.dateTimeCache.toTicks());
		this.dateFormat = src.dateFormat;
        this.locale = src.locale;
    }
}
