/*
 * Supplies ResultSet-style methods over a QueryResult, but only reads by column label do real
 * work: each one calls getColumnValue, which casts the source to ParameterSource, asks it for the
 * value with a java.sql.Types code, and converts TIME, TIMESTAMP, DATE and VARCHAR values before
 * the getter casts the result or maps null to false, 0 or null. In this class the column-index
 * getters and the update methods end in DataException, cursor moves do nothing and report false,
 * and the result type, concurrency and holdability are fixed constants. Metadata is built on first
 * use through the connection's class factory and cached until initialize clears it; the
 * constructor runs initialize once. close closes the source and sets the closed flag even if that
 * fails.
 */
package LanneTro;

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

public abstract class AbstractRedisResultSet {
	/**
	 * Cached result of getMetaData; null means not yet built, or cleared by initialize, so the
	 * next getMetaData call builds it again.
	 */
	private ResultSetMetaData metaData = null;

	/**
	 * Column reads also need this object to be a ParameterSource (see getColumnValue). When it is
	 * an AbstractResultSet it also supplies the row count checked by getObject(String) and the
	 * statement passed to the metadata factory; close closes it.
	 */
	protected QueryResult source;
	/**
	 * Used by getMetaData to reach the class factory and by getDataConnection. getDataConnection
	 * allows null here, but getMetaData then fails with a DataException.
	 */
	protected BaseConnection connection;

	/**
	 * Set only by close, in its finally block, and reported by isClosed.
	 */
	protected boolean closed = false;

	/**
	 * initialize is called from the constructor, so a subclass override of it runs before that
	 * subclass's own field initializers have run.
	 */
	public AbstractRedisResultSet(QueryResult source,
			BaseConnection connection) throws SQLException {
		this.source = source;
		this.connection = connection;
		initialize();
	}

	/**
	 * Only drops the cached metadata, so the next getMetaData call rebuilds it from the current
	 * source.
	 */
	public void initialize() throws SQLException {
		metaData = null;
	}

	/**
	 * None of the positioning methods in this class move anything; the boolean ones return false
	 * and the void ones return at once.
	 */
	public boolean absolute(int row) throws SQLException {
		return false;
	}

	public void afterLast() throws SQLException {
	}

	public void beforeFirst() throws SQLException {
	}

	public void cancelRowUpdates() throws SQLException {
	}

	public void clearWarnings() throws SQLException {
	}

	/**
	 * A failure from source.close() is rethrown as DataException with the message taken by
	 * ServiceException.messageOf, and the finally block still marks this result set closed, so
	 * isClosed reports true even after a failed close.
	 */
	public void close() throws SQLException {
		try {
			source.close();
		} catch (Exception e) {
			throw new DataException(ServiceException.messageOf(e));
		} finally {
			closed = true;
		}
	}

	public void deleteRow() throws SQLException {
	}

	/**
	 * Returns -1 for any name. updateObject(String, Object) passes this result straight on to
	 * updateObject(int, Object).
	 */
	public int findColumn(String columnName) throws SQLException {
		return -1;
	}

	public boolean first() throws SQLException {
		return false;
	}

	/**
	 * Every column-index getter in this class throws DataException or, like getNString(int) and
	 * getBigDecimal(int), delegates to one that does; only the column-label getters reach
	 * getColumnValue.
	 */
	public Array getArray(int i) throws SQLException {
		throw new DataException(Messages2.get("getArray(int i) is not supported."));
	}

