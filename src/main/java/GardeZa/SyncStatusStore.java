/*
 * Keeps one status row per synchronized query in a table named CDATA_SYNC_STATUS. create decides
 * where that table lives and builds the source and destination keys. load copies matching rows
 * into a list, which next and the getters walk through with a cursor. upsert and delete write
 * parameterized statements rendered by the default dialect. Every database call holds one static
 * lock, and it closes the context it opened unless the shared context is in use. Once the table is
 * known, its cached columns decide between two layouts: a newer one keyed by Query, Source and
 * Destination when a Source column exists, and an older one keyed by TableName.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SyncStatusStore {
    /**
     * The lock is static, so every store in the process serializes its access to the status table,
     * whichever data context each store uses.
     */
    private static final Object lock = new Object();
    private static final int MAX_STATUS_LENGTH = 4000;
    private static final String MD5_PREFIX = "MD5:";
    private static final String STATUS_TABLE = "CDATA_SYNC_STATUS";
    private static final String COL_TABLE_NAME = "TableName";
    private static final String COL_SOURCE = "Source";
    private static final String COL_DESTINATION = "Destination";
    private static final String COL_QUERY = "Query";
    private static final String COL_OTHER = "Other";
    private static final String COL_LAST_MOD_TIME = "LastModTime";
    private static final String COL_LAST_RUN_TIME = "LastRunTime";
    private static final String COL_STATUS = "Status";
    private static final String COL_INFO = "Info";
    private static final String COL_AFFECTED_ROWS = "AffectedRows";
    /**
     * Stays null until ensureTable finds or creates the table, and is reused after that. While it
     * is null, hasColumn reports false, so queries take the TableName layout.
     */
    private ColumnMetaDataList statusTable = null;
    /**
     * When this is set, every operation runs on this shared context and closeContext never closes
     * it. When it is null, providerName and connectionString are used to open a fresh context for
     * each call.
     */
    private ConnectionProperties dataContext;
    private String providerName;
    private String connectionString;
    private ValueSink errorLog;
    private List<SyncRecord> records;
    /**
     * -1 means positioned before the first record, so next must return true before any getter is
     * used.
     */
    private int cursor = -1;
    private String source;
    private String destination;

    /**
     * One status row as read by load. Fields whose column is absent stay null, or 0 for
     * affectedRows.
     */
    class SyncRecord {
        public DateValue2 lastModTime;
        public DateValue2 lastRunTime;
        public String status;
        public String info;
        public int affectedRows;
        public String source;
        public String destination;
        public String query;
        public String other;

        SyncRecord() {}
    }

    private SyncStatusStore() {}

    public static SyncStatusStore create(AbstractCsvConnection conn, ConnectionState opts) throws Exception {
        SyncStatusStore s = new SyncStatusStore();

        s.errorLog = conn.getRegistry();
        ConnectionProperties ctx = conn.createProvider(false);

        // With no separate status provider or connection configured, the connection's own provider
        // is used only when it can insert, update, delete and create tables.
        if ((StringUtil.isNullOrEmpty(opts.cacheStatusProvider)) && (StringUtil.isNullOrEmpty(opts.cacheStatusConnection))) {
            if (canWriteStatus(ctx)) {
                s.dataContext = ctx;
            } else {
                // The provider cannot hold the status table, so fall back to an embedded Derby database
                s.providerName = "org.apache.derby.jdbc.EmbeddedDriver";
                s.connectionString = buildDerbyUrl(conn);
            }
        } else if ((StringUtil.isPairSet(opts.cacheStatusProvider, opts.cacheProvider)) && (StringUtil.isPairSet(opts.cacheStatusConnection, opts.cacheConnection))) {
            // Even when isPairSet holds for both settings, a separate connection is opened from
            // the status settings if the source info demands one.
            if (ctx.getSourceInfo().requiresSeparateConnection) {
                s.providerName = opts.cacheStatusProvider;
                s.connectionString = opts.cacheStatusConnection;
            } else {
                s.dataContext = ctx;
            }
        } else {
            // Each status setting that is missing falls back independently to the matching cache
            // setting.
            if (StringUtil.isNullOrEmpty(opts.cacheStatusProvider))
                s.providerName = opts.cacheProvider;
            else {
                s.providerName = opts.cacheStatusProvider;
            }
            if (StringUtil.isNullOrEmpty(opts.cacheStatusConnection))
                s.connectionString = opts.cacheConnection;
            else {
                s.connectionString = opts.cacheStatusConnection;
            }
        }

        // The source key keeps only the registry's key properties, taken from this connection's
        // string.
        s.source = buildConnectionKey(
            CsvProviderRegistry.instance.getArray(ConnectionProperty.KeyProperties), conn.buildConnectionString(true, true), conn.getRegistry());

        // The destination key uses the key property names the provider reports in sys_sqlinfo,
        // applied to the properties it lists in sys_connection_props.
        String[] keyProps = getKeyProperties(ctx, conn.getRegistry());

        String optConnStr = opts.cacheConnection;

        s.destination = buildConnectionKey(keyProps, getConnectionProperties(ctx, conn.getRegistry()), conn.getRegistry());

        return s;
    }

    public void load(String query) throws Exception {
        // The list and cursor are reset first, so a failed or skipped load leaves an empty list
        // instead of earlier rows.
        this.records = new ArrayList();
        this.cursor = -1;

        ResultCursor rs = null;
        String tableName = toStorableKey(query);

        synchronized (lock) {
            ConnectionProperties ctx = null;
            try {
                ctx = openContext();
                // Reading never creates the table: if it is absent, load returns with no records,
                // and the finally block still closes the context.
                if (!ensureTable(ctx, false)) return;
                rs = queryRecord(ctx, tableName);

                // Columns are looked up by name because older tables lack some of them, and -1
                // marks a column that is absent.
                ColumnMetaDataList meta = new ColumnMetaDataList(rs.getRows());
                int sourceIdx = meta.indexOfColumn("Source", null);
                int destIdx = meta.indexOfColumn("Destination", null);
                int queryIdx = meta.indexOfColumn("Query", null);
                int tableNameIdx = meta.indexOfColumn("TableName", null);
                int lastModTimeIdx = meta.indexOfColumn("LastModTime", null);
                int lastRunTimeIdx = meta.indexOfColumn("LastRunTime", null);
                int infoIdx = meta.indexOfColumn("Info", null);
                int statusIdx = meta.indexOfColumn("Status", null);
                int affectedIdx = meta.indexOfColumn("AffectedRows", null);
                int otherIdx = meta.indexOfColumn("Other", null);

                while (rs.isOpen()) {
                    SyncRecord record = new SyncRecord();
                    if (lastModTimeIdx > -1) {
                        // The type codes match the CREATE statement in ensureTable: 93 is
                        // TIMESTAMP, 4 is INTEGER and 12 is VARCHAR.
                        Object time = rs.getValueAt(lastModTimeIdx, 93);
                        if (time != null) record.lastModTime = ((DateValue2) time);
                    }
                    if (lastRunTimeIdx > -1) {
                        Object time = rs.getValueAt(lastRunTimeIdx, 93);
                        if (time != null) record.lastRunTime = ((DateValue2) time);
                    }
                    if (affectedIdx > -1) {
                        Object rows = rs.getValueAt(affectedIdx, 4);
                        if (rows != null) record.affectedRows = ((Integer) rows).intValue();
                    }
                    if (infoIdx > -1) {
                        record.info = ((String) rs.getValueAt(infoIdx, 12));
                    }
                    if (statusIdx > -1) {
                        record.status = ((String) rs.getValueAt(statusIdx, 12));
                    }
                    if (tableNameIdx > -1) {
                        // Older status tables only keep the table name of a replicated query
                        String table = (String) rs.getValueAt(tableNameIdx, 12);
                        // For example a TableName of Orders becomes the query "REPLICATE
                        // [Orders]", while source, destination and other stay null.
                        record.query = StringUtil.format("REPLICATE [{0}]", new String[] { table });
                    } else {
                        if (queryIdx > -1) {
                            record.query = ((String) rs.getValueAt(queryIdx, 12));
                        }
                        if (sourceIdx > -1) {
                            record.source = ((String) rs.getValueAt(sourceIdx, 12));
                        }
                        if (destIdx > -1) {
                            record.destination = ((String) rs.getValueAt(destIdx, 12));
                        }
                        if (otherIdx > -1) {
                            record.other = ((String) rs.getValueAt(otherIdx, 12));
                        }
                    }

                    this.records.add(record);
                }
            } catch (Exception ex) {
                // Load failures are only logged, not rethrown, unlike in upsert and delete.
                if (this.errorLog != null) {
                    this.errorLog.addList(2, "", "Loading Sync status DataContext for '{0}' query has failed. Error:{1}", new String[] { query, StringUtil.getMessage(ex) });
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ex) {}
                }
                closeContext(ctx);
            }
            return;
        }
    }

    /**
     * Advances one step per call. With two records, successive calls return true, true, then
     * false.
     */
    public boolean next() {
        if (this.records == null) return false;
        if (this.cursor + 1 < this.records.size()) {
            this.cursor += 1;
            return true;
        }
        return false;
    }

    public DateValue2 getLastModTime() throws Exception {
        // records.get(-1) throws IndexOutOfBoundsException if next has not yet returned true.
        // Before any load, records is null and this throws NullPointerException.
        return this.records.get(this.cursor).lastModTime;
    }

    public DateValue2 getLastRunTime() throws Exception {
        return this.records.get(this.cursor).lastRunTime;
    }

    public String getStatus() throws Exception {
        return this.records.get(this.cursor).status;
    }

    public String getInfo() throws Exception {
        return this.records.get(this.cursor).info;
    }

    public int getAffectedRows() throws Exception {
        return this.records.get(this.cursor).affectedRows;
    }

    public String getQuery() throws Exception {
        return this.records.get(this.cursor).query;
    }

    public String getSource() throws Exception {
        return this.records.get(this.cursor).source;
    }

    public String getDestination() throws Exception {
        return this.records.get(this.cursor).destination;
    }

    public String getOther() throws Exception {
        return this.records.get(this.cursor).other;
    }

    /**
     * Creates the table if it is missing, then updates the row when hasRecord finds one and
     * inserts a row otherwise. info must not be null, because its length is read.
     */
    public void upsert(String query, DateValue2 lastModTime, DateValue2 lastRunTime, String status, String info, int affectedRows, String other) throws Exception {
        synchronized (lock) {
            ConnectionProperties ctx = null;

            String tableName = toStorableKey(query);
            try {
                ctx = openContext();

                ensureTable(ctx, true);

                CloneableList commandFields = new CloneableList();
                ExecutionContext params = new ExecutionContext();
                Object cmd = null;
                BaseExpression filter = null;

                // If the existence check fails for any reason, hasRecord reports false and this
                // falls through to an insert.
                if (hasRecord(ctx, tableName)) {
                    cmd = new UpdateQuery(null);
                    ((UpdateQuery) cmd).setFieldSpec(new TableRef("CDATA_SYNC_STATUS"));

                    // A null lastModTime leaves the stored value unchanged on update.
                    if (lastModTime != null) {
                        addParam(commandFields, params, "LastModTime", 93, lastModTime);
                    }
                    addParam(commandFields, params, "LastRunTime", 93, lastRunTime);
                    addParam(commandFields, params, "Status", 12, status);
                    // Info is cut to 4000 characters to fit its VARCHAR(4000) column.
                    if (info.length() > 4000) info = info.substring(0, 4000);
                    addParam(commandFields, params, "Info", 12, info);

                    // In the newer layout the key columns are not rewritten. They select the row
                    // in the WHERE clause, with Source and Destination added only when a separate
                    // status store is in use.
                    if (hasColumn("Source")) {
                        addParam(commandFields, params, "AffectedRows", 4, Integer.valueOf(affectedRows));
                        addParam(commandFields, params, "Other", 12, other);

                        filter = addCondition(filter, params, "Query", 12, tableName);

                        // These conditions must match the ones queryRecord used in hasRecord, or
                        // the update could miss the row that was found.
                        if (this.dataContext == null) {
                            if (!StringUtil.isNullOrEmpty(this.source))
                                filter = addCondition(filter, params, "Source", 12, this.source);
                            if (!StringUtil.isNullOrEmpty(this.destination))
                                filter = addCondition(filter, params, "Destination", 12, this.destination);
                        }
                    } else {
                        String table = null;
                        // An MD5 key cannot be parsed as SQL, so it is stored as it is. Any other
                        // key is reduced to the display name of its parsed statement, or kept
                        // whole when it does not parse.
                        if ((tableName != null) && (tableName.startsWith("MD5:"))) {
                            table = tableName;
                        } else {
                            AbstractFieldNode statement = SqlText.parse(tableName).getBuffer();
                            table = statement == null ? tableName : statement.getDisplayName();
                        }

                        // Older tables may lack AffectedRows, so the value is written only when
                        // that column exists.
                        if (hasColumn("AffectedRows")) {
                            addParam(commandFields, params, "AffectedRows", 4, Integer.valueOf(affectedRows));
                        }

                        filter = addCondition(filter, params, "TableName", 12, table);
                    }
                } else {
                    cmd = new InsertCommand(null);
                    ((InsertCommand) cmd).setFieldSpec(new TableRef("CDATA_SYNC_STATUS"));

                    if (lastModTime != null) {
                        addParam(commandFields, params, "LastModTime", 93, lastModTime);
                    }
                    addParam(commandFields, params, "LastRunTime", 93, lastRunTime);
                    addParam(commandFields, params, "Status", 12, status);
                    if (info.length() > 4000) info = info.substring(0, 4000);
                    addParam(commandFields, params, "Info", 12, info);

                    // An inserted row records the keys of this store, so later lookups in the
                    // newer layout can filter on them.
                    if (hasColumn("Source")) {
                        addParam(commandFields, params, "Source", 12, this.source);
                        addParam(commandFields, params, "Destination", 12, this.destination);
                        addParam(commandFields, params, "Query", 12, tableName);
                        addParam(commandFields, params, "AffectedRows", 4, Integer.valueOf(affectedRows));
                        addParam(commandFields, params, "Other", 12, other);
                    } else {
                        String table = null;
                        if ((tableName != null) && (tableName.startsWith("MD5:"))) {
                            table = tableName;
                        } else {
                            AbstractFieldNode statement = SqlText.parse(tableName).getBuffer();
                            table = statement == null ? tableName : statement.getDisplayName();
                        }

                        addParam(commandFields, params, "TableName", 12, table);

                        if (hasColumn("AffectedRows")) {
                            addParam(commandFields, params, "AffectedRows", 4, Integer.valueOf(affectedRows));
                        }
                    }
                }

                ((AbstractFieldNode) cmd).setFields(commandFields);
                ((AbstractFieldNode) cmd).setFilter(filter);

                // The dialect renders the statement built above into SQL whose @p_ and @cp_
                // placeholders are bound from params.
                DialectFactory d = DialectFactory.getDefault();
                d.setStatement((AbstractFieldNode) cmd);

                ResultCursor rs = null;
                try {
                    rs = ctx.execute(new Query(SqlText.parse(d.getSql()), 1), params, 0);
                } finally {
                    if (rs != null)
                        rs.close();
                }
            } catch (Exception e) {
                if (this.errorLog != null) {
                    this.errorLog.addList(2, "", "Upserting Sync status DataContext for '{0}' query has failed. Error:{1}", new String[] { query, StringUtil.getMessage(e) });
                }

                // The failure is logged and then rethrown, so callers see write errors.
                throw e;
            } finally {
                closeContext(ctx);
            }
        }
    }

    public void delete(String query) throws Exception {
        synchronized (lock) {
            ConnectionProperties ctx = null;
            ResultCursor rs = null;

            // The key is hashed the same way as in upsert, so a long query deletes the row that
            // upsert stored.
            String commandKey = toStorableKey(query);
            try {
                ctx = openContext();

                // An empty key deletes nothing. The context opened above is still closed in the
                // finally block.
                if (StringUtil.isNullOrEmpty(commandKey)) {
                    return;
                }
                // The table is not created here, so when it is absent the method returns without
                // an error.
                if (ensureTable(ctx, false)) {
                    ExecutionContext params = new ExecutionContext();

                    DeleteStatement cmd = new DeleteStatement(null);
                    BaseExpression filter = null;
                    cmd.setFieldSpec(new TableRef("CDATA_SYNC_STATUS"));

                    // The filter is built as in queryRecord, and the same rows are removed that
                    // load would read.
                    if (hasColumn("Source")) {
                        filter = addCondition(filter, params, "Query", 12, commandKey);

                        if (this.dataContext == null) {
                            if (!StringUtil.isNullOrEmpty(this.source))
                                filter = addCondition(filter, params, "Source", 12, this.source);
                            if (!StringUtil.isNullOrEmpty(this.destination))
                                filter = addCondition(filter, params, "Destination", 12, this.destination);
                        }
                    } else {
                        AbstractFieldNode statement = null;
                        String toDelete = null;
                        if ((commandKey != null) && (commandKey.startsWith("MD5:"))) {
                            toDelete = commandKey;
                        } else {
                            statement = SqlText.parse(commandKey).getBuffer();
                            toDelete = statement == null ? commandKey : statement.getDisplayName();
                        }

                        filter = addCondition(filter, params, "TableName", 12, toDelete);
                    }

                    cmd.setFilter(filter);

                    DialectFactory d = DialectFactory.getDefault();
                    d.setStatement(cmd);

                    rs = ctx.execute(new Query(SqlText.parse(d.getSql()), 1), params, 0);
                }
            } catch (Exception e) {
                if (this.errorLog != null) {
                    this.errorLog.addList(2, "", "Deleting Sync status DataContext for '{0}' query has failed. Error:{1}", new String[] { query, StringUtil.getMessage(e) });
                }

                throw e;
            } finally {
                if (rs != null) {
                    rs.close();
                }
                closeContext(ctx);
            }
        }
    }

    private ConnectionProperties openContext() throws Exception {
        // Without a shared context, every call builds a new driver from the provider name and
        // connection string and opens it, and closeContext later closes it.
        if (this.dataContext == null) {
            Hashtable props = new Hashtable();
            props.put("providername", this.providerName);
            props.put("connectionstring", this.connectionString);

            DriverCache registry = new DriverCache(this.errorLog);
            ConnectionProperties ctx = registry.createDriver(this.providerName, props);
            ctx.open();
            return ctx;
        }
        return this.dataContext;
    }

    private void closeContext(ConnectionProperties ctx) {
        // The shared data context stays open; only contexts opened here are closed
        if ((this.dataContext != ctx) &&
            (ctx != null))
            try {
                ctx.close();
            } catch (Exception e) {
                if (this.errorLog != null)
                    this.errorLog.addList(2, "", "Closing Sync status DataContext has failed. Error: {0}", new String[] { StringUtil.getMessage(e) });
            }
    }

    private boolean ensureTable(ConnectionProperties ctx, boolean create)
        throws Exception {
        // The result is cached: once statusTable is set, this returns true without touching the
        // database again.
        if (this.statusTable == null) {
            ResultCursor rs = null;
            // WHERE 0=1 returns column metadata but no rows. Any error from this probe is treated
            // as a missing table.
            String commandText = "SELECT * FROM [" + "CDATA_SYNC_STATUS" + "] WHERE 0=1";
            boolean tableFound = false;
            try {
                rs = ctx.execute(new Query(SqlText.parse(commandText), 1), null, 0);

                tableFound = true;

                this.statusTable = new ColumnMetaDataList(rs.getRows());
            } catch (Exception ex) {
            } finally {
                try {
                    if (rs != null)
                        rs.close();
                } catch (Exception ex) {
                }
            }
            // When create is false and the table is missing, statusTable stays null, so the next
            // call probes again.
            if ((create) && (!tableFound)) {
                commandText = "CREATE TABLE [" + "CDATA_SYNC_STATUS" + "] (" +
                    "[" + "Source" + "] VARCHAR(" + "4000" + "), " +
                    "[" + "Destination" + "] VARCHAR(" + "4000" + "), " +
                    "[" + "Query" + "] VARCHAR(" + "4000" + "), " +
                    "[" + "LastModTime" + "] TIMESTAMP," +
                    "[" + "LastRunTime" + "] TIMESTAMP, " +
                    "[" + "Status" + "] VARCHAR(" + 1 + "), " +
                    "[" + "Info" + "] VARCHAR(" + "4000" + "), " +
                    "[" + "AffectedRows" + "] INTEGER," +
                    "[" + "Other" + "] VARCHAR(" + "4000" + "))";
                try {
                    rs = ctx.execute(new Query(SqlText.parse(commandText), 1), null, 0);

                    tableFound = true;

                    // The column list is built in memory to mirror the CREATE statement, so the
                    // table is not probed a second time.
                    this.statusTable = new ColumnMetaDataList();
                    this.statusTable.add(new Column("Source", 12, 4000));
                    this.statusTable.add(new Column("Destination", 12, 4000));
                    this.statusTable.add(new Column("Query", 12, 4000));
                    this.statusTable.add(new Column("LastModTime", 93, 19));
                    this.statusTable.add(new Column("LastRunTime", 93, 19));
                    this.statusTable.add(new Column("Status", 12, 1));
                    this.statusTable.add(new Column("Info", 12, 4000));
                    this.statusTable.add(new Column("AffectedRows", 4, 10));
                    this.statusTable.add(new Column("Other", 12, 4000));
                } catch (Exception ex) {
                    if (this.errorLog != null) {
                        this.errorLog.addList(2, "", "Creating CDATA_STATUS_TABLE is failed. Error:{0}", new String[] {
                            StringUtil.getMessage(ex) });
                    }

                    // A failed create is logged and then rethrown, so upsert fails instead of
                    // writing to a missing table.
                    throw ex;
                }
            }
            return tableFound;
        }
        return true;
    }

    private boolean hasRecord(ConnectionProperties ctx, String query)
        throws Exception {
        ResultCursor rs = null;
        try {
            // An empty key never matches a row. Every other failure also yields false.
            if (StringUtil.isNullOrEmpty(query)) {
                return false;
            }
            rs = queryRecord(ctx, query);

            // An open cursor is taken to mean a matching row exists.
            return rs.isOpen();
        } catch (Exception ex) {
            return false;
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    private ResultCursor queryRecord(ConnectionProperties ctx, String query) throws Exception {
        StringBuilder commandText = new StringBuilder();
        AbstractFieldNode cmd = null;
        ExecutionContext params = new ExecutionContext();
        CloneableList commandFields = new CloneableList();
        commandFields.add(new StarColumn());

        SelectQuery selectCmd = new SelectQuery(null);
        BaseExpression filter = null;
        selectCmd.setFieldSpec(new TableRef("CDATA_SYNC_STATUS"));
        selectCmd.setFields(commandFields);

        // In the newer layout an empty query adds no Query condition, so the select matches on
        // Source and Destination only, or on all rows when there is no separate store.
        if (hasColumn("Source")) {
            if (!StringUtil.isNullOrEmpty(query)) {
                filter = addCondition(filter, params, "Query", 12, query);
            }

            if (this.dataContext == null) {
                if (!StringUtil.isNullOrEmpty(this.source))
                    filter = addCondition(filter, params, "Source", 12, this.source);
                if (!StringUtil.isNullOrEmpty(this.destination))
                    filter = addCondition(filter, params, "Destination", 12, this.destination);
            }
        } else if (!StringUtil.isNullOrEmpty(query)) {
            String table = null;
            if (query.startsWith("MD5:")) {
                table = query;
            } else {
                AbstractFieldNode statement = SqlText.parse(query).getBuffer();
                table = statement == null ? query : statement.getDisplayName();
            }
            filter = addCondition(filter, params, "TableName", 12, table);
        }

        selectCmd.setFilter(filter);

        DialectFactory d = DialectFactory.getDefault();
        d.setStatement(selectCmd);

        return ctx.execute(new Query(SqlText.parse(d.getSql()), 1), params, 0);
    }

    private boolean hasColumn(String columnName) {
        // This stays false until ensureTable has run successfully, so calls made earlier use the
        // older TableName layout.
        return (this.statusTable != null) && (this.statusTable.hasColumn(columnName));
    }

    private static String[] getKeyProperties(ConnectionProperties ctx, ValueSink errorLog) {
        ResultCursor rs = null;
        String keyProperties = null;
        try {
            // Column 1 is Value, which holds a comma-separated list of property names.
            rs = ctx.execute(new Query(SqlText.parse("SELECT Name, Value FROM sys_sqlinfo WHERE Name = 'KEY_PROPERTIES'"), 1), new ExecutionContext(), 0);

            if (rs.isOpen()) {
                keyProperties = (String) rs.getObject(1);
            }
        } catch (Exception ex) {
            if (errorLog != null) {
                errorLog.addList(2, "", "Executing \"SELECT * FROM sys_sqlinfo WHERE Name = 'KEY_PROPERTIES'\" query is failed. Error: {0}", new String[] {
                    StringUtil.getMessage(ex) });
            }
            // A failed query yields an empty array, which makes buildConnectionKey return null.
            return new String[0];
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }
        // An empty or missing setting becomes "", which splits into an empty list.
        String[] properties = StringUtil.split(StringUtil.nullToEmpty(keyProperties), true, ",");

        if ((properties == null) || (properties.length == 0)) {
            return new String[0];
        }
        return properties;
    }

    private static String getConnectionProperties(ConnectionProperties ctx, ValueSink errorLog)
        throws Exception {
        ResultCursor rs = null;
        ParamWriter props = new ParamWriter();
        try {
            rs = ctx.execute(new Query(SqlText.parse("SELECT PropertyName, Value FROM sys_connection_props"), 1), new ExecutionContext(), 0);

            // Rows with an empty property name are skipped. If a row fails partway through, the
            // properties gathered so far are still built into the result.
            while (rs.isOpen()) {
                String propertyName = (String) rs.getObject(0);
                String propertyValue = (String) rs.getObject(1);
                if (!StringUtil.isNullOrEmpty(propertyName))
                    props.add(propertyName, propertyValue);
            }
        } catch (Exception ex) {
            if (errorLog != null) {
                errorLog.addList(2, "", "Executing \"SELECT PropertyName, Value FROM sys_connection_props\" query is failed. Error: {0}", new String[] {
                    StringUtil.getMessage(ex) });
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }
        return props.build();
    }

    private static String buildConnectionKey(String[] keyProperties, String connectionString, ValueSink errorLog) {
        // A null key means no key properties are known, and with a null key upsert and delete add
        // no Source or Destination condition.
        if ((keyProperties == null) || (keyProperties.length == 0)) {
            return null;
        }
        Hashtable propertyValues = new Hashtable();
        try {
            // Only properties that have a value are kept. If parsing fails, it is logged at level
            // 5 and the method returns null.
            ScriptParser parser = new ScriptParser(connectionString);

            MfRecord pv = parser.next();
            while (pv != null) {
                if (pv.value != null) {
                    propertyValues.put(pv.name, pv.value);
                }
                pv = parser.next();
            }
        } catch (Exception ex) {
            if (errorLog != null) {
                errorLog.addList(5, "Build Connection Key", "Parsing \"{0}\" connection string is failed. Error: {1}", new String[] { connectionString, StringUtil.getMessage(ex) });
            }

            return null;
        }

        String[] keys = StringUtil.trimAll(keyProperties);
        ParamWriter key = new ParamWriter();
        for (String keyName : keys) {
            // Key names are trimmed and lowercased before lookup, so "User, Server" looks up
            // "user" and then "server".
            keyName = keyName.toLowerCase();

            if (propertyValues.containsKey(keyName)) {
                key.add(keyName, (String) propertyValues.get(keyName));
            }
        }

        String strKey = key.build();

        // Keys too long for the status columns are replaced by their hash code
        if (strKey.length() > 4000) {
            // hashCode can be negative, so a key might become a string such as "-123456".
            return strKey.hashCode() + "";
        }
        return strKey;
    }

    private static String buildDerbyUrl(AbstractCsvConnection conn) throws ApiException2 {
        String path = conn.getCacheOptions().cacheLocation;
        // For example a cache location of C:/cache gives "jdbc:derby:C:/cache;create=true". The
        // create=true attribute makes Derby create the database when it does not exist.
        return "jdbc:derby:" + path +
            ";create=true";
    }

    private static boolean canWriteStatus(ConnectionProperties ctx) {
        ConfigSource2 info = ctx.getSourceInfo();

        String value = StringUtil.normalize(info.dmlCapabilities);
        // A source that reports no capabilities is assumed able to do everything. Otherwise it
        // must list INSERT, UPDATE and DELETE, and also CREATE.
        boolean canWrite = (value == null) || ((value.contains("INSERT")) && (value.contains("UPDATE")) && (value.contains("DELETE")));

        value = StringUtil.normalize(info.ddlCapabilities);
        boolean canCreate = (value == null) || (value.contains("CREATE"));

        return (canWrite) && (canCreate);
    }

    private static boolean canCreateStatusTable(ConnectionProperties ctx) {
        ConfigSource2 info = ctx.getSourceInfo();

        String value = StringUtil.normalize(info.ddlCapabilities);
        // As above, null means capable. Otherwise both CREATE and ALTER must be listed.
        return (value == null) || ((value.contains("CREATE")) && (value.contains("ALTER")));
    }

    private static void addParam(CloneableList<NamedEntity> containerFields, ExecutionContext params, String fieldName, int dataType, Object value) {
        // Names come from the current parameter count, so they stay unique within one context. In
        // a newer-layout update the fields take p_0 through p_5 and the Query condition becomes
        // cp_6.
        String paramName = "p_" + params.size();

        // The field is paired with a placeholder that refers to the parameter added just below.
        TypedFunctionItem field = new TypedFunctionItem(fieldName, new CellReference("@" + paramName));

        containerFields.add(field);

        ParameterDeclaration p = new ParameterDeclaration(paramName, dataType, value);

        params.add(p);
    }

    private static BaseExpression addCondition(BaseExpression container, ExecutionContext params, String columnName, int dataType, Object value) {
        String paramName = "cp_" + params.size();
        ParameterDeclaration p = new ParameterDeclaration(paramName, dataType, value);

        params.add(p);

        // The first condition becomes the whole filter, and each later one is joined to it with
        // AND.
        if (container == null) {
            return new ComparisonExpression(new TypedFunctionItem(columnName),
                CompareOperator.EQUAL,
                new CellReference("@" + paramName));
        }

        return new LogicalExpression(container,
            LogicalOperator.And,
            new ComparisonExpression(new TypedFunctionItem(columnName),
                CompareOperator.EQUAL,
                new CellReference("@" + paramName)));
    }

    // Queries longer than the status columns are stored as an MD5 digest
    private static String toStorableKey(String query)
        throws Exception {
        // Null, empty, or up to 4000 characters returns the query unchanged. A 5000-character
        // query returns "MD5:" followed by the hex digest of its bytes.
        if ((!StringUtil.isNullOrEmpty(query)) && (query.length() > 4000)) {
            byte[] md5Value = StringUtil.md5(StringUtil.toBytes(query));
            return "MD5:" + StringUtil.toHex(md5Value);
        }
        return query;
    }
}
