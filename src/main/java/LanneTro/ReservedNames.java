/*
 * Wraps a JdbcCommand as the cache database connection. It reconciles a cache table's schema with
 * a select clause, writes rows into that table inside an optional batched transaction, and runs
 * queries rewritten for the cache dialect. A caching run begins with startCaching, which opens the
 * connection, creates or alters the table and turns autocommit off. Rows are then written with
 * insertRow, upsertRow, updateRow or clearTable, and endChangeSet may commit or roll back before
 * it releases the connection. Opening is reference-counted through openConnection and
 * releaseConnection, so nested helpers share one open driver. ALTER and DROP statements are
 * serialized on one lock shared by every instance.
 */
package LanneTro;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Cache database connection that creates, alters and fills cache tables through a JdbcCommand and
 * serves queries against them. Most catalog and metadata members return empty arrays, and execute
 * and getDelegate return null.
 */
public class ReservedNames implements Connection3
{
	/**
	 * Static, so one monitor is shared by every instance; alterColumn, modifyColumn and dropTable
	 * hold it while their schema statement runs.
	 */
	private static final Object lock = new Object();
	/**
	 * True from a successful startCaching until endChangeSet; while it is set, startCaching
	 * refuses to begin another run.
	 */
	private boolean caching;
	private String cacheName;
	/**
	 * Holds both the autocommit value given to setAutoCommit and the keepOpen argument of
	 * startCaching; endChangeSet reads it when choosing between commit and rollback.
	 */
	private boolean readOnly;
	private JdbcCommand driver;
	/**
	 * Nesting depth of openConnection calls; it is reset to 0 whenever the driver is freshly
	 * opened, and the driver closes when releaseConnection brings it back to 0 or below.
	 */
	private int openCount;
	public EntryHandler logger;
	/**
	 * Driver name plus masked URL, captured when the connection opens and reused in the release
	 * and close log messages.
	 */
	private String connectionInfo;
	public boolean noTransaction;
	/**
	 * When true, releaseConnection returns without decrementing the count or closing.
	 */
	private boolean keepOpen;
	private int timeoutMillis;
	public boolean autoRelease;
	public OwnerCondition cacheProvider;
	static final int LOG_BASIC = 1;
	static final int LOG_DETAILED = 2;
	static final int LOG_VERBOSE = 4;
	static final int MODE_SIMPLE = 1;
	static final int MODE_BATCH = 2;
	static final int MODE_PREPARED = 3;
	static final int MODE_CALLABLE = 4;
	/**
	 * Rows written since the last batch commit; see commitIfBatchFull.
	 */
	private int batchCount;
	private CacheOptions settings;
	/**
	 * Target table of the active caching run; it is null outside a run, which makes checkChangeSet
	 * throw.
	 */
	private SqlIdentifier changeSet;
	private AbstractStatement table;
	/**
	 * Source session used by execute and getConfigContext; it is null until setConnection is
	 * called.
	 */
	private RedisConnection2 session;
	static final String[] JSON_AGGREGATE_FUNCTIONS = new String[] { "JSON_EXTRACT", "JSON_AVG", "JSON_COUNT", "JSON_MAX", "JSON_MIN", "JSON_SUM" };
	/**
	 * Column names per table, keyed by the upper-cased value of getColumn on the identifier;
	 * entries are filled once and never removed in this class.
	 */
	private Hashtable<String, List<String>> columnCache;
	/**
	 * Builds and holds the prepared insert, delete, select and update statements; it is replaced
	 * at each startCaching and closed by endChangeSet.
	 */
	private CachedStatements statementBuilder;
	private ConnectionProperties2 callback;
	
	/**
	 * Uses the generic database type, default options and no cache name.
	 */
	public ReservedNames(String connectionType, String connectionString) throws Exception {
		this(connectionType, connectionString, CacheDbType.Generic, new CacheOptions(), null);
	}
	
	public ReservedNames(String connectionType, String connectionString, CacheDbType dbType, CacheOptions settings) throws Exception {
		this(connectionType, connectionString, dbType, settings, null);
	}
	
	public ReservedNames(String connectionType, String connectionString, CacheDbType dbType, CacheOptions settings, String cacheName) throws Exception {
		// Defaults are set before validation so the fields hold known values. Both connection
		// arguments must be non-null and non-empty, or a CacheException is thrown before any
		// driver is built.
		this.batchCount = 0;
		this.settings = new CacheOptions();
		this.columnCache = new Hashtable<String, List<String>>();
		this.noTransaction = false;
		this.openCount = 0;
		this.keepOpen = false;
		this.timeoutMillis = 5000;
		this.autoRelease = true;
		if (connectionType == null || connectionType.length() <= 0) {
			throw Messages2.createException("CacheException", "No driver for the cache database was configured. Set this with the CacheDriver property.", new Object[0]);
		}
		if (connectionString == null || connectionString.length() <= 0) {
			throw Messages2.createException("CacheException", "The connection string to the cache was not configured. Set this with the CacheConnection property.", new Object[0]);
		}
		// The driver must exist before applySettings, which pushes identifier-case and date
		// options into its dialect.
		this.driver = new JdbcCommand(connectionType, connectionString, dbType, settings, cacheName);
		this.applySettings(settings);
		this.statementBuilder = new CachedStatements((CacheConnection) this);
		this.cacheName = cacheName;
	}
	
	@Override
	public ConfigContext getConfigContext() {
		if (this.session == null) {
			return null;
		}
		return this.session.getDriverInfo();
	}
	
	@Override
	public void setConnection(final Connection6 session) {
		// The cast means a session of any other type fails here with a ClassCastException.
		this.session = (RedisConnection2)session;
	}

	public void setDataConnection(final Connection6 session) { setConnection(session); }
	
