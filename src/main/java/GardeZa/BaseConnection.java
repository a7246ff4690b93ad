/*
 * Offers the method set of a JDBC Connection on top of an AbstractCsvConnection held in
 * dataConnection. Transaction calls (commit, rollback, auto-commit, isolation) reach that
 * connection only when CsvProviderRegistry.capabilities reports
 * ConnectionProperty.SupportTransaction, and are silently skipped otherwise. Errors from the data
 * connection come back as GeneralSqlException carrying only the original message. Every
 * statement-creating overload funnels into the abstract createStatement(type, concurrency,
 * holdability), prepareStatement(sql) or prepareCall(sql), which a subclass supplies along with
 * createClassFactory for metadata. Large-object, savepoint, wrapper and client-info setters throw
 * instead of working.
 */
package GardeZa;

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

public abstract class BaseConnection {

	/**
	 * The setClientInfo overloads both throw, so nothing in this class fills this object;
	 * getClientInfo() hands out this same instance.
	 */
	private Properties clientInfo = new Properties();

	/**
	 * Backing connection that close, the transaction calls, getCatalog, isClosed and isValid
	 * delegate to; only isClosed and isValid test it for null.
	 */
	protected AbstractCsvConnection dataConnection;

	/**
	 * Holds the JDBC constant last accepted by setTransactionIsolation, not the mapped flag sent
	 * to the data connection; stays TRANSACTION_NONE while transactions are unsupported.
	 */
	private int isolationLevel = Connection.TRANSACTION_NONE;

	/**
	 * Null until setUrl is called; getURL returns it unchanged.
	 */
	private String url;

	public BaseConnection(final AbstractCsvConnection dataConnection) {
		this.dataConnection = dataConnection;
	}

	public void clearWarnings() throws SQLException {
	}

	/**
	 * The cause is not attached to the new exception, only its message, so the original stack
	 * trace is lost.
	 */
	public void close() throws SQLException {
		try {
			dataConnection.close();
		}
		catch (final Exception e) {
			throw new GeneralSqlException(e.getMessage());
		}
	}

	/**
	 * Both arguments are ignored.
	 */
	public void setDriver(final DataDriver driver, final Properties properties) {
	}

