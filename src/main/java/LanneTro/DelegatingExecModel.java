/*
 * Wraps a Connection3 delegate as a query engine. SELECT statements and set-operation sources are
 * planned and run here. Metadata, transaction and lifecycle calls pass to the delegate through
 * protected do* hooks, which a subclass built without a delegate must override. The central path
 * is execute(CallContext, ParameterList, int). A SELECT the delegate should not take is run
 * locally through ExecResultSet, after a QueryEvaluator delegate may claim all or part of it. An
 * UPDATE with FROM tables becomes a SELECT plus one UPDATE per row. setContext must run before any
 * local SELECT or open, since both use the session it stores.
 */
package LanneTro;

/**
 * Implements ExecModel.internal protocol with basic select logic
 * and delegates the rest to delegate object.<br>
 */
public class DelegatingExecModel implements ExecModel {
    /**
     * Engine that runs whatever this model does not handle itself. It is null only when a subclass
     * uses the protected constructor and overrides the do* hooks.
     */
    private Connection3 delegate;
    /**
     * Session stored by setContext. Local SELECTs run against it and open configures dates and
     * logging from it, so it is null until setContext is called.
     */
    private RedisSession functionRegistry;
    /**
     * Fixed at construction. When true, execute(AbstractStatement, ...) forwards every query
     * except a ChainedSource to the delegate.
     */
    private boolean delegateIsExecModel;
    private ConnectionProperties2 parent;
    /**
     * Cached result of getRoot; stays null if the top of the parent chain is not a Statement3.
     */
    private Statement3 root;
    /**
     * Writer left by executeQuery for the nested execute(CallContext, ParameterList, int) call.
     * The field is static and shared by all instances, but each thread sees its own value.
     */
    private static final ThreadLocal<BlockWriter> pendingSource = new ThreadLocal<BlockWriter>();

