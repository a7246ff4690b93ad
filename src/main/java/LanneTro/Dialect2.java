/*
 * Maps JDBC driver class names to database dialects, which supply SQL type names, identifier
 * quoting and capability flags. A static table keyed by upper-cased driver name holds prototypes,
 * and forDriverName returns what the matching prototype's createDialect produces. Subclasses fill
 * in the abstract type-name and capability methods. getOptions gathers these once into a cached
 * DbConnection, and buildQuery hands that to SqlBuilder. connect loads the class named by
 * getDriverName before opening a connection through DriverManager.
 */
package LanneTro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class Dialect2 {

    /**
     * Column label read from each row that DatabaseMetaData.getPrimaryKeys returns in
     * getPrimaryKeyColumns.
     */
    public static final String COLUMN_NAME_KEY = "COLUMN_NAME";
    /**
     * Keys are upper-cased so forDriverName, which upper-cases its argument too, matches in any
     * case; values are prototypes, filled once by the static block.
     */
    private static final Hashtable<String, Dialect2> drivers;
    /**
     * Shared prototypes, some registered under several keys; forType builds fresh instances
     * instead of using these.
     */
    static final DerbyDialect derbyDialect = new DerbyDialect();
    static final CloudSqlDriver cloudSqlDialect = new CloudSqlDriver();
    static final LegacyDialect sqlServerDialect = new LegacyDialect();
    static final SqliteDialect sqliteDialect = new SqliteDialect();
    static final MysqlDialect mySqlDialect = new MysqlDialect();
    static final MySqlConnectionDriver mySqlConnectionDriver = new MySqlConnectionDriver();
    static final DelimitedDialect oracleDialect = new DelimitedDialect();
    static final DelimitedDialect oracleDriverDialect = new DelimitedDialect("oracle.jdbc.OracleDriver");
    static final OracleDriverDialect oracleJdbcDialect = new OracleDriverDialect();
    static final ViewTable viewDialect = new ViewTable();
    static final PostgresqlDialect postgresDialect = new PostgresqlDialect();
    static final Db2Dialect2 db2Dialect = new Db2Dialect2();
    static final MariaDbDriver mariaDbDialect = new MariaDbDriver();

    // static instantiator
    static {

        drivers = new Hashtable<String, Dialect2>();

        // Several keys may point at one prototype, as this line and the next do.
        drivers.put("org.apache.derby.jdbc.EmbeddedDriver".toUpperCase(), derbyDialect);
        drivers.put("org.apache.derby.jdbc.ClientDriver".toUpperCase(), derbyDialect);
        drivers.put("com.google.cloud.sql.Driver".toUpperCase(), cloudSqlDialect);
        // This key and the next each get their own new instance rather than a shared field.
        drivers.put("com.amazon.redshift.jdbc.Driver".toUpperCase(), new RedshiftDriver());
        drivers.put("redshift".toUpperCase(), new RedshiftDriver());
        drivers.put("com.microsoft.sqlserver.jdbc.SQLServerDriver".toUpperCase(), sqlServerDialect);
        drivers.put("org.sqlite.JDBC".toUpperCase(), sqliteDialect);
        drivers.put("com.mysql.jdbc.Driver".toUpperCase(), mySqlDialect);
        drivers.put("cdata.jdbc.mysql.MySQLDriver".toUpperCase(), mySqlConnectionDriver);
        drivers.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleDialect);
        // Same key as the line above; Hashtable.put replaces the earlier value, so this name
        // resolves to oracleDriverDialect.
        drivers.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleDriverDialect);
        drivers.put("oracle.jdbc.driver.OracleDriver".toUpperCase(), oracleJdbcDialect);
        drivers.put("sun.jdbc.odbc.JdbcOdbcDriver".toUpperCase(), viewDialect);
        drivers.put("org.postgresql.Driver".toUpperCase(), postgresDialect);
        drivers.put("com.ibm.db2.jcc.DB2Driver".toUpperCase(), db2Dialect);
        drivers.put("org.mariadb.jdbc.Driver".toUpperCase(), mariaDbDialect);
        drivers.put("cdata.jdbc.postgresql.PostgresqlDriver".toUpperCase(), new PostgresqlProvider());

    }

    /**
     * A null or empty connection string raises DataException. Loading or instantiating the driver
     * class by reflection lets it register with DriverManager, and any failure there becomes a
     * DataException naming the class. A SQLException from getConnection passes through unchanged.
     */
    public Connection connect(String connStr) throws SQLException {
        if (connStr != null && connStr.length() > 0) {

            try {
                Class.forName(this.getDriverName()).newInstance();

            } catch (Exception e) {
                throw new DataException(Messages2.format("Unable to load the appropriate driver [{0}]. Details: {1}", new Object[]{this.getDriverName(), e.getMessage()}));

            }

            return DriverManager.getConnection(connStr);

        } else
            throw new DataException(Messages2.format("[{0}]: The connection string cannot be empty", new Object[]{this.getDriverName()}));
    }

    /**
     * The fallback from defaultDriverName is stored in connectionUrl, so it is consulted again
     * only after setDriverName sets null or an empty string.
     */
    public String getDriverName() {
        if (connectionUrl == null || connectionUrl.length() <= 0)
            connectionUrl = defaultDriverName();

        if (paramNames.length > 0)
            ;

        return connectionUrl;

    }

    public void setDriverName(String value) {
        connectionUrl = value;
    }

    abstract public String defaultDriverName();

    /**
     * Keeping paramNames non-null (it starts as an empty array) lets getDriverName read its length
     * without a null check.
     */
    public void setParamNames(String[] value) {
        // Safe assignments: ignore nulls
        if (value != null)
            paramNames = value;
    }

    private boolean flag = false;

    private String connectionUrl;

    private String[] paramNames = new String[0];

    /**
     * Filled lazily by getOptions; null means it is rebuilt on the next call.
     */
    private DbConnection cachedOptions;

    // Gets the format for quoting identifiers (schema, table and column names).
    public String quoteFormat() {
        // A String.format pattern with one %s, used by formatQuoted and captured by getOptions.
        return "\"%s\"";
    }

    // Converts a column value for this dialect; the default returns it unchanged.
    public Object convertValue(Object value, int type) throws SQLException {
        return value;
    }

    public int mapJdbcType(int jdbcType) {
        return jdbcType;
    }

    public ParentContext getCatalog() {
        return null;
    }

    abstract public String getTinyIntTypeName();

    abstract public String getBitTypeName();

    abstract public String getIntTypeName();

    abstract public String getBigIntTypeName();

    abstract public String getFloatTypeName();

    /**
     * Clamps both values before building the text. With getMaxPrecision() returning 18, (40, 25)
     * becomes precision 18 and scale 18, giving "decimal(18, 18)". (0, -3) becomes "decimal(1,
     * 0)".
     */
    public String getDecimalTypeName(int precision, int scale) {
        if (precision < 1)
            precision = 1;
        if (precision > this.getMaxPrecision())
            precision = this.getMaxPrecision();
        if (scale < 0)
            scale = 0;
        if (scale > this.getMaxScale())
            scale = this.getMaxScale();
        if (scale > precision)
            scale = precision;
        return "decimal(" + precision + ", " + scale + ")";
    }

    public String getAutoIncrementSyntax() {
        return " INTEGER Primary Key AUTOINCREMENT ";
    }

    protected abstract int getMaxPrecision();

    /**
     * By default scale may reach the maximum precision; getDecimalTypeName still caps it at the
     * clamped precision.
     */
    protected int getMaxScale() {
        return getMaxPrecision();
    }

    public String getDateTypeName() {
        return this.getDateTimeTypeName();
    }

    abstract public String getDateTimeTypeName();

    abstract public String getTimeTypeName();

    abstract public String getNVarcharMaxTypeName();

    abstract public String getVarcharTypeName(boolean unicode, int size);

    abstract public boolean supportsIdentity();

    abstract public boolean supportsMerge();

    abstract public boolean supportsLimit();

    public boolean supportsTransactions() {
        return true;
    }

    public boolean supportsSequences() {
        return true;
    }

    public boolean supportsTruncate() {
        return true;
    }

    /** True when the database rejects a string longer than its column's declared size. */
    public boolean enforcesColumnSize() {
        return true;
    }

    abstract public String renameTable(String name, String newName) throws Exception;

    public boolean isUpperCase() {
        return false;
    }

    public boolean isLowerCase() {
        return false;
    }

    public boolean supportsCache() {
        return true;
    }

    // Whether columns can be added to a table (ALTER TABLE ... ADD).
    public boolean supportsSchemas() {
        return true;
    }

    // Whether columns can be dropped from a table (ALTER TABLE ... DROP).
    public boolean supportsQualifiedNames() {
        return true;
    }

    /**
     * Returns the syntax options, creating them on first use.
     */
    public DbConnection getOptions() {
        // Captures quoteFormat, getDefaultQuote and the capability flags at the first call. Later
        // changes in what those methods return are not seen until setOptions replaces the cache or
        // sets it to null.
        if (cachedOptions == null) {
            cachedOptions = new DbConnection(quoteFormat(), getDefaultQuote(),
                    supportsIdentity(), supportsMerge(), supportsLimit(),
                    isUpperCase(), isLowerCase(), false);

        }
        return cachedOptions;
    }

    // Supply syntax options
    public void setOptions(DbConnection options) {
        // Passing null makes the next getOptions call rebuild the options from this dialect's
        // methods.
        cachedOptions = options;
    }

    public String getDefaultQuote() { return "?"; }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isSomething() {
        return flag;
    }

    public String[] getPrimaryKeyColumns(Connection conn, SqlIdentifier identity)
            throws SQLException {

        // The table name is used as-is unless the dialect folds identifiers to upper or lower case.
        String columnName = identity.getColumn();

        // Upper-case folding wins if both isUpperCase and isLowerCase return true; only the column
        // part is folded.
        if (isUpperCase())

            columnName = identity.getColumn().toUpperCase();
        else if (isLowerCase())

            columnName = identity.getColumn().toLowerCase();

        // Passes identity's schema, table and folded column values as the three arguments of
        // getPrimaryKeys, in that order.
        ResultSet rs = conn.getMetaData().getPrimaryKeys(identity.getSchema(),
                identity.getTable(), columnName);

        // Convert to String array
        List<String> mLines = new ArrayList<String>();
        // Names keep the result-set order; no rows gives an empty array.
        while (rs.next()) {
            mLines.add(rs.getString(COLUMN_NAME_KEY));

        }

        String[] l = mLines.toArray(new String[0]);

        return l;

    }

    abstract protected Dialect2 createDialect();

    /**
     * One special name, matched in any case, is served by reflectively instantiating a class, with
     * failures wrapped in DataException. Other names are looked up upper-cased. driverName must be
     * non-null because toUpperCase runs even when the emptiness check fails. Unregistered names
     * with the checked prefix get a NamedStringElement. Anything else, including "", returns null.
     */
    public static Dialect2 forDriverName(String driverName) throws SQLException {

        Dialect2 dialect;
        if(!StringUtil.isNullOrEmpty(driverName)){
            if (StringUtil.equalsIgnoreCase(driverName,"cdata.android.sqlite")) {
                try {
                    return (Dialect2) Class.forName("core.SqlAndroidFactory").newInstance();

                } catch(Exception e) {
                    throw new DataException(e.getMessage());
                }
            }


        }
        dialect = drivers.get(driverName.toUpperCase());
        // The registered instance is not returned itself; its createDialect supplies the result.
        if (dialect != null)
            return dialect.createDialect();
        if (driverName.startsWith("cdata.jdbc.")) {
            dialect = new NamedStringElement(driverName);
            return dialect;

        }

        return dialect;
    }

    /**
     * Every call creates a new instance; any type not listed falls to MySqlDialect.
     */
    public static Dialect2 forType(CacheDbType driverType) {
        switch(driverType) {
            case Derby:
                return new DerbyDialect();
            case MySQL:
                return new MysqlDialect();
            case Oracle:
                return new DelimitedDialect();
            case PostgreSQL:
                return new PostgresqlDialect();
            case SQLServer:
                return new LegacyDialect();
            case AmazonRedshift:
                return new RedshiftDriver();
            default:
                return new MySqlDialect();
        }

    }
    /**
     * getCatalog returns null in this class, so the builder comes from SqlBuilder.forName with a
     * fixed name unless a subclass supplies a catalog. Either way the builder gets this dialect's
     * cached options before rendering the parsed statement.
     */
    public String buildQuery(SqlStatement instance) throws Exception {

        SqlBuilder q;
        if (this.getCatalog() == null)
            q = SqlBuilder.forName("Sqlite");
        else
            q = SqlBuilder.forCatalog(this.getCatalog());
        q.setOptions(this.getOptions());
        return q.build(instance.getParsed());

    }

    public String getEmptySuffix() {
        return "";
    }

    /**
     * The two dialect classes tested here, and their subclasses, upper-case the whole quoted
     * result. With the default pattern, "name" becomes "\"name\"" and then "\"NAME\"".
     */
    public String formatIdentifier(String name) throws Exception {
        return this instanceof DelimitedDialect || this instanceof DerbyDialect
                ? formatQuoted(name).toUpperCase() : formatQuoted(name);
    }

    public String buildMergeSql(String viewName, String sourceTable,
                                List<String> statements, int[] elseCommands) throws Exception {
        // Returns null in this class, so callers must handle null unless a subclass overrides it.
        return null;
    }

    public String getSchema() throws Exception
    {
        return null;
    }

    public String formatQuoted(String value) {
        // value is a format argument, so a % inside it is copied literally; "a" with the default
        // pattern gives "\"a\"".
        return String.format(quoteFormat(), value);
    }

    /**
     * This and every later method forward to a method above with the same arguments. For example,
     * describeColumns returns primary-key column names and buildComparison returns renameTable's
     * result.
     */
    public static Dialect2 forDriver(String driverName) throws SQLException { return forDriverName(driverName); }

    public int toSqlType(int jdbcType) { return mapJdbcType(jdbcType); }

    public DbConnection getIdentifierQuoting() { return getOptions(); }

    public boolean usesUpperCaseNames() { return isUpperCase(); }

    public boolean usesLowerCaseNames() { return isLowerCase(); }

    public String render(SqlStatement statement) throws Exception { return buildQuery(statement); }

    public String getTinyIntType() { return getTinyIntTypeName(); }

    public String getBooleanType() { return getBitTypeName(); }

    public String getIntegerType() { return getIntTypeName(); }

    public String getBigIntType() { return getBigIntTypeName(); }

    public String getDoubleType() { return getFloatTypeName(); }

    public String getDecimalType(int precision, int scale) { return getDecimalTypeName(precision, scale); }

    public String getDateType() { return getDateTypeName(); }

    public String getDateTimeType() { return getDateTimeTypeName(); }

    public String getTimeType() { return getTimeTypeName(); }

    public String getStringType(boolean unicode, int size) { return getVarcharTypeName(unicode, size); }

    public String[] describeColumns(Connection conn, SqlIdentifier table) throws SQLException { return getPrimaryKeyColumns(conn, table); }

    public String buildComparison(String name, String newName) throws Exception { return renameTable(name, newName); }

    public String quoteString(String name) throws Exception { return formatIdentifier(name); }

    public String getQuoteCharacters() { return getDefaultQuote(); }

    public String getMergeQuery(String viewName, String sourceTable, List<String> statements, int[] elseCommands) throws Exception { return buildMergeSql(viewName, sourceTable, statements, elseCommands); }
}
