/*
 * Adapts a driver-backed JDBC connection for metadata reads and cache writes. connect picks the
 * dialect and opens the connection from the data connection's properties, logs driver details,
 * then loads capability rows from SYS_SQLINFO into the settings. The catalog, schema and column
 * methods call ensureOpen first, then read system tables or JDBC metadata into result objects.
 * create hands bulk writes to a TableOperation that is built on first use, passing it a copy of
 * the options.
 */
package GardeZa;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class DriverMetaDataProvider extends AbstractJdbcConnection implements ValueFactory {
    private static final String DDL_CAPABILITIES_KEY_UNUSED = "ddl_capabilities";
    private static final String DML_CAPABILITIES_KEY_UNUSED = "dml_capabilities";
    /**
     * Built on the first create call and reused afterwards; it is bound to this connection and its
     * logger.
     */
    private TableOperation metaDataHelper;

    @Override
    public void connect() throws Exception {
        // An already open connection is kept, so repeated calls do nothing.
        if (this.connection == null) {
            if (this.dataConnection == null) {
                throw this.createDataAccessError("IDataConnection must be set.");
            } else {
                // providername takes precedence, and cacheprovider is used only when it is null or
                // empty. The connection string follows the same fallback from connectionstring to
                // cacheconnection.
                String providerName = this.dataConnection.getProperty("providername");
                if (StringUtil2.isNullOrEmpty(providerName)) {
                    providerName = this.dataConnection.getProperty("cacheprovider");
                }

                String connectionString = this.dataConnection.getProperty("connectionstring");
                if (StringUtil2.isNullOrEmpty(connectionString)) {
                    connectionString = this.dataConnection.getProperty("cacheconnection");
                }

                // The dialect must be chosen first, because the connection is opened through it
                // two lines below.
                this.dbAdapter = DatabaseDialect.forDriverName(providerName);
                this.identifierFormat = this.createNameSettings();
                this.connection = this.dbAdapter.connect(connectionString);
                this.logMessage("Connection Information: Driver Name: " + this.connection.getMetaData().getDriverName(), 5);
                this.logMessage("                        Driver Version: " + this.connection.getMetaData().getDriverVersion(), 5);
                this.logMessage("                        Driver DB Product Name: " + this.connection.getMetaData().getDatabaseProductName(), 5);
                this.logMessage("                        Driver DB Product Version: " + this.connection.getMetaData().getDatabaseProductVersion(), 5);
                // Capabilities are applied last, after the connection exists, because
                // loadCapabilities queries the database.
                this.settings = this.applyCapabilities(this.getSettings());
            }
        }
    }

    @Override
    public String[] getCatalogs2() throws Exception {
        this.ensureOpen();
        return this.readCatalogs(this.createReader("SELECT TABLE_CAT FROM sys_catalogs", null));
    }

    @Override
    public ParameterSet[] getSchemas2(String catalog) throws Exception {
        this.ensureOpen();
        // All schema rows are read; the catalog argument is handed to readSchemas instead of
        // filtering the query.
        return this.readSchemas(this.createReader("SELECT TABLE_SCHEM as TABLE_SCHEM, TABLE_CAT as TABLE_CAT FROM sys_schemas", null), catalog);
    }

    @Override
    public Column[] getColumns2(String catalog, String schema, String table) throws Exception {
        this.ensureOpen();
        this.logMessage(StringUtil2.format("Invoking getColumns({0}, {1}, {2})", new String[]{catalog, schema, table}), 5);
        // A null column-name pattern in DatabaseMetaData.getColumns matches every column of the
        // table.
        return this.readColumns(new ResultSetReader(this.connection.getMetaData().getColumns(catalog, schema, table, (String) null)), new ArrayList(), catalog, schema, table);
    }

    @Override
    protected String getDatabaseName() {
        // Falls back to the fixed default name when there is no data connection or the provider
        // name is empty.
        if (this.dataConnection != null) {
            String providerName = this.dataConnection.getProperty("providername");
            if (!StringUtil2.isNullOrEmpty(providerName)) {
                return providerName;
            }
        }

        return "CDataDriver";
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
        return null;
    }

    @Override
    protected DatabaseDialect createAdapter(String driverName, String connectionString, HashMap<String, String> properties) throws Exception {
        return null;
    }

    @Override
    protected Column createColumnInfo(ResultSetReader reader, List<String> names, String catalog, String schema, String table) throws Exception {
        // Each qualifying name falls back to the caller's argument when the row lacks it. A
        // missing DATA_TYPE reads as -99 and a missing COLUMN_SIZE as 2000.
        String tableCatalog = reader.getString("TABLE_CAT", catalog);
        String tableSchema = reader.getString("TABLE_SCHEM", schema);
        String tableName = reader.getString("TABLE_NAME", table);
        String columnName = reader.getString("COLUMN_NAME");
        int dataType = this.normalizeSqlType(reader.getInt("DATA_TYPE", -99));
        int columnSize = reader.getInt("COLUMN_SIZE", 2000);
        // isSearchable is derived from the raw DATA_TYPE, whereas the column's own type uses the
        // normalized value.
        String searchable = this.getFeatureSupport(reader.getInt("DATA_TYPE", -99), "");
        Hashtable extra = new Hashtable<>();
        extra.put("isSearchable", searchable);
        // The column id is the bracketed four-part name: catalog c, schema s, table t and column x
        // give [c].[s].[t].[x]. true and false are the fallbacks passed for IS_NULLABLE and
        // IS_AUTOINCREMENT.
        return new Column(reader.getInt("ORDINAL_POSITION"), StringUtil2.format("[{0}].[{1}].[{2}].[{3}]", new String[]{tableCatalog, tableSchema, tableName, columnName}), tableCatalog, tableSchema, tableName, null, columnName, null, dataType, columnSize, PrecisionUtil.getPrecision(dataType, columnSize), reader.getInt("DECIMAL_DIGITS"), this.getSqlTypeName(dataType), reader.getBoolean("IS_GENERATEDCOLUMN"), true, false, StringUtil2.parseBoolean(reader.getString("IS_NULLABLE"), true), reader.getBoolean("ISREADONLY"), reader.getBoolean("ISKEY"), StringUtil2.parseBoolean(reader.getString("IS_AUTOINCREMENT"), false), reader.getString("REMARKS"), null, extra);
    }

    @Override
    protected CapabilityFlags createQueryContext() {
        return null;
    }

    @Override
    protected Object convertValue(Object value, int sqlType, int size) throws Exception {
        // Driver date values become a java.sql.Timestamp for the same instant taken in UTC. Every
        // other value passes through unchanged.
        if (value instanceof DateValue2) {
            value = new Timestamp(((DateValue2) value).toUtc().toDate().getTime());
        }

        return value;
    }

    @Override
    protected String getTableCatalog(ResultSetReader reader) throws Exception {
        return reader.getString("TABLE_CAT");
    }

    @Override
    public BulkResult create(ResultCursor cursor, TableRef table, CacheSettings options) throws Exception {
        if (this.metaDataHelper == null) {
            // Created lazily so that later calls reuse one helper.
            this.metaDataHelper = new TableOperation(this, this.logger);
        }

        CacheSettings copy = options.clone();
        // The transaction size is forced to 0 on a copy, so the caller's options are left unchanged.
        copy.transactionSize = 0;
        return this.metaDataHelper.create(cursor, table, copy);
    }

    private ConfigSource2 applyCapabilities(ConfigSource2 settings) {
        // A missing ddl entry becomes the empty string, while a missing dml entry becomes null.
        Hashtable capabilities = this.loadCapabilities();
        if (capabilities.containsKey("ddl_capabilities")) {
            settings.ddlCapabilities = this.getCapability(capabilities, "ddl_capabilities", "");
        } else {
            settings.ddlCapabilities = "";
        }

        if (capabilities.containsKey("dml_capabilities")) {
            settings.dmlCapabilities = this.getCapability(capabilities, "dml_capabilities", null);
        } else {
            settings.dmlCapabilities = null;
        }

        return settings;
    }

    private Hashtable<String, NamePair2> loadCapabilities() {
        Hashtable capabilities = new Hashtable<>();
        Query query = new Query(ParsedStatement.parse("SELECT * FROM SYS_SQLINFO"), 1);
        ResultCursor cursor = null;

        try {
            try {
                cursor = this.executeQuery(query, new ExecutionContext(), 0);
                ColumnMetaDataList columns = new ColumnMetaDataList(cursor.getRows());
                int nameIndex = columns.indexOfColumn("NAME", null);
                int valueIndex = columns.indexOfColumn("VALUE", null);
                // If either the NAME or the VALUE column is absent, the table comes back empty.
                if (nameIndex > -1 && valueIndex > -1) {
                    while (cursor.isOpen()) {
                        String name = (String) cursor.getValueAt(nameIndex, 12);
                        String value = (String) cursor.getValueAt(valueIndex, 12);
                        if (!StringUtil2.isNullOrEmpty(name)) {
                            // Keys are stored lower-cased so that getCapability can match names
                            // whatever case the driver used. A duplicate name overwrites the
                            // earlier entry.
                            capabilities.put(name.toLowerCase(), new NamePair2(name, value));
                        }
                    }
                }
            } catch (Exception e) {
                // On any failure the error is logged at level 2, and whatever was collected so far
                // is returned. connect then proceeds with the default capability values.
                this.logFormatted(2, "Unable to get the capabilities from the cdata driver. Error: {0}", new String[]{e.getMessage()});
                return capabilities;
            }
        } finally {
            // Errors while closing are swallowed, so they cannot replace the result or an earlier
            // error.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }

        }

        return capabilities;
    }

    private String getCapability(Hashtable<String, NamePair2> capabilities, String key, String defaultValue) {
        // Lower-cases the key to match how loadCapabilities stored the names. A present entry
        // returns its value, which may itself be null.
        String lowerKey = key.toLowerCase();
        if (capabilities.containsKey(lowerKey)) {
            NamePair2 entry = capabilities.get(lowerKey);
            return entry.getValue();
        } else {
            return defaultValue;
        }
    }
}
