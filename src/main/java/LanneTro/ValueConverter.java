/*
 * Converts values of many boxed types to a primitive, a Context3 or a String, with a
 * caller-supplied result for null input. String input goes to a shared TypeConverter, which is
 * fetched lazily through getConverter. Numeric input uses plain Java casts, Context3 contributes
 * its ticks, and Time and Date contribute epoch milliseconds. Any type a method does not list ends
 * in an error built by ErrorMessages that names the runtime class and the target type.
 */
package LanneTro;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;

public class ValueConverter
{
	/**
	 * Copies TypeConverter.defaultInstance into the static field on first use; if that instance is
	 * still null, the check runs again on the next call.
	 */
	private static TypeConverter getConverter()
	{
		if(defaultConverter == null)
			defaultConverter = TypeConverter.defaultInstance;
		return defaultConverter;
	} 

	/**
	 * A Context3 gives its ticks, while Time and Date give epoch milliseconds. Booleans map to 1
	 * or 0. Types not listed here throw.
	 */
	public double toDouble(Object src, double nullValue) throws Exception
	{
		if(src == null)
			return nullValue; 
		// The converter's result is cast to Double, so a converter that returns any other type
		// fails with a ClassCastException.
		if (src instanceof String)
			return ((Double)getConverter().convert(src.toString(), Types.DOUBLE, 0)).doubleValue();
		// A Context3 becomes its tick count, the same scale that toDateTime reads back.
		if (src instanceof Context3)
			return ((Context3)src).toTicks();
		if (src instanceof BigDecimal)
			return ((BigDecimal)src).doubleValue();
		if (src instanceof Double)
			return ((Double)src).doubleValue();
		if (src instanceof Float)
			return ((Float)src).floatValue();
		if (src instanceof Integer)
			return ((Integer)src).intValue();
		if (src instanceof Long)
			return ((Long)src).longValue();
		if (src instanceof Short)
			return ((Short)src).shortValue();
		if (src instanceof Byte)
			return ((Byte)src).byteValue();
		if (src instanceof Boolean)
			return ((Boolean)src).booleanValue()?1:0;
		if (src instanceof Time)
			return ((Time)src).getTime();
		if (src instanceof Date)
			return ((Date)src).getTime();

		// Types not listed above, such as Character or byte[], reach this error.
		throw ErrorMessages.createError("Function",
			ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
			new Object[]
			{
				src.getClass().toString(), "Double"
			}),
			new Object[0]);
	}

	public float toFloat(Object src, float nullValue) throws Exception
	{
		if(src == null)
			return nullValue;
		if (src instanceof String)
			return ((Float)getConverter().convert(src.toString(), Types.FLOAT, 0)).floatValue();
		if (src instanceof Context3)
			return (float)(((Context3)src).toTicks());
		if (src instanceof BigDecimal)
			return ((BigDecimal)src).floatValue();
		if (src instanceof Float)
			return ((Float)src).floatValue();
		if (src instanceof Double)
			return (float)((Double)src).doubleValue();
		if (src instanceof Short)
			return ((Short)src).shortValue();
		if (src instanceof Integer)
			return ((Integer)src).intValue();
		// Float holds only 24 bits of mantissa, so Long 16777217 gives 16777216.0.
		if (src instanceof Long)
			return ((Long)src).longValue();
		if (src instanceof Byte)
			return ((Byte)src).byteValue();
		if (src instanceof Time)
			return ((Time)src).getTime();
		if (src instanceof Date)
			return ((Date)src).getTime();
		if (src instanceof Boolean)
			return ((Boolean)src).booleanValue()?1:0;

		throw ErrorMessages.createError("Function",
			ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
			new Object[]
			{
				src.getClass().toString(), "Float"
			}),
			new Object[0]);
	}

	public int toInt(Object src, int nullValue) throws Exception
	{
		if (src == null)
			return nullValue;
		if (src instanceof String)
			return ((Integer)getConverter().convert(src.toString(), Types.INTEGER, 0)).intValue();
		// Ticks, Long, Time and Date values are cut to their low 32 bits, so Long 4294967297 gives
		// 1.
		if (src instanceof Context3)
			return (int)(((Context3)src).toTicks());
		if (src instanceof BigDecimal)
			return ((BigDecimal)src).intValue();
		if (src instanceof Integer)
			return ((Integer)src).intValue();
		// Casting a floating value truncates toward zero and saturates, so 2.9 gives 2, 1e20 gives
		// Integer.MAX_VALUE and NaN gives 0.
		if (src instanceof Double)
			return (int)((Double)src).doubleValue();
		if (src instanceof Float)
			return (int)((Float)src).floatValue();
		if (src instanceof Long)
			return (int)((Long)src).longValue();
		if (src instanceof Short)
			return ((Short)src).shortValue();
		if (src instanceof Byte)
			return ((Byte)src).byteValue();
		if (src instanceof Time)
			return (int)((Time)src).getTime();
		if (src instanceof Date)
			return (int)((Date)src).getTime();
		if (src instanceof Boolean)
			return ((Boolean)src).booleanValue()?1:0;
		throw ErrorMessages.createError("Function",
			ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
			new Object[]
			{
				src.getClass().toString(), "Integer"
			}),
			new Object[0]);
	}

	public long toLong(Object src, long nullValue) throws Exception
	{
		if(src == null)
			return nullValue;
		if (src instanceof String)
			return ((Long)getConverter().convert(src.toString(), Types.BIGINT, 0)).longValue();
		if (src instanceof Context3)
			return ((Context3)src).toTicks();
		if (src instanceof BigDecimal)
			return ((BigDecimal)src).longValue();
		if (src instanceof Long)
			return ((Long)src).longValue();
		// The cast truncates toward zero, and NaN gives 0.
		if (src instanceof Double)
			return (long)(((Double)src).doubleValue());
		if (src instanceof Float)
			return (long)(((Float)src).floatValue());
		if (src instanceof Integer)
			return ((Integer)src).intValue();
		if (src instanceof Short)
			return ((Short)src).shortValue();
		if (src instanceof Byte)
			return ((Byte)src).byteValue();
		if (src instanceof Time)
			return ((Time)src).getTime();
		if (src instanceof Date)
			return ((Date)src).getTime();
		if (src instanceof Boolean)
			return ((Boolean)src).booleanValue()?1:0;
		throw ErrorMessages.createError("Function",
			ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
			new Object[]
			{
				src.getClass().toString(), "LONG"
			}),
			new Object[0]);
	}

	public short toShort(Object src, short nullValue) throws Exception
	{
		if (src == null)
			return nullValue;

		if (src instanceof String)
			return ((Short)getConverter().convert((String)src, Types.SMALLINT, 0)).shortValue();
		if (src instanceof Context3)
			return (short)(((Context3)src).toTicks());
		if (src instanceof BigDecimal)
			return ((BigDecimal)src).shortValue();
		if (src instanceof Short)
			return ((Short)src).shortValue();
		if (src instanceof Double)
			return (short)(((Double)src).doubleValue());
		if (src instanceof Float)
			return (short)(((Float)src).floatValue());
		// Narrowing keeps the low 16 bits, so Integer 70000 gives 4464.
		if (src instanceof Integer)
			return (short)(((Integer)src).intValue());
		if (src instanceof Long)
			return (short)(((Long)src).longValue());
		if (src instanceof Byte)
			return ((Byte)src).byteValue();
		if (src instanceof Time)
			return (short)(((Time)src).getTime());
		if (src instanceof Date)
			return (short)(((Date)src).getTime());
		if (src instanceof Boolean)
			return (short)(((Boolean)src).booleanValue()?1:0);
		throw ErrorMessages.createError("Function",
			ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
			new Object[]
			{
				src.getClass().toString(), "SHORT"
			}),
			new Object[0]);
	}

	public byte toByte(Object obj, byte nullValue) throws Exception
	{
		if (obj == null)
			return nullValue;

		if (obj instanceof String)
			return ((Byte)getConverter().convert(obj.toString(), Types.TINYINT, 0)).byteValue();
		if (obj instanceof Context3)
			return (byte)(((Context3)obj).toTicks());
		if (obj instanceof BigDecimal)
			return ((BigDecimal)obj).byteValue();
		// Narrowing keeps the low 8 bits, so Integer 300 gives 44 and 200 gives -56.
		if (obj instanceof Integer)
			return (byte)(((Integer)obj).intValue());
		if (obj instanceof Double)
			return (byte)(((Double)obj).doubleValue());
		if (obj instanceof Float)
			return (byte)(((Float)obj).floatValue());
		if (obj instanceof Long)
			return (byte)(((Long)obj).longValue());
		if (obj instanceof Short)
			return (byte)(((Short)obj).shortValue());
		if (obj instanceof Byte)
			return ((Byte)obj).byteValue();
		if (obj instanceof Time)
			return (byte)(((Time)obj).getTime());
		if (obj instanceof Date)
			return (byte)(((Date)obj).getTime());
		if (obj instanceof Boolean)
			return (byte)(((Boolean)obj).booleanValue()?1:0);

		throw ErrorMessages.createError("Function",
			ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
			new Object[]
			{
				obj.getClass().toString(), "BYTE"
			}),
			new Object[0]);
	}

	public boolean toBoolean(Object obj, boolean nullValue) throws Exception
	{
		if (obj == null)
			return nullValue;

		// The converter's result is cast to Boolean, and a converter that returns any other type
		// fails with a ClassCastException.
		if (obj instanceof String)
			return ((Boolean)getConverter().convert(obj.toString(), Types.BOOLEAN, 0)).booleanValue();
		if (obj instanceof Context3)
			return (((Context3)obj).toTicks() != 0L);
		// The comparison goes through the double value, so a BigDecimal of 1E-400 rounds to 0.0
		// and gives false.
		if (obj instanceof BigDecimal)
			return (Double.compare(((BigDecimal)obj).doubleValue(), 0d) != 0);
		// Double.compare ranks -0.0 below 0.0 and NaN above every number, so both -0.0 and NaN
		// give true.
		if (obj instanceof Double)
			return (Double.compare(((Double)obj).doubleValue(), 0d) != 0);
		if (obj instanceof Float)
			return (Float.compare(((Float)obj).floatValue(), 0f) != 0);
		if (obj instanceof Integer)
			return (0 != ((Integer)obj).intValue());
		if (obj instanceof Short)
			return (0 != ((Short)obj).shortValue());
		if (obj instanceof Byte)
			return (0 != ((Byte)obj).byteValue());
		if (obj instanceof Long)
			return (0 != ((Long)obj).longValue());
		if (obj instanceof Boolean)
			return ((Boolean)obj).booleanValue();
		if (obj instanceof Time)
			return (0 != ((Time)obj).getTime());
		if (obj instanceof Date)
			return (0 != ((Date)obj).getTime());

		throw ErrorMessages.createError("Function",
			ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
			new Object[]
			{
				obj.getClass().toString(), "Boolean"
			}),
			new Object[0]);
	}

	/**
	 * Numeric inputs are treated as Context3 ticks after truncation to long. Time values use
	 * their milliseconds as ticks.
	 */
	public Context3 toDateTime(Object obj, Context3 nullValue) throws Exception
	{
		if (obj == null)
			return nullValue;
		// The text is first rendered through toText and then parsed by Context3.parse; a parse
		// failure propagates.
		if (obj instanceof String)
			return Context3.parse(toText(obj, ""));
		if (obj instanceof Context3)
			return (Context3)obj;
		// BigDecimal and Boolean are not in this list, so they reach the error below even though
		// toLong accepts them.
		if ((obj instanceof Float) ||
			(obj instanceof Double) ||
			(obj instanceof Integer) ||
			(obj instanceof Short) ||
			(obj instanceof Byte) ||
			(obj instanceof Long))
		{
			long ticks = toLong(obj, 0L);
			return new Context3(ticks);
		}
		
		// Time has to be tested before Date, because Time extends Date and would otherwise take
		// the Date constructor.
		if (obj instanceof Time)
			return new Context3(((Time)obj).getTime());
		if (obj instanceof Date)
			return new Context3((Date)obj);

		throw ErrorMessages.createError("Function",
			ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
			new Object[]
			{
				obj.getClass().toString(), "Date"
			}),
			new Object[0]);
	}

	public String toText(Object obj, String sNullValue) throws Exception
	{
		// A null input gives an empty string; anything else is formatted by the shared converter.
		if (obj == null)
			return "";
		return getConverter().format(obj);
	}
	
	/**
	 * Shared by every ValueConverter instance and filled by getConverter on first use.
	 */
	private static TypeConverter defaultConverter = null;

	// The function classes call the conversions under these names as well.
	public String asString(Object obj, String sNullValue) throws Exception { return toText(obj, sNullValue); }

	/**
	 * Gives the same results and throws the same errors as toInt; asLong and asDateTime below do
	 * the same for toLong and toDateTime.
	 */
	public int asInt(Object src, int nullValue) throws Exception { return toInt(src, nullValue); }

	public long asLong(Object src, long nullValue) throws Exception { return toLong(src, nullValue); }

	public Context3 asDateTime(Object obj, Context3 nullValue) throws Exception { return toDateTime(obj, nullValue); }
}
