package GardeZa;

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
import java.util.Iterator;

/**
 * Parameters are stored by index name; parameterIndexes records each index set so that
 * out-of-range ones are rejected at execute time.
 */
public abstract class AbstractPreparedStatement extends AbstractJdbcStatement
{
	private ParameterMetaData parameterMetaData = null;
	// Set of seen parameter indexes used to validate indexes.
	private HashSet<Integer> parameterIndexes = new HashSet<Integer>();
	
	/**
	 * Constructor for AbstractPreparedStatement.
	 * @param sql
	 * @param connection
	 */
	public AbstractPreparedStatement(String sql, BaseConnection connection) throws SQLException
	{
		super(connection);
		String supersql = sql;
		
		// The query is prepared right away, so syntax errors surface when the statement is
		// created.
		statement = prepareStatement(supersql);
		
		getFirstGroupSize();
	}

	public void addBatch() throws SQLException
	{
		try {
			// The batch stores the parameter list itself; later setter calls change what is queued
			// unless the list is copied elsewhere.
			batchQueue.getOpenGroup().add(statement.getQuery(), 
					statement.getParameters());
		} catch (Exception e) {
			throw new SQLSyntaxException(ErrorUtil.describe(e));
		}
	}

	@Override
	public void clearParameters() throws SQLException
	{
		super.clearParameters();
		statement.getParameters().clear();
		// Both the stored parameters and the seen-index set are cleared so they stay in step.
		parameterIndexes.clear();
	}

	public boolean execute() throws SQLException
	{
		String q = statement.getQuery().getText();
		logStatement("Execute Prepared Statement: [" + q + "]");
		try {
			// Index validation runs before each execute so a bad index fails before any query
			// work.
			closeStatement();
			return executeInternal();
		} catch (Exception e) {
			// Unlike the other execute methods, this one keeps only the exception message, not
			// ErrorUtil's description.
			throw new SQLSyntaxException(e.getMessage());
		}
	}

	public ResultSet executeQuery() throws SQLException
	{
		String q = statement.getQuery().getText();
		logStatement("Execute Prepared Query: [" + q + "]");
		try {
			closeStatement();
			return executeQueryInternal();
		}
		catch (Exception e) {
			throw new SQLSyntaxException(ErrorUtil.describe(e));
		}
	}

	public int executeUpdate() throws SQLException
	{
		String q = statement.getQuery().getText();
		logStatement("Execute Prepared Update: [" + q + "]");
		try {
			closeStatement();
			// Runs after index validation, so a bad index is reported before a wrong statement
			// type.
			checkUpdateType();
			return executeUpdateInternal();
		} catch (Exception e) {
			throw new SQLSyntaxException(ErrorUtil.describe(e));
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
	    // An existing result set is used first; otherwise metadata is obtained without running the
	    // full query.
	    ResultSet r = getResultSet();
		if (r != null)
			return r.getMetaData();
		else
		{
			getFirstGroupSize();
			if (statement.preparedQuery != null && statement.preparedQuery.isValid()) {
			    ResultSet rs = wrapResultSet(statement.preparedQuery.getResult());
			    if (rs != null) return rs.getMetaData();
			}
			
			{
				SqlText context = statement.query2;
				// Without a SELECT, and without a valid prepared query, no metadata is
				// returned and the method ends with null.
				if (context.getSelect() != null){
					// The condition is added to a clone so the statement's own query is not
					// changed.
					SqlText c2 = (SqlText) context.clone();
					// Append an always-false condition so only the columns are fetched
					ComparisonExpression expr1 = new ComparisonExpression(new CellReference(new TypedValue(DataType.NUMBER,"1")), CompareOperator.EQUAL, new CellReference(new TypedValue(DataType.NUMBER, "0")));
					c2.getSelect().addFilter(expr1);
					AbstractDataStatement ss = null;
					try 
					{
						StatementFactory3 cf= new StatementFactory3();
						ss = cf.createStatementFor(session, c2);
						// Mode 2 is passed through as given; its meaning belongs to the statement
						// class.
						ss.setMode(2);
						// Only the columns are fetched, so a parameter not set yet counts as null.
						ExecutionContext params = new ExecutionContext();
						if (statement.getParameters() != null)
							params.addAll(statement.getParameters());
						for (CellReference marker : c2.getSelect().getParameters())
							params.add(new ParameterDeclaration(marker.getName(), null));
						return wrapResultSet(ss.execute(params)).getMetaData();
					} 
					catch (Exception e) {
						throw new SQLSyntaxException(ErrorUtil.describe(e));
					}
					finally {
					  // Close errors are ignored so they cannot hide the metadata result or the
					  // original exception.
					  if (ss != null) try { ss.close(); } catch (Exception ei) {}
					}
				}
			}
		}
		return null;
	}

	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		if (this.parameterMetaData == null)
			this.parameterMetaData = this.connection.createClassFactory().createPreparedParameterMetaData(parameterIndexes.size());
		return this.parameterMetaData;
	}
	
