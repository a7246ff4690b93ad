/*
 * Implements callable-statement parameter binding and output reading on top of
 * BasePreparedStatement. Setters append ParamValue entries to the statement's parameter list,
 * replacing any earlier entry for the same index or name. registerOutParameter records the
 * requested JDBC type in the cached parameter metadata and appends a named placeholder entry.
 * After each execute variant, fetchResultSet wraps the execution result in resultSet3, and each
 * typed getter checks that the parameter is OUT, maps an index to its metadata name, and reads
 * that column by name. The metadata is built on first use from the stored-procedure command and
 * then reused; clearParameters drops all bindings and closes the output result set.
 */
package LanneTro;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

public abstract class AbstractCallableStatement extends BasePreparedStatement {

	/**
	 * Holds the output values read by the getters. It is null before the first execution, after
	 * clearParameters, and after an execution whose copied result had no row. Columns are looked
	 * up by parameter name, so each getter turns an index into a name before reading.
	 */
	private ResultSet resultSet3;
	
	/**
	 * Upper-cased names of parameters bound through the name-based path. removeBinding scans the
	 * parameter list for an earlier entry only when a name is already in this set. Index-based
	 * bindings are never added to it.
	 */
	private HashSet<String> boundNames;
	
	/**
	 * Built lazily by getParameterMetaData and kept for the life of the statement.
	 * registerOutParameter writes JDBC types into this object, so replacing it would lose every
	 * type registered so far.
	 */
	private ParameterMetaData cachedParameterMetaData = null;

	/**
	 * Starts with no output result set and an empty set of bound names; the superclass receives
	 * the SQL and the connection.
	 */
	public AbstractCallableStatement(String sql, BaseConnection connection) throws SQLException {
		super(sql, connection);
		this.resultSet3 = null;
		this.boundNames = new HashSet<>();
	}

	/**
	 * fetchResultSet reads this.getResult(), so it must run after the superclass execution has
	 * completed; the superclass return value is passed through unchanged.
	 */
	@Override
	public boolean execute() throws SQLException {
		boolean result = super.execute();
		fetchResultSet();
		return result;
	}

	/**
	 * Returns the superclass result set unchanged; OUT values are read separately, from the result
	 * set that fetchResultSet builds.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		ResultSet result = super.executeQuery();
		fetchResultSet();
		return result;
	}

	/**
	 * Same order as execute: run the update first, then load OUT values so they are available to
	 * the getters.
	 */
	@Override
	public int executeUpdate() throws SQLException {
		int result = super.executeUpdate();
		fetchResultSet();
		return result;
	}

	/**
	 * Both Array getters always throw DataException, whatever the parameter is.
	 */
	public Array getArray(int i) throws SQLException {
		throw new DataException(Messages2.format("Array type parameters are not currently supported"));
	}

	public Array getArray(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Array type parameters are not currently supported"));
	}

