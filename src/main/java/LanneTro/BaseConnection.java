package LanneTro;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * An implementation of java.sql.Connection.
 */
public abstract class BaseConnection {
	/**
	 * The interface to the connected database.
	 */
	protected RedisConnection2 dataConnection;

	private int transactionIsolation;
	private Properties clientProperties;
	private String url;

	/**
	 * Create a connection to the data source.
	 * 
	 * @param conn
	 *            the connection.
	 */
	public BaseConnection(RedisConnection2 conn) {
		clientProperties = new Properties();
		transactionIsolation = java.sql.Connection.TRANSACTION_NONE;
		dataConnection = conn;
	}

	/**
	 * Set the SQL Driver.
	 * 
	 * @param validator
	 *            the driver parser.
	 * @param p
	 *            properties related to the driver.
	 */
	public void setDriver(PropertyValidator validator, Properties p) {

	}

	/**
	 * Clear the warnings for this connection.
	 * 
	 */
	public void clearWarnings() throws SQLException {
		// NOP as we never store warnings.
	}

	/**
	 * Close the connection to the database.
	 * 
	 */
	public void close() throws SQLException {
		try {
			dataConnection.close();
		} catch (Exception ce) {
			// Only the message is kept in the rethrown exception; the cause is dropped.
			throw new DataException(ce.getMessage());
		}
	}

	/**
	 * Make current changes permanent.
	 * 
	 */
	public void commit() throws SQLException {
		// With transaction support off in configuration, commit does nothing and raises no error.
		if (ClassCache.c.getBoolean(ConfigKey.SupportTransaction, false)) {
			try {
				dataConnection.commit();
			} catch (Exception ce) {
				throw new DataException(ce.getMessage());
			}
		}
	}

	/**
	 * @return the dataConnection
	 */
	public RedisConnection2 getDataConnection() {
		return dataConnection;
	}

