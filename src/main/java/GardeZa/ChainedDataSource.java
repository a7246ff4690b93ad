/*
 * Abstract base for one layer in a chain of data sources over file-described tables. Each layer
 * wraps an inner layer, makes itself that layer's parent and passes the shared connection context
 * down to it. Queries go through executeCommand, which turns the statement into an operation code
 * and picks a reader. createResultSet then turns the reader's first batch and metadata into either
 * a result set or an affected-row count. Lower-level calls go through runCommand, which builds a
 * row source from the provider configuration and dialect, both loaded once and cached, and runs it
 * through a retrying handler. Most methods read props, so setContext must come first.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public abstract class ChainedDataSource implements ConnectionProperties, ContextHolder, EventSink2
{
  /**
   * Column name that buildSchema skips, compared ignoring case, when it turns returned settings
   * into columns.
   */
  public static final String ROWS_NEXT_KEY = "rows@next";
  /**
   * Operation codes that executeCommand derives from the statement's action and hands to readers;
   * createResultSet also compares OP_GET_DELETED with the command type.
   */
  public final static int OP_NONE = 0;
  public final static int OP_INSERT = 1;
  public final static int OP_UPDATE = 2;
  public final static int OP_DELETE = 3;
  public final static int OP_GET_DELETED = 4;
  public static final int NO_AFFECTED_ROWS = -1;
  public static final int FLAG_16 = 16;
  public static final int FLAG_256 = 256;
  public static final int FLAG_4096 = 4096;
  public static final int FLAG_65536 = 65536;
  public static final int FLAG_1048576 = 1048576;
  public static final int FLAG_16777216 = 16777216;
  /**
   * Cached "maxprecision" property: -1 means not yet read, 0 means unset or empty, and a positive
   * value replaces the size of decimal, double and float columns.
   */
  private int maxPrecision = -1;
  /**
   * Lower-cased entries of the "ignoretypes" property, filled on the first resolveIgnoredType call
   * and then reused.
   */
  private ArrayList<String> ignoredTypes = null; 
  private CsvSystemScripts dialect = null;
  protected ConnectionProperties inner;
  protected EventSink2 parent;
  protected AbstractCsvConnection props;
  /**
   * Provider configuration, created by ensureConfig on first use and refreshed on each later use.
   */
  private CsvProvider config;
  
  static FileLock2 GENERATE_SCHEMA_FILES_TRACE = new FileLock2(1, "GenerateSchemaFiles");

  /**
   * Making this object the inner layer's parent links the chain upward, which findOwnerStatement
   * relies on to reach the statement that owns the call.
   */
  protected ChainedDataSource(ConnectionProperties inner)
  {
    this.inner = inner;
    if(this.inner != null)
      this.inner.setParent(this);
  }
  
  @Override
  public void setParent(EventSink2 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public EventSink2 getParent()
  {
    return parent;    
  }

  @Override
  public void setContext(RemoteFileService props)
  {
    // The context must be an AbstractCsvConnection or the cast throws; it is passed down so every
    // layer in the chain uses the same connection.
    this.props = (AbstractCsvConnection)props;
    if(inner != null)
      inner.setContext(props);
  }
  
  @Override
  public ConfigSource2 getSourceInfo()
  {
    // Reads from the context, so this fails until setContext has been called.
    return props.getConfig();
  }
  
  @Override
  public ConnectionProperties getInner()
  {
    return inner;
  }

  @Override
  public abstract boolean hasMoreRows() throws Exception;  
  @Override
  public abstract void setAutoCommit(boolean autoCommit) throws Exception;
  @Override
  public abstract void beginTransaction() throws Exception;
  @Override
  public abstract void commit() throws Exception;
  @Override
  public abstract void rollback() throws Exception;
  @Override
  public abstract int getRowCount() throws Exception;
  @Override
  public abstract void setFetchSize(int size) throws Exception;
  @Override
  public abstract void close() throws Exception;
  
  @Override
  public abstract String[] getCatalogs() throws Exception;
  
  /**
   * Get list of schemas
   * @param schema - schema name pattern
   * @return array of schemas
   */
  @Override
  public abstract ParameterSet[] getSchemas(String schema) throws Exception;
  @Override
  public abstract RowSet[] getTables(String catalog, String schema, String table) throws Exception;
  @Override
  public abstract RowSet[] getViews(String catalog, String schema, String name) throws Exception;
  @Override
  public abstract Column[] getColumns(String catalog, String schema, String table) throws Exception;
  
  @Override
  public abstract ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception;
  @Override
  public abstract IndexInfo[] getProcedures(String catalog, String schema, String table) throws Exception;
  @Override
  public abstract ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procedureName) throws Exception;
  
  /**
   * Delegates command creation to the inner layer; a layer with no inner layer returns null.
   */
  @Override
  public ResultCursor execute(Query query) throws Exception
  {
    if(inner != null)
      return inner.createCommand(query);
    
    return null;
  }  
  
  @Override
  public abstract ResultCursor execute(Query query, ExecutionContext context, int pageSize) throws Exception;
  
  @Override
  public abstract void open() throws Exception;
  @Override
  public abstract void reset() throws Exception;
  @Override
  public abstract void cancel() throws Exception;
  

  public List<ConnectionSettings4> queryInfoFor(String tableName, boolean isNormalized) throws Exception {
    Hashtable<String,String> params = new Hashtable<String, String>();
    params.put("@info", "1");
    List<ConnectionSettings4> result = runCommand(null, null, 0, buildFilePath(tableName, isNormalized), params, 1, CallType.CALL_INFO);
    return result;
  }
  
  /**
   * Same request as queryInfoFor, but the source is used exactly as given.
   */
  public List<ConnectionSettings4> queryInfo(String source) throws Exception {
    Hashtable<String,String> params = new Hashtable<String, String>();
    params.put("@info", "1");
    List<ConnectionSettings4> result = runCommand(null, null, 0, source, params, 1, CallType.CALL_INFO);
    return result;
  }  
  
  @Override
  public SourceProvider evaluate(Query query) throws Exception {
    return props.createQueryEvaluator().evaluate(query);
  }
  
  @Override
  public RemoteFileService getContext() {
    return props;
  }
  
  /**
   * A name that already contains a dot is joined to the data directory unchanged. Otherwise an
   * extension is added, so "orders" gives the data directory joined with "orders.rsd" when
   * isNormalized is true, or with "orders.rsb" when it is false.
   */
  protected String buildFilePath(String baseTableName, boolean isNormalized) {
    if(baseTableName.indexOf('.')>=0) {
      return joinPath(props.getDataDirectory(), baseTableName);
    }
    return joinPath(props.getDataDirectory(), baseTableName) + (isNormalized?".rsd":".rsb");
  }
  
  /**
   * For GETDELETED the name comes from the call, then the exec part, then the third part of the
   * qualified name parsed from the SQL text; other operations use the statement's table. An empty
   * string is returned when nothing applies, including a qualified name with fewer than three
   * parts.
   */
  protected static String extractTableName(ParsedStatement statement, int operation) throws Exception
  {
    String baseTableName = "";

    if (operation == OP_GET_DELETED) {
      if(statement.getCall() != null) {
        baseTableName = statement.getCall().getTableName();
      } else if(statement.getExec() != null) {
        baseTableName = statement.getExec().getTableName();
      } else {
        String[] parts = SourceUtil.splitQualifiedName(new StatefulParser(statement.getSql()));
        if(parts.length >= 3) {
          baseTableName = parts[2]; 
        }
      }
    } else if (statement.getTable() != null) {
      baseTableName = statement.getTable().getName();
    }
    return baseTableName;
  }

  /**
   * Returns the size text for a column. An empty, zero or negative size on a "string" column
   * becomes the connection's default string size, and a parse failure leaves the size as given.
   * When maxprecision is positive, decimal, double and float columns take that value whatever
   * their size; with maxprecision 18, a "double" of size "10" yields "18".
   */
  protected String resolveColumnSize(String size, String type) throws ApiException2 {
    String newSize = size;
    
    try {
      int sz = 0;
      
      if(size != null && size.length() > 0)
        sz = Integer.parseInt(newSize);
      
      if(sz <= 0 && type.equalsIgnoreCase("string")) 
        newSize = "" + props.getDefaultStringSize();
    }
    catch(Exception e) {
    }
    
    // maxPrecision is set to 0 before parsing, so an invalid property value makes only the first
    // call throw, and later calls behave as if no limit were set.
    if(maxPrecision == -1) {
      String maxPrecisionStr = props.getProperty("maxprecision");
      maxPrecision = 0;
      if(maxPrecisionStr != null && !maxPrecisionStr.equals("")) {
        try{
          maxPrecision = StringUtil.parseInt(maxPrecisionStr);
        }
        catch(Exception e) {
          throw ErrorFactory2.create("InvalidConnectionProperty", "Incorrect value for the connection property Max Precision. It requires an integer. The following value was provided: {0}.", new Object[]{maxPrecisionStr});
        }
      }
    }
      
    if(maxPrecision > 0) {
      String typeName = type.toLowerCase();
      if(typeName.equals("decimal") || typeName.equals("double") || typeName.equals("float")) {
        return ""+maxPrecision;
      }
    }
    return newSize;
  }
  
  /**
   * Maps a type to "string" when its lower-cased form is in the comma-separated ignoretypes list,
   * or when that list holds "*". With "date,time", a "DATE" column becomes "string" while "int" is
   * kept. A null type also becomes "string".
   */
  protected String resolveIgnoredType(String type) throws ApiException2 {
    String newType = type;
    
    // The property is parsed only once; a missing or empty property leaves the list empty, so no
    // type is remapped.
    if(ignoredTypes == null) {
      ignoredTypes = new ArrayList<String>();
      String ignoreTypeStr = props.getProperty("ignoretypes");
      if(ignoreTypeStr != null && !ignoreTypeStr.equals("")) {
        ignoreTypeStr = ignoreTypeStr.toLowerCase();
        try {
          String[] its = StringUtil.split(ignoreTypeStr, ',');
          for(int i=0; i<its.length; i++) {
            ignoredTypes.add(its[i]);
          }
        }
        catch(Exception e) {
          throw ErrorFactory2.create("InvalidConnectionProperty", "Incorrect value for the connection property Ignore Types. It must be a comma-separated string of types. The following value was provided: [{0}].", new Object[]{ignoreTypeStr});
        }
      }
    }
    if(ignoredTypes.size() > 0) {
      if(ignoredTypes.contains("*") || (type != null && ignoredTypes.contains(type.toLowerCase()))) {
        newType = "string";
      }
    }
    
    if(newType == null) {
      newType = "string"; // a missing type falls back to string
    }
    return newType;
  }
  
  /**
   * Resolved once and cached. Providers that support multiple schemas always get "CSV"; otherwise
   * the connection's schema names the provider, with "CSV" used when the schema is empty.
   */
  protected CsvSystemScripts getDialect() throws ApiException2  {
    String provider;
    if(dialect == null) {
      if(CsvProviderRegistry.capabilities.isSupported(ConnectionProperty.SupportsMultipleSchemas))
        provider = "CSV";
      else {
        provider = props.getSchema();
        if(StringUtil.isNullOrEmpty(provider))
          provider = "CSV";
      }
      dialect = CsvSystemScripts.forProvider(provider); 
    }
    return dialect;
  }
  
  /**
   * Turns a query into a result cursor. Command type 4 and queries keep OP_NONE, and other
   * statements map their action to an operation code, with INSERT and UPSERT both giving
   * OP_INSERT. The resulting code is passed to the reader.
   */
  protected ResultCursor executeCommand(Query query, ExecutionContext ctx, int pageSize, String tableName, Hashtable params) throws Exception
  {
    TableReader src;
    int operation = 0;
    int commandType = query.getCommandType();
    ParsedStatement parsedStatement = query.getParsedStatement();
    
    if(!(commandType == 4 || parsedStatement.isQuery())) {
      if(parsedStatement.getAction() == DialectKind.UPDATE)
        operation = OP_UPDATE;
      else if(parsedStatement.getAction() ==DialectKind.INSERT || parsedStatement.getAction() == DialectKind.UPSERT)
        operation = OP_INSERT;
      else if(parsedStatement.getAction() ==DialectKind.DELETE)
        operation = OP_DELETE;
      else if(parsedStatement.getAction() == DialectKind.GETDELETED)
        operation = OP_GET_DELETED;
    }
    
    AbstractDataStatement owner = findOwnerStatement();
    // Progress is reported at level 2 only when the SQL run here differs, ignoring case, from the
    // owning statement's own command text.
    if(owner != null && parsedStatement != null && !StringUtil.equalsIgnoreCase(owner.getCommand().getText(), parsedStatement.getSql())) {
        props.onProgress(MessageFormatter.format("Executing query: [{0}].", new Object[]{parsedStatement.getSql()}), 2);
    }
    
    // The slicer comes from provider capabilities; when it returns at least one slice, a
    // ChainedReader reads the slices in turn, and otherwise the query is read whole by one reader.
    QuerySlicer slicer = (QuerySlicer) CsvProviderRegistry.capabilities.getService(ConnectionProperty.QuerySlicer);
    if(slicer == null) {
      src = createTableReader(query, ctx, pageSize, operation, tableName, params);
    }
    else {
      Query[] slices = slicer.slice(props, query);
      if(slices != null && slices.length > 0) {
        src = new ChainedReader(this, slices, ctx, pageSize, operation, tableName, params);
      }
      else {
        src = createTableReader(query, ctx, pageSize, operation, tableName, params);
      }
    }
    // The page size is passed on as the result set's mode.
    return createResultSet(owner, query.getParsedStatement(), commandType, pageSize, src);
  }
  
  /**
   * Builds the result from the reader's first batch. Statements with no select, delete or modify
   * clause and no forced columns yield either a result over that batch or an affected-row count.
   * All others get a QueryResultSet that keeps reading from the reader, with columns resolved from
   * a schema.
   */
  protected AbstractResultSet3 createResultSet(AbstractDataStatement owner, ParsedStatement parsedStatement, int commandType, int mode, TableReader src) throws Exception {
    List<ConnectionSettings4> settings;
    TableRef tableRef = null;
    // The table reference comes from the statement buffer, then, for command type OP_GET_DELETED,
    // from the third part of the qualified name. Failing both, a "DUMMY" reference is used so
    // later name lookups still have a table.
    if(parsedStatement.getBuffer()!=null) {
      tableRef = parsedStatement.getBuffer().getTableRef();
    }
    else if(commandType == OP_GET_DELETED) {
      String parts[] = SourceUtil.splitQualifiedName(new StatefulParser(parsedStatement.getSql())); 
      if(parts.length >= 3)
        tableRef = new TableRef(parts[2]);
    }
    
    if(tableRef==null)
      tableRef = new TableRef("DUMMY");
    
    settings = src.nextBatch();
    
    // A pass-through non-query needs command type 1 and the queryPassthrough property set to true.
    // Unless the statement is one, exec, call and buffer-less statements take their columns from
    // the reader metadata.
    boolean isExecuteNonQuery = commandType == 1 && StringUtil.toBoolean(this.props.getProperty(ConnectionKeys.queryPassthrough), false);
    boolean forceSchemaColumns = !isExecuteNonQuery && (parsedStatement.getExec() != null || parsedStatement.getCall() != null || parsedStatement.getBuffer() == null);
    
    if(parsedStatement.getSelectClause() == null && parsedStatement.getDeleteClause() == null && parsedStatement.getModifyClause() == null && !forceSchemaColumns && !isExecuteNonQuery) {
      // The count defaults to 1. Only when the first row carries "@isnonquery" is it read from
      // "affectedrows", still falling back to 1 if that is not a number. An empty first batch
      // returns just this count.
      int affectedRecords = 1;
      if(settings != null && settings.size()>0) {              
        if(settings.get(0).getValue("@isnonquery") != null)
          affectedRecords = StringUtil.toInt(settings.get(0).getValue("affectedrows"), 1);
        // The select statement is rebuilt from the first row, so that row's names define the
        // result's columns.
        parsedStatement = MetadataColumnResolver.selectStatement(settings.get(0), tableRef);
        Hashtable schemaDefs = props.getTableDefinitions(parsedStatement.getTable());
        MetadataColumnResolver resolver = new MetadataColumnResolver(this.props, null, tableRef.getCatalog(), tableRef.getSchema(), tableRef.getName(), schemaDefs);
        parsedStatement.getBuffer().setResolver(resolver);
        return new QueryResultSet(settings, parsedStatement.getBuffer(), props, owner, affectedRecords, QueryMode.forMode(mode), false, true /*opsAsPrefix*/);
      }
      return new ResultSlice(affectedRecords);
    }else{
      ExpressionVisitor visitor = null;
      // The remaining definitions decide the keyword: when they are null the keyword is cleared
      // and the schema path below is used, while a pass-through non-query with definitions always
      // uses "FullSchema".
      List defs = src.readRemaining();
      String keywords = getSourceInfo().getKeywords();
      if(!StringUtil.isNullOrEmpty(keywords) || isExecuteNonQuery)
      {
        if(defs != null)
        {
          if(isExecuteNonQuery)
            keywords = "FullSchema";
        }
        else
          keywords = null;
      }

      ParsedStatement selectStatement;
      // Without a keyword, forced statements take columns from the reader metadata and return a
      // count of 0 when there are none; other statements use the stored table definitions.
      if(StringUtil.isNullOrEmpty(keywords))
      {
        Hashtable schemaDefs;
        if(forceSchemaColumns)
        {
          ColumnMetaDataList schema = src.getMetadata();
          if(schema.getColumnCount() == 0)
            return new ResultSlice(0);
          schemaDefs = new Hashtable();
          schemaDefs.put(tableRef.getName().toLowerCase(), schema);
          selectStatement = MetadataColumnResolver.buildSchema(schema, tableRef.getName(), false);
        }
        else
        {
          schemaDefs = props.getTableDefinitions(parsedStatement.getTable());
          if(parsedStatement.getSelectClause() != null && parsedStatement.getSelectClause().isEmptyQuery())
            selectStatement = QueryOptimizer.rewriteQueryWithTables(parsedStatement, schemaDefs, null);
          else if(parsedStatement.getDeleteClause() != null)
          {
            // The first row's DELETEBY value lists the columns to return, so "Id, Key" on table
            // Orders gives "SELECT [Id], [Key] FROM [Orders]". Without it, columns come from the
            // stored definition found by the table's lower-cased name.
            StringBuilder sb = new StringBuilder();
            if(settings.size() > 0)
            {
              String props = settings.get(0).getValue("DELETEBY"); //$NON-NLS-1$
            
              if(!StringUtil.isNullOrEmpty(props))
              {
                String[] srcQualifier = StringUtil.splitTrimmed(props, true,',');
                for(String prop: srcQualifier)
                {
                  if(sb.length() > 0)
                    sb.append(", ");
                  sb.append("[").append(prop).append("]");
                }
              }
            }
            String baseName = tableRef.getName();
            if(sb.length() > 0)
              selectStatement = ParsedStatement.parse("SELECT " + sb.toString() + " FROM [" + baseName + "]");
            else
              selectStatement = MetadataColumnResolver.buildSchemaInContext((ColumnMetaDataList)schemaDefs.get(baseName.toLowerCase()), baseName, true, parsedStatement.getBuffer());
          }
          else
            selectStatement = parsedStatement;
        }
        // The table resolver is loaded from the original statement, so the column resolver can map
        // the names that statement uses.
        TableResolver2 sr = new TableResolver2(props);
        sr.loadFromParse(parsedStatement, null);
        visitor = new MetadataColumnResolver(this.props, sr, tableRef.getCatalog(), tableRef.getSchema(), tableRef.getName(), schemaDefs);
      }
      else
      {
        // Only "FullSchema" is accepted, and any other keyword raises "Keyword not supported".
        // Columns then come from a mapping built over the first batch and the remaining
        // definitions.
        if(!keywords.equalsIgnoreCase("FullSchema"))
          throw new ApiException2("", ErrorFactory2.format("Keyword not supported: '{0}'", new Object[]{keywords}));
        visitor = new TableSchemaMapping(props, tableRef.getName(), settings, defs);
        selectStatement = MetadataColumnResolver.buildSchemaInContext(((TableSchemaMapping)visitor).getMetadata(), tableRef.getName(), false, parsedStatement.getBuffer());
      }

      if(selectStatement.getSelectClause() != null)
        selectStatement.getSelectClause().setResolver(visitor);

      // Capability flags choose how column names are prefixed in joined results; by default full
      // column names are off and table-alias prefixes are on.
      boolean opsFullColumnNameForJoins = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.ADOOpsFullColumnNameForJoins, false);
      boolean opsTableAliasAsPrefix = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.ADOOpsTableAliasAsPrefix, true);

      return new QueryResultSet(src, selectStatement.getBuffer(), props, owner, -1, QueryMode.forMode(mode), opsFullColumnNameForJoins, opsTableAliasAsPrefix);
    }

  }

  /**
   * Runs one row source through the retrying handler. When an error was recorded, the first one is
   * rethrown as a ConditionException and no rows are fetched; otherwise the fetched rows are
   * returned.
   */
  protected List<ConnectionSettings4> runCommand(Query query, ExecutionContext ctx, int pageSize, Object source, Hashtable params, int commandType, CallType operationType) throws Exception
  {
    AbstractQueryTask rowSrc = newRowSource(query, ctx, commandType, pageSize, source, params, operationType);
    
    RetryingRequestHandler rc = new RetryingRequestHandler(rowSrc.getConnection(), rowSrc);
    rc.run();
    List list = rc.getErrors();
    if(list.size() > 0) {
      throw (ConditionException) list.get(0);
    }
    return rowSrc.fetchRows();
  }
  
  /**
   * Native libraries are looked for in the directory of the connection's location, then in its
   * "bin" subfolder; the first folder holding any .dll file becomes the package directory. Any
   * failure during the lookup is ignored, and the provider is then created with no package
   * directory.
   */
  public static CsvProvider loadConfig(AbstractCsvConnection ds) throws ApiException2
  {
    String packageName = null;
    try{
      String libDir = StringUtil.getDirectory(ds.getLocation2());
      if(!StringUtil.isNullOrEmpty(libDir)){
        // native libraries are looked up in the directory itself, then in its bin subfolder
        String binDir = StringUtil.combinePath(libDir, "bin");
        String libs[] = StringUtil.listFiles(libDir, "*.dll");
        if(libs.length != 0)
          packageName = libDir;
        else
          if(StringUtil.directoryExists(binDir) && StringUtil.listFiles(binDir, "*.dll").length != 0)
            packageName = binDir;
      }
    }catch(Exception exc){
    }

    CsvProvider conf = new CsvProvider(null, packageName, createDefaultLogger());
    return conf;
  }

  /**
   * Only null falls back to the connection's catalog; an empty string is kept as given, and
   * defaultSchema below works the same way.
   */
  protected String defaultCatalog(String catalog)
  {
    if(catalog == null)
      catalog = props.getCatalog();
    return catalog;
  }
  protected String defaultSchema(String schema)
  {
    if(schema == null)
      schema = props.getSchema();
    return schema;
  }

  /**
   * Drops one trailing slash and then a trailing "db.rsc" from the first path. It joins the two
   * with a slash unless the second already starts with one, and an empty first path yields the
   * second unchanged. For example "/data/" and "orders.rsd" give "/data/orders.rsd".
   */
  protected static String joinPath(String path1, String path2)
  {
    String path = path1;
    if(path.endsWith("/"))
      path = path.substring(0, path.length()-1);
    if(path.endsWith("db.rsc"))
        path = path.substring(0, path.length() - "db.rsc".length());

    if(path2.startsWith("/"))
      path = path + path2;
    else if(!StringUtil.isNullOrEmpty(path))
      path = path + "/" + path2;
    else
      path = path2;
    return path;
  }

  /**
   * Returns null unless both digit values are non-empty and the type is decimal, double or float.
   * If decimalDigits is greater than debugDecimalDigits, the result is one less than
   * debugDecimalDigits; otherwise decimalDigits is returned unchanged. So "6" against "5" gives
   * "4", while "3" against "5" gives "3". Non-numeric values raise an invalid schema configuration
   * error.
   */
  protected static String resolveScale(String debugDecimalDigits, String decimalDigits, String type) throws ApiException2 {
    int debugDecimal;
    int decimal;
    if(decimalDigits == null || decimalDigits.equals("")
            || debugDecimalDigits == null || debugDecimalDigits.equals(""))
      return null;

    String typeName = type.toLowerCase();
    if(!typeName.equals("decimal") && !typeName.equals("double") && !typeName.equals("float"))
      return null;

    try {
      debugDecimal = StringUtil.parseInt(decimalDigits);
      decimal = StringUtil.parseInt(debugDecimalDigits);
      if(debugDecimal > decimal) return (decimal - 1)+"";
      return decimalDigits+"";
    }
    catch(Exception e) {
      throw ErrorFactory2.create("InvalidConnectionProperty", "Invalid schema configuration: The scale and size (precision) must be numeric.", new Object[0]);
    }
  }

  private static ClassResolver createDefaultLogger() {
    return ClassLookup.getInstance();
  }

  /**
   * Builds an ObjectQuery that shares the connection, owner statement, dialect and refreshed
   * configuration, with this layer as its chain.
   */
  protected AbstractQueryTask newRowSource(Query query, ExecutionContext ctx, int commandType, int pageSize, Object source, Hashtable params, CallType operationType) throws ApiException2 {
    return new ObjectQuery(ensureConfig(), props, findOwnerStatement(), getDialect(), query, ctx, pageSize, source, commandType, operationType, params, this /*chain*/);
  }

  /**
   * Same as the overload above, but builds a CacheStore that also receives the given feed handler.
   */
  protected AbstractQueryTask newRowSource(Query query, ExecutionContext ctx, int commandType, int pageSize, Object source, Hashtable params, CallType operationType, FeedHandler tableReader) throws ApiException2 {
    return new CacheStore(ensureConfig(), props, findOwnerStatement(), getDialect(), query, ctx, pageSize, source, commandType, operationType, params, tableReader, this /*chain*/);
  }

  /**
   * In iterator mode, MaxThreads (default 5, values below 1 treated as 1) chooses a PagedResultSet
   * when more than one thread is allowed. A single thread, an HTTPTestFile setting, a write
   * command or non-iterator mode all give a PagedQueryResult. The commandType parameter receives
   * the operation code from executeCommand.
   */
  AbstractRowSource2 createTableReader(Query query, ExecutionContext ctx, int pageSize, int commandType, String source, Hashtable params)
  {
    boolean iteratorMode = CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.IteratorMode, false);
    if(iteratorMode) {
      int maxThreads = props.getIntProperty("MaxThreads", 5);
      if(maxThreads <= 0)
        maxThreads = 1;
      if(maxThreads == 1 || !StringUtil.isNullOrEmpty(props.getProperty("HTTPTestFile")) || isWriteCommand(query)) {
        return new PagedQueryResult(this, props, findOwnerStatement(), query, ctx, pageSize, source, commandType, CallType.CALL_TABLE_DATA, params);
      }
      return new PagedResultSet(this, props, findOwnerStatement(), query, ctx, pageSize, source, commandType, CallType.CALL_TABLE_DATA, params);
    }
    return new PagedQueryResult(this, props, findOwnerStatement(), query, ctx, pageSize, source, commandType, CallType.CALL_TABLE_DATA, params);
  }

  /**
   * Walks up the parent links, starting above this object, and returns the nearest
   * AbstractDataStatement, or null when the chain ends without one.
   */
  private AbstractDataStatement findOwnerStatement()
  {
    EventSink2 parent = this;
    while(parent.getParent() != null) {
      parent = parent.getParent();
      if(parent instanceof AbstractDataStatement)
        return (AbstractDataStatement)parent;
    }
    return null;
  }

  /**
   * Builds string-typed column metadata for a call's results. Procedure parameters with direction
   * 4 come first and keep their own length and ordinal. Then, if the first row is multi-valued,
   * its sorted keys each become a column; otherwise each name in each row does. These generated
   * columns have size "2000" and positions counted from 0 in the order added.
   */
  private ColumnMetaDataList buildSchema(String catalog, String schema, String tableName, List<ConnectionSettings4> settings) throws Exception
  {

    ProcedureColumnList outParams = props.getProcedureColumnList(catalog, schema, tableName);
    List<Column> table = new ArrayList<Column>();
    List<String> names = new ArrayList<String>();
    if(outParams.size() > 0)
    {
      for(int i = 0; i < outParams.size(); i++)
      {
        int type = outParams.getDirection(i);
        if(type == 4)
        {
          String sln = outParams.getCatalogName(i);
          String qlf = outParams.getSchemaName(i);
          String prc = outParams.getProcedureName(i);
          String nm = outParams.getColumnName(i);
          int t = outParams.getLength(i);
          int sz = outParams.getOrdinal(i);

          String typeName = NameNormalizer.sqlTypeName(outParams.getType(i));
          Column col = NameNormalizer.createColumnMetadata(sln, qlf, prc, nm, t + "", sz, typeName, false, true, null, "", "", "", false, null, false);
          table.add(col);
          names.add(nm);
        }
      }
    }

    String catalogName = catalog;
    if(catalogName == null)
      catalogName = props.getCatalog();
    String schemaName = schema;
    if(schemaName == null)
      schemaName = props.getSchema();

    int pos = 0;
    String typeName = "string";
    HashMap mv = null;
    if(settings != null && settings.size() > 0 && settings.get(0).isMultiValued())
      mv = settings.get(0).getAllValues();
    if(mv != null)
    {
      MapNames keys = new MapNames(mv);
      keys.sort();
      for(int iKey = 0; iKey < keys.count(); iKey++)
      {
        Column col = NameNormalizer.createColumnMetadata(catalogName, schemaName, tableName, keys.getName(iKey), "2000", pos++, typeName, false, true, null, "", "", "", false, null, false);
        table.add(col);
      }
    }
    else
    {
      for(ConnectionSettings4 queryParam : settings)
      {
        String[] qparts = queryParam.getNames();
        for(int i = 0; i < qparts.length; i++)
        {
          String cn = qparts[i];
          int cntvals = mv != null ? 1: queryParam.getValueCount(cn);
          if(props.isDebugEnabled())
            cntvals = cntvals > 0 ? 1: 0;
          // A name with several values gets an extra "name#" column, then one column per value
          // named "name#" plus the formatted index starting at 1; debug mode counts at most one
          // value, so such names stay single. Names already present, compared ignoring case, and
          // rows@next are skipped.
          if(cntvals > 1)
          {
            String hna0 = cn + "#";
            if(!containsPattern(names, hna0))
            {
            Column col = NameNormalizer.createColumnMetadata(catalogName, schemaName, tableName, hna0, "2000", pos++, typeName, false, true, null, "", "", "", false, null, false);
            table.add(col);
            names.add(hna0);
          }
          }
          for(int iCn = 0; iCn < cntvals; iCn++)
          {
            String hn = cn;
            if(cntvals > 1)
              hn += "#" + StringUtil.formatNumber(iCn + 1);
            if(StringUtil.equalsIgnoreCase(hn, ROWS_NEXT_KEY))
              continue;
            if(containsPattern(names, hn))
              continue;
            Column col = NameNormalizer.createColumnMetadata(catalogName, schemaName, tableName, hn, "2000", pos++, typeName, false, true, null, "", "", "", false, null, false);
            table.add(col);
            names.add(hn);
          }
        }
      }
    }

    return new ColumnMetaDataList(table.toArray(new Column[table.size()]));
  }

  /**
   * An exact, case-insensitive name comparison; no wildcard matching is done.
   */
  private boolean containsPattern(List<String> names, String pattern)
  {
    for(String nm: names)
      if(StringUtil.equalsIgnoreCase(nm, pattern))
        return true;
    return false;
  }

  private boolean isSchemaQuery(List<ConnectionSettings4> settings)
  {
    if(settings != null && settings.size() > 0)
    {
      ConnectionSettings4 cs = settings.get(0);
      try
      {
        if(cs.getValue("@isschema") != null)
          return true;
      }
      catch(ApiException2 e)
      {
      }
    }
    return false;
  }

  /**
   * The first call loads the configuration from the context, and each later call refreshes the
   * cached instance in place.
   */
  private CsvProvider ensureConfig() throws ApiException2 {
    if(config == null) {
      config = loadConfig(props) ;
    }
    else
        config.refresh();

    return config;
  }

  /**
   * Every action other than SELECT and GETDELETED counts as a write, which keeps such commands on
   * the single-threaded reader.
   */
  private static boolean isWriteCommand(Query query)
  {
    DialectKind op = query.getParsedStatement().getAction();
    return op == DialectKind.SELECT || op == DialectKind.GETDELETED ? false : true;
  }
}
