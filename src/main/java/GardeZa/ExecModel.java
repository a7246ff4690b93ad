/*
 * Wraps a ConnectionProperties source and decides, per statement, whether that source or a local
 * cursor runs it. A SELECT runs through a local ResultSetCursor unless it is passed through or the
 * source reports Complete support. An UPDATE with joins becomes one UPDATE per matched row, and
 * other statements go to the inner source. createCursor hands a RowFilter2 to execute through a
 * thread-local. Transaction and metadata calls go through overridable methods that forward to the
 * inner source.
 */
package GardeZa;

import java.util.Iterator;

public class ExecModel implements ProtocolHandler, EventSink2
{
    private ConnectionProperties inner;
    private RemoteFileService service;
    /**
     * Computed once in the constructor; isPassThrough reads it for every statement.
     */
    private boolean innerIsProtocolHandler;
    private EventSink2 parent;
    /**
     * Root of the parent chain, cached by getInfo once that root turns out to be a TableQuery.
     */
    private TableQuery tableQuery;
    /**
     * Per-thread slot holding the filter between createCursor and the execute call that reads it;
     * it is static, so all instances on one thread share it.
     */
    private static final ThreadLocal<RowFilter2> filterHolder = new ThreadLocal<RowFilter2>();
    
    public ExecModel(final ConnectionProperties inner) {
        this.inner = inner;
        this.inner.setParent(this);
        Asserts.assertTrue(this.inner != null, "You should pass data source instance to ExecModel c-tor");
        Asserts.assertTrue(this.inner != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
        this.innerIsProtocolHandler = (this.inner instanceof ProtocolHandler);
    }
    
    /**
     * For subclasses that supply data themselves: inner stays null, so each method that asserts a
     * non-null inner must be overridden.
     */
    protected ExecModel() {
        this.inner = null;
    }
    
    @Override
    public TableQuery getInfo() {
        if (this.tableQuery != null) {
            return this.tableQuery;
        }
        // Walk up to the root of the parent chain
        EventSink2 parent;
        for (parent = this; parent.getParent() != null; parent = parent.getParent()) {}
        // Only a TableQuery root is cached; otherwise null is returned and the walk repeats on the
        // next call.
        if (parent instanceof TableQuery) {
            this.tableQuery = (TableQuery)parent;
        }
        return this.tableQuery;
    }
    
    @Override
    public PlanNode execute(final AbstractFieldNode abstractFieldNode, final TableRef tableRef, final JoinType joinType) throws Exception {
        // Example: if inner is a ProtocolHandler, a plain SELECT node goes to the inner handler,
        // while a ChainedFilter node is planned here.
        return this.isPassThrough(abstractFieldNode) ? ((ProtocolHandler)this.inner).execute(abstractFieldNode, tableRef, joinType) : this.executeDirect(abstractFieldNode, tableRef, joinType);
    }
    
    private PlanNode executeDirect(final AbstractFieldNode abstractFieldNode, final TableRef tableRef, final JoinType joinType) throws Exception {
        // ChainedFilter nodes get a SetOperationCursor; any other node is read through the given
        // table reference.
        if (abstractFieldNode instanceof ChainedFilter) {
            return new SetOperationCursor(this.inner, this, (ChainedFilter)abstractFieldNode, joinType);
        }
        return new ResultCursorFactory(this.inner, this, tableRef, joinType);
    }
    
    private ResultCursor queryWithFilter(final AbstractRowSource abstractRowSource, final ExecutionContext executionContext, final QueryClauses queryClauses, final RowFilter2 filter) throws Exception {
        // Uses the service stored by setContext, so setContext must have run before any local
        // query.
        final ResultSetCursor resultSetCursor = new ResultSetCursor(this.service, this, executionContext);
        resultSetCursor.open(abstractRowSource, queryClauses, filter);
        return resultSetCursor;
    }
    
    // Runs an UPDATE with joins by selecting the new values plus all row columns,
    // then issuing one UPDATE per row matched on the original column values.
    private ResultCursor updateRows(final UpdateQuery updateQuery, final ExecutionContext executionContext, final int n) throws Exception {
        final TableRef tableRef = updateQuery.getTableRef();
        final CloneableList joins = updateQuery.getJoins();
        final CloneableList setClauses = updateQuery.getFieldList();
        // Select list: one EVALUATE call per SET value, in SET order, followed by every column of
        // the target table. Column i below k (the SET count) therefore holds the new value for SET
        // entry i.
        final CloneableList list = new CloneableList();
        final Iterator<NamedEntity> iterator = (Iterator<NamedEntity>)setClauses.iterator();
        while (iterator.hasNext()) {
            final CloneableList arguments = new CloneableList();
            arguments.add(iterator.next().getValue());
            list.add(new FunctionSymbol(OperatorExpr.EVALUATE, arguments));
        }
        list.add(new StarColumn(tableRef));
        // The SELECT keeps the UPDATE's filter, joins and parameters, so it returns the rows the
        // UPDATE is meant to change.
        final ResultCursor queryWithFilter = this.queryWithFilter(new SelectQuery(list, null, updateQuery.getFilter(), null, null, false, joins, updateQuery.getParameters(), false, null, null, true, updateQuery.getOwner()), executionContext, new QueryClauses(updateQuery), null);
        final StringBuilder sb = new StringBuilder("UPDATE ");
        sb.append(DialectFactory.getDefault().quoteTable(tableRef)).append(" SET ");
        final ExecutionContext executionContext2 = new ExecutionContext();
        final Column[] rows = queryWithFilter.getRows();
        // Each result column gets a parameter named by its 1-based position, and only the first k
        // also appear in SET. Example: SET a=x on a table with columns id and b gives columns
        // (EVALUATE(x), id, b) and the text 'UPDATE t SET [a]=@1'.
        for (int i = 0; i < rows.length; ++i) {
            final String string = Integer.valueOf(i + 1).toString();
            executionContext2.add(new ParameterDeclaration(string, rows[i].getDataType(), null));
            if (i < setClauses.size()) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append("[").append(((NamedEntity)setClauses.get(i)).getPrimaryName()).append("]");
                sb.append("=@").append(string);
            }
        }
        int n2 = 0;
        // Row updates run on the connection that the root TableQuery returns for KindCode.ZERO.
        final ConnectionProperties executeQuery = this.getInfo().executeQuery(KindCode.ZERO);
        // Each pass rebinds every parameter from the current row and builds a WHERE over the table
        // columns. Continuing the example: 'WHERE [id]=@2 AND [b]=@3', or '[b] IS NULL' when that
        // value is null, because '=' never matches a null.
        while (queryWithFilter.isOpen()) {
            final StringBuilder sb2 = new StringBuilder().append(sb).append(" WHERE ");
            for (int j = 0; j < rows.length; ++j) {
                final ParameterDeclaration value = executionContext2.get(j);
                final Object object = queryWithFilter.getObject(j);
                value.setValue(object);
                if (j >= setClauses.size()) {
                    // ' AND ' goes before every condition except the first, which is at index k.
                    if (j > setClauses.size()) {
                        sb2.append(" AND ");
                    }
                    sb2.append("[").append(rows[j].getName()).append("]");
                    if (object == null) {
                        sb2.append(" IS NULL");
                    }
                    else {
                        sb2.append("=@").append(value.getName());
                    }
                }
            }
            // The total adds up getColumnCount of each UPDATE's result and is returned in an
            // EmptyCursor.
            n2 += executeQuery.query(new Query(ParsedStatement.parse(sb2.toString()), 1), executionContext2, n).getColumnCount();
        }
        return new EmptyCursor(n2);
    }
    