    /**
     * Creates the model over the given delegate.
     *
     * @param delegate equivalent data engine object which we rely on
     *                 when processing queries we don't support.
     */
    public DelegatingExecModel(Connection3 delegate) {
        this.delegate = delegate;
        // Makes this model the delegate's parent, so a walk up the parent chain from the delegate
        // passes through here.
        this.delegate.setParent(this);
        Assertions.assertTrue(this.delegate != null, "You should pass data source instance to ExecModel c-tor");
        Assertions.assertTrue(this.delegate != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
        delegateIsExecModel = this.delegate instanceof ExecModel;
    }

    /**
     * For subclasses that implement the engine themselves. With no delegate, every do* hook that
     * asserts a delegate fails unless overridden, and execute refuses non-SELECT statements.
     */
    protected DelegatingExecModel() {
        this.delegate = null;
    }

    /**
     * Returns root of this object hierarchy.
     *
     * @return root DataSource object
     */
    @Override
    public Statement3 getRoot() {
        if (root != null) {
            return root;
        }
        // Climbs the parent links to the topmost node. Only a Statement3 found there is cached;
        // otherwise the walk repeats on each call and null is returned.
        ConnectionProperties2 node = this;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        if (node instanceof Statement3) {
            root = (Statement3) node;
        }
        return root;
    }

    /**
     * Processes queries implemented directly in this class or delegates
     * execution to wrapped delegate object.
     *
     * @param query     query that should be executed
     * @param command   target of the query
     * @param batchSize statement options
     * @return cursor over the query
     * @throws Exception
     */
    @Override
    public RowSetCursor execute(AbstractStatement query, SqlIdentifier command, JoinType batchSize) throws Exception {
        // Example: with an ExecModel delegate, a GroupedQuery goes to the delegate, while a
        // ChainedSource is always built here.
        if (isDelegated(query)) {
            return ((ExecModel) delegate).execute(query, command, batchSize);
        }
        return createStatement(query, command, batchSize);
    }

    private RowSetCursor createStatement(AbstractStatement query, SqlIdentifier command, JoinType batchSize) throws Exception {
        // A set-operation source gets a SetOperationQuery over that source; every other statement
        // becomes a SelectExecutor on the target command.
        if (query instanceof ChainedSource) {
            ChainedSource sourceQuery = (ChainedSource) query;
            return new SetOperationQuery(delegate, this, sourceQuery, batchSize);
        }
        return new SelectExecutor(delegate, this, command, batchSize);
    }

    private QueryResult runSelect(AbstractSelectQuery clauseTotals, ParameterList command, QueryClauseTracker batchSize, BlockWriter fields) throws Exception {
        // Runs against the session from setContext. The writer may be null, which is what
        // runBatchUpdate passes.
        ExecResultSet cursor = new ExecResultSet(functionRegistry, this, command);
        cursor.execute(clauseTotals, batchSize, fields);
        return cursor;
    }

    /**
     * Emulates UPDATE ... FROM in two steps. It first selects the new values and the target rows,
     * then issues one UPDATE per selected row, and returns the summed update count.
     */
    private QueryResult runBatchUpdate(UpdateStatement batchSize, ParameterList fields, int result) throws Exception {
        SqlIdentifier entity = batchSize.getTarget();
        ExpressionList tail = batchSize.getFromTables();
        ExpressionList<ColumnRef3> link = batchSize.getColumns();
        ExpressionList args = new ExpressionList();
        // For each SET column, the select list gets a ValueOfFunction call over that column's
        // parent, so result columns 0..n-1 follow SET order. The wildcard on the target table then
        // adds that table's columns after them.
        for (QualifiedObject column : link) {
            ExpressionList filter = new ExpressionList();
            filter.add(column.getParent());
            args.add(new FunctionCall2(ValueOfFunction.FUNCTION_NAME, filter));
        }
        args.add(new WildcardName(entity));
        // The select keeps the UPDATE's WHERE clause, FROM tables, bindings and context.
        QueryResult plan = runSelect(new GroupedQuery(args,
                null,
                batchSize.getWhereClause(),
                null,
                null,
                false,
                tail,
                batchSize.getBindings(),
                false,
                null,
                null,
                true,
                batchSize.getContext()
        ), fields, new QueryClauseTracker(batchSize), null);
        StringBuilder model = new StringBuilder("UPDATE ");
        model.append(SqlBuilder.getInstance().formatName(entity)).append(" SET ");
        ParameterList table = new ParameterList();
        ColumnInfo2[] source = plan.getColumns();
        // Each result column gets a positional parameter named from 1, and only the first
        // link.size() appear in SET. Example: SET a, b against a table with columns id and x gives
        // SET [a]=@1, [b]=@2, leaving @3 and @4 for the WHERE part.
        for (int offset = 0; offset < source.length; offset++) {
            String name = Integer.valueOf(offset + 1).toString();
            table.add(new ColumnRef(name, source[offset].getDataType(), null));
            if (offset < link.size()) {
                if (offset > 0) {
                    model.append(", ");
                }
                model.append("[").append(link.get(offset).getName()).append("]");
                model.append("=@").append(name);
            }
        }
        int partialCount = 0;
        // Every per-row UPDATE goes through this one connection, taken from the root.
        Connection3 port = getRoot().connectionFor(ClassTag.NONE);
        // The WHERE text is rebuilt for every row because a null value needs IS NULL instead of a
        // parameter comparison.
        while (plan.hasNextRow()) {
            StringBuilder target = new StringBuilder().append(model).append(" WHERE ");
            for (int offset = 0; offset < source.length; offset++) {
                ParamValue parsed = table.get(offset);
                Object populated = plan.getValueAt(offset);
                // Every parameter is refreshed from the current row, the SET values included,
                // before the text is built.
                parsed.setValue(populated);
                if (offset < link.size()) {
                    continue;
                }
                // The first target column, at offset link.size(), gets no AND, and each later one
                // is prefixed with it. Continuing the example, a row with id 7 and x null gives
                // WHERE [id]=@3 AND [x] IS NULL.
                if (offset > link.size()) {
                    target.append(" AND ");
                }
                target.append("[").append(source[offset].getName()).append("]");
                if (populated == null) {
                    target.append(" IS NULL");
                } else {
                    target.append("=@").append(parsed.getName());
                }
            }
            // The whole parameter list is bound, even when a null value leaves a parameter out of
            // the text; rsType is passed through unchanged.
            QueryResult targetResult = port.executeStatement(new CallContext(SqlStatement.parse(target.toString()), 1), table, result);
            partialCount += targetResult.getUpdateCount();
        }
        return new ListCursor(partialCount);
    }

    @Override
    public QueryResult executeQuery(AbstractSelectQuery initialMode, ParameterList command, int fields, QueryClauseTracker unaugmentedSelect, BlockWriter device) throws Exception {
        // Only GroupedQuery and ChainedSource statements are accepted; anything else is refused
        // with the formatted query text.
        if (!SupportChecks.isUpdatable(initialMode)) {
            throw new Exception("Provider doesn't support query: " + SqlBuilder.getInstance().formatQuery(initialMode));
        }
        // The statement runs on the root's ClassTag.SINGLE connection rather than on the delegate
        // directly.
        Connection3 port = getRoot().connectionFor(ClassTag.SINGLE);
        // Passes the writer to the nested executeStatement call through a per-thread field; the
        // finally block clears it even on failure. Each thread has its own value.
        DelegatingExecModel.pendingSource.set(device);
        try {
            SqlStatement wrapper = new SqlStatement(initialMode);
            CallContext prepared = new CallContext(wrapper, 1);
            // If this call reaches execute(CallContext, ParameterList, int) on this thread, that
            // method takes the writer and clears it.
            return port.executeStatement(prepared, command, fields);
        } finally {
            DelegatingExecModel.pendingSource.remove();
        }
    }

    @Override
    public void setParent(ConnectionProperties2 parent) {
        this.parent = parent;
    }

    @Override
    public ConnectionProperties2 getParent() {
        return parent;
    }

    /**
     * Casts the connection to RedisSession, so any other Connection6 type fails with
     * ClassCastException.
     */
    @Override
    public void setConnection(Connection6 connection) { setContext((RedisSession) connection); }

    @Override
    public void setContext(RedisSession parent) {
        // The delegate gets the session first. This model then keeps it and registers its ten
        // functions into it, and a null session fails at the first register call.
        if (delegate != null) {
            delegate.setContext(parent);
        }
        functionRegistry = parent;
        functionRegistry.register(new DefaultCipherSpec());
        functionRegistry.register(new CountBigFunction());
        functionRegistry.register(new ExceptionFormatter());
        functionRegistry.register(new DefaultSmimeSource());
        functionRegistry.register(new DefaultTag());
        functionRegistry.register(new ChecksumCodec3());
        functionRegistry.register(new ConfigHandler());
        functionRegistry.register(new SqlErrorMapper());
        functionRegistry.register(new DefaultClient());
        functionRegistry.register(new CacheHandler());
    }

    /**
     * Close the engine
     *
     * @throws Exception
     */
    @Override
    public void close() throws Exception {
        // close, release, open, cancel and clearWarnings call the delegate with no null check, so
        // a subclass without a delegate must override them.
        delegate.close();
    }

    /**
     * Releases the delegate.
     *
     * @throws Exception
     */
    @Override
    public void release() throws Exception {
        delegate.release();
    }

    @Override
    public Connection3 getDelegate() {
        return delegate;
    }

    /**
     * Will always return null!
     *
     * @param selectQuery query that should be prepared
     * @return always null
     * @throws Exception
     */
    @Override
    public QueryResult prepare(CallContext selectQuery) throws Exception {
        return null;
    }

    /**
     * A statement without parameters is not run by this model; like prepare, it gives null.
     */
    @Override
    public QueryResult execute(CallContext call) throws Exception {
        return null;
    }

    /**
     * Executes query or updates. Uses delegated object.<br>
     *
     * @param prepareResultSet query that should be executed
     * @param params           base field structure describing query execution result
     * @param rsType           passed on to the executing connection
     * @return result of the execution
     * @throws Exception
     */
    @Override
    public QueryResult execute(CallContext prepareResultSet, ParameterList params, int rsType) throws Exception {
        // The writer is read and removed at once, so it applies to this call only and cannot carry
        // over into a later statement on the thread.
        BlockWriter currentSource = DelegatingExecModel.pendingSource.get();
        DelegatingExecModel.pendingSource.remove();
        // A SELECT is handled here unless isDelegated sends it to an ExecModel delegate.
        if (SupportChecks.isSelect(prepareResultSet) && !isDelegated(prepareResultSet.getNode().getParsed())) {
            AbstractSelectQuery query = prepareResultSet.getNode().getSelect();
            QueryClauseTracker unsupported = new QueryClauseTracker(prepareResultSet.getNode().getParsed());
            // The delegate is asked how much of the query it can answer only when no writer is
            // pending and it is a QueryEvaluator. Complete hands it the whole statement, and
            // Partial records the items it covers in the tracker before the local run. A null or
            // any other state runs everything locally.
            if (currentSource == null && delegate != null && delegate instanceof QueryEvaluator) {
                Fetcher metadata = ((QueryEvaluator) delegate).createFetcher(prepareResultSet);
                CompletionState numberAllEntries = metadata.getPrimaryValue();
                if (numberAllEntries != null) {
                    switch (numberAllEntries) {
                        case Complete:
                            return delegate.executeStatement(prepareResultSet, params, rsType);
                        case Partial:
                            unsupported.addClauses(metadata.getItems(), metadata.getSecondaryValue(), numberAllEntries);
                            break;
                    }
                }
            }
            return runSelect(query, params, unsupported, currentSource);
        } else {
            // Non-SELECT statements always need a delegate.
            if (delegate == null) {
                throw new Exception("Provider doesn't support query: " + prepareResultSet.getNode().getSql());
            }
            AbstractStatement parsed = prepareResultSet.getNode().getParsed();
            if (parsed instanceof UpdateStatement) {
                UpdateStatement o = (UpdateStatement) parsed;
                ExpressionList tail = o.getFromTables();
                // Only UPDATEs with at least one FROM table are emulated row by row; every other
                // statement goes to the delegate as it is.
                if (tail != null && tail.size() > 0) {
                    return runBatchUpdate(o, params, rsType);
                }
            }
            return delegate.executeStatement(prepareResultSet, params, rsType);
        }
    }

    private boolean isDelegated(AbstractStatement query) {
        // True only when the delegate is an ExecModel and the statement is not a ChainedSource.
        return !delegateIsExecModel ? false : !(query instanceof ChainedSource);
    }

    @Override
    public ConfigContext getConfigContext() {
        return doGetDbOption();
    }

    @Override
    public TableInfo3[] getViews(String catalog, String schema, String tableNamePattern) throws Exception {
        return doGetViews(catalog, schema, tableNamePattern);
    }

    @Override
    public String[] getCatalogs() throws Exception {
        // Returns what doGetTableTypes gives, which is the delegate's catalog list.
        return doGetTableTypes();
    }

    @Override
    public TableInfo[] getSchemas(String catalog) throws Exception {
        return doGetSchemas(catalog);
    }

    @Override
    public void flush() throws Exception {
        doFlush();
    }

    /**
     * Returns auto commit mode.
     *
     * @return auto commit mode
     */
    @Override
    public boolean getAutoCommit() throws Exception {
        return doIsAutoCommit();
    }

    /**
     * Sets auto commit mode
     *
     * @param value
     */
    @Override
    public void setAutoCommit(boolean value) throws Exception {
        doSetAutoCommit(value);
    }

    /**
     * Call this to begin transaction.
     */
    @Override
    public void beginTransaction() throws Exception {
        doBeginTransaction();
    }

    /**
     * Call this to commit transaction.
     */
    @Override
    public void commit() throws Exception {
        doCommitTransaction();
    }

    /**
     * Call this to roll back transaction.
     */
    @Override
    public void rollback() throws Exception {
        doRollbackTransaction();
    }

    /**
     * Returns isolation level.
     *
     * @return isolation level
     */
    @Override
    public int getTransactionIsolation() throws Exception {
        return doGetIsolationLevel();
    }

    /**
     * Sets isolation level
     *
     * @param value
     */
    @Override
    public void setTransactionIsolation(int value) throws Exception {
        doSetIsolationLevel(value);
    }

    /**
     * Reset session after caused error.
     */
    @Override
    public void reset() throws Exception {
    }

    /**
     * Opens the delegate, then sets up the engine's date formats and logging from its session.
     */
    @Override
    public void open() throws Exception {
        delegate.open();
        // Dates and logging are configured after the delegate opens, from the session set by
        // setContext, so setContext must come first.
        DriverConfig.configureDates(functionRegistry);
        DriverConfig.configureLogging(functionRegistry);
    }

    /**
     * Cancels what the delegate runs.
     */
    @Override
    public void cancel() throws Exception {
        delegate.cancel();
    }

    /**
     * Clears the delegate's warnings.
     */
    @Override
    public void clearWarnings() throws Exception {
        delegate.clearWarnings();
    }

    /*
   * Passthrough metadata methods.
   */
    @Override
    public TableInfo3[] getTables(String catalog, String schema, String tableNamePattern) throws Exception {
        return doGetTables(catalog, schema, tableNamePattern);
    }

    @Override
    public ColumnInfo2[] getColumns(String catalog, String schema, String columnNamePattern) throws Exception {
        return doGetColumns(catalog, schema, columnNamePattern);
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String namePattern) throws Exception {
        return doGetIndexes(catalog, schema, namePattern);
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String namePattern) throws Exception {
        return doGetProcedures(catalog, schema, namePattern);
    }

    @Override
    public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String namePattern) throws Exception {
        return doGetProcedureParameters(catalog, schema, namePattern);
    }

