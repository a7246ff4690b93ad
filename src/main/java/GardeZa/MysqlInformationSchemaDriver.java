/*
 * Serves queries against an in-memory information schema. Databases added through register go into
 * metadataStore, and prepareCursor normalizes each statement and then passes it to a handler chain
 * built over that store. The constructor wraps an ExecModel for the store in a DelegatingContext
 * and gives that a MysqlSessionFactory connection, so the chain exists before any query runs.
 * Catalog, column, procedure, table, index and key listings all return empty arrays, and
 * executeUpdate reports zero rows.
 */
package GardeZa;

class MysqlInformationSchemaDriver extends DatabaseDriver {

  private ConnectionProperties handler;
  /**
   * This same instance is handed to the ExecModel in the constructor, so databases added later
   * through register go into the store the handler chain was built on.
   */
  private InformationSchema metadataStore = new InformationSchema();

  
  public MysqlInformationSchemaDriver() {
    super("mysql", "database=INFORMATION_SCHEMA");
    // The ExecModel is wrapped in a DelegatingContext, and the connection is set on the outer
    // wrapper, so handler always refers to the outermost layer.
    handler = new ExecModel(metadataStore);
    handler = new DelegatingContext(handler);      
    handler.setConnection(new MysqlSessionFactory());
  }
  
  public void register(PermissionTable key, DatabaseDriver value) {
    metadataStore.addDatabase(key, value);
  }
  
  @Override
  public void connect() throws Exception {
    
  }

  @Override
  public void disconnect() throws Exception {
    handler.connect();
  }

  @Override
  public void reset() throws Exception {

  }

  @Override
  public String[] listCatalogs() throws Exception {
    return new String[0];
  }

  @Override
  public ParameterSet[] listColumns(String catalog) throws Exception {
    return new ParameterSet[0];
  }

  @Override
  public RowSet[] listProcedures(String catalog, String procedure) throws Exception {
    return new RowSet[0];
  }
  
  @Override
  public RowSet[] listProcedureColumns(String catalog, String procedure) throws Exception {
    return new RowSet[0];
  }
  
  @Override
  public Column[] listTables(String catalog, String tableType, String schema) throws Exception {
    return new Column[0];
  }
  
  @Override
  public ProcedureColumnInfo[] listIndexes(String catalog, String table, String column) throws Exception {
    return new ProcedureColumnInfo[0];
  }
  
  @Override
  public IndexInfo[] listKeys(String catalog, String table) throws Exception {
    return new IndexInfo[0];
  }
  
  @Override
  public ResultCursor prepareCursor(ParsedStatement query, ExecutionContext parameters, int timeout) throws Exception {
    applyNormalization(query, parameters, timeout);
    // The statement goes to the handler chain wrapped in a Query whose second argument is 1.
    return handler.query(new Query(query, 1), parameters, timeout);
  }
  
  @Override
  public int executeUpdate(ParsedStatement query, ExecutionContext parameters) throws Exception {
    return 0;
  }
  
  @Override
  public ResultCursor executeQuery(ParsedStatement query, ExecutionContext parameters) throws Exception {
    return null;
  }
  
  @Override
  public ParsedStatement executeBatch(ParsedStatement batch, ExecutionContext parameters) throws Exception {
    return batch;
  }
  
  @Override
  public CsvSink getStatistics() throws Exception {
    return null;
  }
  
  /**
   * Works in two stages: select field lists go through QueryNormalizer, then, if the configured
   * options parse to a non-null value, the whole statement is transformed with them. A failing
   * transform is swallowed, so preparing the cursor still goes ahead.
   */
  private void applyNormalization(ParsedStatement query, ExecutionContext parameters, int timeout) throws Exception {
    if (query.getSelect() != null) {
      QueryNormalizer.normalize(query.getSelect().getFieldList());
    }
    // A missing NormalizationOptions capability defaults to an empty string array before parsing.
    NormalizeOptions options = NormalizeOptions.parse(CsvProviderRegistry.capabilities.get(ConnectionProperty.NormalizationOptions, new String[0]));
    if (options != null) {
      try {
        query.transform(options); 
      }
      catch (Exception e) {
          // Normalization errors are ignored.
      }
    }    
  }
  
  /**
   * Connection type used for the handler chain; each instance creates StatementFactory3 commands.
   */
  public class MysqlSessionFactory extends AbstractCsvConnection implements ConfigSource {

    public MysqlSessionFactory() {
      super("MySQL INFORMATION_SCHEMA Connection");
    }

    @Override
    public Handler2 createCommand() {
    	return new StatementFactory3();
    }
    
    @Override
    public ConnectionProperties createProviderFromConfig() {
      InformationSchema schema = new InformationSchema();
      ExecModel model = new ExecModel(schema);
      ConnectionProperties properties = new DelegatingContext(model);
      properties.setConnection(new MysqlSessionFactory());
      return properties;
    }
    
  }
}