    @Override
    public ResultCursor createCursor(final AbstractRowSource abstractRowSource, final ExecutionContext executionContext, final int n, final QueryClauses queryClauses, final RowFilter2 filter) throws Exception {
        // Only SelectQuery and ChainedFilter sources are accepted.
        if (!QueryKindChecker.isQuerySource(abstractRowSource)) {
            throw new Exception("Provider doesn't support query: " + DialectFactory.getDefault().toSql(abstractRowSource));
        }
        // Cursor queries use the connection returned for KindCode.ONE.
        final ConnectionProperties executeQuery = this.getInfo().executeQuery(KindCode.ONE);
        // The filter is passed to query() through a per-thread field. query() clears it on entry, and
        // the finally block clears it if query() never ran. Each thread has its own value.
        ExecModel.filterHolder.set(filter);
        try {
            return executeQuery.query(new Query(new ParsedStatement(abstractRowSource), 1), executionContext, n);
        }
        finally {
            ExecModel.filterHolder.remove();
        }
    }
    
    @Override
    public void setParent(final EventSink2 parent) {
        this.parent = parent;
    }
    
    @Override
    public EventSink2 getParent() {
        return this.parent;
    }
    
    @Override
    public void setContext(final RemoteFileService service) {
        // The inner source registers its plugins before this model's own ten registrations.
        if (this.inner != null) {
            this.inner.registerPlugins(service);
        }
        this.service = service;
        this.service.register(new CountFunction());
        this.service.register(new FixedTagEntry());
        this.service.register(new ResultCodeMapper());
        this.service.register(new DefaultEntry());
        this.service.register(new DefaultCommandOptions());
        this.service.register(new PlanExtension());
        this.service.register(new ResourceStatement());
        this.service.register(new DefaultTypeResolver());
        this.service.register(new DefaultBlock());
        this.service.register(new ExecutionExtension());
    }
    