	/**
	 * Create an array of the given type.
	 * 
	 * @param typeName
	 *            the element SQL type name.
	 * @param elements
	 *            the array elements.
	 * @return the array.
	 */
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Create a Blob.
	 * 
	 * @return a blob.
	 */
	public Blob createBlob() throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Create a Clob.
	 * 
	 * @return a clob.
	 */
	public Clob createClob() throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Create an SQLXML element.
	 * 
	 * @return an SQLXML.
	 */
	public SQLXML createSQLXML() throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Create an NClob.
	 * 
	 * @return an NClob.
	 */
	public NClob createNClob() throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Create a forward-only, read-only statement.
	 * 
	 * @return a statement.
	 */
	public Statement createStatement() throws SQLException {
		// Forwards to the abstract three-argument version with read-only, forward-only,
		// close-at-commit defaults.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * Create a statement with the given cursor options.
	 * 
	 * @param type
	 *            the cursor type.
	 * @param concurrency
	 *            the concurrency mode.
	 * @param holdability
	 *            the holdability of generated cursors.
	 * @return a statement.
	 */
	public abstract Statement createStatement(int type, int concurrency,
			int holdability) throws SQLException;

	/**
	 * Create a statement with the given cursor type and concurrency.
	 * 
	 * @param type
	 *            the cursor type.
	 * @param concurrency
	 *            the concurrency mode.
	 * @return a statement.
	 */
	public Statement createStatement(int type, int concurrency)
			throws SQLException {
		return createStatement(type, concurrency,
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * Create a struct of the given type.
	 * 
	 * @param typeName
	 *            the struct type name.
	 * @param attributes
	 *            the struct attributes.
	 * @return the struct.
	 */
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	/**
	 * Get the current auto-commit mode.
	 * 
	 */
	public boolean getAutoCommit() throws SQLException {
		if (ClassCache.c.getBoolean(ConfigKey.SupportTransaction, false)) {
			boolean autoCommit = true;

			try {
				autoCommit = dataConnection.getAutoCommit();
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}

			return autoCommit;
		} else {
			// Without transaction support the connection always reports auto-commit.
			return true;
		}
	}

	/**
	 * Get the current catalog, or a default name if none.
	 * 
	 */
	public String getCatalog() throws SQLException {
		String catalog = dataConnection.getCatalogName();
		// An empty catalog name is replaced by a fixed default.
		if (StringUtil.isNullOrEmpty(catalog))
			return "ExampleCo";
		return catalog;
	}

	/**
	 * Get the client information.
	 * 
	 * @return the client information.
	 */
	public Properties getClientInfo() throws SQLException {
		return clientProperties;
	}

	/**
	 * Get the client information.
	 * 
	 * @param name
	 *            the name of the client info required.
	 * @return the client information.
	 */
	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	/**
	 * Create the factory that builds the JDBC objects of this connection.
	 * 
	 * @return the class factory.
	 */
	public abstract StatementFactory2 createClassFactory();

	/**
	 * Return the default holdability.
	 * 
	 * @return ResultSet.CLOSE_CURSORS_AT_COMMIT
	 */
	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * Returns the DatabaseMetaData.
	 * 
	 * @return The DatabaseMetaData instance.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		return createClassFactory().createDatabaseMetaData(this);
	}

	/**
	 * Get the transaction isolation. This is TRANSACTION_NONE until changed.
	 * 
	 * @return the transaction isolation level.
	 */
	public int getTransactionIsolation() throws SQLException {
		return transactionIsolation;
	}

	/**
	 * Get the Map class to convert between SQL names and Java classes.
	 * 
	 * @throws java.sql.SQLException
	 *             always, as type maps are not supported.
	 */
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new DataException("getTypeMap() is not supported.");
	}

	/**
	 * Get the URL that this Connection was opened with.
	 * 
	 * @return the URL.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Get the connection warnings.
	 * 
	 * @return null, as we never store warnings.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	/**
	 * Has this Connection been closed.
	 * 
	 */
	public boolean isClosed() throws SQLException {

		// A connection with no data connection counts as closed.
		if (dataConnection != null) {
			return !(dataConnection.isConnected());
		}
		return true;
	}

	/**
	 * Is this connection read-only.
	 * 
	 * @return true, as the current implementation is read-only.
	 */
	public boolean isReadOnly() throws SQLException {
		return true;
	}

	/**
	 * Whether the underlying data connection is connected.
	 */
	public boolean isValid(int timeout) throws SQLException {
		// The parameter is ignored for now.
		if (dataConnection != null) {

			// The timeout argument has no effect here.
			return dataConnection.isConnected();
		}
		return false;
	}

	/**
	 * Does this Wrapper wrap an object which implements the specified
	 * interface.
	 * 
	 * @param iface
	 *            the named interface.
	 * @return whether this wrapper wraps the named interface.
	 * @throws java.sql.SQLException
	 *             always, as this feature is not supported.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));		
	}

	/**
	 * No-op the native SQL.
	 * 
	 * @param sql
	 *            the sql statement.
	 * @return the sql statement unchanged.
	 */
	public String nativeSQL(String sql) throws SQLException {
		return sql;
	}

	/**
	 * Create a CallableStatement from this connection.
	 * 
	 * @param sql
	 *            the SQL to register for processing.
	 */
	public abstract CallableStatement prepareCall(String sql)
			throws SQLException;

	/**
	 * Create a callable statement with a particular ResultSet implementation.
	 * The cursor options are ignored.
	 * 
	 * @param sql
	 *            SQL to register for processing.
	 * @param type
	 *            the cursor type of resulting cursors from the statement.
	 * @param concurrency
	 *            the concurrency mode (read-only/updatable)
	 * @param holdability
	 *            the holdability of generated cursors.
	 * @return the statement.
	 */
	public CallableStatement prepareCall(String sql, int type, int concurrency,
			int holdability) throws SQLException {
		return prepareCall(sql);
	}

	/**
	 * Create a callable statement with a particular ResultSet implementation.
	 * The cursor options are ignored.
	 * 
	 * @param sql
	 *            SQL to register for processing.
	 * @param type
	 *            the cursor type of resulting cursors from the statement.
	 * @param concurrency
	 *            the concurrency mode (read-only/updatable)
	 * @return the statement.
	 */
	public CallableStatement prepareCall(String sql, int type, int concurrency)
			throws SQLException {
		return prepareCall(sql);
	}

	/**
	 * Create a PreparedStatement against this Connection.
	 * 
	 * @param sql
	 *            SQL to register for processing.
	 * @return the statement.
	 */
	public abstract PreparedStatement prepareStatement(String sql)
			throws SQLException;

	/**
	 * Create a PreparedStatement with a particular ResultSet implementation.
	 * The cursor options are ignored.
	 * 
	 * @param sql
	 *            SQL to register for processing.
	 * @param type
	 *            the cursor type of resulting cursors from the statement.
	 * @param concurrency
	 *            the concurrency mode (read-only/updatable)
	 * @return the prepared statement.
	 */
	public PreparedStatement prepareStatement(String sql, int type,
			int concurrency) throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * Create a prepared statement with a particular ResultSet implementation.
	 * The cursor options are ignored.
	 * 
	 * @param sql
	 *            SQL to register for processing.
	 * @param type
	 *            the cursor type of resulting cursors from the statement.
	 * @param concurrency
	 *            the concurrency mode (read-only/updatable)
	 * @param holdability
	 *            the holdability of generated cursors.
	 * @return the statement.
	 */
	public PreparedStatement prepareStatement(String sql, int type,
			int concurrency, int holdability) throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * Create a prepared statement that may return auto-generated keys.
	 * 
	 * @param sql
	 *            SQL to register for processing.
	 * @param autoGeneratedKeys
	 *            whether auto-generated keys should be returned.
	 * @return the statement.
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * Create a prepared statement that returns auto-generated keys.
	 * 
	 * @param sql
	 *            SQL to register for processing.
	 * @param columnIndexes
	 *            the indexes of the columns to return with the generated keys.
	 * @return the statement.
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * Create a prepared statement that returns certain columns of auto-generated
	 * keys.
	 * 
	 * @param sql
	 *            SQL to register for processing.
	 * @param columnNames
	 *            the names of the columns to return with the generated keys.
	 * @return the statement.
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * We do not support savepoints, so remove them.
	 * 
	 * @param savepoint
	 *            the savepoint.
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {

		// NOP
	}

	/**
	 * Discards pending updates and releases any database locks currently held
	 * at the driver and database.
	 * 
	 */
	public void rollback() throws SQLException {
		if (ClassCache.c.getBoolean(ConfigKey.SupportTransaction, false)) {
			try {
				dataConnection.rollback();
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}
	}

	/**
	 * Rolling back to a savepoint is not supported, so this is a no-op.
	 * 
	 * @param savepoint
	 *            the save point to rollback to.
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		// NOP

	}

	/**
	 * Set the automatic-commit mode.
	 * 
	 * @param autoCommit
	 *            true to set automatic commit mode; otherwise, false.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (ClassCache.c.getBoolean(ConfigKey.SupportTransaction, false)) {
			try {
				dataConnection.setAutoCommit(autoCommit);
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}
	}

	/**
	 * Set the catalog. The current implementation does not support the use of
	 * catalogs, so this is a no-op.
	 * 
	 * @param catalog
	 *            the catalog to set
	 */
	public void setCatalog(String catalog) throws SQLException {

		// NOP no catalogs

	}

	/**
	 * Sets the value of the client info properties.
	 * 
	 * @param properties
	 *            the client info properties.
	 */
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		throw new SQLClientInfoException(
				Messages2.format("Feature is not supported."),
				null);
	}

	/**
	 * Sets the value of the client info properties.
	 * 
	 * @param name
	 *            the client info name.
	 * @param value
	 *            the client info value.
	 */
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		throw new SQLClientInfoException(
				Messages2.format("Feature is not supported."),
				null);
	}