	@Override
	public boolean getAutoCommit() throws Exception {
		return this.readOnly;
	}
	
	@Override
	public void setAutoCommit(final boolean readOnly) throws Exception {
		if (this.driver != null) {
			this.driver.setAutoCommit(readOnly);
		}
		this.readOnly = readOnly;
	}
	
	@Override
	public void beginTransaction() throws Exception {
		this.setAutoCommit(true);
	}
	
	@Override
	public void commit() throws Exception {
		this.driver.commit();
	}
	
	@Override
	public void rollback() throws Exception {
		this.driver.rollback();
	}
	
	@Override
	public int getTransactionIsolation() throws Exception {
		return 0;
	}
	
	@Override
	public void setTransactionIsolation(final int isolationLevel) throws Exception {
	}
	
	@Override
	public void clearWarnings() throws Exception {
	}
	
	@Override
	public String[] getCatalogs() throws Exception {
		return new String[0];
	}
	
	@Override
	public TableInfo[] getSchemas(final String schema) throws Exception {
		return new TableInfo[0];
	}
	
	@Override
	public TableInfo3[] getTables(final String qualifier, final String schemaPattern, final String tableNamePattern) throws Exception {
		return new TableInfo3[0];
	}
	
	@Override
	public TableInfo3[] getViews(final String qualifier, final String schemaPattern, final String viewNamePattern) throws Exception {
		return new TableInfo3[0];
	}
	
	@Override
	public ColumnInfo2[] getColumns(final String catalog, final String schemaPattern, final String tableNamePattern) throws Exception {
		return new ColumnInfo2[0];
	}
	
	@Override
	public IndexInfo[] getIndexes(final String catalog, final String schemaPattern, final String tableName) throws Exception {
		return new IndexInfo[0];
	}
	
	@Override
	public ProcedureInfo[] getProcedures(final String catalog, final String schemaPattern, final String procedureNamePattern) throws Exception {
		return new ProcedureInfo[0];
	}
	
	@Override
	public ProcedureParamInfo[] getProcedureParameters(final String catalog, final String schemaPattern, final String procedureNamePattern) throws Exception {
		return new ProcedureParamInfo[0];
	}
	
	@Override
	public QueryResult execute(final CallContext call) throws Exception {
		return null;
	}
	
	@Override
	public QueryResult execute(final CallContext call, final ParameterList parameters, final int scrollMode) throws Exception {
		// Re-applies the current options so the dialect flags match them before the query is
		// rendered.
		this.applySettings(this.getSettings());
		final SqlStatement query = call.getNode();
		String sql = query.getSql();
		// A query with an in-memory part runs that part's SQL directly and returns a result with
		// setEnabled(false), skipping normalization and column resolution.
		if (query.getMemoryQuery() != null) {
			final ResultSet rs = this.query(query.getMemoryQuery().getSql(), scrollMode, parameters);
			final ResultSetResult qr = new ResultSetResult(null, rs, -1, null);
			qr.setEnabled(false);
			return qr;
		}
		// The query is cloned and its column references are resolved, with functions and aliases
		// treated as resolved by the source, then rendered in the cache dialect. On failure the
		// error is logged at level 1 and the original SQL text is kept.
		final SettingsBuilder settings = new SettingsBuilder();
		settings.set(ConfigKey.SourceResolvesFunctions, true);
		settings.set(ConfigKey.SourceResolvesAliases, true);
		final ConfigContext context = settings.build();
		try {
			final SqlStatement query2 = (SqlStatement)query.clone();
			new ColumnReferenceResolver(query2, new NoopEntityResolver(), context).resolve(query2);
			sql = this.driver.render(query2);
		}
		catch (Exception ex) {
			final String formatMessage = FunctionUtil.formatMessage("Normalizing '{0}' query is failed. Error:{1}.", new String[] { sql, ex.getMessage() });
			this.log(formatMessage, 1);
		}
		// When the session does not parse SQL, a statement that is not a select, GETDELETED,
		// in-memory or unknown query runs as an update, and its row count comes back in a
		// ListCursor.
		if (!this.session.isParseSql() && query.getSelect() == null && query.getDeleted() == null && query.getMemoryQuery() == null && query.getUnknownQuery() == null) {
			final int updateCount = this.executeUpdate(sql, parameters);
			return new ListCursor(updateCount);
		}
		final ResultSet rs2 = this.query(sql, scrollMode, parameters);
		AbstractStatement clauseToUse = query.getParsed();
		// The column table built from the result set feeds both the star expansion and the column
		// resolution below.
		final Hashtable columnHash = ResultSetResult.buildColumnTable(rs2, query.getParsed(), query.getParsed().getTableNames());
		// For clauses with star expansion, the stars are expanded against the actual result
		// columns, and the expanded select becomes the clause that describes the result.
		if (query.getSelect() != null && query.getSelect().hasExpansion()) {
			final SqlStatement newParsed = StarExpander.expandStarsFromTables(query, columnHash, null);
			clauseToUse = newParsed.getSelect();
		}
		QueryResult result = new ResultSetResult(null, rs2, clauseToUse, -1, null);
		if (query.getSelect() != null) {
			SqlIdentifier fi = null;
			// With no clause, an empty SqlIdentifier gives the column resolver blank schema, table and
			// name.
			if (clauseToUse == null) {
				fi = new SqlIdentifier("");
			}
			else {
				fi = clauseToUse.getFromItem();
			}
			// Columns are resolved against the FROM item, and the result is wrapped in a
			// WrapperResultSet, only when the parsed query yields attribute entries.
			final AttributeIndex attrIndex = new AttributeIndex(this.session);
			attrIndex.load(query.getParsed());
			if (attrIndex.hasEntries()) {
				final ColumnResolver cr = new ColumnResolver(this.session, attrIndex, fi.getSchema(), fi.getTable(), fi.getDisplayName(), columnHash);
				clauseToUse.accept(cr);
				result = new WrapperResultSet(result, clauseToUse, this.session, true);
			}
		}
		return result;
	}
	
