/*
 * DelegatingContext passes most connection, transaction and metadata calls to an optional
 * delegate, and returns neutral defaults when there is none: empty arrays, zero, true or null. The
 * constructor makes this object the delegate's parent. setContext stores the connection and hands
 * it down, and getSourceInfo, addUniqueAliases and the wrapped results all read that stored
 * connection, so it must be called before them. The three-argument execute rewrites the statement,
 * runs it on the delegate, groups the returned columns by lowercase table name and wraps the
 * cursor with a column resolver; ChainedFilter statements go through buildSimpleResult instead.
 */
package GardeZa;

import java.util.Hashtable;

/**
 * Implementation of a <code>DelegatingContext</code>, which is a
 * context with a delegate, can be used to perform filtering and
 * modification of results.
 */
public class DelegatingContext implements ConnectionProperties, EventSink2 {

    /**
     * The delegate context.
     */
    protected ConnectionProperties delegate;

    /**
     * The parent context.
     */
    protected EventSink2 context;

    /**
     * The connection.
     */
    protected AbstractCsvConnection session;

    /**
     * Creates a new instance of a <code>DelegatingContext</code> with the
     * specified delegate context.
     * 
     * @param delegate
     *            the delegate context
     */
    public DelegatingContext(ConnectionProperties delegate) {
        // A null delegate is allowed; every forwarding method below checks for it.
        this.delegate = delegate;
        if (this.delegate != null) {
            // Registering this object as the delegate's parent lets the delegate reach the
            // enclosing context through getParent.
            this.delegate.setParent(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setParent(EventSink2 context) {
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    public EventSink2 getParent() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    public void setContext(RemoteFileService config) {
        // The cast throws ClassCastException unless config is an AbstractCsvConnection; the
        // delegate receives the same object, so both layers share one connection.
        this.session = (AbstractCsvConnection) config;
        if (delegate != null) {
            delegate.setContext(config);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ConfigSource2 getSourceInfo() {
        // Fails with a NullPointerException if setContext has not been called, because session is
        // still null.
        return session.getConfig();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMoreRows() throws Exception {
        if (delegate != null) {
            return delegate.hasMoreRows();
        }
        // Without a delegate this reports true rather than false.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void setAutoCommit(boolean autoCommit) throws Exception {
        if (delegate != null) {
            delegate.setAutoCommit(autoCommit);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void beginTransaction() throws Exception {
        if (delegate != null) {
            delegate.beginTransaction();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void commit() throws Exception {
        if (delegate != null) {
            delegate.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void rollback() throws Exception {
        if (delegate != null) {
            delegate.rollback();
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount() throws Exception {
        if (delegate != null) {
            return delegate.getRowCount();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setFetchSize(int size) throws Exception {
        if (delegate != null) {
            delegate.setFetchSize(size);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws Exception {
        if (delegate != null) {
            delegate.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    public String[] getCatalogs() throws Exception {
        if (delegate != null) {
            return delegate.getCatalogs();
        }
        // An empty array instead of null lets callers loop over the result without a null check;
        // the metadata methods below follow the same pattern.
        return new String[0];
    }

    /**
     * {@inheritDoc}
     */
    public ParameterSet[] getSchemas(String catalog) throws Exception {
        if (delegate != null) {
            return delegate.getSchemas(catalog);
        }
        return new ParameterSet[0];
    }

    /**
     * {@inheritDoc}
     */
    public RowSet[] getTables(String catalog, String schemaPattern,
            String tablePattern) throws Exception {
        if (delegate != null) {
            return delegate.getTables(catalog, schemaPattern, tablePattern);
        }
        return new RowSet[0];
    }

    /**
     * {@inheritDoc}
     */
    public RowSet[] getViews(String catalog, String schemaPattern,
            String tablePattern) throws Exception {
        if (delegate != null) {
            return delegate.getViews(catalog, schemaPattern, tablePattern);
        }
        return new RowSet[0];
    }

    /**
     * {@inheritDoc}
     */
    public Column[] getColumns(String catalog, String schemaPattern,
            String tablePattern) throws Exception {
        if (delegate != null) {
            return delegate.getColumns(catalog, schemaPattern, tablePattern);
        }
        return new Column[0];
    }

    /**
     * {@inheritDoc}
     */
    public ForeignKeyInfo[] getIndexes(String catalog, String schemaPattern,
            String tablePattern) throws Exception {
        if (delegate != null) {
            return delegate.getIndexes(catalog, schemaPattern, tablePattern);
        }
        return new ForeignKeyInfo[0];
    }

    /**
     * {@inheritDoc}
     */
    public IndexInfo[] getProcedures(String catalog, String schemaPattern, String tablePattern)
            throws Exception {
        if (delegate != null) {
            return delegate.getProcedures(catalog, schemaPattern, tablePattern);
        }
        return new IndexInfo[0];
    }

    /**
     * {@inheritDoc}
     */
    public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schemaPattern,
            String procedureName) throws Exception {
        if (delegate != null) {
            return delegate.getProcedureColumns(catalog, schemaPattern, procedureName);
        }
        return new ProcedureColumnInfo[0];
    }

    /**
     * {@inheritDoc}
     */
    public ResultCursor execute(Query query) throws Exception {
        if (delegate != null) {
            return delegate.execute(query);
        }
        // Unlike the metadata methods, this returns null when there is no delegate.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public ResultCursor execute(Query query, ExecutionContext params, int options)
            throws Exception {

        // select keeps the caller's statement; its buffer later supplies the table context even
        // after aliasing.
        ParsedStatement select = query.getStatement();

        // Handle connection queries...
        if (select.getSelect() instanceof ChainedFilter) {
            // ChainedFilter statements skip aliasing and date formatting and receive a wrapper
            // built from the result's own columns.
            return buildSimpleResult(query, params, options);
        }

        // When there is no select, aliased stays the original statement and the query is passed on
        // unchanged.
        ParsedStatement aliased = select;
        if (select.getSelect() != null) {
            // addUniqueAliases returns either this same object or a rewritten clone.
            aliased = addUniqueAliases(select);

            // The datetime format is applied only when the options do not request schema-only
            // execution.
            if (!QueryMode.isSchemaOnly(options)) {
                // Apply the configured datetime string format...
                String dateTimeFormat = CsvProviderRegistry.current.getString(
                        ConnectionProperty.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz");

                // If SourceDatetimeStringFormat is unset, the pattern given as the default above
                // is used.
                TypeCodes.applyDateFormat(aliased, params, dateTimeFormat);
            }

            // The new Query carries the rewritten statement together with the original params and
            // options, so only the SQL changes for the delegate.
            query = new Query(aliased, query.getParams(), query.getOptions());
        }

        ResultCursor resultSet = null;
        if (delegate != null) {
            resultSet = delegate.execute(query, params, options);
        }
        // A missing delegate or a null cursor returns null without wrapping.
        if (resultSet == null) {
            return null;
        }

        // Make a table bit if none already...
        AbstractFieldNode context = select.getBuffer();

        // The table falls back to a TableRef with an empty name when the statement has no buffer
        // or the buffer has no field spec.
        TableRef table = null;
        if (context != null) {
            table = context.getFieldSpec();
        }
        if (table == null) {
            table = new TableRef("");
        }

        if (select.getSelect() != null) {

            // Index the columns by table name...
            Hashtable indexed = new Hashtable();
            for (Column current : resultSet.getRows()) {
                String name = current.getTableName();
                // Columns with no table name are grouped under the default table; named columns
                // are mapped to the display name of a matching field spec when one is found.
                if (StringUtil.isEmpty(name)) {
                    name = table.getDisplayName();
                }
                else {
                    TableRef ref = context.findFieldSpec(name);
                    if (ref != null) {
                        name = ref.getDisplayName();
                    }
                }

                ColumnMetaDataList list = null;
                // Keys are lowercased, so columns reporting "Orders" and "ORDERS" share one list.
                name = name.toLowerCase();

                if (indexed.containsKey(name)) {
                    list = (ColumnMetaDataList) indexed.get(name);
                }
                else {
                    list = new ColumnMetaDataList();
                    indexed.put(name, list);

                    // The internal table name is registered against the same list, but only when a
                    // list is first created, so only the first column of each group supplies it.
                    String internalTable = current.getExtraInfo("InternalTableName");
                    if (!StringUtil.isEmpty(internalTable)) {
                        indexed.put(internalTable.toLowerCase(), list);
                    }
                }

                list.add(current);
            }

            // Expand wildcards - there will be a select if we got this far...
            if ((aliased.getSelect() != null && aliased.getSelect().isEmptyQuery()) ||
                    (select.getSelect() != null && select.getSelect().isEmptyQuery())) {

                // Expansion uses the delegate's result columns and operates on the original
                // statement, not the aliased one; select is replaced only when the expansion
                // differs.
                ParsedStatement expanded = QueryOptimizer.expandWildcards(select, resultSet);
                if (!expanded.equals(select)) {
                    select = expanded;
                }
            }

            MetadataColumnResolver resolver = null;
            // The table resolver is loaded from the statement and the column index before the
            // column resolver, which needs both and falls back to the default table's catalog,
            // schema and name.
            TableResolver2 tables = new TableResolver2(session);
            tables.loadFromParse(select, indexed);
            resolver = new MetadataColumnResolver(session, tables,
                    table.getCatalog(), table.getSchema(), table.getDisplayName(), indexed);

            // The resolver goes on the buffer of select, which is the expanded statement's buffer
            // if expansion took place.
            select.getBuffer().setResolver(resolver);

            // Whether the source resolves aliases comes from SourceResolvesAliases and defaults to
            // false.
            WrapperResultSet wrapper = new WrapperResultSet(resultSet, select.getBuffer(),
                    session, CsvProviderRegistry.current.getBoolean(ConnectionProperty.SourceResolvesAliases, false));

            return wrapper;
        }
        // Statements without a select return the delegate's cursor unwrapped.
        return resultSet;
    }

    /**
     * {@inheritDoc}
     */
    public void open() throws Exception {
        if (delegate != null) {
            delegate.open();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void reset() throws Exception {
        if (delegate != null) {
            delegate.reset();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void cancel() throws Exception {
        if (delegate != null) {
            delegate.cancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    public ConnectionProperties getInner() throws Exception {
        // Returns null when no delegate was given.
        return delegate;
    }

    /**
     * Perform required preprocessing on a select statement.
     * 
     * @param select
     *            the base select
     * @return the filtered select, which may not equal the base select
     */
    public ParsedStatement addUniqueAliases(ParsedStatement select) throws ApiException2 {

        // Cloning leaves the caller's statement untouched whether or not the rewrite succeeds.
        ParsedStatement root = (ParsedStatement) select.clone();
        // Needs setContext first, since it reads the connection's permissions and source info.
        SelectRewriter rewriter = new SelectRewriter(
                root, session.getPermissions(), getSourceInfo());
        try {

            // Process the statement...
            if (!rewriter.rewriteStatement(root)) {

                // No aliasing required...
                return select;
            }

            // Flag the unique aliases on the rewritten statement...
            CipherException2 session = new CipherException2();
            // This local named session hides the connection field for the rest of the block; it
            // builds options with FixUniqueAlias set to true.
            session.set(ExpressionParser.FixUniqueAlias, Boolean.valueOf(true));

            root.setOptions(session.build());
        }
        catch (Exception e) {
            // Any failure inside the try is rethrown as ApiException2 carrying "FuncAliasContext"
            // and the cause's message; a failure while constructing the rewriter is not wrapped.
            throw new ApiException2("FuncAliasContext", StringUtil.getMessage(e));
        }

        return root;
    }

    /*
     * Non-queries (such as SET, etc.) should be handled
     * differently than standard queries.
     */
    private ResultCursor buildSimpleResult(Query query, ExecutionContext params,
            int options) throws Exception {

        // Return the result from the delegate...
        ParsedStatement original = query.getStatement();

        // Null handling matches the three-argument execute: no delegate or a null cursor yields
        // null.
        ResultCursor result = null;
        if (delegate != null) {
            result = delegate.execute(query, params, options);
        }
        if (result == null) {
            return null;
        }

        // Wrap the result set...
        CloneableList list = new CloneableList();
        // Each result column becomes a field qualified by its catalog, schema and table, keeps its
        // name and alias, and is bound back to the column.
        for (Column col : result.getRows()) {

            NamedEntity expression = new TypedFunctionItem(
                    new TableRef(col.getCatalog(), col.getSchema(), col.getTableName()),
                    col.getColumnName(), col.getColumnAlias());

            expression.setBinding(new CipherEngine4(col));
            list.add(expression);
        }

        // The synthetic select holds only the fields taken from the result, not fields parsed from
        // the statement.
        AbstractFieldNode buffer = new SelectQuery(null);
        buffer.setFields(list);

        // The original statement must have a buffer with a field spec; only its name and alias are
        // copied into a new TableRef.
        TableRef table = original.getBuffer().getFieldSpec();
        buffer.setFieldSpec(new TableRef(table.getName(), table.getAlias()));

        // Alias resolution is always enabled here, whereas execute reads it from the
        // configuration.
        WrapperResultSet wrapper = new WrapperResultSet(result, buffer, session, true);
        return wrapper;
    }

}