	public Array getArray(String colName) throws SQLException {
		throw new DataException(Messages2.get("getArray(String colName) is not supported."));
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("getAsciiStream(int columnIndex) is not supported."));
	}

	/**
	 * Accepts only a value that is already an InputStream or a Clob; null or any other value,
	 * including a String, ends in DataException.
	 */
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.LONGVARCHAR);
		if (value instanceof InputStream)
			return (InputStream) value;
		if (value instanceof Clob)
			return ((Clob) value).getAsciiStream();
		throw new DataException(Messages2.get("getAsciiStream(int columnIndex) is not supported."));
	}

	/**
	 * With a negative index the scale stays 255 and metadata is not touched; otherwise the scale
	 * comes from getMetaData(), which may build and cache the metadata first. Either way the
	 * two-argument overload then throws DataException.
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		int scale = 255;
		if (columnIndex > -1)
			scale = getMetaData().getScale(columnIndex);
		return getBigDecimal(columnIndex, scale);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * DECIMAL is not one of the types getColumnValue converts, so the source must already return a
	 * BigDecimal; any other type raises ClassCastException here, outside getColumnValue's try
	 * block, so it is not wrapped in DataException.
	 */
	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return (BigDecimal) getColumnValue(columnName, Types.DECIMAL);
	}

	/**
	 * Null stays null. Otherwise the value is rounded half-even to the requested scale: with scale
	 * 2, 2.345 becomes 2.34 and 2.355 becomes 2.36. setScale throws ArithmeticException for a
	 * scale that fits the unscaled value badly only with ROUND_UNNECESSARY, not with this mode.
	 */
	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {
		BigDecimal value = (BigDecimal) getColumnValue(columnLabel,
				Types.DECIMAL);
		if (value == null)
			return null;
		return value.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("getBinaryStream(int columnIndex) is not supported."));
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		// Only an InputStream value is returned; null or a byte[] value ends in DataException.
		Object value = getColumnValue(columnLabel, Types.LONGVARBINARY);
		if (value instanceof InputStream)
			return (InputStream) value;
		throw new DataException(Messages2.get("getBinaryStream(int columnIndex) is not supported."));
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * The value must be a byte[] for the SerialBlob constructor; null returns null, and any other
	 * type fails the cast with ClassCastException.
	 */
	public Blob getBlob(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, java.sql.Types.BLOB);

		if (value == null)
			return null;

		return new javax.sql.rowset.serial.SerialBlob((byte[]) value);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * A null column reads as false, so the caller cannot tell null from false. wasNull always
	 * answers false here, so it cannot tell them apart either.
	 */
	public boolean getBoolean(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.BOOLEAN);
		if (value == null)
			return false;
		return ((Boolean) value).booleanValue();
	}

	public byte getByte(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * TINYINT is not converted by getColumnValue, so the raw value must be a Byte; an Integer from
	 * the source fails the cast. Null reads as 0.
	 */
	public byte getByte(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.TINYINT);
		if (value == null)
			return 0;
		return ((Byte) value).byteValue();
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * A null value returns null before toBytes runs; toBytes also turns an empty String into null.
	 */
	public byte[] getBytes(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel,
				Types.BINARY);
		if (value == null)
			return null;
		return toBytes(value);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * Accepts a Reader or a Clob; a String value is not wrapped, so it ends in DataException,
	 * unlike getNCharacterStream.
	 */
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.LONGVARCHAR);
		if (value instanceof Reader)
			return (Reader) value;
		if (value instanceof Clob)
			return ((Clob) value).getCharacterStream();
		throw new DataException(Messages2.get("getCharacterStream(int columnIndex) is not supported."));
	}

	public Clob getClob(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * Null passes through as null; a non-Clob value fails the cast with ClassCastException.
	 */
	public Clob getClob(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, java.sql.Types.CLOB);
		return (Clob) value;
	}

	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 * Unlike the other unsupported calls, this message is passed to DataException directly instead
	 * of through Messages2.get.
	 */
	public String getCursorName() throws SQLException {
		throw new DataException("getCursorName() is not supported.");
	}

	public Date getDate(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * The value has already been turned into a java.sql.Date by toDate. Setting it on the calendar
	 * and reading it back gives the same millisecond instant, so the result equals
	 * getDate(String); the caller's calendar is left holding that instant. A null calendar raises
	 * NullPointerException, but only when the value is non-null.
	 */
	public Date getDate(String columnLabel, Calendar calendar)
			throws SQLException {
		Object value = getColumnValue(columnLabel, Types.DATE);
		if (value == null)
			return null;

		calendar.setTime((java.util.Date) value);
		return new java.sql.Date(calendar.getTime().getTime());
	}

	/**
	 * getColumnValue has already converted the value with toDate, so the cast holds; the result is
	 * a new Date with the same milliseconds.
	 */
	public Date getDate(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.DATE);
		if (value == null)
			return null;
		return new java.sql.Date(((java.util.Date) value).getTime());
	}

	public double getDouble(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * DOUBLE is not converted by getColumnValue, so the source must return a Double; a Float or
	 * Integer fails the cast. Null reads as 0.
	 */
	public double getDouble(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.DOUBLE);
		if (value == null)
			return 0;
		return ((Double) value).doubleValue();
	}

	/**
	 * getFetchDirection and getFetchSize throw, while setFetchDirection and setFetchSize below
	 * accept and ignore any value.
	 */
	public int getFetchDirection() throws SQLException {
		throw new DataException(Messages2.get("getFetchDirection() is not supported."));
	}

	public int getFetchSize() throws SQLException {
		throw new DataException(Messages2.get("getFetchSize() is not supported."));
	}

	public float getFloat(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * FLOAT is not converted, so the raw value must be a Float; null reads as 0.
	 */
	public float getFloat(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.FLOAT);
		if (value == null)
			return 0;
		return ((Float) value).floatValue();
	}

	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getInt(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * INTEGER is not converted, so the raw value must be an Integer; a Long fails the cast. Null
	 * reads as 0.
	 */
	public int getInt(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.INTEGER);
		if (value == null)
			return 0;
		return ((Integer) value).intValue();
	}

	public long getLong(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * A null value and any value that is not a number both read as 0. A BigInteger outside the
	 * long range keeps only its low 64 bits.
	 */
	public long getLong(String columnLabel) throws SQLException {
		// BIGINT is not converted by getColumnValue, so the raw source value arrives here and is
		// narrowed below.
		Object value = getColumnValue(columnLabel, Types.BIGINT);
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof BigInteger)
			return ((BigInteger) value).longValue();
		return 0;
	}

	/**
	 * Built lazily on the first call. If building fails, metaData stays null, so each later call
	 * tries again.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		if (metaData == null)
			try {
				AbstractStatement statement = null;

				// Only an AbstractResultSet source can supply its statement; for other sources the
				// factory receives a null statement.
				if (source instanceof AbstractResultSet)
					statement = ((AbstractResultSet) source).getResultSource();

				// Any exception here, including a NullPointerException from a null connection, is
				// caught below and rethrown as DataException.
				metaData = connection.createClassFactory()
						.createResultSetMetaData(connection,
								source.getResultColumns(), statement);
			} catch (Exception e) {
				throw new DataException(ServiceException.messageOf(e));
			}
		return metaData;
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * Null returns null; an NClob gives its own character stream; any other value, such as a
	 * String, is wrapped in a StringReader over its toString() text.
	 */
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.LONGNVARCHAR);
		if (value == null)
			return null;
		if (value instanceof NClob) {
			return ((NClob) value).getCharacterStream();
		} else {
			return new StringReader(value.toString());
		}
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * Delegates to getString(int), which throws in this class.
	 */
	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	/**
	 * Same as getString(String), so any non-null value comes back as text.
	 */
	public String getNString(String columnLabel) throws SQLException {
		return getString(columnLabel);
	}

	public Object getObject(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		throw new DataException(Messages2.get("getObject(int i, Map<String>, Class<?> map) is not supported."));
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		throw new DataException(Messages2.get("getObject(String colName, Map<String>, Class<?> map) is not supported."));
	}

	/**
	 * For an AbstractResultSet source, a row count of -1 means no row is current, and the read is
	 * refused. An exception from getRowCount is swallowed and leaves rowCount at -1, so it is
	 * reported the same way.
	 */
	public Object getObject(String columnLabel) throws SQLException {
		if (source instanceof AbstractResultSet) {
			int rowCount = -1;
			try {
				rowCount = ((AbstractResultSet) source).getRowCount();
			} catch (Exception e) {
			}
			if (rowCount == -1)
				throw new DataException(Messages2.get("You must iterate through the result set and check for the next row before reading from it."));
		}
		// -99 tells getColumnValue to look up the column's declared type before converting; if
		// that lookup fails, the value is returned unconverted.
		return getColumnValue(columnLabel, -99);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("getRef(int i) is not supported."));
	}

	public Ref getRef(String columnLabel) throws SQLException {
		throw new DataException(Messages2.get("getRef(String colName) is not supported."));
	}

	/**
	 * No row number is tracked here, so -1 is returned for every position.
	 */
	public int getRow() throws SQLException {
		return -1;
	}

	public RowId getRowId(int rowIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public short getShort(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * SMALLINT is not converted, so the raw value must be a Short; null reads as 0.
	 */
	public short getShort(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.SMALLINT);
		if (value == null)
			return 0;
		return ((Short) value).shortValue();
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * No statement is tracked here, so null is returned.
	 */
	public Statement getStatement() throws SQLException {
		return null;
	}

	public String getString(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * VARCHAR makes getColumnValue turn any non-String value into text, so this cast holds: an
	 * Integer 42 comes back as "42", and null stays null.
	 */
	public String getString(String columnLabel) throws SQLException {
		return (String) getColumnValue(columnLabel, Types.VARCHAR);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public Time getTime(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * Reads through getTime(String), so the value has already passed through toTime. The calendar
	 * only round-trips the same milliseconds, so the result matches getTime(String); the calendar
	 * is left set to that instant.
	 */
	public Time getTime(String columnLabel, Calendar calendar)
			throws SQLException {
		Time result = getTime(columnLabel);
		if (result == null) {
			return null;
		}
		calendar.setTimeInMillis(result.getTime());
		return new Time(calendar.getTime().getTime());
	}

	/**
	 * toTime has already produced a java.sql.Time for any non-null value, so this cast holds.
	 */
	public Time getTime(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.TIME);
		if (value == null)
			return null;
		return (Time) value;
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * toTimestamp has already produced a Timestamp, or raised an error that getColumnValue wrapped
	 * as DataException.
	 */
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		Object value = getColumnValue(columnLabel, Types.TIMESTAMP);
		if (value == null)
			return null;
		return (Timestamp) value;
	}

	/**
	 * Rebuilding from getTime() keeps only whole milliseconds, so nanoseconds beyond the
	 * millisecond in the original Timestamp are lost in this overload.
	 */
	public Timestamp getTimestamp(String columnLabel, Calendar calendar)
			throws SQLException {
		Timestamp result = getTimestamp(columnLabel);
		if (result == null) {
			return null;
		}
		calendar.setTimeInMillis(result.getTime());
		return new Timestamp(calendar.getTime().getTime());
	}

	/**
	 * Reports forward-only even though next returns false in this class.
	 */
	public int getType() throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("getUnicodeStream(int columnIndex) is not supported."));
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new DataException(Messages2.get("getUnicodeStream(String columnName) is not supported."));
	}

	public URL getURL(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("getURL(int columnIndex) is not supported."));
	}

	public URL getURL(String columnLabel) throws SQLException {
		throw new DataException(Messages2.get("getURL(String columnName) is not supported."));
	}

	/**
	 * Warnings are not collected; null is returned, and clearWarnings has nothing to clear.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void insertRow() throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public boolean isAfterLast() throws SQLException {
		return false;
	}

	public boolean isBeforeFirst() throws SQLException {
		return false;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean isFirst() throws SQLException {
		return false;
	}

	public boolean isLast() throws SQLException {
		return false;
	}

	public boolean last() throws SQLException {
		return false;
	}

	/**
	 * Throws instead of answering false, so wrapper checks cannot be used on this class.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void moveToCurrentRow() throws SQLException {
	}

	public void moveToInsertRow() throws SQLException {
	}

	/**
	 * Returns false in this class, so a loop driven by next() ends before its first row unless a
	 * subclass overrides it.
	 */
	public boolean next() throws SQLException {
		return false;
	}

	public boolean previous() throws SQLException {
		return false;
	}

	public void refreshRow() throws SQLException {
	}

	public boolean relative(int rows) throws SQLException {
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return false;
	}

	public boolean rowInserted() throws SQLException {
		return false;
	}

	public boolean rowUpdated() throws SQLException {
		return false;
	}

	public void setFetchDirection(int direction) throws SQLException {
	}

	public void setFetchSize(int rows) throws SQLException {
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * Every update method in this class throws DataException; updateObject(String, Object) only
	 * forwards to updateObject(int, Object), which throws too.
	 */
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBinaryStream(String columnLabel, InputStream x,
			long length) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBoolean(String columnLabel, boolean x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			int length) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNClob(int columnIndex, Reader reader)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNClob(String columnLabel, NClob nClob)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNull(int columnIndex) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateObject(int columnIndex, Object x,
			int scaleOrLength) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateObject(String columnLabel, Object x,
			int scaleOrLength) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * findColumn returns -1 here, and updateObject(int, Object) then throws DataException.
	 */
	public void updateObject(String columnName, Object obj) throws SQLException {
		int column = findColumn(columnName);
		updateObject(column, obj);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateRow() throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * Returns false even after a null column was read, so callers cannot detect the 0 or false
	 * defaults the primitive getters return for null.
	 */
	public boolean wasNull() throws SQLException {
		return false;
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	public <T> T getObject(String columnLabel, Class<T> type)
			throws SQLException {
		throw new DataException(Messages2.get("Feature is not supported."));
	}

	/**
	 * Returns null when no connection was given instead of failing.
	 */
	public RedisConnection2 getDataConnection() {
		if (connection != null)
			return connection.getDataConnection();
		return null;
	}

	/**
	 * Central read path for every label getter. The type code both goes to the source and picks a
	 * conversion; -99 asks for the column's declared type. Any exception raised inside is rethrown
	 * as DataException carrying the message from ServiceException.messageOf.
	 */
	private Object getColumnValue(String columnLabel, int type)
			throws SQLException {
		try {
			Object obj = null;
			// The source must also be a ParameterSource; if it is not, the cast fails and the catch
			// below reports it as a DataException.
			ParameterSource provider = (ParameterSource) source;
			// The source receives the requested type code too, so it may already have shaped the
			// value before the conversions below.
			obj = provider.getValue(columnLabel, type);
			// Null values skip the type lookup and conversions and go back to the getter, which
			// maps them to null, false or 0.
			if (obj != null) {
				// -99: resolve the column's declared type
				if (type == -99) {
					// If there are no parameter columns, or the label is not among them, type
					// stays -99, matches no case below, and the value is returned as the source
					// gave it.
					ProcedureParamInfo[] columns = provider.getParameterColumns();
					if (columns != null) {
						ColumnIndex lookup = new ColumnIndex(columns);
						int index = lookup.indexOf(columnLabel);
						if (index > -1)
							type = lookup.getType(index);
					}
				}
				// Only these four types are converted; for any other code the raw value is
				// returned, and the getter's cast decides whether it fits.
				switch (type) {
				case Types.TIME:
					obj = toTime(obj);
					break;
				// For example, a source String in the form yyyy-[m]m-[d]d hh:mm:ss[.f...] becomes
				// a Timestamp; a String in another form raises IllegalArgumentException, rethrown
				// below as DataException.
				case Types.TIMESTAMP:
					obj = toTimestamp(obj);
					break;
				case Types.DATE:
					obj = toDate(obj);
					break;
				// A String is left as it is; any other non-null value becomes its String.valueOf
				// text.
				case Types.VARCHAR:
					if (!(obj instanceof String))
						obj = toText(obj);
					break;
				}
			}
			return obj;
		} catch (Exception e) {
			throw new DataException(ServiceException.messageOf(e));
		}
	}

	/**
	 * Returns null for null. The Timestamp check must come before the java.util.Date check,
	 * because Timestamp is a subclass of Date and rebuilding it from getTime() would drop
	 * sub-millisecond nanoseconds.
	 */
	private Timestamp toTimestamp(Object dateValue)
			throws FunctionException {
		if (dateValue == null) {
			return null;
		}

		// The value's own toJavaDate result supplies the milliseconds.
		if (dateValue instanceof Context3) {
			return new Timestamp(((Context3) dateValue).toJavaDate()
					.getTime());
		}
		if (dateValue instanceof java.sql.Timestamp) {
			return (java.sql.Timestamp) dateValue;
		}
		if (dateValue instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) dateValue).getTime());
		}
		if (dateValue instanceof String) {
			// Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form; other text
			// raises IllegalArgumentException.
			return Timestamp.valueOf((String) dateValue);
		}
		// A value of any other type raises an error.
		throw new IllegalArgumentException("Cannot convert " + dateValue.getClass().getName() + " to Timestamp.");
	}

	/**
	 * Unlike toTimestamp, an unrecognised type does not fail but becomes the epoch, so a bad value
	 * cannot be told apart from a real epoch date.
	 */
	private Date toDate(Object dateValue)
			throws FunctionException {
		if (dateValue == null) {
			return null;
		}

		if (dateValue instanceof Context3) {
			return new Date(((Context3) dateValue).toJavaDate()
					.getTime());
		}
		// java.sql.Date and java.sql.Timestamp are subclasses of java.util.Date, so both are taken
		// here and rebuilt from their milliseconds, dropping a Timestamp's nanoseconds.
		if (dateValue instanceof java.util.Date) {
			return new Date(((java.util.Date) dateValue).getTime());
		}
		if (dateValue instanceof String) {
			// Date.valueOf accepts only yyyy-[m]m-[d]d; other text raises
			// IllegalArgumentException, which getColumnValue wraps.
			return Date.valueOf((String) dateValue);
		}

		return new Date(0L);
	}

	/**
	 * Only two input types are recognised; a java.util.Date, a Timestamp or a String falls through
	 * to the epoch value at the end.
	 */
	private Time toTime(Object dateValue)
			throws FunctionException {
		if (dateValue == null) {
			return null;
		}

		// Worked example: ticks equal to the offset give 0 ms, and the offset plus 10000 gives 1
		// ms. Division truncates toward zero, so ticks from offset-9999 to offset+9999 all give 0.
		if (dateValue instanceof Context3) {
			// 100 ns ticks since 0001-01-01 to milliseconds since the Unix epoch
			return new Time(
					(((Context3) dateValue).getTicks() - 621355968000000000L) / 10000L);
		}
		// An existing java.sql.Time is returned as it is, with no copy.
		if (dateValue instanceof java.sql.Time) {
			return (java.sql.Time) dateValue;
		}
		// Any other type becomes Time(0), the epoch instant, instead of an error.
		return new Time(0L);
	}

	/**
	 * Null and the empty String both give null. A byte[] is returned as the same array; anything
	 * else is turned into text first and passed to StringUtil4.toByteArray.
	 */
	private byte[] toBytes(Object value) throws SQLException {
		if ((value == null) || (value.equals("")))
			return null;
		if (value instanceof byte[])
			return (byte[]) value;
		return StringUtil4.toByteArray(value.toString());
	}

	/**
	 * Called from getColumnValue only for non-null values that are not Strings, so in practice the
	 * result is always String.valueOf of the value.
	 */
	private String toText(Object byteArray) throws FunctionException {
		if (byteArray == null) {
			return null;
		}
	
		if (byteArray instanceof String) {
			return (String) byteArray;
		}
	
		return String.valueOf(byteArray);
	}
}
