/*
 * Provides a base for a read-only, forward-only JDBC-style result set whose values come from a
 * ResultCursor held in source. Most by-name getters go through getConvertedValue, which casts
 * source to RowValues, fetches the value with a java.sql.Types code, and converts it only for
 * string, timestamp, date and time requests. The getters then unwrap or cast that value, giving 0,
 * false or null when it is null. Every by-index getter, and every update method except one that
 * delegates, ends in SQLSyntaxException, and the navigation methods are stubs. Metadata is built
 * lazily through the session's factory and cached until initialize() clears it.
 */
package GardeZa;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * By-name access is the working path here: getters that take a column name read from the source,
 * while getters that take an index throw or delegate to one that throws.
 */
public abstract class AbstractResultSet
{

	/**
	 * Set by close() whether or not closing the source succeeded, and read back by isClosed().
	 */
	protected boolean closed = false;
	/**
	 * Read in several ways: getConvertedValue casts it to RowValues, while getMetaData and
	 * getObject(String) check whether it is an AbstractResultSet3 to reach its statement or row
	 * count.
	 */
	protected ResultCursor source;
	/**
	 * Cache for getMetaData(); null means it has to be built again on the next call.
	 */
	private ResultSetMetaData metaData;
	/**
	 * Supplies the factory that builds metadata and the data connection returned by
	 * getDataConnection(); it may be null, which getDataConnection handles but getMetaData does
	 * not.
	 */
	protected BaseConnection session;
	
	/**
	 * Stores both references before calling initialize(), so an override of initialize() can
	 * already use source and session.
	 */
	public AbstractResultSet(ResultCursor source, BaseConnection session) throws SQLException
	{
		this.source = source;
		this.session = session;
		// Since initialize() is public and can be overridden, a subclass version runs here, before
		// the subclass's own field initializers have run.
		initialize();
		
	}
	
	/**
	 * Resets per-source state; clearing metaData makes the next getMetaData() call rebuild it from
	 * the current source.
	 */
	public void initialize() throws SQLException
	{
		this.metaData = null;
	}
	
	/**
	 * Like the other positioning and row-state queries in this class, this returns false and moves
	 * nothing.
	 */
	public boolean absolute(int row)

	throws SQLException
	{
		return false;
	}

	public void afterLast()
	throws SQLException
	{
	}

	public void beforeFirst()
	throws SQLException
	{
	}

	public void cancelRowUpdates()
	throws SQLException
	{
	}

	public void clearWarnings()
	throws SQLException
	{
	}

	/**
	 * Closes the underlying cursor; the finally block marks this result set closed even when that
	 * fails, so isClosed() reports true either way.
	 */
	public void close()
	throws SQLException
	{
		try 
		{
			this.source.close();
		} 
		catch (Exception ex) 
		{
			// A failure of any kind is formatted into the message of an SQLSyntaxException so
			// callers only need to handle SQLException.
			throw new SQLSyntaxException(ExceptionFormatter.format(ex));
		} 
		finally
		{
			this.closed = true;
		}
	}

	public void deleteRow()
	throws SQLException
	{
	}

	/**
	 * Returns -1 for every name, which is the index updateObject(String, Object) passes on.
	 */
	public int findColumn(String str)

	throws SQLException
	{
		return -1;
	}

	public boolean first()
	throws SQLException
	{
		return false;
	}