	/**
	 * With the capability missing the lookup defaults to false, so commit does nothing and reports
	 * no error.
	 */
	public void commit() throws SQLException {
		if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportTransaction, false)) {
			try {
				dataConnection.commit();
			}
			catch (final Exception e) {
				throw new GeneralSqlException(e.getMessage());
			}
		}
	}

	public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException {
		throw new GeneralSqlException(ErrorFactory2.translate("Feature is not supported."));
	}

	public Blob createBlob() throws SQLException {
		throw new GeneralSqlException(ErrorFactory2.translate("Feature is not supported."));
	}

	public abstract StatementFactory createClassFactory();

	public Clob createClob() throws SQLException {
		throw new GeneralSqlException(ErrorFactory2.translate("Feature is not supported."));
	}

	public NClob createNClob() throws SQLException {
		throw new GeneralSqlException(ErrorFactory2.translate("Feature is not supported."));
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new GeneralSqlException(ErrorFactory2.translate("Feature is not supported."));
	}

	public Statement createStatement() throws SQLException {
		// These defaults are ones checkCursorArgs accepts, so subclasses that validate with it
		// will not reject the no-argument form.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public abstract Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException;

	/**
	 * Fills in CLOSE_CURSORS_AT_COMMIT, the only holdability checkCursorArgs allows.
	 */
	public Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException {
		throw new GeneralSqlException(ErrorFactory2.translate("Feature is not supported."));
	}

	/**
	 * Without transaction support the connection always behaves as auto-commit, so true is
	 * reported and setAutoCommit is ignored.
	 */
	public boolean getAutoCommit() throws SQLException {
		if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportTransaction, false)) {
			try {
				return dataConnection.getAutoCommit();
			}
			catch (final Exception e) {
				throw new GeneralSqlException(e.getMessage());
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Uses the data connection's host as the catalog name; an empty host falls back to a fixed
	 * name so callers never get an empty catalog.
	 */
	public String getCatalog() throws SQLException {
		final String catalog = dataConnection.getHost();
		if (StringUtil.isEmpty(catalog)) {
			return "Acme";
		}
		return catalog;
	}

	public Properties getClientInfo() throws SQLException {
		return clientInfo;
	}

	/**
	 * Returns null for every name, even if the clientInfo object handed out by the no-argument
	 * getter was filled by a caller.
	 */
	public String getClientInfo(final String name) throws SQLException {
		return null;
	}

	/**
	 * Fixed to match the holdability the statement overloads default to; setHoldability does not
	 * change it.
	 */
	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * Builds a fresh metadata object through the subclass's factory on each call, passing this
	 * connection in.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		return createClassFactory().createDatabaseMetaData(this);
	}

	public int getTransactionIsolation() throws SQLException {
		return isolationLevel;
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new GeneralSqlException("getTypeMap() is not supported.");
	}

	public String getURL() {
		return url;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	/**
	 * A null data connection counts as closed; otherwise the answer is the inverse of isOpen().
	 */
	public boolean isClosed() throws SQLException {
		if (dataConnection != null) {
			return !dataConnection.isOpen();
		}
		return true;
	}

	public boolean isReadOnly() throws SQLException {
		return true;
	}

	/**
	 * The timeout is ignored; validity is just whether the data connection exists and is open.
	 */
	public boolean isValid(final int timeout) throws SQLException {
		if (dataConnection != null) {
			return dataConnection.isOpen();
		}
		return false;
	}

	public boolean isWrapperFor(final Class<?> iface) throws SQLException {
		throw new GeneralSqlException(ErrorFactory2.translate("Feature is not supported."));
	}

	/**
	 * No translation is done; the SQL text is passed back as given.
	 */
	public String nativeSQL(final String sql) throws SQLException {
		return sql;
	}

	/**
	 * The cursor arguments are dropped without going through checkCursorArgs, and the call goes to
	 * the subclass's single-argument prepareCall.
	 */
	public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
		return prepareCall(sql);
	}

	public abstract CallableStatement prepareCall(final String sql) throws SQLException;

	public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
		return prepareCall(sql);
	}

	/**
	 * Like the other prepareStatement overloads, this discards every extra argument (cursor
	 * options, key columns or the generated-keys flag) and delegates to prepareStatement(sql).
	 */
	public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException {
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
		return prepareStatement(sql);
	}

	public abstract PreparedStatement prepareStatement(final String sql) throws SQLException;

	public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
		return prepareStatement(sql);
	}

	public void releaseSavepoint(final Savepoint savepoint) throws SQLException {
	}

	/**
	 * Gated by the same capability as commit; without it, rollback is a silent no-op.
	 */
	public void rollback() throws SQLException {
		if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportTransaction, false)) {
			try {
				dataConnection.rollback();
			}
			catch (final Exception e) {
				throw new GeneralSqlException(e.getMessage());
			}
		}
	}

	/**
	 * Does nothing; setSavepoint always throws, so no savepoint can be created here.
	 */
	public void rollback(final Savepoint savepoint) throws SQLException {
	}

	/**
	 * Ignored when transactions are unsupported, in which case getAutoCommit keeps reporting true.
	 */
	public void setAutoCommit(final boolean autoCommit) throws SQLException {
		if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportTransaction, false)) {
			try {
				dataConnection.setAutoCommit(autoCommit);
			}
			catch (final Exception e) {
				throw new GeneralSqlException(e.getMessage());
			}
		}
	}

	public void setCatalog(final String catalog) throws SQLException {
	}

	/**
	 * The failed-properties map passed to the exception is null.
	 */
	public void setClientInfo(final Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException(ErrorFactory2.translate("Feature is not supported."), null);
	}

	public void setClientInfo(final String name, final String value) throws SQLClientInfoException {
		throw new SQLClientInfoException(ErrorFactory2.translate("Feature is not supported."), null);
	}

	public void setHoldability(final int holdability) throws SQLException {
	}

	public void setReadOnly(final boolean readOnly) throws SQLException {
	}

	public Savepoint setSavepoint() throws SQLException {
		throw new GeneralSqlException("This operation is not supported.");
	}

	public Savepoint setSavepoint(final String name) throws SQLException {
		throw new GeneralSqlException("This operation is not supported.");
	}

	/**
	 * The requested level is stored before forwarding, so getTransactionIsolation reports it even
	 * if the data connection then throws; with transactions unsupported the call is ignored and
	 * the old value stays.
	 */
	public void setTransactionIsolation(final int isolationLevel) throws SQLException {
		if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportTransaction, false)) {
			this.isolationLevel = isolationLevel;
			try {
				// map the JDBC isolation level to the data connection's level flag
				int level = -1;
				// Any value outside the four cases, such as TRANSACTION_NONE, leaves level at -1
				// and that is still forwarded; for example TRANSACTION_READ_COMMITTED sends 4096.
				switch (this.isolationLevel) {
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
				}
				dataConnection.setIsolationLevel(level);
			}
			catch (final Exception e) {
				throw new GeneralSqlException(e.getMessage());
			}
		}
	}

	public void setTypeMap(final Map<String, Class<?>> map) throws SQLException {
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public <T> T unwrap(final Class<T> iface) throws SQLException {
		throw new GeneralSqlException(ErrorFactory2.translate("Feature is not supported."));
	}

	/**
	 * These newer methods throw the unchecked UnsupportedOperationException rather than
	 * GeneralSqlException like the rest of the class.
	 */
	public void setSchema(final String schema) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public String getSchema() throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void abort(final Executor executor) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int getNetworkTimeout() throws SQLException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public AbstractCsvConnection getDataConnection() {
		return dataConnection;
	}

	/**
	 * Type is tested first, so when both type and holdability are wrong the type message wins;
	 * TYPE_SCROLL_INSENSITIVE also passes, TYPE_SCROLL_SENSITIVE or HOLD_CURSORS_OVER_COMMIT is
	 * rejected, and concurrency is not checked at all.
	 */
	protected void checkCursorArgs(final int type, final int concurrency, final int holdability) throws SQLException {
		if (type != ResultSet.TYPE_FORWARD_ONLY && type != ResultSet.TYPE_SCROLL_INSENSITIVE) {
			throw new GeneralSqlException("This driver only supports TYPE_FORWARD_ONLY cursors.");
		}
		else if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new GeneralSqlException("This driver only supports closing cursors at commit.");
		}
	}

	/**
	 * Closes every pooled connection held by the shared default factory, doing nothing when no
	 * factory is set; any failure is replaced by a generic message, discarding the original.
	 */
	public static void closeAllPool() throws SQLException {
		try {
			if (PooledConnectionFactory.defaultFactory != null) {
				PooledConnectionFactory.defaultFactory.closeAll();
			}
		}
		catch (final Exception ex) {
			throw new GeneralSqlException("This operation is not supported.");
		}
	}
}