    @Override
    public void open() throws Exception {
        // Enlists in the inner transaction first, then sets up planning and logging with the
        // service from setContext.
        this.inner.enlistTransaction();
        QueryPlanner.init(this.service);
        QueryPlanner.initLogging(this.service);
    }
    
    @Override
    public void reset() throws Exception {
        this.inner.releaseTransaction();
    }
    
    @Override
    public ConnectionProperties getInner() throws Exception {
        return this.inner;
    }
    
    @Override
    public ResultCursor execute(final Query query) throws Exception {
        // Always returns null; statements are run only by the three-argument overload.
        return null;
    }
    
    @Override
    public ResultCursor execute(final Query query, final ExecutionContext executionContext, final int n) throws Exception {
        // The filter is read and cleared first, so it applies to this call only.
        final RowFilter2 currentFilter = ExecModel.filterHolder.get();
        ExecModel.filterHolder.remove();
        // Passed-through SELECTs skip this block and reach the inner source below.
        if (QueryKindChecker.isSelect(query) && !this.isPassThrough(query.getStatement().getNode())) {
            final AbstractRowSource rowSource = query.getStatement().getRowSource();
            final QueryClauses queryClauses = new QueryClauses(query.getStatement().getNode());
            // The source is asked about support only when no row filter is present, since a
            // Complete answer hands the query over without the filter.
            if (currentFilter == null && this.inner != null && this.inner instanceof ContextHolder) {
                final SourceProvider provider = ((ContextHolder)this.inner).evaluate(query);
                final SupportLevel stream = provider.getStream();
                if (stream != null) {
                    // Complete: the inner source runs the whole query. Partial: its entries and
                    // context are added to the clauses, and the query still runs locally. Any
                    // other level, or null, leaves the clauses unchanged.
                    switch (stream) {
                        case Complete: {
                            return this.inner.query(query, executionContext, n);
                        }
                        case Partial: {
                            queryClauses.addClauses(provider.getEntries(), provider.getContext(), stream);
                            break;
                        }
                    }
                }
            }
            return this.queryWithFilter(rowSource, executionContext, queryClauses, currentFilter);
        }
        // Statements that are not run locally need an inner source.
        if (this.inner == null) {
            throw new Exception("Provider doesn't support query: " + query.getStatement().getText());
        }
        final AbstractFieldNode node = query.getStatement().getNode();
        if (node instanceof UpdateQuery) {
            final UpdateQuery updateQuery = (UpdateQuery)node;
            final CloneableList joins = updateQuery.getJoins();
            // Only UPDATEs with at least one join are rewritten; a null or empty join list goes
            // straight to the inner source.
            if (joins != null && joins.size() > 0) {
                return this.updateRows(updateQuery, executionContext, n);
            }
        }
        return this.inner.query(query, executionContext, n);
    }
    
    private boolean isPassThrough(final AbstractFieldNode abstractFieldNode) {
        // True only when inner is a ProtocolHandler and the node is not a ChainedFilter.
        return this.innerIsProtocolHandler && !(abstractFieldNode instanceof ChainedFilter);
    }
    
    @Override
    public ConfigSource2 getSourceInfo() {
        // The interface methods from here down to listProcedures and getProcedureColumns forward
        // to the overridable methods below. hasMoreRows and changeAutoCommit map to the
        // auto-commit pair, and getRowCount and setFetchSize map to the isolation-level pair.
        return this.getDbOption();
    }
    
    @Override
    public String[] listCatalogs() throws Exception {
        return this.getCatalogs();
    }
    
    @Override
    public ParameterSet[] listSchemas(final String s) throws Exception {
        return this.getSchemas(s);
    }
    
    @Override
    public void close() throws Exception {
        this.closeConnection();
    }
    
    @Override
    public boolean hasMoreRows() throws Exception {
        return this.getAutoCommit();
    }
    
    @Override
    public void changeAutoCommit(final boolean autoCommit) throws Exception {
        this.setAutoCommit(autoCommit);
    }
    
    @Override
    public void begin() throws Exception {
        this.beginTransaction();
    }
    
    @Override
    public void commit() throws Exception {
        this.commitTransaction();
    }
    
    @Override
    public void rollback() throws Exception {
        this.rollbackTransaction();
    }
    
