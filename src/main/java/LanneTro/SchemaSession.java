package LanneTro;

/**
 * Metadata-only session: transaction, fetch and listener calls do nothing, and catalog queries
 * return empty arrays or a shared empty result.
 */
final class SchemaSession implements Connection3, QueryEvaluator {
   private final String sourceName;
   private final StorageDriver provider;
   private RedisSession context;
   /**
    * Shared by every instance, so getParameters returns this same object on every call.
    */
   private static final EmptyResult emptyResult = new EmptyResult();
   private ResourceCache sysSchema;
   private ResourceCache userSchema;

   public SchemaSession(String sourceName, StorageDriver provider) {
      this.sourceName = sourceName;
      this.provider = provider;
   }

   @Override
   public ConfigContext getConfigContext() {
      return null;
   }

   @Override
   public Fetcher getParameters(PreparedHandle handle) throws Exception {
      return emptyResult;
   }

   @Override
   public Fetcher analyze(CallContext request) throws Exception {
      return emptyResult;
   }

   @Override
   public RedisSession getSchema() {
      return this.context;
   }

   @Override
   public void setContext(RedisSession context) {
      this.context = context;
   }

   @Override
   public void setSchema(RedisSession schema) { setContext(schema); }

   @Override
   public void setSession(RedisSession session) { setContext(session); }

   @Override
   public boolean getAutoCommit() throws Exception {
      return false;
   }

   @Override
   public void setAutoCommit(boolean autoCommit) throws Exception {
   }

   @Override
   public void beginTransaction() throws Exception {
   }

   @Override
   public void commit() throws Exception {
   }

   @Override
   public void rollback() throws Exception {
   }

   @Override
   public int getTransactionIsolation() throws Exception {
      return 0;
   }

   @Override
   public void setTransactionIsolation(int fetchSize) throws Exception {
   }

   @Override
   public void clearWarnings() throws Exception {
   }

   @Override
   public String[] getCatalogs() throws Exception {
      return new String[0];
   }

   @Override
   public TableInfo[] getSchemas(String name) throws Exception {
      return new TableInfo[0];
   }

   @Override
   public TableInfo3[] getTables(String catalog, String schema, String name) throws Exception {
      return new TableInfo3[0];
   }

   @Override
   public TableInfo3[] getViews(String catalog, String schema, String name) throws Exception {
      return new TableInfo3[0];
   }

   @Override
   public ColumnInfo2[] getColumns(String catalog, String schema, String name) throws Exception {
      return new ColumnInfo2[0];
   }

   @Override
   public IndexInfo[] getIndexes(String catalog, String schema, String name) throws Exception {
      return new IndexInfo[0];
   }

   @Override
   public ProcedureInfo[] getProcedures(String catalog, String schema, String name) throws Exception {
      return new ProcedureInfo[0];
   }

   @Override
   public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String name) throws Exception {
      return new ProcedureParamInfo[0];
   }

   @Override
   public QueryResult openCursor(PreparedHandle handle) throws Exception {
      return null;
   }

   /**
    * The query runs at once over the cached tables, with no parameters or flags.
    */
   @Override
   public QueryResult execute(CallContext handle) throws Exception {
      return execute(handle, null, 0);
   }

   /**
    * A query on the schema is answered at once, so preparing runs it.
    */
   @Override
   public QueryResult prepare(CallContext handle) throws Exception {
      return execute(handle);
   }

   @Override
   public QueryResult execute(CallContext handle, ParameterList parameters, int flags) throws Exception {
      // A reference named "sys" is read from the system cache; any other name goes to the user
      // cache, and the identifier's column part names the table to look up.
      SqlIdentifier identifier = handle.getNode().getTableReference().getIdentifier();
      // "sys" is served from the system catalog cache, everything else from the user cache
      ResourceCache cache;
      // The match ignores case, so "SYS" and "Sys" also reach the system cache.
      if (identifier.getTable().equalsIgnoreCase("sys")) {
         cache = this.sysSchema;
      } else {
         cache = this.userSchema;
      }

      // Both caches are created in open(); calling openQuery before open() leaves them null
      // and throws here.
      BaseTable table = cache.load(identifier.getColumn());
      if (table != null) {
         return table.openResult();
      } else {
         // An unknown table gives an empty result rather than an error.
         return new EmptyNode();
      }
   }

   @Override
   public void close() throws Exception {
   }

   @Override
   public Connection3 getDelegate() throws Exception {
      return null;
   }

   @Override
   public void open() throws Exception {
      // The context must be set before open(), because both caches take it at construction.
      this.sysSchema = new CatalogSysCache(this.sourceName, this.context, this.provider);
      this.userSchema = new InformationSchemaProvider(this.sourceName, this.context, this.provider);
   }

   /**
    * Nothing runs apart from the call in hand, and nothing is written, so there is nothing to
    * cancel or flush.
    */
   @Override
   public void cancel() throws Exception {
   }

   @Override
   public void flush() throws Exception {
   }

   /**
    * Frees the tables the caches keep, as disconnect does.
    */
   @Override
   public void release() throws Exception {
      disconnect();
   }

   @Override
   public void setConnection(Connection6 connection) {
      setContext((RedisSession) connection);
   }

   @Override
   public void disconnect() throws Exception {
      // Null checks let disconnect() run even when open() was never called.
      if (this.sysSchema != null) {
         this.sysSchema.clearAll();
      }

      if (this.userSchema != null) {
         this.userSchema.clearAll();
      }

   }

   @Override
   public void setParent(ConnectionProperties2 listener) {
   }

   @Override
   public ConnectionProperties2 getParent() {
      return null;
   }
}