	/**
	 * Set the holdability of the cursors opened through this connection. This
	 * is a no-op.
	 * 
	 * @param holdability
	 *            the cursor holdability
	 */
	public void setHoldability(int holdability) throws SQLException {

		// NOP no cursors

	}

	/**
	 * Set the current mode to read-only. The current implementation is already
	 * read-only, so this is a no-op.
	 * 
	 * @param readOnly
	 *            true to change the mode of this Connection to read-only;
	 *            otherwise, false to change the mode to read/write.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {

		// NOP

	}

	/**
	 * We do not support savepoints, so fail if they are used.
	 * 
	 * @return throws an exception.
	 */
	public Savepoint setSavepoint() throws SQLException {
		throw new DataException("This operation is not supported.");

	}

	/**
	 * We do not support savepoints, so fail if they are used.
	 * 
	 * @return throws an exception.
	 */
	public Savepoint setSavepoint(String savepointName) throws SQLException {

		throw new DataException("This operation is not supported.");
	}

	/**
	 * Set the current transaction level and pass the matching level to the
	 * data connection.
	 * 
	 * @see DatabaseMetaData#supportsTransactionIsolationLevel
	 * @param transactionIsolation
	 *            the JDBC transaction level.
	 */
	public void setTransactionIsolation(int transactionIsolation)
			throws SQLException {
		if (ClassCache.c.getBoolean(ConfigKey.SupportTransaction, false)) {
			// The level is stored only when transactions are enabled; otherwise
			// getTransactionIsolation keeps returning TRANSACTION_NONE.
			this.transactionIsolation = transactionIsolation;
			try {
				int level = -1;
				// JDBC levels are mapped to the numeric levels passed to the data connection; any
				// other value passes -1.
				switch (this.transactionIsolation) {
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					level = 256;
					break;
				case Connection.TRANSACTION_READ_COMMITTED:
					level = 4096;
					break;
				case Connection.TRANSACTION_REPEATABLE_READ:
					level = 65536;
					break;
				case Connection.TRANSACTION_SERIALIZABLE:
					level = 1048576;
					break;
				default:
					break;
				}
				dataConnection.seekTo(level);
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}
	}

	/**
	 * Set the type mapping. This is a no-op.
	 * 
	 * @param map
	 *            the class type map.
	 */
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		//Feature not supported in current API now
	}

