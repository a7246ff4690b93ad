package GardeZa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 
 * Base class for database specific dialects. It should be extended by concrete
 * database specific extensions.
 */
public abstract class DatabaseDialect
{
	// Defined names
	public final static String COLUMN_NAME			= "COLUMN_NAME";

	// mapping between jdbc driver and the driver type
	private static final Hashtable<String,DatabaseDialect> DRIVERS = new Hashtable<String,DatabaseDialect>();
	/**
	 * Shared prototype dialects; lookups call createInstance on them, so callers get fresh objects
	 * rather than these instances.
	 */
	static final ReadOnlyDialect	derbyDialect		= new ReadOnlyDialect();
	static final CloudSqlDriver 	cloudSqlDialect           = new CloudSqlDriver();
	static final QuotedNameAdapter	sqlServerDialect	= new QuotedNameAdapter();
	static final SqliteDialect 	sqliteDialect	    = new SqliteDialect();
	static final MySqlDialect 		mysqlDialect		= new MySqlDialect();
	static final NamedMySqlDialect 		mysqlCdataDialect	= new NamedMySqlDialect("cdata.jdbc.mysql.MySQLDriver");
	static final PlainAdapter 		oracleDialect	= new PlainAdapter();
	static final PlainAdapter 		oracleLegacyDialect = new PlainAdapter("oracle.jdbc.OracleDriver");
	static final OracleDriverDialect oracleDv7Driver = new OracleDriverDialect();
	static final AccessDialect		odbcDriver			= new AccessDialect();
	static final HsqlDialect 		postgresDialect		= new HsqlDialect();
	static final Db2Dialect		    db2Dialect			= new Db2Dialect();
	static final MariaDbDriver		mariadbDialect		= new MariaDbDriver();