	@Override
	public boolean isClosed() throws SQLException
	{
		AbstractCsvConnection dc = (this.connection == null) ? null : connection.dataConnection;
		// With no connection or data connection the statement reports itself closed.
		if (dc != null) return !dc.isOpen();
		return true;
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	@Override
	public boolean isPoolable() throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method is not currently supported and throws an SQLSyntaxException.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method is not currently supported and throws an SQLSyntaxException.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("Array type parameters are not currently supported"));
	}

	/**
	 * This method is not currently supported and throws an SQLSyntaxException.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("ASCII stream parameters are not currently supported"));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException
	{
		setParameter(parameterIndex, x, Types.DECIMAL);
	}

	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException
	{
		setParameter(parameterIndex, x, Types.LONGVARBINARY);
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method is not currently supported and throws an SQLSyntaxException.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("Binary stream parameters are not currently supported"));
	}

	/**
	 * This method throws an SQLSyntaxException.Feature is not supported.
	 */
	public void setBlob(int parameterIndex, InputStream iStream, long length) 
	        throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method is not currently supported and throws an SQLSyntaxException.
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("Blob type parameters are not currently supported"));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setBlob(int parameterIndex, InputStream iStream)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		setParameter(parameterIndex, Boolean.valueOf(x), Types.BOOLEAN);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		setParameter(parameterIndex, Byte.valueOf(x), Types.TINYINT);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		setParameter(parameterIndex, x, Types.VARBINARY);
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method is not currently supported and throws an SQLSyntaxException.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("Character stream parameters are not currently supported"));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setClob(int parameterIndex, Reader reader) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method is not currently supported and throws an SQLSyntaxException.
	 */
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("Clob type parameters are not currently supported"));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException
	{
		// Both branches give x; the calendar is applied only when both it and x are non-null.
		Date ty = (x == null) ? x : x;
		if (cal != null && x != null) {
		    ty = DateValue2.toSqlDate(x, cal);   
		}
		setDate(parameterIndex, ty);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		// Wrapped in DateValue2 so the stored value has the driver's own date type; null passes
		// through as a null parameter.
		Object ty = (x == null) ? x : new DateValue2(x);
		setParameter(parameterIndex, ty, Types.DATE);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		setParameter(parameterIndex, Double.valueOf(x), Types.DOUBLE);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		setParameter(parameterIndex, Float.valueOf(x), Types.FLOAT);
	}

	public void setInt(int parameterIndex, int x) throws SQLException
	{
		setParameter(parameterIndex, Integer.valueOf(x), Types.INTEGER);
	}

	public void setLong(int parameterIndex, long x) throws SQLException
	{
		setParameter(parameterIndex, Long.valueOf(x), Types.BIGINT);
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method is not currently supported and throws an SQLSyntaxException.
	 */
	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setNClob(int parameterIndex, Reader reader) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	public void setNString(int parameterIndex, String x) throws SQLException
	{
		setString(parameterIndex, x);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException
	{
		setNull(parameterIndex, sqlType);
	}

	/**
	 * This method sets a NULL value for the parameter with index <code>parameterIndex</code>
	 * and type <code>sqlType</code>.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		setParameter(parameterIndex, null, sqlType);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException
	{
		// The target type and scale are ignored; the type is always inferred from the value's
		// class.
		setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		// A null value is stored with type 0, not with any declared type.
		int type = (x == null) ? 0 : NameNormalizer.toSqlType(TypeCodes.forClass(x.getClass()));
		setParameter(parameterIndex, x, type);
		
	}

	public void setObject(int parameterIndex, Object targetObject,
			int targetSqlType) throws SQLException
	{
		setObject(parameterIndex, targetObject);
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	@Override
	public void setPoolable(boolean poolable) throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Ref type parameters are not currently supported."));
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}

	public void setShort(int parameterIndex, short x) throws SQLException
	{
		setParameter(parameterIndex, Short.valueOf(x), Types.SMALLINT);
	}

	/**
	 * This method throws an SQLSyntaxException.
	 */
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}
	
	public void setString(int parameterIndex, String x) throws SQLException
	{
		setParameter(parameterIndex, x, Types.VARCHAR);
	}

	/**
	 * This method sets the parameter at <code>parameterIndex</code> to a <code>Time</code>.
	 * @param parameterIndex - Index of the parameter.
	 * @param x - <code>Time</code> value of the parameter.
	 */
	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		Object time=(x==null) ? x : new DateValue2(x);
		setParameter(parameterIndex, time, Types.TIME);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException
	{
		Calendar c = cal;
		Time time = x;
		// The calendar is applied only when both it and x are non-null; the caller's Time object
		// is not changed.
		if (c != null && x != null)
			time = new Time(DateValue2.toSqlTimestamp(new Timestamp(x.getTime()), c).getTime());
		setTime(parameterIndex, time);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException
	{
		Timestamp ty = (x == null) ? x : x;
		if (cal != null && x != null) {
		    ty = DateValue2.toSqlTimestamp(x, cal);   
		}
		setTimestamp(parameterIndex, ty);
	}

	/**
	 * This method sets the parameter at <code>parameterIndex</code> to a <code>Timestamp</code>.
	 * @param parameterIndex - Index of the parameter.
	 * @param x - <code>Timestamp</code> value of the parameter.
	 */
	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException
	{
		// Same wrapping as setDate; null stays null.
		Object ty=(x==null) ? x : new DateValue2(x);
		setParameter(parameterIndex, ty, Types.TIMESTAMP);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException
	{
		throw new SQLSyntaxException(ErrorFactory2.localize("Unicode stream parameters are not currently supported"));
	}

	/**
	 * This method sets the parameter at <code>parameterIndex</code> to a <code>URL</code>.
	 * @param parameterIndex - Index of the parameter.
	 * @param x - URL
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		// The URL object is stored as is and typed as text.
		setParameter(parameterIndex, x, Types.VARCHAR);
	}

	/**
	 * Throws an SQLSyntaxException.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
	    throw new SQLSyntaxException(ErrorFactory2.localize("Feature is not supported."));
	}
	
	protected boolean clearResults()
	{
		// Type 4 is passed through as given; its meaning belongs to the statement class.
		return statement.getStatementType() == 4;
	}

	// Checks that every parameter index set so far is within the query's parameters.
	protected void closeStatement() throws SQLException
	{
		// Valid indexes are 1 to the number of stored parameters, e.g. with 3 stored, index 4 or 0
		// fails.
		int maxIndex = statement.getParameters().size();
		Integer i = 0;
		for (Iterator<Integer> it = parameterIndexes.iterator(); it.hasNext();) {
			i = it.next();
			if (i.intValue() <= 0 || i.intValue() > maxIndex)
				throw new SQLSyntaxException(ErrorFactory2.format("Invalid parameter index: {0}. Index must be greater than 0 and no more than the number of parameters specified in the query.",
						i));
		}
	}

	/**
	 * This method logs a parameter with name <code>name</code> and value <code>value</code>.
	 * @param name - Name of parameter.
	 * @param value - Value of parameter.
	 * @param type - SQLType of parameter.  Use <code>Types</code> constant
	 */
	protected void logParameter(Object name, Object value, int type)
	{
	    // Logs only when a log target is set and the level is at least 5, so the string building
	    // costs nothing otherwise.
	    if (session.getLogTarget().length() > 0 && session.getLogLevel() >= 5){
            String cls_name = "";
            
            try {
                cls_name =  NameNormalizer.sqlTypeName(type);
            }
            catch (Exception e) {
                cls_name = "Unspecified";
            }
            String s = "Set Parameter: [Classname: " + cls_name + " Name: " + name + " Value: " + ((value == null)? "NULL" : value.toString()) + "]";
            session.log(s, session.getLogLevel());
        }
	}

	/**
	 * This is a convenience method for setting a parameter.
	 * @param parameterIndex Index of parameter to set
	 * @param value Value of parameter to set
	 * @param sqlType SQLType of parameter to set
	 */
	protected void setParameter(int parameterIndex, Object value, int sqlType)
	{
		logParameter(parameterIndex, value, sqlType);
		
		// Drops any earlier value for the same index, so setting a parameter twice keeps only the
		// last value.
		removeParameter(parameterIndex);
		
		Object v = value;
		// Any java.util.Date, including subclasses that are not yet wrapped, is converted to
		// DateValue2.
		if (value instanceof java.util.Date)
			v = new DateValue2((java.util.Date)value);
		
		ParameterDeclaration pda = new ParameterDeclaration("" + parameterIndex, v);
		// Preferred date formats are read from the global config on every set.
		pda.setDateFormats(GlobalDefaults.instance.getStrings(ConnectionProperty.PreferredDateFormats, new String[0]));
		pda.setSqlType(toSqlType(sqlType));
		statement.getParameters().add(pda);
	}

	/**
	 * This method removes a parameter marked by <code>i</code>, or marks a parameter as being seen.
	 * @param i Index of a parameter.
	 */
	protected void removeParameter(int i)
	{
		if (parameterIndexes.contains(Integer.valueOf(i))){
			for (int k = 0; k < statement.getParameters().size(); k++) {
				// Parameters are matched by their decimal index name, e.g. "2"; only the first
				// match is removed.
				if (statement.getParameters().get(k).getName().equals("" + i)) {
					statement.getParameters().remove(k);
					break;
				}
			}
				
		}
		parameterIndexes.add(Integer.valueOf(i));
	}

	private int toSqlType(int sqlType) 
	{
		int ret = sqlType;
		
		// Character and numeric variants are folded to one type each, e.g. NVARCHAR to VARCHAR and
		// REAL to DOUBLE.
		if (sqlType == Types.LONGVARCHAR || sqlType == Types.NCHAR || sqlType == Types.NVARCHAR 
				|| sqlType == Types.LONGNVARCHAR || sqlType == Types.CHAR) {
			ret = Types.VARCHAR;
		} else if (sqlType == Types.REAL) { 
			ret = Types.DOUBLE;
		} else if (sqlType == Types.NUMERIC) { 
			ret = Types.DECIMAL;
		} else if (sqlType == -3 || sqlType == -4) {
			ret = Types.BINARY;
		}
		
		return ret;
	}
	
	private void markParameterType(int parameterIndex) throws SQLException
	{
		ParameterMetaDataBase2 pmd = (ParameterMetaDataBase2) getParameterMetaData();
		pmd.checkParameterIndex(parameterIndex);
	}
	
	private void getFirstGroupSize() throws SQLException
	{
		// The query text is read before the null check below, so a null statement fails on this
		// line instead.
		String q = statement.getQuery().getText();
		logStatement("Prepare: [" + q + "]");
		try {
			if (statement == null) throw ErrorFactory2.createException("ExecutionException", "Invalid query [{0}].", new Object[] { "" });
          // Every prepare error is rethrown as an SQLSyntaxException with the described cause.
          try { statement.prepare(); } catch (Exception e) { throw new SQLSyntaxException(ErrorUtil.describe(e)); }
		}
		catch (Exception e)
		{
			throw new SQLSyntaxException(ErrorUtil.describe(e));
		}
	}

}
