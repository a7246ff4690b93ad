/*
 * Serves MySQL INFORMATION_SCHEMA queries through a StorageDriver whose catalog and fetch methods
 * are empty stubs. Real results come from execute. execute normalizes and optionally rewrites a
 * statement, then runs it on a Connection3 chain: DelegatingStatement wrapping DelegatingExecModel
 * wrapping the shared schemaProvider. registerSource adds databases to that same provider. The
 * nested SchemaConnection builds a separate chain on its own new provider each time
 * createConnection is called.
 */
package LanneTro;

class MySqlInformationSchemaProvider extends StorageDriver {

    private InformationSchemaProvider2 schemaProvider = new InformationSchemaProvider2();
    private Connection3 connection;

    public MySqlInformationSchemaProvider() {
        super("mysql", "database=INFORMATION_SCHEMA");
        // Wraps the same schemaProvider instance that registerSource fills.
        connection = new DelegatingExecModel(schemaProvider);
        connection = new DelegatingStatement(connection);
        // setContext is applied to the outer wrapper, after both layers are built.
        connection.setContext(new SchemaConnection());
    }

    public void registerSource(TableItem source, StorageDriver driver) {
        // The database is listed under its name, which is also the schema of its tables.
        DataSource entry = new DataSource();
        entry.name = source.name;
        entry.schema = source.name;
        schemaProvider.addTableEntry(entry, driver);
    }

    @Override
    public void open() throws Exception {
    }

    @Override
    public void close() throws Exception {
        // open does nothing, but close closes the whole delegating chain.
        connection.close();
    }

    @Override
    public void flush() throws Exception {
    }

    @Override
    public String[] listNames() throws Exception {
        // Returns empty arrays rather than null, so callers can iterate over the result without a
        // check.
        return new String[0];
    }

    @Override
    public TableInfo[] getEntries(String name) throws Exception {
        return new TableInfo[0];
    }

    @Override
    public TableInfo3[] getRecords(String val1, String val2) throws Exception {
        return new TableInfo3[0];
    }

    @Override
    public TableInfo3[] getHistory(String val1, String val2) throws Exception {
        return new TableInfo3[0];
    }

    @Override
    public ColumnInfo2[] getIndexes(String db, String table, String val2) throws Exception {
        return new ColumnInfo2[0];
    }

    @Override
    public ProcedureParamInfo[] getColumns(String db, String table, String val2) throws Exception {
        return new ProcedureParamInfo[0];
    }

    @Override
    public ProcedureInfo[] getGroups(String catalog, String schema) throws Exception {
        return new ProcedureInfo[0];
    }

    @Override
    public QueryResult execute(SqlStatement statement, ParameterList params, int option) throws Exception {
        // Must come first: applyOptions changes the statement in place before it is handed to the
        // connection.
        applyOptions(statement, params, option);
        return connection.executeStatement(new CallContext(statement, 1), params, option);
    }

    @Override
    public int count(SqlStatement statement, ParameterList params) throws Exception {
        return 0;
    }

    @Override
    public QueryResult fetch(SqlStatement statement, ParameterList params) throws Exception {
        // Returns null rather than an empty result.
        return null;
    }

    @Override
    public SqlStatement resolve(SqlStatement statement, ParameterList params) throws Exception {
        return statement;
    }

    @Override
    public ProtocolChannel getConnection() throws Exception {
        return null;
    }

    private void applyOptions(SqlStatement stmt, ParameterList params, int option) throws Exception {
        // Column alias normalization runs only for statements that have a SELECT part.
        if (stmt.getSelect() != null) {
            QueryNormalizer.normalizeColumnAliases(stmt.getSelect().getColumnRefs());
        }
        String optionsStr = ClassCache.config.getValue(
                ConfigKey.NormalizationOptions, "");
        // When fromConfig yields null, the statement is executed as normalized, without a rewrite.
        NormalizationOptions opts = NormalizationOptions.fromConfig(optionsStr);
        if (opts != null) {
            // A failed rewrite is swallowed and does not stop execution.
            try {
                stmt.rewrite(opts);
            } catch (Exception ignored) {
            }
        }
    }

    public class SchemaConnection extends RedisConnection2 {

        public SchemaConnection() {
            super("MySQL INFORMATION_SCHEMA Connection");
        }

        @Override
        public ConnectionFactory createMetadataProvider() {
            return new StatementFactory();
        }

        @Override
        public Connection3 createConnection() {
            // Builds a new provider instead of reusing the outer schemaProvider, so sources given
            // to registerSource are not added to it.
            InformationSchemaProvider2 p1 = new InformationSchemaProvider2();
            DelegatingExecModel p2 = new DelegatingExecModel(p1);
            Connection3 conn = new DelegatingStatement(p2);
            // Each new connection gets another fresh SchemaConnection as its context.
            conn.setContext(new SchemaConnection());
            return conn;
        }
    }
}
