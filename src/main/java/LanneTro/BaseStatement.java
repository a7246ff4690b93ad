/*
 * Carries a SQL statement through preparation and execution against a connection, with a
 * subclass's executeStatement doing the actual run. execute stores the parameters and, at
 * verbosity 2 or higher, logs the query and its parameters. It then attaches the statement to the
 * connection's handle. Unless a prepared handle exists, it runs the onPrepare, onBeforeExecute and
 * refreshContext hooks before timing and executing. prepare builds a CallContext and keeps it only
 * when the AllowPreparedStatement setting is on and the connection returns a state. refreshContext
 * applies the datetime format and rebuilds the parser context only when normalizeQuery reports a
 * change, and close releases the result and any prepared state.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BaseStatement implements Statement3, ConnectionProperties2 {
    protected RedisConnection2 connection;
    protected SqlStatement query;
    protected int timeoutSeconds = 0;
    protected int flags;
    protected boolean forceRefresh;
    protected ParameterList parameters = new ParameterList();
    protected ResultHandler session;
    protected SqlIdentifier parserContext;

    /**
     * Created on the first non-empty setProperty, keyed by lowercased names; close sets it back to
     * null.
     */
    private Hashtable<String, Object> properties;
    /**
     * Column sets keyed by name, built once by getColumns and reused while non-null.
     */
    protected Hashtable<String, ColumnSet2> columnsByName;
    /**
     * True only while prepare runs; validateDatetimeFormat skips its rewrite while it is set.
     */
    private boolean preparing;
    protected QueryResult result;
    /**
     * Non-null only after a prepare that got a state from the connection; while set, execute skips
     * the prepare hooks.
     */
    protected CallContext preparedHandle;
    public long startTime;
    private Connector2 binaryOperation;

    protected BaseStatement() {
    }

    /**
     * A statement is the root of the chain of providers it opens: it has no parent.
     */
    @Override
    public ConnectionProperties2 getParent() {
        return null;
    }

    public QueryResult execute(ParameterList params) throws Exception {
        // Replaced from the connection's type registry on every execute call.
        this.session = this.connection.getTypeRegistry();
        this.parameters = params;

        long start = 0L;

        // start stays 0 unless logging is at level 2 or higher, and that value is what logTiming
        // later receives.
        if (this.connection.getVerbosity() >= 2) {
            start = System.currentTimeMillis();
            this.connection.log(MessageCatalog.format("Executing query: [{0}].",
                    new Object[] { this.query.getSql() }), 2);

            if ((this.parameters != null) && (this.parameters.size() > 0)) {
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < this.parameters.size(); i++) {
                    ParamValue param = this.parameters.get(i);

                    if (i != 0) {
                        sb.append(", ");
                    }

                    // Unnamed parameters are shown by position: two unnamed values 5 and null log
                    // as "0 = 5, 1 = null".
                    sb.append((param.getName() == null) ? (i + "")
                                                        : param.getName());
                    sb.append(" = ");
                    sb.append((param.getValue() == null) ? "null"
                                                         : param.getValue());
                }

                this.connection.log(MessageCatalog.format("Parameter: {0}",
                        new Object[] { sb.toString() }), 2);
            }
        }

        // The attach sits outside the try, so an exception from it reaches the caller without the
        // failure log or the FunctionException wrapping.
        this.connection.getConnection().attach(this);

        try {
            // Only unprepared statements run the hooks; a prepared one already ran refreshContext
            // inside prepare.
            if (this.preparedHandle == null) {
                this.onPrepare();
                this.onBeforeExecute();
                this.refreshContext();
            }

            recordStartTime();

            QueryResult resultSet = this.executeStatement();

            // A null result from the subclass means the query type is unsupported; the exception
            // raised here is caught and rewrapped by the catch below.
            if (resultSet == null) {
                throw Messages2.createException("ExecuteException",
                    "The query cannot be executed: {0} is not supported.",
                    new Object[] { this.query.getType() });
            }

            this.result = postProcess(resultSet);

            // Timing is logged at verbosity 2 or higher unless the result is a StreamingResult
            // that is already closed.
            if ((!(resultSet instanceof StreamingResult) ||
                    !((StreamingResult) resultSet).isClosed()) &&
                    (this.connection.getVerbosity() >= 2)) {
                TypeResolver.logTiming(this.connection, this.query, this.timeoutSeconds,
                    -1L, start);
            }

            return this.result;
        } catch (Exception e) {
            // Every failure in the try is logged at level 0 and rethrown as a FunctionException
            // that carries only the message text.
            String sql = (this.query == null) ? "<NULL>" : this.query.getSql();
            this.connection.log("Query Failed: [" + sql + "]. Error: " +
                ExceptionUtil.messageOf(e), 0);
            throw new FunctionException("CDataStatement",
                ExceptionUtil.messageOf(e));
        }
    }

    @Override
    public void onStatus(ConnectionProperties2 properties) {
    }

    @Override
    public ConnectionProperties2 getWarning() {
        return null;
    }

    public void prepare() throws Exception {
        // It is set before anything else and cleared in finally, so refreshContext called from
        // here never applies the datetime rewrite, even when prepare fails.
        preparing = true;

        try {
            Connection3 connection = this.connection.getConnection();
            CallContext preparedHandle = new CallContext(query, flags);
            QueryResult rs = null;

            // The setting defaults to false, so when it is absent no prepare call is made, rs
            // stays null and any earlier handle is dropped.
            if (FunctionUtil.toBoolean(this.connection.getSetting(
                        "AllowPreparedStatement"), false)) {
                rs = connection.prepare(preparedHandle);
            }

            if (rs == null) {
                this.preparedHandle = null;
            } else {
                // The context is refreshed before the handle is stored, so getColumns below sees
                // the rebuilt parser context.
                refreshContext();
                // attach the state to the handle
                this.preparedHandle = preparedHandle;

                Hashtable parsedColumns = new Hashtable<>();

                // A cached map is reused; otherwise getColumns builds one, and it returns null
                // while parserContext is null, leaving parsedColumns empty.
                if (this.columnsByName == null) {
                    this.columnsByName = getColumns();
                }

                if (this.columnsByName != null) {
                    Enumeration e = this.columnsByName.keys();

                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        ColumnSet2 columnsFootprint = this.columnsByName.get(key);

                        parsedColumns.put(key, columnsFootprint.getDefinition());
                    }
                }

                // The handle keeps the connection's state together with the name-to-definition
                // map; close later closes that state.
                this.preparedHandle.setStateAndGroups(rs, parsedColumns);
            }
        } finally {
            preparing = false;
        }
    }

    protected void recordStartTime() throws Exception {
        startTime = System.currentTimeMillis();
    }

    protected QueryResult postProcess(QueryResult resultSet)
        throws Exception {
        return resultSet;
    }

    protected void refreshContext() throws Exception {
        // The datetime format is applied before normalization, on the query as it stands now.
        validateDatetimeFormat();

        // rebuild the parser context if the query was changed
        if (normalizeQuery()) {
            parserContext = buildContext();
        }
    }

    /**
     * Called before executing a statement that has not been prepared.
     * @throws Exception
     */
    protected void onBeforeExecute() throws Exception {
    }

    /**
     * Called first when executing a statement that has not been prepared.
     * @throws Exception
     */
    protected void onPrepare() throws Exception {
    }

    public boolean normalizeQuery() throws Exception {
        boolean modified = false;

        // preprocessing steps that can only be applied to parsed queries
        if (!connection.isParseSql() && (query.getParsed() != null)) {
            // The configured filter from the class cache is passed through FunctionFilter.from; if
            // that yields null, a default filter is used.
            FunctionFilter customProvider = FunctionFilter.from(
                (FunctionFilter) ClassCache.current.getObject(ConfigKey.CustomizedProviderFunctionFilter));

            if (customProvider == null) {
                customProvider = new FunctionFilter();
            }

            customProvider.setConnection(connection);
            // The |= keeps any change already recorded, so one true result makes the whole method
            // report a change.
            modified |= customProvider.apply(query);

            // normalize the parse tree
            if (ClassCache.current.getBoolean(ConfigKey.AllowNormalizeSQL, false)) {
                // The query is replaced by re-parsing the dialect's normalized tree, and setQuery
                // reapplies the datetime format to the new query.
                setQuery(SqlStatement.parse(
                        createDialect().normalize(query.getParsed())));
                modified = true;
            }
        }

        // This is checked again because setQuery may have replaced the query; pre-evaluation runs
        // whenever a parse tree exists, whether or not the connection parses SQL.
        if (query.getParsed() != null) {
            modified |= preEvaluate();
        }

        return modified;
    }

    @Override
    public void applyNormalization(SqlStatement query) {
        // Any failure while reading options or rewriting is logged as a level-2 warning and
        // swallowed, so callers never see it.
        try {
            NormalizationOptions options = getNormalizationOptions();

            if (options != null) {
                query.rewrite(options);
            }
        } catch (Exception e) {
            connection.log(MessageCatalog.format("Warning: {0}",
                    new Object[] { FunctionUtil.describe(e) }), 2);
        }
    }

    protected abstract QueryResult executeStatement() throws Exception;

    public void close() throws Exception {
        // The result is closed first; an exception there propagates and skips the rest, while
        // errors closing the prepared state are ignored.
        if (this.result != null) {
            result.close();
            result = null;
        }

        if (preparedHandle != null) {
            QueryResult state = this.preparedHandle.getState();

            if (state != null) {
                try {
                    state.close();
                } catch (Exception ignored) {
                }
            }
        }

        // The handle is cleared even when it had no state, so the next execute runs the prepare
        // hooks again.
        this.preparedHandle = null;

        if (this.properties != null) {
            properties = null;
        }
    }

    public RedisConnection2 getConnection() {
        return this.connection;
    }

    @Override
    public SqlStatement getQuery() {
        return this.query;
    }

    public SqlStatement getSource() { return getQuery(); }

    /**
     * The table context the statement was parsed against.
     */
    public SqlIdentifier getContext() {
        return this.parserContext;
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public void setTimeoutSeconds(int value) {
        this.timeoutSeconds = value;
    }

    /**
     * Sets the force-refresh flag.
     */
    public void setForceRefresh(boolean value) {
        this.forceRefresh = value;
    }

    @Override
    public ParameterList getParameters() {
        return parameters;
    }

    public ParameterList getParamValues() { return getParameters(); }

    public void setParameters(ParameterList collection) {
        this.parameters = collection;
    }

    /**
     * Initialize the statement with the given query.
     * @param query the query to execute.
     */
    public void init(RedisConnection2 connection, SqlStatement query,
        int flags) {
        this.connection = connection;
        this.query = query;
        this.flags = flags;

        // The parser context is computed at once from the new query; later query changes rebuild
        // it only through refreshContext.
        this.parserContext = buildContext();
    }

    protected void setQuery(SqlStatement value) throws Exception {
        // Replacing the query leaves parserContext untouched; only refreshContext rebuilds it, and
        // only when normalizeQuery reports a change.
        query = value;
        validateDatetimeFormat();
    }

    protected static void checkReadOnly(RedisConnection2 connection,
        ColumnRef3 ref, ColumnSet2 columnsFootprint)
        throws Exception {
        // The property permits updates to read-only columns: the exception is thrown only when the
        // column is in the set, is marked read-only and the property is false; with the property
        // true it never throws.
        boolean isReadOnly = connection.getBooleanProperty("allowreadonlycolumnsinupdate",
                false);
        isReadOnly = columnsFootprint.hasColumn(ref.getName()) &&
            columnsFootprint.isReadOnly(ref.getName()) && !isReadOnly;

        if (isReadOnly) {
            throw Messages2.createException("ReadOnlyException",
                "Column [{0}] could not be updated. This column is read-only.",
                new Object[] { ref.getName() });
        }
    }

    /**
     * Sets a named value. Names are case-insensitive; a null value
     * removes an existing entry.
     */
    public void setProperty(String name, Object value) {
        if (!FunctionUtil.isEmpty(name)) {
            if (properties == null) {
                properties = new Hashtable<String, Object>();
            }

            // Lowercasing makes "Foo" and "FOO" share one entry; a null value for an absent name
            // adds nothing, and an empty name is ignored.
            name = name.toLowerCase();

            if (properties.containsKey(name)) {
                if (value == null) {
                    properties.remove(name);
                } else {
                    properties.put(name, value);
                }
            } else if (value != null) {
                properties.put(name, value);
            }
        }
    }

    public Object getProperty(String name) {
        if (FunctionUtil.isEmpty(name)) {
            return null;
        }

        // The map is null before the first stored value and again after close.
        if ((properties == null)) {
            return null;
        }

        name = name.toLowerCase();

        return properties.get(name);
    }

    protected boolean preEvaluate() throws FunctionException {
        Evaluator visitor = new Evaluator(getConnection());

        try {
            // The Evaluator reports whether it rewrote the query; any exception is rethrown as a
            // FunctionException tagged "preEvaluate".
            return visitor.rewrite(query);
        } catch (Exception e) {
            throw new FunctionException("preEvaluate",
                FunctionUtil.describe(e));
        }
    }

    protected static SqlBuilder createDialect()
        throws FunctionException {
        try {
            // The dialect name comes from configuration and defaults to "Sqlite" when unset.
            return SqlBuilder.forName(ClassCache.current.getString(ConfigKey.Dialect,
                    "Sqlite"));
        } catch (Exception e) {
            throw new FunctionException("",
                ExceptionUtil.messageOf(e));
        }
    }

    protected void validateDatetimeFormat() throws Exception {
        // The rewrite is skipped while prepare runs, or when DataTypeUtil.isExempt accepts the
        // current timeoutSeconds value.
        boolean update = !preparing && !DataTypeUtil.isExempt(this.timeoutSeconds);

        if (update) {
            // The default format string is used when the source datetime format key is not
            // configured.
            TypeResolver.applyDatetimeFormat(query, parameters,
                ClassCache.current.getString(ConfigKey.SourceDatetimeStringFormat,
                    "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
        }
    }

    protected SqlIdentifier buildContext() {
        return buildParserContext(connection, query, flags);
    }

    public Hashtable<String, ColumnSet2> getTableColumns() throws Exception { return getColumns(); }

    protected Hashtable<String, ColumnSet2> getColumns()
        throws Exception {
        // The map is built at most once, and only when a parser context exists; otherwise the
        // current value, possibly null, is returned.
        if ((columnsByName == null) && (parserContext != null)) {
            // resolve the select before reading its columns
            if (this.query.getSelect() != null) {
                // The select is resolved, and for a GroupedQuery its groups too, before the column
                // map is built from the parse tree.
                this.query.getSelect().resolve();

                if (this.query.getSelect() instanceof GroupedQuery) {
                    ((GroupedQuery) this.query.getSelect()).resolveGroups();
                }
            }

            columnsByName = connection.buildColumnMap(query.getParsed());
        }

        return columnsByName;
    }

    protected static SqlIdentifier buildParserContext(
        RedisConnection2 connection, SqlStatement query,
        int flags) {
        // With no parse tree there is no table, so an empty identifier is returned.
        if (query.getParsed() == null) {
            return new SqlIdentifier("");
        }

        // When the connection parses SQL itself, the parsed table is returned as it is.
        if (connection.isParseSql()) {
            return (query.getParsed() != null) ? (query.getParsed().getTable())
                                               : (new SqlIdentifier(""));
        }

        // For flags 1 or an exec statement, the root of the parsed table is used, or null when
        // there is no table; a call uses the table itself; anything else gets an empty identifier.
        if ((flags == 1) || (query.getExec() != null)) {
            SqlIdentifier context = query.getParsed().getTable();

            if (context != null) {
                context = context.getRoot();
            }

            return context;
        } else if (query.getCall() != null) {
            return query.getParsed().getTable();
        } else {
            return new SqlIdentifier("");
        }
    }

    @Override
    public Connection3 newHandle(ClassTag cursorType)
        throws Exception {
        // The new handle is attached to this statement, like the handle execute attaches.
        Connection3 psi = connection.createConnectionOf(cursorType);

        // initialize the new handle
        psi.attach(this);

        return psi;
    }

    private static NormalizationOptions getNormalizationOptions() {
        // An empty array is the default when no normalization options are configured.
        return NormalizationOptions.parse(ClassCache.current.getStrings(ConfigKey.NormalizationOptions,
                new String[0]));
    }

    public CallContext getPreparedHandle() {
        return this.preparedHandle;
    }

    Connector2 getBinaryOperation()
        throws Exception {
        // The operation is created once, from a configured Class, by newInstance; while nothing is
        // configured it stays null and the lookup repeats on each call.
        if (binaryOperation == null) {
            Object binaryOperator = ClassCache.current.getObject(ConfigKey.BinaryDataOperation);

            if (binaryOperator != null) {
                binaryOperation = (Connector2) ((Class) binaryOperator).newInstance();
            }
        }

        return binaryOperation;
    }

    Connector2 getConnector() throws Exception { return getBinaryOperation(); }
}