    @Override
    public int getRowCount() throws Exception {
        return this.getIsolationLevel();
    }
    
    @Override
    public void setFetchSize(final int isolationLevel) throws Exception {
        this.setIsolationLevel(isolationLevel);
    }
    
    /**
     * Does nothing.
     */
    @Override
    public void cancel() throws Exception {
    }
    
    @Override
    public RowSet[] listViews(final String s, final String s2, final String s3) throws Exception {
        return this.getViews(s, s2, s3);
    }
    
    @Override
    public RowSet[] listTables(final String s, final String s2, final String s3) throws Exception {
        return this.getTables(s, s2, s3);
    }
    
    @Override
    public Column[] listColumns(final String s, final String s2, final String s3) throws Exception {
        return this.getColumns(s, s2, s3);
    }
    
    @Override
    public ForeignKeyInfo[] listForeignKeys(final String s, final String s2, final String s3) throws Exception {
        // Foreign-key listing goes to getIndexes, which calls inner.getIndexes.
        return this.getIndexes(s, s2, s3);
    }
    
    @Override
    public IndexInfo[] listProcedures(final String s, final String s2, final String s3) throws Exception {
        return this.getProcedures(s, s2, s3);
    }
    
    @Override
    public ProcedureColumnInfo[] getProcedureColumns(final String s, final String s2, final String s3) throws Exception {
        return this.getProcedureParameters(s, s2, s3);
    }
    
    /**
     * Each default below asserts that inner is present and then calls the inner source's paired
     * interface method; for example, getAutoCommit calls inner.hasMoreRows.
     */
    protected ConfigSource2 getDbOption() {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetDbOption");
        return this.inner.getSourceInfo();
    }
    
    public boolean getAutoCommit() throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetAutoCommit");
        return this.inner.hasMoreRows();
    }
    
    public void setAutoCommit(final boolean autoCommit) throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onSetAutoCommit");
        this.inner.changeAutoCommit(autoCommit);
    }
    
    public void beginTransaction() throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onBeginTransaction");
        this.inner.begin();
    }
    
    public void commitTransaction() throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onCommitTransaction");
        this.inner.commit();
    }
    
    public void rollbackTransaction() throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onRollbackTransaction");
        this.inner.rollback();
    }
    
    protected int getIsolationLevel() throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetIsolationLevel");
        return this.inner.getRowCount();
    }
    
    public void setIsolationLevel(final int isolationLevel) throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onSetIsolationLevel");
        this.inner.setFetchSize(isolationLevel);
    }
    
    public RowSet[] getTables(final String s, final String s2, final String s3) throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetTables");
        return this.inner.listTables(s, s2, s3);
    }
    
    public Column[] getColumns(final String s, final String s2, final String s3) throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetColumns");
        return this.inner.listColumns(s, s2, s3);
    }
    
    public ForeignKeyInfo[] getIndexes(final String s, final String s2, final String s3) throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetIndexes");
        return this.inner.getIndexes(s, s2, s3);
    }
    
    public IndexInfo[] getProcedures(final String s, final String s2, final String s3) throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetProcedures");
        return this.inner.listProcedures(s, s2, s3);
    }
    
    public ProcedureColumnInfo[] getProcedureParameters(final String s, final String s2, final String s3) throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetProcedureParameters");
        return this.inner.listProcedureParameters(s, s2, s3);
    }
    
    public RowSet[] getViews(final String s, final String s2, final String s3) throws Exception {
        Asserts.assertTrue(this.inner != null, "You should override the method: onGetViews");
        return this.inner.listViews(s, s2, s3);
    }
    
    /**
     * No assertion guards these three, so a null inner fails here with a NullPointerException
     * instead of the assertion message.
     */
    public String[] getCatalogs() throws Exception {
        return this.inner.listCatalogs();
    }
    
    public ParameterSet[] getSchemas(final String s) throws Exception {
        return this.inner.listSchemas(s);
    }
    
    public void closeConnection() throws Exception {
        this.inner.close();
    }
    
    /**
     * Statement classification used by createCursor and by execute.
     */
    private static class QueryKindChecker
    {
        public static boolean isSelect(final Query query) throws Exception {
            // A statement counts as a SELECT when its action compares equal to DialectKind.SELECT.
            return query.getStatement().getAction().compareTo(DialectKind.SELECT) == 0;
        }
        
        public static boolean isQuerySource(final AbstractRowSource abstractRowSource) {
            return abstractRowSource instanceof SelectQuery || abstractRowSource instanceof ChainedFilter;
        }
    }
}
