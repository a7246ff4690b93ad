package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A provider that keeps tables in an in-memory cache. It may optionally
 * proxy metadata requests to another provider.
 */
public class RedisCachedDataProvider implements Connection3 {
    /**
     * A null provider leaves the delegate unset, so every delegating method below falls back to
     * its local default.
     */
    public RedisCachedDataProvider(Connection3 provider)
    {
        if (provider != null)
            delegate = provider;
    }

    @Override
    public void setParent(ConnectionProperties2 context)
    {
        this.context = context;
    }

    @Override
    public ConnectionProperties2 getParent()
    {
        return context;
    }

    @Override
    public ConfigContext getConfigContext() {
        return connection.getDriverInfo();
    }

    @Override
    public void setConnection(Connection6 session) {
        // The session is cast without a check, so anything other than a RedisConnection2 fails
        // here with a ClassCastException.
        this.connection = (RedisConnection2) session;
    }

    @Override
    public boolean getAutoCommit() throws Exception
    {
        // With no delegate the provider reports auto-commit as on, because the cache has no
        // transactions to commit or roll back.
        if (delegate != null)
            return delegate.getAutoCommit();
        else
            return true;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception
    {
        if (delegate != null)
            delegate.setAutoCommit(autoCommit);
    }

    @Override
    public void beginTransaction() throws Exception
    {
        if (delegate != null)
            delegate.beginTransaction();
    }

    @Override
    public void commit() throws Exception
    {
        if (delegate != null)
            delegate.commit();
    }

    @Override
    public void rollback() throws Exception
    {
        if (delegate != null)
            delegate.rollback();
    }

    @Override
    public void close() throws Exception
    {
        if (delegate != null)
            delegate.close();
    }

    @Override
    public int getTransactionIsolation() throws Exception
    {
        // Zero is returned when there is no delegate to ask.
        if (delegate != null)
            return delegate.getTransactionIsolation();
        else
            return 0;
    }

    @Override
    public void setTransactionIsolation(int index) throws Exception
    {
        if (delegate != null)
            delegate.setTransactionIsolation(index);
    }

    @Override
    public void open() throws Exception {
        // we do nothing
    }

    @Override
    public String[] getCatalogs() throws Exception
    {
        if (delegate != null)
            return delegate.getCatalogs();
        else
            return new String[0];
    }

    @Override
    public TableInfo[] getSchemas(String catalog)
            throws Exception
    {
        if (delegate != null)
            return delegate.getSchemas(catalog);
        else
            return new TableInfo[0];
    }

    @Override
    public TableInfo3[] getTables(String catalog, String schema, String table)
            throws Exception
    {
        if (delegate != null)
            return delegate.getTables(catalog, schema, table);
        else
            return new TableInfo3[0];
    }

    @Override
    public TableInfo3[] getViews(String catalog, String schema, String view)
            throws Exception
    {
        if (delegate != null)
            return delegate.getViews(catalog, schema, view);
        else
            return new TableInfo3[0];
    }

    @Override
    public ColumnInfo2[] getColumns(String catalog, String schema, String tableName)
            throws Exception
    {
        // Columns come from the local cache, not the delegate, and only tableName is
        // used; catalog and schema are ignored.
        CachedTable table = getTable(tableName, false);

        if (table == null)
            return new ColumnInfo2[0];

        return table.getColumns();
    }

    public ColumnInfo2[] describeTable(String catalog, String schema, String table) throws Exception { return getColumns(catalog, schema, table); }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String table)
            throws Exception
    {
        if (delegate != null)
            return delegate.getIndexes(catalog, schema, table);
        else
            return new IndexInfo[0];
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure)
            throws Exception
    {
        if (delegate != null)
            return delegate.getProcedures(catalog, schema, procedure);
        else
            return new ProcedureInfo[0];
    }