	/**
	 * Set the url that this Connection was opened with.
	 * 
	 * @param url
	 *            the URL.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Return the object required by the given interface.
	 * 
	 * @param iface
	 *            the required wrapped interface.
	 * @return the wrapped object.
	 * @throws java.sql.SQLException
	 *             always, as this feature is not supported.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new DataException(Messages2.format("Feature is not supported."));
	}

	public void setSchema(String schema) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public String getSchema() throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void abort(Executor executor) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int getNetworkTimeout() throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Check the cursor options for statement creation.
	 *
	 * @param type the cursor resultSetType
	 * @param concurrency the cursor concurrency
	 * @param holdability the cursor holdability
	 *
	 * @throws java.sql.SQLException if the cursor options are not supported
	 */
	protected void checkCursorOptions(int type, int concurrency, int holdability)
			throws SQLException {
		// Scroll-insensitive cursors pass too, despite the message; concurrency is not checked.
		if ((type != ResultSet.TYPE_FORWARD_ONLY)
				&& (type != ResultSet.TYPE_SCROLL_INSENSITIVE))
			throw new DataException(
					"This driver only supports TYPE_FORWARD_ONLY cursors.");
		if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw new DataException(
					"This driver only supports closing cursors at commit.");
	}

	public static void closeAllPool() throws SQLException {
		try {
			// Any failure while closing the pool is reported as an unsupported operation.
			if (LanneTro.ConnectionPool.instance != null)
				ConnectionPool.instance.clear();
		} catch (Exception e) {
			throw new DataException(
					"This operation is not supported.");
		}
	}

}