	/**
	 * The cache database does not prepare statements.
	 */
	@Override
	public QueryResult prepare(final CallContext call) throws Exception {
		return null;
	}
	
	@Override
	public void cancel() throws Exception {
	}
	
	@Override
	public void open() throws Exception {
		this.driver.open();
	}
	
	@Override
	public void close() throws Exception {
		this.driver.close();
	}
	
	@Override
	public Connection3 getDelegate() {
		return null;
	}
	
	@Override
	public void setParent(final ConnectionProperties2 props) {
		this.callback = props;
	}
	
	@Override
	public ConnectionProperties2 getParent() {
		return this.callback;
	}
	
	/**
	 * Statements run at once, so nothing is held back.
	 */
	@Override
	public void flush() throws Exception {
	}
	
	@Override
	public void release() throws Exception {
		// Drops one level of openConnection nesting and closes the driver if that was the last
		// level.
		this.releaseConnection();
	}
	
	public void cacheTable(final SqlIdentifier changeSet, final AbstractStatement selectClause, final ColumnInfo2[] describedColumns, final boolean alterTable, final boolean keepOpen) throws Exception {
		// The schema is always ensured here, because the fallback flag is passed as false.
		this.startCaching(changeSet, selectClause, describedColumns, alterTable, keepOpen, false);
	}
	
	/**
	 * Order matters here. The connection opened by this method stays counted until endChangeSet
	 * releases it, the table must exist before its columns are described, and autocommit is turned
	 * off only after any schema DDL has run. With generateFallbackSchema true the table is neither
	 * created nor altered. Example of the open count: openConnection makes it 1, tableExists and
	 * createTable each raise it to 2 and drop it back to 1, and endChangeSet finally brings it to
	 * 0 and closes the driver.
	 */
	public void startCaching(final SqlIdentifier changeSet, final AbstractStatement selectClause, final ColumnInfo2[] describedColumns, final boolean alterTable, final boolean keepOpen, final boolean generateFallbackSchema) throws Exception {
		if (this.caching) {
			throw Messages2.createException("CacheException", "Cannot cache until the previous caching operation has completed.", new Object[0]);
		}
		this.table = selectClause;
		this.changeSet = changeSet;
		this.openConnection();
		if (!generateFallbackSchema) {
			this.ensureSchema(changeSet, this.table, describedColumns, alterTable);
		}
		this.cacheColumns(changeSet);
		if (!this.noTransaction) {
			this.driver.setAutoCommit(false);
		}
		this.caching = true;
		// A fresh builder per run, so statements prepared for the previous table are not reused.
		this.statementBuilder = new CachedStatements((CacheConnection) this);
		// The keepOpen argument lands in readOnly, which endChangeSet reads when deciding whether
		// to commit.
		this.readOnly = keepOpen;
	}
	
	/**
	 * Select clause of the active run, or null once endChangeSet has run.
	 */
	public AbstractStatement getTable() {
		return this.table;
	}
	
	/**
	 * Describes the table's columns through the driver only on the first call for a key; later
	 * calls keep the stored list, so columns added afterward are not seen here.
	 */
	private void cacheColumns(final SqlIdentifier changeSet) throws SQLException {
		if (this.columnCache.containsKey(changeSet.getColumn().toUpperCase())) {
			return;
		}
		final String[] columns = this.driver.describeColumns(changeSet);
		final List<String> columnList = new ArrayList<String>();
		for (final String column : columns) {
			columnList.add(column);
		}
		this.columnCache.put(changeSet.getColumn().toUpperCase(), columnList);
	}
	