    @Override
    public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String procedure)
            throws Exception
    {
        if (delegate != null)
            return delegate.getProcedureParameters(catalog, schema, procedure);
        else
            return new ProcedureParamInfo[0];
    }

    @Override
    public QueryResult execute(CallContext call) throws Exception
    {
        if (delegate != null)
            return delegate.execute(call);
        else
            return null;
    }

    @Override
    public QueryResult execute(CallContext call, ParameterList params, int paramSetId)
            throws Exception
    {
        // Only one statement kind is handled per call, checked in this order; any other kind does
        // nothing and reports zero rows affected.
        SqlStatement stmt = call.getNode();
        int rowsAffected = 0;

        if (stmt.getSelect() != null)
            return selectFromCache(stmt);
        else if (stmt.getInsert() != null)
            rowsAffected = loadRows(stmt.getInsert(), paramSetId);
        else if (stmt.getCreate() != null)
            createTable(stmt.getCreate());
        else if (stmt.getDrop() != null)
            dropTable(stmt.getDrop());

        return createResult(rowsAffected);
    }

    @Override
    public QueryResult prepare(CallContext call) throws Exception
    {
        if (delegate != null)
            return delegate.prepare(call);
        else
            return null;
    }

    @Override
    public void release() throws Exception {
        if (delegate != null)
            delegate.release();
    }

    @Override
    public void flush() throws Exception {
    }

    @Override
    public void cancel() throws Exception {
    }

    @Override
    public void clearWarnings() throws Exception {
    }

    @Override
    public Connection3 getDelegate()
    {
        return delegate;
    }

    public void clear() {
        // Replaces the map rather than emptying it, so a reader already holding the old map keeps
        // a consistent view.
        tables = new Hashtable<String,CachedTable>();
    }

    public void clearTables() { clear(); }

    public void setSettings(RedisConnection2 settings) { setConnection(settings); }

    public static final String lastResultInfo = "LastResultInfo";
    public static final String success = "Success";
    public static final String errorStatusCode = "ErrorStatusCode";
    public static final String errorMessage = "ErrorMessage";
    public static final String errorDescription = "ErrorDescription";

    /**
     * Passed as the parameter-set index when there is no parameter set; loadRows then prefers the
     * columns of an existing cached table.
     */
    public static final int noIndex = -100;

    /**
     * Operation suffixes that may end a target table name; stripOperationSuffix removes them
     * before columns are looked up remotely.
     */
    public static final String insertSuffix = "@INSERT";
    public static final String updateSuffix = "@UPDATE";
    public static final String deleteSuffix = "@DELETE";
    public static final String upsertSuffix = "@UPSERT";

    /**
     * The lock is static, so every provider instance shares it, not just this one.
     */
    private static Object lock = new Object();

    private Connection3 delegate;
    private ConnectionProperties2 context;
    private RedisConnection2 connection;
    /**
     * Keys are lower-cased table names, so lookups are case-insensitive; each table keeps its
     * original name inside the CachedTable.
     */
    private Hashtable<String, CachedTable> tables = new Hashtable<String, CachedTable>();

    private static String normalizeTableName(String tableName) {
        if (!StringUtil.isNullOrEmpty(tableName))
            tableName = ColumnFactory.stripTableSuffix(tableName);

        return tableName;
    }

    private void putTable(CachedTable table) throws Exception {
        synchronized (lock) {
            // Lower-casing keeps the key consistent with getTable and dropTable.
            String tableName = table.getName().toLowerCase();
            tables.put(tableName, table);
        }
    }

    private void createTable(CreateTableStatement2 stmt) throws Exception {
        SqlIdentifier id = stmt.getTarget();
        String tableName = id.getColumn().toLowerCase();

        // A second CREATE of the same name only fails without IF NOT EXISTS; with it, the existing
        // table is kept as it is.
        if (tables.containsKey(tableName) && !stmt.hasIfNotExists()) {
            throw Messages2.create("ExecuteException", "The table [{0}] already exists.",
                    new Object[] { id.getColumn() });
        }

        if (tables.containsKey(tableName))
            return;

        List cols = new ArrayList();
        int i = 0;

        for (ColumnSpec col : stmt.getColumnDefinitions()) {
            // Ordinals start at 0 and follow the order of the column list in the statement.
            cols.add(ColumnFactory.createColumnDescriptor(null, null, id.getColumn(),
                    col.name, col.size, i++, col.getTypeName(), col.primaryKey, false, col.nullable ? "true" : "false", "", "", col.defaultValue, false, "false", false));
        }

        putTable(new CachedTable(id.getColumn(), cols, new ArrayList()));
    }

    private void dropTable(CreateTableStatement stmt) throws Exception {
        SqlIdentifier id = stmt.getTarget();

        synchronized(lock) {
            String tableName = id.getColumn().toLowerCase();
            if (tables.containsKey(tableName))
                tables.remove(tableName);
        }
    }

    private QueryResult selectFromCache(SqlStatement stmt) throws Exception {
        AbstractSelectQuery select = stmt.getSelect();
        String tableName = select.getTableName();
        List rows = new ArrayList();
        ColumnInfo2[] columns = null;

        // Only the lookup is locked; filtering and column resolution work on the row list after
        // the lock is released.
        synchronized (lock) {
            // find the table in the cache (case insensitive)
            CachedTable table = getTable(tableName, false);

            if (table != null) {
                // get the rows
                rows = table.getRows();

                // get the column data
                columns = table.getColumns();
            }
        }

        // An unknown table gives an empty column set and no rows rather than an error.
        if (columns == null)
            columns = new ColumnInfo2[0];

        // apply the filter
        rows = filterRows(rows, select.getWhere());

        // resolve * and columns
        Hashtable<String, ColumnSet2> tableColumns = new Hashtable<String, ColumnSet2>();
        // The key must be lower-cased so that the resolvers below find this column set the same
        // way the cache does.
        tableColumns.put(tableName.toLowerCase(), new ColumnSet2(columns));
        SchemaCache cache = new SchemaCache(connection);

        cache.loadFromCommand(stmt, tableColumns);
        stmt = StarExpander.expandStarsFromTables(stmt, tableColumns, null);
        ColumnResolver r = new ColumnResolver(connection, cache, null, null, select.getTableName(), tableColumns);
        stmt.getSelect().accept(r);

        // wrap the filtered rows in a result
        return new ResultSetWrapper(new QueryResultSet(rows, stmt.getSelect(), connection, null));
    }

    /**
     * Load rows into the cache using the given statement.
     *
     * @param stmt The statement to load.
     * @param paramSetId The parameter set index, or noIndex.
     * @return The total number of rows actually inserted.
     */
    private int loadRows(InsertStatement2 stmt, int paramSetId) throws Exception {
        String tableName = stmt.getTarget().getColumn();
        MetadataRow row = RowFactory.createRow();
        List colNames = new ArrayList();
        ColumnSet2 tableColumns = new ColumnSet2();

        // If column lookup fails, tableColumns stays empty and every column falls back to the
        // default type below.
        try {
            // strip off possible suffixes (e.g. @INSERT)
            String baseName = ColumnFactory.stripTableSuffix(tableName);
            String strippedName = stripOperationSuffix(baseName);

            // The existing cached table is used only when there is no parameter set; otherwise
            // columns are always resolved remotely.
            if (paramSetId == noIndex && tables.containsKey(baseName.toLowerCase())) {
                // load the columns from the existing table
                tableColumns = new ColumnSet2(tables.get(
                        baseName.toLowerCase()).getColumns());
            } else {
                // go look for columns in a remote source (will cache result if applicable)
                tableColumns = TypeResolver.resolveColumns(connection, stmt.getTarget().getCatalog(),
                        stmt.getTarget().getSchema(), strippedName);
            }
        } catch (Exception e) {
            // discard
        }

        // Writer and reader converters normalise numeric and date text, so stored values share one
        // format.
        TypeConverter conv = connection.getWriterSettings();
        TypeConverter convRead = connection.getReaderSettings();

        // pull the values from the statement
        for (QualifiedObject obj : stmt.getColumns()) {
            // default column type
            ColumnInfo2 info = new ColumnInfo2(obj.getName(), 12, 2000);

            // A column that cannot be found keeps the default type, 12 with length 2000.
            try {
                info = tableColumns.getColumn(obj.getName());
            } catch (Exception e) {
                // discard
            }

            // get the metadata info for the object
            ColumnValue info1 = obj.getTypeInfo();

            String colName = StringUtil.unquote(obj.getName(), true);

            // Nulls are stored as a "null:" flag property instead of a value.
            if (DataType2.NULL == info1.getType()) {
                row.addProperty("null:" + colName, "true");
                colNames.add(colName);
            } else {
                String val;

                // decimal, floating point, date and timestamp values go through the converters
                if ( 3 == info.getDataType() ||
                        8 == info.getDataType() ||
                        6 == info.getDataType() ||
                        93 == info.getDataType() ||
                        91 == info.getDataType() ) {
                    Object value = info1.getValue();

                    if (value instanceof String) {
                        val = (String) value;
                        // Empty strings are kept as they are, because there is nothing to parse.
                        if (val.length() > 0)
                            val = conv.format(convRead.parse((String) value, info.getDataType(), info.getScale()));
                    }
                    else
                        val = conv.format(value);
                }
                else
                    val = info1.getString((String) null);

                row.addProperty(colName, val);
                colNames.add(colName);
            }
        }

        // The unstripped name is used here, so the row goes into the table under its suffixed
        // name. A table without columns takes those of this row.
        synchronized (lock) {
            // add the row to the table
            CachedTable table = getTable(tableName, true);
            table.setColumnNames(colNames);
            table.addRow(row);
        }

        // we always just add one row
        return 1;
    }

    /**
     * Get the table using the given name.
     *
     * @param name The table name.
     * @param canCreate True if the table should be created if it does not exist.
     * @return The table, or null if it does not exist and is not created.
     */
    private CachedTable getTable(String name, boolean canCreate)
            throws Exception {
        // Throws NullPointerException for a null name. The lookup is not locked itself, so callers
        // that need atomicity hold the lock.
        String printName = name.toLowerCase();

        CachedTable table = null;

        if (tables.containsKey(printName))
            table = tables.get(printName);
        else if (canCreate) {
            // A table created this way has null columns until setColumnNames is called.
            table = new CachedTable(name, null, new ArrayList());
            tables.put(printName, table);
        }

        return table;
    }

    /**
     * Only one suffix is removed. For example, "t@INSERT" becomes "t".
     */
    private String stripOperationSuffix(String tableName) {
        if (tableName.endsWith(insertSuffix))
            return tableName.substring(0, tableName.length() - insertSuffix.length());
        else if (tableName.endsWith(updateSuffix))
            return tableName.substring(0, tableName.length() - updateSuffix.length());
        else if (tableName.endsWith(deleteSuffix))
            return tableName.substring(0, tableName.length() - deleteSuffix.length());
        else if (tableName.endsWith(upsertSuffix))
            return tableName.substring(0, tableName.length() - upsertSuffix.length());
        else
            return tableName;
    }

    /**
     * Create a ScrollableResultSource that wraps the given modified row count.
     *
     * @param modifiedCount The number of modified rows.
     * @return A ScrollableResultSource.
     */
    private ScrollableResultSource createResult(int modifiedCount)
            throws Exception {
        return new CacheInitResult(modifiedCount);
    }

    /**
     * Filter the list rows to only those that satisfy the given filter.
     *
     * @param rows   The list of MetadataRow objects.
     * @param filter The filter expression (or null for no filter).
     * @return A filtered list of MetadataRow objects.
     */
    private List<MetadataRow> filterRows(List<MetadataRow> rows, Expression filter) throws FunctionException {
        List filtered = new ArrayList();

        // Filtering always builds a new list and leaves the cached row list unchanged.
        for (MetadataRow row : rows) {
            if (matchesFilter(row, filter))
                filtered.add(row);
        }

        return filtered;
    }

    /**
     * Determine whether the given row matches the given filter.
     *
     * @param row    The MetadataRow to test.
     * @param filter The filter expression.
     * @return True if the row satisfies the filter, false otherwise.
     */
    private boolean matchesFilter(MetadataRow row, AbstractValue filter) throws FunctionException {
        // AND and OR evaluate their sides recursively with short-circuiting; any other operator
        // matches every row.
        if (filter instanceof LogicalExpression2) {
            if (((LogicalExpression2) filter).getOperator()
                    == LogicalOp.And) {
                return matchesFilter(row, ((LogicalExpression2) filter).getLeft())
                        && matchesFilter(row, ((LogicalExpression2) filter).getRight());
            } else if (((LogicalExpression2) filter).getOperator()
                    == LogicalOp.Or) {
                return matchesFilter(row, ((LogicalExpression2) filter).getLeft())
                        || matchesFilter(row, ((LogicalExpression2) filter).getRight());
            }
        } else if (filter instanceof BinaryExpression2) {
            // compare the column value of the row with the literal
            BinaryExpression2 bin = (BinaryExpression2) filter;

            if (bin.getLeftOperand() instanceof FunctionCall2 ||
                    bin.getRightOperand() instanceof FunctionCall2) {
                // Function calls in a comparison are not supported.
                throw Messages2.create("", "This query expression is not supported.", new Object[0]);
            }

            String val1 = null;

            try {
                // A missing right operand, or one that cannot be read, counts as null.
                val1 = (bin.getRightOperand() == null) ? null
                        : bin.getRightOperand().getType().getString((String) null);
            } catch (Exception e) {
                val1 = null;
            }

            String val2 = StringUtil.unquote(bin.getColumnName(), true);
            String rowVal = null;

            try {
                rowVal = row.getStringProperty(val2);
            } catch (FunctionException e) {
                // discard
            }

            // A null literal matches only rows with no value. All other comparisons are
            // case-insensitive equality, whatever the operator.
            if (val1 == null)
                return rowVal == null;
            else
                return val1.equalsIgnoreCase(rowVal);
        }

        // Filters of an unrecognised kind, and a null filter, accept the row.
        return true;
    }
}