	/**
	 * Keys are upper-cased so lookup in forDriverName can be case-insensitive.
	 */
	static
	{
		DRIVERS.put("org.apache.derby.jdbc.EmbeddedDriver".toUpperCase(), derbyDialect);
		DRIVERS.put("org.apache.derby.jdbc.ClientDriver".toUpperCase(), derbyDialect);
		DRIVERS.put("com.google.cloud.sql.Driver".toUpperCase(), cloudSqlDialect);
		DRIVERS.put("com.amazon.redshift.jdbc.Driver".toUpperCase(), new RedshiftDialect());
		DRIVERS.put("redshift".toUpperCase(), new RedshiftDialect());
		DRIVERS.put("com.microsoft.sqlserver.jdbc.SQLServerDriver".toUpperCase(), sqlServerDialect);
		DRIVERS.put("org.sqlite.JDBC".toUpperCase(), sqliteDialect);
		DRIVERS.put("com.mysql.jdbc.Driver".toUpperCase(), mysqlDialect);
		DRIVERS.put("cdata.jdbc.mysql.MySQLDriver".toUpperCase(), mysqlCdataDialect);
		DRIVERS.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleDialect);
		// Same key as the line before, so this entry replaces it and the Oracle lookup resolves to
		// the legacy dialect.
		DRIVERS.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleLegacyDialect);
		DRIVERS.put("oracle.jdbc.driver.OracleDriver".toUpperCase(), oracleDv7Driver);
		DRIVERS.put("sun.jdbc.odbc.JdbcOdbcDriver".toUpperCase(), odbcDriver);
		DRIVERS.put("org.postgresql.Driver".toUpperCase(), postgresDialect);
		DRIVERS.put("com.ibm.db2.jcc.DB2Driver".toUpperCase(), db2Dialect);
		DRIVERS.put("org.mariadb.jdbc.Driver".toUpperCase(), mariadbDialect);
		DRIVERS.put("cdata.jdbc.postgresql.PostgresqlDriver".toUpperCase(), new PostgresqlDriver());
	}
	private String driverClassName;
	private IdentifierQuoting connectionProperties;
	private boolean initialized 				= false;
	private String[] options					= new String[0];

	/**
	 * Opens a connection to the database at using the {@link #getDriverClassName() driver}.
	 *
	 * @param connectionString
	 *            the connection string.
	 * @return the connection.
	 * @throws SQLException
	 *             if a processing error occurs.
	 */
	public Connection connect(String connectionString) throws SQLException
	{
		// Null or empty connection strings fail before any driver loading is attempted.
		if (connectionString == null || connectionString.length() <= 0)
		{
			throw new GeneralSqlException(ErrorFactory2.format(
					"[{0}]: The connection string cannot be empty",
					new Object[] {getDriverClassName()}));
		}

		try
		{
			// create instance for the driver
			Class.forName(getDriverClassName()).newInstance();
		}
		catch (Exception e)
		{
			throw new GeneralSqlException(ErrorFactory2.format(
					"Unable to load the appropriate driver [{0}]. Details: {1}",
					new Object[] {getDriverClassName(), e.getMessage()}));
		}

		return DriverManager.getConnection(connectionString);
	}

	/**
	 * Returns the driver class name. If none has been set, the
	 * {@link #getProductName() product name} is used and remembered.
	 *
	 * @return the driver class name.
	 */
	public String getDriverClassName()
	{
		String className = this.driverClassName;
		if (null == className || className.length() <= 0)
		{
			// A missing class name falls back to getProductName, and the result is stored so later
			// calls return the same value.
			className = this.driverClassName = getProductName();
		}
		
		if (options.length > 0)
		{
		}
		return className;
	}
	
	public String getDriverName() { return getDriverClassName(); }

	public void setDriverClassName(String name)
	{
		this.driverClassName = name;
	}

	/**
	 * Gets the default driver class name of the dialect. This must be
	 * overridden by the connection dialect.
	 *
	 * @return the default driver class name.
	 */
	public abstract String getProductName();
	
	/**
	 * A null array is ignored so options is never null.
	 */
	public void setOptions(String[] options) {
		if (options != null)
			this.options = options;
	}

	/**
	 * Returns the format that should be used when quoting an object name.
	 *
	 * @return The the quote format that should be used when quoting an object
	 */
	public String getQuoteFormat()
	{
		return "\"%s\"";
	}

	/**
	 * Converts the actual Java value into a format that is acceptable by this
	 * connection type.
	 *
	 * @param javaValue
	 *            the Java's value.
	 * @param expectedType
	 *            the SQLTypes value.
	 * @return the value that corresponds to the connection's implementation for
	 *         the specified Java Value.
	 * @throws SQLException
	 *             if a processing error occurs.
	 */
	public Object adaptValue(Object javaValue, int expectedType)
	throws SQLException
	{
		return javaValue;
	}

	/**
	 * Maps the generic SQL type to a specific internal one. The default
	 * returns the same value.
	 *
	 * @param type
	 *            the generic SQL type value.
	 * @return the equivalent value for this dialect.
	 */
	public int mapType(int type)
	{
		return type;
	}

	/**
	 * Gets the helper for the Statement generation. Overriding this method is
	 * done for Statement generation customization.
	 *
	 * @return the helper according to the connection type.
	 */
	public SqlTranslator getHelper()
	{
		return null;
	}

	/**
	 * Returns the driver's URL prefix.
	 *
	 * @return the driver's URL prefix.
	 */
	public abstract String getUrlPrefix();

	/**
	 * Returns the default qualified name separator that separates schema and
	 * object names.
	 *
	 * @return the default qualified name separator that separates schema and
	 *         object names.
	 */
	public abstract String getSchemaSeparator();

	/**
	 * Returns the database type.
	 *
	 * @return the database type.
	 */
	public abstract String getDatabaseTypeName();

	/**
	 * Returns the character(s) to used to quote SQL identifiers.
	 *
	 * @return the character(s) to used to quote SQL identifiers.
	 */
	public abstract String getIdentifierQuote();

	/**
	 * Returns the driver version.
	 *
	 * @return the driver version.
	 */
	public abstract String getDriverVersion();

	/**
	 * Returns a decimal type clause whose precision and scale are clamped to
	 * the limits of this dialect.
	 *
	 * @param p
	 *            the precision.
	 * @param s
	 *            the scale.
	 * @return the decimal type clause.
	 */
	public String getDecimalType(int p, int s)
	{
		// Clamps precision to 1..max and scale to 0..max, then caps scale at precision; e.g. with
		// max 38, (50, 40) gives "decimal(38, 38)" and (5, 9) gives "decimal(5, 5)".
		if (p < 1)
		{
			p = 1;
		}
		if (p > getMaxPrecision())
		{
			p = getMaxPrecision();
		}
		if (s < 0)
		{
			s = 0;
		}
		if (s > getMaxScale())
		{
			s = getMaxScale();
		}
		// Scale must be <= precision
		if (s > p)
		{
			s = p;
		}
		return new StringBuilder().append("decimal(").append(p).append(", ").append(s).append(")").toString();
	}

	public String getAutoIncrementClause()
	{
		return " INTEGER Primary Key AUTOINCREMENT ";
	}

	protected abstract int getMaxPrecision();

	/**
	 * Defaults to the maximum precision, so dialects without a separate scale limit allow scale up
	 * to precision.
	 */
	protected int getMaxScale()
	{
		return getMaxPrecision();
	}

	public String getDefaultType()
	{
		return getTypeName();
	}

	/**
	 * Returns a varchar data type clause
	 */
	public abstract String getVarcharType();

	/**
	 * Returns a non-specific data type for internal usage
	 */
	public abstract String getTypeName();

	/**
	 * Returns the string used to represent a text data type in the current dialect
	 */
	public abstract String getTextType();

	/**
	 * Returns the data type to be used in DDL calls for the given length.
	 */
	public abstract String getTypeWithLength(boolean is64bit, int len);

	/**
	 * Returns a boolean indicating whether sequences are supported by this
	 * connection type.
	 */
	public abstract boolean supportsSequences();

	/**
	 * Returns a boolean indicating whether LIMIT/OFFSET paging is supported by
	 * this connection type.
	 */
	public abstract boolean supportsLimitOffset();

	/**
	 * Returns a boolean indicating whether this dialect supports the MERGE statement.
	 *
	 * @return a boolean indicating whether this dialect supports the MERGE statement.
	 */
	public abstract boolean supportsMerge();

	/**
	 * Returns whether or not this dialect supports using an "AS" followed by an object name
	 *
	 * This defaults to true.
	 *
	 * @return whether or not this dialect supports using an "AS" preceding an object name
	 */
	public boolean supportsTableAlias()
	{
		return true;
	}

	/**
	 * Returns whether or not this dialect supports using the CASCADE keyword for operations like DROP
	 *
	 * @return whether or not this dialect supports using the CASCADE keyword
	 */
	public boolean supportsCascade()
	{
		return true;
	}

	/**
	 * Returns whether or not this dialect supports indexes (non-clustered)
	 *
	 * @return whether or not this dialect supports indexes
	 */
	public boolean supportsIndexes()
	{
		return true;
	}

	/**
	 * Qualifies an object name given a schema name.
	 *
	 * @param schemaName
	 *            the schema name.
	 * @param name
	 *            the object name.
	 * @return a qualified name
	 */
	public abstract String buildQualifiedName(String schemaName, String name)
	throws Exception;

	/**
	 * Tests whether the dialect uses upper case identifier naming.
	 *
	 * @return false for this implementation.
	 */
	public boolean usesUpperCaseIdentifiers()
	{
		return false;
	}

	/**
	 * Tests whether the dialect uses lower case identifier naming.
	 *
	 * @return false for this implementation.
	 */
	public boolean usesLowerCaseIdentifiers()
	{
		return false;
	}

	/**
	 * Returns the {@link IdentifierQuoting} for this connection, creating
	 * them from the dialect's settings on first use.
	 *
	 * @return the connection's {@link IdentifierQuoting}.
	 */
	public IdentifierQuoting getConnectionProperties()
	{
		// Built lazily from the dialect's settings on first use; a value passed to
		// setConnectionProperties is kept instead.
		if (connectionProperties == null)
		{
			connectionProperties = new IdentifierQuoting(getQuoteFormat(), getParameterMarker(), supportsSequences(), supportsLimitOffset(),
					supportsMerge(), usesUpperCaseIdentifiers(), usesLowerCaseIdentifiers());
		}
		return connectionProperties;
	}

	public boolean isAvailable()
	{
		return true;
	}

	/**
	 * Sets the connection properties for this connection. This should be used
	 * when there is a need to overwrite the auto-detected connection properties.
	 *
	 * @param props
	 *            the new connection properties.
	 */
	public void setConnectionProperties(IdentifierQuoting props)
	{
		this.connectionProperties = props;
	}

	public IdentifierQuoting getNameFormat() { return getConnectionProperties(); }

	public IdentifierQuoting getNameSettings() { return getConnectionProperties(); }

	/**
	 * Gets the parameter marker character for parameter marking on the specific
	 * connection dialect.
	 *
	 * @return the character that marks for a parameter on this connection
	 *         dialect.
	 */
	public String getParameterMarker()
	{
		return "?";
	}

	/**
	 * Allows changing the initialization state.
	 *
	 * @param initialized
	 *            true if the connection has been initialized, false otherwise.
	 */
	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	/**
	 * Returns true if the connection has been initialized.
	 *
	 * @return true if the connection has been initialized, false otherwise.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Reads the primary key column names of the given table.
	 *
	 * @param 	connection	a Java sql.Connection furnished by the JDBC driver.
	 * @param 	table		a table reference
	 * @throws 	SQLException
	 * 			thrown by the JDBC metadata reader.
	 */
	public String[] getPrimaryKeys3(Connection connection, TableRef table) throws SQLException {
		// Adjust the table name to the identifier casing of the dialect.
		String tableName = table.getName();
		if (usesUpperCaseIdentifiers())
			tableName = table.getName().toUpperCase();
		else if (usesLowerCaseIdentifiers())
			tableName = table.getName().toLowerCase();
		
		final ResultSet rs = connection.getMetaData().getPrimaryKeys(table.getCatalog(),
				table.getSchema(), tableName);

		List columns = new ArrayList();
		// The result set is not closed here.
		while (rs.next()) {
			columns.add(rs.getString(COLUMN_NAME));
		}
		return (String[]) columns.toArray(new String[0]);
	}

	protected abstract DatabaseDialect createInstance();

	/**
	 * Obtains a new dialect for the given driver class name.
	 *
	 * @param driver the driver class name.
	 * @return the dialect, or null if the driver is not known.
	 * @throws SQLException
	 */
	public static DatabaseDialect forDriverName(String driver) throws SQLException
	{
		// The Android SQLite name loads its factory by reflection, and any failure becomes an
		// SQLException.
		if (!StringUtil.isEmpty(driver) && StringUtil.matches(driver, "cdata.android.sqlite"))
		{
			try {
				return (DatabaseDialect)Class.forName("core.SqlAndroidFactory").newInstance();
			}catch (Exception e) {
				 throw new GeneralSqlException(e.getMessage());
			}
		}
		else
		{
			
			// A null driver throws here; unknown names return null unless they start with
			// "cdata.jdbc.".
			DatabaseDialect internal = DRIVERS.get(driver.toUpperCase());
			DatabaseDialect dialect = null;
			if (internal != null)
			{
				dialect = internal.createInstance();
			}
			else
				if (driver.startsWith("cdata.jdbc.")){
					dialect = new FixedText(driver);
				}
			
			return dialect;
		}
	}

	/**
	 * Obtains a DatabaseDialect object from the database type specified.
	 * @param typeDatabase Type of database that specifies the dialect to be returned.
	 * @return
	 */
	public static DatabaseDialect forDatabaseType(DatabaseType typeDatabase) {
		DatabaseDialect dialect = null;
		// Database types without their own case, and types with a dialect only in the driver
		// table, fall back to GenericDialect.
		switch (typeDatabase) {

		case Derby:
			dialect = new ReadOnlyDialect(); break;

		case MySQL:
			dialect = new MySqlDialect(); break;

		case Oracle:
			dialect = new PlainAdapter(); break;

		case PostgreSQL:
			dialect = new HsqlDialect(); break;

		case SQLServer:
			dialect = new QuotedNameAdapter(); break;

		case AmazonRedshift: 
			dialect = new RedshiftDialect(); break;
		default:
			dialect = new GenericDialect(); break;
		}
		return dialect;
	}

	/**
	 * Generates the string representation for this statement.
	 *
	 * @param parsedStatement
	 *            The statement to generate.
	 * @return The string representation of the Statement's structure.
	 */
	public String renderStatement(ParsedStatement parsedStatement)
	throws Exception
	{
		DialectFactory generator = null;
		// Without a dialect helper, statements are generated with the Sqlite generator.
		if (getHelper() == null) {
			generator = DialectFactory.forName("Sqlite");
		}
		else {
			generator = DialectFactory.forTranslator(getHelper());
		}
		// Now generate the statement according to the connection properties.
		generator.setNameSettings(getConnectionProperties());
		return generator.generate(parsedStatement.getBuffer());
	}
	
	/**
	 * The SQL text rewritten in this dialect: parsed, then generated as renderStatement does.
	 */
	public String translate(String sql) throws Exception
	{
		return renderStatement(ParsedStatement.parse(sql));
	}

	public String getCreateSequenceSql() throws Exception { return null; }
	public String getSchemaPrefix() { return ""; }	
	public String formatSearchName(String sequenceName) throws Exception {
		// Oracle and Derby dialects use the upper case form of the quoted name.
		return (this instanceof PlainAdapter || this instanceof ReadOnlyDialect) ? quote(sequenceName).toUpperCase() : quote(sequenceName);
	}
	public String buildIndexStatement(String indexName, String schemaName, List<String> columns, int[] order) throws Exception { return null; }
	
	/**
	 * Helper function to quote a name in a target database
	 * 
	 * @param name
	 *            the name to quote.
	 * @return a string with the name quoted using the right quote characters.
	 */
	public String quote(String name)
	{
		// The name is inserted as is, so a quote character inside the name is not escaped.
		return String.format(this.getQuoteFormat(), name);
	}

	public String quoteIdentifier(String name) { return quote(name); }

	/**
	 * The dialect that renders names and conditions where no dialect is configured: a fresh
	 * SQLite one, as QueryTextBuilder renders commands with SQLite when no dialect is set.
	 */
	static final DatabaseDialect defaults = sqliteDialect.createInstance();

	static final DatabaseDialect statementFormatter = defaults;
}