	public List<String> getColumns(final SqlIdentifier changeSet) throws SQLException {
		this.cacheColumns(changeSet);
		final String key = changeSet.getColumn().toUpperCase();
		if (this.columnCache.containsKey(key)) {
			return this.columnCache.get(key);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Case options reach the dialect only when their "specified" flag is set, so an unspecified
	 * option leaves the dialect's current setting unchanged; the invalid-date flag is always
	 * applied.
	 */
	void applySettings(final CacheOptions settings) {
		this.settings = settings;
		if (this.settings.upperCaseIdentifiersSpecified) {
			final boolean useUpper = this.settings.storesUpperCaseIdentifiers;
			this.driver.getDialect().getOptions().setUpperCase(useUpper);
		}
		if (this.settings.lowerCaseIdentifiersSpecified) {
			final boolean useLower = this.settings.storesLowerCaseIdentifiers;
			this.driver.getDialect().getOptions().setLowerCase(useLower);
		}
		this.driver.getDialect().setFlag(this.settings.replaceInvalidDatesWithNull);
	}
	
	CacheOptions getSettings() {
		return this.settings;
	}
	
	public SqlIdentifier getChangeSet() {
		return this.changeSet;
	}
	
	public void endChangeSet(final boolean hasErrors) throws Exception {
		try {
			// The changeset is cleared first, so any insert or update attempted after this point
			// fails checkChangeSet.
			this.changeSet = null;
			if (this.caching && !this.noTransaction) {
				if (hasErrors || this.readOnly) {
					this.driver.commit();
				}
				else {
					this.driver.rollback();
				}
			}
		}
		finally {
			// Runs even if commit or rollback throws. Statements are closed with errors ignored,
			// the caching flag and table are cleared so a new run can start, and the level opened
			// by startCaching is released.
			if (this.statementBuilder != null) {
				try {
					this.statementBuilder.closeStatements();
				}
				catch (Exception ex) {}
			}
			this.caching = false;
			this.table = null;
			this.releaseConnection();
		}
	}
	
	/**
	 * If the driver is closed, it is opened, described for logging at level 4, and the count is
	 * restarted. Every call then adds one, so each call needs one matching releaseConnection.
	 */
	public void openConnection() throws Exception {
		if (this.driver.isClosed()) {
			this.open();
			this.connectionInfo = this.driver.getDialect().getDriverName() + "[" + FunctionUtil.maskConnection(this.driver.getUrl()) + "]";
			this.log(FunctionUtil.formatMessage("Opening connection: {0}.", new String[] { this.connectionInfo }), 4);
			this.openCount = 0;
		}
		++this.openCount;
	}
	
	/**
	 * A closed driver makes this a no-op. Example: with a count of 2, one call leaves 1 and the
	 * driver open; the next leaves 0 and closes it.
	 */
	public void releaseConnection() throws Exception {
		if (!this.driver.isClosed()) {
			if (this.keepOpen) {
				return;
			}
			--this.openCount;
			if (this.openCount <= 0) {
				this.close();
				this.log(FunctionUtil.formatMessage("Releasing connection: {0}.", new String[] { this.connectionInfo }), 4);
			}
		}
	}
	
	/**
	 * Closes at once whatever the nesting depth, zeroing the count so a later openConnection
	 * starts fresh.
	 */
	public void closeConnection() throws Exception {
		if (this.driver != null && !this.driver.isClosed()) {
			this.log(FunctionUtil.formatMessage("Closing connection: {0}.", new String[] { this.connectionInfo }), 2);
			this.openCount = 0;
			this.close();
			if (this.keepOpen && this.autoRelease) {}
		}
	}
	
	JdbcCommand getDriver() {
		return this.driver;
	}
	
	/**
	 * Logs at level 2; the mode value is passed to the driver as its maximum row count.
	 */
	public ResultSet query(final String sql, final int mode, final ParameterList parameters) throws Exception {
		return this.query(sql, mode, parameters, 2);
	}
	
	public ResultSet query(final String sql, final int mode, final ParameterList parameters, final int logType) throws Exception {
		final List<TypedValue> names = this.toParameters(parameters);
		return this.executeQuery(sql, mode, names, logType);
	}
	
	private ResultSet executeQuery(final String sql, final int mode, final List<TypedValue> names, final int logType) throws Exception {
		this.runQuery(sql, mode, names, logType);
		return this.driver.getResultSet();
	}
	
	/**
	 * Unlike query, this uses the single-argument prepare and logs before checking that the
	 * connection is open; a closed driver throws a plain Exception.
	 */
	public ResultSet queryWithParams(final String sql, final int mode, final ParameterList parameters) throws Exception {
		final List<TypedValue> names = this.toParameters(parameters);
		final String details = this.buildLogMessage(sql, names);
		this.log(details, 2);
		if (this.driver.isClosed()) {
			throw new Exception("You must first connect.");
		}
		this.driver.prepare(sql);
		this.driver.setMaxRows(mode);
		for (final TypedValue name : names) {
			this.driver.addParameter(name);
		}
		this.driver.executeUpdate();
		return this.driver.getResultSet();
	}
	
	/**
	 * Logs at level 4 and returns the driver's update count.
	 */
	public int executeUpdate(final String sql, final ParameterList parameters) throws Exception {
		final List<TypedValue> names = this.toParameters(parameters);
		return this.executeUpdateWith(sql, names);
	}
	
	/**
	 * A null list yields an empty list; each parameter keeps its size, value and name, in
	 * iteration order.
	 */
	private List<TypedValue> toParameters(final ParameterList parameters) throws Exception {
		final List<TypedValue> names = new ArrayList<TypedValue>();
		if (parameters == null) {
			return names;
		}
		for (final ParamValue parameter : parameters) {
			final TypedValue tv = new TypedValue(parameter.getSize(), parameter.getValue());
			tv.setName(parameter.getName());
			names.add(tv);
		}
		return names;
	}
	
	/**
	 * Matching is case-insensitive on the lowercased name, with or without an xs: prefix. For
	 * example, "xs:dateTime" becomes "xs:datetime" and returns 93, the same code as "date". Any
	 * unlisted name, such as "string", falls through to 12. A null type throws
	 * NullPointerException.
	 */
	protected int getJdbcType(final String type) throws SQLException {
		final String lookup = type.toLowerCase();
		if (lookup.equals("int") || lookup.equals("xs:int") || lookup.equals("integer") || lookup.equals("xs:integer") || lookup.equals("int32")) {
			return 4;
		}
		if (lookup.equals("decimal") || lookup.equals("xs:decimal")) {
			return 3;
		}
		if (lookup.equals("time") || lookup.equals("xs:time")) {
			return 92;
		}
		if (lookup.equals("long") || lookup.equals("xs:long")) {
			return -5;
		}
		if (lookup.equals("boolean") || lookup.equals("xs:boolean")) {
			return -6;
		}
		if (lookup.equals("datetime") || lookup.equals("xs:datetime") || lookup.equals("date") || lookup.equals("xs:date")) {
			return 93;
		}
		if (lookup.equals("double") || lookup.equals("xs:double")) {
			return 8;
		}
		if (lookup.equals("object")) {
			return 2000;
		}
		return 12;
	}
	
	private int executeUpdateWith(final String sql, final List<TypedValue> names) throws Exception {
		return this.executeUpdate(sql, names, 4);
	}
	
	/**
	 * Logs before checking the connection, so a failed attempt still appears in the log; a null
	 * names list adds no parameters.
	 */
	private int executeUpdate(final String sql, final List<TypedValue> names, final int logType) throws Exception {
		final String details = this.buildLogMessage(sql, names);
		this.log(details, logType);
		if (this.driver.isClosed()) {
			throw Messages2.createException("ExecuteException", "You must first connect.", new Object[0]);
		}
		this.driver.prepare(sql, false);
		if (names != null) {
			for (final TypedValue name : names) {
				this.driver.addParameter(name);
			}
		}
		this.driver.execute();
		return this.driver.getUpdateCount();
	}
	
	/**
	 * Runs an already prepared statement from the statement builder instead of preparing SQL text;
	 * sql is used only for the log line.
	 */
	private int executePrepared(final PreparedStatement ps, final String sql, final List<TypedValue> names) throws Exception {
		final String details = this.buildLogMessage(sql, names);
		this.log(details, 4);
		if (this.driver.isClosed()) {
			throw Messages2.createException("ExecuteException", "You must first connect.", new Object[0]);
		}
		this.driver.setStatement(ps);
		if (names != null) {
			for (final TypedValue name : names) {
				this.driver.addParameter(name);
			}
		}
		this.driver.execute();
		return this.driver.getUpdateCount();
	}
	
	/**
	 * Executes without returning a count; callers read rows afterward through driver.next. Unlike
	 * executePrepared, names must not be null here.
	 */
	private void runPrepared(final PreparedStatement ps, final String sql, final int mode, final List<TypedValue> names, final int logType) throws Exception {
		final String details = this.buildLogMessage(sql, names);
		this.log(details, logType);
		if (this.driver.isClosed()) {
			throw Messages2.createException("ExecuteException", "You must first connect.", new Object[0]);
		}
		this.driver.setStatement(ps);
		this.driver.setMaxRows(mode);
		for (final TypedValue name : names) {
			this.driver.addParameter(name);
		}
		this.driver.executeUpdate();
	}
	
	private void runPrepared(final PreparedStatement ps, final String sql, final int mode, final List<TypedValue> names) throws Exception {
		this.runPrepared(ps, sql, mode, names, 2);
	}
	
	public int getUpdateCount() {
		return this.driver.getUpdateCount();
	}
	
	/**
	 * Same steps as runPrepared, but this prepares the SQL text; executeQuery then takes the
	 * results from the driver.
	 */
	private void runQuery(final String sql, final int mode, final List<TypedValue> names, final int logType) throws Exception {
		final String details = this.buildLogMessage(sql, names);
		this.log(details, logType);
		if (this.driver.isClosed()) {
			throw Messages2.createException("ExecuteException", "You must first connect.", new Object[0]);
		}
		this.driver.prepare(sql, false);
		this.driver.setMaxRows(mode);
		for (final TypedValue name : names) {
			this.driver.addParameter(name);
		}
		this.driver.executeUpdate();
	}
	
	/**
	 * Example: for "SELECT * FROM t WHERE a=? AND b=?" with an unnamed value 5 and a parameter
	 * named b holding null, the args part reads p1='5',b='NULL'. Unnamed parameters get p plus
	 * their 1-based position, values are not escaped, and an empty or null list adds no args part.
	 */
	private String buildLogMessage(final String sql, final List<TypedValue> names) {
		final StringBuffer details = new StringBuffer();
		details.append(MessageCatalog.format("Executing cache query: [{0}]", new Object[] { sql }));
		if (names != null && names.size() > 0) {
			boolean firstPass = true;
			final StringBuffer args = new StringBuffer();
			for (int i = 1; i <= names.size(); ++i) {
				if (!firstPass) {
					args.append(",");
				}
				final TypedValue param = names.get(i - 1);
				final String paramName = (param.getName() == null) ? ("p" + i) : param.getName();
				final String paramValue = (param.getValue() == null) ? "NULL" : param.getValue().toString();
				args.append(paramName).append("=").append("'").append(paramValue).append("'");
				firstPass = false;
			}
			details.append(" ").append(MessageCatalog.format("Args: [{0}].", new Object[] { args.toString() }));
		}
		return details.toString();
	}
	
	public void ensureSchema(final SqlIdentifier from, final AbstractStatement selectClause, final ColumnInfo2[] describedColumns, final boolean alterTable) throws Exception {
		// A GETDELETED statement has no column schema to apply, so the cache table is neither
		// created nor altered.
		if (selectClause instanceof GetDeletedStatement) {
			return;
		}
		// A missing table is created from describedColumns; an existing one is reconciled against
		// the select clause's expressions.
		if (!this.tableExists(from)) {
			this.createTable(from, describedColumns);
		}
		else {
			this.alterTable(from, selectClause, describedColumns, alterTable);
		}
	}
	
	/**
	 * Any exception, whether from opening the connection or from the query, reports false.
	 */
	public boolean tableExists(final SqlIdentifier changeSet) {
		ResultSet results = null;
		// Starts true, so the probe branch, which succeeds without returning rows, leaves the
		// table reported as existing.
		boolean exists = true;
		try {
			this.openConnection();
			if (this.driver.getDialect() instanceof DelimitedDialect) {
				// Looks up the upper-cased alias in the dictionary, with single quotes doubled
				// because the name is embedded as a literal; no matching row means the table is
				// absent.
				results = this.query("SELECT table_name FROM USER_TABLES WHERE table_name = '" + changeSet.getAlias().toUpperCase().replace("'", "''") + "'", 0, null, 4);
				if (!results.next()) {
					exists = false;
				}
			}
			else {
				// an empty probe query fails when the table does not exist
				results = this.query("SELECT * FROM " + this.driver.quoteQualifiedName(changeSet) + " WHERE 0=1", 0, null, 4);
			}
		}
		catch (Exception ex) {
			exists = false;
		}
		finally {
			try {
				// The connection is released before the result set is closed; errors from either
				// step are ignored.
				this.releaseConnection();
			}
			catch (Exception ex) {}
			if (results != null) {
				try {
					results.close();
				}
				catch (Exception ex) {}
			}
		}
		return exists;
	}
	
	/**
	 * Example: columns Id (primary key) and Name with enforcePrimaryKeys on give CREATE TABLE t
	 * (Id <type>, Name <type>, PRIMARY KEY (Id)). Each type is chosen by the driver from the
	 * column's key flag, type code, precision, scale and length. With enforcePrimaryKeys off, or
	 * no key columns, the key clause is omitted.
	 */
	private void createTable(final SqlIdentifier changeSet, final ColumnInfo2[] describedColumns) throws Exception {
		this.openConnection();
		final StringBuilder sql = new StringBuilder();
		final StringBuilder primaryKeys = new StringBuilder();
		sql.append("CREATE TABLE ").append(this.driver.formatQualifiedName(changeSet, false)).append(" (");
		boolean firstPass = true;
		try {
			for (int i = 0; i < describedColumns.length; ++i) {
				if (!firstPass) {
					sql.append(", ");
				}
				final String columnName = describedColumns[i].getName();
				final String driverType = this.driver.getSqlTypeName(describedColumns[i].isPrimaryKey(), describedColumns[i].getType(), describedColumns[i].getPrecision(), describedColumns[i].getScale(), describedColumns[i].getLength());
				sql.append(ResultSetUtil.lookupValue(this.driver, columnName)).append(" ").append(driverType);
				if (describedColumns[i].isPrimaryKey()) {
					if (primaryKeys.length() > 0) {
						primaryKeys.append(", ");
					}
					primaryKeys.append(ResultSetUtil.lookupValue(this.driver, columnName));
				}
				firstPass = false;
			}
			if (primaryKeys.length() > 0 && this.settings.enforcePrimaryKeys) {
				// The doubled parenthesis closes both the key list and the column list.
				sql.append(", PRIMARY KEY (").append(primaryKeys).append("))");
			}
			else {
				sql.append(")");
			}
			final List<TypedValue> values = new ArrayList<TypedValue>();
			this.executeUpdate(sql.toString(), values, 2);
		}
		finally {
			this.releaseConnection();
		}
	}
	
	private void alterTable(final SqlIdentifier changeSet, final AbstractStatement selectClause, final ColumnInfo2[] describedColumns, final boolean alterTable) throws Exception {
		final List<QualifiedObject> added = new ArrayList<QualifiedObject>();
		final List<String> removed = new ArrayList<String>();
		final List<QualifiedObject> changed = new ArrayList<QualifiedObject>();
		final ExpressionList cols = selectClause.getExpressions();
		this.compareSchema(changeSet, selectClause, added, removed, changed);
		// Adds need driver schema support; drops and type changes happen only when alterTable is
		// true, and drops also need qualified-name support.
		final boolean hasAdds = added.size() > 0 && this.driver.supportsSchemas();
		final boolean hasDrops = alterTable && removed.size() > 0 && this.driver.supportsQualifiedNames();
		final boolean hasChanges = alterTable && changed.size() > 0;
		// A removed column is dropped only when an added column has the same name ignoring case,
		// that added column is not a primary key, and both adds and drops are allowed. Other
		// removed columns stay in the table.
		for (final QualifiedObject qa : added) {
			final String columnName = qa.getInfo().getColumnInfo().getColumnName();
			for (final String qd : removed) {
				if (hasDrops && hasAdds && columnName.toLowerCase().equals(qd.toLowerCase()) && !qa.getInfo().getColumnInfo().isPrimaryKey()) {
					this.dropColumn(changeSet, qd);
					break;
				}
			}
		}
		try {
			// Adds without permission to alter raise an EnsureSchemaException, which the catch
			// below re-wraps, so callers see the "Unable to alter the table schema" message with
			// this one as its error.
			if (!alterTable && hasAdds) {
				throw Messages2.createException("EnsureSchemaException", "Unable to cache data. The table schema has been modified.", new Object[0]);
			}
			if (hasAdds) {
				for (final QualifiedObject qa2 : added) {
					// The expression's position indexes describedColumns, so that array must be
					// parallel to the select expressions; expressions not found are skipped.
					final int pos = cols.indexOf(qa2);
					if (pos > -1) {
						final String type = this.driver.getSqlTypeName(describedColumns[pos].isPrimaryKey(), describedColumns[pos].getType(), describedColumns[pos].getPrecision(), describedColumns[pos].getScale(), describedColumns[pos].getLength());
						this.addColumn(changeSet, qa2.getAlias(), type);
					}
				}
			}
			if (hasChanges) {
				for (final QualifiedObject qa2 : changed) {
					// Primary key columns are never re-typed. The new size is precision times
					// bytesPerCharacter, so 50 characters at 2 bytes each gives 100.
					if (!qa2.getInfo().getColumnInfo().isPrimaryKey()) {
						final String newTypeName = this.driver.getDataTypeName(qa2.getInfo().getColumnInfo().isPrimaryKey(), qa2.getInfo().getColumnInfo().getTypeName(), qa2.getInfo().getColumnInfo().getPrecision() * this.settings.bytesPerCharacter);
						this.modifyColumn(changeSet, qa2.getAlias(), newTypeName);
					}
				}
			}
		}
		catch (Exception ex) {
			throw Messages2.createException("EnsureSchemaException", "Unable to alter the table schema. Error: {0}", new Object[] { FunctionUtil.describeError(ex) });
		}
	}
	
	/**
	 * Fills the three lists from the cache table's metadata. It returns 1 if any column was added,
	 * otherwise -1 if any was removed, otherwise 0; changed columns do not affect the result.
	 */
	int compareSchema(final SqlIdentifier changeSet, final AbstractStatement selectClause, final List<QualifiedObject> added, final List<String> removed, final List<QualifiedObject> changed) throws Exception {
		this.openConnection();
		ResultSetParameters metaData;
		try {
			final List<String> columns = new ArrayList<String>();
			metaData = new ResultSetParameters(this, changeSet);
			boolean skipLengthChecks = false;
			for (int i = 0; i < metaData.getColumnCount(); ++i) {
				final ResultSetParameters.ColumnInfo column = metaData.getColumn(i);
				columns.add(column.getName());
				for (final QualifiedObject qo : selectClause.getExpressions()) {
					final ColumnInfo2 colInfo = qo.getInfo().getColumnInfo();
					if (FunctionUtil.namesMatch(column.getName(), qo.getAlias())) {
						final String sourceTypeName = colInfo.getTypeName();
						final int sourceType = colInfo.getType();
						final int sourceSize = colInfo.getPrecision() * this.settings.bytesPerCharacter;
						final String cacheTypeName = this.driver.getDataTypeName(colInfo.isPrimaryKey(), sourceTypeName, column.getSize());
						// A type difference is logged, and the column skipped, only when the type
						// codes differ and neither the cache-mapped name nor the source name
						// starts with the cache column's type name.
						if (sourceType != column.getType() && !cacheTypeName.toLowerCase().startsWith(column.getTypeName().toLowerCase()) && !sourceTypeName.toLowerCase().startsWith(column.getTypeName().toLowerCase())) {
							this.log(MessageCatalog.format("Column {0} datatype '{1}' does not match the datatype found in the cache.", qo.getAlias(), sourceTypeName), 1);
							continue;
						}
						// Size is compared only for type code 12. Example: with bytesPerCharacter
						// 2, a source precision of 60 needs 120, so a cache column of size 100 is
						// too small and the expression is marked changed.
						if (sourceType != 12) {
							continue;
						}
						if (column.getSize() >= sourceSize || skipLengthChecks) {
							continue;
						}
						changed.add(qo);
						this.log(MessageCatalog.format("Column {0} size ({1}) does not match the column size found in the cache ({2}).", qo.getAlias(), sourceSize, column.getSize()), 1);
					}
				}
			}
			final ExpressionList cols = selectClause.getExpressions();
			// An added column is a select alias with no cache column of the same name ignoring
			// case; a removed column, below, is the reverse.
			for (final QualifiedObject qo : ((ExpressionList<QualifiedObject>)cols)) {
				final String columnName = qo.getAlias();
				boolean exists = false;
				for (int j = 0; j < columns.size(); ++j) {
					if (StringUtil4.compareIgnoreCase(columns.get(j), columnName)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					this.log("The column [" + columnName + "] has been added to the schema.", 1);
					added.add(qo);
				}
			}
			for (final String t : columns) {
				boolean exists = false;
				for (final QualifiedObject fe : ((ExpressionList<QualifiedObject>)cols)) {
					if (StringUtil4.compareIgnoreCase(t, fe.getAlias())) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					this.log("The column [" + t + "] is no longer a part of the schema.", 1);
					removed.add(t);
				}
			}
		}
		finally {
			this.releaseConnection();
		}
		if (added.size() > 0) {
			return 1;
		}
		if (removed.size() > 0) {
			return -1;
		}
		return 0;
	}
	
	private void dropColumn(final SqlIdentifier changeSet, final String columnName) throws Exception {
		this.alterColumn(changeSet, columnName, null, true);
	}
	
	private void addColumn(final SqlIdentifier changeSet, final String columnName, final String newType) throws Exception {
		this.alterColumn(changeSet, columnName, newType, false);
	}
	
	/**
	 * Example: adding column c of type T gives ALTER TABLE <table> ADD <c> T, and dropping gives
	 * ALTER TABLE <table> DROP COLUMN <c>, with names quoted by the driver.
	 */
	private void alterColumn(final SqlIdentifier changeSet, final String columnName, final String newType, final boolean doDrop) throws Exception {
		final String operation = (doDrop ? " DROP COLUMN " : " ADD ");
		final String sql = "ALTER TABLE " + this.driver.quoteQualifiedName(changeSet) + operation + this.driver.quote(columnName) + (newType == null ? "" : " " + newType);
		synchronized (ReservedNames.lock) {
			this.openConnection();
			try {
				this.executeUpdateWith(sql, null);
			}
			finally {
				this.releaseConnection();
			}
		}
	}
	
	/**
	 * Example: for PostgresqlDialect the statement is ALTER TABLE <table> ALTER COLUMN <c> TYPE
	 * <newType>; for a DelimitedDialect outside the ALTER group it is ALTER TABLE <table> MODIFY
	 * <c> <newType>.
	 */
	private void modifyColumn(final SqlIdentifier changeSet, final String columnName, final String newType) throws Exception {
		final StringBuilder sql = new StringBuilder("ALTER TABLE ");
		sql.append(this.driver.quoteQualifiedName(changeSet));
		if (this.driver.getDialect() instanceof LegacyDialect || this.driver.getDialect() instanceof PostgresqlDialect || this.driver.getDialect() instanceof ViewTable) {
			sql.append(" ALTER");
		}
		else {
			sql.append(" MODIFY");
		}
		// Column keywords depend on the dialect: ALTER or MODIFY, with or without COLUMN, and a
		// TYPE keyword for PostgresqlDialect.
		sql.append((this.driver.getDialect() instanceof DelimitedDialect) ? " " : " COLUMN ");
		sql.append(this.driver.quote(columnName));
		if (this.driver.getDialect() instanceof PostgresqlDialect) {
			sql.append(" TYPE");
		}
		sql.append(" ");
		sql.append(newType);
		synchronized (ReservedNames.lock) {
			this.openConnection();
			try {
				this.executeUpdate(sql.toString(), null, 2);
			}
			finally {
				this.releaseConnection();
			}
		}
	}
	
	/**
	 * Deletes every row of the active changeset's table. It opens no connection itself, so it
	 * relies on the one held since startCaching, and it throws when no changeset is active.
	 */
	public void clearTable() throws Exception {
		this.checkChangeSet();
		final String sql = FunctionUtil.formatMessage("DELETE FROM {0}", new String[] { this.driver.quoteQualifiedName(this.changeSet) });
		final List<TypedValue> values = new ArrayList<TypedValue>();
		this.executeUpdateWith(sql, values);
	}
	
	/**
	 * tableExists opens and releases its own nested level inside this one; a missing table makes
	 * the call a no-op.
	 */
	public void dropTable(final SqlIdentifier changeSet) throws Exception {
		synchronized (ReservedNames.lock) {
			this.openConnection();
			try {
				if (this.tableExists(changeSet)) {
					final String sql = "DROP TABLE " + this.driver.quoteQualifiedName(changeSet);
					this.executeUpdateWith(sql, null);
				}
			}
			finally {
				this.releaseConnection();
			}
		}
	}
	
	private void checkChangeSet() throws Exception {
		if (this.changeSet == null) {
			throw Messages2.createException("EnsureChangeSetException", "Can only modify cache while in a changeset that is active", new Object[0]);
		}
	}
	
	/**
	 * Counts one row per call and commits once the count reaches transactionSize. Example with
	 * transactionSize 3: the first three calls bring the count to 3, and the fourth commits those
	 * three rows, restarts the count and counts itself as 1. With noTransaction set, or a size of
	 * 0 or less, nothing is counted or committed.
	 */
	private void commitIfBatchFull() throws Exception {
		if (this.noTransaction || this.settings.transactionSize <= 0) {
			return;
		}
		if (this.batchCount >= this.settings.transactionSize) {
			this.driver.commit();
			this.log("Submitting Transaction: ", 2);
			this.driver.setAutoCommit(false);
			this.batchCount = 0;
		}
		++this.batchCount;
	}
	
	public void insertRow(final QueryResult result) throws Exception {
		this.checkChangeSet();
		this.commitIfBatchFull();
		final PreparedStatement ps = this.statementBuilder.insertStatement(result);
		// Parameter values are fetched from the builder only after insertStatement has built the
		// statement for this row.
		final List<TypedValue> values = this.statementBuilder.getParameterValues();
		this.executePrepared(ps, this.statementBuilder.getInsertSql(), values);
	}
	
	/**
	 * Runs the builder's delete statement with this row's values inside the active changeset, and
	 * counts toward the batch commit.
	 */
	public void updateRow(final QueryResult result) throws Exception {
		this.checkChangeSet();
		this.commitIfBatchFull();
		final PreparedStatement ps = this.statementBuilder.deleteStatement(result);
		final List<TypedValue> values = this.statementBuilder.getParameterValues();
		this.executePrepared(ps, this.statementBuilder.getDeleteSql(), values);
	}
	
	/**
	 * Reports whether the row already exists in the cache. It returns false without a query when
	 * primary keys are not enforced or the builder produces no select statement, so upsertRow
	 * always inserts such rows.
	 */
	private boolean tryBulkUpdate(final QueryResult result) throws Exception {
		final PreparedStatement ps = this.statementBuilder.selectStatement(result);
		if (ps == null || !this.settings.enforcePrimaryKeys) {
			return false;
		}
		final List<TypedValue> values = this.statementBuilder.getParameterValues();
		this.runPrepared(ps, this.statementBuilder.getSelectSql(), 0, values, 5);
		return this.driver.next();
	}
	
	/**
	 * When the builder needs a reselect, the update statement runs as a query, and 1 or 0 reports
	 * whether a row came back, with the result set closed. Otherwise the driver's update count is
	 * returned.
	 */
	private int applyRow(final QueryResult result) throws Exception {
		this.checkChangeSet();
		this.commitIfBatchFull();
		final PreparedStatement ps = this.statementBuilder.updateStatement(result);
		final List<TypedValue> values = this.statementBuilder.getParameterValues();
		if (this.statementBuilder.isNeedsReselect()) {
			this.runPrepared(ps, this.statementBuilder.getUpdateSql(), 0, values);
			final boolean next = this.driver.next();
			this.driver.closeResultSet();
			return next ? 1 : 0;
		}
		return this.executePrepared(ps, this.statementBuilder.getUpdateSql(), values);
	}
	
	/**
	 * Renders without the column-reference resolution that execute applies.
	 */
	public String translateQuery(final SqlStatement query) throws Exception {
		return this.driver.render(query);
	}
	
	/**
	 * The statement text comes from driver.buildComparison for the two identifiers and runs at log
	 * level 4 within its own open and release.
	 */
	public void renameTable(final SqlIdentifier changeSet, final SqlIdentifier newTable) throws Exception {
		this.openConnection();
		try {
			final String sql = this.driver.buildComparison(changeSet, newTable);
			this.executeUpdateWith(sql, null);
		}
		finally {
			this.releaseConnection();
		}
	}
	
	/**
	 * Only the chosen write path does the batch counting, so each upsert counts once; the
	 * existence check itself is not counted.
	 */
	public void upsertRow(final QueryResult result) throws Exception {
		this.checkChangeSet();
		if (this.tryBulkUpdate(result)) {
			this.applyRow(result);
		}
		else {
			this.insertRow(result);
		}
	}
	
	/**
	 * Without a logger, messages are dropped.
	 */
	public void log(final String message, final int logType) {
		if (this.logger != null) {
			this.logger.handleEntry(message, logType);
		}
	}
}
