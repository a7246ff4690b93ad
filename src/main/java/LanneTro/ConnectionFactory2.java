/*
 * Base class for JDBC-backed connections that opens a driver connection through a dialect object
 * made by a subclass, answers catalog, schema, table, column and procedure metadata queries, and
 * runs queries and stored procedure calls. A caller sets the data connection, calls open, then
 * uses execute, the metadata getters or the transaction methods, and finally close. execute turns
 * a CallContext into SQL text (rendered from its parse tree, built as call syntax for procedures,
 * or passed through), binds parameters coerced by getParamValue, and wraps the outcome as a result
 * reader or a row count. The driver connection, the dialect, the identifier settings and the last
 * statement are held in fields shared by all of these paths, and most methods call ensureOpen
 * first. Subclasses adjust behaviour by overriding the protected hooks for column names, date
 * formats, identity SQL and value conversion.
 */
package LanneTro;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Subclasses supply the provider name, the dialect, the query rewriter, the connection-string
 * builder and value conversion; the other protected methods have defaults that subclasses may
 * override. The class also serves as its own RecordLoader by handing sync to a loader it creates
 * on first use.
 */
public abstract class ConnectionFactory2 implements Connection3, RecordLoader {

    /**
     * Created on first call to getConfigContext and reused after that.
     */
    protected ConfigContext settings = null;
    /**
     * Source of every setting that open, getConnectionSetting and getParamValue read.
     * setDataConnection also takes the logger from it, and open may replace it with rebuilt
     * settings.
     */
    protected RedisSession dataConnection = null;
    // ----------------------------------------------------------------------
    // Constant values
    // ----------------------------------------------------------------------
    private static final int UNSET_VALUE = -1;
    private static final int BOOLEAN_TYPE_CODE = 16;
    /**
     * buildCallText compares parameter directions with DIRECTION_IN. resolveParamsForProc sets
     * directions through toParamCode, so a metadata return row (column direction 5) arrives with
     * direction 1 and matches this value.
     */
    public static final int DIRECTION_IN = 1;
    public static final int DIRECTION_INOUT = 2;
    public static final int COLUMN_KIND_IN = 1;
    public static final int COLUMN_KIND_INOUT = 2;
    /**
     * Routine log lines in this class use this level, while execution and close failures in
     * execute are logged at level 1.
     */
    public static final int LOG_LEVEL_INFO = 5; //Info log level
    //Isolation level constants
    private static final int ISOLATION_READ_UNCOMMITTED = 256;
    private static final int ISOLATION_READ_COMMITTED = 4096;
    private static final int ISOLATION_REPEATABLE_READ = 65536;
    private static final int ISOLATION_SERIALIZABLE = 1048576;
    private static final int ISOLATION_SNAPSHOT = 16777216;

    protected static final String CDATA_MARKER = "(CDATA)";
    protected static final String UPPER_CASE_OPTION = "ToUpper";
    protected static final String LOWER_CASE_OPTION = "ToLower";

    /**
     * Shared by convertToUtc and fromUtcTimestamp to read or set wall-clock fields in UTC.
     */
    protected static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    protected static final Calendar UTC_CALENDAR = Calendar.getInstance(
            TimeZone.getTimeZone("UTC"));

    /**
     * The statement made by the latest execute, so close() can release it. The update branch of
     * execute closes and clears it itself, while a query branch leaves it open because the
     * returned ResultSetResult reads from it.
     */
    private Statement statement;

    /**
     * Cached copy of the driver setting, read in open and updated by setAutoCommit. execute checks
     * it to decide whether to re-read rows after an update.
     */
    private boolean autoCommit = false;

    /**
     * Seconds passed to setQueryTimeout on each statement. It is 30 until open reads the
     * commandtimeout setting.
     */
    private int commandTimeout = 30;

    /**
     * Made on first use by sync through getRecordLoaderOrNull and kept for later calls.
     */
    private RecordLoader recordLoader;

    /**
     * Made by the subclass in open; renderExpression rewrites each statement tree with it when it
     * is not null.
     */
    private NameFilterTransform queryRewriter = null;

    /**
     * Last code given to setIsolationLevel, or -1 if none. getIsolationLevel returns it when the
     * driver reports a level that has no mapping.
     */
    private int requestedIsolationLevel = -1;
    /**
     * Identifier rules taken from the provider at the end of open. renderTableName uses it
     * directly and renderExpression works on a clone, so neither can run before open.
     */
    protected DbConnection metaSettings = null;
    protected Dialect2 provider = null;
    /**
     * Null means closed: open fills it, close resets it, and ensureOpen throws while it is null.
     */
    public Connection connection = null;

    protected ResultHandler logger;//log sink

    // ----------------------------------------------------------------------
    // Abstract methods implemented by subclasses
    // ----------------------------------------------------------------------
    protected abstract String getProviderName();

    /**
     * open passes the provider name setting, the connection string and null for the settings map.
     */
    protected abstract Dialect2 createProvider(String connSetting,
            String dbConnStr, HashMap<String, String> settings) throws Exception;

    protected abstract NameFilterTransform createQueryRewriter();

    /**
     * buildConnectionSettings calls this with every setting name lowercased, so implementations
     * look up lowercase keys.
     */
    protected abstract String buildConnectionString(HashMap<String, String> settings) throws
            Exception;

    /**
     * getParamValue calls this before its own per-type coercion, passing 1 as the flag when
     * ReplaceInvalidDatesWithNull is true and 0 otherwise.
     */
    protected abstract Object convertParamValue(Object oriValue, int sqlType,
            int sqlDateToNullFlag) throws Exception;

    /**
     * readSchemaInfo reads the catalog through this TABLE_CATALOG column, while the table, column
     * and catalog readers use readTableCat and its TABLE_CAT column. Subclasses override these
     * readers when their driver names the columns differently.
     */
    protected String readTableCatalog(ResultSetReader r) throws Exception {
        return r.getString("TABLE_CATALOG");
    }

    protected String readTableCat(ResultSetReader r) throws Exception {
        return r.getString("TABLE_CAT");
    }

    protected String readTableSchema(ResultSetReader r) throws Exception {
        return r.getString("TABLE_SCHEM");
    }

    protected String readProcedureCatalog(ResultSetReader r) throws Exception {
        return r.getString("PROCEDURE_CAT");
    }

    /**
     * Keeps the fifteen listed JDBC codes and turns any other code into VARCHAR. For example
     * Types.CHAR, Types.NUMERIC and the -99 that readColumnInfo uses for a missing DATA_TYPE all
     * become VARCHAR. getSqlTypeName and getParamValue have a case for each kept code.
     */
    protected int normalizeSqlType(int sqlType) {
        switch (sqlType) {
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.BINARY:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.VARCHAR:
        case Types.BOOLEAN:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.JAVA_OBJECT:
        case Types.BLOB:
            return sqlType;
        default:
            break;
        }

        return Types.VARCHAR;
    }

    /**
     * The base ignores both arguments and returns "true". readColumnInfo stores the result as the
     * isSearchable entry of each column's extra settings.
     */
    protected String getBooleanLiteral(int sqlDataTypeCode, String defVal) {
        return "true";
    }

    /**
     * getParamValue hands these patterns to ParamValue.setFormats before reading the value as a
     * string: this one for TIMESTAMP, getTimestampFormat for DATE and getTimeFormat for TIME. Each
     * matches the text that Timestamp.valueOf, Date.valueOf or Time.valueOf then parses.
     */
    protected String getDateTimeFormat() {
        return "yyyy-MM-dd HH:mm:ss.SSS";
    }

    protected String getDateFormat() {
        return "MM/dd/yyyy HH:mm:ss";
    }

    protected String getTimestampFormat() {
        return "yyyy-MM-dd";
    }

    protected String getTimeFormat() {
        return "HH:mm:ss";
    }
    /**
     * JDBC takes the timeout in seconds. It is a hook so a subclass can adapt the call for a
     * driver.
     */
    protected void setQueryTimeout(Statement command,
                                   int queryTimeout) throws Exception {
        command.setQueryTimeout(queryTimeout);
    }
    /**
     * Maps direction text to the column direction codes used by the metadata: "IN" gives 1, "OUT"
     * gives 4, "INOUT" or "IN/OUT" gives 2, and anything else, null included, gives 0.
     */
    protected int parseParamDirection(String direction) {
        if (StringUtil.isSame("IN", direction)) {
            return 1;
        } else if (StringUtil.isSame("OUT", direction)) {
            return 4;
        } else if (StringUtil.isSame("INOUT", direction) ||
                   StringUtil.isSame("IN/OUT", direction)) {
            return 2;
        }
        return 0;
    }

