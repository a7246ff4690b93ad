/*
 * Base for connection and statement layers that can wrap another Connection3 and pass the parent
 * link and the shared connection down to it. Queries run through executeQuery, which maps the
 * command kind to a result type, picks a row cursor (sequential, paged or sliced), and hands the
 * rows to buildResultSet to attach a column schema and build a QueryResult. Metadata and script
 * calls go through execute, which builds an executor with the cached loader and script catalog.
 * setConnection must run before almost every other member, since they read properties, directories
 * and resolvers from that connection. Per-connection settings such as max precision and ignored
 * types are read once and kept.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public abstract class AbstractStatement3 implements Connection3, ConnectionProperties2, QueryEvaluator
{
	static DualModeLock generateSchemaTask = new DualModeLock(1, "GenerateSchemaFiles");
  /**
   * Key that buildColumnSchema leaves out when it turns row keys into columns, because it compares
   * against the same literal.
   */
  public static final String ROWS_NEXT_KEY = "rows@next";
	public static final int MODE_NONE = 0;
  public static final int MODE_ONE = 1;
  public static final int MODE_TWO = 2;
  public static final int MODE_THREE = 3;
  public static final int MODE_FOUR = 4;
  public static final int NO_VALUE = -1;
	public static final int FLAG_16 = 0x00000010;
  public static final int FLAG_256 = 0x00000100;
  public static final int FLAG_4096 = 0x00001000;
  public static final int FLAG_65536 = 0x00010000;
  public static final int FLAG_1048576 = 0x00100000;
  public static final int FLAG_16777216 = 0x01000000;
  /**
   * -1 means the maxprecision property is not read yet; after the first read 0 means no cap.
   */
  private int maxPrecision = -1;
  /**
   * Null until applyIgnoreTypes first reads the ignoretypes property; then holds the lowercased
   * type names, or stays empty when the property is unset.
   */
  private java.util.ArrayList<String> ignoreTypes = null;
	/**
	 * Built on first use by getProvider and kept for the life of this object.
	 */
	private ScriptCatalog provider;
  /**
   * Optional inner layer; executeCommand and setConnection are forwarded to it when present.
   */
  protected Connection3 wrapped; 
  /**
   * Set by the layer above; findParentConnection walks this chain upward.
   */
  protected ConnectionProperties2 parent;
  protected RedisConnection2 connection;
  /**
   * Created on the first getLoader call and reloaded on every later call.
   */
  private RedisDataProvider loader;

  /**
   * Registering this object as the inner layer's parent lets findParentConnection reach outer
   * layers from the inner one.
   */
  protected AbstractStatement3(Connection3 wrapped) {
    this.wrapped = wrapped;
    if (this.wrapped != null)
      this.wrapped.setParent(this);
  }

	@Override
	public void setParent(ConnectionProperties2 parent){
		this.parent = parent;
	}
  
  @Override
  public ConnectionProperties2 getParent(){

    return parent;
  }

  @Override
  public void setConnection(Connection6 connection) {
    // The cast throws ClassCastException for any other Connection6 type; the same connection is
    // then pushed down the whole wrapped chain.
    this.connection = (RedisConnection2) connection;
    if(wrapped != null)
      wrapped.setConnection(connection);
  }

  @Override
  public ConfigContext getConfigContext(){
    // Needs setConnection to have run first, because connection is null until then.
    return connection.getConfigContext();
  }

  @Override
  public Connection3 getDelegate(){
    return wrapped;
  }

  @Override
  public abstract boolean getAutoCommit() throws Exception;

  @Override
  public abstract void setAutoCommit(boolean autoCommit) throws Exception;
  
  @Override
  public abstract void commit() throws Exception;

  @Override
  public abstract void rollback() throws Exception;

  @Override
  public abstract void close() throws Exception;

  @Override
  public abstract int getTransactionIsolation() throws Exception;

  @Override
  public abstract void setTransactionIsolation(int hold) throws Exception;

  @Override
  public abstract void open() throws Exception;

  @Override
  public abstract String[] getCatalogs() throws Exception ;

  @Override
  public abstract TableInfo[] getSchemas(String schema) throws Exception ;

  @Override
  public abstract TableInfo3[] getTables(String schema, String columns, String name) throws Exception ;

  @Override
  public abstract TableInfo3[] getViews(String schema, String columns, String name) throws Exception ;

  @Override
  public abstract ColumnInfo2[] getColumns(String schema, String tableName, String columnName) throws Exception ;

  @Override
  public abstract IndexInfo[] getIndexes(String schema, String tableName, String indexName) throws Exception ;

  @Override
  public abstract ProcedureInfo[] getProcedures(String schema, String procedureSchema, String procedureName) throws Exception ;

  @Override
  public abstract ProcedureParamInfo[] getProcedureParameters(String schema, String procedureSchema, String procedureName) throws Exception ;
	
  @Override
  public QueryResult executeCommand(PreparedHandle command) throws Exception {
    // Without an inner layer there is nothing to run here, so the result is null.
    if (wrapped != null)
      return wrapped.executeCommand(command);
    return null;
  }

  @Override
  public abstract QueryResult executeBatch(PreparedHandle hnd, ParameterList params, int batchLength) throws Exception;

  @Override
  public abstract void cancel() throws Exception;

  @Override
  public abstract void reset() throws Exception;

  @Override
  public abstract void refresh() throws Exception;

	@SuppressWarnings("unchecked")
  public List<SettingsStore2> fetchTableInfo(String url, boolean rsdFile) throws Exception {
		// The @info header with result type 1 and CALL_INFO asks the script for its metadata rows
		// instead of data; e.g. url "orders" with rsdFile true resolves to the data directory plus
		// "/orders.rsd".
		Hashtable headers = new Hashtable();
		headers.put("@info", "1");
		return execute(null, null, 0, resolveFileName(url, rsdFile), headers, 1, Notifier.CALL_INFO);
  }	
  
	@SuppressWarnings("unchecked")
  public List<SettingsStore2> fetchInfo(String url) throws Exception {		
		// Same request as fetchTableInfo, but the location is used as given, with no directory or
		// extension added.
		Hashtable headers = new Hashtable();
		headers.put("@info", "1");
		return execute(null, null, 0,url, headers, 1, Notifier.CALL_INFO);
  }

  @Override
  public Fetcher getParameters(PreparedHandle command) throws Exception {
    return connection.getParameterResolver().getParameters(command);
  }

  @Override
  public RedisSession getConnection(){
    return connection;
  }

  // The evaluator members under QueryEvaluator's names hand on to the ones above.

  @Override
  public Fetcher analyze(CallContext request) throws Exception {
    return connection.getParameterResolver().analyze(request);
  }

  @Override
  public RedisSession getSchema() {
    return getConnection();
  }

  @Override
  public void setSchema(RedisSession schema) {
    setConnection(schema);
  }

  @Override
  public void setSession(RedisSession session) {
    setConnection(session);
  }

  protected String resolveFileName(String location, boolean rsdFile) {
    // Any dot counts as an extension being present, even one in a folder name; otherwise ".rsd" or
    // ".rsb" is added, so "orders" with rsdFile false becomes "orders.rsb" under the data
    // directory.
    if (location.indexOf('.') >= 0)
      return joinPath(connection.getDataDirectory(), location);
    else
			return joinPath(connection.getDataDirectory(), location) + (rsdFile ? ".rsd" : ".rsb");
  }

	
  protected static String getTypeName(SqlStatement parser, int mode) throws Exception 
  {
    // Mode 4 takes the table from a CALL or EXEC node, or else the third token of the raw SQL, and
    // returns "" when there are fewer than three tokens.
    if (mode == 4)
    {
      if (parser.getCall() != null)
        return parser.getCall().getTableName();
      else if (parser.getExec() != null)
        return parser.getExec().getTableName();
      else 
      {
        String[] tokens = MetadataBinder.tokenize(new KeyedHasher(parser.getSql()));
						
        if (tokens.length >= 3)
          return tokens[2];
        else
          return "";
      }	
    }
    else
    {
      // Other modes use only the parsed statement, giving "" when nothing was parsed.
      if (parser.getParsed() != null)
        return parser.getParsed().getTableName();
      else
        return "";
    }
  }
	
	protected String applyMaxPrecision(String size, String typeName) throws FunctionException
	{
		// A size of 0 or less, or an empty size, is replaced by the connection's default string
		// size, but only for the "string" type; a non-numeric size is left as given because the
		// exception is swallowed.
		int size2 = 0;
		try
		{
			if (size != null && size.length() > 0)
				size2 = Integer.parseInt(size);
						
			if (size2 <= 0){
				if (typeName.equalsIgnoreCase("string"))
					size = "" + connection.getDefaultStringSize();
			}
		}
		catch (Exception e){}
		
		// The property is read once; missing or empty gives 0 (no cap), and a value that does not
		// parse throws InvalidConnectionProperty.
		if(maxPrecision == -1)
		{
			String strMaxPrecision =  connection.getProperty("maxprecision");
      
			maxPrecision = 0;
			if(strMaxPrecision != null && !strMaxPrecision.equals(""))
			{
				try
				{
					maxPrecision = ValueParser.parseInt(strMaxPrecision);
				}
				catch(Exception ex)
				{					
					throw Messages2.createException("InvalidConnectionProperty", "Incorrect value for the connection property Max Precision. It requires an integer. The following value was provided: {0}.", new Object[]{strMaxPrecision});				
				}
			}
		}
    
		// With maxprecision=18, a "Decimal" column of size "38" comes back as "18"; other types
		// keep their size.
		if(maxPrecision > 0)
		{
			String type = typeName.toLowerCase();
			if(type.equals("decimal") || type.equals("double") || type.equals("float"))
			{
				size = maxPrecision + "";
			}			
		}	
		return size;
	}
	
	protected String applyIgnoreTypes(String typeName) throws FunctionException{
		String converted = typeName;
		// The list is built on the first call only, so later changes to the property are not seen
		// by this object.
		if(ignoreTypes == null)
		{
			ignoreTypes = new ArrayList<String>();
			String strItems = connection.getProperty("ignoretypes");
			if(strItems != null && !strItems.equals(""))
			{
				strItems = strItems.toLowerCase();
				try
				{
					String[] items  = StringUtil.split(strItems, ',');
					for (int n2 = 0; n2<items.length; n2++)
						ignoreTypes.add(items[n2]);					
				}
				catch(Exception ex)
				{
					throw Messages2.createException("InvalidConnectionProperty", "Incorrect value for the connection property Ignore Types. It must be a comma-separated string of types. The following value was provided: [{0}].", new Object[]{strItems});				
				}
			}
		}		
		// "*" in the list turns every type into "string"; otherwise matching is case-insensitive,
		// so with "date,time" a type "DATE" becomes "string" while "int" is kept.
		if( ignoreTypes.size() > 0 && (ignoreTypes.contains("*") || (typeName != null && ignoreTypes.contains(typeName.toLowerCase()))))
			converted = "string";	
		
		// A null type name also falls back to "string".
		if (converted == null)		
			converted = "string";	
		return converted;
	}
	
  protected ScriptCatalog getProvider() throws FunctionException {
    if(provider == null){
      String dbms = "Redis";      
      
      // When SupportsMultipleSchemas is not set, the connection's schema name picks the script
      // catalog, with "Redis" as the fallback for an empty name.
      if(!ClassCache.instance.isSet(ConfigKey.SupportsMultipleSchemas))
      {
				dbms = connection.getSchemaName();
        if(StringUtil.isNullOrEmpty(dbms))
          dbms = "Redis";		
			}
			
			provider = ScriptCatalog.forDatabase(dbms);
    }
    return provider;
  }

	protected QueryResult executeQuery(CallContext hnd, ParameterList params, int batchLength, String mode, Hashtable headers)throws Exception
  {
		// Result types: 0 for index 4 or a procedure call, 1 for INSERT or UPSERT, 2 for UPDATE, 3
		// for DELETE, 4 for GETDELETED, and 0 for anything else such as SELECT.
		int resultType = 0;
		int index = hnd.getIndex();
		SqlStatement parser = hnd.getNode();
    if(index == 4 || parser.isProcedureCall() )
			resultType = 0;
		else if(parser.getType() == CommandType.UPDATE)
			resultType = 2;
		else if(parser.getType() == CommandType.INSERT || parser.getType() == CommandType.UPSERT)
			resultType = 1;
		else if(parser.getType() == CommandType.DELETE)
			resultType = 3;
    else if(parser.getType() == CommandType.GETDELETED)
      resultType = 4;

    BaseStatement parent = findParentConnection();
		// The query is logged at level 2 only when it differs from the parent statement's SQL,
		// which keeps the top-level query from being logged twice.
		if(parent != null){
			if(parser != null && !StringUtil.equalsIgnoreCase(parent.getQuery().getSql(), parser.getSql()))
				connection.log(MessageCatalog.format("Executing query: [{0}].", new Object[]{parser.getSql()}), 2);
		}
		QuerySlicer querySlicer = (QuerySlicer) ClassCache.instance.getObject(ConfigKey.QuerySlicer);
		ResultRows results = null;
		// With no slicer configured, or when slicing yields no parts, one iterator runs the whole
		// handle; otherwise SlicedResultRows runs each part and combines their rows.
		if(querySlicer == null)
			results = createIterator(hnd, params, batchLength, resultType, mode, headers);
		else{ 
			CallContext[] hnds = querySlicer.slice(connection, hnd);
			if(hnds == null || hnds.length <= 0)
				results = createIterator(hnd, params, batchLength, resultType, mode, headers);
			else
				results = new SlicedResultRows(this, hnds, params, batchLength, resultType, mode, headers);
		}		
		return buildResultSet(parent, hnd.getNode(), index, batchLength, results);		
	}

  protected QueryResult buildResultSet(BaseStatement parent, SqlStatement parser, int idx, int batchLength, ResultRows info) throws Exception{
    SqlIdentifier tableName = null;
    // Table name order: the parsed identifier, then the third SQL token for index 4, then the
    // placeholder "DUMMY".
    if (parser.getParsed() != null)			
      tableName = parser.getParsed().getIdentifier();			
    else if (idx == 4) {
      String[] info2 = MetadataBinder.tokenize(new KeyedHasher(parser.getSql()));
      if (info2.length >= 3)
        tableName = new SqlIdentifier(info2[2]);
    }
    if(tableName == null)
      tableName = new SqlIdentifier("DUMMY");
			
    java.util.List nonEmptyTables = info.getTables();
    // Passthrough applies only when idx is 1 and the QUERY_PASSTHROUGH property is true; it also
    // turns off the get path.
    boolean passthrough = idx==1 && StringUtil.toBoolean(this.connection.getProperty(ConnectionOptionNames.QUERY_PASSTHROUGH), false);
		
    boolean get = !passthrough && (parser.getExec() != null || parser.getCall() != null || parser.getParsed() == null );
		
    // This branch handles non-queries. The affected count comes from the first row's
    // "affectedrows" only when that row carries "@isnonquery", and defaults to 1; with no rows at
    // all, a bare CacheInitResult reports 1.
    if (parser.getSelect() == null && parser.getDeleted() == null && parser.getXml() == null && !get && !passthrough){
      int affectedRows = 1;
      if(nonEmptyTables != null && nonEmptyTables.size() > 0){
        if(((SettingsStore2) nonEmptyTables.get(0)).getStringProperty("@isnonquery") != null)
          affectedRows = StringUtil.toInt(((SettingsStore2) nonEmptyTables.get(0)).getStringProperty("affectedrows"), 1);             
        SqlStatement schema = ColumnResolver.buildSelectSchema((SettingsStore2) nonEmptyTables.get(0), tableName);            	 
        Hashtable mapping = connection.getTableMapping(schema.getParsed());            
        ElementVisitor walker = new ColumnResolver(connection, null, tableName.getSchema(), tableName.getTable(), tableName.getColumn(), mapping); 	 			
        schema.getParsed().setSchemaProvider(walker);
        return new QueryResultSet(nonEmptyTables, schema.getParsed(), connection, parent, affectedRows, DataTypeUtil.fromCode(batchLength), false, true);
      }
      return new CacheInitResult(affectedRows);
    }

    ElementVisitor schemaProvider = null;
    SqlStatement tmp = null;			
    java.util.List metaTables = info.getMetaTables();
    String schema = getConfigContext().getSchemaType();
		
    // A configured schema type, or passthrough, is kept only when the rows came with meta tables,
    // and passthrough then forces "FullSchema"; without meta tables the schema becomes null and
    // the column-based path below is used.
    if (!StringUtil.isNullOrEmpty(schema) ||  passthrough){
      if (metaTables != null){
        if (passthrough)
          schema = "FullSchema";
      }
      else
        schema = null;
    }
    if (StringUtil.isNullOrEmpty(schema))
    {
      java.util.Hashtable mapping = null;
      // For EXEC, CALL or unparsed commands, the columns come from the rows themselves; an empty
      // column set ends with a zero-row CacheInitResult.
      if (get)
      {
        ColumnSet2 columnTable = info.getColumnTable();
        if (columnTable.getCount() == 0)
          return new CacheInitResult(0);
				
        mapping = new Hashtable();
        // The mapping is keyed by the lowercased column part of the table identifier, the same key
        // the non-get paths use.
        mapping.put(tableName.getColumn().toLowerCase(), columnTable);				
        tmp = ColumnResolver.buildSchema(columnTable, tableName.getColumn(), false);				
      }
      else
      {
				mapping = this.connection.getTableMapping(parser.getParsed());
        if (parser.getSelect() != null && parser.getSelect().hasStar())
          tmp = StarExpander.expandStarsFromTables(parser, mapping, null);
        else if(parser.getDeleted() != null)
        {
          StringBuilder columns = new StringBuilder();
          if(nonEmptyTables.size() > 0)
          {
            // A DELETEBY value on the first row names the key columns; e.g. id and ver on table t
            // give "SELECT [id], [ver] FROM [t]".
            String deleteBy = ((SettingsStore2) nonEmptyTables.get(0)).getStringProperty("DELETEBY");
            if (!StringUtil.isNullOrEmpty(deleteBy))
            {
              for(String item : StringUtil.splitItems(deleteBy, true,','))
              {
                if(columns.length() > 0)
                  columns.append(", ");
                columns.append("[").append(item).append("]");
              }
            }
          }
          String column = tableName.getColumn();
          if(columns.length() > 0)
          {
            String strExpr = "SELECT " + columns.toString() + " FROM [" + column+"]";
            tmp = SqlStatement.parse(strExpr);
          }
          else
          {
            // Without DELETEBY, the deleted-rows schema falls back to the table's full column set
            // from the mapping.
            ColumnSet2 table = (ColumnSet2) mapping.get(column.toLowerCase());
            tmp = ColumnResolver.buildScopedSchema(table, column, true, parser.getParsed());
          }
        }
        else
          tmp = parser;
      }
			
      SchemaCache cache = new SchemaCache(this.connection);
      // The cache is filled from the original command, not from tmp, so column lookups use the
      // statement as the user wrote it.
      cache.loadFromCommand(parser, null);			
			
      schemaProvider = new ColumnResolver(this.connection, cache, tableName.getSchema(), tableName.getTable(), tableName.getColumn(), mapping);
    }
    else if (schema.equalsIgnoreCase("FullSchema"))
    {			
      // FullSchema takes its columns from the meta tables that were returned with the rows instead
      // of from the mapping.
      schemaProvider = new MetadataSchema(this.connection, tableName.getColumn(), nonEmptyTables, metaTables);
      ColumnSet2 columnTable2 = ((MetadataSchema) schemaProvider).getColumns();
			tmp = ColumnResolver.buildScopedSchema(columnTable2, tableName.getColumn(), false, parser.getParsed());				
    }
    else
      throw new FunctionException("", Messages2.format("Keyword not supported: '{0}'", new Object[] { schema }));
    // The schema provider is attached only when tmp has a SELECT.
    if (tmp.getSelect() != null)
      tmp.getSelect().setSchemaProvider(schemaProvider);
    boolean useFullNames =  ClassCache.instance.getBoolean(ConfigKey.ADOOpsFullColumnNameForJoins, false);
    boolean tableNamesAsCatalog =  ClassCache.instance.getBoolean(ConfigKey.ADOOpsTableAliasAsPrefix, true);
		
    // -1 as the affected count marks a row-returning result.
    QueryResult result = new QueryResultSet(info, tmp.getParsed(), connection, parent, -1, DataTypeUtil.fromCode(batchLength), useFullNames, tableNamesAsCatalog);
		
    return result;
  }
	
  /**
   * Runs a script through RetryingRecordSource; the first error collected is rethrown, so later errors are
   * dropped.
   */
  protected java.util.List<SettingsStore2> execute(PreparedHandle hnd, ParameterList params, int batchLength, Object mode, Hashtable headers, int resultType, Notifier cb) throws Exception {
    // createSession builds an ObjectScriptExecutor bound to the reloaded loader, the script
    // catalog and the nearest parent statement.
    AbstractQueryExecutor loader = createSession(hnd, params, resultType, batchLength, mode, headers, cb);
    RetryingRecordSource processor = new RetryingRecordSource(loader.getConnection(), loader);
    // open runs the script, and errors are collected instead of thrown, so they are checked right
    // after.
    processor.open();
    java.util.List errors = processor.getErrors();

    if(errors.size() > 0){
      throw (ComparisonError) errors.get(0);
    }		

    // Records are read only after a run with no collected errors.
    return (java.util.List) loader.readRecords();
  }
  
	// Looks for a directory holding DLLs: the connection's location itself or its "bin" subfolder.
	public static RedisDataProvider createLoader(RedisConnection2 connection) throws FunctionException
	{
		String searchLibrary = null;
		try{		  
			// Any failure while probing the directories is swallowed, which leaves searchLibrary
			// null for the loader.
			String location = StringUtil.getDirectoryName(connection.getLocation3());
			if(!StringUtil.isNullOrEmpty(location)){
				String binDir = StringUtil.combinePath(location, "bin");
				if(StringUtil.listFiles(location, "*.dll").length != 0)
					searchLibrary = location;
				else if (StringUtil.directoryExists(binDir))
				{
					if (StringUtil.listFiles(binDir, "*.dll").length != 0)
						searchLibrary = binDir;
				}
			}
		}catch(Exception pathEx){}

		return new RedisDataProvider(null, searchLibrary, getDefaults());
	}

  protected String defaultCatalog(String catalog) {
    // Only null is replaced by the connection's catalog; an empty string is kept as given.
    if (catalog == null)
      catalog = this.connection.getCatalogName();
    return catalog;
  }

  protected String defaultSchema(String schema) {
    // Only null is replaced by the connection's schema; an empty string is kept.
    if (schema == null)
      schema = connection.getSchemaName();
    return schema;
  }

  protected static String joinPath(String dbDirectory, String dbName) {
    // One trailing slash and then a trailing "db.rsc" are cut off; e.g. "/data/" and "orders.rsb"
    // give "/data/orders.rsb", and an empty directory gives just the name.
    if (dbDirectory.endsWith("/"))
      dbDirectory = dbDirectory.substring(0, dbDirectory.length() - 1);
		
    if (dbDirectory.endsWith("db.rsc"))
      dbDirectory = dbDirectory.substring(0, dbDirectory.length() - "db.rsc".length());			
		
    // A name that already starts with "/" is appended directly, so no separator is doubled.
    if (dbName.startsWith("/"))
      return dbDirectory + dbName;
    else if (!StringUtil.isNullOrEmpty(dbDirectory))
      return dbDirectory + "/" + dbName;
    else
      return dbName;
  }

  protected static java.lang.String adjustScale(java.lang.String size, java.lang.String scaleProp, java.lang.String typeName) throws FunctionException {
    // Null comes back when scale or size is missing, or when the type is not decimal, double or
    // float.
    if(scaleProp == null || scaleProp.equals("") || size == null || size.equals(""))
      return null;
    String type = typeName.toLowerCase();
    if(!type.equals("decimal") && !type.equals("double") && !type.equals("float"))
      return null;
		
    try{
      int scale = ValueParser.parseInt(scaleProp);
      int columnSize = ValueParser.parseInt(size);

      // Scale is capped just below the size; size "10" with scale "12" gives "9", while scale "4"
      // stays "4".
      if(scale > columnSize)
        scaleProp = (columnSize - 1) + "";  
									
    }catch(Exception ex){
      throw Messages2.createException("InvalidConnectionProperty", "Invalid schema configuration: The scale and size (precision) must be numeric.", new Object[0]);
    }
    return scaleProp;
  }

  
	private static ClassResolver getDefaults()
	{
		return DefaultClassResolver.getInstance();
	}
	
  protected AbstractQueryExecutor createSession(PreparedHandle hnd, ParameterList params, int resultType, int batchLength, Object mode, Hashtable headers,  Notifier cb)throws FunctionException{
    // Each call goes through getLoader, so the shared loader is reloaded before every script
    // session.
    return new ObjectScriptExecutor(getLoader(), connection, findParentConnection(), getProvider(),hnd, params, batchLength, mode, resultType, cb, headers, this);
  }
  protected AbstractQueryExecutor createSessionWithHandler(PreparedHandle hnd, ParameterList params, int resultType, int batchLength, Object mode, Hashtable headers, Notifier cb, Handler tracker)throws FunctionException{
    return new CursorQuery(getLoader(), connection, findParentConnection(), getProvider(),hnd, params, batchLength, mode, resultType, cb, headers, tracker, this);
  }
  /**
   * The handle must be a PreparedHandle, or the cast throws ClassCastException.
   */
  protected AbstractQueryExecutor createExecutor(CallContext hnd, ParameterList params, int resultType, int batchLength, Object mode, Hashtable headers, Notifier cb, Handler tracker)throws FunctionException{ return createSessionWithHandler((PreparedHandle) hnd, params, resultType, batchLength, mode, headers, cb, tracker); }

	AbstractRowCursor createIterator(CallContext hnd, ParameterList params, int batchLength,int resultType, java.lang.String mode, @SuppressWarnings("rawtypes") Hashtable headers){
		if(ClassCache.instance.getBoolean(ConfigKey.IteratorMode, false)){
			// MaxThreads defaults to 5, and values of 0 or less are treated as 1, which forces the
			// sequential executor.
			int maxThreads = connection.getIntProperty("MaxThreads", 5);
			if(maxThreads <= 0)
				maxThreads = 1;
			// Paged execution needs iterator mode, more than one thread, no HTTPTestFile property,
			// and a command that is not INSERT, UPDATE, UPSERT or DELETE; every other case runs
			// sequentially.
			if(maxThreads != 1 && StringUtil.isNullOrEmpty(connection.getProperty("HTTPTestFile"))&& !isDataChange(hnd)){
				return new PagedQueryExecutor(this, connection, findParentConnection(), hnd, params, batchLength, mode, resultType,Notifier.CALL_TABLE_DATA, headers);
			}else{
				return new SequentialQueryExecutor(this, connection, findParentConnection(), hnd, params, batchLength, mode, resultType, Notifier.CALL_TABLE_DATA, headers);
			}
		}else
			return new SequentialQueryExecutor(this, connection, findParentConnection(), hnd, params, batchLength, mode, resultType, Notifier.CALL_TABLE_DATA, headers);
	}
	
	private BaseStatement findParentConnection(){
		// The search starts above this object, so this object itself is never returned; the
		// nearest BaseStatement ancestor wins, and the result is null when there is none.
		ConnectionProperties2 parentConnection = this;
		while(parentConnection.getParent() != null){
			parentConnection = parentConnection.getParent();
			if(parentConnection instanceof BaseStatement)
				return (BaseStatement)parentConnection;
		}
		return null;
	}	
	
  private ColumnSet2 buildColumnSchema(String catalog, String schema, String tableName, List<SettingsStore2> nonEmptyTables) throws Exception {
    ParameterSet rs = connection.getProcedureParams(catalog, schema, tableName);
    java.util.List infos = new java.util.ArrayList();
    List names = new ArrayList();

    if(rs.size() > 0){
      // Only parameters of kind 4 become columns here, keeping their own catalog, schema, length
      // and ordinal.
      for(int n = 0; n < rs.size(); n++){
        if(rs.getColumnKind(n) == 4){
          String tblCatalog = rs.getCatalog(n);
          String tblSchema = rs.getSchema(n);
          String tblName = rs.getProcedureName(n);
          String colName = rs.getParameterName(n);
          int colSize = rs.getLength(n);
          int colScale = rs.getOrdinal(n);
          String colType = ColumnFactory.getTypeName(rs.getDataType(n));

          infos.add(ColumnFactory.createColumnDescriptor(tblCatalog, tblSchema, tblName, colName, colSize + "", colScale, colType, false, true, null, "", "", "", false, null, false));
          names.add(colName);
        }
      }
    }

    int bucketSize;
    if(catalog == null)
      catalog = connection.getCatalogName();
    if(schema == null)
      schema = connection.getSchemaName();

    bucketSize = 0;
    HashMap bucketResults = null;

    // Buckets on the first row take priority: each bucket name becomes a size-2000 string column,
    // and the row keys are then not used.
    if(nonEmptyTables != null && nonEmptyTables.size() > 0 && nonEmptyTables.get(0).hasBuckets())
      bucketResults = nonEmptyTables.get(0).getBuckets();

    if(bucketResults != null){
      EcCurveTable bucketTable = new EcCurveTable(bucketResults);
      bucketTable.load();

      for(int n = 0; n < bucketTable.size(); n++)
        infos.add(ColumnFactory.createColumnDescriptor(catalog, schema, tableName, bucketTable.getName(n), "2000", bucketSize++, "string", false, true, null, "", "", "", false, null, false));

    }
    else{
      for(SettingsStore2 table : nonEmptyTables){
        String columns[] = table.getKeys();
        for(int n = 0; n < columns.length; n++){
          String colName = columns[n];
          int colCount;
          // The row's integer property under the key gives how many values that key holds.
          colCount = bucketResults != null ? 1 : table.getIntProperty(colName);

          // Flattening caps the count at 1, so "tags" holding 3 values yields just "tags", and 0
          // still yields no column.
          if(connection.isFlattenArrays()){
            if(colCount > 0)
              colCount = 1;
            else
              colCount = 0;
          }
          // For count 3, "tags" yields a "tags#" column followed by "tags#1", "tags#2" and
          // "tags#3".
          if(colCount > 1){
            String colName0 = colName + "#";
            if(!containsName(names, colName0)){
              infos.add(ColumnFactory.createColumnDescriptor(catalog, schema, tableName, colName0, "2000", bucketSize++, "string", false, true, null, "", "", "", false, null, false));
              names.add(colName0);
            }
          }

          for(int j = 0; j < colCount; j++){
            String colName2;
            if(colCount > 1)
              colName2 = colName + "#" + StringUtil.valueOf(j + 1);
            else
              colName2 = colName;
            // Names are deduplicated case-insensitively across all rows and procedure columns, and
            // the ordinal counter advances only for added columns.
            if(!StringUtil.equalsIgnoreCase(colName2, "rows@next") && !containsName(names, colName2)){
              infos.add(ColumnFactory.createColumnDescriptor(catalog, schema, tableName, colName2, "2000", bucketSize++, "string", false, true, null, "", "", "", false, null, false));
              names.add(colName2);
            }
          }

        }
      }
    }

    return new ColumnSet2((ColumnInfo2[])infos.toArray(new ColumnInfo2[infos.size()]));
  }

  private boolean containsName(java.util.List<String> infos, String colName) {
    // Linear scan; the comparison ignores case, so "Name" and "name" count as the same column.
    for(String info : infos)
    {
      if(StringUtil.equalsIgnoreCase(info, colName))
        return true;
    }

    return false;
  }

  private boolean hasSchemaFlag(java.util.List<SettingsStore2> nonEmptyTables)
  {
    // True only when the first row carries an "@isschema" property; an empty list, or a failed
    // property lookup, gives false.
    if ((nonEmptyTables == null) || (nonEmptyTables.size() == 0))
      return false;

    SettingsStore2 nonEmptyTable = nonEmptyTables.get(0);

    try {
      if (nonEmptyTable.getStringProperty("@isschema") == null) 
        return false;
      else
        return true; 
    } catch (FunctionException e) {
    }return false;
  }

  private RedisDataProvider getLoader()
    throws FunctionException
  {
    // The first call creates the loader from the connection's location; later calls reuse it after
    // reload.
    if (loader == null)
      loader = createLoader(connection);
    else
    {
      loader.reload();
    }
    return loader;
  }

	private static boolean isDataChange(CallContext hnd){
		CommandType cmdType = hnd.getNode().getType();
		// Only INSERT, UPDATE, UPSERT and DELETE count as data changes, and createIterator keeps
		// those off the paged executor.
		if(cmdType != CommandType.UPSERT && cmdType != CommandType.UPDATE && cmdType != CommandType.DELETE && cmdType != CommandType.INSERT)
			return false;
		else
			return true;
	}
	
}
