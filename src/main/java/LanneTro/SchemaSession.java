package LanneTro;

/**
 * Metadata-only session: transaction, fetch and listener calls do nothing, and catalog queries
 * return empty arrays or a shared empty result.
 */
final class SchemaSession implements Connection3, MetadataProvider {
   private final String sourceName;
   private final StorageDriver provider;
   private RedisSession context;
   /**
    * Shared by every instance, so getDefaultResult returns this same object on every call.
    */
   private static final EmptyResult emptyResult = new EmptyResult();
   private ResourceCache sysSchema;
   private ResourceCache userSchema;

   public SchemaSession(String sourceName, StorageDriver provider) {
      this.sourceName = sourceName;
      this.provider = provider;
   }

   @Override
   public ConfigContext getDelegate() {
      return null;
   }

   @Override
   public ParamsHolder getDefaultResult(PreparedHandle handle) throws Exception {
      return emptyResult;
   }

   @Override
   public RedisSession getContext() {
      return this.context;
   }

   @Override
   public void setContext(RedisSession context) {
      this.context = context;
   }

   @Override
   public boolean isReadOnly() throws Exception {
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
   public int getUpdateCount() throws Exception {
      return 0;
   }

   @Override
   public void setFetchSize(int fetchSize) throws Exception {
   }

   @Override
   public void clearWarnings() throws Exception {
   }

   @Override
   public String[] getTableNames() throws Exception {
      return new String[0];
   }

   @Override
   public TableInfo[] getColumns(String name) throws Exception {
      return new TableInfo[0];
   }

   @Override
   public TableInfo3[] getTables(String catalog, String schema, String name) throws Exception {
      return new TableInfo3[0];
   }

   @Override
   public TableInfo3[] getSchemas(String catalog, String schema, String name) throws Exception {
      return new TableInfo3[0];
   }

   @Override
   public ColumnInfo2[] getColumnInfo(String catalog, String schema, String name) throws Exception {
      return new ColumnInfo2[0];
   }

   @Override
   public IndexInfo[] getPrimaryKeys(String catalog, String schema, String name) throws Exception {
      return new IndexInfo[0];
   }

   @Override
   public ProcedureInfo[] getForeignKeys(String catalog, String schema, String name) throws Exception {
      return new ProcedureInfo[0];
   }

   @Override
   public ProcedureParamInfo[] getIndexInfo(String catalog, String schema, String name) throws Exception {
      return new ProcedureParamInfo[0];
   }

   @Override
   public QueryResult openCursor(PreparedHandle handle) throws Exception {
      return null;
   }

   @Override
   public QueryResult openQuery(PreparedHandle handle, ParameterList parameters, int flags) throws Exception {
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

      // Both caches are created in connect(); calling openQuery before connect() leaves them null
      // and throws here.
      BaseTable table = cache.lookup(identifier.getColumn());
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
   public Connection3 getSubSession() throws Exception {
      return null;
   }

   @Override
   public void connect() throws Exception {
      // The context must be set before connect(), because both caches take it at construction.
      this.sysSchema = new CatalogSysCache(this.sourceName, this.context, this.provider);
      this.userSchema = new InformationSchemaProvider(this.sourceName, this.context, this.provider);
   }

   @Override
   public void disconnect() throws Exception {
      // Null checks let disconnect() run even when connect() was never called.
      if (this.sysSchema != null) {
         this.sysSchema.clearAll();
      }

      if (this.userSchema != null) {
         this.userSchema.clearAll();
      }

   }

   @Override
   public void setListener(ConnectionProperties2 listener) {
   }

   @Override
   public ConnectionProperties2 getListener() {
      return null;
   }
}
