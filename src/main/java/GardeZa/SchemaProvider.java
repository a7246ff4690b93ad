/*
 * Answers a query by looking up its table name in one of two caches and returning that entry's
 * cursor, or an empty cursor when none matches. enlistTransaction builds both caches from the
 * name, the driver and the context that are set at that moment, and reset releases them.
 * setContext therefore has to come before enlistTransaction for the caches to receive a context,
 * and execute needs enlistTransaction to have run.
 */
package GardeZa;

/**
 * Metadata provider with no real connection: transactions do nothing and the list calls return
 * empty arrays; only execute with its context reads data.
 */
final class SchemaProvider
    implements ConnectionProperties, ContextHolder
{

    /**
     * The driver and name are passed into each cache that enlistTransaction builds.
     */
    private final DatabaseDriver driver;
    private final String name;
    private RemoteFileService context;
    /**
     * One instance shared by all providers and returned by evaluate for every query.
     */
    private static final EmptyResult EMPTY_RESULT = new EmptyResult();
    /**
     * Both caches stay null until enlistTransaction assigns them.
     */
    private ManagedResourceCache systemCache;
    private ManagedResourceCache cacheOfRcfs;

    public SchemaProvider(String s, DatabaseDriver databasedriver)
    {
        name = s;
        driver = databasedriver;
    }

    @Override
    public RemoteFileService getContext()
    {
        return context;
    }

    @Override
    public void setContext(RemoteFileService remotefileservice)
    {
        context = remotefileservice;
    }

    @Override
    public boolean hasMoreRows()
        throws Exception
    {
        return false;
    }

    @Override
    public void setAutoCommit(boolean flag)
        throws Exception
    {
    }

    @Override
    public void beginTransaction()
        throws Exception
    {
    }

    @Override
    public void commit()
        throws Exception
    {
    }

    @Override
    public void rollback()
        throws Exception
    {
    }

    @Override
    public int getRowCount()
        throws Exception
    {
        return 0;
    }

    @Override
    public void setFetchSize(int i)
        throws Exception
    {
    }

    @Override
    public void close()
        throws Exception
    {
    }

    @Override
    public String[] getCatalogs()
        throws Exception
    {
        return new String[0];
    }

    @Override
    public ParameterSet[] getSchemas(String s)
        throws Exception
    {
        return new ParameterSet[0];
    }

    @Override
    public RowSet[] getTables(String s, String s1, String s2)
        throws Exception
    {
        return new RowSet[0];
    }

    @Override
    public RowSet[] getViews(String s, String s1, String s2)
        throws Exception
    {
        return new RowSet[0];
    }

    @Override
    public Column[] getColumns(String s, String s1, String s2)
        throws Exception
    {
        return new Column[0];
    }

    @Override
    public ForeignKeyInfo[] getIndexes(String s, String s1, String s2)
        throws Exception
    {
        return new ForeignKeyInfo[0];
    }

    @Override
    public IndexInfo[] getProcedures(String s, String s1, String s2)
        throws Exception
    {
        return new IndexInfo[0];
    }

    @Override
    public ProcedureColumnInfo[] getProcedureColumns(String s, String s1, String s2)
        throws Exception
    {
        return new ProcedureColumnInfo[0];
    }

    @Override
    public SourceProvider evaluate(Query query2)
        throws Exception
    {
        return EMPTY_RESULT;
    }

    @Override
    public ResultCursor execute(Query query2)
        throws Exception
    {
        // Runs the three-argument execute with no execution context and 0.
        return execute(query2, null, 0);
    }

    public DataSource2 openSource(Query query2)
        throws Exception
    {
        // Returns null for every query, so callers get no data source from here.
        return null;
    }

    /**
     * Call enlistTransaction first; before it both caches are null and this throws NullPointerException.
     */
    @Override
    public ResultCursor execute(Query query2, ExecutionContext executioncontext, int i)
        throws Exception
    {
        // The table is taken from the statement's select, and its schema decides only which cache
        // is used.
        TableRef table = query2.getStatement().getSelect().getTableReference();
        ManagedResourceCache cache;
        // "sys" tables come from the system cache, all others from the user cache
        if(table.getSchema().equalsIgnoreCase("sys"))
            cache = systemCache;
        else
            cache = cacheOfRcfs;
        // The lookup key is the table name alone; for schema "SYS" and table "columns" the
        // case-insensitive match picks systemCache and loads "columns", and two non-sys schemas
        // with a same-named table reach the same cacheOfRcfs entry.
        IndexQueryBase entry = cache.load(table.getName());
        // A missing entry gives an EmptyCursor(0) instead of null, so callers always receive a
        // cursor.
        if(entry != null)
            return entry.query();
        else
            return new EmptyCursor(0);
    }

    @Override
    public ConnectionProperties getInner()
        throws Exception
    {
        return null;
    }

    @Override
    public ConfigSource2 getSourceInfo()
    {
        return null;
    }

    @Override
    public EventSink2 getParent()
    {
        return null;
    }

    @Override
    public void setParent(EventSink2 eventsink)
    {
    }

    @Override
    public void open()
        throws Exception
    {
    }

    @Override
    public void enlistTransaction()
        throws Exception
    {
        // Each call builds both caches anew, so they take the name, context and driver as they are
        // at this moment.
        systemCache = new SysViewCatalog(name, context, driver);
        cacheOfRcfs = new UserSchemaCache(name, context, driver);
    }

    @Override
    public void reset()
        throws Exception
    {
        // Null checks let this run even if enlistTransaction was never called.
        if(systemCache != null)
            systemCache.releaseAll();
        if(cacheOfRcfs != null)
            cacheOfRcfs.releaseAll();
    }

    /**
     * Nothing runs apart from the call in hand, so there is nothing to cancel.
     */
    @Override
    public void cancel()
        throws Exception
    {
    }

}