    /**
     * Wraps a procedure name in JDBC escape call syntax, one placeholder per parameter. For
     * "dbo.P" with parameters RETURN_VALUE (direction 1), a and b, the result is "{? = CALL
     * dbo.P(?,?)}". With no parameters it is "{CALL dbo.P}". Text already starting with "?" or
     * "call" only gets the braces.
     */
    protected String buildCallText(String command, ParameterList params) {
        //{ [? =] call sp[(?,...)]}
        String p = null;
        // The test runs on a trimmed and lowercased copy, so " CALL p(?)" is also treated as
        // ready-made call text.
        String tex = StringUtil.toLowerCase(command.trim());
        if (tex.startsWith("?") || tex.startsWith("call")) {
            p = command;
        } else {
            String retVal = "";
            String expr = "";
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    // A RETURN_VALUE name, matched case-insensitively, with direction 1 becomes
                    // the leading "? = " and takes no slot in the argument list. Several such
                    // entries still yield a single "? = ".
                    if (params.get(i).getDirection()
                        == ConnectionFactory2.DIRECTION_IN
                        && StringUtil.equalsIgnoreCase(params.get(i).getName(),
                                        "RETURN_VALUE")) {
                        retVal = "? = ";
                    } else {
                        expr += "?,";
                    }
                }
                // Drops the trailing comma, turning "?,?," into "(?,?)". When the only parameter
                // is the return slot, no parentheses are added.
                if (!StringUtil.isNullOrEmpty(expr)) {
                    expr = "(" + expr.substring(0, expr.length() - 1) + ")";
                }
            }
            p = retVal + "CALL " + command + expr;
        }
        return "{" + p + "}";
    }

    /**
     * Returns null for rows whose catalog differs, case-insensitively, from the requested one, and
     * readSchemas drops those rows. A null catalog keeps every row.
     */
    protected TableInfo readSchemaInfo(ResultSetReader r,
                                       String catalog) throws
            Exception {
        String tbCat = readTableCatalog(r);
        String tbSchema = readTableSchema(r);
        if (catalog != null && !StringUtil.equalsIgnoreCase(catalog, tbCat)) {
            return null;
        }
        return new TableInfo(tbCat, tbSchema, null);
    }

    /**
     * Builds a table entry from the TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE and REMARKS
     * columns at the reader's current row.
     */
    protected TableInfo3 readTableInfo(ResultSetReader r,
                                       String schema,
                                       String tableName,
                                       boolean isTable) throws Exception {
        String catalog = readTableCat(r);
        String schemaName = readTableSchema(r);
        String name = r.getString("TABLE_NAME");
        String type = r.getString("TABLE_TYPE");
        String desc = r.getString("REMARKS");
        return new TableInfo3(catalog, schemaName, name, type, null, desc,
                             false, null);
    }

    protected String readColumnName(ResultSetReader r,
                                    String catalog,
                                    String schema,
                                    String tableName) throws Exception {
        return r.getString("COLUMN_NAME");
    }

    /**
     * Builds a column entry from one getColumns row. The catalog, schema and table columns fall
     * back to the arguments, a missing DATA_TYPE reads as -99 and so becomes VARCHAR, and a
     * missing COLUMN_SIZE reads as 2000. Nullability comes from the IS_NULLABLE text with the
     * NULLABLE value as the fallback. A column is marked as a key when its exact name is in
     * primaryKeys.
     */
    protected ColumnInfo2 readColumnInfo(ResultSetReader r,
                                       List<String> primaryKeys,
                                       String tbCat,
                                       String tbSchema,
                                       String tableName) throws Exception {
        String catalog = r.getString("TABLE_CAT", tbCat);
        String schema = r.getString("TABLE_SCHEM", tbSchema);
        String table = r.getString("TABLE_NAME", tableName);
        String columnName = r.getString("COLUMN_NAME");
        int sqlType = normalizeSqlType(r.getInt("DATA_TYPE", -99));
        int maxLength = r.getInt("COLUMN_SIZE", 2000);
        // Passes the raw DATA_TYPE rather than the normalized code.
        String defValue = getBooleanLiteral(r.getInt("DATA_TYPE", -99),
                                            "");

        Hashtable dbConfig = new Hashtable();
        dbConfig.put("isSearchable", defValue);

        // The qualified name has the form "[cat].[schema].[table].[column]"; for example catalog
        // db, schema dbo, table T and column Id give "[db].[dbo].[T].[Id]".
        return new ColumnInfo2 (
            r.getInt("ORDINAL_POSITION"),
            StringUtil.format("[{0}].[{1}].[{2}].[{3}]", new String[] {
                         catalog, schema, table, columnName}),
            catalog,
            schema,
            table,
            null,
            columnName,
            null,
            sqlType,
            maxLength,
            ColumnSizer.computePrecision(sqlType, maxLength),
            r.getInt("DECIMAL_DIGITS"),
            getSqlTypeName(sqlType),
            r.getBoolean("IS_GENERATEDCOLUMN"),
            true,
            false,
            StringUtil.parseBoolean(r.getString("IS_NULLABLE"),
                                    r.getBoolean("NULLABLE")),
            r.getBoolean("ISREADONLY"),
            primaryKeys.contains(columnName),
            StringUtil.parseBoolean(r.getString("IS_AUTOINCREMENT"), false),
            r.getString("REMARKS"), null, dbConfig);
    }

    /**
     * The schema comes from PROCEDURE_SCHEM, or from the argument when the row has none. The
     * catalog is the argument, which readProcedures fills from the row's PROCEDURE_CAT.
     */
    protected ProcedureInfo readProcedureInfo(ResultSetReader r,
                                            String catalog,
                                            String schema) throws Exception {
        String procName = r.getString("PROCEDURE_NAME");
        return new ProcedureInfo(catalog,
                                StringUtil.coalesce(r.getString("PROCEDURE_SCHEM"),
                schema),
                procName,
                r.getString("PROCEDURE_TYPE"),
                r.getString("REMARKS"), null);
    }

    protected ProcedureParamInfo readProcedureParameter(ResultSetReader r,
            String catalog,
            String schema,
            String procName) throws Exception {
        String spName = r.getString("PROCEDURE_NAME");
        String spSchema = r.getString("PROCEDURE_SCHEM", schema);
        String pm = r.getString("COLUMN_NAME");
        int dataType = normalizeSqlType(r.getInt("DATA_TYPE", -99));
        int maxLength = r.getInt("COLUMN_SIZE", 2000);
        int direction = r.getInt("COLUMN_TYPE", 0);

        return new ProcedureParamInfo(r.getInt("ORDINAL_POSITION"),
                                StringUtil.format("[{0}].[{1}].[{2}].[@{3}]",
                                new String[] {catalog, spSchema, spName, pm}),
                                catalog,
                                spSchema,
                                spName,
                                pm,
                                direction,
                                dataType,
                                maxLength,
                                ColumnSizer.computePrecision(dataType,
                maxLength),
                r.getInt("SCALE"),
                StringUtil.parseBoolean(r.getString("IS_NULLABLE"),
                                r.getBoolean("NULLABLE")),
                getSqlTypeName(dataType),
                r.getString("REMARKS"), null);
    }
    /**
     * The base returns null, so fetchLastResultSet returns no row after an insert. A subclass
     * returns SQL that reads the generated value of columnName.
     */
    protected String buildIdentityValueSql(String columnName,
                                    String catalog,
                                    String schema,
                                    String tableName) throws Exception {
        return null;
    }

    /**
     * Binds one parameter at a 1-based index of a prepared or callable statement and fills in the
     * parameter's name if it had none.
     */
    protected void setStatementParameter(PreparedStatement command,
                                       ParamValue p,
                                       ProcedureParamInfo metaData,
                                       int index) throws
            Exception {
        logMessage(StringUtil.format("Invoking createStatement. Name:{0}, Value:{1}",
                           new String[] {p.getName(), p.getValueString()}),
                           LOG_LEVEL_INFO);

        String parameterName = p.getName();
        // Name fallback order: the parameter's own name, then the metadata name, then "p" plus the
        // index. A nameless parameter at index 3 with no metadata becomes "p3", and that name is
        // written back to the parameter.
        if (StringUtil.isNullOrEmpty(parameterName) && metaData != null) {
            parameterName = metaData.getName();
        }

        if (StringUtil.isNullOrEmpty(parameterName)) {
            parameterName = "p" + index;
        }

        if (StringUtil.isNullOrEmpty(p.getName())) {
            p.setName(parameterName);
        }

        // The provider's JDBC code for the parameter type is used for the conversion in
        // getParamValue, for setNull and for registerOutParameter alike.
        int dbType = provider.toSqlType(p.getType());

        Object vl = getParamValue(p, dbType);

        // 0: input, 1: output, 2: input/output
        if (p.getDirection() == 0 ||
            p.getDirection() == 2) {
            if (vl == null) {
                command.setNull(index, dbType);
            } else {

                command.setObject(index, vl);
            }
        }

        // Output (1) and input/output (2) are registered as out parameters, so an input/output
        // parameter is both set and registered at the same index. Registration needs a
        // CallableStatement; a plain prepared statement raises a data access error.
        if (p.getDirection() == 1 ||
            p.getDirection() == 2) {
            if (!(command instanceof CallableStatement)) {
                throw createDataAccessError(
                        "Incorrect statement type.");
            } else {
                ((CallableStatement) command).registerOutParameter(index, dbType);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Entry logic
    // ----------------------------------------------------------------------
    // Sets a data connection object for this connection factory.
    @Override
    public void setDataConnection(RedisSession dynamicConnection) {
        // Takes the logger from the new data connection. A null argument clears the connection but
        // leaves the previous logger in place.
        dataConnection = dynamicConnection;
        if (dataConnection != null) {
            this.logger = dataConnection.getLogger();
        }
    }

    //Opens the database connection.
    @Override
    public void open() throws Exception {
        // A second open on an open factory does nothing.
        if (connection != null) {
            return;
        }

        if (dataConnection == null) {
            throw createDataAccessError("IDataConnection must be set.");
        }

        // Settings of this connection type are rebuilt into a new settings object before any value
        // is read below. buildConnectionSettings reads the logger of the original connection, so
        // the replacement happens only after that call returns.
        if (dataConnection instanceof RedisConnection2) {
            this.dataConnection = buildConnectionSettings((RedisConnection2) dataConnection);
        }

        // A missing or unparsable commandtimeout keeps 30 seconds.
        this.commandTimeout = StringUtil.parseInt(dataConnection.getSetting("commandtimeout"), 30);

        // The provider name and the connection string each fall back to a cache-prefixed setting
        // when the primary setting is null or empty.
        String connSetting = dataConnection.getSetting("providername");
        if (StringUtil.isNullOrEmpty(connSetting)) {
            connSetting = dataConnection.getSetting("cacheprovider");
        }

        String connectionString = dataConnection.getSetting("connectionstring");
        if (StringUtil.isNullOrEmpty(connectionString)) {
            connectionString = dataConnection.getSetting("cacheconnection");
        }

        // The dialect must exist before connect, getOptions in createMetaSettings and every later
        // rendering step.
        provider = createProvider(connSetting, connectionString, null);

        //register alternative query processors
        String ext = ClassCache.instance.getValue(ConfigKey.
                                    AltQueryProcessor);
        // The configured alternative query processor names are split on ';' and passed to the
        // provider as parameter names.
        if (ext.length() > 0) {
            String[] extItems = StringUtil.splitByChar(ext, true, ';');
            provider.setParamNames(extItems);
        }

        // Once this returns, connection is non-null and ensureOpen passes.
        connection = provider.connect(connectionString);

        // Driver and database product names and versions are logged only when a logger is present.
        if (logger != null) {
            logger.logFormatted(5, "",
                                "RealDB Connected. Driver Name: '{0}', Driver Version: '{1}', Driver DB Product Name: '{2}', Driver DB Product Version: '{3}'",
                                new String[] {
                connection.getMetaData().getDriverName(),
                connection.getMetaData().getDriverVersion(),
                connection.getMetaData().getDatabaseProductName(),
                connection.getMetaData().getDatabaseProductVersion()});
        }

        // The driver's current auto-commit value seeds the cached flag, and the rewriter and
        // identifier settings are made last, after the provider exists, because createMetaSettings
        // reads provider.getOptions().
        autoCommit = connection.getAutoCommit();
        queryRewriter = createQueryRewriter();

        //Initialize meta data settings
        metaSettings = createMetaSettings();

    }

    // Closes the database connection.
    @Override
    public void close() throws Exception {
        // A failure while closing the statement is ignored so that the connection is still closed.
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ex) {
            }
            statement = null;
        }

        // The finally block clears connection even if the driver's close throws, so the factory
        // counts as closed and a later open reconnects.
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } finally {
            connection = null;
        }
    }

    //Test the connection to database.
    @Override
    public void testConnection() throws Exception {
        // Succeeds when the connection is open and, if the driver connection class has a public
        // no-argument testConnection method, that method returns normally.
        Throwable e = null;
        try {
            ensureOpen();
            logMessage("Invoking testConnection",
                            LOG_LEVEL_INFO);
            Method m = null;
            try {
                // Lookup errors are swallowed and leave m null; in that case only ensureOpen has
                // checked the connection.
                m = this.connection.getClass().getMethod("testConnection",
                                                new Class[] {});
            } catch (Throwable ex) {}
            if (m != null) {
                m.invoke(this.connection, new Object[] {});
            }
            logMessage("Success testConnection. ",
                            LOG_LEVEL_INFO);
        } catch (Throwable ex) {
            // A failure inside the reflected call arrives wrapped in InvocationTargetException, so
            // its cause is reported instead of the wrapper.
            if (ex instanceof InvocationTargetException) {
                InvocationTargetException ine = (InvocationTargetException) ex;
                e = ine.getCause();
            } else {
                e = ex;
            }
        } finally {
            // Any failure, including a closed connection from ensureOpen, is logged and rethrown
            // as WrappedException2 carrying only the message text prefixed with "Test Connection:
            // ".
            if (e != null) {
                logMessage("Error testConnection. ERROR:" +
                               StringUtil.getErrorMessage(e),
                               LOG_LEVEL_INFO);
                throw new WrappedException2(
                        "Test Connection: " + StringUtil.getErrorMessage(e));
            }
        }
    }

    // ----------------------------------------------------------------------
    // Catalog & Schema
    // ----------------------------------------------------------------------
    // Returns null by default.
    @Override
    public String[] getCatalogs3() throws Exception {
        return null;
    }

    // Returns null by default.
    @Override
    public TableInfo[] getSchemas3(String catalog) throws Exception {
        return null;
    }

    // ----------------------------------------------------------------------
    // Table & view
    // ----------------------------------------------------------------------
    // Returns tables at the specified catalog and schema.
    @Override
    public TableInfo3[] getTables3(String catalog,
                                 String schema,
                                 String tableName) throws Exception {
        // queryTables is called with a null name pattern, so every table of the catalog and schema
        // is returned.
        ensureOpen();
        logMessage(StringUtil.format("Invoking getTables({0}, {1})",
                        new String[] {catalog, schema}),
                        LOG_LEVEL_INFO);

        return queryTables(catalog, schema, true);
    }

    // Returns views at the specified catalog and schema.
    @Override
    public TableInfo3[] getViews3(String catalog,
                                String schema,
                                String tableName) throws Exception {
        // Same listing as getTables3, filtered to the VIEW table type.
        ensureOpen();
        logMessage(StringUtil.format("Invoking getViews({0}, {1})",
                        new String[] {catalog, schema}),
                        LOG_LEVEL_INFO);

        return queryTables(catalog, schema, false);
    }

    // ----------------------------------------------------------------------
    // Column & index
    // ----------------------------------------------------------------------
    // Returns columns of a table.
    @Override
    public ColumnInfo2[] getColumns3(String catalog,
                                  String schema,
                                  String tableName) throws Exception {
        ensureOpen();
        logMessage(StringUtil.format("Invoking getColumns({0}, {1}, {2})",
                        new String[] {catalog, schema, tableName}),
                        LOG_LEVEL_INFO);

        // Primary keys are read first so that readColumnInfo can flag key columns while the column
        // rows are read. A null column pattern lists every column.
        List primaryKeys = getPrimaryKeys4(catalog, schema, tableName);
        return readColumns(new ResultSetReader(connection.getMetaData().
                                                    getColumns(catalog,
                schema, tableName, null)),
                primaryKeys,
                catalog,
                schema,
                tableName);
    }

    // Indexes are not supported.
    @Override
    public IndexInfo[] getIndexes(String catalog,
                                  String schema,
                                  String tableName) throws Exception {
        throw new NotSupportedException("Get_indexes is not supported.");
    }

    // ----------------------------------------------------------------------
    // Stored procedures
    // ----------------------------------------------------------------------
    // Returns stored procedures at the specified catalog and schema.
    @Override
    public ProcedureInfo[] getProcedures3(String catalog,
                                        String schema,
                                        String procedureName) throws Exception {
        ensureOpen();
        logMessage(StringUtil.format("Invoking getProcedures({0}, {1})",
                        new String[] {catalog, schema}),
                        LOG_LEVEL_INFO);

        // The procedure name pattern passed to the driver is null, so every procedure of the
        // catalog and schema is listed.
        return readProcedures(new ResultSetReader(connection.getMetaData().
                                                       getProcedures(catalog,
                schema, null)), catalog, schema);
    }

    // Returns parameter info for the specified procedure in the specified catalog and schema.
    @Override
    public ProcedureParamInfo[] getProcedureParameters3(String catalog,
            String schema,
            String procedureName) throws
            Exception {
        ensureOpen();
        logMessage(StringUtil.format(
                "Invoking getProcedureParameters({0}, {1}, {2})",
                new String[] {catalog, schema, procedureName}),
                        LOG_LEVEL_INFO);

        // procedureName is the driver's name pattern and the column pattern is null, so all
        // parameters of matching procedures are listed, including any return row.
        return readProcedureParameters(new
                                            ResultSetReader(connection.getMetaData().
                getProcedureColumns(catalog,
                                    schema,
                                    procedureName,
                                    null)),
                                            catalog,
                                            schema,
                procedureName);
    }

    /**
     * Name under which fetchLastResultSet runs its follow-up queries through execute.
     */
    public QueryResult execute3(CallContext qc, ParameterList params, int param) throws Exception { return execute(qc, params, param); }

    //Executes the query.
    @Override
    public QueryResult execute(CallContext qc,
                                                  ParameterList params,
                                                  int param)
            throws Exception {
        // Works in four steps: turn the call into SQL text, choose the JDBC statement kind, bind
        // parameters, and then either run an update-style statement and return a count or re-read
        // rows, or run a query and hand its result set over. The created statement is stored in
        // the statement field so close() can release it. The int argument is not read here.
        ensureOpen();

        Statement command = null;

        String sqlcommand = null;

        //validate SQL query
        if (StringUtil.isNullOrEmpty(qc.getStatement().getText())) {
            // Null or empty text is rejected before anything is prepared.
            throw DataAccessMessages.createException(getProviderName(),
                    "The query string is empty.", new Object[]{});
        }

        // command type 4 is a stored procedure call
        if (StringUtil.parseBoolean(dataConnection.getSetting(ConnectionOptionNames.QUERY_PASSTHROUGH), false)) {
            // With QueryPassthrough on, the text goes to the driver as written: no rendering, no
            // procedure metadata lookup and no call-syntax wrapping. Command type 4 still leads to
            // prepareCall below.
            sqlcommand = qc.getStatement().getText();
        } else {
            // For a procedure (command type 4) the parameter list is rebuilt from the procedure's
            // metadata in declared order, with return and output slots included. buildCallText
            // then adds one placeholder per entry of that list.
            sqlcommand = resolveSqlText(qc);
            if (qc.getCommandType() == 4) {
                params = resolveParamsForProc(sqlcommand, params);
                sqlcommand = buildCallText(sqlcommand, params);
            }
        }

        // Procedures and call syntax get a CallableStatement, a non-empty parameter list gets a
        // PreparedStatement, and anything else a plain Statement that receives its text only at
        // execute time.
        if (qc.getCommandType() == 4 || qc.getStatement().
            isCallSyntax()) {
            command = connection.prepareCall(sqlcommand);
        } else if (params != null && params.size() > 0) {
            command = connection.prepareStatement(sqlcommand);
        } else {
            command = connection.createStatement();
        }

        // Each call replaces the stored statement without closing the previous one.
        statement = command;

        //Set Command Timeout
        setQueryTimeout(statement, commandTimeout);

        //set command parameters
        if (params != null && params.size() > 0) {
            // The cast holds because a non-empty list always led to prepareCall or
            // prepareStatement above. Procedures go through setProcParams, which orders the return
            // slot and registers output parameters, and other statements through setQueryParams,
            // which binds inputs only.
            if (qc.getCommandType() == 4 || qc.getStatement().
                isCallSyntax()) {
                setProcParams((PreparedStatement) statement, qc, params);
            } else {
                setQueryParams((PreparedStatement) statement, params);
            }
        }

        if (qc.getCommandType() == 4 || qc.getStatement().
            isCallSyntax()) {
            // Procedure calls are not executed here; the callable statement and its parameter list
            // are handed to SessionReader.
            return new SessionReader((CallableStatement) statement, params, this);
        } else {
            //Determine if the query modifies data or has no statement tree.
            boolean result = !((qc.getStatement().getStatement() != null) && (qc.getStatement().getQueryType() != CommandType.INSERT && qc.getStatement().getQueryType() != CommandType.UPDATE && qc.getStatement().getQueryType() != CommandType.UPSERT && qc.getStatement().getQueryType() != CommandType.DELETE && qc.getStatement().getQueryType() != CommandType.CREATE && qc.getStatement().getQueryType() != CommandType.ALTERTABLE && qc.getStatement().
                getQueryType() != CommandType.DROP && qc.getStatement().getQueryType() != CommandType.REPLICATE && qc.getStatement().getQueryType() != CommandType.CACHE && qc.getStatement().
                getQueryType() !=
                CommandType.CHECKCACHE));

            // result is true when the statement has no parse tree, or when its query type is
            // INSERT, UPDATE, UPSERT, DELETE, CREATE, ALTERTABLE, DROP, REPLICATE, CACHE or
            // CHECKCACHE. For example unparsed text and a parsed DELETE take this branch, while a
            // parsed SELECT takes the else branch.
            if (result == true) {
                int recorders = 0;
                try {
                    if (statement instanceof PreparedStatement) {
                        ((PreparedStatement) statement).execute();
                    } else {
                        statement.execute(sqlcommand);
                    }

                    // The JDBC update count, which is -1 when the statement produced a result set
                    // instead of a count.
                    recorders = statement.getUpdateCount();
                } catch (Exception ex) {
                    logMessage(StringUtil.format(
                            "Failed to execute {0}, {1}.",
                            new String[] {sqlcommand, StringUtil.getErrorMessage(ex)}),
                            1);
                    // The failure is logged at level 1 and rethrown; the finally block still
                    // closes the statement.
                    throw ex;
                } finally {
                    if (statement != null) {
                        try {
                            statement.close();
                        } catch (Exception ex2) {
                            logMessage(StringUtil.format(
                                    "Failed to close statement {0}, {1}.",
                                    new String[] {sqlcommand,
                                                     StringUtil.getErrorMessage(ex2)}),
                                            1);
                        }
                        // The field is cleared so that close() does not close this statement
                        // again.
                        statement = null;
                    }
                }

                QueryResult result2 = null;
                // Rows are re-read only for a parsed statement, with auto-commit on and
                // IgnoreQueryAfterUpdate not set to true. buildConnectionSettings sets that flag
                // to true for nested connections, so they skip this step.
                if (qc.getStatement().getStatement() != null && autoCommit == true && !StringUtil.parseBoolean(getConnectionSetting("IgnoreQueryAfterUpdate"),
                                               false)) {
                    result2 = fetchLastResultSet(qc, params);
                }

                logMessage(StringUtil.format("Succeed to execute {0}, RowsAffected: {1}.",
                                new String[] {sqlcommand, recorders + ""}),
                                LOG_LEVEL_INFO);
                // When no rows were re-read, the caller gets an empty cursor carrying the affected
                // row count.
                result2 = (result2 == null) ? new EmptyCursor(recorders) : result2;

                return result2;
            } else {
                // Here the statement stays open, because the returned ResultSetResult reads from
                // it.
                if (statement instanceof PreparedStatement) {
                    ((PreparedStatement) statement).execute();
                } else {
                    statement.execute(sqlcommand);
                }
                ResultSet rs = statement.getResultSet();
                if (rs == null) {
                    // A statement that produced no result set yields an empty cursor with -1 as
                    // its count.
                    return new EmptyCursor(-1);
                } else {
                    logMessage(StringUtil.format("Succeed to execute {0}.",
                                            new String[] {sqlcommand}),
                                    LOG_LEVEL_INFO);
                    return new ResultSetResult(statement,
                            rs, qc.getStatement().getStatement(),
                            -1, this);
                }
            }
        }
    }

    //Executes the command.
    @Override
    public QueryResult executeCommand(CallContext qc) throws Exception {
        // The base returns null, so the one-argument execute, which delegates here, also returns
        // null unless a subclass overrides this.
        return null;
    }

    // ----------------------------------------------------------------------
    // Implementation of RecordLoader
    // ----------------------------------------------------------------------
    @Override
    public RecordSet sync(QueryResult rs, SqlIdentifier tableIdentifier,
                               ExecutionOptions option) throws Exception {
        // The loader is made once per factory and reused for each later sync.
        if (this.recordLoader == null) {
            this.recordLoader = getRecordLoaderOrNull();
        }
        return this.recordLoader.loadRecordSet(rs, tableIdentifier, option);
    }

    // ----------------------------------------------------------------------
    // Transaction
    // ----------------------------------------------------------------------
    // Gets a value indicating whether or not to auto-commit the connection.
    @Override
    public boolean getAutoCommit() throws Exception {
        return this.autoCommit;
    }

    // Sets a value indicating whether or not to auto-commit the connection.
    @Override
    public void setAutoCommit(boolean value) throws Exception {
        // The driver is changed first, and the cached flag only after the driver accepted the
        // value.
        ensureOpen();
        try {
            connection.setAutoCommit(value);
        } catch (SQLException ex) {
            // Only the SQL state "S1011" is swallowed; the cached flag is then set anyway. Any
            // other SQLException propagates and leaves the flag unchanged.
            if (!"S1011".equals(ex.getSQLState())) {
                throw ex;
            }
        }

        autoCommit = value;
    }

    // Only logs the call.
    @Override
    public void beginTransaction() throws Exception {
        // Starts nothing on the driver; the call is only logged.
        ensureOpen();
        logMessage("Invoking beginTransaction. SQL: ", LOG_LEVEL_INFO);
    }

    // Commits the database transaction.
    @Override
    public void commitTransaction() throws Exception {
        ensureOpen();
        logMessage("Invoking commitTransaction. ", LOG_LEVEL_INFO);
        // Commits through the driver on the open connection; commit and rollback below are also
        // reached through the short aliases.
        connection.commit();
    }

    // Rolls back a transaction from a pending state.
    @Override
    public void rollbackTransaction() throws Exception {
        ensureOpen();
        logMessage("Invoking rollbackTransaction. ", LOG_LEVEL_INFO);
        connection.rollback();
    }

    //Gets the isolation level of the transaction.
    @Override
    public int getIsolationLevel() throws Exception {
        ensureOpen();
        // Four JDBC levels map to the factory codes. Any other level, such as TRANSACTION_NONE,
        // returns the last requested code, or -1 if setIsolationLevel was never called.
        int isolationLevel = connection.getTransactionIsolation();
        switch (isolationLevel) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            return ISOLATION_READ_UNCOMMITTED;
        case Connection.TRANSACTION_READ_COMMITTED:
            return ISOLATION_READ_COMMITTED;
        case Connection.TRANSACTION_REPEATABLE_READ:
            return ISOLATION_REPEATABLE_READ;
        case Connection.TRANSACTION_SERIALIZABLE:
            return ISOLATION_SERIALIZABLE;
        }

        return requestedIsolationLevel;
    }

    //Sets the isolation level of the transaction.
    @Override
    public void setIsolationLevel(int value) throws Exception {
        ensureOpen();
        // Stored before translation, so getIsolationLevel can still report a code that has no JDBC
        // match.
        this.requestedIsolationLevel = value;
        // Codes outside the four cases, ISOLATION_SNAPSHOT among them, leave TRANSACTION_NONE to
        // be passed to the driver.
        int isolationLevel = Connection.TRANSACTION_NONE;
        switch (value) {
        case ISOLATION_READ_UNCOMMITTED:
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
            break;
        case ISOLATION_READ_COMMITTED:
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
            break;
        case ISOLATION_REPEATABLE_READ:
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
            break;
        case ISOLATION_SERIALIZABLE:
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
            break;
        }

        connection.setTransactionIsolation(isolationLevel);
    }

    /**
     * Does nothing, so a running statement is left to finish or to hit the commandTimeout set on
     * it.
     */
    @Override
    public void cancel() throws Exception {
    }

    @Override
    public ConfigContext getConfigContext() {
        // Made on first use with both setting maps cleared, then reused.
        if (settings == null) {
            SettingsBuilder builder = new SettingsBuilder();
            settings = new ConfigContext(builder);
            settings.baseSettings = null;
            settings.extraSettings = null;
        }
        return settings;
    }

    /**
     * The listener is not stored, so getListener returns null.
     */
    @Override
    public void setListener(ConnectionProperties2 value) {
    }

    @Override
    public ConnectionProperties2 getListener() {
        return null;
    }

    /**
     * The base returns null rather than a second connection.
     */
    @Override
    public Connection3 duplicate() throws Exception {
        return null;
    }

    // The members of Connection3 under the names the provider's callers use, handed on to the
    // methods above.
    public ConfigContext getSettings() { return getConfigContext(); }

    @Override
    public void setParent(ConnectionProperties2 parent) { setListener(parent); }

    @Override
    public ConnectionProperties2 getParent() { return getListener(); }

    /**
     * The argument is cast to RedisSession; a Connection6 of another type makes the cast throw
     * ClassCastException.
     */
    @Override
    public void setConnection(Connection6 connection) { setDataConnection((RedisSession) connection); }

    @Override
    public void commit() throws Exception { commitTransaction(); }

    @Override
    public void rollback() throws Exception { rollbackTransaction(); }

    @Override
    public int getTransactionIsolation() throws Exception { return getIsolationLevel(); }

    @Override
    public void setTransactionIsolation(int level) throws Exception { setIsolationLevel(level); }

    @Override
    public String[] getCatalogs() throws Exception { return getCatalogs3(); }

    @Override
    public TableInfo[] getSchemas(String catalog) throws Exception { return getSchemas3(catalog); }

    @Override
    public TableInfo3[] getTables(String catalog, String schema, String table) throws Exception { return getTables3(catalog, schema, table); }

    @Override
    public TableInfo3[] getViews(String catalog, String schema, String view) throws Exception { return getViews3(catalog, schema, view); }

    @Override
    public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception { return getColumns3(catalog, schema, table); }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception { return getProcedures3(catalog, schema, procedure); }

    @Override
    public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception { return getProcedureParameters3(catalog, schema, procedure); }

    /**
     * Delegates to executeCommand, whose base version returns null.
     */
    @Override
    public QueryResult execute(CallContext call) throws Exception { return executeCommand(call); }

    // Clears the warnings of the driver's connection when it is open.
    @Override
    public void clearWarnings() throws Exception {
        // Does nothing while the factory is closed.
        if (connection != null) {
            connection.clearWarnings();
        }
    }

    // Statements are not prepared ahead: each execute prepares its own.
    @Override
    public QueryResult prepare(CallContext call) throws Exception {
        return null;
    }

    // Every command is sent to the driver when it runs: nothing is held back.
    @Override
    public void flush() throws Exception {
    }

    // The connection holds no per-use state beyond the open driver connection.
    @Override
    public void release() throws Exception {
    }

    // The factory wraps no other provider.
    @Override
    public Connection3 getDelegate() throws Exception {
        return null;
    }

    /**
     * Called at the start of most public operations; the exception names the provider from
     * getProviderName.
     */
    public void ensureOpen() throws Exception {
        if (connection == null) {
            throw DataAccessMessages.createException(getProviderName(),
                    "The '{0}' connection is not opened",
                    new Object[]{getProviderName()});
        }
    }

    /**
     * Logs first and returns an empty list for a null or empty table name without requiring an
     * open connection. Otherwise it needs the connection and reads key column names through
     * readPrimaryKeys.
     */
    public List<String> getPrimaryKeys4(String catalog, String schema,
                                   String tableName) throws Exception {
        logMessage(StringUtil.format("Invoking getPrimaryKeys({0}, {1}, {2})",
                                new String[] {catalog, schema, tableName}),
                                LOG_LEVEL_INFO);

        List<String> pks = new ArrayList<String>();
        if (StringUtil.isNullOrEmpty(tableName)) {
            return pks;
        }

        ensureOpen();

        return readPrimaryKeys(new ResultSetReader(connection.getMetaData().
                                                        getPrimaryKeys(catalog,
                schema, tableName)),
                                catalog,
                                schema,
                                tableName);
    }

    /**
     * Returns the raw driver connection, which is null while closed.
     */
    public Connection getConnection() {
        return connection;
    }

    public Dialect2 getDbProvider() {
        return provider;
    }

    /**
     * This method and the three after it throw NotSupportedException naming the provider;
     * subclasses whose database supports the operation override them.
     */
    public void mergeTable(SqlIdentifier sourceTableIdentifier,
                           SqlIdentifier targetTableIdentifier) throws Exception {
        throw new NotSupportedException(DataAccessMessages.format(
                "The merge operation is not supported in {0} data base.",
                new Object[]{getProviderName()}));
    }

    public SqlIdentifier createTempTable(SqlIdentifier baseTableIdentifier,
                                         SqlIdentifier sourceIdentifier,
                                         boolean truncate) throws Exception {
        throw new NotSupportedException(DataAccessMessages.format(
                "The create temp table operation is not supported in {0} data base.",
                new Object[]{getProviderName()}));
    }

    public PreparedStatement prepareUpsertStatement(SqlIdentifier
            baseTableIdentifier, ColumnInfo2[] columns) throws Exception {
        throw new NotSupportedException(DataAccessMessages.format(
                "'{0}' operation is not supported in '{1}' database.",
                new Object[]{"Prepare Upsert Statement", getProviderName()}));
    }

    public void setUpsertParameters(PreparedStatement command,
                                    ColumnInfo2[] columns,
                                    Object[] parameters) throws Exception {
        throw new NotSupportedException(DataAccessMessages.format(
                "'{0}' operation is not supported in '{1}' database.",
                new Object[]{"Set Upsert Statement Parameters",
                            getProviderName()}));
    }

    /**
     * Renders a parsed statement into dialect SQL in two passes: the generic builder writes
     * quoted, qualified SQL, which is parsed again and passed to provider.buildQuery. The rewriter
     * changes the wrapped tree before rendering.
     */
    public String renderExpression(AbstractStatement expression) throws
            Exception {
        // Apply the query rewriter before rendering.
        SqlStatement stt = new SqlStatement(expression);
        if (queryRewriter != null) {
            queryRewriter.rewrite(stt);
        }

        SqlBuilder sb = SqlBuilder.create();
        // Works on a clone so that turning on quoting and qualification does not change the shared
        // metaSettings that renderTableName uses.
        DbConnection d = metaSettings.clone();
        d.setQuoteIdentifiers(true);
        d.setQualifyNames(true);
        sb.setMetaSettings(d);
        sb.setStatement(stt.getStatement());

        String r = sb.toSql();
        r = provider.buildQuery(SqlStatement.parse(r));

        return r;
    }

    /**
     * Runs a parameterized query with the command timeout and binds only input parameters, at
     * 1-based positions. The returned reader receives both the statement and the result set.
     */
    protected ResultSetReader queryResultSet(String command,
                                             ParameterList params) throws Exception {
        PreparedStatement stmt = this.connection.prepareStatement(command);
        this.setQueryTimeout(stmt, this.commandTimeout);
        this.setQueryParams(stmt, params);
        ResultSet newReader = stmt.executeQuery();
        return new ResultSetReader(stmt, newReader);
    }

    protected TableInfo3[] queryTables(String catalog,
                                    String schema,
                                    boolean isTable) throws Exception {
        // The table name pattern is null and the type filter is the single type "TABLE" or "VIEW".
        return readTables(new ResultSetReader(connection.getMetaData().getTables(catalog,
                schema,
                null,
                new String[] {isTable ? "TABLE" : "VIEW"})),
                catalog,
                schema,
                isTable);
    }

    /**
     * index is zero-based and shifted by one for JDBC, so index 0 reads column 1. Long binary
     * columns come back as a stream, long or character large objects as Clob or NClob, date, time
     * and timestamp columns as their java.sql types, and all others through getObject.
     */
    protected Object getColumnValue(ResultSet reader, int index, int code) throws Exception {
        Object value =
            (code == java.sql.Types.LONGVARBINARY) ?
            reader.getBinaryStream(index + 1) :
            ((code == java.sql.Types.LONGVARCHAR || code == java.sql.Types.CLOB) ?
             reader.getClob(index + 1) :
             ((code == Types.LONGNVARCHAR || code == Types.NCLOB) ?
              reader.getNClob(index + 1) :
              (code == java.sql.Types.DATE ?
               reader.getDate(index + 1) :
               (code == java.sql.Types.TIME ?
                reader.getTime(index + 1) :
                (code == java.sql.Types.TIMESTAMP ?
                 reader.getTimestamp(index + 1) :
                 reader.getObject(index + 1))))));
        return value;
    }

    /**
     * Takes the provider's identifier options and sets the lowercase and uppercase storage flags
     * from the connection settings, each false when missing or unparsable.
     */
    protected DbConnection createMetaSettings() throws Exception {
        DbConnection jsmd = provider.getOptions();
        jsmd.setStoresLowerCaseIdentifiers(StringUtil.parseBoolean(getConnectionSetting(
                "StoresLowerCaseIdentifiers"), false));
        jsmd.setStoresUpperCaseIdentifiers(StringUtil.parseBoolean(getConnectionSetting(
                "StoresUpperCaseIdentifiers"), false));

        return jsmd;
    }

    /**
     * ordinal is the 1-based JDBC column number, stored in the result as ordinal - 1. The column
     * label serves as the name and the base column name.
     */
    protected ColumnInfo2 buildColumnInfo(ResultSet rs,
                                        ResultSetMetaData metaData,
                                        int ordinal,
                                        SqlIdentifier tableIdentifer) throws Exception {
        String catalog = null;
        try {
            // Drivers that reject catalog lookups leave catalog null.
            catalog = metaData.getCatalogName(ordinal);
        } catch (Throwable ex) {} //if do not support catalog, the exception can be ignored.

        String schema = metaData.getSchemaName(ordinal);
        String baseTableName = null;
        String table = null;
        String baseColumnName = metaData.getColumnLabel(ordinal);

        // Without a table identifier the table comes from the result metadata, with a null name
        // turned into ""; with one, the identifier's name is used for both the table and the base
        // table.
        if (tableIdentifer == null) {
            table =
                    metaData.getTableName(ordinal) == null ? "" : metaData.getTableName(ordinal);
            baseTableName = table;
        } else {
            table = tableIdentifer.getName();
            baseTableName = table;
        }

        boolean isIdentity = false;

        // The type code is normalized first, and a column whose driver type name is
        // "uniqueidentifier" is then given type name "UUID" and code 1111 instead.
        int sqlDataTypeCode = normalizeSqlType(metaData.getColumnType(ordinal));

        String st = SchemaMetadata.getTypeName(sqlDataTypeCode);

        //Set correct data types
        if (StringUtil.equalsIgnoreCase("uniqueidentifier",
                                    metaData.
                                    getColumnTypeName(ordinal))) {
            st = "UUID";
            sqlDataTypeCode = 1111;
        }

        //build column info
        ColumnInfo2 ci = new ColumnInfo2(ordinal - 1,
                                       StringUtil.format("[{0}].[{1}].[{2}].[{3}]", new String[] {catalog, schema, table, baseColumnName}),
                                       catalog,
                                       schema,
                                       table,
                                       baseTableName,
                                       baseColumnName,
                                       baseColumnName,
                                       sqlDataTypeCode,
                                       metaData.getColumnDisplaySize(ordinal),
                                       metaData.getPrecision(ordinal),
                                       metaData.getScale(ordinal),
                                       st,
                                       false,
                                       false,
                                       false,
                                       metaData.isNullable(ordinal) != 0,
                                       metaData.isReadOnly(ordinal),
                                       isIdentity,
                                       metaData.isAutoIncrement(ordinal),
                                       null,
                                       null,
                                       null);

        return ci;
    }

    /**
     * Produces the SQL text for execute. Procedures render their qualified name through the
     * identifier rules, statements that parsed without error render from their tree, and anything
     * else is returned as written.
     */
    protected String resolveSqlText(CallContext qc) throws Exception {
        String command = null;
        SqlStatement stmt = qc.getStatement();
        String oriSql = stmt.getText();

        logMessage("Invoking resolveSQLText. SQL: " + oriSql,
                        LOG_LEVEL_INFO);
        if (qc.getCommandType() == 4) {
            // command is still null here, so scope is always the statement text.
            String scope = command;
            if (StringUtil.isNullOrEmpty(scope)) {
                scope = stmt.getText();
            }

            // Resolve fully qualifed proc/table name
            KeyedHasher fnResolver = new KeyedHasher(
                    scope);
            String[] nameParts = MetadataBinder.resolveNameParts(fnResolver);
            SqlIdentifier si = null;
            // Three name parts fill catalog, schema and name; two parts are passed as the second
            // and later constructor arguments; anything else uses the first part alone.
            if (nameParts.length == 3) {
                si = new SqlIdentifier(nameParts[0], nameParts[1],
                                         nameParts[2]);
            } else if (nameParts.length == 2) {
                si = new SqlIdentifier(null,
                                     nameParts[0],
                                     nameParts[1], nameParts[1]);
            } else {
                si = new SqlIdentifier(null, null, nameParts[0],
                                         nameParts[0]);
            }
            command = renderTableName(si);
        } else if (stmt.getError() == null) {
            if (stmt.getStatement() != null) {
                command = renderExpression(stmt.getStatement());
                if (stmt.isCallSyntax()) {
                    // Rendering drops the escape braces, so call syntax gets them back.
                    command = "{" + command + "}";
                }
            } else {
                command = stmt.getText();
            }
        } else {
            command = stmt.getText();
        }
        logMessage("Success build query string. SQL:" + command,
                        LOG_LEVEL_INFO);
        return command;
    }

    /**
     * Returns null while no data connection is set, which the boolean parsing callers treat as
     * false.
     */
    protected String getConnectionSetting(String t) {
        if (dataConnection != null) {
            return dataConnection.getSetting(t);
        }
        return null;
    }

    /**
     * Collects distinct, non-empty catalog names in row order; duplicates are found by exact,
     * case-sensitive comparison. The reader is closed after the loop, and a null reader gives an
     * empty array.
     */
    protected String[] readCatalogs(ResultSetReader reader) throws Exception {
        List result = new ArrayList();
        if (reader != null) {
            while (reader.next()) {
                String catalog = readTableCat(reader);
                if (!StringUtil.isNullOrEmpty(catalog)
                    && !result.contains(catalog)) {
                    logMessage(StringUtil.format("CatalogInfo Catalog:{0}",
                                       new String[] {catalog}), LOG_LEVEL_INFO);
                    result.add(catalog);
                }
            }

            reader.close();
        }

        logMessage("Success getCatalogs. CatalogCount:" + result.size(),
                        LOG_LEVEL_INFO);
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Keeps one entry per catalog and schema pair, compared case-insensitively, and drops rows
     * that readSchemaInfo filtered out.
     */
    protected TableInfo[] readSchemas(ResultSetReader reader, String catalog) throws Exception {
        List result = new ArrayList();
        if (reader != null) {
            while (reader.next()) {
                TableInfo si = readSchemaInfo(reader, catalog);
                if (si != null) {
                    boolean found = false;
                    for (int i = 0; i < result.size(); i++) {
                        TableInfo sm = (TableInfo) result.get(i);
                        // Every entry is scanned even after a match. The log line is written only
                        // for a duplicate, and found keeps that row out of the result.
                        if (StringUtil.equalsIgnoreCase(si.getCatalog(),
                                                    sm.getCatalog())
                            && StringUtil.equalsIgnoreCase(si.getSchema(),
                                                       sm.getSchema())) {

                            logMessage(StringUtil.format("SchemaInfo Catalog:{0}, Schema:{1}",
                                               new String[] {si.getCatalog(),
                                               si.getSchema()}), LOG_LEVEL_INFO);
                            found = true;
                        }

                    }

                    if (!found) {
                        result.add(si);
                    }

                }
            }
            reader.close();
        }

        logMessage("Success getSchemas. SchemaCount:" + result.size(),
                        LOG_LEVEL_INFO);
        return (TableInfo[]) result.toArray(new
                                            TableInfo[result.size()]);
    }

    /**
     * Each row's own catalog and schema are passed to readTableInfo, and null entries from an
     * override are skipped. The reader is closed once all rows are read.
     */
    protected TableInfo3[] readTables(ResultSetReader reader,
                                  String catalog,
                                  String schema,
                                  boolean isTable) throws Exception {
        logMessage(StringUtil.format("Invoking getTables({0}, {1}, {2})",
                           new String[] {catalog, schema, isTable + ""}), LOG_LEVEL_INFO);
        List result = new ArrayList();
        if (reader != null) {
            while (reader.next()) {
                TableInfo3 ti = readTableInfo(reader,
                                           readTableCat(reader),
                                           readTableSchema(reader), isTable);
                if (ti != null) {
                    logMessage(StringUtil.format("TableInfo Catalog:{0}, Schema:{1}, Name:{2}",
                                       new String[] {ti.getCatalog(),
                                       ti.getSchema(),
                                       ti.getName()}), LOG_LEVEL_INFO);
                    result.add(ti);
                }
            }

            reader.close();
        }

        logMessage("Success getTables. tableCount:" + result.size(),
                        LOG_LEVEL_INFO);
        return (TableInfo3[]) result.toArray(new
                                           TableInfo3[result.size()]);
    }

    /**
     * primaryKeys is shared across all rows for the key flag. The row's own catalog and schema and
     * the requested table name are passed to readColumnInfo.
     */
    protected ColumnInfo2[] readColumns(ResultSetReader reader,
                                    List<String> primaryKeys, String catalog, String schema,
                                    String name) throws Exception {
        List result = new ArrayList();
        if (reader != null) {
            while (reader.next()) {
                ColumnInfo2 ci = readColumnInfo(reader,
                                             primaryKeys,
                                             readTableCat(reader),
                                             readTableSchema(reader), name);
                if (ci != null) {
                    logMessage(StringUtil.format("ColumnInfo Name:{0}, Type:{1}, TypeCode:{2}",
                                       new String[] {ci.getName(),
                                       ci.getTypeName(),
                                                  ci.getTypeCode() + ""}), LOG_LEVEL_INFO);

                    result.add(ci);
                }
            }

            reader.close();
        }

        logMessage("Success getColumns. columnCount:" + result.size(),
                        LOG_LEVEL_INFO);
        return (ColumnInfo2[]) result.toArray(new
                                          ColumnInfo2[result.size()]);
    }

    /**
     * The catalog passed to readProcedureInfo is read from each row, while the schema argument is
     * the requested one and serves as a fallback.
     */
    protected ProcedureInfo[] readProcedures(ResultSetReader reader,
                                              String catalog,
            String schema) throws Exception {
        List result = new ArrayList();
        if (reader != null) {
            while (reader.next()) {
                ProcedureInfo ed = readProcedureInfo(reader,
                        readProcedureCatalog(reader), schema);
                if (ed != null) {
                    logMessage(StringUtil.format("SpInfo Catalog:{0}, Schema:{1}, Name:{2}",
                                       new String[] {ed.getCatalog(),
                                       ed.getSchema(),
                                       ed.getName()}), LOG_LEVEL_INFO);
                    result.add(ed);
                }
            }

            reader.close();
        }

        logMessage("Success getProcedures. Count:" + result.size(),
                        LOG_LEVEL_INFO);
        return (ProcedureInfo[]) result.toArray(new
               ProcedureInfo[result.size()]);
    }

    /**
     * As in readProcedures, the catalog comes from each row. Null entries from an override are
     * skipped.
     */
    protected ProcedureParamInfo[] readProcedureParameters(ResultSetReader reader,
            String catalog,
            String schema,
            String procedureName) throws
            Exception {
        List result = new ArrayList();
        if (reader != null) {
            while (reader.next()) {
                ProcedureParamInfo ep = readProcedureParameter(reader,
                        readProcedureCatalog(reader),
                        schema, procedureName);
                if (ep != null) {
                    logMessage(StringUtil.format("SpParameterInfo SpName:{0}, Name:{1}, TypeName:{2}, TypeCode:{3}",
                                       new String[] {ep.getProcedureName(),
                                       ep.getName(),
                                       ep.getTypeName(),
                                                  ep.getTypeCode() + ""}), LOG_LEVEL_INFO);
                    result.add(ep);
                }
            }
            reader.close();
        }

        logMessage("Success getProcedureParameters. Count:" + result.size(),
                        LOG_LEVEL_INFO);
        return (ProcedureParamInfo[]) result.toArray(new
                ProcedureParamInfo[result.size()]);
    }

    /**
     * Returns key column names in the order the driver reports them, skipping null or empty names.
     */
    protected List<String> readPrimaryKeys(ResultSetReader reader,
                                      String catalog,
                                      String schema,
                                      String name) throws Exception {
        List result = new ArrayList();
        if (reader != null) {
            while (reader.next()) {
                String primaryKey = readColumnName(reader,
                                                   catalog,
                                                   schema,
                                                   name);
                if (!StringUtil.isNullOrEmpty(primaryKey)) {
                    logMessage("PrimaryKey: " + primaryKey,
                                    LOG_LEVEL_INFO);
                    result.add(primaryKey);
                }
            }

            reader.close();
        }

        logMessage("Success getPrimaryKeys. Count:" + result.size(),
                        LOG_LEVEL_INFO);
        return result;
    }

    /**
     * Same mapping as parseParamDirection: "IN" 1, "OUT" 4, "INOUT" or "IN/OUT" 2, anything else
     * 0.
     */
    protected int parseColumnDirection(String direction) {
        if (StringUtil.isSame("IN", direction)) {
            return 1;
        } else if (StringUtil.isSame("OUT", direction)) {
            return 4;
        } else if (StringUtil.isSame("INOUT", direction) ||
                   StringUtil.isSame("IN/OUT", direction)) {
            return 2;
        }
        return 0;
    }

    // Compares the database version with the provider's minimum version.
    protected boolean supportsVersion() throws Exception {
        // A provider that builds no merge SQL for placeholder inputs counts as unsupported before
        // any version is read.
        if (StringUtil.isNullOrEmpty(this.provider.buildMergeSql("dummy", "dummy", new ArrayList(), new int[0]))) {
            return false;
        }
        try {
            // provider.getSchema() supplies the minimum version string here; a null value means
            // unsupported.
            String minVersion = this.provider.getSchema();
            if (minVersion == null) {
                return false;
            }
            String version;
            // The Oracle factory builds the version from the numeric major/minor
            // getters, because the product version string may not start with digits.
            if (this instanceof OracleJdbcMetadata) {
                version = connection.getMetaData().getDatabaseMajorVersion() + "."
                        + connection.getMetaData().getDatabaseMinorVersion();
            } else {
                version = connection.getMetaData().getDatabaseProductVersion();
            }
            // Only the first two dot-separated parts are compared. With minimum "11.2", a database
            // version "12.1.0" passes on the major, "11.1" fails on the minor, and "11.2.0"
            // passes.
            String[] versionParts = StringUtil.split(version, true, ".");
            String[] minVersionParts = StringUtil.split(minVersion, true, ".");
            int major = StringUtil.toInt(versionParts[0]);
            int minMajor = StringUtil.toInt(minVersionParts[0]);
            if (major > minMajor) {
                return true;
            }
            if (major != minMajor) {
                return false;
            }
            if (StringUtil.toInt(versionParts[1]) < StringUtil.toInt(minVersionParts[1])) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            // Any failure, such as a version with no dot when the majors are equal, reads as
            // unsupported.
            return false;
        }
    }

    /**
     * Renders an identifier with the shared rules as they stand, without the forced quoting and
     * qualification renderExpression applies.
     */
    protected String renderTableName(SqlIdentifier identifier) throws Exception {
        SqlBuilder sb = SqlBuilder.create();
        sb.setMetaSettings(metaSettings);
        return sb.renderIdentifier(identifier);
    }

    protected String normalizeIdentifier(String name) {
        return metaSettings.normalizeIdentifier(name);
    }

    /**
     * Each call creates a new loader; sync keeps the first one it gets.
     */
    protected RecordLoader getRecordLoaderOrNull() {
        return new TableSchemaUpdater(this, logger);
    }

    /**
     * Binds parameters to 1-based positions in list order, one position per entry. Entries whose
     * direction is not 0 still use up a position but get no value.
     */
    private void setQueryParams(PreparedStatement command, ParameterList params) throws
            Exception {
        if (params == null || params.size() <= 0) {
            return;
        }

        int index = 0;
        for (int i = 0; i < params.size(); i++) {
            ParamValue p = params.get(i);
            index++;
            logMessage(StringUtil.format("Invoking fillQueryParams. Name:{0}, Value:{1}",
                               new String[] {p.getName(), p.getValueString()}), LOG_LEVEL_INFO);

            int dbType = provider.toSqlType(p.getType());
            // The value is converted with the parameter's own type code, while setNull below uses
            // the provider's JDBC code.
            Object vl = getParamValue(p, p.getType());

            if (p.getDirection() == 0) {
                if (vl == null) {
                    command.setNull(index, dbType);
                } else {
                    command.setObject(index, vl);
                }
            }
        }
    }

    /**
     * Coerces a parameter value to the Java type bound for the given JDBC code. A null parameter
     * or null value returns null without conversion. Otherwise convertParamValue runs first, and
     * the switch then adjusts values whose type still does not fit.
     */
    protected Object getParamValue(ParamValue p,
                                 int sqlDataTypeCode) throws Exception {
        Object vl = null;
        if (p != null && p.getValue() != null) {
            vl = p.getValue();

            int sqlDateToNullFlag = 0;
            // With ReplaceInvalidDatesWithNull true, convertParamValue receives flag 1.
            if (StringUtil.parseBoolean(getConnectionSetting("ReplaceInvalidDatesWithNull"),
                                       false)) {
                sqlDateToNullFlag = 1;
            }

            vl = convertParamValue(vl, sqlDataTypeCode, sqlDateToNullFlag);

            switch (sqlDataTypeCode) {
            case java.sql.Types.TINYINT:
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
                // A Boolean becomes 1 or 0. Another non-Integer value is read as its string form:
                // "42" gives 42, an empty string gives null, and parseInt gets 0 as its fallback
                // argument.
                if (vl instanceof Boolean) {
                    vl =
                            (((Boolean) vl).booleanValue() ? 1 : 0);
                } else if (!(vl instanceof Integer)) {
                    String value5 = p.getValueString();
                    if (StringUtil.isNullOrEmpty(value5)) {
                        vl = null;
                    } else {
                        vl = StringUtil.parseInt(
                                value5, 0);
                    }
                }
                break;
            case Types.BIGINT:
                // BIGINT values are bound as BigDecimal parsed from the string form, with
                // BigDecimal.ZERO as the fallback argument.
                if (!(vl instanceof BigDecimal)) {
                    String value = p.getValueString();
                    if (StringUtil.isNullOrEmpty(value)) {
                        vl = null;
                    } else {
                        vl = StringUtil.parseDecimal(value,
                                                     BigDecimal.ZERO);
                    }
                }
                break;
            case java.sql.Types.BINARY:
                // BINARY accepts only a byte array and is not converted; any other value raises an
                // error naming the parameter.
                if (!(vl instanceof byte[])) {
                    throw createDataAccessError(
                            "The value of parameter '" + p.getName() +
                                                    "' is not a valid binaray data.");
                }
                break;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.DOUBLE:
                // DECIMAL and DOUBLE are both bound as Double, parsed from the string form with
                // 0.0 as the fallback argument.
                if (!(vl instanceof Double)) {
                    String value4 = p.getValueString();
                    if (StringUtil.isNullOrEmpty(value4)) {
                        vl = null;
                    } else {
                        vl = StringUtil.parseDouble(
                                value4, 0.0);
                    }
                }
                break;
            case java.sql.Types.FLOAT:
                if (!(vl instanceof Float)) {
                    String value6 = p.getValueString();
                    if (StringUtil.isNullOrEmpty(value6)) {
                        vl = null;
                    } else {
                        vl = StringUtil.parseFloat(
                                value6, 0.0f);
                    }
                }
                break;
            case java.sql.Types.VARCHAR:
                // VARCHAR always binds the string form, whatever the value type.
                vl = p.getValueString();
                break;
            case Types.BOOLEAN:
                if (!(vl instanceof Boolean)) {
                    vl = StringUtil.parseBoolean(p.getValueString(),
                                                 false);
                }
                break;
            case java.sql.Types.DATE:
                // The format is set on the parameter before its string form is read, so a non-Date
                // value is written as yyyy-MM-dd, the form Date.valueOf accepts. A string
                // Date.valueOf cannot read throws IllegalArgumentException.
                if (!(vl instanceof Date)) {
                    String[] fmt = new String[1];
                    fmt[0] = getTimestampFormat();
                    p.setFormats(fmt);
                    String value3 = p.getValueString();
                    if (StringUtil.isNullOrEmpty(value3)) {
                        vl = null;
                    } else {
                        vl = Date.valueOf(value3);
                    }
                }
                break;
            case java.sql.Types.TIME:
                // Same approach with the HH:mm:ss pattern that Time.valueOf reads.
                if (!(vl instanceof Time)) {
                    String[] fmt2 = new String[1];
                    fmt2[0] = getTimeFormat();
                    p.setFormats(fmt2);
                    String value7 = p.getValueString();
                    if (StringUtil.isNullOrEmpty(value7)) {
                        vl = null;
                    } else {
                        vl = Time.valueOf(value7);
                    }
                }
                break;
            case java.sql.Types.TIMESTAMP:
                // Same approach with the yyyy-MM-dd HH:mm:ss.SSS pattern, which Timestamp.valueOf
                // reads.
                if (!(vl instanceof Timestamp)) {
                    String[] fmt3 = new String[1];
                    fmt3[0] = getDateTimeFormat();
                    p.setFormats(fmt3);
                    String value8 = p.getValueString();
                    if (StringUtil.isNullOrEmpty(value8)) {
                        vl = null;
                    } else {
                        vl = Timestamp.valueOf(value8);
                    }
                }
                break;
            // OTHER binds the string form; normalizeSqlType never returns this code, but a
            // provider mapping or the uniqueidentifier case can.
            case java.sql.Types.OTHER:
                vl = p.getValueString();
                break;
            case Types.JAVA_OBJECT:
            // JAVA_OBJECT and BLOB accept only byte arrays, unconverted.
            case Types.BLOB:
                if (!(vl instanceof byte[])) {
                    throw createDataAccessError(
                            "The value of parameter '" + p.getName() +
                                                    "' is not a valid blob data.");
                }
                break;
            default:
                // Codes without a case raise an error that reports the parameter's own type rather
                // than the JDBC code.
                throw createDataAccessError("Does not support data type" +
                        ": " + p.getType() + ".");
            }
        }

        return vl;
    }

    /**
     * The error source is the provider name followed by "DataAccess".
     */
    protected FunctionException createDataAccessError(String message) {
        return new FunctionException(
                getProviderName() + "DataAccess", message);
    }

    /**
     * Binds procedure parameters in two passes so the RETURN_VALUE output takes position 1,
     * matching the leading "? = " of the call text, and every other parameter follows in list
     * order.
     */
    private void setProcParams(PreparedStatement command,
                               CallContext qc,
                               ParameterList params) throws Exception {
        if (params == null || params.size() <= 0) {
            return;
        }

        int index = 0;
        String identifierQuoteString = provider.getDefaultQuote();
        if (!StringUtil.isNullOrEmpty(identifierQuoteString)) {
            identifierQuoteString.substring(0, 1);
        }

        // metaDatas is read by each parameter's position in params, moved past a leading return
        // row that the caller did not pass. Positions beyond the metadata get null. When no
        // procedure name can be resolved, it is an array of nulls of the same size, so
        // setStatementParameter falls back to the parameter's own name or "p" plus its index.
        ProcedureParamInfo[] metaDatas = resolveParamInfos(qc, params);
        // Skips a metadata return row the caller did not pass. With metadata [RETURN_VALUE
        // (direction 5), @a, @b] and parameters [a, b], the offset is 1, so a reads metadata 1 and
        // b reads metadata 2; positions past the end get null metadata.
        int metaOffset = 0;
        if (metaDatas.length > 0 && metaDatas[0] != null
            && StringUtil.equalsIgnoreCase(metaDatas[0].getName(), "RETURN_VALUE")
            && metaDatas[0].getDirection() == 5
            && !StringUtil.equalsIgnoreCase(params.get(0).getName(), "RETURN_VALUE")) {
            metaOffset = 1;
        }
        // First pass: only a parameter named exactly RETURN_VALUE with direction 1 is bound,
        // without metadata.
        for (int i = 0; i < params.size(); i++) {
            ParamValue p = params.get(i);
            if ("RETURN_VALUE".equals(p.getName()) &&
                p.getDirection() == 1) {
                index++;
                setStatementParameter(command, p, null, index);
            }
        }

        // Second pass: every other parameter in list order, with the position counter continuing
        // from the first pass.
        for (int i = 0; i < params.size(); i++) {
            ParamValue p = params.get(i);
            if (!"RETURN_VALUE".equals(p.getName()) ||
                p.getDirection() != 1) {
                index++;
                int metaIndex = i + metaOffset;
                setStatementParameter(command, p,
                        metaIndex < metaDatas.length ? metaDatas[metaIndex] : null, index);
            }
        }
    }

    /**
     * Each line is prefixed with "[RealDB:" plus the provider name, and nothing is written while
     * no logger is set.
     */
    protected void logMessage(String s, int leve) {
        if (logger != null) {
            logger.log(leve, "",
                                    "[RealDB:" + getProviderName() + "] " + s);
        }
    }

    /**
     * Passes the pattern and arguments to the logger for formatting under the "RealDB" source.
     */
    protected void logMessageWithArgs(int level, String pattern, String[] args) {
        if (logger != null) {
            logger.logFormatted(level, "RealDB", pattern, args);
        }
    }

    // Fetches the result of the last update statement.
    protected QueryResult fetchLastResultSet(CallContext qc,
            ParameterList params) throws Exception {
        // Re-reads affected rows after an update-style statement. Types other than insert and
        // update return null, and execute then falls back to a count cursor.
        QueryResult result = null;
        logMessage("Invoking updateLastResultSet. ", 5);

        SqlIdentifier ta = qc.getStatement().getStatement().getTable();
        // For an insert, the first auto-increment column of the target table is found; without
        // one, or when buildIdentityValueSql returns null or empty, no row is returned.
        if (qc.getStatement().getInsertStatement() != null) {
            ColumnInfo2[] columns = getColumns3(ta.getCatalog(), ta.getSchema(), ta.getName());
            String columnName = null;
            for (int i = 0; columns != null && i < columns.length; i++) {
                if (columns[i].isAutoIncrement()) {
                    columnName = columns[i].getName();
                    break;
                }
            }

            if (!StringUtil.isNullOrEmpty(columnName)) {
                String expr = buildIdentityValueSql(columnName, ta.getCatalog(),
                        ta.getSchema(), ta.getName());
                logMessage("getIdentityValueSql: " + expr, 5);

                if (!StringUtil.isNullOrEmpty(expr)) {
                    // The follow-up runs through execute3 on this same factory with command type 1
                    // and no parameters, so it replaces the stored statement again.
                    result = execute3(new CallContext(SqlStatement.parse(expr),
                                   1), null, 0);
                }
            }
        } else if (qc.getStatement().getUpdateStatement() != null) {
            // For an update, a SELECT * is built over the same table with the same condition, so
            // the caller gets the rows the update matched, re-read after the change.
            AbstractStatement query = qc.getStatement().getUpdateStatement();
            SqlBuilder sb = SqlBuilder.forCatalog(provider.getCatalog());
            DbConnection d = metaSettings.clone();
            d.setSelectOnly(true);
            sb.setMetaSettings(d);
            sb.setStatement(new GroupedQuery(sb.getScope()));
            // Parameters are bound into the parsed statement first, because the follow-up query
            // runs with no parameter list and has to carry the values in the condition copied from
            // it.
            TypeResolver.bindParameters(qc.getStatement(), params,
                    ClassCache.instance.getValue(ConfigKey.SourceDatetimeStringFormat,
                    "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
            ExpressionList select = new ExpressionList();
            select.add(new WildcardName());
            sb.setProjections(select);
            sb.setCondition(query.getCondition());

            sb.setTable(query.getTable());
            logMessage("Select SQL: " + sb.toSql(), 5);
            String expr = sb.toSql();
            result = this.execute3(new CallContext(SqlStatement.parse(expr),
                                1), null, 0);
        }

        return result;
    }

    // Resolves the proc params from proc metadata
    private ParameterList resolveParamsForProc(String procName,
            ParameterList params) throws Exception {

        //try to resolve parameters by proc metadata.
        String schema = null;
        // Rebuilds a procedure's parameter list from its metadata, in declared order, taking
        // values from the caller's list by name or by position.
        String catalog = null;
        String simpleName = null;

        // Resolve fully qualified proc/table name
        KeyedHasher fnResolver = new KeyedHasher(procName);
        String[] nameParts = MetadataBinder.resolveNameParts(fnResolver);
        // The first name part is kept in a variable named schema but passed as the first, catalog,
        // argument below, which is the same order resolveParamInfos uses.
        if (nameParts[0] != null) {
            schema = nameParts[0];
        }

        if (nameParts[1] != null) {
            catalog = nameParts[1];
        }

        if (nameParts[2] != null) {
            simpleName = nameParts[2];
        }

        ProcedureParamInfo[] metaDatas =
                getProcedureParameters3(schema, catalog, simpleName);

        //Resolve by index unless some parameter has a name.
        boolean indexResolveMode = true;
        // Any named parameter switches the whole list to name matching; only a fully nameless list
        // is matched by position.
        if (params != null) {
            for (Iterator iterator = params.iterator();
                     iterator.hasNext();) {
                ParamValue p = (ParamValue) iterator.next();
                if (!StringUtil.isNullOrEmpty(p.getName())) {
                    indexResolveMode = false;
                    break;
                }
            }
        }

        //keep the index of meta data & parameters to resolve parameter by index.
        boolean hasReturn = false;
        // A first metadata row named RETURN_VALUE with direction 5 marks a return slot the caller
        // does not supply a value for.
        if (metaDatas.length > 0) {
            hasReturn = StringUtil.equalsIgnoreCase(metaDatas[0].
                                                    getName(),
                                                    "RETURN_VALUE") &&
                    metaDatas[0].getDirection() == 5;
        }

        ParameterList pms = new ParameterList();
        for (int i = 0; i < metaDatas.length; i++) {
            ProcedureParamInfo mi = metaDatas[i];

            //Only input and inout parameters carry a value.
            Object vl = null;
            // Only input (1) and input/output (2) rows take a value; return and output rows get
            // null.
            if (mi.getDirection() == 2 ||
                mi.getDirection() == 1) {
                if (indexResolveMode) {
                    // With a return slot, metadata row i reads the caller's entry i - 1. For
                    // metadata [RETURN_VALUE, @a, @b] and values [10, 20], @a gets 10 and @b gets
                    // 20; a missing position gives null.
                    int index = i;
                    if (hasReturn) {
                        index = i - 1;
                    }

                    ParamValue p =
                            (params != null && index >= 0 && index < params.size() ? params.get(index) : null);
                    vl = (p == null ? null : p.getValue());
                } else {
                    //When resolve mode is name resolve mode, adopt p by name.
                    ParamValue p =
                            findParam(params, mi.getName());
                    vl = (p == null ? null : p.getValue());
                }
            }

            // Each entry carries the metadata name, the value, the direction converted by
            // toParamCode and the metadata type code.
            ColumnRef param = new ColumnRef(mi.getName(), vl);
            param.setDirection(toParamCode(mi.getDirection()));
            param.setType(mi.getTypeCode());
            //add the resolved parameter.
            pms.add(param);
        } // metadatas

        return pms;
    }

    /**
     * Case-insensitive name lookup; called only in name mode, where params is non-null.
     */
    private ParamValue findParam(ParameterList params, String name) {
        for (int i = 0; i < params.size(); i++) {
            ParamValue p = params.get(i);
            if (StringUtil.equalsIgnoreCase(p.getName(), name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Maps a type name case-insensitively to a JDBC code: "BIT" gives BOOLEAN, and any unlisted
     * name, null included, gives VARCHAR.
     */
    protected static int getSqlTypeCode(String typeName) {
        if (StringUtil.equalsIgnoreCase(typeName, "BINARY")) {
            return Types.BINARY;
        } else if (StringUtil.equalsIgnoreCase(typeName, "BIT")) {
            return Types.BOOLEAN;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DATE")) {
            return Types.DATE;
        } else if (StringUtil.equalsIgnoreCase(typeName, "TIMESTAMP")) {
            return Types.TIMESTAMP;
        } else if (StringUtil.equalsIgnoreCase(typeName, "TIME")) {
            return Types.TIME;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DECIMAL")) {
            return Types.DECIMAL;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DOUBLE")) {
            return Types.DOUBLE;
        } else if (StringUtil.equalsIgnoreCase(typeName, "SMALLINT")) {
            return Types.SMALLINT;
        } else if (StringUtil.equalsIgnoreCase(typeName, "INTEGER")) {
            return Types.INTEGER;
        } else if (StringUtil.equalsIgnoreCase(typeName, "BIGINT")) {
            return Types.BIGINT;
        } else if (StringUtil.equalsIgnoreCase(typeName, "FLOAT")) {
            return Types.FLOAT;
        } else if (StringUtil.equalsIgnoreCase(typeName, "VARCHAR")) {
            return Types.VARCHAR;
        } else {
            return Types.VARCHAR;
        }
    }

    /**
     * Names follow the factory's vocabulary, such as "datetime" for TIMESTAMP and "string" for
     * VARCHAR; codes outside normalizeSqlType's list give "".
     */
    public static String getSqlTypeName(int sqlDataTypeCode) {
        switch (sqlDataTypeCode) {
        case Types.TINYINT:
            return "tinyint";
        case Types.BIGINT:
            return "bigint";
        case Types.BINARY:
            return "binary";
        case Types.DECIMAL:
            return "decimal";
        case Types.DOUBLE:
            return "double";
        case Types.FLOAT:
            return "float";
        case Types.INTEGER:
            return "integer";
        case Types.SMALLINT:
            return "smallint";
        case Types.BOOLEAN:
            return "boolean";
        case Types.TIMESTAMP:
            return "datetime";
        case Types.TIME:
            return "time";
        case Types.DATE:
            return "date";
        case Types.BLOB:
            return "blob";
        case Types.VARCHAR:
            return "string";
        case Types.JAVA_OBJECT:
            return "object";
        default:
            return "";
        }
    }

    /**
     * Reads the instant's wall-clock fields in UTC and builds a timestamp with those fields in the
     * JVM's zone. In a zone two hours ahead of UTC, an instant shown locally as 12:00 comes back
     * shown as 10:00. Milliseconds become nanoseconds, 250 ms as 250,000,000, and finer
     * nanoseconds are lost.
     */
    protected static Timestamp convertToUtc(Timestamp value) {
        //Reads the UTC fields of the instant into a local timestamp.
        Calendar now = new GregorianCalendar();
        now.setTimeInMillis(value.getTime());
        now.setTimeZone(UTC_TIME_ZONE); //use UTC time zone to get year to nanos time bits.
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        int millisecond = now.get(Calendar.MILLISECOND);
        return new Timestamp(year - 1900, month, day, hour, minute,
                             second, millisecond * 1 * 1000 * 1000);
    }

    /**
     * Reverse of convertToUtc: the local field values are read as UTC, so a timestamp shown as
     * 10:00 becomes the instant 10:00 UTC, shown as 12:00 in a zone two hours ahead.
     */
    protected static Timestamp fromUtcTimestamp(Timestamp value) {
        //Interprets the timestamp fields as UTC.
        Calendar now = new GregorianCalendar(UTC_TIME_ZONE);
        now.set(Calendar.YEAR, value.getYear() + 1900);
        now.set(Calendar.MONTH, value.getMonth());
        now.set(Calendar.DAY_OF_MONTH, value.getDate());
        now.set(Calendar.HOUR_OF_DAY, value.getHours());
        now.set(Calendar.MINUTE, value.getMinutes());
        now.set(Calendar.SECOND, value.getSeconds());
        // The milliseconds come from getTime() modulo 1000 rather than from the nanosecond field.
        now.set(Calendar.MILLISECOND, (int) (value.getTime() % 1000));

        return new Timestamp(now.getTime().getTime());
    }

    /**
     * Names the metadata direction codes; the same numbers appear in toParamCode and the
     * return-row checks.
     */
    private static String getParamDirectionName(int param) {
        switch (param) {
        case 0:
            return "UNKNOWN";
        case 1:
            return "IN";
        case 2:
            return "INOUT";
        case 3:
            return "RESULT";
        case 4:
            return "OUT";
        case 5:
            return "RETURN";
        default:
            break;
        }

        return "";
    }

    // Maps a procedure column direction to a parameter direction.
    private static int toParamCode(int direction) {
        // Maps metadata column directions to parameter directions: IN (1) gives input 0, INOUT (2)
        // gives 2, OUT (4) and RETURN (5) give output 1, and anything else gives 0.
        if (direction == 1) {
            return 0;
        } else if (direction == 2) {
            return 2;
        } else if (direction == 4 ||
                   direction == 5) {
            return 1;
        } else {
            return 0;
        }
    }

    private ProcedureParamInfo[] resolveParamInfos(CallContext qc,
            ParameterList params) throws Exception {

        // Looks up procedure parameter metadata for setProcParams. The name comes from the text
        // for command type 4, or from a parsed EXEC or CALL statement otherwise. Without a
        // resolvable name, an array of nulls the size of params is returned so that positions
        // still line up.
        if (params == null || params.size() <= 0) {
            return null;
        }

        String catalog = null;
        String schema = null;
        String spName = null;

        SqlStatement stmt = qc.getStatement();
        if (qc.getCommandType() == 4) {
            KeyedHasher fnResolver = new KeyedHasher(
                    stmt.getText());
            String[] nameParts = MetadataBinder.resolveNameParts(fnResolver);
            // The name parts fill catalog, schema and procedure in that order, each left null when
            // its part is null.
            if (nameParts[0] != null) {
                catalog = nameParts[0];
            }

            if (nameParts[1] != null) {
                schema = nameParts[1];
            }

            if (nameParts[2] != null) {
                spName = nameParts[2];
            }
        } else {
            // For parsed statements, the EXEC form takes priority over the CALL form.
            if (qc.getStatement().getExecStatement() != null) {
                SqlIdentifier ts = stmt.getExecStatement().getTable();
                catalog = ts.getCatalog();
                schema = ts.getSchema();
                spName = ts.getName();
            } else if (stmt.getCallStatement() != null) {
                SqlIdentifier ts = stmt.getCallStatement().getTable();
                catalog = ts.getCatalog();
                schema = ts.getSchema();
                spName = ts.getName();
            }
        }

        if (spName != null) {
            ProcedureParamInfo[] metaDatas = getProcedureParameters3(catalog,
                    schema, spName);
            return metaDatas;
        } else {
            // The array has as many slots as params, so setProcParams reads a null entry for each
            // position.
            return new ProcedureParamInfo[params.size()];
        }
    }

    /**
     * Rebuilds the settings of a RedisConnection2. All names are lowercased before
     * buildConnectionString sees them. The nested connection takes its command timeout from
     * cachecommandtimeout.
     */
    private RedisSession buildConnectionSettings(RedisConnection2 dc) throws
            Exception {
        // Copies every setting under its lowercased name so buildConnectionString sees one
        // spelling per key.
        HashMap settings = new HashMap();
        for (String name : dc.getSettingNames()) {
            String value = dc.getSetting(name);
            settings.put(StringUtil.toLowerCase(name),
                                     value);
        }

        //use common method to build target connection string and settings.
        String newConnectionString = buildConnectionString(settings);

        //add dynamic settings
        Hashtable connectionProperties = new Hashtable();
        // Only these settings carry over to the nested connection, each under a lowercased key; a
        // setting with no value is left out.
        putSetting(connectionProperties,
                   "convertdatetimetogmt",
                   dc.getSetting("convertdatetimetogmt"));
        putSetting(connectionProperties,
                   "DateTimeStringFormat",
                   dc.getSetting("DateTimeStringFormat"));
        putSetting(connectionProperties,
                   "BooleanAsBit",
                   dc.getSetting("BooleanAsBit"));
        putSetting(connectionProperties,
                   "QueryPassthrough",
                   dc.getSetting(ConnectionOptionNames.QUERY_PASSTHROUGH));
        putSetting(connectionProperties,
                   "ignoretypeerrors",
                   dc.getSetting("ignoretypeerrors"));
        putSetting(connectionProperties,
                   "connectionstring",
                   newConnectionString);
        //Set command timeout to the nested connection
        putSetting(connectionProperties,
                   "commandtimeout",
                   dc.getSetting("cachecommandtimeout"));
        // Forced true so the nested connection's execute skips re-reading rows after updates.
        putSetting(connectionProperties,
                   "IgnoreQueryAfterUpdate",
                   "true");

        // The logger is still read from the original data connection, which open replaces only
        // after this returns.
        return new ConnectionSettings(connectionProperties, dataConnection.getLogger());
    }

    /**
     * Lowercases the key; a null value removes any existing entry instead of storing it, which a
     * Hashtable would reject.
     */
    private static void putSetting(Hashtable settings, String key, String value) {
        key = key.toLowerCase();
        if (value == null) {
            if (settings.containsKey(key)) {
                settings.remove(key);
            }
        } else {
            settings.put(key, value);
        }
    }

}
