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
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashSet;

/**
 * A prepared statement that stores its parameter values in memory and remembers every index that
 * has been set.
 */
public abstract class BasePreparedStatement extends AbstractStatement2 {

	private ParameterMetaData parameterMetaData = null;
	/**
	 * Holds every parameter index set so far, so that an index set twice replaces the earlier
	 * value and can be range-checked at execution time.
	 */
	private HashSet<Integer> parameterIndexes = new HashSet<Integer>();

	/**
	 * <p>Initializes a new instance of the <strong>BasePreparedStatement</strong> class and uses the {@code query} argument as a basis
	 * for prepared query/sql and the {@code conn} class as a basis for the connection to the database server.</p>
	 * <p>The new statement is assumed as {@code PREPARED} statement and will be prepared for processing.
	 * 
	 * @param query The query/sql for future processing.
	 * @param conn The connection class used for making a connection to the database.
	 * @throws SQLException 
	 */
	public BasePreparedStatement(String query, BaseConnection conn) throws SQLException {
		// The query is prepared and logged in the constructor, so a bad query fails when the
		// statement is created rather than when it is executed.
		super(conn);
		this.statement = prepare(query);
		this.firstBatchSize();
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#addBatch()
	 */
	public void addBatch() throws SQLException {
		try {
			// Adds the current query together with its present parameter list to the current
			// batch.
			this.batches.currentGroup().add(statement.getQuery(), statement.getParameters());
		} catch (Exception ex) {
			throw new DataException(ServiceException.messageOf(ex));
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#clearParameters()
	 */
	@Override
	public void clearParameters() throws SQLException {
		super.clearParameters();
		// The parameter values and the remembered indexes are cleared together. If only one were
		// cleared, removeParameter and closeStatement would work from stale data.
		statement.getParameters().clear();
		parameterIndexes.clear();
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#execute()
	 */
	public boolean execute() throws SQLException {
		String managedQuery1 = statement.getQuery().getSql();
		logStatement("Execute Prepared Statement: [" + managedQuery1 + "]");
		try {
			// Before running, every index that has been set is checked against the number of
			// parameters.
			closeStatement();
			return doExecute();
		} catch (Exception ex) {
			// Unlike the other execute paths, this one uses the raw exception message.
			throw new DataException(ex.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#executeQuery()
	 */
	public ResultSet executeQuery() throws SQLException {
		String managedQuery1 = statement.getQuery().getSql();
		logStatement("Execute Prepared Query: [" + managedQuery1 + "]");
		try {
			closeStatement();
			return doQuery();
		} catch (Exception ex) {
			throw new DataException(ServiceException.messageOf(ex));
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#executeUpdate()
	 */
	public int executeUpdate() throws SQLException {
		String managedQuery1 = statement.getQuery().getSql();
		logStatement("Execute Prepared Update: [" + managedQuery1 + "]");
		try {
			closeStatement();
			checkUpdate();
			return doUpdate();
		} catch (Exception ex) {
			throw new DataException(ServiceException.messageOf(ex));
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#getMetaData()
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		// An existing result set supplies the metadata directly. Otherwise the metadata from
		// preparation is tried, and after that a probe query.
		ResultSet active = getResultSet();
		if (active != null) {
			return active.getMetaData();
		}
		firstBatchSize();
		ResultSet metaResult;
		if ((statement.preparedHandle != null) && (statement.preparedHandle.hasMetadata())) {
			metaResult = wrapResult(statement.preparedHandle.getMetadata());
			if (metaResult != null) {
				return metaResult.getMetaData();
			}
		}
		SqlStatement executableQuery = statement.query;
		if (executableQuery.getSelect() != null) {
			// A clone of the select with the always-false condition 1 = 0 added returns column
			// metadata without any rows. The 2-second timeout limits how long this probe can take.
			SqlStatement dummyQuery = (SqlStatement) executableQuery.clone();
			BinaryExpression2 expr = new BinaryExpression2(new ResourceBinding(new ColumnValue(DataType2.NUMBER, "1")), ComparisonOperator.EQUAL, new ResourceBinding(new ColumnValue(DataType2.NUMBER, "0")));
			dummyQuery.getSelect().addCondition(expr);
			BaseStatement executable = null;
			try {
				executable = new StatementFactory().createStatementFor(session, dummyQuery);
				executable.setTimeoutSeconds(2);
				return wrapResult(executable.execute((ParameterList) null)).getMetaData();
			} catch (Exception ex) {
				throw new DataException(ServiceException.messageOf(ex));
			} finally {
				if (executable != null) {
					try {
						// Close errors are ignored so that they do not hide the result or the
						// original exception.
						executable.close();
					} catch (Exception t) {
					}
				}
			}

		}

		// A statement that is not a select and has no prepared metadata yields null.
		return null;

	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#getParameterMetaData()
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		if (parameterMetaData == null) {
			// The parameter count is the number of distinct indexes set when this is first called.
			// The object is created once and reused after that.
			parameterMetaData = connection.createClassFactory().createPreparedParameterMetaData(parameterIndexes.size());
		}
		return parameterMetaData;
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#isClosed()
	 */
	@Override
	public boolean isClosed() throws SQLException {
		RedisConnection2 c = connection == null ? null : connection.dataConnection;
		// A statement with no connection or backend counts as closed. Otherwise the result follows
		// the backend's connection state.
		return c != null ? !c.isConnected() : true;
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#isPoolable()
	 */
	@Override
	public boolean isPoolable() throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#isWrapperFor(java.lang.Class)
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setArray(int, java.sql.Array)
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new DataException(Messages2.text("Array type parameters are not currently supported"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream, int)
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new DataException(Messages2.text("ASCII stream parameters are not currently supported"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream)
	 */
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream, long)
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBigDecimal(int, java.math.BigDecimal)
	 */
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.DECIMAL);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream)
	 */
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.LONGVARBINARY);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, long)
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, int)
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new DataException(Messages2.text("Binary stream parameters are not currently supported"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream, long)
	 */
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBlob(int, java.sql.Blob)
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw new DataException(Messages2.text("Blob type parameters are not currently supported"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream)
	 */
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBoolean(int, boolean)
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.BOOLEAN);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setByte(int, byte)
	 */
	public void setByte(int parameterIndex, byte x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.TINYINT);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBytes(int, byte[])
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.VARBINARY);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader)
	 */
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader, int)
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		throw new DataException(Messages2.text("Character stream parameters are not currently supported"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader, long)
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setClob(int, java.io.Reader)
	 */
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setClob(int, java.sql.Clob)
	 */
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw new DataException(Messages2.text("Clob type parameters are not currently supported"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setClob(int, java.io.Reader, long)
	 */
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setDate(int, java.sql.Date, java.util.Calendar)
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		if ((cal != null) && (x != null)) {
			// The calendar adjustment is applied only when both the date and the calendar are
			// present.
			x = Context3.toSqlDate(x, cal);
		}
		setDate(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setDate(int, java.sql.Date)
	 */
	public void setDate(int parameterIndex, Date x) throws SQLException {
		// A non-null date is wrapped in a Context3. A null date is stored as is, with the DATE
		// type.
		setParameterValue(parameterIndex, x == null ? x : new Context3(x), Types.DATE);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setDouble(int, double)
	 */
	public void setDouble(int parameterIndex, double x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.DOUBLE);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setFloat(int, float)
	 */
	public void setFloat(int parameterIndex, float x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.FLOAT);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setInt(int, int)
	 */
	public void setInt(int parameterIndex, int x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.INTEGER);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setLong(int, long)
	 */
	public void setLong(int parameterIndex, long x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.BIGINT);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader)
	 */
	public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader, long)
	 */
	public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.sql.NClob)
	 */
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader)
	 */
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader, long)
	 */
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNString(int, java.lang.String)
	 */
	public void setNString(int parameterIndex, String x) throws SQLException {
		setString(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNull(int, int, java.lang.String)
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		setNull(parameterIndex, sqlType);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNull(int, int)
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		setParameterValue(parameterIndex, null, sqlType);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int, int)
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// The target type and scale are ignored. The SQL type is inferred from the value's class
		// instead.
		setObject(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object)
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// A null value is typed as NULL. Any other value is typed from the SQL type code mapped
		// from its Java class.
		setParameterValue(parameterIndex, x, x == null ? Types.NULL : SchemaMetadata.getSqlTypeCode(TypeResolver.resolve(x.getClass())));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int)
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		setObject(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setPoolable(boolean)
	 */
	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setRef(int, java.sql.Ref)
	 */
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new DataException(Messages2.text("Ref type parameters are not currently supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setRowId(int, java.sql.RowId)
	 */
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setShort(int, short)
	 */
	public void setShort(int parameterIndex, short x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.SMALLINT);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setSQLXML(int, java.sql.SQLXML)
	 */
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setString(int, java.lang.String)
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		setParameterValue(parameterIndex, x, Types.VARCHAR);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setTime(int, java.sql.Time)
	 */
	public void setTime(int parameterIndex, Time x) throws SQLException {
		setParameterValue(parameterIndex, x == null ? x : new Context3(x), Types.TIME);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setTime(int, java.sql.Time, java.util.Calendar)
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		if (x != null && cal != null) {
			// The calendar adjustment is applied only when both the time and the calendar are
			// present; the caller's Time is not changed.
			x = new Time(Context3.toSqlTimestamp(new Timestamp(x.getTime()), cal).getTime());
		}
		setTime(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp, java.util.Calendar)
	 */
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		if (x != null && cal != null) {
			x = Context3.toSqlTimestamp(x, cal);
		}
		setTimestamp(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp)
	 */
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		setParameterValue(parameterIndex, x == null ? x : new Context3(x), Types.TIMESTAMP);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setUnicodeStream(int, java.io.InputStream, int)
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new DataException(Messages2.text("Unicode stream parameters are not currently supported"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setURL(int, java.net.URL)
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException {
		// A URL is stored as a VARCHAR parameter.
		setParameterValue(parameterIndex, x, Types.VARCHAR);
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new DataException(Messages2.text("Feature is not supported."));
	}

	/**
	 * @return {@code TRUE} when the statement flags equal 4.
	 */
	protected boolean clearResult() {
		// Returns true when the statement flags equal 4.
		return statement.getFlags() == 4;
	}

	/**
	 * Checks that every parameter index set so far lies between 1 and the
	 * number of parameters of the query.
	 * @throws SQLException It throws the {@linkplain SQLException} exception when
	 * an index is out of range.
	 */
	protected void closeStatement() throws SQLException {
		// Valid indexes run from 1 through the number of stored parameters. For example, with 3
		// stored, index 4 is rejected.
		int upper = statement.getParameters().size();
		for (Integer i : parameterIndexes) {
			if ((i > 0) && (i <= upper)) {
				continue;
			}
			throw new DataException(Messages2.format("Invalid parameter index: {0}. Index must be greater than 0 and no more than the number of parameters specified in the query.", i));
		}
	}

	/**
	 * <p>Operates to set the parameter to the given value type.</p>
	 * <p>This method sets the parameter data directly to the statement parameters in memory.</p>
	 * @see ParamValue
	 * 
	 * @param parameterIndex The target parameter to set.
	 * @param value The value to set internally.
	 * @param targetType The target data type as SQL type code.
	 */
	protected void setParameterValue(int parameterIndex, Object value, int targetType) {
		Object memValue = value;
		logParameterSet(parameterIndex, memValue, targetType);
		// Any earlier value for this index is removed first, so setting the same index twice
		// leaves only the newer value.
		removeParameter(parameterIndex);
		// Any java.util.Date, including its SQL subclasses, is wrapped so that all date values
		// reach the statement in one form.
		if (memValue instanceof java.util.Date) {
			memValue = new Context3((java.util.Date) memValue);
		}
		// Parameters are named by the decimal string of their index, and removeParameter matches
		// on that name.
		ParamValue parameter = new ParamValue("" + parameterIndex, memValue);
		parameter.setFormats(ClassCache.instance.getStrings(ConfigKey.PreferredDateFormats, new String[0]));
		parameter.setSize(toSqlType(targetType));
		statement.getParameters().add(parameter);
	}

	/**
	 * <p>Operates to log the parameter set for the statement object.</p>
	 * @param parameterIndex The target parameter to set.
	 * @param value The value to set internally.
	 * @param targetType The target data type as SQL type code.
	 */
	protected void logParameterSet(Object parameterIndex, Object value, int targetType) {
		String targetName = "Unspecified";
		// Logs only when a log file is configured and verbosity is at least 5. A type code without
		// a name is logged as "Unspecified".
		if ((session.getLogFile().length() > 0) && (session.getVerbosity() >= 5)) {
			try {
				targetName = SchemaMetadata.sqlTypeName(targetType);
			} catch (Exception ex) {
			}
			String message = "Set Parameter: [Classname: " + targetName + " Name: " + parameterIndex + " Value: " + (value == null ? "NULL" : value.toString()) + "]";
			session.log(message, session.getVerbosity());
		}
	}

	/**
	 * <p>Operates to remove/verify the parameter for the statement object from the memory.</p>
	 * @param parameterIndex The target parameter to check/remove from the memory.
	 */
	protected void removeParameter(int parameterIndex) {
		if (parameterIndexes.contains(parameterIndex)) {
			for (int i = 0; i < statement.getParameters().size(); i++) {
				if (statement.getParameters().get(i).getName().equals("" + parameterIndex)) {
					statement.getParameters().remove(i);
					break;
				}
			}
		}
		// The index is recorded even on the first set, and the parameter count at execution time
		// depends on these entries.
		parameterIndexes.add(parameterIndex);
	}

	/**
	 * <p>Operates to convert a specified SQL type to a portable value type.
	 * @param sqlTypeCode The target code for the SQL type.
	 * @return A value for a portable type.
	 */
	private int toSqlType(int sqlTypeCode) {
		// Collapses related types into one representative. For example, NCHAR becomes VARCHAR,
		// REAL becomes DOUBLE, NUMERIC becomes DECIMAL, and LONGVARBINARY becomes BINARY.
		int portableType = sqlTypeCode;
		if ((portableType == java.sql.Types.CHAR)
		|| (portableType == java.sql.Types.LONGVARCHAR)
		|| (portableType == java.sql.Types.NCHAR)
		|| (portableType == java.sql.Types.NVARCHAR)
		|| (portableType == java.sql.Types.LONGNVARCHAR)) {
			portableType = java.sql.Types.VARCHAR;
		} else if (portableType == java.sql.Types.REAL) {
			portableType = java.sql.Types.DOUBLE;
		} else if (portableType == java.sql.Types.NUMERIC) {
			portableType = java.sql.Types.DECIMAL;
		} else if ((portableType == java.sql.Types.VARBINARY) || (portableType == java.sql.Types.LONGVARBINARY)) {
			portableType = java.sql.Types.BINARY;
		}
		return portableType;
	}

	/**
	 * <p>Validates a parameter index against the parameter metadata.</p>
	 * @param parameterIndex The parameter index to check.
	 * @throws SQLException It throws potential exceptions to the failed parameter check.
	 */
	@SuppressWarnings("unused")
	private void clearParameterType(int parameterIndex) throws SQLException {
		ParameterMetaDataBase p = (ParameterMetaDataBase) getParameterMetaData();
		p.checkParameterIndex(parameterIndex);
	}

	/**
	 * <p>Logs and prepares the statement.</p>
	 * @throws SQLException 
	 */
	private void firstBatchSize() throws SQLException {
		// The query text is read before the null check below, so a null statement fails on this
		// line instead.
		String managedQuery1 = statement.getQuery().getSql();
		logStatement("Prepare: [" + managedQuery1 + "]");
		try {
			if (statement == null) {
				throw Messages2.error("ExecutionException", "Invalid query [{0}].", new Object[] { "" });
			}
			try {
				statement.prepare();
			} catch (Exception ex) {
				throw new DataException(ServiceException.messageOf(ex));
			}
		} catch (Exception ex) {
			throw new DataException(ServiceException.messageOf(ex));
		}
	}

}
