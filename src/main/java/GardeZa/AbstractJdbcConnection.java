/*
 * Provides an abstract JDBC data connection that subclasses complete by supplying the database
 * name, the connection string, a DatabaseDialect, a query rewriter and value conversion. connect
 * reads provider settings from the attached RemoteFileService, builds the dialect and opens the
 * java.sql.Connection, and every other call checks that connection through ensureOpen. Schema
 * calls read DatabaseMetaData result sets row by row through ResultSetReader into Index, Column,
 * IndexInfo and ProcedureColumnInfo objects. executeQuery turns a Query into SQL, prepares a
 * plain, prepared or callable statement, binds parameters after coercing them by SQL type code,
 * and returns a cursor. A data-changing statement can be followed by a query for the identity
 * value or the changed rows.
 */
package GardeZa;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public abstract class AbstractJdbcConnection implements
	ValueFactory,
	ConnectionProperties {

    public static final int PARAM_MODE_IN = 1;
    public static final int PARAM_MODE_INOUT = 2;
    public static final int PARAM_MODE_DEFAULT = PARAM_MODE_IN;
    public static final int PARAM_MODE_OUT_FLAG = 2;
    public static final int LOG_LEVEL_INFO = 5;

    /**
     * Lazily built by getSettings on its first call and kept for the life of the object.
     */
    protected ConfigSource2 settings = null;
    /**
     * Set by setContext, and replaced inside connect when it is an AbstractCsvConnection.
     * getConfigValue reads every runtime switch from whatever object this holds at the time of the
     * call.
     */
    protected RemoteFileService dataConnection = null;
    /**
     * Taken from the data connection's registry in setContext. It stays null when no context is
     * set, and logMessage and logFormatted then write nothing.
     */
    protected ValueSink logger;
    /**
     * Mirrors the driver's auto-commit flag: read in connect and updated by setAutoCommit.
     * executeQuery runs the follow-up query after an update only while this is true.
     */
    private boolean autoCommit = false;
    /**
     * Seconds applied to each statement through setQueryTimeout. connect replaces the default of
     * 30 with the "commandtimeout" property, and falls back to 30 when that property is missing.
     */
    private int commandTimeout = 30;
    /**
     * Created in connect by the subclass hook createQueryContext. buildSql skips the rewrite step
     * while this is null.
     */
    private FieldStripper sqlBuilder = null;
    /**
     * Returned by getTransactionIsolation when setTransactionIsolation has never been called and
     * the driver reports a level outside the four that are mapped.
     */
    private static final int UNSET_ISOLATION = -1;
    private static final int ISOLATION_FLAG_16 = 0x10;
    /**
     * The four isolation codes below are mapped one to one onto the JDBC Connection.TRANSACTION_*
     * levels in getTransactionIsolation and setTransactionIsolation.
     */
    private static final int ISOLATION_READ_UNCOMMITTED = 0x100;
    private static final int ISOLATION_READ_COMMITTED = 0x1000;
    private static final int ISOLATION_REPEATABLE_READ = 0x10000;
    private static final int ISOLATION_SERIALIZABLE = 0x100000;
    private static final int ISOLATION_FLAG_16777216 = 0x1000000;
    protected static final String CDATA_LABEL = "(CDATA)";
    protected static final String UPPER_CASE_FUNCTION = "ToUpper";
    protected static final String LOWER_CASE_FUNCTION = "ToLower";
    protected static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    protected static final Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Holds the last code passed to setTransactionIsolation, stored even when that code has no
     * JDBC match.
     */
    private int isolationLevel = UNSET_ISOLATION;
    /**
     * Holds the statement most recently created by executeQuery, so that cancel and close can
     * reach it. The data-changing branch closes it and sets it to null, while a result-set branch
     * leaves it open for the returned cursor.
     */
    private Statement currentStatement;
    /**
     * Created on first use by create through createDelegate and reused for all later bulk calls.
     */
    private ValueFactory queryExecutor;
    /**
     * Built in connect by createNameSettings. buildSql clones it before changing it, while
     * buildQualifiedName and quoteName use it as it is, so both need connect to have run.
     */
    protected IdentifierQuoting identifierFormat = null;
    /**
     * Created in connect before anything else that needs it. Type mapping, SQL rendering,
     * parameter markers and name settings all go through it.
     */
    protected DatabaseDialect dbAdapter = null;
    public Connection connection = null;

    /**
     * Hooks each subclass must supply. getDatabaseName also appears in every log line and error
     * that this class builds.
     */
    protected abstract String getDatabaseName();
    protected abstract String buildConnectionString(HashMap<String, String> props) throws Exception;
    protected abstract DatabaseDialect createAdapter(String provider, String connString, HashMap<String, String> params) throws Exception;
    protected abstract FieldStripper createQueryContext();
    protected abstract Object convertValue(Object value, int sqlType, int flags) throws Exception;

    protected String getTableCatalog(ResultSetReader reader) throws Exception {
        return reader.getString("TABLE_CATALOG");
    }

    protected String getTableCat(ResultSetReader reader) throws Exception {
        return reader.getString("TABLE_CAT");
    }

    protected String getTableSchema(ResultSetReader reader) throws Exception {
        return reader.getString("TABLE_SCHEM");
    }

    protected String getProcedureCatalog(ResultSetReader reader) throws Exception {
        return reader.getString("PROCEDURE_CAT");
    }

    /**
     * Keeps the JDBC type codes this layer handles (TINYINT, BIGINT, BINARY, DECIMAL, INTEGER,
     * SMALLINT, FLOAT, DOUBLE, VARCHAR, BOOLEAN, DATE, TIME, TIMESTAMP, JAVA_OBJECT, BLOB) and
     * turns every other code into VARCHAR (12). For example CLOB 2005 becomes 12, and the -99
     * default used when DATA_TYPE is missing also becomes 12.
     */
    protected int normalizeSqlType(int type) {
        switch (type) {
            case -6:
            case -5:
            case -2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 12:
            case 16:
            case 91:
            case 92:
            case 93:
            case 2000:
            case 2004:
                return type;
        }

        return 12;
    }

    protected String getFeatureSupport(int type, String s) {
        return "true";
    }

    protected String getDateTimeFormat() {
        return "yyyy-MM-dd HH:mm:ss.SSS";
    }

    protected String getAltDateTimeFormat() {
        return "MM/dd/yyyy HH:mm:ss";
    }

    protected String getDateFormat() {
        return "yyyy-MM-dd";
    }

    protected String getTimeFormat() {
        return "HH:mm:ss";
    }

    /**
     * Overridable so that a subclass can adapt or skip the timeout for drivers that handle it
     * differently. executeQuery and createReader both route through here.
     */
    protected void setQueryTimeout(Statement stmt, int timeout) throws Exception {
        stmt.setQueryTimeout(timeout);
    }

    /**
     * Matching is case-insensitive. "IN/OUT" is accepted as a spelling of INOUT, and any other
     * text, including null, gives procedureColumnUnknown.
     */
    protected int parseParameterMode(String paramType) {
        int mode;
        if (StringUtil.matchesIgnoreCase("IN", paramType)) {
            mode = DatabaseMetaData.procedureColumnIn;
        } else if (StringUtil.matchesIgnoreCase("OUT", paramType)) {
            mode = DatabaseMetaData.procedureColumnOut;
        } else if (StringUtil.matchesIgnoreCase("INOUT", paramType) || StringUtil.matchesIgnoreCase("IN/OUT", paramType)) {
            mode = DatabaseMetaData.procedureColumnInOut;
        } else {
            mode = DatabaseMetaData.procedureColumnUnknown;
        }

        return mode;
    }

    /**
     * Wraps a procedure name in JDBC call-escape syntax. Text that already starts with "call" or
     * "?" (checked case-insensitively after trimming) is only put inside braces. Otherwise each
     * parameter adds a "?" placeholder, and an output parameter named RETURN_VALUE becomes a
     * leading "? = " instead. Example: "MyProc" with [RETURN_VALUE out, a, b] gives "{? = CALL
     * MyProc(?,?)}". "MyProc" with no parameters gives "{CALL MyProc}".
     */
    protected String buildCallText(String sql, ExecutionContext params) {
        String placeholders = null;
        String lowerSql = StringUtil.toLowerCase(sql.trim());
        if (!lowerSql.startsWith("?") && !lowerSql.startsWith("call")) {
            String commandName = "";
            String parameterList = "";
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    // Direction 1 is output here, which is the same code bindCallParameters tests
                    // before it binds the return value first.
                    if (params.get(i).getDirection() == 1
                            && StringUtil.equalsIgnoreCase(params.get(i).getName(), "RETURN_VALUE")) {
                        commandName = "? = ";
                    } else {
                        parameterList = parameterList + "?,";
                    }
                }

                if (!StringUtil.isEmpty(parameterList)) {

                    // Drops the trailing comma: "?,?," becomes "(?,?)".
                    parameterList = "(" + parameterList.substring(0, parameterList.length() - 1) + ")";
                }
            }

            placeholders = commandName + "CALL " + sql + parameterList;
        } else {
            placeholders = sql;
        }

        return "{" + placeholders + "}";
    }

    /**
     * Returns null when a catalog filter is given and the row belongs to a different catalog, so
     * readSchemas leaves that row out. A null filter accepts every row.
     */
    protected ParameterSet createSchemaInfo(ResultSetReader reader, String catalogName) throws Exception {

	ParameterSet schemaInfo = null;
        String catalog = getTableCatalog(reader);
        String schema = getTableSchema(reader);
        if (catalogName == null || StringUtil.equalsIgnoreCase(catalogName, catalog)) {
            schemaInfo = new ParameterSet(catalog, schema, null);
        }

	return schemaInfo;
    }

    /**
     * The catalog and schema arguments are not used. Both names come from the row's TABLE_CAT and
     * TABLE_SCHEM columns.
     */
    protected Index createTableInfo(ResultSetReader reader, String catalog, String schema,
            boolean p_schema) throws Exception {
        String catalogName = getTableCat(reader);
        String schemaName = getTableSchema(reader);

	return new Index(catalogName, schemaName, reader.getString("TABLE_NAME"), reader
		.getString("TABLE_TYPE"), null, reader.getString("REMARKS"),  false, null);
    }

    protected String getColumnName(ResultSetReader reader, String catalog, String schema, String table) throws Exception {
        return reader.getString("COLUMN_NAME");
    }

    /**
     * Builds one Column from a DatabaseMetaData.getColumns row. The catalog, schema and table
     * arguments are handed to ResultSetReader together with each column name. Primary-key
     * membership is a case-sensitive lookup of the column name in primaryKeys.
     */
    protected Column createColumnInfo(ResultSetReader reader, List<String> primaryKeys, String catalogName, String schemaName,
            String tableName) throws Exception {
        String catalog = reader.getString("TABLE_CAT", catalogName);
        String schema = reader.getString("TABLE_SCHEM", schemaName);
        String table = reader.getString("TABLE_NAME", tableName);
        String column = reader.getString("COLUMN_NAME");
        // A row without DATA_TYPE reads as -99, which normalizeSqlType turns into VARCHAR. A
        // missing COLUMN_SIZE reads as 2000.
        int sqlType = normalizeSqlType(reader.getInt("DATA_TYPE", -99));
        int columnSize = reader.getInt("COLUMN_SIZE", 2000);
        // The raw DATA_TYPE value, not the normalized one, decides the isSearchable entry. In this
        // class getFeatureSupport answers "true" for every type.
        String isSearchable = getFeatureSupport(reader.getInt("DATA_TYPE", -99), "");
	Hashtable<String, String> metaData = new Hashtable<String, String>();
        metaData.put("isSearchable", isSearchable);

	// The full name has the form "[catalog].[schema].[table].[column]". Nullability comes from the
	// IS_NULLABLE text, with the NULLABLE column passed as the fallback value.
	return new Column(reader.getInt("ORDINAL_POSITION"), StringUtil.format(
            "[{0}].[{1}].[{2}].[{3}]", new String[] { catalog,
	    schema, table, column }), catalog, schema, table,
	    null, column, null, sqlType, columnSize, PrecisionUtil.getPrecision(sqlType, columnSize),
	    reader.getInt("DECIMAL_DIGITS"),getSqlTypeName(sqlType), reader.getBoolean("IS_GENERATEDCOLUMN"),
	    true, false, StringUtil.toBoolean(reader.getString("IS_NULLABLE"), (reader.getBoolean("NULLABLE")
	    )), reader.getBoolean("ISREADONLY"), primaryKeys.contains(
	    column), StringUtil.toBoolean(reader.getString("IS_AUTOINCREMENT"),
	    false), reader.getString("REMARKS"),
	    null, metaData);
    }

    /**
     * An empty PROCEDURE_SCHEM is replaced by the caller's schema name. The catalog is passed in
     * by readProcedures after it reads PROCEDURE_CAT.
     */
    protected IndexInfo createProcedureInfo(ResultSetReader rs, String catalogName, String schemaName)
            throws Exception {
        String procedureName = rs.getString("PROCEDURE_NAME");

	return new IndexInfo(catalogName, StringUtil.defaultIfEmpty(rs
            .getString("PROCEDURE_SCHEM"), schemaName), procedureName,
            rs.getString("PROCEDURE_TYPE"), rs.getString("REMARKS"), null);
    }

    protected ProcedureColumnInfo createProcedureParameterInfo(ResultSetReader rs, String catalogName,
            String schemaName, String tableName) throws Exception {
        String procedure = rs.getString("PROCEDURE_NAME");
        String schema = rs.getString("PROCEDURE_SCHEM", schemaName);
        String param = rs.getString("COLUMN_NAME");
        int xdbType = normalizeSqlType(rs.getInt("DATA_TYPE", -99));
        int size = rs.getInt("COLUMN_SIZE", 2000);
        int parameterType = rs.getInt("COLUMN_TYPE", 0);
	// The full name puts "@" before the parameter name, for example "[c].[dbo].[MyProc].[@id]".
	// COLUMN_TYPE defaults to 0, which is procedureColumnUnknown in DatabaseMetaData.
	return new ProcedureColumnInfo(rs.getInt("ORDINAL_POSITION"), StringUtil
		.format("[{0}].[{1}].[{2}].[@{3}]", new String[] {
		catalogName, schema, procedure, param }),
		catalogName, schema, procedure, param, parameterType,
                xdbType, size, PrecisionUtil.getPrecision(xdbType, size), rs.getInt("SCALE"),
		StringUtil.toBoolean(rs.getString("IS_NULLABLE"),(rs.getBoolean("NULLABLE"))),
		getSqlTypeName(xdbType), rs.getString("REMARKS"), null);
    }

    /**
     * In this class it returns null, so updateLastResultSet finds no identity SQL and runs no
     * follow-up query after an insert unless a subclass overrides this method.
     */
    protected String resolveIdentifier(String identifier, String catalog, String schema, String table)
            throws Exception
    {
        return null;
    }

    /**
     * Binds one parameter at the one-based placeholder index. The name is resolved in this order:
     * the parameter's own name, then the metadata name, then "p" plus the index. An unnamed third
     * parameter without metadata therefore becomes "p3".
     */
    protected void bindParameter(PreparedStatement stmt, ParameterDeclaration param,
            ProcedureColumnInfo paramInfo, int index) throws Exception {

	logMessage(StringUtil.format("Invoking createStatement. Name:{0}, Value:{1}", new String[]
		{ param.getName(), param.getValueText() }), LOG_LEVEL_INFO);

        String parameterName = param.getName();
        if (StringUtil.isEmpty(parameterName) && paramInfo != null) {
            parameterName = paramInfo.getName();
        }

        if (StringUtil.isEmpty(parameterName)) {
            parameterName = "p" + index;
        }

        // The resolved name is written back only to parameters that had none. CallableResultSet
        // can then match output values to names.
        if (StringUtil.isEmpty(param.getName())) {
	    param.setName(parameterName);
        }

        // The dialect turns the parameter's data type into the JDBC type. That type drives both
        // value coercion and the setNull or registerOutParameter call.
        int jdbcType = dbAdapter.mapType(param.getDataType());
        Object value = getParameterValue(param, jdbcType);

        // direction 0 = input, 1 = output, 2 = input/output
        if (param.getDirection() == 0
            || param.getDirection() == 2) {
            if (value == null) {
                stmt.setNull(index, jdbcType);
            } else {
                stmt.setObject(index, value);
            }
        }

        // Registering an output parameter is only possible on a CallableStatement. An output
        // parameter used with a plain prepared statement stops binding with an error.
        if (param.getDirection() == 1
            || param.getDirection() == 2) {
            if (stmt instanceof CallableStatement) {
                ((CallableStatement) stmt).registerOutParameter(index, jdbcType);
            } else {
                throw createDataAccessError("Incorrect statement type.");
            }
        }
    }

    /**
     * Stores the data connection and takes the logger from its registry. A null argument clears
     * the connection but leaves the current logger in place.
     */
    @Override
    public void setContext(RemoteFileService dataConnection) {
        this.dataConnection = dataConnection;
        if (this.dataConnection != null) {
            logger = this.dataConnection.getRegistry();
        }
    }

    /**
     * Opens the JDBC connection. A second call returns at once while a connection is held. The
     * steps run in a fixed order: settings, then the adapter, then the connection, then the state
     * read from it. createNameSettings needs dbAdapter, so it runs last.
     */
    @Override
    public void connect() throws Exception {
        if (connection != null) {
            return;
        }

        if (dataConnection == null) {
            throw createDataAccessError("IDataConnection must be set.");
	}

	// An AbstractCsvConnection is replaced by a SettingsProvider built from its cache properties.
	// All property reads below then go to the replacement.
	if (dataConnection instanceof AbstractCsvConnection) {
            this.dataConnection = createDataConnection((AbstractCsvConnection) dataConnection);
        }

	commandTimeout = StringUtil.toInt(dataConnection
				.getProperty("commandtimeout"),30);
	// The "cache*" keys are fallbacks used when the primary provider name or connection string is
	// empty.
	String providerName = dataConnection.getProperty("providername");
        if (StringUtil.isEmpty(providerName)) {
            providerName = dataConnection.getProperty("cacheprovider");
        }

	String connectionString = dataConnection.getProperty("connectionstring");
        if (StringUtil.isEmpty(connectionString)) {
            connectionString = dataConnection.getProperty("cacheconnection");
        }

	dbAdapter = createAdapter(providerName, connectionString, (HashMap<String, String>) null);

        // A non-empty AltQueryProcessor capability is split on the character 0x3b and handed to
        // the adapter as options before the connection opens.
        String altQueryProcessor = CsvProviderRegistry.capabilities
	    .getValue(ConnectionProperty.AltQueryProcessor);
        if (altQueryProcessor.length() > 0) {
            String[] parameters = StringUtil.split(
                    altQueryProcessor,
                    true, (char) 0x3b);
            dbAdapter.setOptions(parameters);
        }

	// Driver details are read from the connection metadata for the log line only when a logger
	// exists.
	connection = dbAdapter.connect(connectionString);
	if (logger != null) {
            logger.addList(LOG_LEVEL_INFO, "",
		    "RealDB Connected. Driver Name: '{0}', Driver Version: '{1}', Driver DB Product Name: '{2}', Driver DB Product Version: '{3}'", new String[] {
                connection.getMetaData().getDriverName(),
                connection.getMetaData().getDriverVersion(),
                connection.getMetaData().getDatabaseProductName(),
                connection.getMetaData().getDatabaseProductVersion() });
        }

	// Reads the driver's real auto-commit state, which can differ from the field's default of
	// false.
	autoCommit = connection.getAutoCommit();
        sqlBuilder = createQueryContext();
	identifierFormat = createNameSettings();
    }

    @Override
    public void close() throws Exception {
        if (currentStatement != null) {
            try {
                currentStatement.close();
            } catch (Exception ex) {
                // close errors are ignored
            } finally {
                currentStatement = null;
            }
        }

	try {
            if ((connection != null) && !connection.isClosed()) {
                connection.close();
            }
        } finally {
            connection = null;
        }
    }

    @Override
    public void testConnection() throws Exception {
        Throwable exception = null;
        try {
            ensureOpen();
            logMessage("Invoking testConnection", LOG_LEVEL_INFO);
            Method testConnection = null;
            try {
                testConnection = connection.getClass().getMethod(
                        "testConnection");
            } catch (Throwable t) {
                // the connection has no testConnection method
            }

            if (testConnection != null) {
                testConnection.invoke(connection);
            }

            logMessage("Success testConnection. ", LOG_LEVEL_INFO);
        } catch (Throwable e) {
            // Reflection wraps exceptions that the invoked method throws. Unwrapping reports the
            // driver's own error instead of the wrapper.
            if (e instanceof InvocationTargetException) {
                exception = e.getCause();
            } else {
                exception = e;
            }
        } finally {
            if (exception != null) {
            logMessage(
                    "Error testConnection. ERROR:" + StringUtil.getErrorMessage(exception), LOG_LEVEL_INFO);
                throw new XmlWriterException("Test Connection: " + StringUtil.getErrorMessage(exception));
            }
        }
    }

    @Override
    public String[] getCatalogs2() throws Exception {
        return null;
    }

    @Override
    public ParameterSet[] getSchemas2(String proxy) throws Exception {
        return null;
    }

    /**
     * The table-type argument is not used. queryTables with true always asks for type "TABLE", and
     * getViews2 asks for "VIEW".
     */
    @Override
    public Index[] getTables2(String catalog, String schema, String
            TYPE) throws Exception {
        ensureOpen();
        logMessage(
                StringUtil.format("Invoking getTables({0}, {1})", new String[] {
            catalog, schema }), LOG_LEVEL_INFO);
        return queryTables(catalog, schema, true);
    }

    @Override
    public Index[] getViews2(String catalog, String schema, String TYPE)
            throws Exception {
        ensureOpen();
        logMessage(
                StringUtil.format("Invoking getViews({0}, {1})", new String[] {
            catalog, schema }), LOG_LEVEL_INFO);
        return queryTables(catalog, schema, false);
    }

    @Override
    public Column[] getColumns2(String catalog, String schema, String table)
            throws Exception {
        ensureOpen();
        logMessage(
                StringUtil.format("Invoking getColumns({0}, {1}, {2})", new String[] {
            catalog, schema, table }), LOG_LEVEL_INFO);
        // Primary keys are read first so that createColumnInfo can flag each key column. An empty
        // table name gives an empty list without a metadata call.
        List pks = getPrimaryKeys2(catalog, schema, table);
        return readColumns(new ResultSetReader(connection.getMetaData()
                .getColumns(catalog, schema, table, null)), pks, catalog,
                schema, table);
    }

    @Override
    public ForeignKeyInfo[] getIndexes(String catalog, String schema, String
            table) throws Exception {
        throw new ProtocolMessageException("Get_indexes is not supported.");
    }

    @Override
    public IndexInfo[] getProcedures2(String catalog, String schema,
            String TYPE) throws Exception {
        ensureOpen();
        logMessage(
                StringUtil.format("Invoking getProcedures({0}, {1})", new String[] {
            catalog, schema }), LOG_LEVEL_INFO);
        return readProcedures(new ResultSetReader(connection.getMetaData()
                .getProcedures(catalog, schema, null)), catalog, schema);
    }

    @Override
    public ProcedureColumnInfo[] getProcedureParameters2(String catalog,
            String schema, String table) throws Exception {
        ensureOpen();

	logMessage(
                StringUtil.format("Invoking getProcedureParameters({0}, {1}, {2})",
                new String[] { catalog, schema, table }), LOG_LEVEL_INFO);
        return readProcedureParameters(new ResultSetReader(connection.getMetaData()
            .getProcedureColumns(catalog, schema, table, null)), catalog, schema,
            table);
    }

    /**
     * Runs a query and returns a cursor. Data-changing statements, and statements without a parsed
     * buffer, are run and closed at once and return an EmptyCursor or a follow-up result.
     * Procedure calls return a CallableResultSet. Other statements return a ResultSetImpl that
     * keeps currentStatement open. The pageSize argument is not used here.
     */
    @Override
    public ResultCursor executeQuery(Query query,
            ExecutionContext params, int pageSize) throws Exception {
        ensureOpen();
        String sqlString = (String) null;

	// getListener holds the raw query text, so an empty text stops the call before any statement
	// is created.
	if (StringUtil.isEmpty(query.getStatement().getListener())) {
            throw DataAccessException.createException(
                    getDatabaseName(), "The query string is empty.", new Object[0]);
        }

	// With queryPassthrough on, the raw text is sent as it is, with no rewrite and no procedure
	// call building, even for query type 4.
	if (StringUtil.toBoolean(dataConnection.getProperty(
                ConnectionKeys.queryPassthrough),false)) {
            sqlString = query.getStatement().getListener();
        } else {
            sqlString = resolveSqlText(query);

	    // query type 4 is a stored procedure call
	    if (query.getQueryType() == 4) {
                params = buildParameterList(sqlString, params);
                sqlString = buildCallText(sqlString, params);
            }
        }

	// Non-call statements use a plain Statement when there are no parameters and a
	// PreparedStatement when there are. Calls and executable statements use prepareCall, which is
	// needed for output parameters.
	if (query.getQueryType() != 4
                && !query.getStatement().isExecutable()) {
            if (params == null || params.size() <= 0) {
                currentStatement = connection.createStatement();
            } else {
                currentStatement = connection.prepareStatement(sqlString);
            }
        } else {
            currentStatement = connection.prepareCall(sqlString);
        }

        setQueryTimeout(currentStatement, commandTimeout);
        // Plain prepared statements bind input values only. Calls go through bindCallParameters,
        // which also registers outputs and puts RETURN_VALUE first.
        if (params != null && params.size() > 0) {
	    if (query.getQueryType() != 4
                    && !query.getStatement().isExecutable()) {
                bindParameters((PreparedStatement) currentStatement, params);
            } else {
                bindCallParameters((PreparedStatement) currentStatement, query,
                        params);
            }
        }

	// Procedure results and output values are read from the callable statement by
	// CallableResultSet, which also takes the parameter list it needs to name them.
	if (query.getQueryType() == 4
                || query.getStatement().isExecutable()) {
            return new CallableResultSet((CallableStatement) currentStatement,
                    params, this);
        }

	ResultCursor result = null;
        // A null buffer, or a statement kind that changes data or schema (insert, update, upsert,
        // delete, create, alter table, drop, replicate, cache, check cache), is run at once for
        // its update count rather than returned as a live result set.
        if (query.getStatement().getBuffer() == null
		|| (query.getStatement().isClosed() == DialectKind.INSERT)
                || (query.getStatement().isClosed() == DialectKind.UPDATE)
	        || (query.getStatement().isClosed() == DialectKind.UPSERT)
                || (query.getStatement().isClosed() == DialectKind.DELETE)
                || (query.getStatement().isClosed() == DialectKind.CREATE)
                || (query.getStatement().isClosed() == DialectKind.ALTERTABLE)
                || (query.getStatement().isClosed() == DialectKind.DROP)
                || (query.getStatement().isClosed() == DialectKind.REPLICATE)
                || (query.getStatement().isClosed() == DialectKind.CACHE)
                || (query.getStatement().isClosed() == DialectKind.CHECKCACHE)) {
            int rowsAffected = 0;
            try {

                // A PreparedStatement already holds its SQL. A plain Statement needs the text
                // passed to execute.
                if (currentStatement instanceof PreparedStatement) {
                    ((PreparedStatement) currentStatement).execute();
                } else {
                    currentStatement.execute(sqlString);
                }

                // getUpdateCount gives -1 when the statement produced a result set or no count.
                rowsAffected = currentStatement.getUpdateCount();
            } catch (Exception ex) {
                logMessage(
                        StringUtil.format("Failed to execute {0}, {1}.",
                        new String[] { sqlString, StringUtil.getErrorMessage(ex) }),
                        1);
                throw ex;
            } finally {
                if (currentStatement != null) {
                    try {
                        currentStatement.close();
                    } catch (Exception ex) {
                        logMessage(StringUtil.format("Failed to close statement {0}, {1}.",
                                new String[] { sqlString, StringUtil.getErrorMessage(ex) }),
                                1);
                    }
                    // The statement is always closed and cleared here, whether execution succeeded
                    // or failed, so cancel then has nothing to cancel.
                    currentStatement = (Statement) null;
                }
            }

	    // The follow-up query runs only when there is a buffer, auto-commit is on and
	    // IgnoreQueryAfterUpdate is not true. Otherwise, or when the follow-up gives null, an
	    // EmptyCursor carries the update count.
	    if (query.getStatement().getBuffer() == null
                    || !autoCommit
                    || StringUtil.toBoolean(getConfigValue(
                    "IgnoreQueryAfterUpdate"),false)) {
                result = new EmptyCursor(rowsAffected);
            } else {
                result = updateLastResultSet(query, params);
                if (result == null) {
                    result = new EmptyCursor(rowsAffected);
                }
            }

	    logMessage(
                    StringUtil.format("Succeed to execute {0}, RowsAffected: {1}.",
                    new String[] { sqlString, rowsAffected + "" }),
                    LOG_LEVEL_INFO);

	    return result;
        }

	if (currentStatement instanceof PreparedStatement) {
            ((PreparedStatement) currentStatement).execute();
        } else {
            currentStatement.execute(sqlString);
        }

	// A statement that produced no result set gives an EmptyCursor with count -1.
	ResultSet rs = currentStatement.getResultSet();
        if (rs == null) {
            return new EmptyCursor(-1);
        }

	logMessage(StringUtil.format("Succeed to execute {0}.",
        new String[] {sqlString}), LOG_LEVEL_INFO);

	// The cursor takes ownership of the still-open statement and result set, and this object is
	// passed in for value reading.
	return new ResultSetImpl(currentStatement, rs,
                query.getStatement().getBuffer(), -1, this);
    }

    @Override
    public ResultCursor execute(Query query) throws Exception {
        return null;
    }

    @Override
    public BulkResult create(ResultCursor cursor,
            TableRef targetTable, CacheSettings mode) throws Exception {
        // The delegate is created once and reused, so the bulk copy always shares this connection
        // and logger.
        if (queryExecutor == null) {
            queryExecutor = createDelegate();
        }

        return queryExecutor.create(cursor, targetTable, mode);
    }

    @Override
    public boolean getAutoCommit() throws Exception {
        return autoCommit;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        ensureOpen();

	// SQLState S1011 is tolerated
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            // Driver errors with any other SQLState are raised again. In both cases the stored
            // flag is updated afterwards, so getAutoCommit reports the requested value.
            if (!"S1011".equals(e.getSQLState())) {
                throw e;
            }
        }

	this.autoCommit = autoCommit;
    }

    @Override
    public void beginTransaction() throws Exception {
        ensureOpen();
	logMessage("Invoking beginTransaction. SQL: ", LOG_LEVEL_INFO);
    }

    @Override
    public void commitTransaction() throws Exception {
        ensureOpen();
        logMessage("Invoking commitTransaction. ", LOG_LEVEL_INFO);
        connection.commit();
    }

    @Override
    public void rollbackTransaction() throws Exception {
        ensureOpen();
        logMessage("Invoking rollbackTransaction. ", LOG_LEVEL_INFO);
        connection.rollback();
    }

    @Override
    public int getTransactionIsolation() throws Exception {
    ensureOpen();
    // Translates the driver's JDBC level into this class's codes. Any other level, such as
    // TRANSACTION_NONE, returns the last value passed in, or -1 if none was.
    switch (connection.getTransactionIsolation()) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            return ISOLATION_READ_UNCOMMITTED;
        case Connection.TRANSACTION_READ_COMMITTED:
            return ISOLATION_READ_COMMITTED;
        case Connection.TRANSACTION_REPEATABLE_READ:
            return ISOLATION_REPEATABLE_READ;
        case Connection.TRANSACTION_SERIALIZABLE:
            return ISOLATION_SERIALIZABLE;
        default:
            return isolationLevel;
    }
    }

    @Override
    public void setTransactionIsolation(int level) throws Exception {
        ensureOpen();
        // The raw code is stored before mapping so that getTransactionIsolation can return it when
        // the driver reports an unmapped level.
        isolationLevel = level;
        // A code outside the four mapped ones leaves this at TRANSACTION_NONE, and that value is
        // passed to the driver.
        int jdbcLevel = Connection.TRANSACTION_NONE;
	switch (level) {
            case ISOLATION_READ_UNCOMMITTED:
                jdbcLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
                break;
            case ISOLATION_READ_COMMITTED:
                jdbcLevel = Connection.TRANSACTION_READ_COMMITTED;
		break;
            case ISOLATION_REPEATABLE_READ:
                jdbcLevel = Connection.TRANSACTION_REPEATABLE_READ;
                break;
            case ISOLATION_SERIALIZABLE:
                jdbcLevel = Connection.TRANSACTION_SERIALIZABLE;
                break;
            default:
                break;
        }

	connection.setTransactionIsolation(jdbcLevel);
    }

    @Override
    public void reset() throws Exception {
    }

    @Override
    public ConfigSource2 getSettings() {
	// Settings are built once from a SqliteConnectionSettings with no default catalog or schema,
	// then cached in the settings field.
	if (settings == null) {
            SqliteConnectionSettings dig = new SqliteConnectionSettings();
            settings = new ConfigSource2(
                    dig);
            settings.defaultCatalog = null;
            settings.defaultSchema = null;
	}

	return  settings;
    }

    @Override
    public void setParent(EventSink2 dac) {
    }

    @Override
    public EventSink2 getParent() {
        return null;
    }

    @Override
    public ConnectionProperties getInner() throws Exception {
        return null;
    }

    // The provider calls under the names the data layer uses, handed on to the methods above.
    @Override
    public ConfigSource2 getSourceInfo() { return getSettings(); }

    @Override
    public void open() throws Exception { connect(); }

    /**
     * Returns the auto-commit flag through getAutoCommit.
     */
    @Override
    public boolean hasMoreRows() throws Exception { return getAutoCommit(); }

    @Override
    public void commit() throws Exception { commitTransaction(); }

    @Override
    public void rollback() throws Exception { rollbackTransaction(); }

    /**
     * Returns the isolation code through getTransactionIsolation.
     */
    @Override
    public int getRowCount() throws Exception { return getTransactionIsolation(); }

    /**
     * The argument is treated as an isolation code and passed to setTransactionIsolation.
     */
    @Override
    public void setFetchSize(int level) throws Exception { setTransactionIsolation(level); }

    @Override
    public String[] getCatalogs() throws Exception { return getCatalogs2(); }

    @Override
    public ParameterSet[] getSchemas(String catalog) throws Exception { return getSchemas2(catalog); }

    @Override
    public RowSet[] getTables(String catalog, String schema, String table) throws Exception { return getTables2(catalog, schema, table); }

    @Override
    public RowSet[] getViews(String catalog, String schema, String view) throws Exception { return getViews2(catalog, schema, view); }

    @Override
    public Column[] getColumns(String catalog, String schema, String table) throws Exception { return getColumns2(catalog, schema, table); }

    @Override
    public IndexInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception { return getProcedures2(catalog, schema, procedure); }

    @Override
    public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception { return getProcedureParameters2(catalog, schema, procedure); }

    @Override
    public ResultCursor execute(Query query, ExecutionContext params, int pageSize) throws Exception { return executeQuery(query, params, pageSize); }

    /**
     * Cancels the statement that is running, if any.
     */
    @Override
    public void cancel() throws Exception {
        if (currentStatement != null) {
            currentStatement.cancel();
        }
    }

    /**
     * Called at the start of most public operations. It throws a DataAccessException that names
     * the database while no connection is held.
     */
    public void ensureOpen() throws Exception {
        if (connection == null)
            throw DataAccessException.createException(getDatabaseName(),
            		"The '{0}' connection is not opened", new Object[] { getDatabaseName() });
    }

    /**
     * The log line is written before the empty-table check. An empty or null table returns a new
     * empty list without requiring an open connection.
     */
    public List<String> getPrimaryKeys2(String catalog, String schema,String table) throws Exception {
        logMessage(
            StringUtil.format("Invoking getPrimaryKeys({0}, {1}, {2})",
            new String[] { catalog, schema, table }),
            LOG_LEVEL_INFO);
        List<String> pkList = new ArrayList<String>();
        if(StringUtil.isEmpty(table)) {
            return pkList;
        }
        ensureOpen();
        return readPrimaryKeys(new ResultSetReader(connection
            .getMetaData().getPrimaryKeys(catalog, schema, table)), catalog,
            schema, table);
    }

    public Connection getConnection() {
        return connection;
    }

    public DatabaseDialect getAdapter() {
        return dbAdapter;
    }

    /**
     * This method and the three after it always throw in this class, naming the operation and the
     * database in the message.
     */
    public void mergeTable(TableRef targetTable, TableRef sourceTable) throws Exception {
        throw new ProtocolMessageException(
                DataAccessException.format("The merge operation is not supported in {0} data base.",
                new Object[] { getDatabaseName() }));
    }

    public TableRef createTempTable(TableRef targetTable, TableRef table1,
    boolean readOnly) throws Exception {
            throw new ProtocolMessageException(
                    DataAccessException.format("The create temp table operation is not supported in {0} data base.",
            new Object[] { getDatabaseName() }));
    }

    public PreparedStatement prepareUpsert(TableRef targetTable,
                    Column[] cols) throws Exception {
            throw new ProtocolMessageException(
                    DataAccessException.format("'{0}' operation is not supported in '{1}' database.",
                    new Object[] { "Prepare Upsert Statement", getDatabaseName() }));
    }

    public void setUpsertParameters(PreparedStatement stmt,Column[] cols, Object[] rows) throws Exception {
            throw new ProtocolMessageException(
                    DataAccessException.format("'{0}' operation is not supported in '{1}' database.",
                    new Object[] { "Set Upsert Statement Parameters", getDatabaseName() }));
    }

    /**
     * Rewrites the parsed statement through the subclass query context when there is one, then
     * writes generic SQL with every name quoted and qualified. That SQL is parsed again and
     * rendered by the dialect. The name settings are cloned so that quoteAll and qualifyAll do not
     * change the shared identifierFormat.
     */
    public String buildSql(Statement2 query) throws Exception {
	ParsedStatement wrapper = new ParsedStatement(query);
	if (sqlBuilder != null) {
            sqlBuilder.rewriteStatement(wrapper);
        }

	DialectFactory builder = DialectFactory.getDefault();
	IdentifierQuoting names = identifierFormat.clone();
	names.setQuoteAll(true);
	names.setQualifyAll(true);
        builder.setNameSettings(names);
        builder.setStatement(wrapper.getBuffer());
        String sqlWrite = builder.getSql();
	return dbAdapter.renderStatement(ParsedStatement.parse(sqlWrite));
    }

    /**
     * Prepares, applies the timeout, binds input parameters and runs the query. The returned
     * reader holds both the statement and the result set so that closing it can release both.
     */
    protected ResultSetReader createReader(String sqlString, ExecutionContext params)
            throws Exception {
        PreparedStatement stmt = connection.prepareStatement(sqlString);
        setQueryTimeout(stmt, commandTimeout);
        bindParameters(stmt, params);
        ResultSet rs = stmt.executeQuery();
        return new ResultSetReader(stmt, rs);
    }

    /**
     * The boolean picks the metadata table type: true asks for "TABLE", false for "VIEW". A null
     * name pattern matches every table of that type.
     */
    protected Index[] queryTables(String catalog, String schema,
            boolean p_schema) throws Exception
    {
        return readTables(new ResultSetReader(connection.getMetaData()
                .getTables(catalog, schema, null,
		new String[] { p_schema ? "TABLE" : "VIEW" })), catalog,
                schema, p_schema);
    }

    /**
     * The column index i is zero-based and shifted by one for JDBC. Long binary goes through a
     * stream, long and large character types go through Clob or NClob, and date and time types go
     * through their typed getters. Other types use getObject.
     */
    protected Object getResultValue(ResultSet rs, int i, int sqlType)
            throws Exception {
        Object result = null;
	if (sqlType == -4) {
	    result = rs.getBinaryStream(i + 1);
        } else if (sqlType == -1) {
            result = rs.getClob(i + 1);
        } else if (sqlType == 2005) {
            result = rs.getClob(i + 1);
	} else if (sqlType == -16 || sqlType == 2011) {
            result = rs.getNClob(i + 1);
        } else if (sqlType == 91) {
            result = rs.getDate(i + 1);
        } else if (sqlType == 92) {
            result = rs.getTime(i + 1);
        } else if (sqlType == 93) {
            result = rs.getTimestamp(i + 1);
        } else {
            result = rs.getObject(i + 1);
        }

        return result;
    }

    /**
     * Changes the identifier settings object that the dialect returns. The two case flags come
     * from the StoresLowerCaseIdentifiers and StoresUpperCaseIdentifiers properties and default to
     * false when missing.
     */
    protected IdentifierQuoting createNameSettings() throws Exception {
        IdentifierQuoting identifierSettings = dbAdapter.getConnectionProperties();
	identifierSettings
		.setStoresLowerCaseIdentifiers(StringUtil
		.toBoolean(getConfigValue("StoresLowerCaseIdentifiers"),
				false));
	identifierSettings
		.setStoresUpperCaseIdentifiers(StringUtil
		.toBoolean(getConfigValue("StoresUpperCaseIdentifiers"),
				false));

	return identifierSettings;
    }

    /**
     * Builds a Column from result-set metadata. The index is JDBC one-based, and the stored
     * ordinal is index - 1. A given TableRef overrides the driver's table name. Primary-key,
     * identity and remark fields are fixed values because result-set metadata does not carry them.
     */
    protected Column createColumnInfoFromMeta(ResultSet rs,
        ResultSetMetaData metaData, int index, TableRef tableRef)
        throws Exception {
        String catalogName = null;
        // Some drivers throw on getCatalogName. Catching Throwable keeps the column and leaves the
        // catalog null.
        try {
            catalogName = metaData.getCatalogName(index);
        } catch (Throwable t) {
            // the catalog name stays null when the driver fails to report it
        }

	String schemaName = metaData.getSchemaName(index);
        // a missing table name becomes ''
        String tableName = (String) null;
        if (tableRef == null) {
            tableName = metaData.getTableName(index) == null ? ""
                    : metaData.getTableName(index);
        } else {
            tableName = tableRef.getName();
        }

        String columnLabel = metaData.getColumnLabel(index);
        boolean p_unique = false;
	// The code normalized to VARCHAR is replaced just below by OTHER (1111) for uniqueidentifier
	// columns. getParameterValue sends OTHER values as text.
	int sqlType = normalizeSqlType(metaData.getColumnType(index));
        String sqlTypeName = NameNormalizer.sqlTypeName(sqlType);
        // uniqueidentifier columns are reported as UUID
        if (StringUtil.equalsIgnoreCase("uniqueidentifier", metaData.getColumnTypeName(index))) {
            sqlTypeName = "UUID";
            sqlType = 1111;
        }

	return new Column(index - 1, StringUtil.format("[{0}].[{1}].[{2}].[{3}]",
		new String[] { catalogName, schemaName, tableName, columnLabel }),
		catalogName, schemaName, tableName, tableName, columnLabel,
		columnLabel, sqlType, metaData.getColumnDisplaySize(index),
		metaData.getPrecision(index), metaData.getScale(index),
                sqlTypeName,
		false, false, false, metaData.isNullable(index)
		!= ResultSetMetaData.columnNoNulls, metaData.isReadOnly(index),
		p_unique, metaData.isAutoIncrement(index), null, null,
                null);
    }

    /**
     * Produces the SQL text to run. For a procedure call (type 4) the raw text is parsed as a one-
     * to three-part object name and formatted with the current name settings. A parsed statement
     * is rebuilt through buildSql, and executable statements are put inside JDBC braces. Otherwise
     * the raw text is used.
     */
    protected String resolveSqlText(Query query) throws Exception {
        String sql = (String) null;
        ParsedStatement wrapper = query.getStatement();
	logMessage("Invoking resolveSQLText. SQL: " + wrapper.getListener(),
	LOG_LEVEL_INFO);
    // sql is still null on entry here, so the raw text is what gets parsed.
    if(query.getQueryType() ==  4 ) {
        if(StringUtil.isEmpty(sql)) {
            sql = wrapper.getListener();
        }
        StatefulParser parser= new StatefulParser(sql);
        String[] tables = SourceUtil.parseObjectName(parser);
        TableRef tableRef = null;
        // Three parts are catalog.schema.name, and two parts are schema.name. Anything else uses
        // only the first part as the name.
        if(tables.length==3) {
            tableRef = new TableRef(tables[0], tables[1], tables[2]);
        } else if(tables.length==2) {
            tableRef = new TableRef(null,tables[0], tables[1],tables[1]);
        } else {
            tableRef = new TableRef(null,null,tables[0],tables[0]);
        }

        sql = buildQualifiedName(tableRef);

    } else if (wrapper.getError() == null) {
            if (wrapper.getBuffer() != null) {
                sql = buildSql(wrapper.getBuffer());

	    if (wrapper.isExecutable()) {
                    sql = "{" + sql + "}";
                }
            } else {
                sql = wrapper.getListener();
            }
        } else {

            // If there are errors, that execute the original statement.
            sql = wrapper.getListener();
        }

        logMessage("Success build query string. SQL:" + sql,
            LOG_LEVEL_INFO);
        return sql;
    }

    /**
     * Returns null when no data connection is set. Callers pass the result to StringUtil.toBoolean
     * with a false default, so a missing key turns a switch off.
     */
    protected String getConfigValue(String key) {
        String value = null;
        if (dataConnection != null) {
            value = dataConnection.getProperty(key);
        }

	return value;
    }

    /**
     * Empty catalog names and repeats are dropped. The repeat check uses List.contains, so it is
     * case-sensitive. The reader is closed after the last row, and a null reader gives an empty
     * array.
     */
    protected String[] readCatalogs(ResultSetReader rs) throws Exception {
        List<String> catalogList = new ArrayList<String>();
        if (rs != null) {
            while (rs.next()) {
                String catalogName = getTableCat(rs);
                if (!StringUtil.isEmpty(catalogName) &&
                        !catalogList.contains(catalogName)) {
                    logMessage(
                        StringUtil.format("CatalogInfo Catalog:{0}",
                        new String[] { catalogName }), LOG_LEVEL_INFO);
                    catalogList.add(catalogName);
                }
            }

            rs.close();
        }

        logMessage(
            "Success getCatalogs. CatalogCount:" + catalogList.size(),
            LOG_LEVEL_INFO);
        return catalogList.toArray(new String[catalogList.size()]);
    }

    /**
     * Rows are kept unless createSchemaInfo filters them out. A row whose catalog and schema both
     * match an earlier entry, compared case-insensitively, is dropped, and that duplicate is what
     * gets logged.
     */
    protected ParameterSet[] readSchemas(ResultSetReader rs, String name)
            throws Exception {
        List<ParameterSet> list = new ArrayList<ParameterSet>();
        if (rs != null) {
            while (rs.next()) {
                ParameterSet info = createSchemaInfo(rs, name);
                if (info != null) {
                    boolean exists = false;
                    for (int i = 0; i < list.size(); i++) {
                        ParameterSet infoInList = list.get(i);
                        if (StringUtil.equalsIgnoreCase(info.getName(), infoInList
                                .getName())
                                && StringUtil.equalsIgnoreCase(info.getValue(), infoInList.getValue())) {
                            logMessage(
                                StringUtil.format("SchemaInfo Catalog:{0}, Schema:{1}",
                                new String[] { info.getName(), info.getValue() }),
                                LOG_LEVEL_INFO);
                            exists = true;
                        }
                    }

                    if (!exists) {
                        list.add(info);
                    }
                }
            }

            rs.close();
        }

        logMessage(
                "Success getSchemas. SchemaCount:" + list.size(),
                LOG_LEVEL_INFO);
        return list.toArray(new ParameterSet[list.size()]);
    }

    /**
     * The catalog and schema passed to createTableInfo come from the current row, not from the
     * caller's filter arguments, which appear only in the log line.
     */
    protected Index[] readTables(ResultSetReader rs, String catalogName, String schemaName,
            boolean p_schema) throws Exception {
        logMessage(
                StringUtil.format("Invoking getTables({0}, {1}, {2})",
                new String[] { catalogName, schemaName, p_schema + "" }),
                LOG_LEVEL_INFO);
        List<Index> list = new ArrayList<Index>();
        if (rs != null) {
            while (rs.next()) {
                Index info = createTableInfo(rs, getTableCat(rs),
                        getTableSchema(rs), p_schema);
                if (info != null) {
                    logMessage(
                        StringUtil.format("TableInfo Catalog:{0}, Schema:{1}, Name:{2}",
                        new String[] { info.getCatalog(),
                        info.getSchema(),
                        info.getName() }),
                        LOG_LEVEL_INFO);
                    list.add(info);
                }
            }

            rs.close();
        }

            logMessage(
                    "Success getTables. tableCount:" + list.size(),
                    LOG_LEVEL_INFO);
            return list.toArray(new Index[list.size()]);
    }

    /**
     * The row's catalog and schema are passed on with the caller's table name. A null from
     * createColumnInfo skips the row, and the reader is closed once the rows run out.
     */
    protected Column[] readColumns(ResultSetReader rs, List<String> primaryKeys, String catalogName,
            String schemaName, String tableName) throws Exception {
        List<Column> list = new ArrayList<Column>();
        if (rs != null) {
            while (rs.next()) {
                Column info = createColumnInfo(
                        rs, primaryKeys, getTableCat(rs), getTableSchema(rs),
                        tableName);
                if (info != null) {
                    logMessage(
                        StringUtil.format("ColumnInfo Name:{0}, Type:{1}, TypeCode:{2}",
                        new String[] {
                        info.getName(),
                        info.getTypeName(),
                        info.getDataType() + "" }),                        LOG_LEVEL_INFO);
                    list.add(info);
                }
            }

            rs.close();
        }

        logMessage(
               "Success getColumns. columnCount:" + list.size(), LOG_LEVEL_INFO);
        return list
                .toArray(new Column[list.size()]);
    }

    /**
     * The catalog is read from each row's PROCEDURE_CAT, while the schema passed on is the
     * caller's, which createProcedureInfo uses only when the row's schema is empty.
     */
    protected IndexInfo[] readProcedures(ResultSetReader rs, String catalogName, String schemaName)
            throws Exception {
        List<IndexInfo> list = new ArrayList<IndexInfo>();
        if (rs != null) {
            while (rs.next()) {
                IndexInfo info = createProcedureInfo(
                        rs, getProcedureCatalog(rs), schemaName);
                if (info != null) {
                    logMessage(
                        StringUtil.format("SpInfo Catalog:{0}, Schema:{1}, Name:{2}",
                        new String[] {
                        info.getCatalog(),
                        info.getSchema(),
                        info.getName() }),
                        LOG_LEVEL_INFO);
                    list.add(info);
                }
            }

            rs.close();
        }

        logMessage("Success getProcedures. Count:" + list.size(),
            LOG_LEVEL_INFO);
        return list.toArray(new IndexInfo[list.size()]);
    }

    /**
     * Each row gets its own catalog from PROCEDURE_CAT. The schema and procedure arguments are
     * passed to createProcedureParameterInfo, which prefers the row's PROCEDURE_SCHEM.
     */
    protected ProcedureColumnInfo[] readProcedureParameters(ResultSetReader rs, String catalogName,
            String schemaName, String table) throws Exception {
        List<ProcedureColumnInfo> list = new ArrayList<ProcedureColumnInfo>();
	if (rs != null) {
            while (rs.next()) {
                ProcedureColumnInfo info = createProcedureParameterInfo(
                        rs, getProcedureCatalog(rs), schemaName, table);
                if (info != null) {
                    logMessage(
                        StringUtil.format("SpParameterInfo SpName:{0}, Name:{1}, TypeName:{2}, TypeCode:{3}",
                        new String[] {
                        info.getProcedureName(),
                        info.getName(),
                        info.getTypeName(),
                        info.getDataType() + "" }),                        LOG_LEVEL_INFO);
                    list.add(info);
                }
            }

            rs.close();
        }

	logMessage("Success getProcedureParameters. Count:" + list.size(),
        LOG_LEVEL_INFO);
        return list.toArray(new ProcedureColumnInfo[list.size()]);
    }

    /**
     * Key columns are kept in result-set order. Empty names are skipped and the reader is closed
     * at the end.
     */
    protected List<String> readPrimaryKeys(ResultSetReader rs,String catalog, String schema, String table)
            throws Exception {
        List<String> pkList = new ArrayList<String>();
        if (rs != null) {
            while (rs.next()) {
                String pk = getColumnName(rs, catalog, schema, table);
                if (!StringUtil.isEmpty(pk)) {
                    logMessage("PrimaryKey: " + pk, LOG_LEVEL_INFO);
                    pkList.add(pk);
                }
            }

            rs.close();
        }

	logMessage("Success getPrimaryKeys. Count:" + pkList.size(),
        LOG_LEVEL_INFO);
        return pkList;
    }

    /**
     * Gives the same mapping as parseParameterMode: IN, OUT, and INOUT or IN/OUT,
     * case-insensitively, with procedureColumnUnknown for anything else.
     */
    protected int parseParamDirection(String paramType) {
        int direction;
        if (StringUtil.matchesIgnoreCase("IN", paramType)) {
            direction = DatabaseMetaData.procedureColumnIn;
        } else if (StringUtil.matchesIgnoreCase("OUT", paramType))
	    direction = DatabaseMetaData.procedureColumnOut;
        else if (StringUtil.matchesIgnoreCase("INOUT", paramType)
                || StringUtil.matchesIgnoreCase("IN/OUT", paramType)) {
            direction = DatabaseMetaData.procedureColumnInOut;
        } else {
            direction = DatabaseMetaData.procedureColumnUnknown;
        }

         return direction;
     }

    /**
     * Returns false unless the dialect can build an index statement and gives a version string
     * through getCreateSequenceSql. The server's major.minor version is then compared with that
     * string. Example: server "12.2" against "12.1" has equal majors and 2 ≥ 1, so true. Server
     * "11.9" has a lower major, so false.
     */
    protected boolean isVersionSupported() throws Exception {
        String sql = dbAdapter.buildIndexStatement(
                "dummy", "dummy", new ArrayList(), new int[0]);
        if (StringUtil.isEmpty(sql)) {
            return false;
        }

	try {
            String defaultVersion = dbAdapter
                    .getCreateSequenceSql();
            if (defaultVersion == null) {
                return false;
            }

	    String currentVersion = (String) null;
            // When this object is also an OracleDialect, the version is built from the numeric
            // major and minor values. Other databases use the product version text.
            if (this instanceof OracleDialect) {
                currentVersion = connection.getMetaData()
                        .getDatabaseMajorVersion()
                        + "."
                        + connection.getMetaData().getDatabaseMinorVersion();
            } else {
                currentVersion = connection.getMetaData()
                .getDatabaseProductVersion();
            }

            String[] values = StringUtil.split(currentVersion, true, ".");
            String[] defaultValues = StringUtil.split(defaultVersion, true, ".");
            int major = StringUtil.parseInt(values[0]);
            int defaultMajor = StringUtil.parseInt(defaultValues[0]);
            if (major > defaultMajor) {
                return true;
            } else if (major != defaultMajor) {
                return false;
            }

	    int minor = StringUtil.parseInt(values[1]);
            int defaultMinor = StringUtil.parseInt(defaultValues[1]);
            if (minor < defaultMinor) {
                return false;
            }

	    return true;
	} catch (Exception e) {
	    return false;
        }
    }

     /**
      * Uses identifierFormat as configured, without the forced quoting of buildSql, so procedure
      * names are written the way the name settings ask.
      */
     protected String buildQualifiedName(TableRef name)
        throws Exception {
        DialectFactory builder = DialectFactory.getDefault();
        builder.setNameSettings(identifierFormat);
	return builder.formatTableRef(name);
    }

    protected String quoteName(String name) {
        return identifierFormat.quote(name);
    }

    /**
     * Overridable factory for the bulk-copy delegate that create uses.
     */
    protected ValueFactory createDelegate() {
        return new SchemaSynchronizer(this, logger);
    }

    /**
     * Bind parameter values to an existing prepared statement.
     *
     * @param stmt prepared statement to update
     * @param params parameter definitions to bind
     */
    private void bindParameters(PreparedStatement stmt,
            ExecutionContext params) throws Exception {
        if (params == null || params.size() <= 0) {
            return;
        }

	int index = 0;
        for (int i = 0; i < params.size(); i++) {
	    ParameterDeclaration param = params.get(i);
            ++index;
            logMessage(
                StringUtil.format("Invoking fillQueryParams. Name:{0}, Value:{1}",
                new String[] { param.getName(), param.getValueText() }),
                LOG_LEVEL_INFO);
            // Only direction 0 (input) is bound here. Output and input/output parameters are
            // skipped, since plain prepared statements cannot register outputs.
            int jdbcType = dbAdapter.mapType(param.getDataType());
            Object value = getParameterValue(param, param.getDataType());
            if (param.getDirection() == 0) {
	        if (value == null) {
                    stmt.setNull(index, jdbcType);
                } else {
                    stmt.setObject(index, value);
                }
            }
        }
    }

    private void bindCallParameters(PreparedStatement stmt, Query query,
        ExecutionContext params) throws Exception {
        if (params == null || params.size() <= 0) {
            return;
        }

        int index = 0;
        // Only the first character of the dialect's parameter marker is kept in paramMarkerStart.
        String paramMarker = dbAdapter.getParameterMarker();
        String paramMarkerStart = "";
        if (!StringUtil.isEmpty(paramMarker)) {
            paramMarkerStart = paramMarker.substring(0, 1);
        }

        // paramInfos is not null here, because getParameterInfos returns null only for an empty
        // parameter list, and that case returned above.
        ProcedureColumnInfo[] paramInfos = getParameterInfos(query, params);
        // A leading RETURN_VALUE row that the caller did not pass moves paramInfos by one.
        int infoOffset = 0;
        if (paramInfos.length > 0 && paramInfos[0] != null
                && StringUtil.equalsIgnoreCase(paramInfos[0].getName(), "RETURN_VALUE")
                && paramInfos[0].getColumnType() == DatabaseMetaData.procedureColumnReturn
                && !StringUtil.equalsIgnoreCase(params.get(0).getName(), "RETURN_VALUE")) {
            infoOffset = 1;
        }
        // return value parameters are bound first
        for (int i = 0; i < params.size(); i++) {
            // Binding the output RETURN_VALUE first gives it placeholder 1, which matches the
            // leading "? = " that buildCallText writes. The name is compared case-sensitively
            // here.
            ParameterDeclaration param = params.get(i);
            if ("RETURN_VALUE".equals(param.getName())
                    && param.getDirection() == 1) {
                index++;
                bindParameter(stmt, param, null, index);
            }
        }

        // Remaining parameters keep their list order after the return value; paramInfos is indexed
        // by the original position i (plus infoOffset), not by the placeholder index.
        for (int i = 0; i < params.size(); i++) {
            ParameterDeclaration param = params.get(i);
            if ("RETURN_VALUE".equals(param.getName())
                    && param.getDirection() == 1) {
                continue;
            }

            index++;
            // paramInfos comes from getParameterInfos, which can give an array of nulls or one
            // shorter than params; positions past its end get no metadata.
            int infoIndex = i + infoOffset;
            // Example: metadata [RETURN_VALUE, @a, @b] with caller params [@a, @b] gives
            // infoOffset 1, so @a binds at index 1 with paramInfos[1] and @b at index 2 with
            // paramInfos[2].
            bindParameter(stmt, param, infoIndex < paramInfos.length ? paramInfos[infoIndex] : null, index);
        }
    }

	/**
	 * Convert the parameter value to a JDBC-compatible object.
	 *
	 * @param param
	 *            the parameter definition
	 * @param targetType
	 *            the expected SQL type code
	 * @return the converted value or {@code null}
	 * @throws Exception
	 *             if conversion fails or is unsupported
	 */
    protected Object getParameterValue(ParameterDeclaration param, int targetType) throws Exception {
        Object value = null;
        if (param == null || param.getValue() == null) {
            return null;
        }

	value = param.getValue();
        // The ReplaceInvalidDatesWithNull switch is passed to the subclass convertValue as flag 1.
        // Without it the flag is 0.
        int isRetry = 0;
        if (StringUtil.toBoolean(
            getConfigValue("ReplaceInvalidDatesWithNull"), false)) {
            isRetry = 1;
        }

        // The subclass conversion runs first. The switch below then coerces the result to the Java
        // class that the driver expects for each JDBC type code.
        value = convertValue(value, targetType, isRetry);
	switch (targetType) {
            case -6:
            case 4:
            case 5:
                // Integer types take Boolean as 1 or 0. Any other non-Integer value is parsed
                // again from its text: empty text gives null, and text that does not parse gives
                // the default 0.
                if (value instanceof Boolean) {
                    boolean b = ((Boolean) value).booleanValue();
		    value = (b ? 1 : 0);
                } else if (!(value instanceof Integer)) {
		    String s = param.getValueText();
                    if (StringUtil.isEmpty(s)) {
                        value = null;
                    } else {
			value = StringUtil.toInt(s, 0);
                    }
                }
                break;
            case -5:
                // BIGINT values are sent as BigDecimal. Text is parsed with zero as the default,
                // and empty text gives null.
                if (!(value instanceof BigDecimal)) {
		    String s = param.getValueText();
                    if (StringUtil.isEmpty(s)) {
                        value = null;
                    } else {
                        value = StringUtil.toBigDecimal(s,BigDecimal.ZERO);
                    }
                }
                break;
            case 3:
	    case 8:
                // DECIMAL and DOUBLE are both sent as Double, so decimals pass through a double
                // conversion.
                if (!(value instanceof Double)) {
		    String s = param.getValueText();
                    if (StringUtil.isEmpty(s)) {
                        value = null;
                    } else {
                        value = StringUtil.toDouble(s,0d);
                    }
                }
                break;
            case 6:
                if (!(value instanceof Float)) {
		    String s = param.getValueText();
                    if (StringUtil.isEmpty(s)) {
                        value = null;
                    } else {
                        value = StringUtil.toFloat(s,0f);
                    }
                }
                break;
            case 16:
                // Booleans are read from the text, with false as the default for empty or unknown
                // text. A null result is never produced here.
                if (!(value instanceof Boolean)) {
                    value = StringUtil.toBoolean(param.getValueText(), false);
                }
                break;
            case 91:
                if (!(value instanceof Date)) {
	            // The format is set before the text is read so that the text comes out as
	            // yyyy-MM-dd, the only layout that Date.valueOf accepts. The time and timestamp
	            // cases below do the same with HH:mm:ss and the Timestamp.valueOf layout.
	            param.setFormats(new String[] { getDateFormat() });
                    String s = param.getValueText();
                    if (StringUtil.isEmpty(s)) {
                        value = null;
                    } else {
                        value = Date.valueOf(s);
                    }
		}
                break;
            case 92:
                if (!(value instanceof Time)) {
                    param.setFormats(new String[] { getTimeFormat() });
		    String s = param.getValueText();
                    if (StringUtil.isEmpty(s)) {
                        value = null;
                    } else {
                        value = Time.valueOf(s);
                    }
                }
                break;
            case 93:
                if (!(value instanceof Timestamp)) {
                    param.setFormats(new String[] { getDateTimeFormat() });
		    String s = param.getValueText();
                    if (StringUtil.isEmpty(s)) {
                        value = null;
                    } else {

                        value = Timestamp.valueOf(s);
                    }
                }
                break;
            // OTHER, which is used for uniqueidentifier columns, and VARCHAR are both sent as the
            // parameter's text.
            case 1111:
                value = param.getValueText();
                break;
            case 2000:
            case 2004:
                // JAVA_OBJECT, BLOB and BINARY must already be byte arrays. No text conversion is
                // tried, and any other value stops the call with an error that names the
                // parameter.
                if (!(value instanceof byte[])) {
                    throw createDataAccessError("The value of parameter '" + param.getName() + "' is not a valid blob data.");
                }

                break;
            case -2:
                if (!(value instanceof byte[])) {
                    throw createDataAccessError("The value of parameter '" + param.getName() + "' is not a valid binaray data.");
                }
                break;
            case 12:
                value = param.getValueText();
                break;
            // Any other type code, including long and large text types, is rejected. Callers
            // should map types into the set above.
            default:
                throw createDataAccessError("Does not support data type: " + param.getDataType() + ".");
	}

	return value;
    }

    /**
     * Runs the query after a data change. After an insert it finds the first identity column and
     * runs the SQL that resolveIdentifier gives for it. After an update it selects * from the
     * updated table with the update's WHERE clause. It returns null when neither case applies or
     * no SQL comes back.
     */
    protected ResultCursor updateLastResultSet(Query selectQuery, ExecutionContext params)
            throws Exception
    {
                ResultCursor result = null;
        logMessage("Invoking updateLastResultSet. ", LOG_LEVEL_INFO);

	TableRef fieldSpec = selectQuery.getStatement().getBuffer().getFieldSpec();
        if (selectQuery.getStatement().getInsert() != null) {
            Column[] columns = getColumns2(fieldSpec.getCatalog(),
                fieldSpec.getSchema(), fieldSpec.getName());
            String identityName = (String) null;
            // Only the first identity column is used. A table without one skips the identity query
            // and returns null.
            for (int i = 0; columns != null && i < columns.length; i++) {
                if (columns[i].isIdentity()) {
                    identityName = columns[i].getName();
		    break;
                }
            }

	    if (!StringUtil.isEmpty(identityName)) {
                String identitySQL = resolveIdentifier(
                        identityName,
                        fieldSpec.getCatalog(),
                        fieldSpec.getSchema(),
                        fieldSpec.getName());
                logMessage("getIdentityValueSql: " + identitySQL,
                    LOG_LEVEL_INFO);
                if (!StringUtil.isEmpty(identitySQL)) {
                    // The follow-up runs through executeQuery as query type 1 with no parameters,
                    // so it is a plain statement and the returned cursor keeps it open.
                    result = executeQuery(new Query(
                        ParsedStatement.parse(identitySQL),
                            1), null, 0);
                }
            }
        } else if (selectQuery.getStatement().getUpdate() != null) {
	    Statement2 updateStat = selectQuery.getStatement().getUpdate();
		DialectFactory builder = DialectFactory.forTranslator(dbAdapter.getHelper());
	    IdentifierQuoting names = identifierFormat.clone();
	    names.setPlainSelect(true);
	    builder.setNameSettings(names);
            builder.setStatement((AbstractFieldNode) new SelectQuery(builder.getConfig()));
            // Parameter values are applied into the parsed statement before the SELECT reuses its
            // WHERE clause, since the follow-up query is run with no parameters of its own.
            EnvironmentUtils.applyParameters(selectQuery.getStatement(), params,
               CsvProviderRegistry.capabilities
                    .getValue(ConnectionProperty.SourceDatetimeStringFormat,
                    "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
            // A single star column selects every column of the updated rows.
            CloneableList<Object> selectItems = new CloneableList<Object>();
            selectItems.add(new StarColumn());
            builder.setColumns(selectItems);
	    builder.setWhere(updateStat.getWhere());
	    builder.setTable(updateStat.getFieldSpec());
            String selectSql = builder.getSql();
            logMessage("Select SQL: " + selectSql, LOG_LEVEL_INFO);
            result = executeQuery(new Query(ParsedStatement.parse(selectSql),
                1), null, 0);
        }

        return result;
    }

    /**
     * Builds the parameter list of a stored procedure call from the
     * procedure metadata and the supplied parameters.
     *
     * @param sqlString procedure name
     * @param params supplied parameters
     * @return parameters in procedure order
     */
    private ExecutionContext buildParameterList(String sqlString, ExecutionContext params) throws Exception
    {
        // The name is parsed into catalog, schema and name. This method reads all three parts, so
        // the parser must return at least three entries.
        String catalogName = (String) null;
        String schemaName = (String) null;
        String schemaless = (String) null;
        StatefulParser parser= new StatefulParser(sqlString);
        String[] sqlName = SourceUtil.parseObjectName(parser);
        if (sqlName[0] != null) {
            catalogName = sqlName[0];
        }
        if (sqlName[1] != null) {
            schemaName = sqlName[1];
        }
        if (sqlName[2] != null) {
            schemaless = sqlName[2];
        }

        ProcedureColumnInfo[] paramInfos = getProcedureParameters2(catalogName, schemaName, schemaless);
        // Positional matching is used when no supplied parameter has a name, including when params
        // is null. One name anywhere switches the whole list to matching by name.
        boolean useOriginalIndex = true;
        if (params != null) {
            for (ParameterDeclaration param : params) {
                if (StringUtil.isEmpty(param.getName()))
                    continue;
                useOriginalIndex = false;
                break;
            }
        }
        // A leading RETURN_VALUE row of type procedureColumnReturn has no supplied value, so
        // positions of supplied values are shifted down by one.
        boolean skipReturnParam = false;
        if (paramInfos.length > 0) {
            skipReturnParam = StringUtil.equalsIgnoreCase(paramInfos[0].getName(),
            "RETURN_VALUE")
            && paramInfos[0].getColumnType() == DatabaseMetaData.procedureColumnReturn;
        }

        ExecutionContext paramList = new ExecutionContext();
        for (int i = 0; i < paramInfos.length; i++) {
            ProcedureColumnInfo paramInfo = paramInfos[i];
            ParameterDeclaration param = (ParameterDeclaration) null;
            Object value = null;
            // Only IN and INOUT rows take a supplied value. OUT and return rows always get a null
            // value and exist only to be registered as outputs.
            if (paramInfo.getColumnType() == DatabaseMetaData.procedureColumnInOut
                || paramInfo.getColumnType() == DatabaseMetaData.procedureColumnIn) {
                if (useOriginalIndex) {
                    // If parameter names not provided, use their indexes.
                    int index = i;
                    if (skipReturnParam) {
                        index = i - 1;
                    }
                    // Example: metadata [RETURN_VALUE, @a IN, @b INOUT] with unnamed params [5, 7]
                    // gives @a params[0]=5 and @b params[1]=7. A position past the end of the list
                    // gives null.
                    param = params == null || index < 0 || index >= params.size() ? null
                            : params.get(index);
                } else {
                    // params is not null in this branch, because name matching is only chosen
                    // after a named parameter was found in it.
                    param = findParameter(params, paramInfo.getName());
                }

            value = param == null ? null : param.getValue();
        }

        // Every metadata row yields a parameter, so the list has the procedure's length and order
        // whatever the caller passed. Name, direction and data type come from the metadata.
        ParameterDeclaration newParam = new ParameterDeclaration(paramInfo.getName(),value );
        newParam.setDirection(mapParameterMode(paramInfo.getColumnType()));
        newParam.setDataType(paramInfo.getDataType());
        paramList.add(newParam);
        }

        return paramList;
    }

    /**
     * Names are compared case-insensitively and the first match is returned, so a repeated name
     * keeps its first value.
     */
    private ParameterDeclaration findParameter(ExecutionContext params, String paramName) {
        for (int i = 0; i < params.size(); i++) {
            ParameterDeclaration param = params.get(i);
            if (StringUtil.equalsIgnoreCase(param.getName(), paramName)) {
                return param;
            }
        }

	return null;
    }

    /**
     * Build a {@link ApiException2} with the driver specific error identifier.
     *
     * @param message error description
     * @return {@link ApiException2} containing structured context
     */
    protected ApiException2 createDataAccessError(String message) {
        return new ApiException2(getDatabaseName() + "DataAccess", message);
    }

    /**
     * Emit a log entry through the {@link ValueSink}, if one is set.
     *
     * @param _content content to be written
     * @param _severity severity level
     */
    protected void logMessage(String _content, int _severity)
    {
        if (logger != null)
            logger.addText(_severity, "", "[RealDB:" + getDatabaseName() + "] " + _content);
    }

    protected void logFormatted(int level, String text, String[] params) {
        if (logger != null) {
            logger.addList(level, "RealDB", text, params);
        }
    }

    /**
     * Maps a type name to its SQL type code; unknown names map to VARCHAR (12).
     *
     * @param typeName type name
     * @return SQL type code
     */
    protected static int getSqlTypeCode(String typeName) {
	// "BIT" maps to BOOLEAN (16), not to the JDBC BIT code.
	int sqlType = 12;
        if (StringUtil.equalsIgnoreCase(typeName, "BINARY")) {
            sqlType = -2;
        } else if (StringUtil.equalsIgnoreCase(typeName, "BIT")) {
            sqlType = 16;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DATE")) {
            sqlType = 91;
        } else if (StringUtil.equalsIgnoreCase(typeName, "TIMESTAMP")) {
            sqlType = 93;
        } else if (StringUtil.equalsIgnoreCase(typeName, "TIME")) {
            sqlType = 92;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DECIMAL")) {
            sqlType = 3;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DOUBLE")) {
            sqlType = 8;
        } else if (StringUtil.equalsIgnoreCase(typeName, "SMALLINT")) {
            sqlType = 5;
        } else if (StringUtil.equalsIgnoreCase(typeName, "INTEGER")) {
            sqlType = 4;
        } else if (StringUtil.equalsIgnoreCase(typeName, "BIGINT")) {
            sqlType = -5;
        } else if (StringUtil.equalsIgnoreCase(typeName, "FLOAT")) {
            sqlType = 6;
        } else if (StringUtil.equalsIgnoreCase(typeName, "VARCHAR")) {
            sqlType = 12;
        }

        return sqlType;
    }

    /**
     * Gives the names this layer uses for type codes, for example 93 gives "datetime" and 12 gives
     * "string". Codes not listed, including OTHER (1111), give an empty string.
     */
    public static String getSqlTypeName(int dataType) {
        String name = "";
        switch (dataType) {
            case -2:
                name = "binary";
                break;
            case 91:
                name = "date";
                break;
            case 93:
                name = "datetime";
                break;
            case 92:
                name = "time";
                break;
            case 16:
                name = "boolean";
                break;
            case 3:
                name = "decimal";
                break;
            case 8:
                name = "double";
                break;
            case 5:
                name = "smallint";
                break;
            case 4:
                name = "integer";
                break;
            case -5:
                name = "bigint";
                break;
            case -6:
                name = "tinyint";
                break;
            case 6:
                name = "float";
                break;
            case 12:
                name = "string";
                break;
            case 2000:
                name = "object";
                break;
            case 2004:
                name = "blob";
                break;
        }

        return name;
    }

    /**
     * Reads the instant's calendar fields in UTC and builds a Timestamp with those field values in
     * the JVM's default zone. Example: with the JVM at UTC+2, a value shown as 12:00 becomes one
     * shown as 10:00.
     */
    protected static Timestamp toUtcTimestamp(Timestamp value) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(value.getTime());
        calendar.setTimeZone(UTC_TIME_ZONE);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int milliSecond = calendar.get(Calendar.MILLISECOND);
        return new Timestamp(year - 1900, month, day, hour, minute, second,
                milliSecond * 1000000);
    }

    /**
     * The reverse of toUtcTimestamp: it reads the value's local field values and treats them as
     * UTC. With the JVM at UTC+2, a value shown as 10:00 becomes one shown as 12:00. Milliseconds
     * come from getTime() % 1000.
     */
    protected static Timestamp fromUtcTimestamp(Timestamp value) {
        Calendar calendar = new GregorianCalendar(UTC_TIME_ZONE);
        calendar.set(Calendar.YEAR, value.getYear() + 1900);
        calendar.set(Calendar.MONTH, value.getMonth());
        calendar.set(Calendar.DATE, value.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, value.getHours());
        calendar.set(Calendar.MINUTE, value.getMinutes());
        calendar.set(Calendar.SECOND, value.getSeconds());
        calendar.set(Calendar.MILLISECOND, (int) (value.getTime() % 1000));
        return new Timestamp(calendar.getTime().getTime());
    }


    /**
     * Gives the mode names of the six DatabaseMetaData procedure column types, and an empty string
     * for any other code.
     */
    private static String getParameterModeName( int mode ) {
        switch (mode) {
            case DatabaseMetaData.procedureColumnUnknown:
                return "UNKNOWN";
            case DatabaseMetaData.procedureColumnIn:
                return "IN";
            case DatabaseMetaData.procedureColumnInOut:
                return "INOUT";
            case DatabaseMetaData.procedureColumnOut:
                return "OUT";
            case DatabaseMetaData.procedureColumnReturn:
                return "RETURN";
            case DatabaseMetaData.procedureColumnResult:
                return "RESULT";
            default:
                return "";
        }
    }

    /**
     * Maps a JDBC procedure column type to a parameter direction
     * (0 = input, 1 = output, 2 = input/output).
     *
     * @param mode constant defined by {@link DatabaseMetaData}
     * @return parameter direction
     */
    private static int mapParameterMode(int mode) {
        // Unknown and result-set column modes are left at 0 (input).
        int result = 0;
        if (mode == DatabaseMetaData.procedureColumnIn) {
            result = 0;
        } else if (mode == DatabaseMetaData.procedureColumnInOut) {
            result = 2;
        } else if (mode == DatabaseMetaData.procedureColumnOut
                || mode == DatabaseMetaData.procedureColumnReturn) {
            result = 1;
        }

        return result;
    }

    /**
     * Looks up metadata for the target procedure so that bindCallParameters can resolve names. It
     * returns null when no parameters are given. When no procedure name can be found, it returns
     * an array of nulls as long as the parameter list, so every lookup then gets no metadata.
     */
    private ProcedureColumnInfo[] getParameterInfos(Query qdef, ExecutionContext definedParams) throws Exception {
        ProcedureColumnInfo[] parameters = null;
        if (definedParams == null || definedParams.size() <= 0) {
            return parameters;
        }

        String catalogName = (String) null;
        String schemaName = (String) null;
        String table = (String) null;
        ParsedStatement wrapper = qdef.getStatement();
	// Procedure calls (type 4) take the name from the raw text. Parsed EXEC or CALL statements
	// take it from their table reference.
	if (qdef.getQueryType() == 4) {
            StatefulParser parser= new StatefulParser(wrapper.getListener());
            String[] sqlNames = SourceUtil.parseObjectName(parser);
            if (sqlNames[0] != null) {
                catalogName = sqlNames[0];
            }
            if (sqlNames[1] != null) {
                schemaName = sqlNames[1];
            }
            if (sqlNames[2] != null) {
                table = sqlNames[2];
            }
        } else if (wrapper.getExec() != null) {
            TableRef fieldSpec = wrapper.getExec().getFieldSpec();
            catalogName = fieldSpec.getCatalog();
            schemaName = fieldSpec.getSchema();
            table = fieldSpec.getName();
        } else if (wrapper.getCall() != null) {
            TableRef fieldSpec = wrapper.getCall().getFieldSpec();
            catalogName = fieldSpec.getCatalog();
            schemaName = fieldSpec.getSchema();
            table = fieldSpec.getName();
        }

	if (table != null) {
            parameters = getProcedureParameters2(catalogName, schemaName,
                table);
	} else {
	    parameters = new ProcedureColumnInfo[definedParams.size()];
        }

	return parameters;
    }

    /**
     * Builds a SettingsProvider from a CSV connection's properties. All keys are first copied with
     * lowercased names so that buildConnectionString can look them up case-free. Then only
     * selected keys are carried over: the cache command timeout becomes commandtimeout, and
     * IgnoreQueryAfterUpdate is forced to "true". The registry comes from the connection still
     * held in the field, because connect replaces it only after this method returns.
     */
    private RemoteFileService createDataConnection(AbstractCsvConnection connection)
            throws Exception
    {
        HashMap<String,String> configProperties = new HashMap<String,String>();
        String [] configKeys= connection.listNames().toArray(new String[0]);
        for (String key : configKeys)
        {
            String configValue= connection.getProperty(key);
            configProperties.put(StringUtil.toLowerCase(key), configValue);
        }

	String connectionString = (String) null;
        connectionString = buildConnectionString(configProperties);
        Hashtable<String, String> table = new Hashtable<String, String>();
        putProperty(table, "convertdatetimetogmt",
                connection.getProperty(
                "convertdatetimetogmt"));
        putProperty(table, "DateTimeStringFormat",
		connection.getProperty(
                "DateTimeStringFormat"));
        putProperty(table, "BooleanAsBit",
		connection.getProperty(
                "BooleanAsBit"));
        putProperty(table, "QueryPassthrough",
                connection.getProperty(
                ConnectionKeys.queryPassthrough));
        putProperty(table, "ignoretypeerrors",
                connection.getProperty(
		"ignoretypeerrors"));
        putProperty(table, "connectionstring",
                connectionString);
        putProperty(table, "commandtimeout",
                connection.getProperty(
		"cachecommandtimeout"));
	putProperty(table, "IgnoreQueryAfterUpdate", "true");
	RemoteFileService result = new SettingsProvider(table,
                dataConnection.getRegistry());

	return result;
    }

    /**
     * Lowercases the key. A null value removes the key instead of storing it, because a Hashtable
     * throws on null values. A missing property therefore simply leaves no entry.
     */
    private static void putProperty(Hashtable table, String key, String value) {
	key = key.toLowerCase();
        if (value == null) {
            if (table.containsKey(key)) {
                table.remove(key);
	    }
        } else {
            table.put(key, value);
	}
    }
}
