/*
 * Decides how a query is answered: from a result cache, by streaming live rows into a cache table,
 * by replicating the referenced tables to a cache and rerunning an aliased copy of the query
 * there, or straight from the live cursor that subclasses supply through getSource. init fixes
 * cacheMode from the autocache and CacheQueryResult connection properties, and runQuery branches
 * on it after handling schema-only, read-only and table-less statements. buildQuery prepares the
 * statement and attaches a column resolver, and wrapForCaching hooks a session's cache callbacks
 * onto the row cursor.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;

abstract class AutoCacheQuery extends Config2 {
    public static final int MODE_UNSET = 0;
    public static final int MODE_DISABLED = 1;
    public static final int MODE_QUERY_RESULT = 2;
    public static final int MODE_AUTO = 3;
    /**
     * Stays MODE_UNSET unless init or setCacheMode changes it; runQuery treats MODE_UNSET like
     * MODE_DISABLED except that it still tries the result cache.
     */
    protected int cacheMode = MODE_UNSET;

    @Override
    public void init(AbstractCsvConnection command, SqlText statement, int options) {
        // Runs only while no mode is set, so a value given to setCacheMode before init is kept;
        // statements whose getGetDeleted is non-null also stay unset.
        if (this.cacheMode == MODE_UNSET && command.getBooleanProperty("autocache", false)) {
            if (statement.getGetDeleted() == null) {

                this.cacheMode = MODE_AUTO;

                if ((statement.getSelect() != null) && (!command.getBooleanProperty("CacheQueryResult", false))) {
                    // select queries are cached as a query result
                    this.cacheMode = MODE_QUERY_RESULT;
                }
            }
        }
        super.init(command, statement, options);
    }

    public void setCacheMode(int value) {
        this.cacheMode = value;
    }

    @Override
    protected void configure() throws Exception {
        // Only the connection is checked: a null one raises error 240 and a closed one error 201.
        if (connection == null) {
            throw SqlErrors.createException(240);
        }

        if (!connection.isOpen()) {
            throw SqlErrors.createException(201);
        }
    }

    @Override
    protected void refreshColumns() throws Exception {
        if (this.cacheMode == MODE_QUERY_RESULT) {
            // Query-result caching needs at least one ReplicationTimeCheckColumns entry; with
            // none, the message goes to onProgress and the refresh aborts before the superclass
            // runs.
            if (GlobalDefaults.current.getStringArray(ConnectionProperty.ReplicationTimeCheckColumns, new String[0]).length == 0) {
                String msg = ErrorFactory5.getMessage("Auto Cache is not supported in this provider unless you also set CacheQueryResult. This is because incremental updates are not possible.");
                this.connection.onProgress(msg, 1);
                throw new ApiException2("SelectStatement", "Auto Cache is not supported in this provider unless you also set CacheQueryResult. This is because incremental updates are not possible.");
            }
        }

        super.refreshColumns();
    }

    @Override
    protected ResultCursor runQuery() throws Exception {
        // A schema-only fetch the provider cannot run itself gets an empty row list plus the built
        // statement.
        if (QueryMode.isSchemaOnly(this.fetchSize) && !GlobalDefaults.current.getBoolean(ConnectionProperty.SupportSchemaOnlyQuery, false)) {
            SqlText statement = buildDefaultQuery();

            // only the schema information is returned
            return new QueryResultSet(new ArrayList(), statement.getBuffer(), this.connection, this);
        }

        // Read-only commands take the same empty-rows path and never reach the cache or the
        // source.
        if (this.readOnly) {
            SqlText statement = buildDefaultQuery();
            return new QueryResultSet(new ArrayList(), statement.getBuffer(), this.connection, this);
        }

        // A failed cache read is only reported through onProgress; control falls through to the
        // live paths below, so callers still get rows.
        if (this.cacheMode != MODE_DISABLED && shouldUseCache()) {
            try {
                return openFromCache();
            } catch (Exception e) {
                this.connection.onProgress(MessageFormatter.format("Cache failed: {0}", new Object[]{StringUtil.getErrorMessage(e)}), 1);
            }
        }

        // A select with an empty table name, when the provider cannot query without a table, is
        // answered with one synthetic row whose column X holds "X"; "Disable" becomes the
        // resolver's schema name here.
        if (!GlobalDefaults.current.getBoolean(ConnectionProperty.SupportNoTableQuery, false) && query2.getSelect() != null && query2.getSelect().getTableName().equals("")) {
            ArrayList list = new ArrayList();

            // make up some metadata

            ConnectionSettings4 record = MetadataRowFactory.newContext();

            record.set("X", "X");
            list.add(record);
            SqlText statement = buildQuery("Disable");

            return new WrapperResultSet(new QueryResultSet(list, statement.getBuffer(), this.connection, this), statement.getBuffer(), this.connection);
        }

        if (this.cacheMode == MODE_AUTO) {
            ResultCursor source = getSource();

            // such queries are returned without the cache wrapper
            if (query2.getBuffer() instanceof SelectQuery) {
                if (SourceUtil.isSpecialStatement((SelectQuery) query2.getSelect())) {
                    return source;
                }
            }

            return wrapForCaching(this.connection.getMetadataCache().cacheConnection, source);
        } else if (this.cacheMode == MODE_QUERY_RESULT) {
            // Replicates every table the statement reads, then runs a cloned, aliased copy of the
            // statement, leaving query2 untouched.
            CloneableList tables = FunctionUtil2.getTables(query2.getBuffer());

            // make sure the tables are cached
            prepareCacheLoad(tables);

            JsonFunctionQuery query = new JsonFunctionQuery();
            SqlText statement = (SqlText) query2.clone();
            // These options supply the alias size limit and vowel setting used for every generated
            // alias.
            ConnectionState options = ConnectionState.parse(this.connection.getConnectionString(false));

            final int size = tables.size();

            // hashtable maps a normalized "fullName[column]" key to its alias and is passed to the
            // generator on every call, so each alias is made with all earlier ones available;
            // cache collects the same column-to-alias pairs for rewriting the statement.
            Hashtable hashtable = new Hashtable();
            ColumnNameMap cache = new ColumnNameMap();

            for (int i = 0; i < size; i++) {
                TableRef tableRef = (TableRef) tables.get(i);
                ColumnMetaDataList columnMeta = TypeCodes.getColumns(this.connection, tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTable());
                int columnCount = columnMeta.getCount();

                for (int c = 0; c < columnCount; c++) {
                    Column column = columnMeta.get(c);
                    String value = ColumnAliasGenerator.generate(hashtable, tableRef, column.getName(), options.columnNameMaxSize, !options.columnNameIncludeVowels);

                    hashtable.put(StringUtil.normalizeKey(tableRef.getFullName() + "[" + column.getName() + "]"), value);
                    cache.addColumn(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTable(), column.getName());
                    cache.addAlias(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTable(), column.getName(), value);
                }
            }

            // The statement is rewritten with the aliases and filtered before the inner query is
            // initialised with it; that query then runs on a fresh provider with this command's
            // parameters.
            cache.apply(statement);

            NameMappingFilter filter = new NameMappingFilter();

            filter.setFlags(1);
            filter.apply(statement);
            query.init(this.connection, statement, 1);
            query.setConnection(this.connection.createProvider(false));
            return query.execute(this.parameters);
        }

        // Reached only for MODE_UNSET, MODE_DISABLED or any other mode value, after the cache was
        // skipped or failed.
        return getSource();
    }

    @Override
    public void applyNormalization(SqlText statement) {
        super.applyNormalization(statement);
    }

    /**
     * Runs a replicate statement limited to the given tables to completion, so cached copies exist
     * before the aliased query reads them; CacheTolerance defaults to 600, and the cache
     * connection and driver come from the metadata cache only when left empty.
     */
    private void prepareCacheLoad(CloneableList<TableRef> tables) throws Exception {
        ReplicateStatement visitor = new ReplicateStatement(null);

        visitor.setIncludeTables(tables);

        ReplicateCommand replicate = new ReplicateCommand();

        replicate.init(this.connection, new SqlText(visitor), 1);
        replicate.cacheTolerance = this.connection.getIntProperty("CacheTolerance", 600);
        if (StringUtil.isNullOrEmpty(replicate.config2.cacheConnection)) replicate.config2.cacheConnection = this.connection.getMetadataCache().getCacheConnection();
        if (StringUtil.isNullOrEmpty(replicate.config2.cacheProvider)) replicate.config2.cacheProvider = this.connection.getMetadataCache().getCacheDriver();

        replicate.execute(new ExecutionContext());
    }

    /**
     * Returns source untouched unless there is a session, a select and a non-empty table name;
     * otherwise it creates a suffixed cache table shaped like the rewritten query and returns a
     * cursor that passes rows and a final success flag to the session.
     */
    protected ResultCursor wrapForCaching(Session session, ResultCursor source) throws Exception {
        if ((session != null) && (query2.getSelect() != null)) {
            if (!StringUtil.isNullOrEmpty(query2.getSelect().getTableName())) {
                String name = NameNormalizer.addCacheSuffix(query2.getSelect().getTableName());
                SelectQuery selectQuery = new SelectQuery(null);

                selectQuery.setFields((CloneableList) QueryOptimizer.rewriteQuery(query2, this).getSelect().getFieldList().clone());
                selectQuery.setFieldSpec(new TableRef(name));

                SqlText statement = new SqlText(null, selectQuery, DialectKind.SELECT);
                Column[] columns = source.getRows();

                // Field i is bound to source column i, so the field list must be at least as long
                // as the column array.
                for (int i = 0; i < columns.length; i++) {
                    statement.getSelect().getFieldList().get(i).bind(new CipherEngine4(columns[i]));
                }

                // dropExisting drives both table dropping and includeKeys, while alterSchema
                // drives includeIndexes.
                boolean dropExisting = session.getOptions().dropExisting;
                boolean includeKeys = session.getOptions().dropExisting;
                boolean includeIndexes = session.getOptions().alterSchema;

                if (dropExisting) {
                    session.dropTable(new TableRef(name));
                }

                session.cache(new TableRef(name), statement.getBuffer(), columns, includeIndexes, includeKeys);

                try {
                    // If building the caching cursor throws, the session is finished with false
                    // and the plain source is returned, so the query still completes.
                    return new CachingResultCursor(source, new ThrowingConsumer() {
                        @Override
                        public void accept(Object x0) throws Exception {
                            session.cacheRows((ResultCursor) x0);
                        }
                    }, new ThrowingConsumer() {
                        @Override
                        public void accept(Object x0) throws Exception {
                            session.finish(((Boolean) x0).booleanValue());
                        }
                    });
                } catch (Exception e) {
                    // Fall back to no cache.
                    session.finish(false);
                    return source;
                }
            }
        }

        return source;
    }

    /**
     * runQuery calls this only after shouldUseCache has confirmed queryCache is non-null.
     */
    protected ResultCursor openFromCache() throws Exception {
        CacheManager cache = this.connection.getMetadataCache();

        return cache.queryCache.get(this);
    }

    protected SqlText buildDefaultQuery() throws Exception {
        return buildQuery(null);
    }

    /**
     * Swaps in a rewritten copy when the select is empty and, if the first field has no binding,
     * attaches a resolver built from columnSpec or an empty TableRef, with name as the schema
     * name; buildDefaultQuery passes null.
     */
    protected SqlText buildQuery(String name) throws Exception {
        // Prepares the statement before the query is inspected.
        prepare();
        SqlText result = query2;
        // Taken from query2 even when result is replaced, so the binding check sees the original
        // field list.
        CloneableList columns = query2.getBuffer().getFieldList();

        if ((query2.getSelect() != null) && (query2.getSelect().isEmptyQuery())) {
            result = QueryOptimizer.rewriteQuery(query2, this);
        }

        if ((columns.size() > 0) && (((NamedEntity) columns.get(0)).getBinding() == null)) {
            TableRef tableRef = columnSpec;
            if (tableRef == null) {
                tableRef = new TableRef("");
            }

            // this is needed to determine the column types
            if ((tableRef != null) && (tableRef.getTable() != null)) {
                TableResolver2 tableResolver = new TableResolver2(this.connection);

                tableResolver.setSchemaName(name);
                tableResolver.loadFromQuery(query2.getBuffer(), this.columnMetadata);
                MetadataColumnResolver resolver = new MetadataColumnResolver(this.connection, tableResolver, tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTable(), this.columnMetadata);

                result.getBuffer().setResolver(resolver);
            }
        }

        return result;
    }

    protected abstract ResultCursor getSource() throws Exception;

    protected boolean shouldUseCache() {
        boolean offline = this.connection.getBooleanProperty("offline", false);

        // Cache use also requires a cache provider, online mode, a non schema-only fetch and a
        // select with no joins; a statement without a select does not use the cache.
        return (this.connection.getMetadataCache().queryCache != null) && (!offline) && (!QueryMode.isSchemaOnly(this.fetchSize)) && (this.query2.getSelect() != null) && (this.query2.getSelect().getJoinClauses().size() <= 0);
    }
}