	public Array getArray(int p1)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getArray(int i) is not supported."));
	}

	public Array getArray(String p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getArray(String colName) is not supported."));
	}

	public InputStream getAsciiStream(int p1)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getAsciiStream(int columnIndex) is not supported."));
	}

	/**
	 * Requests the value as LONGVARCHAR and accepts it only if it already is an InputStream or a
	 * Clob; any other value, a null one included, leads to the exception.
	 */
	public InputStream getAsciiStream(String p1)

	throws SQLException
	{
		Object obj = this.getConvertedValue(p1, Types.LONGVARCHAR);

		if (obj instanceof InputStream)
		{
			return (InputStream)obj;
		}

		if (obj instanceof Clob)
		{
			return ((Clob)obj).getAsciiStream();
		}

		throw new SQLSyntaxException(ErrorFactory5.message("getAsciiStream(int columnIndex) is not supported."));
	
	}

	/**
	 * Picks the scale before delegating: for an index above -1 it asks the metadata, so index 3
	 * with a declared scale of 2 becomes getBigDecimal(3, 2); for -1 or below it passes 255
	 * without touching the metadata.
	 */
	public BigDecimal getBigDecimal(int p1)
	throws SQLException
	{
		int scale = 255;
		
		if(p1 > -1)
		{
			ResultSetMetaData rsmd = this.getMetaData();
			scale = rsmd.getScale(p1);
		}
		
		// The two-argument index overload throws, so this call ends in SQLSyntaxException once the
		// scale is known; a metadata failure surfaces first.
		return getBigDecimal(p1, scale);
	}

	public BigDecimal getBigDecimal(int p1, int p2)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Casts the DECIMAL-requested value as it is; a value of another type raises
	 * ClassCastException, which is not converted into SQLException.
	 */
	public BigDecimal getBigDecimal(String str)
	throws SQLException
	{
		return (BigDecimal)this.getConvertedValue(str, Types.DECIMAL);
	}

	/**
	 * A null value returns null before any rounding, so no scale is applied to it.
	 */
	public BigDecimal getBigDecimal(String str, int scale)
	throws SQLException
	{
		BigDecimal bigDecimal = (BigDecimal)this.getConvertedValue(str, Types.DECIMAL);
		
		if(bigDecimal == null)
		{
			return null;
		}
		
		// Half-even rounding sends ties to the even neighbour: at scale 2, 2.345 becomes 2.34 and
		// 2.355 becomes 2.36; a larger scale simply pads, so 1.5 at scale 3 becomes 1.500.
		int roundingMode =  java.math.BigDecimal.ROUND_HALF_EVEN;
		BigDecimal scaledBigDecimal = bigDecimal.setScale(scale,roundingMode);

		return scaledBigDecimal;
	}

	public InputStream getBinaryStream(int p1)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getBinaryStream(int columnIndex) is not supported."));
	}

	/**
	 * Accepts only an InputStream value; any other value, null included, reaches the exception
	 * below.
	 */
	public InputStream getBinaryStream(String str)

	throws SQLException
	{
		Object value = this.getConvertedValue(str, Types.LONGVARBINARY);

		if(value instanceof InputStream)
		{
			return (InputStream)value;
		}

		throw new SQLSyntaxException(ErrorFactory5.message("getBinaryStream(int columnIndex) is not supported."));
	
	}

	public Blob getBlob(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Asks for a BLOB-typed value and wraps it in a SerialBlob; a null value returns null.
	 */
	public Blob getBlob(String colName)

	throws SQLException
	{
		Object value = this.getConvertedValue(colName, Types.BLOB);

		if (value == null)
		{
			return null;
		}
		
		// The value must be a byte array, otherwise the cast raises ClassCastException, which is
		// not converted into SQLException.
		return new javax.sql.rowset.serial.SerialBlob((byte[]) value);
	
	}

	public boolean getBoolean(int p1)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * A null value reads as false, as the JDBC primitive getters do; a non-Boolean value fails the
	 * cast.
	 */
	public boolean getBoolean(String str)

	throws SQLException
	{
		Object value = this.getConvertedValue(str, Types.BOOLEAN);

		if(value == null)
		{
			return false;	
		}

		return ((Boolean)value).booleanValue();
	}

	public byte getByte(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * A null value reads as 0, and a value that is not a Byte fails the cast with
	 * ClassCastException.
	 */
	public byte getByte(String p1)

	throws SQLException
	{
		Object value = this.getConvertedValue(p1, Types.TINYINT);
		
		if(value == null)
		{
			return 0;
		}
		
		return ((Byte)value).byteValue();
	}

	public byte[] getBytes(int p1)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * A null value returns null here, and toBytes also turns an empty string into null.
	 */
	public byte[] getBytes(String p1)

	throws SQLException
	{
		Object value = this.getConvertedValue(p1, Types.BINARY);

		if(value == null)
		{
			return null;	
		}

		return toBytes(value);
	}

	public Reader getCharacterStream(int p1)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Requests the value as LONGVARCHAR and hands back a Reader directly or the character stream
	 * of a Clob; any other value, null included, leads to the exception.
	 */
	public Reader getCharacterStream(String str)

	throws SQLException
	{
		Object value = this.getConvertedValue(str, Types.LONGVARCHAR);

		if (value instanceof Reader)
		{
			return (Reader)value;
		}

		if (value instanceof Clob)
		{
			return ((Clob)value).getCharacterStream();
		}

		throw new SQLSyntaxException(ErrorFactory5.message("getCharacterStream(int columnIndex) is not supported."));
	
	}

	public Clob getClob(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Casts the CLOB-requested value as it is; a null value passes through as null.
	 */
	public Clob getClob(String p1)

	throws SQLException
	{
		return (Clob)this.getConvertedValue(p1, Types.CLOB);
	}

	/**
	 * This class only reads, so it reports a read-only, forward-only cursor whose result sets
	 * close at commit.
	 */
	public int getConcurrency()
	throws SQLException
	{
		return ResultSet.CONCUR_READ_ONLY;
	}

	public String getCursorName()
	throws SQLException
	{
		throw new SQLSyntaxException("getCursorName() is not supported.");
	}

	public Date getDate(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public Date getDate(int p1, Calendar p2)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * The calendar argument is set to the value's instant and read back, so the returned date
	 * keeps the same millisecond value and the caller's calendar is left holding that instant.
	 */
	public Date getDate(String p1, Calendar p2)

	throws SQLException
	{
		Object value = this.getConvertedValue(p1, Types.DATE);
		
		if(value == null)
		{
			return null;
		}
		
		// By this point getConvertedValue has already turned the value into a java.sql.Date, so
		// this cast always holds.
		p2.setTime((java.util.Date)value);

		java.util.Date date = p2.getTime();
		Date sqlDate = new Date(date.getTime());
		
		return sqlDate;
	}

	/**
	 * Builds a fresh java.sql.Date from the converted value's milliseconds, so the caller does not
	 * receive the object returned by the source.
	 */
	public Date getDate(String str)

	throws SQLException
	{
		Object value = this.getConvertedValue(str, Types.DATE);
		
		if(value == null)
		{
			return null;
		}

		Date sqlDate = new Date(((java.util.Date)value).getTime());
		
		return sqlDate;
	}

	public double getDouble(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * A null value reads as 0.0; a value that is not a Double fails the cast.
	 */
	public double getDouble(String str)

	throws SQLException
	{
		Object value = this.getConvertedValue(str, Types.DOUBLE);
		
		if(value == null)
		{
			return 0.0;
		}
		
		return ((Double)value).doubleValue();
	}

	public int getFetchDirection()
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getFetchDirection() is not supported."));
	}

	public int getFetchSize()
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getFetchSize() is not supported."));
	}

	public float getFloat(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * A null value reads as 0.0F; a value that is not a Float fails the cast.
	 */
	public float getFloat(String p1)
	throws SQLException
	{
		Object value = this.getConvertedValue(p1, Types.FLOAT);
		
		if(value == null)
		{
			return 0.0F;
		}
		
		return ((Float)value).floatValue();
	}

	public int getHoldability()
	throws SQLException
	{
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getInt(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * A null value reads as 0; a value that is not an Integer fails the cast with
	 * ClassCastException, which is not converted into SQLException.
	 */
	public int getInt(String str)

	throws SQLException
	{
		Object value = this.getConvertedValue(str, Types.INTEGER);
		
		if(value == null)
		{
			return 0;
		}
		
		return ((Integer)value).intValue();
	
	}

	public long getLong(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * A null value reads as 0; the Number branch then covers every numeric wrapper, so an Integer
	 * 5 returns 5L and a Double 2.9 is truncated to 2L.
	 */
	public long getLong(String p1)
	throws SQLException
	{
		Object value = this.getConvertedValue(p1, Types.BIGINT);
		
		if(value == null)
		{
			return 0;
		}

		// Any numeric value is accepted. A BigInteger wider than 64 bits keeps only its low-order
		// bits, and any other type yields 0.
		if(value instanceof Number)
		{
			return ((Number)value).longValue();
		}
			
		
		if(value instanceof BigInteger)
		{
			
			BigInteger bi = (BigInteger)value;
			long longValue = bi.longValue();
			
			return longValue;
			
		}

		return 0;
	
	}

	public ResultSetMetaData getMetaData()
	throws SQLException
	{
		// The metadata is built once and cached, and initialize() clears the cache. Only an
		// AbstractResultSet3 supplies a statement, so for other sources the factory receives a null
		// statement.
		if(this.metaData == null)
		{
			
			try 
			{
				
				// Stays null for every source that is not an AbstractResultSet3.
				AbstractFieldNode stmt  = null;
				
				if(this.source instanceof AbstractResultSet3)
				{
					
					AbstractResultSet3 rowSource = (AbstractResultSet3)this.source;
					stmt = rowSource.getStatement();
				}
				
				// Uses session without a null check, so a result set created without a session
				// fails here, and that failure is reported as SQLSyntaxException.
				StatementFactory producer = this.session.createClassFactory();
				Column[] columns = source.getRows();
				
				// Assigned only when the factory succeeds, so after a failure the cache stays null
				// and the next call tries again.
				metaData = producer.createResultSetMetaData(session, columns, stmt);
				
			} 
			
			catch (Exception ex) 
			{
				throw new SQLSyntaxException(ExceptionFormatter.format(ex));
			}
		

		}
		
		return this.metaData;
	}

	public Reader getNCharacterStream(int columnIndex)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * A null value returns null, an NClob hands back its own stream, and anything else is read
	 * through its toString(), so an Integer 42 yields a reader over "42".
	 */
	public Reader getNCharacterStream(String columnLabel)

	throws SQLException
	{
		Object obj = this.getConvertedValue(columnLabel, Types.LONGNVARCHAR);

		if (obj == null)
		{
			return null;
		}
		
		if (obj instanceof NClob)
		{
			return ((NClob)obj).getCharacterStream();
		}

		return new StringReader(obj.toString());
	
	}

	public NClob getNClob(int i)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public NClob getNClob(String colName)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Both overloads delegate to getString, so the index form throws just as getString(int) does.
	 */
	public String getNString(int p1)
	throws SQLException
	{
		return this.getString(p1);
	}

	public String getNString(String p1)
	throws SQLException
	{
		return this.getString(p1);
	}

	public Object getObject(int p1)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public Object getObject(int i, Map<String,Class<?>> map)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getObject(int i, Map<String>, Class<?> map) is not supported."));
	}

	public Object getObject(String colName, Map<String,Class<?>> map)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getObject(String colName, Map<String>, Class<?> map) is not supported."));
	}

	/**
	 * Requires AbstractResultSet3 sources to report a row count first; other sources read the
	 * value straight away.
	 */
	public Object getObject(String str)

	throws SQLException
	{
		if(this.source instanceof AbstractResultSet3)
		{
			
			// Stays -1 when getRowCount2 throws, because the catch block swallows the error, so a
			// failing count is treated like a row that has not been reached yet.
			int rowCount = -1;
			
			try
			{
				
				AbstractResultSet3 streamRowSource = (AbstractResultSet3)this.source;
				rowCount = streamRowSource.getRowCount2();
				
			}
			
			catch(Exception e)
			{
				// Do Nothing
			}
			
			
			// A reported count of -1 and a failed call are treated the same way and both raise
			// this error.
			if(rowCount == -1)
			{
				throw new SQLSyntaxException(ErrorFactory5.message("You must iterate through the result set and check for the next row before reading from it."));
			}
		}
		
		// -99 asks for the value in the column's own type
		return this.getConvertedValue(str, -99);
	}

	public Ref getRef(int i)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getRef(int i) is not supported."));
	}

	public Ref getRef(String colName)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getRef(String colName) is not supported."));
	}

	/**
	 * Row tracking is not kept, so the position is always reported as -1.
	 */
	public int getRow()
	throws SQLException
	{
		return -1;
	}

	public RowId getRowId(int i)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public RowId getRowId(String columnLabel)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public short getShort(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public short getShort(String p1)
	throws SQLException
	{
		Object value = this.getConvertedValue(p1, Types.SMALLINT);
		
		if(value == null)
		{
			return 0;
		}
		
		return ((Short)value).shortValue();
	}

	public SQLXML getSQLXML(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public SQLXML getSQLXML(String colName)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * No statement is linked, so this returns null even when the source is an AbstractResultSet3
	 * that holds one.
	 */
	public Statement getStatement()
	throws SQLException
	{
		return null;
	}

	public String getString(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Requesting VARCHAR makes getConvertedValue turn non-string values into text with
	 * String.valueOf, so an Integer 7 reads as "7" and this cast holds for every non-null value.
	 */
	public String getString(String p1)
	throws SQLException
	{
		return (String)this.getConvertedValue(p1, Types.VARCHAR);
	}

	public java.sql.Time getTime(int p1, Calendar p2)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public Time getTime(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Reads the time through getTime(String) first, so a null value returns null before the
	 * calendar argument is touched.
	 */
	public Time getTime(String p1, Calendar p2)

	throws SQLException
	{
		Time value = this.getTime(p1);

		if (value == null)
		{
			return null;
		}

		// The calendar is set to the value's milliseconds and read back, so the returned Time
		// holds the same instant and the caller's calendar is left holding it.
		p2.setTimeInMillis(value.getTime());
		java.util.Date date = p2.getTime();
		
		Time time = new Time(date.getTime());
		return time;
	}

	public Time getTime(String p1)

	throws SQLException
	{
		// TIME conversion happens in toTime, which yields either a Time or epoch zero, so the cast
		// below holds for every non-null value.
		Object value = this.getConvertedValue(p1, Types.TIME);
		
		if (value == null)
		{
			return null;
		}

		Time time = (Time) value;
		
		return time;
	}

	public Timestamp getTimestamp(int p1, Calendar p2)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public Timestamp getTimestamp(int p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * toTimestamp either yields a Timestamp or raises an error that getConvertedValue reports as
	 * SQLSyntaxException, so the cast below holds for every non-null value.
	 */
	public Timestamp getTimestamp(String p1)

	throws SQLException
	{
		Object value = this.getConvertedValue(p1, Types.TIMESTAMP);
		
		if ( value == null)
		{
			return null;
		}
		
		Timestamp timestamp = (Timestamp)value;

		return timestamp;
	}

	public Timestamp getTimestamp(String p1, Calendar p2)

	throws SQLException
	{
		// Rebuilding from getTime() keeps milliseconds only, so any fraction of a millisecond held
		// in the nanos field of the original Timestamp is dropped.
		Timestamp timestamp = this.getTimestamp(p1);

		if (timestamp ==  null)
		{
			return null;
		}
		
		p2.setTimeInMillis(timestamp.getTime());
		java.util.Date date = p2.getTime();
		Timestamp tim = new Timestamp(date.getTime());
		
		return tim;
	}

	public int getType()

	throws SQLException
	{
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public InputStream getUnicodeStream(int columnIndex)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getUnicodeStream(int columnIndex) is not supported."));
	}

	public InputStream getUnicodeStream(String columnName)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getUnicodeStream(String columnName) is not supported."));
	}

	public URL getURL(int columnIndex)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getURL(int columnIndex) is not supported."));
	}

	public URL getURL(String columnName)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("getURL(String columnName) is not supported."));
	}

	/**
	 * No warnings are collected, so this always returns null, and clearWarnings() has nothing to
	 * clear.
	 */
	public SQLWarning getWarnings()
	throws SQLException
	{
		return null;
	}

	public void insertRow()
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public boolean isAfterLast()
	throws SQLException
	{
		return false;
	}

	public boolean isBeforeFirst()

	throws SQLException
	{
		return false;
	}

	/**
	 * Reflects only calls to close(); nothing else in this class sets the flag.
	 */
	public boolean isClosed()

	throws SQLException
	{
		return closed;
	}

	public boolean isFirst()
	throws SQLException
	{
		return false;
	}

	public boolean isLast()

	throws SQLException
	{
		return false;
	}

	public boolean last()

	throws SQLException
	{
		return false;
	}
	
	public boolean isWrapperFor(Class<?> p1)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}
	
	public void moveToCurrentRow()
	throws SQLException
	{
	}

	public void moveToInsertRow()
	throws SQLException
	{
	}

	/**
	 * Always reports that there is no next row; iteration over data has to be supplied by a
	 * subclass.
	 */
	public boolean next()

	throws SQLException
	{
		return false;
	}

	public boolean previous()

	throws SQLException
	{
		return false;
	}

	public void refreshRow()
	throws SQLException
	{
	}

	public boolean relative(int rows)
	throws SQLException
	{
		return false;
	}

	public boolean rowDeleted()
	throws SQLException
	{
		return false;
	}

	public boolean rowInserted()
	throws SQLException
	{
		return false;
	}

	public boolean rowUpdated()
	throws SQLException
	{
		return false;
	}

	/**
	 * Fetch hints are accepted and ignored, while the matching getters throw.
	 */
	public void setFetchDirection(int direction)
	throws SQLException
	{
	}

	public void setFetchSize(int rows)
	throws SQLException
	{
	}

	public <T> T unwrap(Class<T> p1)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Every update method from here through updateTimestamp throws SQLSyntaxException, except
	 * updateObject(String, Object), which delegates to its index overload.
	 */
	public void updateArray(int columnIndex, Array x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateArray(String columnName, Array x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateAsciiStream(int columnIndex, InputStream x)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateAsciiStream(String columnName, InputStream x, long length)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateAsciiStream(String columnName, InputStream x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateAsciiStream(String columnName, InputStream x, int length)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)

	throws SQLException
	{

		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBigDecimal(String columnName, BigDecimal x)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBinaryStream(int columnIndex, InputStream x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBinaryStream(String columnName, InputStream x, int length)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBinaryStream(String columnName, InputStream x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBinaryStream(String columnName, InputStream x, long length)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBlob(int columnIndex, Blob x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBlob(int columnIndex, InputStream inputStream)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBlob(String columnName, InputStream inputStream)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBlob(String columnName, Blob x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBlob(String columnName, InputStream inputStream, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBoolean(int columnIndex, boolean x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBoolean(String columnName, boolean x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateByte(int columnIndex, byte x)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateByte(String columnName, byte x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBytes(int columnIndex, byte[] x)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateBytes(String columnName, byte[] x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateCharacterStream(int columnIndex, Reader x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateCharacterStream(String columnName, Reader reader)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateCharacterStream(String columnName, Reader reader, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateCharacterStream(String columnName, Reader reader, int length)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateClob(int columnIndex, Reader reader, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateClob(int columnIndex, Reader reader)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateClob(int columnIndex, Clob x)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateClob(String columnName, Reader reader, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateClob(String columnName, Reader reader)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateClob(String columnName, Clob x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateDate(int columnIndex, Date x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateDate(String columnName, Date x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateDouble(int columnIndex, double x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateDouble(String columnName, double x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateFloat(int columnIndex, float x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateFloat(String columnName, float x)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateInt(int columnIndex, int x)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateInt(String columnName, int x)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateLong(int columnIndex, long x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateLong(String columnName, long x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNCharacterStream(int columnIndex, Reader x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNCharacterStream(String columnLabel, Reader reader)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNClob(int columnIndex, NClob nClob)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNClob(int columnIndex, Reader reader, long length)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNClob(int columnIndex, Reader reader)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNClob(String columnLabel, Reader reader, long length)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNClob(String columnLabel, NClob nClob)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNClob(String columnLabel, Reader reader)

	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNString(int columnIndex, String nString)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNString(String columnLabel, String nString)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNull(int columnIndex)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateNull(String columnName)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateObject(int columnIndex, Object x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateObject(String columnName, Object x, int scale)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateObject(String columnName, Object x)
	throws SQLException
	{
		// findColumn returns -1 here and the index overload throws, so this call ends in
		// SQLSyntaxException as well.
		this.updateObject(this.findColumn(columnName), x);
	}

	public void updateRef(int columnIndex, Ref x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateRef(String columnName, Ref x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateRow()
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateRowId(int columnIndex, RowId x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateRowId(String columnLabel, RowId x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateShort(int columnIndex, short x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateShort(String columnName, short x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateString(int columnIndex, String x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateString(String columnName, String x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateTime(int columnIndex, Time x)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateTime(String columnName, Time x)

	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public void updateTimestamp(String columnName, Timestamp x)
	throws SQLException
	{
	
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	/**
	 * Always returns false, even right after a getter has read a null value and returned 0, false
	 * or null for it.
	 */
	public boolean wasNull()
	throws SQLException
	{
		return false;
	}
	
	public <T> T getObject(int columnIndex, Class<T> type)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}

	public <T> T getObject(String columnLabel, Class<T> type)
	throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory5.message("Feature is not supported."));
	}
	
	/**
	 * Forwards to the session's data connection and returns null when there is no session.
	 */
	public AbstractCsvConnection getDataConnection()
	{
		
		if(this.session != null)
		{
			return this.session.getDataConnection();
		}
		
		return null;
	}

	/**
	 * Every by-name getter funnels through here, and the type code decides which conversion runs;
	 * a code not handled by the switch, or -99 when the column is not found in the descriptors,
	 * returns the value exactly as the source gave it.
	 */
	private Object getConvertedValue(String columnName, int jdbcType)
	throws SQLException
	{
		try
		{
			
			// The source must implement RowValues; otherwise the cast fails and, like any other
			// error below, is reported as SQLSyntaxException.
			RowValues rowValues = (RowValues) this.source;
			Object value = rowValues.getValue(columnName, jdbcType);
			
			// Null values skip all conversion and are returned as null for every requested type.
			if(value != null)
			{				
								
				// -99: look up the column's declared type
				if(jdbcType == -99)
				{
					// A null descriptor array or a column missing from it leaves the code at -99,
					// so the value is not converted.
					ProcedureColumnInfo[] descriptors = rowValues.getColumns();
					if(descriptors != null)
					{
						ProcedureColumnList columnIndex = new ProcedureColumnList(descriptors);
						int foundindex = columnIndex.indexOf(columnName);
						if(foundindex > -1)
						{
							jdbcType = columnIndex.getType(foundindex);
						}
					}
				}
				
				
				// Only string, timestamp, date and time requests are converted; numeric, boolean,
				// binary and large-object requests get the raw value, which the calling getter
				// then casts.
				switch(jdbcType)
				{
					
					case Types.VARCHAR:
						
						if(value instanceof String == false)
						{
							value = this.toStringValue(value);
						}

						break;
					
					case Types.TIMESTAMP:
					
						value = this.toTimestamp(value);
					
						break;
					
					case Types.DATE:
						value = this.toDate(value);
						break;
					
					case Types.TIME:
					
						value = this.toTime(value);
					
						break;
					
				}
				
			}
			
			return value;
		}
		
		catch(Exception ex)
		{
			// This also catches the IllegalArgumentException from toTimestamp and any error from
			// the type lookup, and turns them into SQLSyntaxException with a formatted message.
			throw new SQLSyntaxException(ExceptionFormatter.format(ex));
		}
	}

	/**
	 * Accepts a DateValue2, a Timestamp or any other java.util.Date, keeping an incoming Timestamp
	 * unchanged so its nanos stay intact.
	 */
	private Timestamp toTimestamp(Object value)
	throws ApiException2
	{

		if(value == null)
		{
			return null;
		}

		if(value instanceof DateValue2)
		{
			return new Timestamp(((DateValue2)value).toDate().getTime());
		}

		if(value instanceof Timestamp)
		{
			return(Timestamp)value;
		}

		// Reached by plain java.util.Date values and by subclasses other than Timestamp, which are
		// copied by milliseconds into a new Timestamp.
		if(value instanceof java.util.Date)
		{
			return new Timestamp(((java.util.Date)value).getTime());
		}

		// A value of any other type raises an error.
		throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to Timestamp.");
	}

	/**
	 * Accepts a DateValue2 or any java.util.Date, Timestamp and Time included, copying its
	 * milliseconds.
	 */
	private Date toDate(Object value)
	throws ApiException2
	{

		if(value == null)
		{
			return null;
		}

		if(value instanceof DateValue2)
		{
			return new Date(((DateValue2)value).toDate().getTime());
		}

		if(value instanceof java.util.Date)
		{
			return new Date(((java.util.Date)value).getTime());
		}

		// A value of any other type, such as a String, becomes the epoch-zero date rather than
		// raising an error.
		return new Date(0);
	}

	/**
	 * Accepts a DateValue2 or an existing Time; unlike toDate, a plain java.util.Date is not
	 * accepted and falls through to epoch zero.
	 */
	private Time toTime(Object value)
	throws ApiException2
	{

		if(value == null)
		{
			return null;
		}

		if(value instanceof DateValue2)
		{

			DateValue2 jailDate = (DateValue2)value;
		
			// Worked example: ticks of 621355968036000000 minus the epoch offset leaves
			// 36000000000, and dividing by 10000 gives 3600000 ms, one hour after the epoch.
			long total = jailDate.getTicks();
			// ticks from 0001-01-01 to 1970-01-01
			long daysTicks = 621355968000000000L;
			total -= daysTicks;
			total /= 10000; // 10K ticks per millisecond
			
			Time t = new Time(total);
			
			return t;
		}

		if(value instanceof Time)
		{
			return(Time)value;
		}

		// A value of any other type becomes the epoch-zero time rather than raising an error.
		return new Time(0);
	}

	/**
	 * Returns null for null or an empty string, passes a byte array through unchanged, and
	 * converts everything else from its text form.
	 */
	private byte[] toBytes(Object value)
	throws SQLException
	{
		
		if(value == null || value.equals(""))
		{
			return null;
		}

		if(value instanceof byte[])
		{
			return(byte[])value;
		}

		// Anything that is not already a byte array is taken as text and turned into its bytes.
		String dataString = value.toString();
		byte[] data = ByteUtil2.toBytes(dataString);
		
		return data;
	}
	
	/**
	 * getConvertedValue only calls this for non-String values, so in practice it reaches
	 * String.valueOf.
	 */
	private String toStringValue(Object value)
	throws ApiException2
	{
		
		if(value == null)
		{
			return null;
		}

		if(value instanceof String)
		{
			return(String)value;
		}

		// Uses the value's toString(), so a BigDecimal 1.50 becomes "1.50" and a Boolean becomes
		// "true" or "false".
		return String.valueOf(value);
	
	}
}
