/*
 * Wraps one JDBC connection and one prepared statement at a time. A dialect, chosen from the
 * driver name or else the database type, supplies SQL type names, identifier quoting and parameter
 * conversion. Callers construct the command, call open, then prepare (or setStatement), add
 * parameters in order, and execute. A result set is read through zero-based column accessors until
 * the next execute, prepare, commit, rollback or transaction switch closes it. The statement,
 * result set, parameter list, row limit and update count are shared state that each prepare
 * resets; transactions run through auto-commit, commit and rollback, and can be set aside onto a
 * second connection.
 */
package LanneTro;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class JdbcCommand {

	  /**
	   * These values equal the matching java.sql.Types codes, so they can be passed wherever a
	   * JDBC type code is expected.
	   */
	  public static final int TYPE_VARCHAR    = 12;
	  public static final int TYPE_INTEGER    =  4;
	  public static final int TYPE_DOUBLE     =  8;
	  public static final int TYPE_BIGINT     = -5;
	  public static final int TYPE_TIMESTAMP  = 93;
	  public static final int TYPE_DECIMAL    =  3;
	  public static final int TYPE_TIME       = 92;

	  private static final String DEFAULT_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	  /**
	   * Set once in the constructor and consulted for every type name, quoting rule and parameter
	   * conversion; never null after construction.
	   */
	  private Dialect2 dialect;

	  private Connection connection;
	  /**
	   * The statement that execute runs; replaced by each prepare or setStatement.
	   */
	  private PreparedStatement statement;
	  private ResultSet resultSet;
	  /**
	   * Row limit applied at execution only when positive; resetState puts it back to zero, so
	   * setMaxRows must be called after prepare.
	   */
	  private int maxRows;
	  /**
	   * Stays -1 until a statement that returns no result set has run.
	   */
	  private int updateCount;

	  private CacheOptions settings;
	  private String schema;
	  private String url;
	  private String driverName;
	  /**
	   * True when the caller supplied the statement through setStatement, so resetState leaves
	   * closing it to the caller.
	   */
	  private boolean statementProvided = false;

	  /**
	   * Bound to the statement in list order as positions 1, 2, 3…; cleared by each prepare and
	   * after a successful execution.
	   */
	  private List<TypedValue> parameters = new ArrayList<TypedValue>();

	  public JdbcCommand(String driverName, String url) throws SQLException {
	    this(driverName, url, CacheDbType.Generic, new CacheOptions());
	  }

	  public JdbcCommand(String driverName, String url, CacheOptions options) throws SQLException {
	    this(driverName, url, CacheDbType.Generic, options);
	  }

	  public JdbcCommand(String driverName, String url, CacheDbType type, CacheOptions options) throws SQLException {
	    this(driverName, url, type, options, null);
	  }

	  /**
	   * Only stores settings and picks a dialect; no connection exists until open is called.
	   */
	  public JdbcCommand(String driverName, String url, CacheDbType ty, CacheOptions options, String schema) throws SQLException {
	    if (url == null) {
	    	throw new SQLException(Messages2.localize("Connection string cannot be null."));
	    }

	    this.url = url;
	    // Stored before the default is substituted, so getDriverName returns what the caller
	    // passed, even null.
	    this.driverName = driverName;
	    if (driverName == null || driverName.length() <= 0) {
	      driverName = DEFAULT_DRIVER;
	    }

	    // A dialect recognised from the driver name wins; the database type is only a fallback,
	    // and that dialect is then told the driver name.
	    this.dialect = Dialect2.forDriver(driverName);
	    if (dialect == null) {
	    	this.dialect = Dialect2.forType(ty);
	    	dialect.setDriverName(driverName);
	    }

	    this.settings = options;
	    this.schema = schema;
	  }

	  public String getUrl() { return url; }
	  public void setUrl(String value) { url = value; }

	  public String getDriverName() { return driverName; }

	  public boolean isClosed() throws SQLException {
		    if (connection == null) {
		      return true;
		    } else {
		      return connection.isClosed();
		    }
	  }
	  public void open() throws SQLException {
	    // Connects only when there is no live connection, so calling open twice keeps the first
	    // connection, and open after close reconnects.
	    if (isClosed()) {
	      connection = dialect.connect(url);
	      applySqliteSettings();
	    }
	  }

	  private void applySqliteSettings() {
		    if (dialect == null) {
		    	return;
		    }

		    if (dialect instanceof SqliteDialect) {
		      try {
		        // With these settings a system failure can corrupt the database.
		        runSql("PRAGMA journal_mode = OFF;"); // No rollback.
		        runSql("PRAGMA synchronous = OFF;");  // Skip file flushes.
		        runSql("PRAGMA auto_vacuum = 1;");    // Reclaim empty space.
		        runSql("PRAGMA count_changes = 0;");  // No row counting.
		      } catch (Exception ex) {}
		    } else if (StringUtil.contains(dialect.getClass().getName(), "SqlAndroidFactory")) {
		      try {
		        runSql("PRAGMA journal_mode = OFF;"); // No rollback.
		        runSql("PRAGMA synchronous = OFF;");  // Skip file flushes.
		        runSql("PRAGMA auto_vacuum = 1;");    // Reclaim empty space.
		      } catch (Exception ex) {}
		    }
		  }

	  private void runSql(String sql) throws Exception {
		    // Goes through prepare, so it discards any pending parameters and the current
		    // statement, just like a caller's prepare.
		    prepare(sql, false);
		    execute();
	  }

	  public boolean getAutoCommit() throws SQLException {
		    return connection.getAutoCommit();
	  }
	  public void setAutoCommit(boolean autoCommit) throws SQLException {
		    try {
		    	// A missing or closed connection makes this a silent no-op rather than an error.
		    	if (connection == null || connection.isClosed()) {
					return;
				}
		    	connection.setAutoCommit(autoCommit);
		    } catch (SQLException ex) {
		      // Only an exception carrying SQL state "S1011" is ignored; every other failure
		      // reaches the caller.
		      if (!ex.getSQLState().equals("S1011")) {
		    	  throw ex;
		      }
		    }
	  }

	  /**
	   * Holds the transaction's connection while pauseTransaction has swapped in a fresh one; null
	   * when nothing is paused.
	   */
	  private Connection pausedConnection;

	  /** A transaction is active while the open connection is out of auto-commit mode. */
	  public boolean isTransactionActive() throws SQLException {
		    return !isClosed() && !connection.getAutoCommit();
	  }

	  /**
	   * Sets the transaction's connection aside and opens a fresh one, so the commands that follow
	   * run outside the transaction until resumeTransaction.
	   */
	  public void pauseTransaction() throws SQLException {
		    // The open result set belongs to the connection being set aside, so it is closed
		    // before the swap.
		    closeResultSet();
		    pausedConnection = connection;
		    connection = dialect.connect(url);
	  }

	  /** Closes the connection opened by pauseTransaction and goes back to the transaction's one. */
	  public void resumeTransaction() throws SQLException {
		    if (pausedConnection == null) {
		    	return;
		    }
		    closeResultSet();
		    try {
		    	if (connection != null) {
		    		// Runs inside try so that, even if closing the temporary connection fails, the
		    		// finally block still restores the transaction's connection.
		    		connection.close();
		    	}
		    } finally {
		    	connection = pausedConnection;
		    	pausedConnection = null;
		    }
	  }

	  /** Fails when the cache database was opened read-only, before anything is written to it. */
	  public void checkReadOnly() throws SQLException {
		    if (connection != null && connection.isReadOnly()) {
		    	throw new SQLException(Messages2.localize("The cache database is read-only."));
		    }
	  }

	  public void commit() throws SQLException {
		    closeResultSet();
		    // Any open result set is closed first so reading cannot continue across the
		    // transaction boundary.
		    connection.commit();
	  }
	  public void rollback() throws SQLException {
		    closeResultSet();
		    connection.rollback();
	  }

	  public DatabaseMetaData getMetaData() throws SQLException {
		  if (connection != null) {
			  return connection.getMetaData();
		  }
		  throw new DataException(Messages2.localize("Unable to retrieve the database metadata."));
	  }

	  public void setMaxRows(int value) {
		    maxRows = value;
	  }

	  /**
	   * Each step swallows its own exception so a failure closing the statement cannot stop the
	   * connection from closing; afterwards isClosed reports true.
	   */
	  public void close() throws SQLException {
		    closeResultSet();

		    try {
		    	if (statement != null) {
		    		statement.close();
		    		statement = null;
		    	}
		    } catch (java.lang.Exception ex) {}

		    try {
		    	if (connection != null) {
		    		connection.close();
		    		connection = null;
		    	}
		    } catch (java.lang.Exception ex) {}
	  }

	  private void resetState() throws SQLException {
	    // Throws when no connection is open, which makes open a precondition of prepare and
	    // setStatement.
	    checkOpen();
	    closeResultSet();
	    parameters.clear();
	    updateCount = -1;
	    maxRows = 0;

	    try {
	      // A caller-supplied statement stays open here because the caller still owns it.
	      if (statement != null && !statementProvided) {
	        statement.close();
	      }
	    } catch (Exception ex) {}
	  }

	  public void prepare(String sql, boolean readOnly) throws SQLException {
	    this.resetState();
	    statement = createStatement(sql, readOnly);
	    // Marks this statement as created here, so the next resetState closes it.
	    statementProvided = false;
	  }

	  public void prepare(String sql) throws SQLException {
	    resetState();
	    statement = createStatement(sql, false);
	    statementProvided = false;
	  }

	  public void setStatement(PreparedStatement value) throws SQLException {
		  resetState();
		  statement = value;
		  statementProvided = true;
	  }

	  public PreparedStatement createStatement(String sql, boolean readOnly) throws SQLException {
	    PreparedStatement ps = connection.prepareStatement(sql);
	    // The timeout, in seconds as JDBC defines it, comes from the options given at
	    // construction.
	    ps.setQueryTimeout(settings.commandTimeout);
	    return ps;
	  }

	  public void closeResultSet() {
	    try {
	      if (resultSet != null) {
	    	  resultSet.close();
	      }
	    } catch (Exception ex) {}
	    finally {
	    	// Cleared in finally so a failed close still leaves the command without a result set,
	    	// and checkResultSet then reports none.
	    	resultSet = null;
	    }
	  }

	  public void execute() throws SQLException {
	    executeStatement(false);
	  }

	  public void executeUpdate() throws SQLException {
	    executeStatement(true);
	  }

	  public void addParameter(int type, Object value) {
		  parameters.add(new TypedValue(type, value));
	  }

	  public void addParameter(TypedValue tv) {
	    parameters.add(tv);
	  }

	  public ResultSet getResultSet() throws SQLException {
	    checkResultSet();
	    return resultSet;
	  }

	  private void executeStatement(boolean hasResult) throws SQLException {

	    if (this.statement == null) {
	      throw new SQLException(Messages2.localize("No prepared statement to execute."));
	    }

	    getOpenQuote();
	    // Clears bindings left from a previous run of a reused statement before the current list
	    // is bound.
	    statement.clearParameters();
	    if (maxRows > 0) {
	      statement.setMaxRows(maxRows);
	    }
	    // The previous result set is closed and the update count reset, so after this call only
	    // one of the two describes the new execution.
	    closeResultSet();
	    updateCount = -1;

	    for (int i = 0; i < parameters.size(); i++) {
	      TypedValue tv = parameters.get(i);

	      // Determine the target data type for the parameter value.
	      int targetType = dialect.toSqlType(tv.getType());

	      // Apply a conversion on the value for a custom data type.
	      Object value = tv.getValue();
	      // Values of type Context3 first turn themselves into a plain SQL value, which the
	      // dialect may then convert further.
	      if (value instanceof Context3) {
	        value = ((Context3)value).toSqlValue();
	      }
	      value = dialect.convertValue(value, targetType);

	      // Bind the parameter.
	      if (value != null) {
		      statement.setObject(i + 1, value);
	      } else {
	    	  // A null value, after conversion, is bound with setNull and the target type instead
	    	  // of setObject.
	    	  statement.setNull(i + 1, targetType);
	      }
	    }

	    try {
	      // execute returns true when a result set was produced; otherwise the update count is
	      // kept instead.
	      if (statement.execute()) {
	    	  resultSet = statement.getResultSet();
	      } else {
	    	  updateCount = statement.getUpdateCount();
	      }
	    } catch (Exception ex) {
	    	// The failure is rethrown as an SQLException built only from the message text that
	    	// StringUtil.getMessage extracts.
	    	throw new SQLException(getErrorMessage(ex));
	    }

	    // Reached only on success; after a failure the parameters stay in the list until the next
	    // prepare.
	    this.parameters.clear();
	  }

	  private String getErrorMessage(Exception ex) {
		  return StringUtil.getMessage(ex);
	  }

	  public int getColumnCount3() throws SQLException {
	    checkResultSet();
	    return resultSet.getMetaData().getColumnCount();
	  }

	  Dialect2 getDialect() { return dialect; }

	  public boolean next() throws SQLException {
	    checkResultSet();
	    return resultSet.next();
	  }

	  public String getColumnName3(int column) throws SQLException {
	    checkResultSet();
	    // Columns are zero-based here and shifted by one for JDBC, so getColumnName3(0) names the
	    // first column; the same holds for the getters below.
	    return resultSet.getMetaData().getColumnName(column + 1);
	  }

	  public int getUpdateCount() { return updateCount; }

	  public Object getObject(int column) throws SQLException {
	    checkResultSet();
	    return resultSet.getObject(column + 1);
	  }

	  public String getString(int column) throws SQLException {
	    checkResultSet();
	    return resultSet.getString(column + 1);
	  }

	  public int getInt(int column) throws SQLException {
	    checkResultSet();
	    return resultSet.getInt(column + 1);
	  }

	  public double getDouble(int column) throws SQLException {
	    checkResultSet();
	    return resultSet.getDouble(column + 1);
	  }

	  public String quote(String id) { return quote(id, true); }
	  public String quote(String id, boolean withQuote) {
		  // With quoting on, the dialect's quoting rule handles the whole identifier; otherwise
		  // the name is case-folded and placed into the dialect's format string.
		  if (withQuote) {
			  return dialect.getIdentifierQuoting().quote(id);
		  } else {
		    if (dialect.usesUpperCaseNames()) {
		    	id = id.toUpperCase();
		    }

		    // Runs after the upper-case step, so a dialect reporting both conventions ends with
		    // lower case.
		    if (dialect.usesLowerCaseNames()) {
		    	id = id.toLowerCase();
		    }
		    return String.format(dialect.getIdentifierQuoting().getFormat(), id);
		  }
	  }

	  public String render(SqlStatement stmt) throws Exception {
	    return dialect.render(stmt);
	  }

	  public String getDataTypeName(String dataTypeName, int maxLength) throws SQLException {
		  // Both short overloads pass a scale of 6, which only affects the decimal branch.
		  return getDataTypeName(false, dataTypeName, maxLength, 6);
	  }

	  public String getDataTypeName(boolean supportUnicode, String dataTypeName, int maxLength) throws SQLException {
		  return getDataTypeName(supportUnicode, dataTypeName, maxLength, 6);
	  }

	  public String getSqlTypeName(boolean supportUnicode, int dataType, int maxLength, int precision, int scale) {
		  // String lengths are multiplied by the bytes per character from the options, e.g. 50
		  // characters at 3 bytes gives a length of 150.
		  int scaledMaxLength = maxLength * getMaxBytesPerChar();

		  switch (dataType) {
		      case Types.TINYINT:   return dialect.getTinyIntType();
		      case Types.BIGINT:    return dialect.getBigIntType();
		      case Types.INTEGER:   return dialect.getIntegerType();
		      case Types.FLOAT:
		      case Types.DOUBLE:    return dialect.getDoubleType();
		      case Types.BOOLEAN:   return dialect.getBooleanType();
		      case Types.DATE:
		    	  // DATE maps to the date-time type when the options ask for date conversion,
		    	  // otherwise to the dialect's plain date type.
		    	  if (settings.convertDateToDateTime) {
		    		  return dialect.getDateTimeType();
		    	  } else {
		    		  return dialect.getDateType();
		    	  }
		      case Types.TIME:      return dialect.getTimeType();
		      case Types.TIMESTAMP: return dialect.getDateTimeType();
		      case Types.DECIMAL:   return dialect.getDecimalType(precision, scale);
		      // Any JDBC type not listed above, including VARCHAR, becomes a string column of the
		      // scaled length.
		      default:              return dialect.getStringType(supportUnicode, scaledMaxLength);
		    }
	  }

	  private int getMaxBytesPerChar() {
		  int result = 1;
		    // Delimited dialects always count one byte per character; every other dialect uses the
		    // bytesPerCharacter option.
		    if (!(dialect instanceof DelimitedDialect)) {
		    	result = settings.bytesPerCharacter;
		    }
		    return result;
		  }

	  public String getDataTypeName(boolean supportUnicode, String dataTypeName, int maxLength, int scale) {

		    // A missing or empty type name is treated as "string", which ends in the string branch
		    // below.
		    if (dataTypeName == null || dataTypeName.length() <= 0) {
		    	dataTypeName = "string";
		    }

		    int scaledMaxLength = maxLength * getMaxBytesPerChar();
		    Class type = TypeResolver.resolveType(dataTypeName);

		    // Evaluate data type.
		    if (type.equals(Byte.class)) {
		    	return dialect.getTinyIntType();
		    } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
		    	return dialect.getBooleanType();
		    } else if (type.equals(Integer.class) || type.equals(int.class)) {
		    	return dialect.getIntegerType();
		    } else if (type.equals(long.class)) {
		    	return dialect.getBigIntType();
		    } else if (type.equals(double.class)) {
		    	return dialect.getDoubleType();
		    } else if (type.equals(BigDecimal.class)) {
		    	// For decimals, maxLength serves as the precision and is not scaled by bytes per
		    	// character.
		    	return dialect.getDecimalType(maxLength, scale);
		    } else if (type.equals(Date.class)) {
		    	return dialect.getDateTimeType();
		    } else if (type.equals(Time.class)) {
		    	return dialect.getTimeType();
		    }

		    // Default to string.
		    return dialect.getStringType(supportUnicode, scaledMaxLength);
	  }

	  public String[] listColumns(String dataTypeName) throws SQLException {
	    return CacheTableUtils.listColumns(this.connection, dataTypeName);
	  }

	  public String getOpenQuote() {
		    String result = dialect.getQuoteCharacters();
		    if (!StringUtil.isEmpty(result)) {
		    	// Keeps only the first quote character, e.g. "[]" gives "["; an empty value is
		    	// returned as is.
		    	result = result.substring(0, 1);
		    }
		    return result;
		  }

	  public String buildComparison(SqlIdentifier left, SqlIdentifier right)
				throws Exception {

			// Legacy dialects compare two single-quoted texts: the command's schema, or else the
			// left table, prefixed to the left alias, e.g. schema "app" and alias "t" give
			// 'app.t'.
			if (dialect instanceof LegacyDialect) {
				String schema = this.schema;
				if (schema == null) {
					schema = left.getTable();
				}
				String first = left.getAlias();
				if (schema != null) {
					first = schema + "." + first;
				}
				first = "'" + first + "'";
				String second = "'" + right.getAlias() + "'";
				return dialect.buildComparison(first, second);

			} else {

				// Other dialects compare the quoted qualified column name against the right alias
				// as a string literal produced by the dialect.
				String first = this.quoteQualifiedName(left);
				String second = dialect.quoteString(right.getAlias());
				return dialect.buildComparison(first, second);
			}
		}

	public boolean supportsSchemas() {
		return dialect.supportsSchemas();
	}

	public boolean supportsQualifiedNames() {
		return dialect.supportsQualifiedNames();
	}

	public String[] describeColumns(SqlIdentifier table) throws SQLException {
	    return dialect.describeColumns(connection, table);
	}

	public boolean isDelimitedDialect() {
		return getDialect() instanceof DelimitedDialect;
	}

	  private void checkOpen() throws SQLException {
		    if (connection == null) {
		    	throw new SQLException(Messages2.localize("Commands could not be executed because the Java DB is not open."));
		    } else {
		      if (connection.isClosed()) {
		    	  throw new SQLException(Messages2.localize("Commands could not be executed because the Java DB is closed."));
		      }
		    }
	  }

	  private void checkResultSet() throws SQLException {
		    if (resultSet == null) {
		    	throw new SQLException(Messages2.localize("No result set is currently available."));
		    }
	  }

	  public String quoteQualifiedName(SqlIdentifier table) { return formatQualifiedName(table, false); }

	  public String formatTableName(SqlIdentifier table) { return quoteQualifiedName(table); }
	  public String formatQualifiedName(SqlIdentifier table, boolean useBrackets) {
	    String result = "";
	    // For SQLite dialects the schema and table parts are skipped, leaving only the alias
	    // passed to formatWithSchema, which may still add the command's own schema.
	    boolean noSchema = dialect instanceof SqliteDialect;

	    if (table.getSchema() != null && !noSchema) {
	      if (useBrackets) {
	        result = "[" + table.getSchema() + "]";
	      } else {
	        result = quote(table.getSchema(), false);
	      }
	      result += ".";
	    }

	    if (table.getTable() != null && !noSchema) {

	      if (useBrackets) {
	        // With brackets, schema "s", table "t" and alias "c" give "[s].[t].[c]".
	        result += "[" + table.getTable() + "]";
	      } else {
	        result += quote(table.getTable(), false);
	      }

	      result += ".";

	      if (useBrackets) {
	        result += "[" + table.getAlias() + "]";
	      } else {
	        result += quote(table.getAlias(), false);
	      }
	    } else {
	    	// When there is no table, this replaces any schema prefix built above with the alias
	    	// formatted against the command's schema.
	    	result = formatWithSchema(table.getAlias(), useBrackets);
	    }
	    return result;
	  }

	  public String formatWithSchema(String dataTypeName) {
		  return formatWithSchema(dataTypeName, false);
	  }

	  public String formatWithSchema(String dataTypeName, boolean useBrackets) {
	    String name = dataTypeName;

	    if (schema != null) {
	      // A name already prefixed by the command's schema, ignoring case, is cut after that
	      // prefix, e.g. schema "App" and name "app.items": index 0 plus length 3 is 3, so
	      // substring(4) gives "items".
	      if (name.toLowerCase().contains(schema.toLowerCase() + ".")) {
	        int index = name.toLowerCase().indexOf(schema.toLowerCase()) + schema.length();
	        name = name.substring(index + 1);
	      }
	    }

	    String result = "";
	    // Without a schema, or with an empty one, only the name is formatted; otherwise the result
	    // is schema, a dot, then name.
	    if (schema == null || schema.equals("")) {
	      if (useBrackets) {
	    	  return "[" + name + "]";
	      } else {
	    	  return quote(name, false);
	      }
	    } else {
	      if (useBrackets) {
	    	  result = "[" + schema + "]";
	      } else {
	    	  result = quote(schema, false);
	      }
	      result += ".";

	      if (useBrackets) {
	    	  result += "[" + name + "]";
	      } else {
	    	  result += quote(name, false);
	      }
	    }

	    return result;
	  }

	  public String getSchema() { return schema; }

	  public CacheOptions getSettings() { return settings; }
}
