/*
 * Base for a CSV data connection that keeps its settings as string properties, opens through a
 * fixed initialization sequence and answers metadata queries for catalogs, schemas, tables, views,
 * columns, indexes, procedures and parameters. Each metadata query first consults the CacheManager
 * in metadataCache. On a miss it asks the provider from getProvider, then reshapes the results by
 * ReturnCatalog, ReturnSchema and UpperCaseIdentifiers and stores them back. The property table,
 * provider, cache and logger are shared by all these methods: putProperty marks the cache not
 * ready, and close ends in releaseResources, which empties the properties and drops the provider.
 * The class also resolves file locations, builds the connection string, and gathers column
 * definitions for the tables and subqueries of a parsed query tree.
 */
package GardeZa;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class AbstractCsvConnection implements RemoteFileService, MetadataSource {
    /**
     * Shared monitor for every instance. It guards nextConnectionNumber and serializes getIndexes
     * and getProcedureParameters across all connections, so a slow index query on one connection
     * delays parameter queries on the others.
     */
    public static final Object lock = new Object();
    /**
     * Counter behind nextConnectionId, read and incremented only under lock, so connections get
     * the ids "1", "2", "3" and so on in creation order.
     */
    private static long nextConnectionNumber = 1L;
    /**
     * Last fallback catalog name, used by getHost only while the connection is closed and neither
     * the catalog property nor the DefaultCatalog capability gives a name.
     */
    public static final String DEFAULT_CATALOG = "ExampleCo";
    /**
     * The key buildConnectionString skips; it checks the same text as a literal rather than
     * through this constant.
     */
    public static final String CONNECTION_OBJECT_KEY = "connectionobject";
    /**
     * Marker for a value not yet set; loggingLevel and queryTimeout start at it.
     */
    public static final int UNSET_VALUE = -1;
    /**
     * Each FLAG_BIT_n constant equals 1 shifted left by n, so 16 is 1 << 4, 4096 is 1 << 12 and
     * 16777216 is 1 << 24.
     */
    public static final int FLAG_BIT_4 = 16;
    public static final int FLAG_BIT_8 = 256;
    public static final int FLAG_BIT_12 = 4096;
    public static final int FLAG_BIT_16 = 65536;
    public static final int FLAG_BIT_20 = 1048576;
    public static final int FLAG_BIT_24 = 16777216;
    public static final String DEFAULT_TIMEOUT = "600";

    public int loggingLevel = UNSET_VALUE;
    private ConnectionProperties provider;
    private CacheManager metadataCache;
    /**
     * Property table keyed by normalized names (putProperty also strips whitespace). Values are
     * usually strings, and getProperty hides any that are not. releaseResources replaces it with
     * an empty table, so a closed connection loses its connection string.
     */
    private Hashtable<String, Object> properties = new Hashtable<>();
    private EditionSettings settings = new EditionSettings();
    /**
     * Created once per object; initLogging uses it to build the SINKEVENT path when logs go only
     * to an event sink.
     */
    private String instanceId = UniqueIdGenerator.next();
    /**
     * Logger written by onProgress. initLogging or setEventLogger sets it, and close closes it
     * when it is a TraceLogger and then clears it.
     */
    private ValueSink eventLogger;
    /**
     * Assigned from nextConnectionId in the constructor. It is returned for the computed
     * "_userconnection" property and stamped on every log line written by onProgress.
     */
    private String connectionIdentifier = null;
    private Transaction transaction;
    private BulkRowsManager metadataHelper;
    private DriverCache manager;
    private ValueStreamListener listener;
    /**
     * True only from the end of initialize until releaseResources. While false, getHost and
     * getUser fall back to default names, and setProperty accepts any name.
     */
    private boolean connected = false;
    /**
     * When set, initLogging routes log output to this listener, even when no Logfile is
     * configured.
     */
    private ConnectionListener eventSink = null;
    /**
     * Receives plain log messages from onProgress whose level is at or below the Verbosity
     * setting.
     */
    private MessageSink traceSink = null;
    private ConfigSource2 config;
    /**
     * Both null-handling modes start at these defaults, and applyValueModes replaces them during
     * open when emptyvaluemode or nullvaluemode is set.
     */
    NullHandlingMode emptyValueMode = NullHandlingMode.EMPTY_MODE;
    NullHandlingMode nullValueMode = NullHandlingMode.NULL_MODE;
    /**
     * Function registry returned by both getFunctionCatalog and getPermissions. configureFunctions
     * sets whether user functions may run, based on allowcustomfunctions.
     */
    private FunctionRegistry2 customFunctions = new FunctionRegistry2();
    /**
     * Both formatters are built lazily on first use and cleared by releaseResources. The primary
     * one uses the current locale, the secondary one the culture locale.
     */
    private DataTypeConverter secondaryFormatter;
    private DataTypeConverter primaryFormatter;
    private boolean debugEnabled = false;
    /**
     * Statement registered through setActiveStatement; close shuts it down first, through
     * closeStatement.
     */
    private AbstractResultSet3 activeStatement = null;
    private int queryTimeout = UNSET_VALUE;

    /**
     * Creates a connection with no edition, so open adds no edition text to its messages.
     */
    public AbstractCsvConnection() {
        this(null);
    }

    /**
     * Each instance takes the next connection number. It gets its own CacheManager bound to this
     * connection and stores the edition in settings, where open reads it back for its log
     * messages.
     */
    public AbstractCsvConnection(String edition) {
        this.connectionIdentifier = nextConnectionId();
        this.metadataCache = new CacheManager(this);
        this.settings.setEdition(edition);
    }

    /**
     * Resolves the catalog name. It reads the property named by the CatalogProperty capability, or
     * "catalog" when the capability is empty, and applies upper case when UpperCaseIdentifiers is
     * true. For example, a closed connection with no catalog property and no DefaultCatalog
     * capability yields DEFAULT_CATALOG, upper-cased if UpperCaseIdentifiers is set.
     */
    @Override
    public String getHost() {
        String name = null;

        String catalogProp = CsvProviderRegistry.capabilities.getString(ConnectionProperty.CatalogProperty);

        if (StringUtil.isNullOrEmpty(catalogProp)) {
            name = getProperty("catalog");
        } else {
            name = getProperty(catalogProp);
        }

        // Defaults apply only before the connection is open. Once open, loadCatalogAndSchema has
        // normally stored a catalog, and an unset one becomes "" below.
        if (!connected && name == null) {
            String defaultName = CsvProviderRegistry.capabilities.getString(ConnectionProperty.DefaultCatalog);

            if (!StringUtil.isNullOrEmpty(defaultName)) {
                name = defaultName;
            } else {

                name = DEFAULT_CATALOG;
            }
        }

        // Guarantees a non-null result, so callers and createTableName can use the name without a
        // null check.
        if (StringUtil.isNullOrEmpty(name)) {
            name = "";
        }

        if (isUpperCaseIdentifiers()) {
            name = name.toUpperCase();
        }

        return name;
    }

    public String getCatalog() { return getHost(); }

    public String getDefaultCatalog() { return getHost(); }

    /**
     * Resolves the schema name. It tries getSchemaName first, which is "" unless
     * AllowMultipleSchemas is on, and then the property named by the SchemaProperty capability or
     * "schema". Unlike getHost, an open connection with no schema set returns null here.
     */
    @Override
    public String getUser() {
        String name = getSchemaName();

        // An empty value from getSchemaName counts as missing, so the property lookup below still
        // runs.
        if (name == null || name.length() <= 0) {
            String schemaProp = CsvProviderRegistry.capabilities.getString(ConnectionProperty.SchemaProperty);

            if (StringUtil.isNullOrEmpty(schemaProp)) {
                name = getProperty("schema");
            } else {
                name = getProperty(schemaProp);
            }
        }

        // "CSV" is the schema name a closed connection reports. getLocationWithSchema treats this
        // same name as adding no subfolder.
        if (!connected && name == null) {
            name = "CSV";
        }

        if (isUpperCaseIdentifiers() && name != null) {
            name = name.toUpperCase();
        }

        return name;
    }

    public String getSchema() { return getUser(); }

    public String getDefaultSchema() { return getUser(); }

    public boolean isOpen() {
        return connected;
    }

    /**
     * Opens the connection unless it is open already.
     */
    public void ensureOpen() throws ApiException2 {
        if (!isOpen()) {
            open();
        }
    }

    /**
     * Removes every property whose key starts with prefix; a null or empty prefix removes them
     * all. Keys are compared exactly as stored, that is, normalized and without whitespace.
     */
    protected void clearCache(String prefix) {
        Enumeration<String> keys = properties.keys();

        while (keys.hasMoreElements()) {
            String name = keys.nextElement();

            if (StringUtil.isNullOrEmpty(prefix) || name.startsWith(prefix)) {
                properties.remove(name);
            }
        }
    }

    /**
     * Any exception from closing is ignored, and the field is cleared either way, so a second call
     * does nothing.
     */
    protected void closeStatement() {
        if (activeStatement != null) {
            try {
                activeStatement.close();
            } catch (Exception ex) {
            }

            activeStatement = null;
        }
    }

    public void setActiveStatement(AbstractResultSet3 statement) {
        activeStatement = statement;
    }

    public void setQueryTimeout(int value) {
        queryTimeout = value;
    }

    /**
     * Runs initialize and logs the outcome with the connection string masked, because the second
     * argument of buildConnectionString is true. When ConnectOnOpen is true it also makes the
     * provider connect at once. Any initialization failure is logged at level 0 and rethrown as a
     * ConnectionException.
     */
    public void open() throws ApiException2 {
        StringBuilder message = new StringBuilder();
        String edition = settings.getEdition();

        try {
            initialize();
        } catch (Exception ex) {
            // Level 0 passes the trace sink's filter for any Verbosity of 0 or more, so failures
            // reach it even with the default Verbosity of 1.
            message.append("Failed to open CSV connection. Version: [18.0.6705.0].");

            if (!StringUtil.isNullOrEmpty(edition)) {
                message.append(" Edition: [" + edition + "].");
            }

            onProgress(message.toString(), 0);

            // Logged separately after the failure line so the masked settings in use appear next
            // to the error.
            onProgress("Connection String: " + buildConnectionString(false, true), 0);

            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }

        message.append(MessageCatalog.format("Opened {0} connection. Version: {1}.", "CSV", "18.0.6705.0"));

        if (!StringUtil.isNullOrEmpty(edition)) {
            message.append(" ").append(MessageCatalog.format("Edition: [{0}].", new Object[] { edition }));
        }

        onProgress(message.toString(), 1);
        onProgress(MessageCatalog.format("Connection String: {0}", new Object[] { buildConnectionString(false, true) }), 1);

        // Checked only after initialize, so a ConnectOnOpen value that came from runtime settings
        // or bundled settings also counts.
        if (getBooleanProperty("ConnectOnOpen", false)) {
            connectProvider();
        }
    }

    /**
     * Closes the active statement first. Then, only if the connection is open, it disconnects and
     * releases all state. A release failure is logged and rethrown, and in that case the logger is
     * left open.
     */
    public void close() throws ApiException2 {
        closeStatement();

        try {
            // A closed connection skips disconnect and release, so calling close twice is harmless
            // and only logs "Closed" again.
            if (this.connected) {
                executeDisconnect();
                releaseResources();
            }
        } catch (Exception ex) {
            onProgress("Failed to close CSV connection. " + StringUtil.errorMessage(ex), 1);
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }

        onProgress(MessageCatalog.format("Closed {0} connection.", new Object[] { "CSV" }), 1);

        // The logger is closed only after the "Closed" message, so that line still reaches the log
        // file.
        if (this.eventLogger != null) {
            if (this.eventLogger instanceof TraceLogger) {
                ((TraceLogger) this.eventLogger).close();
            }

            this.eventLogger = null;
        }
    }

    /**
     * Asks the provider to make its connection now rather than on first use. ApiException2 passes
     * through unchanged and any other exception is wrapped as a ConnectionException.
     */
    public void connectProvider() throws ApiException2 {
        ConnectionProperties provider = getProvider();

        try {
            provider.ensureConnected();
        } catch (ApiException2 ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    /**
     * Walks the provider's getInner chain and resets the first OAuthConnection found, then stops.
     * A provider is tested only while it still has an inner provider, so the last link of the
     * chain is never tested.
     */
    public void releaseProvider() throws ApiException2 {
        ConnectionProperties provider = getProvider();

        try {
            for (; provider.getInner() != null; provider = provider.getInner()) {

                if (provider instanceof OAuthConnection) {
                    ((OAuthConnection) provider).reset();
                    return;
                }
            }
        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    /**
     * Returns the catalog names. With cachemetadata on (defaulting to the CacheMetadataSchemas
     * capability), the cache is refreshed if expired and read first. On a miss, multi-catalog
     * sources ask the provider, and the others report the single name from getHost.
     */
    public String[] getCatalogs() throws Exception {
        String[] catalogs = null;

        if (getBooleanProperty("cachemetadata", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataSchemas, true))) {
            this.metadataCache.refreshIfExpired();
            catalogs = this.metadataCache.getCatalogs();
        }
        if (catalogs == null) {

            // Provider errors are logged and rethrown unchanged, so callers see the original
            // exception type.
            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false)) {
                try {

                    ConnectionProperties cnxn = getProvider();
                    catalogs = cnxn.getCatalogs();

                } catch (Exception ex) {
                    onProgress(MessageCatalog.format("Error: {0}", new Object[] { StringUtil.errorMessage(ex) }), 1);

                    throw ex;
                }

            } else {

                catalogs = new String[1];
                catalogs[0] = getHost();
            }

            // Stored even when catalog caching is off, so a later call with caching turned on
            // finds this list.
            this.metadataCache.putCatalogs(catalogs);
        }

        return catalogs;
    }

    /**
     * Returns schema descriptors for a catalog. Only sources with SupportsMultipleSchemas ask the
     * provider, using the cache when cachemetadataschema is on. Otherwise a single descriptor is
     * built from getHost and either getUser or "CSV", and nothing is cached.
     */
    public ParameterSet[] getSchemas(String catalog) throws Exception {
        ParameterSet[] schemas = null;

        if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false)) {
            try {
                ConnectionProperties provider = getProvider();

                if (getBooleanProperty("cachemetadataschema", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataSchemas, true))) {
                    this.metadataCache.refreshIfExpired();
                    schemas = this.metadataCache.getSchemas(catalog);
                }

                if (schemas == null) {
                    schemas = provider.getSchemas(catalog);

                    if (getBooleanProperty("cachemetadataschema",
                            CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataSchemas, true))) {

                        // Without a catalog the provider returns schemas of every catalog, so they
                        // are split and cached per catalog, letting later calls with a specific
                        // catalog hit the cache.
                        if (catalog == null) {
                            Hashtable<String, String> schemasByUpper = new Hashtable<>();

                            for (ParameterSet schema : schemas) {
                                String s = schema.getCatalog();

                                if (s != null) {
                                    schemasByUpper.put(s.toUpperCase(), s);
                                }
                            }

                            // Catalog names are collapsed by upper case, and the last spelling
                            // seen is kept. For example, schemas under "Sales", "SALES" and "hr"
                            // give the keys "SALES" and "HR", holding "SALES" and "hr". Each group
                            // then collects every schema whose catalog namesEqual that spelling.
                            Enumeration<String> keys = schemasByUpper.keys();

                            while (keys.hasMoreElements()) {
                                String s = schemasByUpper.get(keys.nextElement());
                                List<ParameterSet> list = new ArrayList<>();

                                for (ParameterSet schema : schemas) {
                                    String name = schema.getCatalog();

                                    if (name != null && StringUtil.namesEqual(name, s)) {
                                        list.add(schema);
                                    }

                                }

                                this.metadataCache.putSchemas(s, list.toArray(new ParameterSet[list.size()]));
                            }

                        } else {
                            this.metadataCache.putSchemas(catalog, schemas);
                        }

                    }

                }

            } catch (Exception ex) {
                onProgress(MessageCatalog.format("Error: {0}", new Object[] { StringUtil.errorMessage(ex) }), 1);

                throw ex;
            }

        } else {

            // Single-schema sources report "CSV" unless AllowMultipleSchemas lets the configured
            // schema through getUser.
            String name = null;

            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.AllowMultipleSchemas, false)) {
                name = getUser();
            } else {
                name = "CSV";
            }

            schemas = new ParameterSet[1];
            schemas[0] = new ParameterSet(getHost(), name, null);
        }

        return schemas;
    }

    /**
     * Returns table descriptors. The cache lookup uses the connection's own catalog and schema
     * wherever the source does not support several, while the cache store below passes the
     * arguments as received. On a miss it calls getTableSchemas, which applies the Tables filter
     * and the name reshaping.
     */
    @Override
    public RowSet[] queryRows(String catalog, String schema, String table) throws Exception {
        RowSet[] tables = null;

        if (getBooleanProperty("cachemetadatatable", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTables, true))) {

            this.metadataCache.refreshIfExpired();

            String catalogName = null;
            String schemaName = null;

            // For single-catalog or single-schema sources the caller's value is replaced by the
            // connection's name, so a null or differently cased argument still finds the cached
            // entry.
            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false)) {
                catalogName = catalog;
            } else {
                catalogName = getHost();
            }

            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false)) {
                schemaName = schema;
            } else {
                schemaName = getUser();
            }

            tables = this.metadataCache.getTables(new ParameterSet(catalogName, schemaName, null), table,
                    SchemaObjectType.ST_TABLE);
        }

        // A null result from the cache means a miss; an empty array from the cache is returned as
        // is.
        if (tables == null) {
            tables = getTableSchemas(catalog, schema, table);

            if (getBooleanProperty("cachemetadatatable", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTables, true))) {
                this.metadataCache.putTables(catalog, schema, table, tables, SchemaObjectType.ST_TABLE);
            }
        }

        return tables;
    }

    public RowSet[] getTables(String catalog, String schema, String table) throws Exception { return queryRows(catalog, schema, table); }

    /**
     * Same flow as queryRows for views: the cache is read with ST_VIEW, and on a miss
     * getViewSchemas applies the Views filter.
     */
    @Override
    public RowSet[] queryColumns(String catalog, String schema, String table) throws Exception {
        RowSet[] views = null;

        if (getBooleanProperty("cachemetadatatable", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTables, true))) {

            this.metadataCache.refreshIfExpired();

            String catalogName = null;
            String schemaName = null;

            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false)) {
                catalogName = catalog;
            } else {
                catalogName = getHost();
            }

            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false)) {
                schemaName = schema;
            } else {
                schemaName = getUser();
            }

            views = this.metadataCache.getTables(new ParameterSet(catalogName, schemaName, null), table, SchemaObjectType.ST_VIEW);
        }

        if (views == null) {
            views = getViewSchemas(catalog, schema, table);

            if (getBooleanProperty("cachemetadatatable", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTables, true))) {
                this.metadataCache.putTables(catalog, schema, table, views, SchemaObjectType.ST_VIEW);
            }
        }

        return views;
    }

    public RowSet[] getViews(String catalog, String schema, String table) throws Exception { return queryColumns(catalog, schema, table); }

    /**
     * Returns the columns of one table, locked per table name through CacheManager.getTableLock.
     * On a cache miss it asks the provider, or a SchemaMetadata provider for system tables, and
     * may receive columns of several tables. It groups them, reshapes each group, caches each
     * group under its own table name and returns the group matching the requested table. It throws
     * if none matches.
     */
    @Override
    public Column[] queryIndexes(String catalog, String schema, String table) throws Exception {
        StringBuffer message = new StringBuffer();

        message.append(MessageCatalog.format("Executed column schema query: [{0}],", new Object[] { table }));

        long start = System.currentTimeMillis();
        // Local level for the success message, separate from the loggingLevel field: 1 after a
        // provider query and 4 on a cache hit.
        int loggingLevel = 1;

        try {
            synchronized (CacheManager.getTableLock(table)) {
                boolean literalIdentifier = false;
                Column[] columns = null;
                Column[] matchedColumns = null;
                // The refresh runs even when column caching is off, so expired entries are still
                // dropped.
                this.metadataCache.refreshIfExpired();

                if (getBooleanProperty("cachemetadatatablecolumns", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTableColumns, true))) {
                    columns = this.metadataCache.getColumns(createTableName(catalog, schema, table));
                }

                if (columns == null) {

                    onProgress(MessageCatalog.format("Executing column schema query: [{0}].", new Object[] { table }), 2);

                    if (!StringUtil.isNullOrEmpty(table)) {
                        literalIdentifier = NameNormalizer.isSystemTable(table);
                    }

                    ConnectionProperties provider = null;

                    // System tables are answered by SchemaMetadata and skip both the caching
                    // wrapper and the cache store below.
                    if (literalIdentifier) {
                        provider = new SchemaMetadata();
                        provider.setConnection(this);

                    } else {

                        provider = getProvider();

                        if (getBooleanProperty("cachemetadata", false)) {
                            provider = new CachingProviderWrapper(this, provider);
                        }
                    }

                    columns = provider.getColumns(catalog, schema, table);

                    List<Column[]> tableColumns = new ArrayList<>();

                    // With AllowListExtraColumns the provider may return columns of several tables
                    // in one array. They are grouped by lower-cased table name, and ordinals
                    // restart at 0 whenever a new table first appears. For example, [A.x, A.y,
                    // B.z] becomes A: x=0, y=1 and B: z=0.
                    if (CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.AllowListExtraColumns)) {
                        Hashtable<String, List<Column>> columnsByTable = new Hashtable<>();
                        int ordinal = 0;

                        for (Column column : columns) {
                            String tableName = column.getTableName();

                            // A column without a table name is grouped under the requested table,
                            // so the grouping below needs a non-null name.
                            if (StringUtil.isNullOrEmpty(tableName)) {
                                tableName = (table == null) ? "" : table;
                            }

                            // Lower-casing merges "Orders" and "ORDERS" into one group.
                            String lowerTableName = tableName.toLowerCase();
                            List<Column> cols = null;

                            if (columnsByTable.containsKey(lowerTableName)) {
                                cols = columnsByTable.get(lowerTableName);

                            } else {

                                cols = new ArrayList<>();
                                columnsByTable.put(lowerTableName, cols);
                                ordinal = 0;
                            }

                            cols.add(new Column(ordinal++, column));
                        }

                        Enumeration<String> keys = columnsByTable.keys();

                        while (keys.hasMoreElements()) {
                            List<Column> cols = columnsByTable.get(keys.nextElement());
                            tableColumns.add(cols.toArray(new Column[cols.size()]));
                        }

                    } else {

                        tableColumns.add(columns);
                    }

                    // Every group is reshaped and cached, not only the requested table, so one
                    // provider call can fill the cache for several tables.
                    for (Column[] array : tableColumns) {
                        Column[] cols = array;
                        boolean isIdentifierUpper = isUpperCaseIdentifiers();
                        boolean listCatalog = getBooleanProperty("ReturnCatalog", true);
                        boolean listSchema = getBooleanProperty("ReturnSchema", true);
                        if (isIdentifierUpper || !listCatalog || !listSchema) {
                            List<Column> newColumns = new ArrayList<>();

                            for (Column column : cols) {
                                // The catalog is kept unless ReturnCatalog is off.
                                String catalogName = column.getCatalog();
                                String schemaName = column.getSchema();
                                String tableName = column.getTableName();
                                String columnName = column.getColumnName();

                                if (!listCatalog) {
                                    catalogName = null;
                                }

                                if (!listSchema) {
                                    schemaName = null;
                                }

                                if (isIdentifierUpper) {
                                    schemaName = applyIdentifierCase(schemaName);
                                    tableName = applyIdentifierCase(tableName);
                                    columnName = applyIdentifierCase(columnName);
                                }

                                newColumns
                                        .add(new Column(column.getOrdinal(), column.getDataType(), catalogName, schemaName, tableName, null, columnName, columnName, column.getTypeName(), column.getColumnSize(), column.getPrecision(), column.getScale(), column.getRemarks(), column.isAutoIncrement(), column.isReadOnly(), column.isHidden(), column.isNullable(), column.isUnique(), column.isKey(), column.isGenerated(), column.getDefaultValue(), column.getReference(), column.getProperties()));
                            }

                            cols = newColumns.toArray(new Column[newColumns.size()]);
                        }

                        String tableName = null;
                        String internalTableName = null;

                        // The group's table name is taken from its first column; an empty group
                        // leaves it to fall back to the requested name.
                        if (cols.length > 0) {
                            tableName = cols[0].getTableName();
                            internalTableName = cols[0].getAttribute("InternalTableName");
                        }

                        if (StringUtil.isNullOrEmpty(tableName)) {
                            tableName = table;
                        }

                        // Only the first matching group is kept. It matches by the
                        // InternalTableName attribute or by table name, and an InternalTableName
                        // match reports the column's own table name. With a null table nothing
                        // matches, so a cache miss then ends in the exception below.
                        if (matchedColumns == null && table != null) {
                            if (StringUtil.namesEqual(internalTableName, table)) {
                                tableName = cols[0].getTableName();
                                matchedColumns = cols;

                            } else if (StringUtil.namesEqual(tableName, table)) {

                                matchedColumns = cols;
                            }

                        }

                        // An existing cache entry is never overwritten here, and system-table
                        // results are never stored.
                        if (!literalIdentifier
                                && getBooleanProperty("cachemetadatatablecolumns",
                                        CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTableColumns, true))
                                && this.metadataCache.getColumns(createTableName(catalog, schema, tableName)) == null) {

                            this.metadataCache.putColumns(createTableName(catalog, schema, tableName), cols);
                        }

                    }

                } else {
                    // On a cache hit the cached columns are returned as they are, without
                    // regrouping or reshaping, and the log line moves to level 4.
                    matchedColumns = columns;
                    loggingLevel = 4;
                    onProgress(MessageCatalog.format("Executing column schema query: [{0}].", new Object[] { table }), loggingLevel);
                }

                // An empty result is treated as an error so callers never receive a table without
                // columns.
                if (matchedColumns == null || matchedColumns.length <= 0) {
                    throw ErrorFactory2.create("ConnectionException", "Unable to retrieve columns for table [{0}].", new Object[] { table });
                }

                long end = System.currentTimeMillis();

                // The count is of every column the provider returned, which can exceed the number
                // of matched columns when several tables came back.
                message.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).", Integer.valueOf(columns.length), Long.valueOf(end - start)));

                onProgress(message.toString(), loggingLevel);

                return matchedColumns;
            }

        } catch (Exception ex) {
            message.append(" ").append(MessageCatalog.format("Error: {0}", new Object[] { StringUtil.errorMessage(ex) }));

            onProgress(message.toString(), 1);

            throw ex;
        }
    }

    /**
     * Returns index descriptors for a table, serialized on the shared lock. On a cache miss it
     * builds primary-key entries from the table's key columns and then appends the provider's
     * indexes on other columns. It reshapes the names and caches the result unless an entry
     * already exists.
     */
    public ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
        ForeignKeyInfo[] indexes = null;
        StringBuffer message = new StringBuffer();

        message.append(MessageCatalog.format("Executed indexes schema query: [{0}],", new Object[] { table }));

        long start = System.currentTimeMillis();

        try {
            // This lock is static, so index queries on all connections run one at a time.
            synchronized (lock) {
                if (getBooleanProperty("cachemetadataindex", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataIndex, true))) {
                    this.metadataCache.refreshIfExpired();
                    indexes = this.metadataCache.getIndexes(createTableName(catalog, schema, table));
                }

                if (indexes == null) {
                    List<String> keys = new ArrayList<>();
                    List<ForeignKeyInfo> indexList = new ArrayList<>();

                    // getKeyColumns goes through getColumnList and queryIndexes, so it may query
                    // and cache column metadata first. It throws when a column reference lacks a
                    // dot.
                    NegatedSelector keyColumns = getKeyColumns(catalog, schema, table);
                    int pos = 0;

                    for (Column column : keyColumns.getColumns()) {
                        // Only columns flagged as keys get synthetic entries named after the
                        // upper-cased table. For example, key columns Id and Code of "orders"
                        // become two ORDERS_PRIMARYKEY entries with positions 1 and 2. Columns
                        // that only have a reference are skipped.
                        if (column.isKey()) {

                            ForeignKeyInfo key = new ForeignKeyInfo(column.getCatalog(), column.getSchema(), column.getTableName(),
                                    column.getTableName().toUpperCase() + "_PRIMARYKEY", column.getColumnName(), true, true, 3, "A", ++pos,
                                    null);

                            keys.add(column.getColumnName().toLowerCase());
                            indexList.add(key);
                        }

                    }

                    ConnectionProperties provider = getProvider();

                    if (getBooleanProperty("cachemetadata", false)) {
                        provider = new CachingProviderWrapper(this, provider);
                    }

                    // A ProtocolMessageException from the provider is ignored, so the result then
                    // holds only the synthetic key entries. Provider indexes on a column already
                    // covered by a key, compared in lower case, are dropped; with Id as a key, an
                    // index on "id" is not added again.
                    try {
                        ForeignKeyInfo[] index = provider.getIndexes(catalog, schema, table);

                        for (ForeignKeyInfo ki : index) {
                            if (!keys.contains(ki.getColumnName().toLowerCase())) {
                                indexList.add(ki);
                            }
                        }
                    } catch (ProtocolMessageException e) {
                    }

                    indexes = indexList.toArray(new ForeignKeyInfo[indexList.size()]);

                    // Reshaping runs only when a name setting differs from its default, and then
                    // every entry is rebuilt.
                    boolean isIdentifierUpper = isUpperCaseIdentifiers();
                    boolean listCatalog = getBooleanProperty("ReturnCatalog", true);
                    boolean listSchema = getBooleanProperty("ReturnSchema", true);
                    if (isIdentifierUpper || !listCatalog || !listSchema) {

                        List<ForeignKeyInfo> newIndexes = new ArrayList<>();

                        for (ForeignKeyInfo index : indexes) {
                            String catalogName = index.getCatalog();
                            String schemaName = index.getSchema();
                            String tableName = index.getTableName();
                            String indexName = index.getColumnName();

                            if (!listCatalog) {
                                catalogName = null;
                            }

                            if (!listSchema) {
                                schemaName = null;
                            }

                            if (isIdentifierUpper) {
                                schemaName = applyIdentifierCase(schemaName);
                                tableName = applyIdentifierCase(tableName);
                                indexName = applyIdentifierCase(indexName);
                            }

                            newIndexes.add(new ForeignKeyInfo(catalogName, schemaName, tableName, indexName, indexName,
                                    index.isUnique(), index.isPrimaryKey(), index.getType(), index.getSortOrder(""), index.getOrdinalPosition(), null));
                        }

                        indexes = newIndexes.toArray(new ForeignKeyInfo[newIndexes.size()]);
                    }

                    // The cache check happens inside the lock, so the first result stored for a
                    // table is kept.
                    if (getBooleanProperty("cachemetadataindex", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataIndex, true))
                            && this.metadataCache.getIndexes(createTableName(catalog, schema, table)) == null) {

                        this.metadataCache.putIndexes(createTableName(catalog, schema, table), indexes);
                    }
                }

                long end = System.currentTimeMillis();

                message.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).", Integer.valueOf(indexes.length), Long.valueOf(end - start)));

                onProgress(message.toString(), 1);

                return indexes;
            }

        } catch (Exception ex) {
            message.append(" ").append(MessageCatalog.format("Error: {0}", new Object[] { StringUtil.errorMessage(ex) }));

            onProgress(message.toString(), 1);

            throw ex;
        }
    }

    @Override
    public IndexInfo[] getProcedures(String catalog, String schema, String table) throws Exception {
        return getProcedureSchemas(catalog, schema, table);
    }

    public IndexInfo[] queryViews(String catalog, String schema, String table) throws Exception { return getProcedures(catalog, schema, table); }

    /**
     * Returns procedure parameters, serialized on the shared lock and cached per procedure name
     * built by createTableName. On a miss the provider, wrapped in the caching wrapper when
     * cachemetadata is on, supplies them, and the names are reshaped as for columns.
     */
    @Override
    public ProcedureColumnInfo[] getProcedureParameters(String catalog, String schema, String table) throws Exception {
        ProcedureColumnInfo[] params = null;
        StringBuffer message = new StringBuffer();
        message.append(MessageCatalog.format("Executed procedure parameters schema query: [{0}].", new Object[] { table }));

        long start = System.currentTimeMillis();

        try {
            synchronized (lock) {
                if (getBooleanProperty("cachemetadataprocedureparameters", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataProcedureParameters, true))) {
                    this.metadataCache.refreshIfExpired();
                    params = this.metadataCache.getProcedureParameters(createTableName(catalog, schema, table));
                }

                if (params == null) {
                    ConnectionProperties props = getProvider();

                    if (getBooleanProperty("cachemetadata", false)) {
                        props = new CachingProviderWrapper(this, props);
                    }

                    List<ProcedureColumnInfo> newParams = new ArrayList<>();

                    params = props.getProcedureParameters(catalog, schema, table);

                    boolean isIdentifierUpper = isUpperCaseIdentifiers();
                    boolean listCatalog = getBooleanProperty("ReturnCatalog", true);
                    boolean listSchema = getBooleanProperty("ReturnSchema", true);
                    if (isIdentifierUpper || !listCatalog || !listSchema) {

                        for (ProcedureColumnInfo param : params) {
                            String catalogName = param.getCatalog();
                            String schemaName = param.getSchema();
                            String tableName = param.getProcedureName();
                            String columnName = param.getColumnName();

                            if (!listCatalog) {
                                catalogName = null;
                            }

                            if (!listSchema) {
                                schemaName = null;
                            }

                            if (isIdentifierUpper) {
                                catalogName = applyIdentifierCase(catalogName);
                                schemaName = applyIdentifierCase(schemaName);
                                tableName = applyIdentifierCase(tableName);
                                columnName = applyIdentifierCase(columnName);
                            }

                            newParams
                                    .add(new ProcedureColumnInfo(param.getOrdinal(), param.getDataType(), applyIdentifierCase(catalogName), schemaName, tableName, columnName,
                                            param.getColumnType(), param.getTypeName(), param.getPrecision(), param.getLength(), param.getScale(), param.getRadix(), param.getNullable(),
                                            param.getRemarks(), param.getDefaultValue()));
                        }

                        params = newParams.toArray(new ProcedureColumnInfo[newParams.size()]);
                    }

                    if (getBooleanProperty("cachemetadataprocedureparameters",
                            CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataProcedureParameters, true))
                            && this.metadataCache.getProcedureParameters(createTableName(catalog, schema, table)) == null) {

                        this.metadataCache.putProcedureParameters(createTableName(catalog, schema, table), params);
                    }

                }

                long end = System.currentTimeMillis();

                message.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).", Integer.valueOf(params.length), Long.valueOf(end - start)));

                onProgress(message.toString(), 1);

                return params;
            }

        } catch (Exception ex) {
            message.append(" ").append(MessageCatalog.format("Error: {0}", new Object[] { StringUtil.errorMessage(ex) }));

            onProgress(message.toString(), 1);

            throw ex;
        }
    }

    /**
     * Lists tables with hidden tables left out, because currentFeature is false.
     */
    public TableInfoList getTableList(String catalog, String schema, String table) throws ApiException2 {
        return getFilteredTableList(catalog, schema, table, SchemaObjectType.ST_TABLE, false);
    }

    public TableInfoList lookupTable(String catalog, String schema, String table) throws ApiException2 { return getTableList(catalog, schema, table); }

    public TableInfoList getTableListWithOption(String catalog, String schema, String table, boolean currentFeature) throws ApiException2 {
        return getFilteredTableList(catalog, schema, table, SchemaObjectType.ST_TABLE, currentFeature);
    }

    public TableInfoList getViewList(String catalog, String schema, String table) throws ApiException2 {
        return getFilteredTableList(catalog, schema, table, SchemaObjectType.ST_VIEW, false);
    }

    public TableInfoList getViewListWithOption(String catalog, String schema, String table, boolean currentFeature) throws ApiException2 {
        return getFilteredTableList(catalog, schema, table, SchemaObjectType.ST_VIEW, currentFeature);
    }

    /**
     * Logging is on, so the procedure query is announced at level 3 before it runs.
     */
    public ProcedureList getProcedureList(String catalog, String schema, String table) throws ApiException2 {
        return getProcedureListWithOption(catalog, schema, table, true);
    }

    /**
     * With a procedure name, returns that procedure's parameters. Without one, it lists every
     * procedure and concatenates the parameters of each, calling itself once per procedure.
     */
    public ProcedureColumnList getProcedureParameterList(String catalog, String schema, String procedure)
            throws ApiException2 {
        if (!StringUtil.isNullOrEmpty(procedure)) {
            try {
                return getProcedureParameterListWithOption(catalog, schema, procedure, true);

            } catch (Exception ex) {
                throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
            }

        }

        // The null name makes getProcedureListWithOption skip name filtering, so every procedure
        // of the catalog and schema is included.
        ProcedureList procedures = getProcedureList(catalog, schema, null);
        ProcedureColumnList list = new ProcedureColumnList();

        for (int i = 0; i < procedures.size(); i++) {
            list.addAll(getProcedureParameterList(procedures.getCatalog(i), procedures.getSchema(i), procedures.getName(i)));
        }

        return list;
    }

    public ProcedureColumnList getProcedureColumnList(String catalog, String schema, String procedure) throws ApiException2 { return getProcedureParameterList(catalog, schema, procedure); }

    public ColumnMetaDataList getColumnList(String catalog, String schema, String procedure) throws ApiException2 {
        return getColumnListWithOption(catalog, schema, procedure, true);
    }

    public ColumnMetaDataList getTableColumns(String catalog, String schema, String table) throws ApiException2 { return getColumnList(catalog, schema, table); }

    public ColumnMetaDataList getTableMetadata(String catalog, String schema, String table) throws ApiException2 { return getColumnList(catalog, schema, table); }

    /**
     * Returns column metadata for a table, or for every table and view when the table name is null
     * or empty. For one table, getFilteredColumns drops hidden columns, and pseudo columns too
     * unless currentFeature is true.
     */
    public ColumnMetaDataList getColumnListWithOption(String catalog, String schema, String table, boolean currentFeature)
            throws ApiException2 {
        if (table == null) {
            table = "";
        }

        // The table name is normalized before the emptiness test, so the name left after
        // stripTableSuffix decides between the single-table and all-tables path.
        table = NameNormalizer.stripTableSuffix(table);

        if (!StringUtil.isNullOrEmpty(table)) {
            try {
                ColumnMetaDataList list = getFilteredColumns(catalog, schema, table, false, currentFeature);

                return list;

            } catch (Exception ex) {
                throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
            }

        }

        // Both tables and views are listed, and each one is resolved with a recursive call that
        // has a non-empty name.
        TableInfoList tables = new TableInfoList();
        tables.addAll(getTableList(catalog, schema, null));
        tables.addAll(getViewList(catalog, schema, null));
        ColumnMetaDataList list = new ColumnMetaDataList();

        for (int i = 0; i < tables.size(); i++) {
            list.addAll(getColumnListWithOption(tables.getCatalog(i), tables.getSchema(i), tables.getTableName(i), currentFeature));
        }

        return list;
    }

    /**
     * Returns index metadata for a table, or for every table when the name is null or empty; views
     * are not included. The combined list is sorted before it is returned.
     */
    public IndexInfoList getIndexList(String catalog, String schema, String table) throws ApiException2 {
        if (table == null) {
            table = "";
        }

        table = NameNormalizer.stripTableSuffix(table);
        IndexInfoList list = new IndexInfoList();

        if (!StringUtil.isNullOrEmpty(table)) {
            try {
                ForeignKeyInfo[] indexes = getIndexes(catalog, schema, table);
                list = new IndexInfoList(indexes);

            } catch (Exception ex) {
                throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
            }

        } else {

            TableInfoList tables = new TableInfoList();
            tables.addAll(getTableList(catalog, schema, null));

            for (int i = 0; i < tables.size(); i++) {
                list.addAll(getIndexList(tables.getCatalog(i), tables.getSchema(i), tables.getTableName(i)));
            }
        }

        list.sort();

        return list;
    }

    /**
     * Returns the columns that are keys or carry a foreign-key reference, wrapped in a
     * NegatedSelector. The column list comes from getColumnList, so hidden columns are never
     * considered.
     */
    public NegatedSelector getKeyColumns(String catalog, String schema, String table) throws ApiException2 {
        ColumnMetaDataList cols = getColumnList(catalog, schema, table);
        List<Column> keyCols = new ArrayList<>();

        for (int i = 0; i < cols.size(); i++) {
            Column col = cols.get(i);
            boolean isKey = col.isKey();
            String reference = col.getReference();
            boolean foreignKeyFound = !StringUtil.isNullOrEmpty(reference);

            // A reference must name both table and column. "orders.id" passes, while "id" throws
            // before any key column is returned.
            if (foreignKeyFound && reference.indexOf('.') == -1) {
                throw ErrorFactory2.create("ConnectionException",
                        "Reference [{0}] does not contain table name and column name.",
                        new Object[] { reference });
            }

            if (isKey || foreignKeyFound) {
                keyCols.add(col);
            }
        }

        return new NegatedSelector(keyCols.toArray(new Column[keyCols.size()]));
    }

    /**
     * Returns the stored helper, or a new BulkRowsManager for this connection when none is stored.
     */
    public BulkRowsManager getMetadataHelper() {
        if (this.metadataHelper == null) {
            return new BulkRowsManager(this);
        }
        return this.metadataHelper;
    }

    public BulkRowsManager getBulkRowsManager() { return getMetadataHelper(); }

    /**
     * Builds a provider for the cache database from the CacheDriver and CacheConnection settings,
     * creating the DriverCache on first use. Both settings are required and missing ones raise a
     * CacheException. The remaining options are copied from this connection's properties and from
     * getCacheOptions.
     */
    public ConnectionProperties createProvider(boolean isolated) throws Exception {
        ConnectionProperties provider = null;

        if (this.manager == null) {
            this.manager = new DriverCache(this.eventLogger);
        }

        String name = getMetadataCache().getCacheDriver();

        if (StringUtil.isNullOrEmpty(name)) {
            throw ErrorFactory2.create("CacheException",
                    "No driver for the cache database was configured. Set this with the CacheDriver property.",
                    new Object[0]);
        }

        String url = getMetadataCache().getCacheConnection();

        if (StringUtil.isNullOrEmpty(url)) {
            throw ErrorFactory2.create("CacheException",
                    "The connection string to the cache was not configured. Set this with the CacheConnection property.",
                    new Object[0]);
        }

        // All keys are stored lower-cased, and a null value removes the key, so only settings that
        // are actually present reach the driver.
        Hashtable props = new Hashtable();
        ConnectionState options = getCacheOptions();
        putLowerCaseProperty(props, "convertdatetimetogmt", getProperty("convertdatetimetogmt"));
        putLowerCaseProperty(props, "DateTimeStringFormat", getProperty("DateTimeStringFormat"));
        putLowerCaseProperty(props, "BooleanAsBit", getProperty("BooleanAsBit"));
        putLowerCaseProperty(props, "QueryPassthrough", getProperty(ConnectionKeys.queryPassthrough));
        putLowerCaseProperty(props, "ignoretypeerrors", getProperty("ignoretypeerrors"));
        putLowerCaseProperty(props, "providername", name);
        putLowerCaseProperty(props, "connectionstring", url);
        putLowerCaseProperty(props, "commandtimeout", getProperty("cachecommandtimeout"));
        putLowerCaseProperty(props, "TableNameMaxSize", options.columnNameMaxSize + "");
        putLowerCaseProperty(props, "ReplaceInvalidDatesWithNull", options.replaceInvalidDatesWithNull + "");
        putLowerCaseProperty(props, "BytesPerCharacter", options.bytesPerCharacter + "");

        // The identifier-case options are passed only when the parsed options say they were set,
        // so the driver's own default holds otherwise.
        if (options.hasLowerCaseIdentifierSetting) {
            putLowerCaseProperty(props, "StoresLowerCaseIdentifiers", options.storesLowerCaseIdentifiers + "");
        }

        if (options.hasUpperCaseIdentifierSetting) {
            putLowerCaseProperty(props, "StoresUpperCaseIdentifiers", options.storesUpperCaseIdentifiers + "");
        }

        putLowerCaseProperty(props, "schema", getProperty("cacheschema"));

        // isolated selects manager.createProvider; otherwise manager.getProvider is used, with the
        // same driver name and properties.
        if (isolated) {
            provider = this.manager.createProvider(name, props);
        } else {
            provider = this.manager.getProvider(name, props);
        }

        return provider;
    }

    /**
     * Collects column definitions for each table, join and subquery of a parsed query, keyed by
     * lower-cased alias. A null tree gives an empty table.
     */
    public Hashtable<String, ColumnMetaDataList> getReferencedColumns(AbstractFieldNode tree) throws Exception {
        if (tree != null) {
            Hashtable<String, ColumnMetaDataList> columns = new Hashtable<>();
            collectColumns(tree, columns);
            return columns;
        }

        return new Hashtable<>();
    }

    /**
     * The column lists of a table and of the tables joined to it, keyed by lower-cased alias.
     */
    public Hashtable<String, ColumnMetaDataList> getTableDefinitions(TableRef table) throws Exception {
        Hashtable<String, ColumnMetaDataList> columns = new Hashtable<>();
        collectReferenceColumns(table, columns, false);
        return columns;
    }

    /**
     * The helper holding the connection's temporary result tables, such as LastResultInfo.
     */
    public BulkRowsManager getResultInfo() { return getMetadataHelper(); }

    public Transaction getTransaction() {
        return this.transaction;
    }

    public void clearTransaction() {
        this.transaction = null;
    }

    /**
     * Returns the stored keys in their normalized form, in whatever order the Hashtable enumerates
     * them.
     */
    @Override
    public List<String> listNames() {
        List<String> names = new ArrayList<>();
        Enumeration<String> keys = this.properties.keys();

        while (keys.hasMoreElements()) {
            names.add(keys.nextElement());
        }

        return names;
    }

    /**
     * While the connection is open, only names starting with "_" are stored, and other changes are
     * silently ignored. Before open, any name goes through putProperty.
     */
    @Override
    public void setProperty(String name, String value) {
        if (!isOpen() || name == null || name.startsWith("_")) {
            putProperty(name, (Object) value);
        }
    }

    /**
     * Returns only string values; a non-string object stored through putProperty reads as null
     * here.
     */
    @Override
    public String getProperty(String name) {
        Object obj = lookupProperty(name);

        if (obj instanceof String) {
            return (String) obj;
        }

        return null;
    }

    public String getSetting(String name) { return getProperty(name); }

    /**
     * Looks up the normalized name first, then two computed names. The lookup does not strip
     * whitespace the way putProperty does.
     */
    public Object lookupProperty(String name) {
        String key = StringUtil.normalizeKey(name);

        if (this.properties.containsKey(key)) {
            return this.properties.get(key);
        }

        // "_userconnection" reports this connection's number unless a property of that name was
        // stored.
        if (StringUtil.keysEqual("_userconnection", name)) {

            return this.connectionIdentifier;

        }

        // "_defaultlocation" is the Location property, or else the parent folder of the metadata
        // cache location. It is null if both fail.
        if (StringUtil.keysEqual("_defaultlocation", name)) {

            String location = getProperty("Location");

            if (location == null || location.length() <= 0) {
                try {
                    location = (new File(getDefaultLocation())).getParent();

                } catch (Exception ex) {
                }
            }

            return location;
        }

        return null;
    }

    /**
     * Any RuntimeException while reading or parsing gives defaultValue, so a malformed setting
     * behaves as if it were unset.
     */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        try {
            return StringUtil.parseBoolean(getProperty(name), defaultValue);

        } catch (RuntimeException ex) {

            return defaultValue;
        }
    }

    public boolean getBooleanSetting(String name, boolean defaultValue) { return getBooleanProperty(name, defaultValue); }

    public boolean getBoolean(String name, boolean defaultValue) { return getBooleanProperty(name, defaultValue); }

    /**
     * Parsing failures fall back to defaultValue in the same way as getBooleanProperty.
     */
    public int getIntProperty(String name, int defaultValue) {
        try {
            return StringUtil.parseInt(getProperty(name), defaultValue);

        } catch (RuntimeException ex) {

            return defaultValue;
        }
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    public void setTraceSink(MessageSink value) {
        this.traceSink = value;
    }

    public void setEventSink(ConnectionListener eventSink) {
        this.eventSink = eventSink;
    }

    /**
     * Writes one log event to the logger, tagged with the connection number, and forwards it to
     * the trace sink when its level passes. Every exception is swallowed so that logging never
     * interrupts the caller.
     */
    @Override
    public void onProgress(String event, int verbosity) {
        try {
            ValueSink logger = getRegistry();

            if (logger != null) {
                logger.addList(verbosity, "", "[Connection: {0}]\t{1}",
                        new String[] { this.connectionIdentifier, event });
            }

            if (this.traceSink == null) {
                return;
            }

            // Level -1 always reaches the sink; other levels pass when they are at or below
            // Verbosity, which defaults to 1. So "Executing column schema query" at level 2 is
            // held back unless Verbosity is raised to 2 or more.
            if (verbosity == -1 || verbosity <= getVerbosity()) {
                this.traceSink.accept(event);
            }

        } catch (Exception err) {
        }
    }

    public void log(String event, int verbosity) { onProgress(event, verbosity); }

    public void logMessage(String event, int verbosity) { onProgress(event, verbosity); }

    public void logWarning(String event, int verbosity) { onProgress(event, verbosity); }

    /**
     * Returns true when the provider's test succeeds and otherwise throws; it never returns false.
     */
    public boolean testConnection() throws ApiException2 {
        ConnectionProperties cnxn = getProvider();

        try {
            cnxn.testConnection();
            return true;

        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    /**
     * This and the other transaction methods below fetch the provider on each call and wrap any
     * failure as a ConnectionException.
     */
    public boolean getAutoCommit() throws ApiException2 {
        ConnectionProperties cnxn = getProvider();

        try {
            return cnxn.getAutoCommit();

        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    public void setAutoCommit(boolean autoCommit) throws ApiException2 {
        ConnectionProperties cnxn = getProvider();

        try {
            cnxn.setAutoCommit(autoCommit);

        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    public void commit() throws ApiException2 {
        ConnectionProperties cnxn = getProvider();

        try {
            cnxn.commit();

        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    public void rollback() throws ApiException2 {
        ConnectionProperties cnxn = getProvider();

        try {
            cnxn.rollback();

        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    /**
     * Ends a batch run of a statement: the provider's pending work is rolled back, whether or not
     * a command of the batch failed.
     */
    public void endBatch() throws ApiException2 { rollback(); }

    public void startTransaction() throws ApiException2 {
        ConnectionProperties cnxn = getProvider();

        try {
            cnxn.startTransaction();

        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    public void setIsolationLevel(int level) throws ApiException2 {
        ConnectionProperties cnxn = getProvider();

        try {
            cnxn.setIsolationLevel(level);

        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }
    }

    /**
     * Passthrough is on when the QueryPassthrough property is true, or when the ParseSql
     * capability is turned off.
     */
    public boolean isQueryPassthrough() {
        boolean result = getBooleanProperty(ConnectionKeys.queryPassthrough, false);

        if (!result) {
            result = !CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.ParseSql, true);
        }

        return result;
    }

    public boolean allowsParseErrors() { return isQueryPassthrough(); }

    /** Whether the connection is an internal implementation; a driver's own connection is not. */
    public boolean isInternal() { return false; }

    public ConnectionProperties getQueryExecutor() { return getProvider(); }

    /**
     * The functions of the connection, its custom functions with the built-in ones.
     */
    public FunctionRegistry2 getFunctionCatalog() { return this.customFunctions; }

    public boolean alwaysQuery() { return isQueryPassthrough(); }

    public boolean forcesFullQuery() { return isQueryPassthrough(); }

    public EditionSettings getSettings() {
        return this.settings;
    }

    public EditionSettings getExecutionOptions() { return getSettings(); }

    /**
     * Builds the provider on first use. A failure is logged and leaves the field null, so this
     * returns null and the next call tries again.
     */
    public ConnectionProperties getProvider() {
        if (this.provider == null) {
            try {
                this.provider = createProviderFromConfig();
            } catch (Exception ex) {
                onProgress(StringUtil.errorMessage(ex), 1);
            }
        }
        return this.provider;
    }

    public ConnectionProperties getProperties() { return getProvider(); }

    /**
     * supportenhancedsql chooses between KindCode.ONE and KindCode.ZERO; the default is ZERO.
     */
    public ConnectionProperties createProviderFromConfig() throws Exception {
        KindCode edition = null;
        if (getBooleanProperty("supportenhancedsql", false)) {
            edition = KindCode.ONE;
        } else {
            edition = KindCode.ZERO;
        }
        return createProviderForType(edition);
    }

    /**
     * KindCode.TWO makes a SqlDatabase provider. Any other kind goes through the registry
     * pipeline, using the driver class from settings when one is set. The new provider is bound to
     * this connection before it is returned.
     */
    public ConnectionProperties createProviderForType(KindCode edition) throws Exception {
        ConnectionProperties provider = null;

        if (edition == KindCode.TWO) {
            provider = new SqlDatabase(this, null);

        } else {

            // A configured driver class replaces the kind with one carrying the same code plus
            // that class.
            Class driver = getSettings().getDriverClass();

            if (driver != null) {
                edition = new KindCode(edition.code, driver);
            }

            // A pipeline failure is logged at level 0 and the method returns null instead of
            // throwing.
            try {
                provider = CsvProviderRegistry.buildPipeline(edition);

            } catch (Exception ex) {
                onProgress(StringUtil.errorMessage(ex), 0);
            }
        }

        if (provider != null) {
            provider.setConnection(this);
        }

        return provider;
    }

    /**
     * Wraps the given provider in a CachingProviderWrapper only when cachemetadata is true;
     * otherwise it returns the provider unchanged.
     */
    public ConnectionProperties wrapProviderWithCache(ConnectionProperties provider) {
        if (getBooleanProperty("cachemetadata", false)) {
            return new CachingProviderWrapper(provider);
        }

        return provider;
    }

    public String getUserConnectionId() {
        return this.connectionIdentifier;
    }

    public String getConnectionId() { return getUserConnectionId(); }

    @Override
    public FileStore getPermissions() {
        return this.customFunctions;
    }

    @Override
    public ValueSink getRegistry() {
        return this.eventLogger;
    }

    public void setEventLogger(ValueSink logger) {
        this.eventLogger = logger;
    }

    /**
     * Built on first use with the current locale. initialize stores that locale in settings, and
     * releaseResources clears this field so the next open rebuilds it.
     */
    public DataTypeConverter getPrimaryFormatter() {
        if (this.primaryFormatter == null) {
            this.primaryFormatter = DataTypeConverter.createFromConfig(this);
            this.primaryFormatter.setLocale(this.settings.getCurrentLocale());
        }

        return this.primaryFormatter;
    }

    public DataTypeConverter getDateConverter() { return getPrimaryFormatter(); }

    /**
     * Built on first use with the culture locale, which initialize takes from the culture property
     * or the CultureName capability.
     */
    public DataTypeConverter getSecondaryFormatter() {
        if (this.secondaryFormatter == null) {
            this.secondaryFormatter = DataTypeConverter.createServerFromConfig(this);
            this.secondaryFormatter.setLocale(this.settings.getCultureLocale());
        }

        return this.secondaryFormatter;
    }

    @Override
    public void registerFunction(ScalarFunction registry) {
        this.customFunctions.registerUser(registry);
    }

    public ProcedureColumnInfo[] queryTriggers(String catalog, String schema, String table) throws Exception { return getProcedureParameters(catalog, schema, table); }

    public void setCredentials(ScalarFunction registry) { registerFunction(registry); }

    @Override
    public ScalarFunction openCredentials(String file) throws Exception {
        return this.customFunctions.open(file);
    }

    /**
     * Makes an evaluator of the class given by the QueryEvaluation capability, falls back to
     * SqlCapabilityValidator when none is made, and binds it to this connection.
     */
    public ContextHolder createQueryEvaluator() throws Exception {
        ContextHolder evaluator = SqlCapabilityValidator.newInstanceOf(
                (ContextHolder) CsvProviderRegistry.capabilities.getObject(ConnectionProperty.QueryEvaluation));

        if (evaluator == null) {
            evaluator = new SqlCapabilityValidator();
        }

        evaluator.setContext(this);
        return evaluator;
    }

    public ValueStreamListener getListener() {
        return this.listener;
    }

    public void setListener(ValueStreamListener listener) {
        this.listener = listener;
    }

    CacheManager getMetadataCache() {
        return this.metadataCache;
    }

    CacheManager getEngine() { return getMetadataCache(); }

    /**
     * Custom quoting is used only when both quote capabilities are set. For example, "[" and "]"
     * give the format "[%s]"; with either missing, IdentifierQuoting.DEFAULT is returned.
     */
    IdentifierQuoting getIdentifierQuoting() {
        IdentifierQuoting quote = IdentifierQuoting.DEFAULT;

        String begin = CsvProviderRegistry.capabilities.getStringOrDefault(ConnectionProperty.IdentifierOpenQuote, (String) null);
        String end = CsvProviderRegistry.capabilities.getStringOrDefault(ConnectionProperty.IdentifierCloseQuote, (String) null);

        if (begin != null && end != null) {
            quote = new IdentifierQuoting(begin + "%s" + end, "@", true, false, true, false, false);
        }

        return quote;
    }

    /**
     * Returns the Timeout property as an integer, or 15 when it cannot be converted.
     */
    int getTimeout() {
        int timeout = 15;

        try {
            timeout = StringUtil.toInt(getProperty("Timeout"));
        } catch (Exception err) {
        }

        return timeout;
    }

    /**
     * Resolves a relative file path. Empty, remote and absolute paths come back unchanged. A
     * relative path is tried against the working directory, and last against the folder of the
     * code source this class was loaded from. Any unexpected failure returns null.
     */
    public String resolveFilePath(String filePath, boolean extraDir) {
        try {
            if (StringUtil.isNullOrEmpty(filePath)) {
                return filePath;
            }

            if (StringUtil.isRemotePath(filePath)) {
                return filePath;
            }

            if (StringUtil.isAbsolutePath(filePath)) {
                return filePath;
            }

            // A non-null result from resolveTildePath is returned before the working directory is
            // tried.
            String filePathRelativeToHome = resolveTildePath(filePath);

            if (filePathRelativeToHome != null) {
                return filePathRelativeToHome;
            }

            // With extraDir, an existing folder or file under the working directory is accepted.
            // Without it, only an existing file is. For example, "data/a.csv" run from "/work"
            // gives "/work/data/a.csv" when that file exists.
            String filePathRelativeToCurrentDir = StringUtil.combinePath((new File(".")).getCanonicalPath(), filePath);

            if (extraDir && StringUtil.pathExists(filePathRelativeToCurrentDir)) {
                return filePathRelativeToCurrentDir;
            }

            if (StringUtil.fileExists(filePathRelativeToCurrentDir)) {
                return filePathRelativeToCurrentDir;
            }

            // Fallback: the path is joined to the code-source folder even when no file exists
            // there.
            String jarLocation = "";

            try {
                jarLocation = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
                jarLocation = URLDecoder.decode(jarLocation, "UTF-8");

                // On Windows a leading separator is dropped from the code-source path, and the path
                // is cut at its last '/' to get the containing folder.
                if (File.separatorChar == '\\' && (jarLocation.startsWith("\\") || jarLocation.startsWith("/"))) {
                    jarLocation = jarLocation.substring(1);
                }

                // A path with no '/' makes substring throw, and the catch below turns that into an
                // empty folder, so the relative path is returned as is.
                jarLocation = jarLocation.substring(0, jarLocation.lastIndexOf('/'));

            } catch (Exception err) {
                jarLocation = "";
            }

            return StringUtil.combinePath(jarLocation, filePath);

        } catch (Exception err) {
            return null;
        }
    }

    public String resolvePath(String filePath, boolean extraDir) { return resolveFilePath(filePath, extraDir); }

    /**
     * Returns the Location property. Remote locations are kept as they are, local ones are
     * expanded, and a missing location becomes "".
     */
    public String getLocation2() {
        String location = getProperty("Location");

        if (StringUtil.isRemotePath(location)) {
            return location;
        }

        String resolved = resolveLocationPath(location);
        return (resolved == null) ? "" : resolved;
    }

    /**
     * The files the connection reads: those in the Location folder, or the Location itself when it
     * names one file.
     */
    public ArrayList<String> getFileUris() {
        String location = getLocation2();
        ArrayList<String> uris = new ArrayList<>();
        if (StringUtil.directoryExists(location)) {
            Collections.addAll(uris, StringUtil.listFiles(location, "*"));
        } else if (!StringUtil.isNullOrEmpty(location)) {
            uris.add(location);
        }
        return uris;
    }

    /**
     * The path a file of the connection is opened at.
     */
    public String openFile(String uri) {
        return resolveFilePath(uri, false);
    }

    /**
     * Returns Location plus a subfolder for the schema. For example, Location "/data" with schema
     * "sales" gives "/data/sales", while "CSV" in any case, or a null schema, gives "/data".
     * Sources with SupportsMultipleSchemas use Location alone.
     */
    String getLocationWithSchema() {
        if (CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.SupportsMultipleSchemas)) {
            return getLocation2();
        }

        String schema = getUser();

        if (schema != null && !schema.equalsIgnoreCase("CSV")) {
            return StringUtil.combinePath(getLocation2(), schema);
        }

        return getLocation2();
    }

    /**
     * The folder of the tables and their schema and script files: Location, with a schema other
     * than the default as a subfolder.
     */
    public String getBasePath() { return getLocationWithSchema(); }

    public String getDirectory() { return getBasePath(); }

    public String getDataDirectory() { return getBasePath(); }

    public String getDefaultDirectory() { return getBasePath(); }

    public String getScriptDirectory() { return getBasePath(); }

    /**
     * Returns "" unless AllowMultipleSchemas is on. Otherwise it returns the schema property, then
     * the profile property, possibly null.
     */
    String getSchemaName() {
        if (!CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.AllowMultipleSchemas)) {
            return "";
        }

        String schemaName = getProperty("schema");

        if (schemaName == null || schemaName.length() <= 0) {
            schemaName = getProperty("profile");
        }

        return schemaName;
    }

    String getLogFilePath() {
        String logPath = resolveLocationPath(getProperty("Logfile"));

        if (logPath == null) {
            return "";
        }

        return logPath;
    }

    public String getLogTarget() { return getLogFilePath(); }

    /**
     * Returns the Verbosity property as an integer; a missing, empty or unparseable value gives 1.
     */
    int getVerbosity() {
        int verbosity = 1;

        try {
            String text = getProperty("Verbosity");

            if (text != null && !text.equals("")) {
                verbosity = StringUtil.parseInt(getProperty("Verbosity"), 1);
            }

        } catch (RuntimeException ex) {
            verbosity = 1;
        }

        return verbosity;
    }

    public int getLogLevel() { return getVerbosity(); }

    boolean isUpperCaseIdentifiers() {
        return getBooleanProperty("UpperCaseIdentifiers", false);
    }

    public boolean isUpperCaseNames() { return isUpperCaseIdentifiers(); }

    /**
     * Returns defaultcolumnsize parsed by EnvironmentUtils.parseSize, or 2000 when the property is
     * missing or empty.
     */
    int getDefaultColumnSize() throws ApiException2 {
        String text = getProperty("defaultcolumnsize");

        if (text == null || text.length() <= 0) {
            text = "2000";
        }

        return EnvironmentUtils.parseSize(text);
    }

    public int getDefaultStringSize() throws ApiException2 { return getDefaultColumnSize(); }

    /**
     * Expands three bundled property strings in the order other, applicationsettings,
     * profilesettings. Because putProperty replaces existing keys, a later bundle overrides an
     * earlier one, and both override properties set directly.
     */
    void loadSettings() throws Exception {
        if (this.properties.containsKey("other")) {
            loadSettingsString((String) this.properties.get("other"));
        }

        if (this.properties.containsKey("applicationsettings")) {
            loadSettingsString((String) this.properties.get("applicationsettings"));
        }

        if (this.properties.containsKey("profilesettings")) {
            loadSettingsString((String) this.properties.get("profilesettings"));
        }
    }

    /**
     * Each parsed entry goes through putProperty, so it gets the same key normalization and uid or
     * pwd aliasing as a property set directly.
     */
    void loadSettingsString(String text) throws Exception {
        Hashtable entries = EnvironmentUtils.parseProperties(text);
        for (Enumeration keys = entries.keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            putProperty(key, (Object) (String) entries.get(key));
        }
    }

    String getInstanceId() {
        return this.instanceId;
    }

    public String getConnectionString(boolean hide) {
        return buildConnectionString(hide, false);
    }

    /**
     * Renders the string properties as key="value" pairs joined by ';'. The entry stored under
     * "connectionobject" and non-string values are skipped. hide also drops keys starting with "_"
     * and keys that are not cache-key properties, and globalEncoding masks sensitive values.
     */
    public String buildConnectionString(boolean hide, boolean globalEncoding) {
        StringBuilder str = new StringBuilder();
        Vector<String> keys = new Vector<>();

        for (Enumeration<String> e = this.properties.keys(); e.hasMoreElements(); ) {
            keys.add(e.nextElement());
        }

        // Keys are sorted so the same settings always give the same string.
        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.elementAt(i);

            Object obj = this.properties.get(key);

            if (obj instanceof String) {
                String value = (String) obj;

                // The two hide conditions together mean a hidden string keeps only non-underscore
                // keys that isCacheKeyProperty accepts.
                if (!key.equals("connectionobject")
                        && (!hide || !key.startsWith("_"))
                        && (!hide || isCacheKeyProperty(key))) {

                    if (globalEncoding) {
                        if (key.toLowerCase().equals("cacheconnection")) {
                            value = StringUtil.maskConnectionString(value, false);
                        } else {
                            value = StringUtil.maskValue(key, value, SensitiveKeys.get());
                        }
                    }
                    // Embedded quotes are doubled, so a value a"b under the key location is
                    // written as location="a""b".
                    value = "\"" + value.replaceAll("\"", "\"\"") + "\"";

                    if (str.length() > 0) {
                        str.append(";");
                    }

                    str.append(StringUtil.format("{0}={1}", new String[] { key, value }));
                }
            }
        }
        return str.toString();
    }

    public String getDefaultLocation() throws Exception {
        return this.metadataCache.getLocation();
    }

    /**
     * Returns tables and views together, with the catalog, schema and table patterns applied as
     * LIKE filters afterward. The cached lists are used when they settle the question; otherwise
     * each missing kind is queried per catalog and schema pair and cached.
     */
    public TableInfoList getTablesAndViews(String catalog, String schema, String table) throws ApiException2 {
        RowSet[] tables = null;
        RowSet[] views = null;
        TableInfoList result = new TableInfoList();
        TableInfoList temp = new TableInfoList();
        boolean optimized = false;

        if (getBooleanProperty("cachemetadatatable", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTables, true))) {

            this.metadataCache.refreshIfExpired();

            String catalogName = null;
            String schemaName = null;

            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false)) {
                catalogName = catalog;
            } else {
                catalogName = getHost();
            }

            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false)) {
                schemaName = schema;
            } else {
                schemaName = getUser();
            }

            ParameterSet nameInfo = new ParameterSet(catalogName, schemaName, null);

            tables = this.metadataCache.getTables(nameInfo, table, SchemaObjectType.ST_TABLE);

            if (tables != null) {
                temp = new TableInfoList(tables);
            }

            views = this.metadataCache.getTables(nameInfo, table, SchemaObjectType.ST_VIEW);

            if (views != null) {
                result = new TableInfoList(views);
            }

            // A named table settles the search when either cached list contains it. Without a
            // name, both lists must be cached.
            if (table != null) {
                if (temp.contains(table) || result.contains(table)) {
                    optimized = true;
                }

            } else {

                if (tables != null && views != null) {
                    optimized = true;
                }

            }
        }

        // Only the kind missing from the cache is queried, so a cached table list combines with
        // freshly queried views.
        if (!optimized) {

            List<ParameterSet> catalogSchemas = getCatalogSchemaPairs(catalog, schema);

            for (int i = 0; i < catalogSchemas.size(); i++) {
                ParameterSet nameInfo = catalogSchemas.get(i);
                try {

                    RowSet[] info1 = null;
                    RowSet[] info2 = null;

                    if (tables == null) {

                        info1 = getTableSchemas(nameInfo.getCatalog(), nameInfo.getSchema(), table);

                        temp.addAll(new TableInfoList(info1));
                    }

                    if (views == null) {

                        info2 = getViewSchemas(nameInfo.getCatalog(), nameInfo.getSchema(), table);

                        result.addAll(new TableInfoList(info2));
                    }

                    // The cache is written after each catalog and schema pair with the lists
                    // gathered so far, so the final store holds every pair.
                    if (getBooleanProperty("cachemetadatatable",
                            CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTables, true))) {
                        if (tables == null) {
                            this.metadataCache.putTables(catalog, schema, table, temp.toArray(), SchemaObjectType.ST_TABLE);
                        }

                        if (views == null) {
                            this.metadataCache.putTables(catalog, schema, table, result.toArray(), SchemaObjectType.ST_VIEW);
                        }
                    }
                } catch (Exception ex) {
                    throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
                }

            }

        }

        // Views are appended after tables before filtering, so the returned list has tables first.
        temp.addAll(result);

        AbstractCsvConnection.LikePattern catalogPattern = new AbstractCsvConnection.LikePattern(catalog);
        AbstractCsvConnection.LikePattern schemaPattern = new AbstractCsvConnection.LikePattern(schema);
        AbstractCsvConnection.LikePattern tablePattern = new AbstractCsvConnection.LikePattern(table);

        if (catalogPattern.matchType != 0) {
            temp.applyFilter(catalogPattern.matchType, catalogPattern.value, "CatalogName");
        }

        if (schemaPattern.matchType != 0) {
            temp.applyFilter(schemaPattern.matchType, schemaPattern.value, "SchemaName");
        }

        if (tablePattern.matchType != 0) {
            temp.applyFilter(tablePattern.matchType, tablePattern.value, "TableName");
        }

        return temp;
    }

    /**
     * Returns tables or views for the given names, using the cache when possible. On a miss it
     * queries each catalog and schema pair, caches the combined list and then filters it. Cache
     * hits are returned without that filtering, and the result is sorted when the SortTables
     * capability is on.
     */
    TableInfoList getCatalogFilteredTableOrViewList(String catalog, String schema, String table, SchemaObjectType type,
            boolean currentFeature) throws ApiException2 {
        RowSet[] tables = null;

        if (getBooleanProperty("cachemetadatatable", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTables, true))) {

            this.metadataCache.refreshIfExpired();

            String catalogName = null;
            String schemaName = null;

            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false)) {
                catalogName = catalog;
            } else {
                catalogName = getHost();
            }

            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false)) {
                schemaName = schema;
            } else {
                schemaName = getUser();
            }

            tables = this.metadataCache.getTables(new ParameterSet(catalogName, schemaName, null), table, type);
        }

        if (tables == null) {
            List<ParameterSet> catalogSchemas = getCatalogSchemaPairs(catalog, schema);
            TableInfoList list = new TableInfoList();

            try {
                for (ParameterSet nameInfo : catalogSchemas) {
                    if (type == SchemaObjectType.ST_VIEW) {
                        list.addAll(new TableInfoList(getViewSchemas(nameInfo.getCatalog(), nameInfo.getSchema(), table)));
                        continue;
                    }

                    list.addAll(new TableInfoList(getTableSchemas(nameInfo.getCatalog(), nameInfo.getSchema(), table)));
                }

                tables = list.toArray();

            } catch (Exception ex) {
                throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
            }

            if (getBooleanProperty("cachemetadatatable", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataTables, true))) {
                this.metadataCache.putTables(catalog, schema, table, tables, type);
            }

            // Filtering runs unless currentFeature is true and no table is named. It drops hidden
            // entries unless currentFeature is true, and keeps only a case-insensitive exact name
            // match when a table is named.
            if (!currentFeature || table != null) {
                List<RowSet> filtered = new ArrayList<>();

                for (RowSet info : tables) {
                    if ((currentFeature || !info.isHidden()) && (table == null || table.equalsIgnoreCase(info.getName()))) {
                        filtered.add(info);
                    }
                }

                tables = filtered.toArray(new RowSet[filtered.size()]);
            }
        }

        TableInfoList result = new TableInfoList(tables);

        if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SortTables, true)) {
            result.sort();
        }

        return result;
    }

    /**
     * Returns the table's columns from queryIndexes. Filtering runs unless both flags are true,
     * and when it runs it drops hidden columns and, without includePseudoColumns, columns whose
     * IsPseudoColumn attribute parses as true.
     */
    ColumnMetaDataList getFilteredColumns(String catalog, String schema, String table, boolean includeHidden,
            boolean includePseudoColumns) throws ApiException2 {
        Column[] columns;

        try {
            columns = queryIndexes(catalog, schema, table);

            if (!includeHidden || !includePseudoColumns) {
                List<Column> filtered = new ArrayList<>();

                for (Column column : columns) {
                    if ((includePseudoColumns || !StringUtil.parseBoolean(column.getAttribute("IsPseudoColumn"), false))
                            && !column.isHidden()) {
                        filtered.add(column);
                    }
                }

                columns = filtered.toArray(new Column[filtered.size()]);
            }

        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }

        return new ColumnMetaDataList(columns);
    }

    /**
     * Returns procedures, optionally announced in the log at level 3. A named procedure keeps only
     * case-insensitive exact matches, and the list is sorted when SortProcedures is on.
     */
    ProcedureList getProcedureListWithOption(String catalog, String schema, String procedure, boolean log) throws ApiException2 {
        StringBuffer message = new StringBuffer();
        message.append(MessageCatalog.format("Executing procedure schema query: [{0}],", new Object[] { procedure }));

        if (log) {
            onProgress(message.toString(), 3);
        }

        IndexInfo[] procedures;

        try {
            procedures = getProcedureSchemas(catalog, schema, procedure);
        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }

        // With no name given, every procedure from getProcedureSchemas is kept.
        if (procedures != null && procedure != null) {
            List<IndexInfo> filtered = new ArrayList<>();

            for (IndexInfo info : procedures) {
                if (procedure == null || procedure.equalsIgnoreCase(info.getName())) {
                    filtered.add(info);
                }
            }

            procedures = filtered.toArray(new IndexInfo[filtered.size()]);
        }

        ProcedureList list = new ProcedureList(procedures);

        if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SortProcedures, true)) {
            list.sort();
        }

        return list;
    }

    ProcedureColumnList getProcedureParameterListWithOption(String catalog, String schema, String procedure, boolean log)
            throws Exception {
        new StringBuffer().append(MessageCatalog.format("Executed procedure parameters schema query: [{0}].", new Object[] { procedure }));

        ProcedureColumnInfo[] params;

        try {
            params = getProcedureParameters(catalog, schema, procedure);
        } catch (Exception ex) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(ex));
        }

        return new ProcedureColumnList(params);
    }

    /**
     * Created on first use from the capabilities and cleared by releaseResources, so each open
     * gets a fresh one.
     */
    protected ConfigSource2 getConfigSource() {
        if (this.config == null) {
            this.config = CsvProviderRegistry.capabilities.createConfigSource();
        }

        return this.config;
    }

    public ConfigSource2 getConfig() { return getConfigSource(); }

    /**
     * Closes the current transaction, clears the metadata cache, closes the driver cache and stops
     * tracking this connection. It then resets every piece of open state. It runs only from close,
     * after disconnect.
     */
    void releaseResources() throws Exception {
        Transaction current = getTransaction();

        if (current != null) {
            current.close();
        }

        this.metadataCache.clear();

        if (this.manager != null) {
            this.manager.close();
        }

        ConnectionTracker.remove(this);
        // The properties are discarded too, so reopening needs the connection settings to be set
        // again.
        this.properties = new Hashtable<>();
        this.connected = false;
        this.provider = null;
        this.primaryFormatter = null;
        this.secondaryFormatter = null;
        this.config = null;
        this.manager = null;
    }

    void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public abstract Handler2 createCommand();

    /**
     * An empty Location is accepted. Otherwise the location, in directory form, must exist, or
     * open fails with a ConnectionException naming the path.
     */
    void validateLocation() throws ApiException2 {
        String sPath = getLocation2();

        if (StringUtil.isNullOrEmpty(sPath) ||
                StringUtil.pathExists(StringUtil.toDirectoryPath(sPath))) {
            return;
        }

        throw ErrorFactory2.create("ConnectionException", "The file or the folder provided in the connection string does not exist. Location: {0}", new Object[] { sPath });
    }

    /**
     * The bundled settings are loaded first so that every later step sees their values.
     */
    private void initialize() throws Exception {
        loadSettings();

        this.settings.setCurrentLocale(getCurrentLocale());

        this.settings.setCultureLocale(getCultureLocale());

        // Validation follows settings loading because Location may come from a bundle.
        validateLocation();
        this.config = getConfigSource();

        // Runtime settings come after the bundles, so a runtime settings file overrides them; the
        // script defaults that follow fill only keys still missing.
        loadRuntimeSettings();

        loadRsdProperties();

        this.metadataCache.initialize();

        // The cache is marked ready only after the property-loading steps, because every
        // putProperty call clears that mark.
        this.metadataCache.setReady(true);

        applyValueModes();

        // Logging starts before the connect step so the connect message is written to the
        // configured log.
        initLogging();

        executeConnect();

        // Runs after connect because it may query the provider for catalogs and schemas. connected
        // is still false here, so getHost still falls back to the default catalog.
        loadCatalogAndSchema();

        this.metadataCache.start();

        configureFunctions();

        // Set last, so a failure in any step leaves the connection closed and still untracked.
        this.connected = true;
        ConnectionTracker.add(this);
    }

    /**
     * Stores a property under its normalized key with whitespace removed. A value also stored
     * under the source's own catalog or schema property name is copied to "catalog" or "schema",
     * and "uid" and "pwd" are copied to "user" and "password". Every call marks the metadata cache
     * not ready.
     */
    public void putProperty(String name, Object value) {
        String key = StringUtil.replaceRegex(StringUtil.normalizeKey(name), "\\s+", "");

        if (this.properties == null) {
            this.properties = new Hashtable<>();
        }

        // A null value stores nothing and keeps any existing entry, yet the cache is still marked
        // not ready.
        if (value != null) {
            String catalogProp = CsvProviderRegistry.capabilities.getString(ConnectionProperty.CatalogProperty);
            String schemaProp = CsvProviderRegistry.capabilities.getString(ConnectionProperty.SchemaProperty);

            if (!StringUtil.isNullOrEmpty(catalogProp) && StringUtil.namesEqual(key, catalogProp)) {
                this.properties.put("catalog", value);
            } else if (!StringUtil.isNullOrEmpty(schemaProp) && StringUtil.namesEqual(key, schemaProp)) {
                this.properties.put("schema", value);
            }

            this.properties.put(key, value);

            // Aliasing compares the raw name exactly, so "uid" is copied to user but "UID" is not.
            if (name.equals("uid")) {
                this.properties.put("user", value);
            }

            if (name.equals("pwd")) {
                this.properties.put("password", value);
            }
        }

        this.metadataCache.setReady(false);
    }

    /**
     * Splits each name into a LIKE pattern. Only exact names are passed to the query, because
     * LikePattern.pattern stays null for wildcards. For example, "ord%" queries every table and
     * keeps those starting with "ord", while "orders" is queried directly and then filtered for
     * that exact name.
     */
    private TableInfoList getFilteredTableList(String catalog, String schema, String table, SchemaObjectType type, boolean currentFeature)
            throws ApiException2 {
        AbstractCsvConnection.LikePattern catalogPattern = new AbstractCsvConnection.LikePattern(catalog);
        AbstractCsvConnection.LikePattern schemaPattern = new AbstractCsvConnection.LikePattern(schema);
        AbstractCsvConnection.LikePattern tablePattern = new AbstractCsvConnection.LikePattern(table);

        TableInfoList result = getCatalogFilteredTableOrViewList(catalogPattern.pattern,
                schemaPattern.pattern, tablePattern.pattern,
                type, currentFeature);

        if (catalogPattern.matchType != 0) {
            result.applyFilter(catalogPattern.matchType, catalogPattern.value, "CatalogName");
        }

        if (schemaPattern.matchType != 0) {
            result.applyFilter(schemaPattern.matchType, schemaPattern.value, "SchemaName");
        }

        if (tablePattern.matchType != 0) {
            result.applyFilter(tablePattern.matchType, tablePattern.value, "TableName");
        }

        return result;
    }

    /**
     * Fills in the catalog and schema properties when the source has only one of each and none is
     * set, using the first name reported. putProperty stores them, so they show up in the
     * connection string.
     */
    private void loadCatalogAndSchema() throws Exception {
        if (getProperty("catalog") == null
                && !CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false)) {
            String[] catalogs = getCatalogs();

            if (catalogs != null && catalogs.length > 0) {
                putProperty("catalog", (Object) catalogs[0]);
            }
        }

        if (getProperty("schema") == null
                && !CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false)) {
            ParameterSet[] schemas = getSchemas(getHost());

            if (schemas != null && schemas.length > 0) {
                putProperty("schema", (Object) schemas[0].getSchema());
            }

        }

    }

    /**
     * Opens the log writer named by Logfile, resolved against the base folder, or a SINKEVENT path
     * when only an event sink is set. With a sink, the logfile and verbosity properties are
     * written back. Any failure is swallowed, so open proceeds with no logger.
     */
    private void initLogging() {
        try {
            this.eventLogger = null;
            String path = getLogFileName();
            int level = getVerbosity();

            if (StringUtil.isNullOrEmpty(path) &&
                    this.eventSink != null) {
                path = "SINKEVENT://" + getInstanceId();
            }

            if (path != null && path.length() > 0) {
                if (this.eventSink != null) {
                    putProperty("logfile", (Object) path);
                    // The sink verbosity is at least 3. An unset Verbosity gives 3, "1" is raised
                    // to 3, and "5" stays 5.
                    int sinkLevel = StringUtil.parseInt(getProperty("Verbosity"), 3);

                    if (sinkLevel < 3) {
                        sinkLevel = 3;
                    }

                    putProperty("verbosity", (Object) StringUtil.intToString(sinkLevel));
                }

                SharedLogWriter writer = SharedLogWriter.open(path, level, getMaxLogFileSize());

                if (this.eventSink != null) {
                    writer.setListener(this.eventSink);
                }

                String uid = writer.getKey();
                this.eventLogger = new TraceLogger(uid, level);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * A configured log file path is joined to the base folder; an empty path stays empty.
     */
    private String getLogFileName() throws Exception {
        String logPath = getLogFilePath();

        if (logPath != null && logPath.length() > 0) {
            logPath = StringUtil.combinePath(getBaseDirectory(), logPath);
        }

        return logPath;
    }

    private String getBaseDirectory() throws Exception {
        String dir = getLocation2();

        if (dir != null) {
            return dir;
        }

        return (new File(".")).getCanonicalPath();
    }

    private Locale getCurrentLocale() throws ApiException2 {
        return DataTypeConverter.parseLocale("Current");
    }

    /**
     * Uses the culture property, or the CultureName capability when it is empty, parsed by
     * parseLocaleUs.
     */
    private Locale getCultureLocale() throws ApiException2 {
        String cultureCode = getProperty("culture");

        if (StringUtil.isNullOrEmpty(cultureCode)) {
            cultureCode = CsvProviderRegistry.capabilities.getString(ConnectionProperty.CultureName);
        }

        return DataTypeConverter.parseLocaleUs(cultureCode);
    }

    private String getMaxLogFileSize() {
        return getProperty("maxlogfilesize");
    }

    /**
     * Reads the file named by runtimesettings, which must exist, and applies each line as a
     * property override through putProperty. A missing or empty setting does nothing.
     */
    private void loadRuntimeSettings() throws Exception {
        String runtime = (String) this.properties.get("runtimesettings");

        if (runtime == null || runtime.length() <= 0) {
            return;
        }

        if (!(new File(runtime)).exists()) {
            throw ErrorFactory2.create("ConnectionException",
                    "Loading runtime settings failed. The file specified does not exist. File: {0}.",
                    new Object[] { runtime });
        }

        String runtimeSettings = StringUtil.readAllText(runtime);
        int begin = 0;

        // Trims surrounding whitespace by hand. A file of only whitespace leaves begin at the
        // length, so the substring below is "".
        while (begin < runtimeSettings.length() &&
                Character.isWhitespace(runtimeSettings.charAt(begin))) {
            begin++;
        }

        int end = runtimeSettings.length() - 1;

        while (end > begin &&
                Character.isWhitespace(runtimeSettings.charAt(end))) {
            end--;
        }

        runtimeSettings = runtimeSettings.substring(begin, end + 1);
        // Line breaks become ';' so each line parses as one entry: "a=1\r\nb=2" becomes "a=1;b=2".
        runtimeSettings = runtimeSettings.replaceAll("\r\n", "\n").replaceAll("\n", ";");

        Hashtable overridesTable = EnvironmentUtils.parseProperties(runtimeSettings);

        for (Enumeration overrides = overridesTable.keys(); overrides.hasMoreElements(); ) {
            String key = (String) overrides.nextElement();
            putProperty(key, (Object) (String) overridesTable.get(key));
        }
    }

    /**
     * When the config has a connect script, its descriptors add default values for properties that
     * are not set yet. Names are lower-cased and stripped of whitespace, a missing default is
     * stored as "", and putProperty is bypassed, so the cache mark stays unchanged.
     */
    private void loadRsdProperties() throws Exception {
        if (!this.config.hasConnectScript()) {
            return;
        }

        List<ConnectionSettings4> defaults = loadConnectionDescriptors();

        for (ConnectionSettings4 d : defaults) {
            String key = d.getValue("info:name");

            if (key != null) {
                key = StringUtil.replaceRegex(key.toLowerCase(), "\\s+", "");

                if (!this.properties.containsKey(key)) {
                    String defaultValue = d.getValue("info:default");
                    this.properties.put(key, (defaultValue == null) ? "" : defaultValue);
                }

            }

        }

    }

    /**
     * Parses the descriptors of sys_connect.rsd and leaves out entries of type SUMMARY. An
     * ApiException2 while parsing gives an empty list.
     */
    List<ConnectionSettings4> loadConnectionDescriptors() throws Exception {
        List tables = null;

        try {
            SchemaFileConnector parser = new SchemaFileConnector(null);
            parser.setConnection(this);

            tables = parser.queryInfoFor("sys_connect.rsd", true);

        } catch (ApiException2 err) {
            tables = null;
        }

        List<ConnectionSettings4> defaults = new ArrayList<ConnectionSettings4>();

        if (tables != null) {
            for (ConnectionSettings4 table : (List<ConnectionSettings4>) tables) {
                if (!StringUtil.namesEqual("SUMMARY", table.getValue("info:type"))) {
                    defaults.add(table);
                }
            }
        }

        return defaults;
    }

    /**
     * Creates the provider if needed and connects it, logging the elapsed time at level 4. A
     * failure is logged at level 0 and rethrown wrapped with an empty error code.
     */
    private void executeConnect() throws ApiException2 {
        StringBuffer message = new StringBuffer();
        message.append("Executed connect: ");

        long start = System.currentTimeMillis();

        try {
            if (this.provider == null) {
                this.provider = createProviderFromConfig();
            }

            this.provider.connect();

        } catch (Exception err) {
            message.append(" Error: " + StringUtil.errorMessage(err));

            onProgress(message.toString(), 0);
            throw new ApiException2("", ErrorUtil.wrap(err));
        }

        long end = System.currentTimeMillis();
        message.append("Success: (" + (end - start) + " ms)");
        onProgress(message.toString(), 4);
    }

    /**
     * Disconnect failures are logged at level 0 and not rethrown, so close still goes on to
     * releaseResources.
     */
    private void executeDisconnect() throws Exception {
        StringBuffer message = new StringBuffer();
        message.append("Executed sys_disconnect: ");

        long start = System.currentTimeMillis();

        try {
            getProvider().disconnect();

        } catch (Exception err) {
            message.append(" Error: " + StringUtil.errorMessage(err));

            onProgress(message.toString(), 0);

            return;
        }

        long end = System.currentTimeMillis();
        message.append("Success: (" + (end - start) + " ms)");
        onProgress(message.toString(), 4);
    }

    /**
     * Upper-cases non-empty identifiers when UpperCaseIdentifiers is true; null and "" are
     * returned unchanged.
     */
    private String applyIdentifierCase(String identifier) {
        if (isUpperCaseIdentifiers() && !StringUtil.isNullOrEmpty(identifier)) {
            identifier = identifier.toUpperCase();
        }

        return identifier;
    }

    private void configureFunctions() throws ApiException2 {
        boolean allowFunctions = getBooleanProperty("allowcustomfunctions", false);
        this.customFunctions.setAllowCustomFunctions(allowFunctions);
    }

    private void applyValueModes() throws Exception {
        if (this.properties.containsKey("emptyvaluemode")) {
            this.emptyValueMode = NullHandlingMode.parseEmpty((String) this.properties.get("emptyvaluemode"));
        }

        if (this.properties.containsKey("nullvaluemode")) {
            this.nullValueMode = NullHandlingMode.parseNull((String) this.properties.get("nullvaluemode"));
        }

    }

    /**
     * Decides which keys a hidden connection string keeps. With a CacheKeyProperties capability, a
     * key is kept when its lower-cased name occurs anywhere in that text. Without it, every key
     * but schemacacheduration and other is kept.
     */
    private boolean isCacheKeyProperty(String name) {
        boolean result = false;
        String text = CsvProviderRegistry.capabilities.getString(ConnectionProperty.CacheKeyProperties);

        if (!StringUtil.isNullOrEmpty(text)) {

            if (text.indexOf(name.toLowerCase()) != -1) {
                result = true;
            }

        } else if (!name.toLowerCase().equals("schemacacheduration") &&
                !name.toLowerCase().equals("other")) {

            result = true;
        }

        return result;
    }

    /**
     * Concatenates every table's columns, in Hashtable enumeration order, and throws when a column
     * name and alias pair appears twice.
     */
    private ColumnMetaDataList mergeColumns(Hashtable<String, ColumnMetaDataList> columns) throws ApiException2 {
        ColumnMetaDataList result = new ColumnMetaDataList();
        Enumeration<String> tables = columns.keys();
        while (tables.hasMoreElements()) {
            ColumnMetaDataList temp = columns.get(tables.nextElement().toString());
            for (int i = 0; i < temp.size(); i++) {
                Column column = temp.get(i);
                if (result.contains(column.getColumnName(), column.getColumnAlias())) {
                    throw new ErrorUtil(ErrorFactory2.formatMessage("The column name [{0}] already exists.", new Object[] {column.getColumnName()}));
                }
                result.add(column);
            }
        }
        return result;
    }

    /**
     * Maps a subquery's select list to column definitions from the collected tables. A star
     * replaces the result with a whole table's list: the named table's list, the tree alias's
     * list, or all tables merged. Named columns are found through the tree's table or a resolved
     * alias, and unknown ones are skipped.
     */
    private ColumnMetaDataList resolveColumns(AbstractFieldNode tree, Hashtable<String, ColumnMetaDataList> columns) throws Exception {
        ColumnMetaDataList result = new ColumnMetaDataList();
        for (NamedEntity column : tree.getColumns()) {
            if (column instanceof StarColumn) {
                TableRef name = column.getTable();
                if (name == null) {
                    String tableAlias = tree.getAlias();
                    if (!columns.containsKey(tableAlias.toLowerCase())) {
                        result = mergeColumns(columns);
                    } else {
                        result = columns.get(tableAlias.toLowerCase());
                    }
                } else if (columns.containsKey(name.getTableName().toLowerCase())) {
                    result = columns.get(name.getTableName().toLowerCase());
                }
            } else {
                TableRef tableName = column.getTable();
                if (tableName == null) {
                    TableRef incomingName = tree.getTable();
                    if (incomingName != null && columns.containsKey(incomingName.getTableName().toLowerCase())) {
                        ColumnMetaDataList temp = columns.get(incomingName.getTableName().toLowerCase());
                        if (temp.contains(column.getName(), column.getAlias())) {
                            result.add(temp.find(column.getName(), column.getAlias()));
                        }
                    }
                } else {
                    String tableAlias = tree.resolveAlias(tableName.getTableName());
                    if (columns.containsKey(tableAlias.toLowerCase())) {
                        ColumnMetaDataList temp = columns.get(tableAlias.toLowerCase());
                        if (temp.contains(tree.findColumn(tableAlias, column.getName()).getName(), column.getAlias())) {
                            result.add(temp.find(tree.findColumn(tableAlias, column.getName()).getName(), column.getAlias()));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Subqueries in the table references are resolved first, and their output is stored under
     * their alias so the outer query can refer to it. Then joins, references and the main table
     * are collected.
     */
    private void collectColumns(AbstractFieldNode tree, Hashtable<String, ColumnMetaDataList> columns) throws Exception {
        if (tree.getTableRefs() != null) {
            for (TableRef name : tree.getTableRefs()) {
                if (name.getSubquery() != null) {
                    collectColumns(name.getSubquery(), columns);
                    columns.put(name.getAlias().toLowerCase(), resolveColumns(name.getSubquery(), columns));
                }
            }
        }
        boolean multipleTableTree = false;
        CloneableList parents = null;
        CloneableList incoming = null;
        if (tree instanceof AbstractRowSource) {
            parents = ((AbstractRowSource) tree).getJoins();
            if (tree instanceof SelectQuery) {
                incoming = ((SelectQuery) tree).getReferences();
            }
        }
        // A tree counts as multi-table when it has joins or more than one reference; its column
        // lists are then copied with fresh flags.
        if ((incoming != null && incoming.size() > 1) || (parents != null && parents.size() > 0)) {
            multipleTableTree = true;
        }
        if (parents != null) {
            for (JoinRef join : (CloneableList<JoinRef>) parents) {
                if (join.getTable() != null) {
                    collectReferenceColumns(join.getTable(), columns, multipleTableTree);
                }
            }
        }
        if (incoming != null) {
            for (TableRef name : (CloneableList<TableRef>) incoming) {
                collectReferenceColumns(name, columns, multipleTableTree);
            }
        }
        if (tree.getTable() != null) {
            collectReferenceColumns(tree.getTable(), columns, multipleTableTree);
        }
    }

    /**
     * The columns of the list, where a pseudo column is kept only if the PseudoColumns setting
     * lists it for its table (a null table name uses tableName), and hidden columns only with
     * includeHiddenColumns. Each table's list is parsed once.
     */
    private static ColumnMetaDataList withPseudoColumns(ColumnMetaDataList columns, String tableName, boolean includeHiddenColumns,
            String pseudoColumns) throws ApiException2 {
        if (tableName == null) {
            tableName = "";
        }
        List<Column> result = new ArrayList<>();
        Hashtable<String, List<NameAliasType>> listsByTable = new Hashtable<>();
        for (Column column : columns.toArray()) {
            if (StringUtil.parseBoolean(column.getExtraInfo("IsPseudoColumn"), false)) {
                String table = column.getTableName() == null ? tableName : column.getTableName();
                List<NameAliasType> included = listsByTable.get(table.toUpperCase());
                if (included == null) {
                    included = NameNormalizer.filterPseudoColumns(pseudoColumns, table);
                    listsByTable.put(table.toUpperCase(), included);
                }
                // A pseudo column missing from its table's list is dropped before the hidden
                // check.
                if (!NameNormalizer.isColumnIncluded(included, column.getColumnName())) {
                    continue;
                }
            }
            if (!includeHiddenColumns && column.isHidden()) {
                continue;
            }
            result.add(column);
        }
        return new ColumnMetaDataList(result.toArray(new Column[result.size()]));
    }

    /**
     * Collects columns for one table reference and, recursively, its joined and next tables. A
     * named table without an expression is fetched once per lower-cased alias, with pseudo columns
     * included and then filtered by the PseudoColumns setting.
     */
    private void collectReferenceColumns(TableRef name, Hashtable<String, ColumnMetaDataList> columns, boolean multipleTableTree) throws Exception {
        if (name.getSubquery() != null) {
            collectColumns(name.getSubquery(), columns);
            columns.put(name.getAlias().toLowerCase(), resolveColumns(name.getSubquery(), columns));
        }
        if (name.getJoin() != null) {
            TableRef newName = name.getJoin().getTable();
            if (newName != null) {
                collectReferenceColumns(newName, columns, multipleTableTree);
            }
        }
        if (name.getNextTable() != null) {
            TableRef newName = name.getNextTable();
            if (newName != null) {
                collectReferenceColumns(newName, columns, multipleTableTree);
            }
        }
        if (name.getExpression() == null && !StringUtil.isNullOrEmpty(name.getTableName())) {
            String key = name.getAlias().toLowerCase();
            if (!columns.containsKey(key)) {
                String pseudoColumns = getProperty("PseudoColumns");
                ColumnMetaDataList temp = withPseudoColumns(getColumnListWithOption(name.getCatalog(), name.getSchema(), name.getTableName(), true), name.getTableName(), false, pseudoColumns);
                // In multi-table trees copyColumns renumbers the columns and clears key, reference
                // and other flags, so the cached metadata objects are not shared.
                if (multipleTableTree) {
                    temp = copyColumns(temp);
                }
                columns.put(key, temp);
            }
        }
    }

    /**
     * Queries tables through a FilteredSchemaProvider that applies the Tables property, optionally
     * with the metadata-caching wrapper under it, and reshapes names as for columns. The query and
     * its outcome are logged at levels 2 and 1, and errors are logged and rethrown unchanged.
     */
    private RowSet[] getTableSchemas(String catalog, String schema, String table) throws Exception {
        RowSet[] tables = null;
        StringBuffer message = new StringBuffer();
        message.append(MessageCatalog.format("Executed table schema query: Table: [{0}],", new Object[] { table }));
        long start = System.currentTimeMillis();

        try {
            onProgress(MessageCatalog.format("Executing table schema query: [{0}].", new Object[] { table }), 2);

            ConnectionProperties cnxn = getProvider();

            if (getBooleanProperty("cachemetadata", false)) {
                cnxn = new CachingProviderWrapper(this, cnxn);
            }

            // The Tables filter wraps the caching layer, so changing Tables takes effect even when
            // the provider's own results are cached.
            ConnectionProperties provider = new FilteredSchemaProvider(cnxn, this);

            List<RowSet> newTables = new ArrayList<>();
            boolean isIdentifierUpper = false;
            boolean listCatalog = false;
            boolean listSchema = false;

            tables = provider.getTables(catalog, schema, table);

            isIdentifierUpper = isUpperCaseIdentifiers();
            listCatalog = getBooleanProperty("ReturnCatalog", true);
            listSchema = getBooleanProperty("ReturnSchema", true);

            if (isIdentifierUpper || !listCatalog || !listSchema) {

                for (RowSet info : tables) {
                    String catalogName = info.getCatalog();
                    String schemaName = info.getSchema();
                    String tableName = info.getName();

                    if (!listCatalog) {
                        catalogName = null;
                    }

                    if (!listSchema) {
                        schemaName = null;
                    }

                    if (isIdentifierUpper) {
                        catalogName = applyIdentifierCase(catalogName);
                        schemaName = applyIdentifierCase(schemaName);
                        tableName = applyIdentifierCase(tableName);
                    }

                    newTables
                            .add(new RowSet(catalogName, schemaName, tableName, info.getTableType(), info.getRemarks(), info.getDescription(),
                                    info.isHidden(), info.getProperties()));
                }

                tables = newTables.toArray(new RowSet[tables.length]);
            }

            long end = System.currentTimeMillis();

            message.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).", Integer.valueOf(tables.length), Long.valueOf(end - start)));

            onProgress(message.toString(), 1);

            return tables;

        } catch (Exception ex) {
            message.append(" ").append(MessageCatalog.format("Error: {0}", new Object[] { StringUtil.errorMessage(ex) }));
            onProgress(message.toString(), 1);

            throw ex;
        }
    }

    private RowSet[] getViewSchemas(String catalog, String schema, String table) throws Exception {
        StringBuffer message = new StringBuffer();
        message.append(MessageCatalog.format("Executed table schema query: Table: [{0}],", new Object[] { table }));

        long start = System.currentTimeMillis();

        try {
            ConnectionProperties cnxn = getProvider();

            if (getBooleanProperty("cachemetadata", false)) {
                cnxn = new CachingProviderWrapper(this, cnxn);
            }

            ConnectionProperties provider = new FilteredSchemaProvider(cnxn, this);

            List<RowSet> newTables = new ArrayList<>();
            boolean isIdentifierUpper = false;
            boolean useCatalog = false;
            boolean useSchema = false;

            RowSet[] views = null;

            views = provider.getViews(catalog, schema, table);

            isIdentifierUpper = isUpperCaseIdentifiers();
            useCatalog = getBooleanProperty("ReturnCatalog", true);
            useSchema = getBooleanProperty("ReturnSchema", true);

            if (isIdentifierUpper || !useCatalog || !useSchema) {
                for (RowSet info : views) {
                    String catalogName = info.getCatalog();
                    String schemaName = info.getSchema();
                    String tableName = info.getName();

                    if (!useCatalog) {
                        catalogName = null;
                    }

                    if (!useSchema) {
                        schemaName = null;
                    }

                    if (isIdentifierUpper) {
                        catalogName = applyIdentifierCase(catalogName);
                        schemaName = applyIdentifierCase(schemaName);
                        tableName = applyIdentifierCase(tableName);
                    }

                    newTables.add(new RowSet(catalogName, schemaName, tableName, info.getTableType(), info.getRemarks(), info
                            .getDescription(), info.isHidden(), info.getProperties()));
                }

                views = newTables.toArray(new RowSet[newTables.size()]);
            }

            long end = System.currentTimeMillis();

            message.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).", Integer.valueOf(views.length), Long.valueOf(end - start)));

            onProgress(message.toString(), 1);

            return views;

        } catch (Exception ex) {
            message.append(" ").append(MessageCatalog.format("Error: {0}", new Object[] { StringUtil.errorMessage(ex) }));

            onProgress(message.toString(), 1);

            throw ex;
        }
    }

    /**
     * Returns procedures from the cache or from the provider, reshaping names by the
     * ReturnCatalog, ReturnSchema and UpperCaseIdentifiers settings. The cache lookup uses the
     * connection's own catalog and schema for single-catalog or single-schema sources.
     */
    private IndexInfo[] getProcedureSchemas(String catalog, String schema, String procedure) throws Exception {
        IndexInfo[] procedures = null;
        StringBuffer message = new StringBuffer();
        message.append(MessageCatalog.format("Executed procedure schema query: [{0}],", new Object[] { procedure }));

        long start = System.currentTimeMillis();

        try {
            ConnectionProperties provider = getProvider();

            if (getBooleanProperty("cachemetadataprocedures", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataProcedures, true))) {
                this.metadataCache.refreshIfExpired();

                String catalogName = null;
                String schemaName = null;

                if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false)) {
                    catalogName = catalog;
                } else {
                    catalogName = getHost();
                }

                if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false)) {
                    schemaName = schema;
                } else {
                    schemaName = getUser();
                }

                procedures = this.metadataCache.getProcedures(new ParameterSet(catalogName, schemaName, null), procedure);
            }
            if (procedures == null) {

                if (getBooleanProperty("cachemetadata", false)) {

                    provider = new CachingProviderWrapper(this, provider);
                }

                List<IndexInfo> newProcedures = new ArrayList<>();
                boolean isIdentifierUpper = false;
                boolean useCatalog = false;
                boolean useSchema = false;

                procedures = provider.getProcedures(catalog, schema, procedure);

                isIdentifierUpper = isUpperCaseIdentifiers();
                useCatalog = getBooleanProperty("ReturnCatalog", true);
                useSchema = getBooleanProperty("ReturnSchema", true);

                if (isIdentifierUpper || !useCatalog || !useSchema) {

                    for (IndexInfo info : procedures) {
                        String catalogName = info.getCatalog();
                        String schemaName = info.getSchema();
                        String procedureName = info.getName();

                        if (!useCatalog) {
                            catalogName = null;
                        }

                        if (!useSchema) {
                            schemaName = null;
                        }

                        if (isIdentifierUpper) {
                            catalogName = applyIdentifierCase(catalogName);
                            schemaName = applyIdentifierCase(schemaName);
                            procedureName = applyIdentifierCase(procedureName);
                        }

                        newProcedures
                                .add(new IndexInfo(catalogName, schemaName, procedureName, info.getProcedureType(), info.getRemarks(),
                                        info.getSpecificName()));
                    }

                    procedures = newProcedures.toArray(new IndexInfo[newProcedures.size()]);
                }

                // With caching on, a null provider result is stored and returned as an empty
                // array, so the next lookup is a cache hit.
                if (getBooleanProperty("cachemetadataprocedures", CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.CacheMetadataProcedures, true))) {

                    if (procedures == null) {
                        procedures = new IndexInfo[0];
                    }

                    this.metadataCache.putProcedures(catalog, schema, procedure, procedures);
                }

            }

            long end = System.currentTimeMillis();

            message.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).", Integer.valueOf(procedures.length), Long.valueOf(end - start)));

            onProgress(message.toString(), 1);

            return procedures;

        } catch (Exception ex) {
            message.append(" ").append(MessageCatalog.format("Error: {0}", new Object[] { StringUtil.errorMessage(ex) }));

            onProgress(message.toString(), 1);

            throw ex;
        }
    }

    /**
     * Builds the cache key for a table; a null catalog or schema is replaced by the connection's
     * own.
     */
    private TableRef createTableName(String catalog, String schema, String local) {
        String catalogName = catalog;

        if (catalog == null) {
            catalogName = getHost();
        }

        String schemaName = schema;

        if (schemaName == null) {
            schemaName = getUser();
        }

        return new TableRef(catalogName, schemaName, local);
    }

    /**
     * Expands the catalog and schema arguments into the pairs to query. With multiple catalogs or
     * schemas, a null argument is first taken from the properties; if still null, every catalog or
     * schema is listed. For example, with both supported and nothing given, every catalog is
     * paired with each schema getSchemas returns for it. Otherwise a single pair holds the names
     * as given.
     */
    private List<ParameterSet> getCatalogSchemaPairs(String catalog, String schema) throws ApiException2 {
        ParameterSet[] info = null;
        List<ParameterSet> catalogSchemas = new ArrayList<>();

        boolean multipleCatalogs = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false);
        boolean multipleSchemas = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false);

        if (multipleCatalogs && catalog == null) {
            if (!StringUtil.isNullOrEmpty(getProperty("catalog"))) {
                catalog = getProperty("catalog");
            }

        }
        if (multipleSchemas && schema == null &&
                !StringUtil.isNullOrEmpty(getProperty("schema"))) {
            schema = getProperty("schema");
        }

        try {
            if (multipleCatalogs && multipleSchemas) {
                String[] catalogs = (catalog == null) ? getCatalogs() : new String[] {catalog};
                if (catalogs != null && catalogs.length > 0) {
                    if (schema == null) {
                        for (String catalogName : catalogs) {
                            info = getSchemas(catalogName);
                            if (info != null) {
                                for (ParameterSet i : info) {
                                    catalogSchemas.add(i);
                                }
                            }
                        }
                    } else {
                        for (String catalogName : catalogs) {
                            catalogSchemas.add(new ParameterSet(catalogName, schema, null));
                        }
                    }
                }
            } else if (multipleCatalogs && !multipleSchemas) {
                if (catalog == null) {
                    String[] catalogs = getCatalogs();
                    for (int i = 0; catalogs != null && i < catalogs.length; i++) {
                        catalogSchemas.add(new ParameterSet(catalogs[i], schema, null));
                    }
                } else {
                    catalogSchemas.add(new ParameterSet(catalog, schema, null));
                }
            } else if (!multipleCatalogs && multipleSchemas) {
                if (schema == null) {
                    info = getSchemas(null);
                    if (info != null) {
                        for (ParameterSet i : info) {
                            catalogSchemas.add(i);
                        }
                    }
                } else {
                    catalogSchemas.add(new ParameterSet(catalog, schema, null));
                }
            } else {
                catalogSchemas.add(new ParameterSet(catalog, schema, null));
            }
        } catch (Exception err) {
            throw new ApiException2("ConnectionException", ErrorUtil.wrap(err));
        }
        return catalogSchemas;
    }

    /**
     * Parses the unmasked connection string into options; any parsing failure gives a default
     * ConnectionState.
     */
    public ConnectionState getCacheOptions() {
        ConnectionState result = null;

        try {
            result = ConnectionState.parse(getConnectionString(false));

        } catch (Exception err) {
            result = new ConnectionState();
        }
        return result;
    }

    public ConnectionState getProviderSettings() { return getCacheOptions(); }

    /**
     * Copies columns with ordinals renumbered from 0. Auto-increment, read-only, hidden, unique,
     * key and generated are set false, nullable is set true and the reference is dropped; names,
     * types, sizes and defaults are kept.
     */
    private static ColumnMetaDataList copyColumns(ColumnMetaDataList columns) throws ApiException2 {
        List<Column> newColumns = new ArrayList<>();
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.columnAt(i);
                newColumns
                        .add(new Column(i, column.getDataType(), column.getCatalog(), column.getSchema(), column
                                .getTableName(), column.getTableAlias(), column.getColumnName(), column.getColumnAlias(), column.getTypeName(), column.getColumnSize(),
                                column.getPrecision(), column.getScale(), column.getRemarks(), false, false, false, true, false, false, false,
                                column.getDefaultValue(), null, column.getProperties()));
            }
        }
        return new ColumnMetaDataList(newColumns.toArray(new Column[newColumns.size()]));
    }

    /**
     * Lower-cases the key. A null value removes any existing entry instead of storing null, which
     * a Hashtable rejects.
     */
    private static void putLowerCaseProperty(Hashtable props, String key, String value) {
        key = key.toLowerCase();
        if (value == null) {
            if (props.containsKey(key)) {

                props.remove(key);
            }

        } else {

            props.put(key, value);
        }
    }

    /**
     * Builds the id string under lock, so two connections created at once never share a number.
     */
    static String nextConnectionId() {
        String id;
        synchronized (lock) {
            id = "" + nextConnectionNumber++;
        }
        return id;
    }

    /**
     * Expands a local path. A result starting with '~' is replaced by resolveTildePath when that
     * returns non-null, and is otherwise kept. Null and empty paths are returned untouched.
     */
    static String resolveLocationPath(String path) {
        if (path != null && path.length() > 0) {

            path = PathExpander.expandPath(path);

            if (path.charAt(0) == '~') {
                String resolved = resolveTildePath(path);

                if (resolved != null) {
                    path = resolved;
                }
            }
        }
        return path;
    }

    private static String resolveTildePath(String path) {
        return null;
    }

    /**
     * Applies the "Tables" and "Views" connection properties as a filter over the delegate's results.
     */
    class FilteredSchemaProvider
            extends DelegatingConnection {

        private AbstractCsvConnection connection;

        public FilteredSchemaProvider(ConnectionProperties cnxn, AbstractCsvConnection connection) {

            super(cnxn);
            this.connection = connection;
        }

        @Override
        public RowSet[] getTables(String catalog, String schema, String tableName) throws Exception {
            return getTablesOrViews(catalog, schema, tableName, SchemaObjectType.ST_TABLE);
        }

        @Override
        public RowSet[] getViews(String catalog, String schema, String viewName) throws Exception {

            return getTablesOrViews(catalog, schema, viewName, SchemaObjectType.ST_VIEW);
        }

        /**
         * Queries the delegate for the given kind and, when Tables or Views is set, narrows the
         * result to the comma-separated names listed there. A name that is listed but not found is
         * added as a new TABLE or VIEW row. "*" keeps every delegate row; for example, "*,extra"
         * returns all tables plus a row for "extra" if it is absent.
         */
        public RowSet[] getTablesOrViews(String catalog, String schema, String table, SchemaObjectType type)
                throws Exception {

            TableInfoList schemas = null;

            RowSet[] delegateTables = (type == SchemaObjectType.ST_TABLE) ? this.delegate.getTables(catalog, schema, table) : this.delegate.getViews(catalog, schema, table);

            schemas = new TableInfoList((delegateTables == null) ? new RowSet[0] : delegateTables);

            String property = null;

            if (type == SchemaObjectType.ST_TABLE) {
                property = this.connection.getProperty("Tables");
            } else {
                property = this.connection.getProperty("Views");
            }

            // With no Tables or Views setting, the delegate's rows pass through, and a null
            // delegate result becomes an empty array.
            if (StringUtil.isNullOrEmpty(property)) {
                return schemas.toArray();
            }

            boolean useCatalog = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false);
            boolean useSchema = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false);

            // Single-catalog or single-schema sources compare entries against the connection's own
            // names, cased by UpperCaseIdentifiers.
            catalog = useCatalog ? catalog : this.connection.applyIdentifierCase(this.connection.getHost());
            schema = useSchema ? schema : this.connection.applyIdentifierCase(this.connection.getUser());

            String[] tableNodes = StringUtil.split(property, true, ',', true, true);

            List<TableRef> tables = new ArrayList<TableRef>();
            boolean foundStar = false;

            for (String node : tableNodes) {
                if (node.equals("*")) {
                    foundStar = true;
                    continue;
                }
                // Each entry is split into catalog, schema and name. An entry qualified with
                // another catalog or schema is skipped, while an unqualified one matches the
                // current pair.
                String[] splitNode = SourceUtil.splitQualifiedName(new StatefulParser(node));
                if ((!StringUtil.isNullOrEmpty(splitNode[0]) &&
                        !StringUtil.namesEqual(splitNode[0], catalog)) ||
                        (!StringUtil.isNullOrEmpty(splitNode[1]) &&
                                !StringUtil.namesEqual(splitNode[1], schema))) {
                    continue;
                }
                tables.add(new TableRef(catalog, schema, splitNode[2], splitNode[2]));
            }

            TableInfoList filtered = new TableInfoList();

            // With "*" all delegate rows are added first, and listed names found among them are
            // skipped below so none appears twice.
            if (foundStar) {
                filtered.addAll(schemas);
            }

            for (TableRef tableName : tables) {
                table = this.connection.applyIdentifierCase(tableName.getTableName());
                RowSet info = null;
                // Listed names get the identifier case applied before lookup, so they match rows
                // that were upper-cased.
                int ordinal = schemas.indexOf(catalog, schema, table);

                if (ordinal > -1) {
                    info = schemas.get(ordinal);

                    if (foundStar) {
                        continue;
                    }

                } else {
                    info = null;
                }

                // A listed name the delegate did not report is added as a row with only catalog,
                // schema, name and type, not hidden.
                if (info == null) {

                    if (type == SchemaObjectType.ST_TABLE) {
                        info = new RowSet(catalog, schema, table, "TABLE", null, null, false,
                                null);
                    } else {
                        info = new RowSet(catalog, schema, table, "VIEW", null, null, false, null);
                    }

                }

                filtered.add(info);
            }

            return filtered.toArray();
        }
    }

    /**
     * Parses a LIKE-style name pattern: 0 = none or "%", 1 = exact, 2 = prefix, 3 = suffix, 4 = contains.
     */
    class LikePattern {
        public int matchType;
        public String value;
        public String pattern = null;

        /**
         * Examples: "%ord%" gives type 4 with value "ord", "ord%" gives type 2, "%ord" gives type
         * 3, and "orders" gives type 1. Only type 1 sets the pattern field, which callers pass to
         * the query.
         */
        public LikePattern(String pattern) {
            if (pattern == null) {
                this.matchType = 0;
            } else if (pattern.equals("%")) {
                this.matchType = 0;
            } else if (pattern.startsWith("%") && pattern.endsWith("%")) {
                this.matchType = 4;
                pattern = pattern.substring(1, pattern.length() - 1);
            } else if (pattern.endsWith("%")) {
                this.matchType = 2;
                pattern = pattern.substring(0, pattern.length() - 1);
            } else if (pattern.startsWith("%")) {
                this.matchType = 3;
                pattern = pattern.substring(1);
            } else {
                this.matchType = 1;
                this.pattern = pattern;
            }
            // The value is unescaped after the wildcards are removed, so an escaped wildcard is
            // matched as a literal character.
            if (pattern != null) {
                pattern = StringUtil.unescapeLike(pattern);
            }
            this.value = pattern;
        }
    }

    /** The replicate interval of the connection's cache options (ReplicateInterval, 180 when not set). */
    public int getInterval() {
        return getCacheOptions().replicateInterval;
    }
}