    protected ConfigContext doGetDbOption() {
        // Default hook: each one asserts that a delegate is present, naming the method a
        // delegate-less subclass must supply, then forwards the call.
        Assertions.assertTrue(delegate != null, "You should override the method: onGetDbOption");
        return delegate.getConfigContext();
    }

    protected boolean doIsAutoCommit() throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onGetAutoCommit");
        return delegate.isAutoCommit();
    }

    protected void doSetAutoCommit(boolean bool) throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onSetAutoCommit");
        delegate.setAutoCommit(bool);
    }

    protected void doBeginTransaction() throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onBeginTransaction");
        delegate.beginTransaction();
    }

    protected void doCommitTransaction() throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onCommitTransaction");
        delegate.commitTransaction();
    }

    protected void doRollbackTransaction() throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onRollbackTransaction");
        delegate.rollbackTransaction();
    }

    protected int doGetIsolationLevel() throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onGetIsolationLevel");
        return delegate.getIsolationLevel();
    }

    protected void doSetIsolationLevel(int value) throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onSetIsolationLevel");
        delegate.setIsolationLevel(value);
    }

    protected TableInfo3[] doGetTables(String catalog, String schema, String pattern) throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onGetTables");
        return delegate.getTables(catalog, schema, pattern);
    }

    protected ColumnInfo2[] doGetColumns(String catalog, String schema, String columnPattern) throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onGetColumns");
        return delegate.getColumns(catalog, schema, columnPattern);
    }

    protected IndexInfo[] doGetIndexes(String catalog, String schema, String namePattern) throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onGetIndexes");
        return delegate.getIndexes(catalog, schema, namePattern);
    }

    protected ProcedureInfo[] doGetProcedures(String catalog, String schema, String procedurePattern) throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onGetProcedures");
        return delegate.getProcedures(catalog, schema, procedurePattern);
    }

    protected ProcedureParamInfo[] doGetProcedureParameters(String catalog, String schema, String procedurePattern) throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onGetProcedureParameters");
        return delegate.getProcedureParameters(catalog, schema, procedurePattern);
    }

    public TableInfo3[] doGetViews(String catalog, String schema, String namePattern) throws Exception {
        Assertions.assertTrue(delegate != null, "You should override the method: onGetViews");
        return delegate.getViews(catalog, schema, namePattern);
    }

    /**
     * Unlike the hooks above, this one and the two after it call the delegate without an
     * assertion.
     */
    public String[] doGetTableTypes() throws Exception {
        return delegate.getCatalogs();
    }

    public TableInfo[] doGetSchemas(String catalog) throws Exception {
        return delegate.getSchemas(catalog);
    }

    public void doFlush() throws Exception {
        delegate.flush();
    }

    /**
     * Query type checks.
     */
    private static class SupportChecks {
        /**
         * Checks if query is a SELECT query
         *
         * @param query query that should be checked.
         * @return true if it is select otherwise false.
         */
        public static boolean isSelect(CallContext query) throws Exception {
            // True when the parsed node's command type compares equal to SELECT.
            return query.getNode().getType().compareTo(CommandType.SELECT) == 0;
        }

        /**
         * Checks if query can be updated.
         *
         * @param query query that should be checked.
         * @return true if it could otherwise false.
         */
        public static boolean isUpdatable(AbstractStatement query) {
            // Accepts grouped queries and set-operation sources only; executeQuery rejects every
            // other statement through this check.
            return query instanceof GroupedQuery || query instanceof ChainedSource;
        }
    }
}