	/**
	 * Pattern shared by every index-based typed getter: checkOutParameter rejects a non-OUT or
	 * out-of-range index, lookupParameterName maps the index to the metadata name, and the value
	 * is read by that name. Example: if index 2 is an OUT parameter named "total", the call
	 * becomes resultSet3.getBigDecimal("total").
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = lookupParameterName(parameterIndex);
		return resultSet3.getBigDecimal(parameterName);
	}

	/**
	 * The scale goes to ResultSet's deprecated getBigDecimal(String, int) overload; everything
	 * else follows the index-based pattern.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		checkOutParameter(parameterIndex);
		String name = lookupParameterName(parameterIndex);
		return resultSet3.getBigDecimal(name, scale);
	}

	/**
	 * Pattern shared by the name-based getters: the name is matched case-insensitively to an index
	 * only for the OUT check, and the column is then read using the caller's spelling, not the
	 * metadata's.
	 */
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getBigDecimal(parameterName);
	}

	public Blob getBlob(int i) throws SQLException {
		checkOutParameter(i);
		String name = lookupParameterName(i);
		return resultSet3.getBlob(name);
	}

	public Blob getBlob(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getBlob(parameterName);
	}

	public boolean getBoolean(int parameterIndex) throws SQLException {
		checkOutParameter(parameterIndex);
		String name = lookupParameterName(parameterIndex);
		return resultSet3.getBoolean(name);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getBoolean(parameterName);
	}

	public byte getByte(int i) throws SQLException {
		checkOutParameter(i);
		String name = lookupParameterName(i);
		return resultSet3.getByte(name);
	}

	public byte getByte(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getByte(parameterName);
	}

	/**
	 * Bytes cannot be read back even though setBytes accepts them; both overloads always throw
	 * DataException.
	 */
	public byte[] getBytes(int i) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	public Clob getClob(int i) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public Clob getClob(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public Date getDate(int parameterIndex) throws SQLException {
		checkOutParameter(parameterIndex);
		String name = lookupParameterName(parameterIndex);
		return resultSet3.getDate(name);
	}

	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		checkOutParameter(parameterIndex);
		String name = lookupParameterName(parameterIndex);
		return resultSet3.getDate(name, cal);
	}

	public Date getDate(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getDate(parameterName);
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getDate(parameterName, cal);
	}

	public double getDouble(int i) throws SQLException {
		checkOutParameter(i);
		String name = lookupParameterName(i);
		return resultSet3.getDouble(name);
	}

	public double getDouble(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getDouble(parameterName);
	}

	public float getFloat(int i) throws SQLException {
		checkOutParameter(i);
		String name = lookupParameterName(i);
		return resultSet3.getFloat(name);
	}

	public float getFloat(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getFloat(parameterName);
	}

	public int getInt(int parameterIndex) throws SQLException {
		checkOutParameter(parameterIndex);
		String name = lookupParameterName(parameterIndex);
		return resultSet3.getInt(name);
	}

	public int getInt(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getInt(parameterName);
	}

	public long getLong(int i) throws SQLException {
		checkOutParameter(i);
		String name = lookupParameterName(i);
		return resultSet3.getLong(name);
	}

	public long getLong(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getLong(parameterName);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	public NClob getNClob(int i) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public NClob getNClob(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	/**
	 * National-character strings go through getString unchanged, with the same OUT check.
	 */
	public String getNString(int parameterIndex) throws SQLException {
		return getString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return getString(parameterName);
	}

	/**
	 * Unlike the typed getters, this path converts the value according to the JDBC type registered
	 * for the parameter; see getStoredProcObject.
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		checkOutParameter(parameterIndex);
		String name = lookupParameterName(parameterIndex);
		return getStoredProcObject(name);
	}

	/**
	 * The type map is not used; both map-taking overloads always throw DataException.
	 */
	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public Object getObject(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return getStoredProcObject(parameterName);
	}

	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Only statements backed by a StoredProcedureCommand have parameter metadata; any other
	 * statement throws DataException. Because checkParameterIndex and checkOutParameter call this
	 * method, every setter and getter that uses them fails the same way on such statements.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		ParameterSet nopts = null;
		if (statement instanceof StoredProcedureCommand) {
			try {
				// Normalization options are fetched on every call, even when metadata is already
				// cached; any exception they raise is rewrapped as a DataException using the
				// message from ServiceException.messageOf.
				nopts = ((StoredProcedureCommand) statement).getNormalizationOptions();
			} catch (Exception e) {
				throw new DataException(ServiceException.messageOf(e));
			}
			// Created only on the first successful call, from that call's options; later calls
			// return the same object, so types stored by setParamJdbcType persist until the
			// statement is discarded.
			if (cachedParameterMetaData == null) {
				StatementFactory2 classFactory = connection.createClassFactory();
				cachedParameterMetaData = classFactory.createCallableParameterMetaData(nopts);
			}
			return cachedParameterMetaData;
		} else
			throw new DataException(Messages2.format("No prepared statement to execute."));
	}

	public Ref getRef(int i) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public Ref getRef(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public RowId getRowId(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public short getShort(int i) throws SQLException {
		checkOutParameter(i);
		String name = lookupParameterName(i);
		return resultSet3.getShort(name);
	}

	public short getShort(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getShort(parameterName);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public String getString(int i) throws SQLException {
		checkOutParameter(i);
		String name = lookupParameterName(i);
		return resultSet3.getString(name);
	}

	public String getString(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getString(parameterName);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		checkOutParameter(parameterIndex);
		String name = lookupParameterName(parameterIndex);
		return resultSet3.getTime(name, cal);
	}

	public Time getTime(int parIndex) throws SQLException {
		checkOutParameter(parIndex);
		String name = lookupParameterName(parIndex);
		return resultSet3.getTime(name);
	}

	public Time getTime(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getTime(parameterName);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getTime(parameterName, cal);
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		checkOutParameter(parameterIndex);
		String parameterName = lookupParameterName(parameterIndex);
		return resultSet3.getTimestamp(parameterName);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		checkOutParameter(parameterIndex);
		String name = lookupParameterName(parameterIndex);
		return resultSet3.getTimestamp(name, cal);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getTimestamp(parameterName, cal);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		return resultSet3.getTimestamp(parameterName);
	}

	public URL getURL(int parameterIndex) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public URL getURL(String parameterName) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Reports the connection's state rather than any statement-level flag: true when the
	 * connection or its dataConnection is null, and otherwise the negation of isConnected.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		RedisConnection2 conn = connection == null ? null : connection.dataConnection;
		return conn == null ? true : !conn.isConnected();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		// Always false; a call to setPoolable throws DataException.
		return false;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * The type name is ignored; only the index and SQL type are used.
	 */
	public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException {
		registerOutParameter(i, sqlType);
	}

	/**
	 * The scale is ignored; only the index and SQL type are used.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * The OUT check runs first, so an IN parameter or an out-of-range index throws before the
	 * metadata is changed. Afterwards the stored JDBC type drives the conversion in
	 * getStoredProcObject.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {

		// The parameter must be an output parameter
		checkOutParameter(parameterIndex);
		
		// The cast relies on the statement factory producing CallableParameterMetaData for
		// callable statements.
		CallableParameterMetaData ref_pmeta = (CallableParameterMetaData) getParameterMetaData();
		ref_pmeta.setParamJdbcType(parameterIndex, sqlType);
		// Appends a placeholder binding under the parameter's metadata name, replacing any earlier
		// binding at this index.
		toSqlType(parameterIndex);
	}

	/**
	 * The type name is ignored; the call resolves the name and registers by index.
	 */
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		registerOutParameter(parameterName, sqlType);
	}

	/**
	 * The scale is ignored; the call resolves the name and registers by index.
	 */
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		registerOutParameter(parameterName, sqlType);
	}

	/**
	 * The name is resolved case-insensitively to its index, and registration then follows the
	 * index-based path.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		registerOutParameter(findParameterIndex(parameterName), sqlType);
	}

	/**
	 * All six ASCII stream setters, index-based and name-based, always throw DataException.
	 */
	@Override
	public void setAsciiStream(int parIndex, InputStream x, int length) throws SQLException {
		throw new DataException(Messages2.format("ASCII stream parameters are not currently supported"));
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new DataException(Messages2.format("ASCII stream parameters are not currently supported"));
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new DataException(Messages2.format("ASCII stream parameters are not currently supported"));
	}

	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		throw new DataException(Messages2.format("ASCII stream parameters are not currently supported"));
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		throw new DataException(Messages2.format("ASCII stream parameters are not currently supported"));
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new DataException(Messages2.format("ASCII stream parameters are not currently supported"));
	}

	/**
	 * Pattern shared by the index-based setters: checkParameterIndex validates the range through
	 * the metadata, and addBinding replaces any earlier value at that index with an entry named by
	 * the decimal index, for example "3".
	 */
	@Override
	public void setBigDecimal(int i, BigDecimal decimal) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, decimal, Types.DECIMAL);
	}

	/**
	 * Pattern shared by the name-based setters: the name is not checked against the metadata here.
	 * It only replaces an earlier named binding that matches case-insensitively.
	 */
	public void setBigDecimal(String parameterName, BigDecimal decimal) throws SQLException {
		addNamedBinding(parameterName, decimal, Types.DECIMAL);
	}

	/**
	 * Binary stream setters in both forms always throw DataException.
	 */
	@Override
	public void setBinaryStream(int parIndex, InputStream stream) throws SQLException {
		throw new DataException(Messages2.format("Binary stream parameters are not currently supported"));
	}

	@Override
	public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
		throw new DataException(Messages2.format("Binary stream parameters are not currently supported"));
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new DataException(Messages2.format("Binary stream parameters are not currently supported"));
	}

	public void setBinaryStream(String parameterName, InputStream is) throws SQLException {
		throw new DataException(Messages2.format("Binary stream parameters are not currently supported"));
	}

	public void setBinaryStream(String parameterName, InputStream is, int length) throws SQLException {
		throw new DataException(Messages2.format("Binary stream parameters are not currently supported"));

	}

	public void setBinaryStream(String parameterName, InputStream is, long length) throws SQLException {
		throw new DataException(Messages2.format("Binary stream parameters are not currently supported"));
	}

	/**
	 * Blob setters in both forms always throw DataException.
	 */
	@Override
	public void setBlob(int parIndex, InputStream stream, long length) throws SQLException {
		throw new DataException(Messages2.format("Blob type parameters are not currently supported"));
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new DataException(Messages2.format("Blob type parameters are not currently supported"));
	}

	public void setBlob(String parIndex, Blob blob) throws SQLException {
		throw new DataException(Messages2.format("Blob type parameters are not currently supported"));
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		throw new DataException(Messages2.format("Blob type parameters are not currently supported"));
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		throw new DataException(Messages2.format("Blob type parameters are not currently supported"));
	}

	/**
	 * The primitive is boxed and bound with Types.BOOLEAN; the BIT type is not used here.
	 */
	@Override
	public void setBoolean(int i, boolean b) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, Boolean.valueOf(b), Types.BOOLEAN);
	}

	public void setBoolean(String parameterName, boolean b) throws SQLException {
		addNamedBinding(parameterName, Boolean.valueOf(b), Types.BOOLEAN);
	}

	@Override
	public void setByte(int i, byte b) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, Byte.valueOf(b), Types.TINYINT);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		addNamedBinding(parameterName, Byte.valueOf(x), Types.TINYINT);
	}

	/**
	 * The bytes are turned into a String by joining the signed decimal value of each byte with no
	 * separator, so {1, -2, 30} becomes "1-230" and an empty array becomes "". A null array throws
	 * NullPointerException in the for-each loop.
	 */
	@Override
	public void setBytes(int i, byte[] theBytes) throws SQLException {
		checkParameterIndex(i);
		String sb = "";
		for (byte b : theBytes) {
			sb += String.valueOf(b);
		}
		addBinding(i, sb, Types.BINARY);
	}

	/**
	 * Same concatenation as the index version, bound by name with Types.BINARY.
	 */
	public void setBytes(String parameterName, byte[] theBytes) throws SQLException {
		String sb = "";
		for (byte b : theBytes) {
			sb += String.valueOf(b);
		}
		addNamedBinding(parameterName, sb, Types.BINARY);
	}

	/**
	 * Character stream setters in both forms always throw DataException.
	 */
	@Override
	public void setCharacterStream(int parIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	@Override
	public void setCharacterStream(int parIndex, Reader reader, int length) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	public void setCharacterStream(String parIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	public void setCharacterStream(String parIndex, Reader reader, int length) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	/**
	 * Clob setters in both forms always throw DataException.
	 */
	@Override
	public void setClob(int parIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	/**
	 * The Date is bound as given, with no zone adjustment; the calendar overloads adjust it.
	 */
	@Override
	public void setDate(int i, Date x) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, x, Types.DATE);
	}

	@Override
	public void setDate(int i, Date x, Calendar cal) throws SQLException {
		checkParameterIndex(i);
		// A copy carrying the wall-clock value in the calendar's zone is bound; the caller's
		// object is not changed. A null date or calendar throws NullPointerException.
		addBinding(i, Context3.toSqlDate(x, cal), Types.DATE);
	}

	public void setDate(String parIndex, Date date) throws SQLException {
		addNamedBinding(parIndex, date, Types.DATE);
	}

	public void setDate(String parIndex, Date date, Calendar cal) throws SQLException {
		// Same calendar adjustment as the index-based overload, bound by name.
		addNamedBinding(parIndex, Context3.toSqlDate(date, cal), Types.DATE);
	}

	@Override
	public void setDouble(int i, double x) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, Double.valueOf(x), Types.DOUBLE);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		addNamedBinding(parameterName, Double.valueOf(x), Types.DOUBLE);
	}

	/**
	 * Bound with Types.FLOAT; getStoredProcObject reads FLOAT and REAL back as Float.
	 */
	@Override
	public void setFloat(int i, float x) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, Float.valueOf(x), Types.FLOAT);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		addNamedBinding(parameterName, Float.valueOf(x), Types.FLOAT);
	}

	@Override
	public void setInt(int i, int x) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, Integer.valueOf(x), Types.INTEGER);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		addNamedBinding(parameterName, Integer.valueOf(x), Types.INTEGER);
	}

	/**
	 * A long is bound with Types.BIGINT, and getStoredProcObject reads BIGINT back as Long.
	 */
	@Override
	public void setLong(int i, long x) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, Long.valueOf(x), Types.BIGINT);
	}

	public void setLong(String parameterName, long l) throws SQLException {
		addNamedBinding(parameterName, Long.valueOf(l), Types.BIGINT);
	}

	/**
	 * National character stream setters in both forms always throw DataException.
	 */
	@Override
	public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));

	}

	@Override
	public void setNCharacterStream(int parIndex, Reader stream, long length) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));

	}

	public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
		throw new DataException(Messages2.format("Character stream parameters are not currently supported"));
	}

	/**
	 * NClob setters in both forms always throw DataException.
	 */
	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	@Override
	public void setNClob(int parIndex, Reader stream) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.format("Clob type parameters are not currently supported"));
	}

	/**
	 * National strings are bound exactly like setString, with Types.VARCHAR.
	 */
	@Override
	public void setNString(int parIndex, String x) throws SQLException {
		setString(parIndex, x);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		setString(parameterName, x);
	}

    /**
     * Both index-based null setters pass straight to the base class, which owns how an index-based
     * null is recorded.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        super.setNull(parameterIndex, sqlType, typeName);
    }

	@Override
	public void setNull(int ipar, int sqlType) throws SQLException {
		super.setNull(ipar, sqlType);
	}

	/**
	 * A named null is represented by removing any earlier binding and adding no new entry; the SQL
	 * type is only logged. removeBinding still records the name, so a later named setter scans for
	 * a match.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException {
		logParameterSet(parameterName, null, sqlType);
		removeBinding(parameterName);
	}

	/**
	 * The type name is ignored; the behaviour is the same as the two-argument overload.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		logParameterSet(parameterName, null, sqlType);
		removeBinding(parameterName);
	}

	/**
	 * For a non-null value the requested SQL type and scale are ignored and the type comes from the
	 * value's runtime class; a null value is bound as SQL NULL of the requested type.
	 */
	@Override
	public void setObject(int ipar, Object val, int sqlType, int scale) throws SQLException {
		if (val == null)
			setNull(ipar, sqlType);
		else
			setObject(ipar, val);
	}

    /**
     * Same rule as the four-argument overload: the SQL type matters only when the value is null.
     */
    @Override
    public void setObject(int parameterIndex, Object val, int sqlType) throws SQLException {
        if (val == null)
            setNull(parameterIndex, sqlType);
        else
            setObject(parameterIndex, val);
    }

	/**
	 * The SQL type comes from the value's runtime class, resolved by TypeResolver and mapped by
	 * SchemaMetadata.getSqlTypeCode. A null value throws NullPointerException at getClass, so
	 * callers with nulls must use setNull or the overloads that take a type.
	 */
	@Override
	public void setObject(int ipar, Object val) throws SQLException {
		checkParameterIndex(ipar);
		addBinding(ipar, val, SchemaMetadata.getSqlTypeCode(TypeResolver.resolve(val.getClass())));
	}

	/**
	 * A null value throws NullPointerException at getClass; the three- and four-argument forms
	 * route null to setNull instead.
	 */
	public void setObject(String parameterName, Object val) throws SQLException {
		addNamedBinding(parameterName, val, SchemaMetadata.getSqlTypeCode(TypeResolver.resolve(val.getClass())));
	}


	/**
	 * The SQL type is used only for a null value, which turns into a named setNull; otherwise the
	 * type comes from the value's class.
	 */
	public void setObject(String parameterName, Object val, int sqlType) throws SQLException {
		if (val == null)
			setNull(parameterName, sqlType);
		else
			addNamedBinding(parameterName, val, SchemaMetadata.getSqlTypeCode(TypeResolver.resolve(val.getClass())));
	}

	/**
	 * The scale is ignored, and the rule is the same as the three-argument form.
	 */
	public void setObject(String parameterName, Object val, int sqlType, int scale) throws SQLException {
		if (val == null)
			setNull(parameterName, sqlType);
		else
			addNamedBinding(parameterName, val, SchemaMetadata.getSqlTypeCode(TypeResolver.resolve(val.getClass())));
	}

	/**
	 * Poolability cannot be changed; the call always throws DataException.
	 */
	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * RowId setters in both forms always throw DataException.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId rowId) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public void setRowId(String parameterName, RowId rowId) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * A short is bound with Types.SMALLINT, but getStoredProcObject reads SMALLINT back as an
	 * Integer.
	 */
	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		checkParameterIndex(parameterIndex);
		addBinding(parameterIndex, Short.valueOf(x), Types.SMALLINT);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		addNamedBinding(parameterName, Short.valueOf(x), Types.SMALLINT);
	}

	/**
	 * SQLXML setters in both forms always throw DataException.
	 */
	@Override
	public void setSQLXML(int parameterIndex, SQLXML xml) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public void setSQLXML(String parameterName, SQLXML xml) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * A null string is bound as a VARCHAR entry with a null value, which is unlike setNull, where
	 * no entry is added.
	 */
	@Override
	public void setString(int i, String x) throws SQLException {
		checkParameterIndex(i);
		addBinding(i, x, Types.VARCHAR);
	}

	public void setString(String parameterName, String val) throws SQLException {
		addNamedBinding(parameterName, val, Types.VARCHAR);
	}

	@Override
	public void setTime(int parameterIndex, Time time, Calendar cal) throws SQLException {
		checkParameterIndex(parameterIndex);
		// Same as setDate: a copy adjusted into the calendar's zone is bound.
		addBinding(parameterIndex, new Time(Context3.toSqlTimestamp(new Timestamp(time.getTime()), cal).getTime()), Types.TIME);
	}

	@Override
	public void setTime(int parIndex, Time time) throws SQLException {
		checkParameterIndex(parIndex);
		addBinding(parIndex, time, Types.TIME);
	}

	/**
	 * The Time is widened to a Timestamp with the same milliseconds, adjusted by
	 * Context3.toSqlTimestamp for the calendar's zone, and narrowed back to a Time. A null time
	 * throws NullPointerException at getTime.
	 */
	public void setTime(String parameterName, Time time, Calendar cal) throws SQLException {
		addNamedBinding(parameterName, new Time(Context3.toSqlTimestamp(new Timestamp(time.getTime()), cal).getTime()), Types.TIME);
	}

	public void setTime(String parameterName, Time time) throws SQLException {
		addNamedBinding(parameterName, time, Types.TIME);
	}

	/**
	 * The calendar-adjusted copy from Context3.toSqlTimestamp is bound instead of the caller's
	 * object.
	 */
	@Override
	public void setTimestamp(int parIndex, Timestamp ts, Calendar cal) throws SQLException {
		checkParameterIndex(parIndex);
		addBinding(parIndex, Context3.toSqlTimestamp(ts, cal), Types.TIMESTAMP);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp ts) throws SQLException {
		checkParameterIndex(parameterIndex);
		addBinding(parameterIndex, ts, Types.TIMESTAMP);
	}

	public void setTimestamp(String parameterName, Timestamp ts) throws SQLException {
		addNamedBinding(parameterName, ts, Types.TIMESTAMP);
	}

	public void setTimestamp(String parameterName, Timestamp ts, Calendar cal) throws SQLException {
		addNamedBinding(parameterName, Context3.toSqlTimestamp(ts, cal), Types.TIMESTAMP);
	}

	/**
	 * The index form is handled by the base class, while the name form below always throws
	 * DataException.
	 */
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		super.setURL(parameterIndex, x);
	}

	public void setURL(String parameterName, URL url) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * unwrap and isWrapperFor both always throw DataException.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Returns false when no output result set exists; otherwise it reports on the last column read
	 * from resultSet3, which is the last getter call.
	 */
	public boolean wasNull() throws SQLException {
		return resultSet3 == null ? false : resultSet3.wasNull();
	}

    /**
     * These two overloads throw the unchecked UnsupportedOperationException, not DataException.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
	
	/**
	 * Clearing boundNames first means later named setters will not scan for entries that the base
	 * class has just cleared.
	 */
	@Override
	public void clearParameters() throws SQLException {
		boundNames.clear();
		super.clearParameters();
		// Closes and drops the output result set, so wasNull returns false and getters no longer
		// see values from the previous execution.
		firstBatchSize();
	}
	
	/**
	 * Reads the raw object first and returns null when it is null. Otherwise it reads the value
	 * again through a typed getter chosen by the registered JDBC type, and each of those getters
	 * repeats the OUT check and metadata lookup. For example, INTEGER, SMALLINT and TINYINT all
	 * yield an Integer, FLOAT and REAL a Float, and an unrecognised type a String.
	 */
	public Object getStoredProcObject(String parameterName) throws SQLException {
		checkOutParameterByName(parameterName);
		Object result = resultSet3.getObject(parameterName);
		if (result == null)
			return null;
		// Convert the parameter using the param meta-data type
		int i = this.findParameterIndex(parameterName);
		CallableParameterMetaData pmeta = (CallableParameterMetaData) getParameterMetaData();
		int jdbcType = pmeta.getParamJdbcType(i);
		switch (jdbcType) {
		case Types.BIGINT:
			return getLong(parameterName);
		case Types.BIT:
			return getBoolean(parameterName);
		case Types.BOOLEAN:
			return getBoolean(parameterName);
		// All three binary types throw DataException, consistent with getBytes.
		case Types.BINARY:
			throw new DataException(Messages2.format("Feature is not supported."));
		case Types.LONGVARBINARY:
			throw new DataException(Messages2.format("Feature is not supported."));
		case Types.VARBINARY:
			throw new DataException(Messages2.format("Feature is not supported."));
		case Types.CHAR:
			return getString(parameterName);
		case Types.LONGVARCHAR:
			return getString(parameterName);
		case Types.TIME:
			return getTime(parameterName);
		case Types.TIMESTAMP:
			return getTimestamp(parameterName);
		case Types.DATE:
			return getDate(parameterName);
		case Types.NUMERIC:
		case Types.DECIMAL:
			// NUMERIC and DECIMAL are parsed from the string form: "" becomes BigDecimal 0,
			// "12.50" becomes 12.50 with scale 2, and text that does not parse throws
			// DataException naming the parameter.
			String strn = getString(parameterName);
			if (strn == null) {
				return null;
			} else {
				if (strn.length() == 0) {
					return new BigDecimal(0);
				} else {
					try {
						return new BigDecimal(strn);
					} catch (NumberFormatException e) {
						throw new DataException(Messages2.format("Bad number format: [{0}].", parameterName, parameterName));
					}
				}
			}
		case Types.DOUBLE:
			return getDouble(parameterName);
		case Types.FLOAT:
		case Types.REAL:
			return getFloat(parameterName);
		case Types.INTEGER:
			return getInt(parameterName);
		case Types.SMALLINT:
			return getInt(parameterName);
		case Types.TINYINT:
			return getInt(parameterName);
		case Types.VARCHAR:
			return getString(parameterName);
		default:
			return getString(parameterName);
		}
	}

	@Override
	protected int getCursorMode() {
		return 4;
	}

	/**
	 * Logs first, then removes any earlier value at this index through the base class's
	 * removeParameter, so an index is never bound twice; the new entry is named by the index as
	 * text. boundNames is left unchanged.
	 */
	private void addBinding(int index, Object value, int sqlType) {
		logParameterSet(index, value, sqlType);
		// Remove any previous value for the same parameter
		removeParameter(index);
		ParamValue pv = new ParamValue("" + index, sqlType, value);
		statement.getParamValues().add(pv);
	}

	/**
	 * Same flow as addBinding, except that the old entry is found by name through removeBinding,
	 * which also records the name.
	 */
	private void addNamedBinding(String name, Object value, int sqlType) {
		super.logParameterSet(name, value, sqlType);
		removeBinding(name);
		ParamValue pv = new ParamValue(name, sqlType, value);
		statement.getParamValues().add(pv);
	}

	/**
	 * Maps the index to its metadata name and appends the OUT placeholder under that name.
	 */
	private void toSqlType(int index) throws SQLException {
		String name = lookupParameterName(index);
		addNamedOutParameter(name);
	}

	/**
	 * The earlier binding is removed by index, not through removeBinding, so the name is not added
	 * to boundNames. The placeholder is logged as Types.NULL but stored as VARCHAR with a null
	 * value.
	 */
	private void addNamedOutParameter(String name) throws SQLException {
        super.logParameterSet(name, null, Types.NULL);
        removeParameter(findParameterIndex(name));
		ParamValue pv = new ParamValue(name, Types.VARCHAR, 1, null);
		statement.getParamValues().add(pv);
	}

	/**
	 * Matching is case-insensitive through upper-casing. Example: setInt("Qty", 1) appends an
	 * entry and records "QTY"; a later setInt("QTY", 2) finds "QTY" in the set, removes the entry
	 * named "Qty" and appends the new one. The name is recorded even when nothing was removed.
	 */
	private void removeBinding(String name) {
		String name2 = name.toUpperCase();
		if (boundNames.contains(name2)) {
			for (int i = 0; i < statement.getParamValues().size(); i++) {
				if (statement.getParamValues().get(i).getName().toUpperCase().equals(name2)) {
					statement.getParamValues().remove(i);
					// Assume there is only one binding
					break;
				}
			}
		}
		boundNames.add(name2);
	}

	/**
	 * The finally block sets resultSet3 to null even if close throws, so a failed close never
	 * leaves a stale result set readable.
	 */
	private void firstBatchSize() throws SQLException {
		try {
			if (resultSet3 != null)
				resultSet3.close();
		} finally {
			resultSet3 = null;
		}
	}

	/**
	 * Resolves the name case-insensitively to an index, then applies the index-based OUT check.
	 */
	private void checkOutParameterByName(String parameterName) throws SQLException {
		checkOutParameter(findParameterIndex(parameterName));
	}

	/**
	 * Only validates: the index must be in range and the metadata must
	 * report OUT mode, otherwise a DataException is thrown.
	 */
	private void checkOutParameter(int parameterIndex) throws SQLException {
		// The mode comes from the procedure's metadata, not from registerOutParameter, so
		// registration cannot turn an IN parameter into an OUT one.
		checkParameterIndex(parameterIndex);
		int parameterMode = getParameterMetaData().getParameterMode(parameterIndex);
		if (parameterMode != ParameterMetaData.parameterModeOut)
			throw new DataException(
					Messages2.format("Parameter at index [{0}] is not an output parameter.", parameterIndex));
	}

	/**
	 * Range validation is delegated to the metadata. Calling getParameterMetaData here also builds
	 * the cache on first use.
	 */
	private void checkParameterIndex(int i) throws SQLException {
		CallableParameterMetaData pmeta = (CallableParameterMetaData) this.getParameterMetaData();
		pmeta.checkParamIndex(i);
	}

	/**
	 * Linear scan over indexes 1 to getParameterCount, comparing lower-cased names; the first
	 * match wins. Example: with parameters "ID" and "Total", the name "TOTAL" returns 2. When
	 * nothing matches, the error message shows the lower-cased name.
	 */
	private int findParameterIndex(String name) throws SQLException {
		CallableParameterMetaData pmeta = (CallableParameterMetaData) this.getParameterMetaData();
		String name2 = name.toLowerCase();
		int parameterCount = pmeta.getParameterCount();
		for (int i = 1; i <= parameterCount; i++) {
			if (pmeta.getParameterName(i).toLowerCase().equals(name2)) {
				return i;
			}
		}
		throw new DataException(Messages2.format("No parameter named [{0}] was found.", name2));
	}

	/**
	 * The index is checked before the metadata is asked for the name, so an out-of-range index
	 * fails with the metadata's own error.
	 */
	private String lookupParameterName(int parameterIndex) throws SQLException {
		checkParameterIndex(parameterIndex);
		return ((CallableParameterMetaData) getParameterMetaData()).getParameterName(parameterIndex);
	}

	/**
	 * Fetch the output results for the Stored Procedure into a result set
	 * from which the out parameter values are read.
	 */
	private void fetchResultSet() throws SQLException {
		// When the execution produced no result, resultSet3 keeps whatever it held before this
		// call.
		final QueryResult rset = this.getResult();
		if (rset != null) {
			try {
				StatementFactory2 classFactory = connection.createClassFactory();
				// An AbstractResultSet is copied and wrapped, then advanced to its first row so
				// that getters can read OUT values immediately; if there is no row, it is closed
				// and set to null.
				if (rset instanceof AbstractResultSet) {
					AbstractResultSet brs = (AbstractResultSet) rset;
					resultSet3 = classFactory.createResultSet(brs.copy(), connection);
					if (!resultSet3.next()) {
						firstBatchSize();
					}
				} else if (rset instanceof ParameterSource) {
					// Results that act as a ParameterSource are wrapped by the factory without
					// calling next. Any other result type leaves resultSet3 unchanged.
					resultSet3 = classFactory.createSPResultSet(rset, connection);
				}
			} catch (Exception e) {
				throw new DataException(ServiceException.messageOf(e));
			}
		}
	}
}
