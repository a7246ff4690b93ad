/*
 * Holds one connection's property table, opens and closes its driver connection in a fixed order,
 * and answers metadata queries for catalogs, schemas, tables, views, columns, indexes, procedures
 * and parameters. Each metadata query first asks the CacheManager; on a miss it asks the lazily
 * built Connection3, possibly wrapped in CachedMetadata or FilteredSchemaProvider. It then
 * rewrites names by the UpperCaseIdentifiers, ReturnCatalog and ReturnSchema properties and stores
 * the result back. open() fills defaults, starts logging and connects; once it succeeds,
 * setProperty ignores keys not starting with an underscore. Log lines flow through writeLog to the
 * log session and the output sink.
 */
package LanneTro;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Abstract base for a connection: holds the property table, metadata cache, logging and the lazily
 * built Connection3, and runs the metadata queries with optional caching and identifier
 * normalization.
 */
public abstract class RedisConnection2 implements EntryHandler, Connection6, RedisSession
{
    /**
     * Static lock shared by every instance. It guards nextId in nextSessionId and serializes
     * getIndexArray and fetchKeys across all connections, not just this one.
     */
    public static final Object LOCK = new Object();
    /**
     * Counter behind userConnectionId. The first connection built gets "1", the next "2", and so
     * on for the life of the class.
     */
    private static long nextId = 1;
    
    /*
     * General
     */
    public static final String DEFAULT_CATALOG = "ExampleCo";
    public static final String CONNECTION_OBJECT_KEY = "connectionobject";
    
    /**
     * Sentinel for "not set". trialLimit and logLevel start with it, and writeLog sends a message
     * at this level to the output sink whatever the verbosity.
     */
    public static final int UNSET = -1;
    public int trialLimit = UNSET;
    
    public static final int FLAG_16 = 0x10;
    public static final int FLAG_256  = 0x100;    
    public static final int FLAG_4096 = 0x1000;
    public static final int FLAG_65536 = 0x10000;
    public static final int FLAG_1048576 = 0x100000;
    public static final int FLAG_16777216 = 0x1000000;
        
    /**
     * Built on first need by getConnection or connectAndLog and dropped by releaseResources, so
     * the next use after a close creates a fresh one.
     */
    private Connection3 connection;
    
    /**
     * Created in the constructor before any property can be set, because setRawProperty calls
     * refreshCacheKey on it for every property written.
     */
    private CacheManager metadataCache;
    /**
     * Keys are normalized names. Values are mostly Strings, and getProperty hides any other type.
     * releaseResources swaps in an empty table, so a reopened connection starts without
     * properties.
     */
    private Hashtable<String, Object> properties = new Hashtable<String, Object>();
    private ParamSettings settings = new ParamSettings();
    /**
     * Random id that initLogging turns into a SINKEVENT log target when a trace sink is set but no
     * Logfile is.
     */
    private String sessionId = RandomIdGenerator.randomHexId();
    private Session logSink;
    
    /**
     * Numbered id from nextSessionId. writeLog tags each log-session line with it, and
     * getRawProperty returns it for "_userconnection".
     */
    private String userConnectionId = null;
    /**
     * Result left on the connection by statements through setIdentityResult. releaseResources
     * closes it before closing the metadata cache.
     */
    private ResultSetWrapper2 transaction;
    
    private BulkRowsTable connectionPool;
    /**
     * Created by the first openCacheConnection with the log sink current at that moment; closed
     * and cleared by releaseResources.
     */
    private ConnectionCache connectionFactory;
    private DataCodec connectionListener;
    
    /**
     * Set true only as the last step of openConnection. While false, getCatalogName and
     * getSchemaName fall back to defaults and setProperty accepts every key.
     */
    private boolean connected = false;
    private TraceListener traceSink = null;
    private OutputListener outputSink = null;
    
    private ConfigContext driverInfo;
    
    /**
     * Replaced by applyValueModes during open when the emptyvaluemode or nullvaluemode property is
     * present; otherwise these defaults stay.
     */
    FieldBehaviorFlags emptyValueMode = FieldBehaviorFlags.defaultEmptyFlags;
    FieldBehaviorFlags nullValueMode = FieldBehaviorFlags.defaultNullFlags;
    
    /**
     * Serves as the Dialect returned by getDialect and as the registry that setDatabase fills and
     * getSequence searches. applyCustomFunctions switches its session functions on or off.
     */
    private FunctionRegistry functions = new FunctionRegistry();
    /**
     * Built lazily by getWriterSettings and getReaderSettings with the settings' locales.
     * releaseResources resets them, so a reopened connection rebuilds them with fresh locales.
     */
    private TypeConverter cultureSettings;
    private TypeConverter readerSettings;
    
    private boolean debugMode = false;
    
    /*
     * Runtime Tracing
     */
    private ScrollableResultSource tracer = null;
    private int logLevel = UNSET;
    
    /*
     * Constructors/Open/Close
     */
    
    public RedisConnection2(){
    	this(null);
    }
    
    /**
     * Takes a new numbered id and builds the metadata cache before anything else, so
     * setRawProperty can refresh the cache key from its first call. When the name is not empty,
     * open's log lines show it as the Edition; the no-argument form passes null.
     */
    public RedisConnection2(String name){
    	userConnectionId = nextSessionId();
    	
    	metadataCache = new CacheManager(this);
    
    	settings.setName(name);
    }
    
    /**
     * Wraps the configured QueryEvaluation object through SqlCapabilityChecker.newInstance and
     * falls back to a plain SqlCapabilityChecker when that yields null. It then binds the result
     * to this connection with init before returning it.
     */
    public QueryEvaluator loadMetadataProvider() throws Exception{
    	
    	QueryEvaluator queryEval = SqlCapabilityChecker.newInstance((QueryEvaluator)(ClassCache.config.getObject(ConfigKey.QueryEvaluation)));
    	
    	if(queryEval == null){
    		queryEval = new SqlCapabilityChecker();
    	}
    	
    	queryEval.init(this);
    	return queryEval;
    }
    
    /**
     * Pins a default catalog and schema after connecting, only where the driver supports a single
     * one and the user set none. Catalog goes first because getSchemas is called with
     * getCatalogName. In single-catalog mode getCatalogs returns the cached list or {
     * getCatalogName() }. So, with no cache entry and no DefaultCatalog configured, the catalog
     * property becomes DEFAULT_CATALOG.
     */
    private void loadCatalogAndSchema() throws Exception
    {
       if((getProperty("catalog") == null) && !ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs,false)){
    	   String[] catalogs = getCatalogs();
    	   if((catalogs != null) && (catalogs.length > 0)){
    		   setRawProperty("catalog", catalogs[0]);
    	   }
       }
       
       if((getProperty("schema") == null) && !ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas,false))
       {
    	   // With SupportsMultipleSchemas off, getSchemas never asks the driver. It returns one
    	   // entry whose schema is getSchemaName when AllowMultipleSchemas is on, and the fixed
    	   // default name otherwise.
    	   TableInfo[] schemas = getSchemas(getCatalogName());
    	   if((schemas != null) && (schemas.length > 0)){
    		   setRawProperty("schema", schemas[0].getSchema());
    	   }
       }
    }

	public DataCodec getConnectionListener() {
		return this.connectionListener;
	}
	
	public void setConnectionListener(DataCodec listener){
		this.connectionListener = listener;
	}

    /**
     * Accepts an empty Location. Otherwise the path after resolvePath must exist as a file or
     * folder, or a ConnectionException naming the raw location is thrown.
     */
    void checkLocation() throws FunctionException
    {
    	String location = getLocation();
    	if(!StringUtil.isEmpty(location)){
    		if(!StringUtil.fileExists(StringUtil.resolvePath(location))){
    			throw Messages2.create("ConnectionException",
    					"The file or the folder provided in the connection string does not exist. Location: {0}",
    	                new Object[] { location });
    		}
    	}
    }
        
    /**
     * Open sequence; each step relies on the ones before it. Aggregate settings and locales come
     * first, and driverInfo must be set before loadConnectionProperties. Runtime settings load
     * before defaults, so defaults only fill keys still absent, and the cache key is refreshed
     * once all properties are in. Logging starts before connectAndLog so the connect is logged.
     * Catalog and schema are pinned after the driver is open, and connected becomes true last, so
     * a failure leaves the connection unmarked.
     */
    private void openConnection() throws Exception{
    	
    	loadSettings();
		settings.setLocale(getCurrentLocale());
		settings.setFallbackLocale(getCultureLocale());
		
		checkLocation();
		
		driverInfo = getDriverInfo();
			
		loadRuntimeSettings();
		loadConnectionProperties();
		
		metadataCache.initConnection();
		// loadConnectionProperties writes straight into the table without setRawProperty, so the
		// cache key is rebuilt here once every property is present.
		metadataCache.refreshCacheKey(true);
		
		applyValueModes();
		initLogging();
		connectAndLog();
		loadCatalogAndSchema();
		metadataCache.loadSettings();
		applyCustomFunctions();
		
		connected = true;
		// Registered only after every step succeeded; releaseResources removes it again.
		ConnectionTracker.add(this);
    }
    
    /**
     * Resolves the catalog. The configured CatalogProperty names the property to read, else
     * "catalog" is used. Before open, a missing value becomes the configured DefaultCatalog or
     * DEFAULT_CATALOG; after open it becomes "", so the result is never null. Example: not
     * connected, no catalog set, no DefaultCatalog and UpperCaseIdentifiers true give
     * DEFAULT_CATALOG upper-cased.
     */
    @Override
    public String getCatalogName(){
    	String catalogProp = ClassCache.config.getValue(ConfigKey.CatalogProperty);
    	String	catalog = StringUtil.isEmpty(catalogProp) ? getProperty("catalog") :getProperty(catalogProp);
    	
    	if(!connected && catalog == null){
    		catalogProp = ClassCache.config.getValue(ConfigKey.DefaultCatalog);
    		
    		if(!StringUtil.isEmpty(catalogProp)){
    			catalog = catalogProp;
    		}else{
    			catalog = DEFAULT_CATALOG;
    		}
    		
    	}
    	if(StringUtil.isEmpty(catalog)){
    		catalog = "";
    	}
    	if(isUpperCaseIdentifiers()){
    		catalog = catalog.toUpperCase();
    	}
    	return catalog;
    	
    }
    
    public String getCatalog() { return getCatalogName(); }

    public String getDefaultCatalog() { return getCatalogName(); }

    public String getSchema() { return getSchemaName(); }

    public String getDefaultSchema() { return getSchemaName(); }

    /**
     * The connection's metadata and data cache.
     */
    public CacheManager getSettingsSource() { return this.metadataCache; }

    public CacheManager getCacheManager() { return getSettingsSource(); }

    /** The FlattenArrays connection property: each array key is shown as one column. Off by default. */
    public boolean isFlattenArrays() { return getBooleanProperty("FlattenArrays", false); }

    /**
     * Resolves the schema. getSchemaProperty comes first (empty unless AllowMultipleSchemas), then
     * the property named by SchemaProperty or "schema". Before open, a missing value becomes the
     * fixed default schema name. After open the result can be null, and the upper-casing skips
     * null.
     */
    @Override
    public String getSchemaName(){

    	String schema = getSchemaProperty();
    	if((schema == null) || (schema.length() <= 0)){
    		String schemaprop = ClassCache.config.getValue(ConfigKey.SchemaProperty);
    		schema = StringUtil.isEmpty(schemaprop) ? getProperty("schema") : getProperty(schemaprop);
    		
    	}
    	if(!connected && schema == null){
    		schema = "Redis";
    	}
    	if(isUpperCaseIdentifiers() && schema != null){
    		schema = schema.toUpperCase();
    	}
    	return schema;
    
    }
    
    /**
     * Closes owned resources, then clears state. properties gets a new empty table, so every
     * property has to be set again after a close. connected goes false, which lets setProperty
     * accept all keys again. close() calls this only while connected.
     */
    void releaseResources() throws Exception
    {
    	ResultSetWrapper2 identityResult = getIdentityResult();
    	if(identityResult != null){
    		identityResult.close();
    	}
    	metadataCache.close();
    	if(this.connectionFactory != null){
    		this.connectionFactory.close();
    	}
    	ConnectionTracker.release(this);
    	this.properties = new Hashtable<String, Object>();
    	this.connected = false;
    	this.connection = null;
    	this.readerSettings = null;
    	this.cultureSettings = null;
    	this.driverInfo = null;
    	this.connectionFactory = null;
    }
    
    public boolean isConnected(){
    	return this.connected;
    }
    
   
    /**
     * Removes keys starting with prefix, matched case-sensitively against the stored normalized
     * keys; a null or empty prefix removes everything. Removing during the walk does not throw,
     * because the Enumeration from Hashtable.keys() is not fail-fast.
     */
    protected void clearProperties(String prefix)
    {
    	Enumeration keys = this.properties.keys();
    	while(keys.hasMoreElements()){
    		String key = (String)keys.nextElement();
    		if(StringUtil.isEmpty(prefix) || key.startsWith(prefix)){
    		this.properties.remove(key);}
    	}
    }
    
    /**
     * Close errors are ignored and the field is cleared in all cases, so close() can go on.
     */
    protected void closeTracer()
    {
    	if(this.tracer != null){
    		try{
    			tracer.close();
    			
    		}catch(Exception e){}
    		this.tracer = null;
    	}
    }
    
    public void setTracer(ScrollableResultSource tracer){
    	this.tracer = tracer;
    }
    
    public void setLogLevel(int logLevel){
    	this.logLevel = logLevel;
    }
    
    /**
     * Runs openConnection and logs the outcome. On failure it logs at level 0, with secrets masked
     * in the connection string, and throws a ConnectionException carrying the cause's message. On
     * success it logs at level 1 and, when ConnectOnOpen is true, also calls connect().
     */
    public void open() throws FunctionException{
    	
    	StringBuilder builder = new StringBuilder();
    	String customDriver = this.settings.getName();
    	
    	try{
    		openConnection();
    	}catch(Exception ex){
    		builder.append("Failed to open Redis connection. Version: [18.0.6684.0].");
    		if(!StringUtil.isEmpty(customDriver)){
    			builder.append(" Edition: ["+customDriver+"].");
    		}
    	
    		writeLog(builder.toString(), 0);
    		writeLog("Connection String: "+getConnectionString(false,true), 0);
    		throw new FunctionException("ConnectionException", ServiceException.messageOf(ex));
    	}
    	builder.append(MessageCatalog.format("Opened {0} connection. Version: {1}.", "Redis", "18.0.6684.0"));
    	if(!StringUtil.isEmpty(customDriver)){
    		builder.append(" ").append(MessageCatalog.format("Edition: [{0}].", new Object[]{customDriver}));
    	}
    	writeLog(builder.toString(), 1);
    	writeLog(MessageCatalog.format("Connection String: {0}", new Object[]{getConnectionString(false,true)}), 1);
    	
    	if(getBooleanProperty("ConnectOnOpen",false)){
    		connect();
    	}
    	
    }
    
    /**
     * Closes the tracer first, then disconnects and releases only when open. disconnectAndLog
     * swallows driver close errors, so releaseResources still runs. An exception from
     * releaseResources is logged and rethrown. The log sink is closed after the final "Closed"
     * line, so that line still reaches it.
     */
    public void close() throws FunctionException
    {
    	closeTracer();
    	try{
    		if(this.connected){
    			disconnectAndLog();
    			releaseResources();
    		}
    	}
    	catch(Exception ex){
    		writeLog("Failed to close Redis connection. "+StringUtil.describeError(ex), 1);
    		throw new FunctionException("ConnectionException", ServiceException.messageOf(ex));
    	}
    	writeLog(MessageCatalog.format("Closed {0} connection.", new Object[]{"Redis"}), 1);
    	if(this.logSink != null){
    		if(this.logSink instanceof FileLogSink){
    			((FileLogSink)logSink).close();
    		}
    		this.logSink = null;
    	}
    }
    
    /**
     * A FunctionException from the driver passes through unchanged; any other exception becomes a
     * ConnectionException with its message.
     */
    public void connect() throws FunctionException{
    	
    	Connection3 connection = getConnection();
    	
    	try{connection.connect();}catch(FunctionException fex){throw fex;}
    	catch(Exception e){
    		throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
    	}
    		
    }
    
    /*
     * Canceling
     */
  
    public void cancel() throws FunctionException{
    	// Walks the delegate chain from the outer connection inward and resets the first
    	// OAuthAuthenticator it meets. Errors become a ConnectionException.
    	Connection3 connection = getConnection();
    	try{
    		for(;connection.getDelegate() != null; connection = connection.getDelegate()){
    			if(connection instanceof OAuthAuthenticator){
    				((OAuthAuthenticator)connection).reset();
    				break;
    			}
    		}
    	}
    	catch(Exception e){
    		throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
    	}
    }
    
    /*
     * Catalog Querying
     */
    
    public String[] getCatalogs() throws Exception
    {
    	// Catalog list. The cache is consulted when cachemetadata (default: config
    	// CacheMetadataSchemas, true) is on. On a miss the driver is asked only when it supports
    	// multiple catalogs; otherwise the list is just { getCatalogName() }. Any freshly built
    	// list is passed to cacheCatalogs whether or not the cache flag is on.
    	String[] catalogs = null;
    	
    	if(getBooleanProperty("cachemetadata", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataSchemas, true))){
    		metadataCache.clearCache();
    		catalogs = metadataCache.getCatalogs();
    	}
    	
    	if(catalogs == null){	
    		if(ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs,false)){
    			try{
    				catalogs = getConnection().getCatalogs();
    			}catch(Exception ex){
    				writeLog(MessageCatalog.format("Error: {0}", new Object[]{StringUtil.describeError(ex)}), 1);
    				// The driver error is logged at level 1 and rethrown unchanged.
    				throw ex;
    			}
    		}else{
    			catalogs = new String[]{getCatalogName()};
    		}
    		metadataCache.cacheCatalogs(catalogs);
    	}
    	
    	return catalogs;	
    }
    
 
    /*
     * Schema Querying
     */
    
    public TableInfo[] getSchemas(String catalog) throws Exception
    {
    	// Schema list. With SupportsMultipleSchemas on, the cache (cachemetadataschema) is tried,
    	// then the driver, and fresh results are cached. Otherwise one entry for the current
    	// catalog is built without asking the driver.
    	TableInfo[] schemas = null;
    	if(ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas,false)){
    		
    		try{
    			
    			Connection3 metadataProps = getConnection();
    			
    			if(getBooleanProperty("cachemetadataschema", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataSchemas, true))){
    				metadataCache.clearCache();
    				schemas = metadataCache.getSchemas(catalog);
    			}
    			if(schemas == null){
    				schemas = metadataProps.getSchemas(catalog);
    				
    				
    				if(getBooleanProperty("cachemetadataschema",ClassCache.config.
    						getBooleanValue(ConfigKey.CacheMetadataSchemas,true))){
    					// With no catalog requested the driver may return schemas from several
    					// catalogs, so they are cached per catalog below instead of under null.
    					if(catalog == null){
    						// Maps each upper-cased catalog name to the spelling seen last; e.g.
    						// schemas in "A" and "a" share key "A" and are cached under "a".
    						// Schemas with a null catalog get no key, so this branch never caches
    						// them.
    						Hashtable<String, String> catalogLookup = new Hashtable<String, String>();
    						
    						//Pass 1: build lookup table for catalogs
    						
    						for(TableInfo schema : schemas){
    							String catalogName = schema.getCatalog();
    							if(catalogName != null){
    								catalogLookup.put(catalogName.toUpperCase(), catalogName);
    							}
    						
    						}
    						
    						//Pass 2: store schemas in proper catalog
    						Enumeration keys = catalogLookup.keys();
    						while(keys.hasMoreElements()){
    							String key = (String)keys.nextElement();
    							
    							String catalogName = catalogLookup.get(key);
    							List<TableInfo> schemaList = new ArrayList<TableInfo>();
    							// Collects every schema whose catalog equals this one ignoring
    							// case. For example, (A,s1),(a,s2),(B,s3) cache "a"→[s1,s2] and
    							// "B"→[s3].
    							for(TableInfo schema : schemas){
    								String schemaCatalog = schema.getCatalog();
    								if(schemaCatalog != null && StringUtil.matchesIgnoreCase(schemaCatalog, catalogName)){
    									schemaList.add(schema);
    								}
    							}
    							metadataCache.cacheSchemas(catalogName, schemaList.toArray
    									(new TableInfo[schemaList.size()]));
    						}
    						
    						
    					}else{
    						// A named catalog caches the driver's list under that name exactly as
    						// given.
    						metadataCache.cacheSchemas(catalog, schemas);
    					}
    				}
    			}	
    		}catch(Exception ex){
    			writeLog(MessageCatalog.format("Error: {0}", new Object[]{StringUtil.describeError(ex)}), 1);
    			throw ex;
    		}
    	}else{
    		
    		String schemaname;
    		// Single-schema driver: AllowMultipleSchemas lets the user-chosen schema through;
    		// otherwise the fixed default name is used.
    		if(ClassCache.config.getBooleanValue(ConfigKey.AllowMultipleSchemas,false)){
    			schemaname = getSchemaName();
    		}
    		else{
    			schemaname = "Redis";
    		}
    		schemas = new TableInfo[]{new TableInfo(getCatalogName(), schemaname, null)};
    		
    	}
    	
    	return schemas;
    }
    
    /*
     * Table Querying
     */
    
    @Override
    public TableInfo3[] fetchTables(String catalog, String schema, String tableName) throws Exception
    {
    	// Tables matching tableName. The cache lookup uses the caller's catalog and schema only
    	// when the driver supports several; otherwise it uses the current names, so a null
    	// argument finds the current entry. Example: on a single-catalog driver with current
    	// catalog "c", catalog null looks up ("c", ...). A miss goes to readTables, and the result
    	// is cached under the arguments as given.
    	TableInfo3[] tables = null;
    	if(getBooleanProperty("cachemetadatatable", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTables, true))){
    		metadataCache.clearCache();
    		String key_catalog  = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs, false) ? catalog : getCatalogName();
    		String key_schema = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas, false) ? schema : getSchemaName();
    	
    		tables = metadataCache.getTables(new TableInfo(key_catalog, key_schema,null),
    				tableName,SchemaObjectKind.ST_TABLE);
    	}
    	
    	if(tables == null){
    		
    		tables = readTables(catalog,schema, tableName);
    		
    		if(getBooleanProperty("cachemetadatatable", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTables, true))){
    			metadataCache.cacheTables(catalog,schema,tableName,tables,SchemaObjectKind.ST_TABLE);
    		}
    	}
    	return tables;
    	}
    
    /*
     *  View Querying methods
     */
    
    @Override
    public TableInfo3[] fetchViews(String catalog, String schema, String viewName) throws Exception{
    	
    	// Same flow as fetchTables, applied to views: cache lookup by the same key rules,
    	// loadViews on a miss, and caching as SchemaObjectKind.ST_VIEW.
    	TableInfo3[] tables = null;
    	if(getBooleanProperty("cachemetadatatable", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTables, true))){
    		metadataCache.clearCache();
    		String key_catalog  = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs, false) ? catalog : getCatalogName();
    		String key_schema = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas, false) ? schema : getSchemaName();
    	
    		tables = metadataCache.getTables(new TableInfo(key_catalog, key_schema, null),
    				viewName,SchemaObjectKind.ST_VIEW);
    	}
    		
    	if(tables == null)
    	{
    		tables = loadViews(catalog, schema, viewName);
    			
    		if(getBooleanProperty("cachemetadatatable", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTables, true))){
    			metadataCache.cacheTables(catalog, schema, viewName, tables, SchemaObjectKind.ST_VIEW);
    		}
    	}	
    	
    	return tables;
    }
    
    /**
     * Columns of one table, serialized with every other caller that holds the same
     * CacheManager.getLock object. getTableKey builds the cache key, so null catalog and schema
     * match the current names. On a miss the columns are fetched, grouped by table, rewritten and
     * cached per group. The group matching the requested table is returned; no match or no columns
     * raises a ConnectionException.
     */
    @Override
    public ColumnInfo2[] fetchColumns(String catalog, String schema, String table) throws Exception
    {
    	StringBuffer log = new StringBuffer();
    	log.append(MessageCatalog.format("Executed column schema query: [{0}],", new Object[]{table}));
    	long startTime = System.currentTimeMillis();
    	int level = 1;
    	
    	try{
    		synchronized(CacheManager.getLock(table)){
    			boolean isPseudo = false;
    			ColumnInfo2[] schemaInfo = null;
    			ColumnInfo2[] cacheInfo = null;
    			
    			metadataCache.clearCache();
    			if(getBooleanProperty("cachemetadatatablecolumns", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTableColumns, true))){
    				schemaInfo = metadataCache.getColumns(getTableKey(catalog, schema, table));
    			}
    			
    			if(schemaInfo == null){
    				writeLog(MessageCatalog.format("Executing column schema query: [{0}].", new Object[]{table}), 2);
    				// System-table names are served by a MetadataTables owned by this connection
    				// instead of the driver. Their columns are never cached, because caching below
    				// requires !isPseudo.
    				if(!StringUtil.isEmpty(table)){
    					isPseudo = SchemaMetadata.isSystemTable(table);
    				}
    				
    				Connection3 mdProps;
    				
    				if(isPseudo){
    					mdProps = new MetadataTables();
    					mdProps.setOwner(this);
    				}
    				else{
    					mdProps = getConnection();
    					// Here cachemetadata defaults to false, unlike the cache flags above. When
    					// it is on, the driver is wrapped in CachedMetadata.
    					if(getBooleanProperty("cachemetadata", false)){
    						mdProps = new CachedMetadata(this,mdProps);
    					}
    				}
    				
    				schemaInfo = mdProps.fetchColumns(catalog, schema, table);
    				
    				List<ColumnInfo2[]> lists = new ArrayList<ColumnInfo2[]>();
    				
    				// With AllowListExtraColumns the driver may return columns of several tables.
    				// They are split into one array per lower-cased table name. Each column is
    				// copied with a running ordinal that restarts at 0 whenever a new table name
    				// appears. Without the setting, the whole result is one group.
    				if(ClassCache.config.isEnabled(ConfigKey.AllowListExtraColumns)){
    					
    					// group the returned columns by their table name
    					Hashtable<String, List<ColumnInfo2>> itemLists = new Hashtable<String, List<ColumnInfo2>>();
    					List<ColumnInfo2> itemList = null;
    					int ordinal = 0;
    					
    					for(ColumnInfo2 column : schemaInfo){
    						String itemName = column.getTableName();
    						
    						// A column without a table name is grouped under the requested table,
    						// so the grouping below needs a non-null name.
    						if(StringUtil.isEmpty(itemName)){
    							itemName = (table == null) ? "" : table;
    						}
    						
    						itemName = itemName.toLowerCase();
    						if(itemLists.containsKey(itemName)){
    							itemList = itemLists.get(itemName);
    						}
    						else{
    							itemList = new ArrayList<ColumnInfo2>();
    							itemLists.put(itemName, itemList);
    							ordinal = 0;
    						}
    						itemList.add(new ColumnInfo2(ordinal++, column));
    					}
    					
    					Enumeration keys = itemLists.keys();
    					while(keys.hasMoreElements()){
    						itemList = itemLists.get((String) keys.nextElement());
    						lists.add(itemList.toArray(new ColumnInfo2[itemList.size()]));
    					}
    					
    				}
    				else{
    					lists.add(schemaInfo);
    				}
    				
    				// Each group is rewritten only when needed. ReturnCatalog false nulls the
    				// catalog, ReturnSchema false nulls the schema, and UpperCaseIdentifiers
    				// upper-cases schema, table and column name but not the catalog. The copy uses
    				// the column name as its alias too and drops the table alias.
    				for(ColumnInfo2[] cols : lists){
    					boolean upperCase = isUpperCaseIdentifiers();
    					boolean catRet = getBooleanProperty("ReturnCatalog", true);
    					boolean schemaRet = getBooleanProperty("ReturnSchema", true);
    					
    					if(upperCase || !catRet || !schemaRet){
    						List<ColumnInfo2> colList = new ArrayList<ColumnInfo2>();
    						for(ColumnInfo2 _col : cols){
    							String colCatalog = _col.getCatalog();
    							String colSchema = _col.getSchema();
    							String colTable = _col.getTableName();
    							String colName = _col.getColumnName();
    							
    							if(!catRet){
    								colCatalog = null;
    							}
    							if(!schemaRet){
    								colSchema = null;
    							}
    							if(upperCase){
    								String upperName = normalizeIdentifier(colName);
    								colSchema = normalizeIdentifier(colSchema);
    								colTable = normalizeIdentifier(colTable);
    								colName = normalizeIdentifier(upperName);
    							}
    							
    							colList.add(new ColumnInfo2(_col.getPosition(), _col.getDataSource(), colCatalog, colSchema, 
    									colTable, null, colName, colName, _col.getDataType(), _col.getTypeName(), _col.getColumnSize(),
    									_col.getScale(), _col.getPrecision(), _col.isAutoIncrement(), _col.isReadOnly(), 
    									_col.isHidden(),_col.isNullable(),_col.isUnique(),
    									_col.isPrimaryKey(),_col.isSearchable(),_col.getDescription(),_col.getReference()
    									,_col.getDefaultValue()));
    						}
    						cols = colList.toArray(new ColumnInfo2[colList.size()]);
    					}
    					
    					// Picks the group to return: the first whose InternalTableName attribute
    					// or table name equals the requested table, ignoring case. Example:
    					// requesting "orders" with groups "Orders" and "items" returns the
    					// "Orders" group. A group without a table name falls back to the requested
    					// name.
    					String resultTable = null;
    					String internalTable = null;
    					if(cols.length > 0){
    						resultTable = cols[0].getTableName();
    						internalTable = cols[0].getAttribute("InternalTableName");
    					}
    					
    					if(StringUtil.isEmpty(resultTable)){
    						resultTable = table;
    					}
    					
    					if(cacheInfo == null && table != null){
    						if(StringUtil.matchesIgnoreCase(internalTable, table)){
    							resultTable = cols[0].getTableName();
    							cacheInfo = cols;
    						}else if(StringUtil.matchesIgnoreCase(resultTable, table)){
    							cacheInfo = cols;
    						}
    					}
    					
    					// Each group is cached under its own table name, and only if nothing is
    					// cached there yet, so an entry from an earlier call is never overwritten.
    					if(!isPseudo && getBooleanProperty("cachemetadatatablecolumns",
    							ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTableColumns, true))
    							&& metadataCache.getColumns(getTableKey(catalog,schema,resultTable)) == null){
    						metadataCache.cacheColumns(getTableKey(catalog, schema, resultTable), cols);
    					}
    					
    				}
    			}else{
    				// Cache hit. The log lines are written at level 4, so they reach the output
    				// sink only when Verbosity is 4 or more.
    				cacheInfo = schemaInfo;
    				level = 4;
    				writeLog(MessageCatalog.format("Executing column schema query: [{0}].", new Object[]{table}),level);
    			}
    			
    			if((cacheInfo == null) || (cacheInfo.length <= 0)){
    				throw Messages2.create("ConnectionException",
    						"Unable to retrieve columns for table [{0}].",new Object[]{table});
    			}
    			
    			// The count logged is the driver's total across all groups, which can exceed the
    			// number of columns returned.
    			long endTime = System.currentTimeMillis();
    			log.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).",
    					new Object[]{Integer.valueOf(schemaInfo.length), Long.valueOf(endTime - startTime)}));
    			writeLog(log.toString(), level);
    			return cacheInfo;
    		}
    	}catch(Exception e){
    		log.append(" ").append(MessageCatalog.format("Error: {0}", new Object[]{StringUtil.describeError(e)}));
    		writeLog(log.toString(), 1);
    		throw e;
    	}
    }
    
    /*
     * (Catalog/Schema/Table/Primary Key/Index Column Querying)
     */
    
    public IndexInfo[] getIndexArray(String catalog, String schema, String table) throws Exception
    {
    		
    	// Indexes of a table, built under the class-wide LOCK. Primary keys come from
    	// getFilterableColumns, which runs fetchColumns and takes its per-table lock inside LOCK,
    	// so the lock order is LOCK then table lock. Driver indexes follow, then the catalog,
    	// schema and upper-case rewrites, then caching when no entry exists.
    	StringBuffer log = new StringBuffer();
    	log.append(MessageCatalog.format("Executed indexes schema query: [{0}],", new Object[]{table}));
    	long startTime = System.currentTimeMillis();
    	
    	try{
    		synchronized(LOCK){
    			
    			IndexInfo[] infos = null;
    			
    			if(getBooleanProperty("cachemetadataindex", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataIndex, true))){
    				metadataCache.clearCache();
    				infos = metadataCache.getIndexes(getTableKey(catalog,schema,table));
    			}
    			
    			if(infos == null)
    			{
    				List<String> pkColumnList = new ArrayList<String>();
    				List<IndexInfo> tempInfoList = new ArrayList<IndexInfo>();
    				
    				ColumnNullChecker checker = getFilterableColumns(catalog, schema, table);
    				int position = 0;
    				
    				// Each primary-key column becomes a unique index entry named after the
    				// upper-cased table plus _PRIMARYKEY, numbered 1, 2, ... in column order.
    				// Example: table "orders" with key columns id and region yields
    				// ORDERS_PRIMARYKEY at positions 1 and 2.
    				for(ColumnInfo2 column : checker.toArray()){
    					if(column.isPrimaryKey()){
    						IndexInfo primary = new IndexInfo(column.getCatalog(),column.getSchema(),column.
    								getTableName(),column.getTableName().toUpperCase()+"_PRIMARYKEY",
    								column.getColumnName(),true,true,3,"A",++position,null);
    						pkColumnList.add(column.getColumnName().toLowerCase());
    						tempInfoList.add(primary);
    					}
    				}
    				
    				Connection3 metadataProps = getConnection();
    				
    				if(getBooleanProperty("cachemetadata", false)){
    					metadataProps = new CachedMetadata(this, metadataProps);
    				}
    				
    				try{
    					// A driver index on a column already listed as a primary key is skipped,
    					// compared lower-cased. For example, key column "id" drops a driver index
    					// on "ID" but keeps one on "name".
    					for(IndexInfo index : metadataProps.fetchIndexes(catalog, schema, table)){
    						if(!pkColumnList.contains(index.getColumnName().toLowerCase())){
    							tempInfoList.add(index);
    						}
    					}
    					
    				}
    				catch(NotSupportedException nse){}
    				// Also reached when the driver throws NotSupportedException, which leaves just
    				// the primary-key entries.
    				infos = tempInfoList.toArray(new IndexInfo[tempInfoList.size()]);
    				
    				boolean upperCase = isUpperCaseIdentifiers();
    				boolean catRet = getBooleanProperty("ReturnCatalog", true);
    				boolean schemaRet = getBooleanProperty("ReturnSchema", true);
    				
    				if(upperCase || !catRet || !schemaRet){
    					
    					List<IndexInfo> indexList = new ArrayList<IndexInfo>();
    					for(IndexInfo index : infos){
    						
    						String indexCatalog = index.getCatalog();
    						String indexSchema = index.getSchema();
    						String indexTable = index.getTableName();
    						String indexColumn = index.getColumnName();
    						
    						if(!catRet){
    							indexCatalog = null;
    						}
    						if(!schemaRet){
    							indexSchema = null;
    						}
    						if(upperCase){
    							String upperColumn = normalizeIdentifier(indexColumn);
    							indexSchema = normalizeIdentifier(indexSchema);
    							indexTable = normalizeIdentifier(indexTable);
    							indexColumn = normalizeIdentifier(upperColumn);
    						}
    						
    						indexList.add(new IndexInfo(indexCatalog, indexSchema, indexTable, indexColumn,
    								indexColumn, index.isUnique(), index.isPrimaryKey(),
    								index.getType(), index.getSortOrder(""), index.getOrdinal(),null));
    					}
    					
    					infos = indexList.toArray(new IndexInfo[indexList.size()]);
    				}
    				
    				if(getBooleanProperty("cachemetadataindex", ClassCache.config.getBooleanValue
    						(ConfigKey.CacheMetadataIndex, true)) && metadataCache.getIndexes
    						(getTableKey(catalog, schema, table)) == null){
    					
    					metadataCache.cacheIndexes(getTableKey(catalog, schema, table), infos);
    					
    				}
    				
    			}
    			
    			long endTime = System.currentTimeMillis();
    			log.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).",
    					new Object[]{Integer.valueOf(infos.length), Long.valueOf(endTime - startTime)}));
    			writeLog(log.toString(), 1);
    			return infos;
    		}		
    	}catch(Exception e){
    		log.append(" ").append(MessageCatalog.format("Error: {0}", new Object[]{StringUtil.describeError(e)}));
    		
    		writeLog(log.toString(), 1);
    		throw e;
    	}
    		
    }
    
    /*
     * Procedure Querying
     */
    
    @Override
    public ProcedureInfo[] fetchIndexes(String catalog, String schema, String procedureName) throws Exception{
    	
    	// Returns procedure descriptions from loadProcedures, with its caching and logging.
    	return loadProcedures(catalog, schema, procedureName);
    	
    }
    
    /**
     * Procedure parameters, under the class-wide LOCK. The cache entry from getTableKey is used
     * when cachemetadataprocedureparameters is on; otherwise the driver is asked, wrapped in
     * CachedMetadata when cachemetadata is on. Results are rewritten per ReturnCatalog,
     * ReturnSchema and UpperCaseIdentifiers, then cached if no entry exists.
     */
    @Override
    public ProcedureParamInfo[] fetchKeys(String catalog, String schema, String procedureName) throws Exception{
    	
    	StringBuffer log = new StringBuffer();
    	log.append(MessageCatalog.format("Executed procedure parameters schema query: [{0}].", new Object[]{procedureName}));
    	long startTime = System.currentTimeMillis();
    	
    	try{
    		synchronized(LOCK){
    			
    			ProcedureParamInfo[] infos = null;
    			
    			if(getBooleanProperty("cachemetadataprocedureparameters", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataProcedureParameters, true))){
    				
    				metadataCache.clearCache();
    				infos = metadataCache.getProcedureParams(getTableKey(catalog, schema, procedureName));
    			}
    			
    			if(infos == null){
    				Connection3 metadataProps = getConnection();
    				if(getBooleanProperty("cachemetadata", false)){
    					metadataProps = new CachedMetadata(this,metadataProps);
    				}
    				List<ProcedureParamInfo> procedureInfoList = new ArrayList<ProcedureParamInfo>();
     				
    				infos = metadataProps.fetchProcedureParams(catalog, schema, procedureName);
    				
    				boolean upperCase = isUpperCaseIdentifiers();
    		        boolean catRet = getBooleanProperty("ReturnCatalog", true);
    		        boolean schemaRet = getBooleanProperty("ReturnSchema", true);

    		        if(upperCase || !catRet || !schemaRet ){
    		        	for(ProcedureParamInfo info : infos){
    		        		
    		        		String paramCatalog = info.getCatalog();
    		        		String paramSchema = info.getSchema();
    		        		String procedure = info.getProcedure();
    		        		String column = info.getColumn();

    		        		if(!catRet){
			        		    paramCatalog = null;
			        		 } 
    		        		if(!schemaRet){
    		        			paramSchema = null;
    		        		}  	
    		        		if(upperCase){
    		    		        paramCatalog = normalizeIdentifier(paramCatalog);
    		        		    paramSchema = normalizeIdentifier(paramSchema);
    		        		     procedure = normalizeIdentifier(procedure);
    		        		     column = normalizeIdentifier(column);
    		        	    }
    		        		
    		        		procedureInfoList.add(new ProcedureParamInfo(info.getOrdinal(),info.getDataType(),
    			        				normalizeIdentifier(paramCatalog), paramSchema, procedure, column, info.getColumnType(),info.getTypeName(), 
    			        				info.getPrecision(),info.getLength(),info.getScale(),info.getRadix(),info.getNullable(),
    			        				info.getRemarks(),info.getDefault()));
    		        	}
    		        	
    		        	infos = procedureInfoList.toArray(new ProcedureParamInfo[procedureInfoList.size()]);
    		        }
    		        
    		        if(getBooleanProperty("cachemetadataprocedureparameters", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataProcedureParameters,true)) && metadataCache.getProcedureParams(getTableKey(catalog, schema, procedureName)) == null){
    		        	metadataCache.cacheProcedureParams(getTableKey(catalog, schema, procedureName), infos);
    		        }
    			}
    			
    			long endTime = System.currentTimeMillis();
    			log.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).",
    					new Object[]{Integer.valueOf(infos.length), Long.valueOf(endTime - startTime)}));
    			writeLog(log.toString(), 1);
    			return infos;
    			
    		}
    	}catch(Exception e){
    		log.append(" ").append(MessageCatalog.format("Error: {0}", new Object[]{StringUtil.describeError(e)}));
    		writeLog(log.toString(), 1);
    		throw e;
    	}
    }  
    
    
    
    /*
     * Simplification Querying
     */
    
    public TableMetadataList getTableList(String catalog, String schema, String tableName) throws FunctionException
    {
    	// Exact-name or %-pattern table listing. loadLayout is false, so a fresh load through
    	// listTableInfos drops system tables.
    	return listTableInfosByPattern(catalog, schema, tableName, SchemaObjectKind.ST_TABLE, false);
    }
    
    public TableMetadataList findTables(String catalog, String schema, String tableName) throws FunctionException { return getTableList(catalog, schema, tableName); }
    
    /**
     * translateName is passed as loadLayout. With true and no table name, a fresh load keeps
     * system tables.
     */
    public TableMetadataList listTables(String catalog , String schema, String table, boolean translateName) throws FunctionException {
    	
    	return listTableInfosByPattern(catalog, schema, table, SchemaObjectKind.ST_TABLE, translateName);
    }
    
    public TableMetadataList getViewList(String catalog, String schema, String table) throws FunctionException{
    	return listTableInfosByPattern(catalog, schema, table, SchemaObjectKind.ST_VIEW, false);
    	
    }
    
    public TableMetadataList listViews(String catalog, String schema, String table, boolean translateName) throws FunctionException {
    		return listTableInfosByPattern(catalog, schema, table, SchemaObjectKind.ST_VIEW, translateName);
    }
    
    public ProcedureList getProcedureList(String catalog, String schema, String procedure) throws FunctionException{
    	
    	return fetchProcedureList(catalog, schema, procedure, true);
    }
    
    /**
     * A named procedure gets its own parameters. An empty name lists every procedure and gathers
     * their parameters one by one, each through this same method; errors for a named procedure
     * become a ConnectionException.
     */
    public ParameterSet getProcedureParams(String catalog, String schema, String procedure) throws FunctionException{
    	
        if(!StringUtil.isEmpty(procedure)){
        	try{
        		return fetchProcedureParams(catalog, schema, procedure, true);
        	}
        	catch(Exception e){
        		throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
        	}
        }
        else{
        	ProcedureList procedures = getProcedureList(catalog, schema, null);
        	ParameterSet allInfos = new ParameterSet();
        	
        	for(int i =0; i < procedures.size(); i++){
        		allInfos.addAll(getProcedureParams(procedures.getCatalogName(i), procedures.getSchemaName(i),
        				procedures.getProcedureName(i)));
        	}
        	return allInfos;
        }
    }
    
    
    
    public ColumnSet2 getColumnSet(String catalog, String schema, String table) throws FunctionException
    {
    	return getColumnsFor(catalog, schema, table, true);
    }
    
    public ColumnSet2 getColumns(String catalog, String schema, String table) throws FunctionException { return getColumnSet(catalog, schema, table); }

    /**
     * Strips the table suffix first, with null counting as empty. An empty name loads every table
     * and view of the catalog and schema and concatenates their columns, one recursive call per
     * object.
     */
    public ColumnSet2 getColumnsFor(String catalog, String schema, String table, boolean translateName) throws FunctionException {
    	table = SchemaMetadata.stripTableSuffix(table == null ? "" : table);
    	
    	if(!StringUtil.isEmpty(table)){
    		try{
    			return getColumnsFiltered(catalog,schema,table, false,translateName);
    		}catch(Exception ex){
    			throw new FunctionException("ConnectionException",ServiceException.messageOf(ex));
    		}
    	}else{
    		TableMetadataList tables = new TableMetadataList();
    		tables.addAll(getTableList(catalog,schema,null));
    		tables.addAll(getViewList(catalog, schema, null));
    		
    		ColumnSet2 allColumnSets = new ColumnSet2();
    		for(int i =0; i < tables.size(); i++){
    			allColumnSets.addAll(getColumnsFor(tables.getCatalogName(i), tables.getSchemaName(i),tables.getTableName(i), translateName));
    		}
    		return allColumnSets;
    	}
    }
    
    /**
     * Same shape as getColumnsFor, with two differences: with no name only tables are walked, not
     * views, and each level sorts its result before returning it.
     */
    public ColumnSet3 getKeyIterator(String catalog, String schema, String table) throws FunctionException {
    	 
    	table = SchemaMetadata.stripTableSuffix(table == null ? "" : table);
    	
    	ColumnSet3 keyIterator = new ColumnSet3();
    	 
    	if(!StringUtil.isEmpty(table)){
    		 try{
    			 IndexInfo[] indexArray = getIndexArray(catalog, schema, table);
    			 keyIterator = new ColumnSet3(indexArray);
    		 }catch(Exception ex){
    			 throw new FunctionException("ConnectionException",ServiceException.messageOf(ex));
    		 }
    	 }
    	 else{
    		 TableMetadataList tables = new TableMetadataList();
    		 tables.addAll(getTableList(catalog, schema, null));
    		 
    		 for(int i =0; i < tables.size(); i++){
    			 keyIterator.addAll(getKeyIterator(tables.getCatalogName(i),tables.getSchemaName(i),tables.getTableName(i)));
    		 }
    	 }
    	 
    	 keyIterator.sort();
    	 
    	 return keyIterator;
     
    }
    
    
    /**
     * Keeps the primary-key and referencing columns and drops the rest. A reference must contain a
     * dot, as in "orders.id"; a reference like "id" throws a ConnectionException naming it.
     */
    public ColumnNullChecker getFilterableColumns(String catalog, String schema, String table) throws FunctionException{
    	ColumnSet2 allColumnSets = getColumnSet(catalog, schema,table);
    	
    	List<ColumnInfo2> infoList = new ArrayList<ColumnInfo2>();
    	for(int i =0; i < allColumnSets.size(); i++){
    		
    		ColumnInfo2 info = allColumnSets.getColumn(i);
    		
    		boolean isKey = info.isPrimaryKey();
    		
    		String ref = info.getReference();
    		boolean hasRef = !StringUtil.isEmpty(ref);
    		
    		if(hasRef && ref.indexOf('.')==-1){
    			throw Messages2.create("ConnectionException","Reference [{0}] does not contain table name and column" +
    					" name.",new Object[]{ref});
    		}
    		if(isKey || hasRef){
    			infoList.add(info);
    		}
    		
    	}
    	
    	return new ColumnNullChecker(infoList.toArray(new ColumnInfo2[infoList.size()]));

    	
    }
    
    /**
     * Hands out a new BulkRowsTable on each call while connectionPool is null.
     */
    public BulkRowsTable getBulkRowsTable(){
    	if(this.connectionPool == null){
    		return new BulkRowsTable(this);
    	}
    	else{
    		return this.connectionPool;
    	}
    }
 
    /*
     * Cache Methods
     */
    public Connection3 openCacheConnection(boolean delegate) throws Exception{
    	
    	// The factory is made once, with the log sink current at that time. CacheDriver and
    	// CacheConnection must both be set, or a CacheException is thrown. The settings table
    	// passed on uses lower-cased keys, and properties absent here are left out instead of
    	// stored as null. delegate true asks the factory for createConnection, false for
    	// getConnection.
    	if(this.connectionFactory == null){
    		this.connectionFactory = new ConnectionCache(this.logSink);
    	}
    	
    	String  cacheDriverProp = getMetadataCacheDriver().getCacheDriver();
    	if(StringUtil.isEmpty(cacheDriverProp)){
    		throw Messages2.create("CacheException", "No driver for the cache"+
    	" database was configured. Set this with the CacheDriver property.",new Object[0]);
    	}
    	
    	String cacheConnection = getMetadataCacheDriver().getCacheConnectionString();
    	if(StringUtil.isEmpty(cacheConnection)){
    		throw Messages2.create("CacheException", "The connection string to the cache was "+
    				"not configured. Set this with the CacheConnection property.",new Object[0]);
    	}
    	
    	Hashtable<String, String> cacheProps = new Hashtable<String, String>();
    	
    	CacheOptions options = getCacheOptions();
    	
    	putSetting(cacheProps,"convertdatetimetogmt",getProperty("convertdatetimetogmt"));
    	putSetting(cacheProps,"DateTimeStringFormat",getProperty("DateTimeStringFormat"));
    	putSetting(cacheProps,"BooleanAsBit",getProperty("BooleanAsBit"));
    	putSetting(cacheProps,"QueryPassthrough",getProperty(ConnectionOptionNames.QUERY_PASSTHROUGH));
    	putSetting(cacheProps,"ignoretypeerrors",getProperty("ignoretypeerrors"));
    	putSetting(cacheProps,"providername",cacheDriverProp);
    	putSetting(cacheProps,"connectionstring",cacheConnection);
    	putSetting(cacheProps,"commandtimeout",getProperty("cachecommandtimeout"));
    	putSetting(cacheProps,"TableNameMaxSize",options.columnNameMaxSize+"");
    	putSetting(cacheProps,"ReplaceInvalidDatesWithNull",options.replaceInvalidDatesWithNull+"");
    	putSetting(cacheProps,"BytesPerCharacter",options.bytesPerCharacter+"");
    	
    	// The identifier-case flags are passed on only when the parsed options mark them as
    	// explicitly specified.
    	if(options.lowerCaseIdentifiersSpecified){
    		putSetting(cacheProps, "StoresLowerCaseIdentifiers", options.storesLowerCaseIdentifiers+"");
    	}
    	if(options.upperCaseIdentifiersSpecified){
    		putSetting(cacheProps, "StoresUpperCaseIdentifiers", options.storesUpperCaseIdentifiers+"");
    	}
    	
    	// cacheschema is passed under the key "schema"; when it is missing, that key is removed.
    	putSetting(cacheProps, "schema", getProperty("cacheschema"));
    	
    	Connection3 connection;
    	
    	if(delegate){
    		connection = this.connectionFactory.createConnection(cacheDriverProp, cacheProps);
    	}
    	else{
    		connection = this.connectionFactory.getConnection(cacheDriverProp, cacheProps);
    	}
    	return connection;
    }
    
    /**
     * Maps each lower-cased table alias or subquery alias used by the statement to its column set.
     * A null statement yields an empty map.
     */
    public Hashtable<String, ColumnSet2> buildColumnMap(AbstractStatement queryClause) throws Exception{
    	
    	if(queryClause != null){
    		Hashtable<String, ColumnSet2> tableTable = new Hashtable<String, ColumnSet2>();
    		
    		collectColumns(queryClause, tableTable);
    		
    		return tableTable;
    	}
    	else{
    		return new Hashtable<String, ColumnSet2>();
    	}
    }
    
    public ResultSetWrapper2 getIdentityResult(){
    	return transaction;
    }
    
    void setIdentityResult(ResultSetWrapper2 transaction)
    {
    	this.transaction = transaction;
    }    
    
    public void clearIdentityResult()
    {
    	this.transaction = null;
    }

    public abstract ConnectionFactory createMetadataProvider();

	/**
	 * Lists the normalized keys of the property table in Hashtable order, not sorted.
	 */
	@Override
	public List<String> listTableNames() {
		List<String> keys = new ArrayList<String>();
		Enumeration _keys = this.properties.keys();
		while(_keys.hasMoreElements()){
			keys.add((String)_keys.nextElement());
		}
		
		return keys;
	}

	@Override
	public void renameTable(String key, String value) {
		setProperty(key, value);
	}

	/**
	 * Once connected, keys not starting with "_" are ignored without an error, so open-time
	 * settings cannot change. Underscore keys, and all keys before open, go to setRawProperty.
	 */
	public void setProperty(String key, Object value) {
		if(isConnected() && (key != null) && !key.startsWith("_")){
			return;
		}
		this.setRawProperty(key, value);
	}

	public List<String> getPropertyNames() { return listTableNames(); }

	/**
	 * A value stored as anything other than a String reads as null here; getRawProperty returns it
	 * as stored.
	 */
	@Override
	public String getProperty(String key) {
		Object value = this.getRawProperty(key);
		  
		if(value instanceof String){
			return (String)value;
		}
		
		return null;
	}

	/**
	 * Stored properties win, and two computed keys follow. "_userconnection" gives the numbered
	 * id. "_defaultlocation" gives Location or, when that is empty, the parent folder of the cache
	 * file path; if that lookup throws, the empty Location value is returned. Any other missing
	 * key gives null.
	 */
	public Object getRawProperty(String key) {
		String _key = StringUtil.normalizeKey(key);
		  
		  if(properties.containsKey(_key)){
			  return properties.get(_key);
		  }
		  if(StringUtil.equalsKey("_userconnection", key)){
			  return this.userConnectionId;
		  }
		  if(StringUtil.equalsKey("_defaultlocation", key)){
			  String loc = getProperty("Location");
    		if((loc == null) || (loc.length() <= 0)){
    			try{
    				loc = new File(getUserConnectionLocation()).getParent();
    			}catch(Exception e){}
    		}
    		return loc;
		  }else{			  
			  return null;
		  }
		  }

	public String getStringProperty(String key) { return getProperty(key); }

	public boolean getBoolean(String key, boolean defaultValue) { return getBooleanProperty(key, defaultValue); }

	/**
	 * An unparsable value that makes toBoolean throw a RuntimeException yields defaultValue.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		try{
		   	 return StringUtil.toBoolean(getProperty(key), defaultValue);
			 }catch(RuntimeException e){
				 return defaultValue;
			 }}

	/**
	 * A RuntimeException while reading or parsing the value yields defaultValue.
	 */
	public int getIntProperty(String key, int defaultValue) {
		try{
			
			String value = getProperty(key);
			
			return StringUtil.toInt(value, defaultValue);
		}catch(RuntimeException e){
			return defaultValue;
		}
	}

	/**
	 * Stores under the normalized key with all whitespace removed. The configured CatalogProperty
	 * and SchemaProperty names are also copied to "catalog" and "schema". The exact raw keys "uid"
	 * and "pwd" (case-sensitive, before normalizing) are copied to "user" and "password". A null
	 * value stores nothing and removes nothing, but the cache key is still refreshed.
	 */
	public void setRawProperty(String key, Object value) {
		
		String normalKey = StringUtil.replacePattern(StringUtil.normalizeKey(key), "\\s+", "");
        if(this.properties == null){
           this.properties = new Hashtable<String,Object>();
        }
        if(value != null){
        	
        	String catalogProp = ClassCache.config.getValue(ConfigKey.CatalogProperty);
        	String schemaProp = ClassCache.config.getValue(ConfigKey.SchemaProperty);
        	
        	if(!StringUtil.isEmpty(catalogProp) && StringUtil.matchesIgnoreCase(normalKey,catalogProp)){
        		properties.put("catalog", value);
        	}
        	else if(!StringUtil.isEmpty(schemaProp) && StringUtil.matchesIgnoreCase(normalKey,schemaProp)){
        		properties.put("schema", value);
        	}
        	properties.put(normalKey, value);
        	if(key.equals("uid")){
        		properties.put("user",value);
        	}
        	if(key.equals("pwd")){
        		properties.put("password", value);
        	}
        }
        
        metadataCache.refreshCacheKey(false);
	}

	public void setDebugMode(boolean value){
		this.debugMode = value;
	}
	
	public boolean isDebugMode(){
		return this.debugMode;
	}
	
	public void setOutputSink(OutputListener outputSink){
		this.outputSink = outputSink;
	}
	
	public void setTraceSink(TraceListener traceSink){
		this.traceSink = traceSink;
	}
	

	public void log(String msg, int level) { writeLog(msg, level); }

	@Override
	public void handleEntry(String msg, int level) { writeLog(msg, level); }

	public void logMessage(String msg, int level) { writeLog(msg, level); }

	public void reportError(String msg, int level) { writeLog(msg, level); }

	public BulkRowsTable getBulkRows() { return getBulkRowsTable(); }

	public Connection3 getDriver() { return getConnection(); }

	public Connection3 openDataAccess(boolean delegate) throws Exception { return openCacheConnection(delegate); }

	public List<String> getSettingNames() { return getPropertyNames(); }

	public boolean isPassthrough() { return isParseSql(); }

	/** Whether the connection is an internal implementation; a driver's own connection is not. */
	public boolean isInternal() { return false; }

	/**
	 * Returns isClosed(), which reports the driver connection's auto-commit flag.
	 */
	public boolean getAutoCommit() throws FunctionException { return isClosed(); }

	/**
	 * The folder of the table scripts, under the name the statements use for it.
	 */
	public String getDataDirectory() { return getQualifiedSchema(); }

	public String getSchemaPath() { return getQualifiedSchema(); }

	public String resolveSchema(String location, boolean checkLocal) { return normalizeLocation(location, checkLocal); }

	public String resolveName(String location, boolean checkLocal) { return normalizeLocation(location, checkLocal); }

	public TableInfo3[] getTables(String catalog, String schema, String tableName) throws Exception { return fetchTables(catalog, schema, tableName); }

	public TableInfo3[] getViews(String catalog, String schema, String viewName) throws Exception { return fetchViews(catalog, schema, viewName); }

	public ProcedureList getProcedures(String catalog, String schema, String procedure) throws FunctionException { return getProcedureList(catalog, schema, procedure); }

	public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String procedureName) throws Exception { return fetchKeys(catalog, schema, procedureName); }

	public ColumnInfo2[] getColumnInfos(String catalog, String schema, String table) throws Exception { return fetchColumns(catalog, schema, table); }

	public ColumnInfo2[] getTableColumns(String catalog, String schema, String table) throws Exception { return fetchColumns(catalog, schema, table); }

	public ColumnInfo2[] getColumnMetadata(String catalog, String schema, String table) throws Exception { return fetchColumns(catalog, schema, table); }

	/**
	 * The key and referencing columns of a table.
	 */
	public ColumnSet2 getExtendedColumns(String catalog, String schema, String table) throws FunctionException { return getFilterableColumns(catalog, schema, table); }

	public ColumnSet3 getIndexes(String catalog, String schema, String table) throws FunctionException { return getKeyIterator(catalog, schema, table); }

	public Hashtable<String, ColumnSet2> getTableMapping(AbstractStatement statement) throws Exception { return buildColumnMap(statement); }

	public Hashtable<String, ColumnSet2> getColumnSets(AbstractStatement statement) throws Exception { return buildColumnMap(statement); }

	public Hashtable<String, ColumnSet2> loadColumnSets(AbstractStatement statement) throws Exception { return buildColumnMap(statement); }

	public Hashtable<String, ColumnSet2> getColumnMetadata(AbstractStatement statement) throws Exception { return buildColumnMap(statement); }

	public ConfigContext getConfigContext() { return getDriverInfo(); }

	public QueryEvaluator getParameterResolver() throws Exception { return loadMetadataProvider(); }

	public CacheOptions getSystemSettings() { return getCacheOptions(); }

	public int getDefaultStringSize() throws FunctionException { return getDefaultColumnSize(); }

	public boolean isOpen() { return isConnected(); }

	/**
	 * The catalog the connection reports as its host.
	 */
	public String getHost() { return getCatalogName(); }

	public ParamSettings getSettings() { return getDriverSettings(); }

	/**
	 * Identifies the connection by its properties, so connections with equal properties share one
	 * cache.
	 */
	public String getIdentifier(boolean useRClient) { return getConnectionString(useRClient); }

	public String getFilePath() throws Exception { return getUserConnectionLocation(); }

	public String getHashCode() { return String.valueOf(hashCode()); }

	public ResultSetWrapper2 getIdentity() { return getIdentityResult(); }

	public ResultSetWrapper2 getLastIdentity() { return getIdentityResult(); }

	/**
	 * The result a statement leaves on the connection, as the statements that record it call it.
	 */
	public ResultSetWrapper2 getResultCache() { return getIdentityResult(); }

	public void setResultCache(ResultSetWrapper2 result) { setIdentityResult(result); }

	public void dispatch(ResultSetWrapper2 result) { setIdentityResult(result); }

	public ResultSetWrapper2 getCurrentResult() { return getIdentityResult(); }

	public void finishQuery() { clearIdentityResult(); }

	public BulkRowsTable getResultTable() { return getBulkRowsTable(); }

	public BulkRowsTable getSessionData() { return getBulkRowsTable(); }

	public Connection3 getDriverConnection() { return getConnection(); }

	public Connection3 getProvider() { return getConnection(); }

	public Connection3 getExecutor() { return getConnection(); }

	/**
	 * Every message goes to the log session, tagged with the connection id, whatever its level.
	 * The output sink gets it only when level is UNSET or at most getVerbosity(). Example:
	 * Verbosity unset means 1, so level-1 results reach the sink but level-2 "Executing" lines do
	 * not. Errors inside logging are swallowed, so a log failure never fails the caller.
	 */
	@Override
	public void writeLog(String msg, int level) {
	  try{
		Session log = getLogSession();
		
		if(log != null){
			log.log(level, "", "[Connection: {0}]\t{1}", new String[]{this.userConnectionId,msg});
		}
		
		if(outputSink == null){
			return;
		}
		
		if(level == UNSET || (level <= getVerbosity())){
			outputSink.write(msg);
		}
		  }catch(Exception e){}
		
	}	

	/**
	 * Reports the driver connection's auto-commit state; driver errors are wrapped as
	 * ConnectionException.
	 */
	public boolean isClosed() throws FunctionException {
		Connection3 conn = getConnection();
		
		try{
		return conn.isAutoCommit();
		}catch(Exception e){
			throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
		}
	
	}

	public void setAutoCommit(boolean value) throws FunctionException {
		
		Connection3 conn = getConnection();
		
		try{
			conn.setAutoCommit(value);
		}catch(Exception e){
			throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
		}
		
	}

	public void commit() throws FunctionException {
		Connection3 conn = getConnection();
		try{
			conn.commit();
		}catch(Exception e){
			throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
		}
		
	}

	public void rollback() throws FunctionException {
		Connection3 conn = getConnection();
		try{
			conn.rollback();
		}catch(Exception e){
			throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
		}
		
	}

	public void beginTransaction() throws FunctionException {
		Connection3 conn = getConnection();
		try{
			conn.beginTransaction();
		}catch(Exception e){
			throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
		}
		
	}

	/**
	 * Passes position to the driver as its transaction isolation setting; driver errors are
	 * wrapped as ConnectionException.
	 */
	public void seekTo(int position) throws FunctionException {
		Connection3 conn = getConnection();
		try{
			conn.setTransactionIsolation(position);
		}catch(Exception e){
			throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
		}
		
	}
	
	/**
	 * True when QueryPassthrough is set true; failing that, true when the config turns ParseSql
	 * off. Example: QueryPassthrough unset and ParseSql false give true.
	 */
	public boolean isParseSql(){
		
		boolean enhanced = getBooleanProperty(ConnectionOptionNames.QUERY_PASSTHROUGH, false);
		
		if(!enhanced){
			enhanced = !ClassCache.config.getBooleanValue(ConfigKey.ParseSql, true);
		}
		return enhanced;
	}
	
	public ParamSettings getDriverSettings(){
		return this.settings;
	}
	
		/**
		 * Created on first call. A creation error is logged at level 1 and null is returned; the
		 * field stays null, so the next call tries again.
		 */
		public Connection3 getConnection(){
			if(connection == null){
				try{
					connection = createConnection();
				}
				catch(Exception ex){writeLog(StringUtil.describeError(ex),1);}
			}
			
			return this.connection;
		}
		
		/**
		 * supportenhancedsql picks the ENHANCED tag; otherwise DEFAULT is used.
		 */
		public Connection3 createConnection() throws Exception{
			
			ClassTag tag;
			if(getBooleanProperty("supportenhancedsql",false)){
				tag = ClassTag.ENHANCED;
			}
			else{
				tag = ClassTag.DEFAULT;
			}
			return createConnectionOf(tag);
		}
		
		/**
		 * REMOTE builds a RemoteConnection directly. Other tags are looked up in ClassCache; when
		 * the settings carry a type, it replaces the tag's class while the ordinal is kept. A
		 * ClassCache failure is logged at level 0 and gives null. Only a non-null result gets this
		 * connection as owner.
		 */
		public Connection3 createConnectionOf(ClassTag tag) throws Exception{
			 Connection3 conn = null;
			 if(tag == ClassTag.REMOTE){
				 conn = new RemoteConnection(this,null);
			 }
			 else{
				 
				 Class _class = getDriverSettings().getType();
				 if(_class != null){
					 tag = new ClassTag(tag.ordinal, _class);
				 }
				 try{
					 conn = ClassCache.create(tag);
				 }catch(Exception ex){
					 writeLog(StringUtil.describeError(ex), 0);
				 }
			 }
			 
			 if(conn != null){
				 conn.setOwner(this);
			 }
			 return conn;
		}
		/**
		 * Unlike the metadata paths, this wraps with the one-argument CachedMetadata and does not
		 * pass this connection.
		 */
		public Connection3 wrapConnection(Connection3 connection){
			
			if(getBooleanProperty("cachemetadata", false)){
				return new CachedMetadata(connection);
			}
			return connection;
		}
		
		public String getConnectionId(){
			return this.userConnectionId;
		}
		
		@Override
		public Dialect getDialect(){
			return this.functions;
		}
		
		@Override
		public Session getLogSession() {
			return this.logSink;
		}

		@Override
		public Session getTypeRegistry() { return getLogSession(); }
		  
		public void setLogSession(Session logSink) {
			  this.logSink = logSink;
	    }
		  
		/**
		 * Reader settings use the settings' locale, the current locale set in openConnection.
		 * Writer settings below use the fallback culture locale. Each is built once and kept until
		 * releaseResources.
		 */
		public TypeConverter getReaderSettings() {
			if(this.readerSettings == null){
				this.readerSettings = TypeConverter.forClient(this);
			    readerSettings.setLocale(settings.getLocale());
			}
			    
			    return this.readerSettings;
		}
		
		public TypeConverter getWriterSettings() {
			if(this.cultureSettings == null){
				this.cultureSettings = TypeConverter.forServer(this);
				cultureSettings.setLocale(settings.getFallbackLocale());
			}
			return this.cultureSettings;
		}
		
	  @Override
	  public void setDatabase(Database dataStore){
		  functions.registerUser(dataStore);
	  }
		 
	  @Override
	  public Database getSequence(String name) throws Exception
	  {
	    return this.functions.findFunction(name);
	  }
	  
	  CacheManager getMetadataCacheDriver(){
		  return this.metadataCache;
	  }
	  
	  DbConnection getDialectSettings(){ return getQuoteSettings(); }
	  
	  /**
	   * Returns DbConnection.DEFAULT unless both quote strings are configured. Then the format
	   * wraps the name; e.g. open "[" and close "]" give "[%s]".
	   */
	  DbConnection getQuoteSettings(){
		  DbConnection quoting = DbConnection.DEFAULT;
		  String openQuote = ClassCache.config.getStringValue(ConfigKey.IdentifierOpenQuote, null);
		  String closeQuote = ClassCache.config.getStringValue(ConfigKey.IdentifierCloseQuote, null);
		  if(openQuote != null && closeQuote != null){
			  quoting = new DbConnection(openQuote + "%s" + closeQuote, "@", true, false, true, false, false);
		  }
		  return quoting;
	  }
	  
	  /**
	   * Returns 15 when Timeout is missing or does not parse; any exception from parseInt keeps
	   * that value.
	   */
	  int getTimeout(){
		  int timeout = 15;
		  try{
			  timeout = StringUtil.parseInt(getProperty("Timeout"));
		  }catch(Exception e){}
		  return timeout;
	  }
    
    /**
     * Resolves a location to a usable path, trying steps in order. Empty, absolute or URL values
     * are returned as given. Next comes an alias. Then the path under the current folder is used
     * if checkLocal is set and it exists, or if it is a folder. Finally the path under the folder
     * of this class's code source is used. Any error gives null.
     */
    public String normalizeLocation(String location, boolean checkLocal)
    {
    	try{
    		if(StringUtil.isEmpty(location)){
    			return location;
    		}
    	
    		if(StringUtil.isAbsolute(location)){
    			return location;
    		}
    		
    		if(StringUtil.isUrl(location)){
    			return location;
    		}
    		
    		String fromConfig = resolveAlias(location);
    		if(fromConfig != null){
    			return fromConfig;
    		}
    		
    		String localPath = StringUtil.joinPath(new File(".").getCanonicalPath(), location);
    		if(checkLocal && StringUtil.fileExists(localPath)){
    			return localPath;
    		}
    		
    		if(StringUtil.isDirectory(localPath)){
    			return localPath;
    		}
    		
    		//load from the folder of the code source
    		String basePath = "";
    		
    		try{
    		// On Windows a decoded code-source path starts with a slash before the drive letter,
    		// which is dropped. If the lookup throws, basePath stays empty and location is joined
    		// to an empty base.
    		String codePath = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(),"UTF-8");
    		if(File.separatorChar == '\\' && (codePath.startsWith("\\") || codePath.startsWith("/"))){
    			codePath = codePath.substring(1);
    		}
    		basePath = codePath.substring(0, codePath.lastIndexOf(47));
    		}
    		catch(Exception ex){
    			 
    		}
    		
    		return StringUtil.joinPath(basePath, location);
        	}catch(Exception e){
        		return null;
        	}
    }
    
    public String getLocation3() { return getLocation(); }

    /**
     * Absolute Location values are returned unexpanded. Others go through expandLocation, and a
     * missing value gives "" instead of null.
     */
    public String getLocation(){
    	String location = getProperty("Location");
    	
    	if(StringUtil.isAbsolute(location)){
    		return location;
    	}
    	String _location = expandLocation(location);
    	if(_location == null){
    		return "";
    	}
    	return _location;
    	
    }
    
    
    /**
     * The folder of the table scripts: the location, with the schema as a subfolder.
     */
    public String getScriptLocation() { return getQualifiedSchema(); }

    public String getSchemaFolder() { return getQualifiedSchema(); }

    /**
     * The script folder is the plain location when the driver supports several schemas, or when
     * the schema is null or, ignoring case, the fixed default name. Otherwise the schema becomes a
     * subfolder. Example: Location "/data" with schema "sales" gives the "sales" folder joined
     * under "/data".
     */
    String getQualifiedSchema(){
    	if(ClassCache.config.isEnabled(ConfigKey.SupportsMultipleSchemas)){
    		return getLocation();
    	}
    	
    	String schema = getSchemaName();
    	if((schema == null) || (schema.equalsIgnoreCase("Redis"))){
    		return getLocation();
    	}else{
    	return StringUtil.joinPath(getLocation(),schema);}
    }
    
	  /**
	   * Empty unless AllowMultipleSchemas is on; then the schema property, or the profile property
	   * when schema is empty.
	   */
	  String getSchemaProperty(){
		  if(!ClassCache.config.isEnabled(ConfigKey.AllowMultipleSchemas)){
			 return ""; 
		  }
		  String schema = getProperty("schema");
		  
		  if((schema == null) || (schema.length() <= 0)){
			  schema = getProperty("profile");
		  }
		  return schema;
	  }
  
    /**
     * Logfile with path variables expanded; "" when it is unset.
     */
    public String getLogFile(){
    	
		String logFile = expandLocation(getProperty("Logfile"));
		
		if(logFile == null){
			return "";
		}
		return logFile;
	}


	/**
	 * Defaults to 1 when Verbosity is missing, empty or unparsable.
	 */
	public int getVerbosity(){
	
	int verbosity = 1;
		try{
			String _verbosity = getProperty("Verbosity");
			if(_verbosity != null && !_verbosity.equals("")){
				verbosity = StringUtil.toInt(getProperty("Verbosity"), 1);
			}
			
		}catch(RuntimeException e){
			verbosity = 1;
		}
	
		return verbosity;
	
	}

	boolean isUpperCaseIdentifiers(){
		return getBooleanProperty("UpperCaseIdentifiers", false);
	} 

	public boolean isUppercase() { return isUpperCaseIdentifiers(); }

	public boolean isUppercaseIdentifiers() { return isUpperCaseIdentifiers(); }

	/**
	 * Uses "2000" when defaultcolumnsize is unset or empty, then parses the value.
	 */
	int getDefaultColumnSize() throws FunctionException{
		String defaultSize = getProperty("defaultcolumnsize");
	 
		if((defaultSize == null) || (defaultSize.length() <= 0)){
			defaultSize = "2000";
		}
		return TypeResolver.parseIntOr(defaultSize);
	}

	/**
	 * Loads the three aggregate setting strings in this order, each key through setRawProperty. So
	 * a key in profilesettings overrides the same key from applicationsettings or other.
	 */
	void loadSettings() throws Exception
	 {
		  
	        if (this.properties.containsKey("other"))
	        {
	            loadSettingsText((String)this.properties.get("other"));
	           }
	        if (this.properties.containsKey("applicationsettings"))
	        {
	            loadSettingsText((String)this.properties.get("applicationsettings"));
	      }
	        if (this.properties.containsKey("profilesettings"))
	        {
	            loadSettingsText((String)this.properties.get("profilesettings"));
	       }
	}

	/**
	 * Parses one settings string with TypeResolver.parseProperties. Each pair is stored through
	 * setRawProperty, which normalizes the key and refreshes the cache key.
	 */
	void loadSettingsText(String settingsStr) throws Exception
	  {
		  Hashtable propHashTable = TypeResolver.parseProperties(settingsStr);
	        Enumeration keys = propHashTable.keys();
	        while (keys.hasMoreElements())
	        {
	            String key = (String)keys.nextElement();
	            setRawProperty(key, (String)propHashTable.get(key));
	       }
	     }

	  String getSessionId(){
		  return this.sessionId;
	  }

	public String getConnectionString(boolean useRClient){
		return getConnectionString(useRClient, false);
	}

	/**
	 * Builds name="value" pairs joined by ";". Keys are sorted, so equal property sets give equal
	 * strings whatever the insertion order. Only String values are listed, never connectionobject.
	 * With useRClient, keys starting with "_" and keys that isCacheKey rejects are left out.
	 * Example: timeout=30 and user=u1 give timeout="30";user="u1".
	 */
	public String getConnectionString(boolean useRClient, boolean secureMasking)
    {
        StringBuilder sb = new StringBuilder();

        Vector<String> appendixKeys = new Vector<String>();

        Enumeration _keys = properties.keys();
        while (_keys.hasMoreElements())
        {
            appendixKeys.add((String)_keys.nextElement());
        }
        Collections.sort(appendixKeys);
            for (int it = 0; it < appendixKeys.size(); it++)
            {
                String paramName = appendixKeys.elementAt(it);

                Object objParamVal = properties.get(paramName);

                if (objParamVal instanceof String)
                {
                    String paramVal = (String)objParamVal;
                    if (!paramName.equals("connectionobject") && (!useRClient || !paramName.startsWith("_")) && (!useRClient || isCacheKey(paramName)))
                    {
                        // With secureMasking, cacheconnection is hidden through maskSecret and
                        // other values through maskValue with the list of secret property names.
                        if (secureMasking)
                        {
                        	if(paramName.toLowerCase().equals("cacheconnection")){
                        		paramVal = StringUtil.maskSecret(paramVal, false);
                        	}
                        	else{
                                paramVal = StringUtil.maskValue(paramName, paramVal, ConnectionPropertyInfo.getSecretPropertyNames());
                        	}
                        }
                        // Embedded quotes are doubled, so a"b is written as "a""b".
                        String paramStr = "\"" + paramVal.replaceAll("\"", "\"\"") + "\"";

                        if (sb.length() > 0)
                        {
                            sb.append(";");
                        }
                        sb.append(StringUtil.formatText("{0}={1}", new String[] { paramName, paramStr}));
                    }
        }
        }
        return sb.toString();
    }

	public String getUserConnectionLocation() throws Exception{
		return metadataCache.getCacheFilePath();
	}

	/**
	 * Lists tables and views together, then filters by %-patterns. A cache hit needs the named
	 * object in either cached list or, with no name, both lists cached. On a miss, each
	 * catalog/schema pair from resolveCatalogSchemas is read for whichever kind was not cached.
	 * Views are then appended to tables, and catalog, schema and table patterns filter the merged
	 * list.
	 */
	public TableMetadataList getTablesAndViews(String catalog, String schema, String tableNameStr) throws FunctionException{
		  boolean cachehit = false;
		  
		  TableInfo3[] views = null;
		  TableInfo3[] tables = null;
		  
		  TableMetadataList viewList = new TableMetadataList();
		  TableMetadataList tableList = new TableMetadataList();
		  
		  if(getBooleanProperty("cachemetadatatable",ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTables,true))){
			 metadataCache.clearCache();
    		 String cat, schem;
    		 
    		 cat = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs,false) ? catalog :getCatalogName();
    		 schem = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas,false) ? schema : getSchemaName();
    		
    		 TableInfo key = new TableInfo(cat,schem,null);
    		 tables = metadataCache.getTables(key, tableNameStr, SchemaObjectKind.ST_TABLE);
    		 if(tables != null){
    			 tableList = new TableMetadataList(tables);
    		 }
    		 views = metadataCache.getTables(key, tableNameStr, SchemaObjectKind.ST_VIEW);
    		 if(views != null){
      			 viewList = new TableMetadataList(views);
      		 }
      		 
      		 if(tableNameStr != null){
      			 if(tableList.containsKey(tableNameStr) || viewList.containsKey(tableNameStr)){
      				 cachehit = true;
      			 }
      		 }
      		 else if((tables != null) && (views != null)){
      			 cachehit = true;
      		 }
		  }
		  
		  if(!cachehit){
			  List<TableInfo> catalogSchemas = resolveCatalogSchemas(catalog, schema);
		
			  for(int i =0; i< catalogSchemas.size(); i++){
				  TableInfo item = catalogSchemas.get(i);
				  try{
					  TableInfo3[] tableInfos = null;
					  if(tables == null){
						  tableInfos = readTables(item.getCatalog(),item.getSchema(), tableNameStr);
						  tableList.addAll(new TableMetadataList(tableInfos));
					  }
					  TableInfo3[] viewInfos = null;
					  if(views == null){
						  viewInfos = loadViews(item.getCatalog(), item.getSchema(), tableNameStr);
						  viewList.addAll(new TableMetadataList(viewInfos));
					  }
					  
					  // The results gathered so far are cached under the requested catalog and
					  // schema, so every pair's objects stay in the cache.
					  if(getBooleanProperty("cachemetadatatable", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTables, true))){
						  if(tables == null){
							  metadataCache.cacheTables(catalog, schema, tableNameStr, tableList.buildIndex(), SchemaObjectKind.ST_TABLE);
						  }
						  if(views == null){
							  metadataCache.cacheTables(catalog, schema, tableNameStr, viewList.buildIndex(), SchemaObjectKind.ST_VIEW);
						  }
					  }
						  
					  
				  }catch(Exception ex){
					  throw new FunctionException("ConnectionException", ServiceException.messageOf(ex));
				  }
    	  
			  }
			  
		  }
	
	  		tableList.addAll(viewList);
	  		NamePattern catPattern = new NamePattern(catalog);
	  		NamePattern schemaPattern = new NamePattern(schema);
	  		NamePattern tablePattern = new NamePattern(tableNameStr);
		
	  		if(catPattern.type != 0){
			    tableList.filter(catPattern.type, catPattern.pattern, "CatalogName");
	  		}
	  
	  		if(schemaPattern.type != 0){
	  			tableList.filter(schemaPattern.type,schemaPattern.pattern,"SchemaName");
	  		}
	  		if(tablePattern.type != 0){
	  			tableList.filter(tablePattern.type, tablePattern.pattern, "TableName");
	  		}
	  		
	  		return tableList;
	  }

	  /**
	   * Listing behind getTableList and its variants. The cached list comes first. Otherwise every
	   * catalog/schema pair is read for the requested kind, the untrimmed result is cached, and
	   * then it is trimmed. Results are sorted unless the config turns SortTables off.
	   */
	  TableMetadataList listTableInfos(String catalog, String schema, String tableNameStr, SchemaObjectKind type,boolean loadLayout) throws FunctionException{
		  TableInfo3[] tables = null;
		  
		  if(getBooleanProperty("cachemetadatatable",ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTables,true))){
			 metadataCache.clearCache();
    		 String cat = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs,false) ? catalog :getCatalogName();
    		 String schem = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas,false) ? schema : getSchemaName();
    		
    		 tables = metadataCache.getTables(new TableInfo(cat,schem,null), tableNameStr, type);
		  }
		  
		  if(tables == null){
			  List<TableInfo> catalogSchemas = resolveCatalogSchemas(catalog, schema);
			  TableMetadataList list = new TableMetadataList();
			  try{
				  for(TableInfo item : catalogSchemas){
					  if(type == SchemaObjectKind.ST_VIEW){
						  list.addAll(new TableMetadataList(loadViews(item.getCatalog(), item.getSchema(), tableNameStr)));
						  continue;
					  }
					  list.addAll(new TableMetadataList(readTables(item.getCatalog(), item.getSchema(), tableNameStr)));
				  }
				  tables = list.buildIndex();
			  }catch(Exception ex){
				  throw new FunctionException("ConnectionException", ServiceException.messageOf(ex));
			  }
			  
			  if(getBooleanProperty("cachemetadatatable", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataTables, true))){
				  metadataCache.cacheTables(catalog, schema, tableNameStr, tables, type);
			  }
			  
			  // Trims fresh loads only. Without loadLayout, system tables go; a given name keeps
			  // only case-insensitive exact matches. Example: loadLayout true with no name skips
			  // this block, and loadLayout false with no name drops only system tables.
			  if(!loadLayout || tableNameStr != null){
				  List<TableInfo3> filtered = new ArrayList<TableInfo3>();
				  for(TableInfo3 table : tables){
					  if((loadLayout || !table.isSystemTable()) && (tableNameStr == null || tableNameStr.equalsIgnoreCase(table.getName()))){
						  filtered.add(table);
					  }
				  }
				  tables = filtered.toArray(new TableInfo3[filtered.size()]);
			  }
		  }
		  
		  TableMetadataList result = new TableMetadataList(tables);
		  if(ClassCache.config.getBooleanValue(ConfigKey.SortTables, true)){
			  result.sort();
		  }
		  return result;
	  }
		  
	  /**
	   * Filtering applies unless both loadLayout and translate are true. Hidden columns always go,
	   * and columns flagged IsPseudoColumn go unless translate is true. getColumnsFor passes
	   * loadLayout false, so its calls are always filtered.
	   */
	  ColumnSet2 getColumnsFiltered(String catalog, String schema, String tableNameStr, boolean loadLayout,boolean translate) 
     throws FunctionException
   {
        ColumnInfo2[] baseInfo;
        
        try
        {
	          baseInfo = fetchColumns(catalog, schema, tableNameStr);
	          
	          if (!loadLayout || !translate)
	          {
	       List<ColumnInfo2> list = new ArrayList<ColumnInfo2>();
	    
	       for (ColumnInfo2 baseBit: baseInfo)
	       {
	         if (((translate) || (!StringUtil.toBoolean(baseBit.getAttribute("IsPseudoColumn"), false))) && 
	             (!baseBit.isHidden())) {
	         list.add(baseBit);
	         }
	       }
	        
	       baseInfo = list.toArray(new ColumnInfo2[list.size()]);
	          }
	  }
    catch (Exception e)
	  {
      throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
	  }
        return new ColumnSet2(baseInfo);
}
	 
	    /**
	     * Procedure listing. The "Executing" line is logged at level 3 only with loadLayout. When
	     * a name is given, the loaded list is cut to case-insensitive exact matches. It is sorted
	     * unless SortProcedures is off.
	     */
	    ProcedureList fetchProcedureList(String catalog, String schema, String procedureName,boolean loadLayout) throws FunctionException
	   {
	    StringBuffer local = new StringBuffer();
	    local.append(MessageCatalog.format("Executing procedure schema query: [{0}],", new Object[]{procedureName}));
	   
	    if(loadLayout){
	    	writeLog(local.toString(), 3);
	    }
	    
	    ProcedureList list;
	    ProcedureInfo[] list_;
	    
	    try
	    {
	    	list_ = loadProcedures(catalog,schema,procedureName);
	    	
	    }
	    catch(Exception ex)
	    {
	    	throw new FunctionException("ConnectionException",ServiceException.messageOf(ex));
	    }
	    if((list_ != null) && (procedureName != null))
	    {
	        List<ProcedureInfo> list2 = new ArrayList<ProcedureInfo>();
	        	        
	    	for(ProcedureInfo pinfo : list_)
	        {
	    		if((procedureName == null) || (procedureName.equalsIgnoreCase(pinfo.getName())))
	    		{
	    			list2.add(pinfo);
	    		}
	        }
	    	
	    	list_ = list2.toArray(new ProcedureInfo[list2.size()]);	    	    		
	    }
	    	list = new ProcedureList(list_);
	   	if(ClassCache.config.getBooleanValue(ConfigKey.SortProcedures,true)){
	   		list.sort();
	   	}
	    return list;
	    
	    }
    
    /*
    Fetching procedure  parameters
     */
   
    ParameterSet fetchProcedureParams(String catalog, String schema, String procedureName, boolean loadLayout) throws Exception
    {
    	  StringBuffer local = new StringBuffer();
          local.append(MessageCatalog.format("Executed procedure parameters schema query: [{0}].",
                  new Object[] { procedureName }));
          
          ProcedureParamInfo[] procparams;
          
          try
          {
            // Parameters come from fetchKeys, which does the caching and rewrites; any error
            // becomes a ConnectionException.
            procparams = fetchKeys(catalog, schema, procedureName);
          }
          catch (Exception ex)
          {
            throw new FunctionException("ConnectionException", ServiceException.messageOf(ex));
          }
          
          ParameterSet procparams_final; 
          procparams_final = new ParameterSet(procparams);
          
          return procparams_final;
    }    
    
    /**
     * Taken from the config on first use and kept until releaseResources clears it.
     */
    protected ConfigContext getDriverInfo(){
    	if(this.driverInfo == null){
    		this.driverInfo = ClassCache.config.getContext();
    	}
    	return this.driverInfo;
    }
    
	/**
	 * Splits each argument into a NamePattern. Only exact names reach listTableInfos as values; a
	 * wildcard passes null, so every object is loaded and then filtered. Example: "ord%" gives
	 * type 2, pattern "ord" and value null, so names starting with "ord" are kept. "%" alone means
	 * no filter.
	 */
	private TableMetadataList listTableInfosByPattern(String catalog, String schema, String tableNameStr,
			SchemaObjectKind type, boolean loadLayout) throws FunctionException
	{   
		  NamePattern catPattern = new NamePattern(catalog);
		  NamePattern schemaPattern = new NamePattern(schema);
		  NamePattern tablePattern = new NamePattern(tableNameStr);
		  
		  TableMetadataList list = listTableInfos(catPattern.value,schemaPattern.value,tablePattern.value,type,loadLayout);
		  
		  if(catPattern.type != 0){
			  list.filter(catPattern.type, catPattern.pattern, "CatalogName");
		  }
    	  if(schemaPattern.type != 0){
    	    list.filter(schemaPattern.type, schemaPattern.pattern, "SchemaName");
    	  }
    	  if(tablePattern.type != 0){
    		  list.filter(tablePattern.type, tablePattern.pattern,"TableName");
    	  }
    	  return list;
	}
	
	/**
	 * Sets logSink from Logfile joined with the location. With no Logfile but a trace sink set, a
	 * SINKEVENT target keyed by sessionId is used. With a trace sink, the logfile and verbosity
	 * properties are rewritten, and verbosity is raised to at least 3, so 1 or unset becomes 3.
	 * Any error leaves logSink null, and logs then reach only the output sink.
	 */
	private void initLogging(){
		try{
			this.logSink = null;
			String logFile = getLogFilePath();
			int verbosity = getVerbosity();
			if(StringUtil.isEmpty(logFile) && this.traceSink != null){
				logFile = "SINKEVENT://" + getSessionId();
			}
			if(logFile != null && logFile.length() > 0){
				if(this.traceSink != null){
					setRawProperty("logfile", logFile);
					int sinkVerbosity = StringUtil.toInt(getProperty("Verbosity"), 3);
					if(sinkVerbosity < 3){
						sinkVerbosity = 3;
					}
					setRawProperty("verbosity", StringUtil.valueOf(sinkVerbosity));
				}
				LoggerRegistry target = LoggerRegistry.create(logFile, verbosity, getMaxLogFileSize());
				if(this.traceSink != null){
					target.addTraceListener(this.traceSink);
				}
				String path = target.getPath();
				this.logSink = new FileLogSink(path, verbosity);
			}
		}catch(Exception e){}
	}
	
	/**
	 * A non-empty Logfile is joined onto getLogBaseDirectory; an empty one stays empty.
	 */
	private String getLogFilePath() throws Exception{
		String logFile = getLogFile();
		if(logFile != null && logFile.length() > 0){
			logFile = StringUtil.joinPath(getLogBaseDirectory(), logFile);
		}
		return logFile;
	}
	
	private String getLogBaseDirectory() throws Exception{
		String location = getLocation();
		if(location != null){
			return location;
		}
		return new File(".").getCanonicalPath();
	}
	
	private Locale getCurrentLocale() throws FunctionException{
		return TypeConverter.resolveLocale("Current");
	}
	
	/**
	 * The culture property wins; otherwise the configured CultureName is used.
	 */
	private Locale getCultureLocale() throws FunctionException{
		String culture = getProperty("culture");
		if(StringUtil.isEmpty(culture)){
			culture = ClassCache.config.getValue(ConfigKey.CultureName);
		}
		return TypeConverter.parseCulture(culture);
	}
	
	private String getMaxLogFileSize(){
		return getProperty("maxlogfilesize");
	}
	
	/**
	 * Optional settings file named by the runtimesettings entry, read straight from the table. A
	 * path that does not exist throws a ConnectionException.
	 */
	private void loadRuntimeSettings() throws Exception{
		String path = (String)properties.get("runtimesettings");
		if(path != null && path.length() > 0){
			if(!new File(path).exists()){
				throw Messages2.create("ConnectionException",
						"Loading runtime settings failed. The file specified does not exist. File: {0}.",
						new Object[]{path});
			}
			String content = StringUtil.readFile(path);
			// trim leading and trailing whitespace
			int start;
			// For blank content, start ends past end. For example, "  " gives start 2 and end 1,
			// and substring(2, 2) is empty.
			for(start = 0; start < content.length() && Character.isWhitespace(content.charAt(start)); start++){}
			int end;
			for(end = content.length() - 1; end > start && Character.isWhitespace(content.charAt(end)); end--){}
			// Line breaks become ";" so each line is one pair. For example, "a=1\r\nb=2" becomes
			// "a=1;b=2" before parsing.
			Hashtable propHashTable = TypeResolver.parseProperties(content.substring(start, end + 1).replaceAll("\r\n", "\n").replaceAll("\n", ";"));
			Enumeration keys = propHashTable.keys();
			while(keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				setRawProperty(key, (String)propHashTable.get(key));
			}
		}
	}
	
	/**
	 * Opens the driver connection, creating it if needed, and logs the time taken at level 4. On
	 * failure it logs at level 0 and throws a FunctionException with an empty code and the cause's
	 * message.
	 */
	private void connectAndLog() throws FunctionException{
		StringBuffer log = new StringBuffer();
		log.append("Executed connect: ");
		long startTime = System.currentTimeMillis();
		try{
			if(this.connection == null){
				this.connection = createConnection();
			}
			this.connection.open();
		}catch(Exception e){
			log.append(" Error: " + StringUtil.describeError(e));
			writeLog(log.toString(), 0);
			throw new FunctionException("", ServiceException.messageOf(e));
		}
		long endTime = System.currentTimeMillis();
		log.append("Success: (" + (endTime - startTime) + " ms)");
		writeLog(log.toString(), 4);
	}
	
	/**
	 * Close errors are logged at level 0 and swallowed, so close() still releases resources.
	 */
	private void disconnectAndLog() throws Exception{
		StringBuffer log = new StringBuffer();
		log.append("Executed sys_disconnect: ");
		long startTime = System.currentTimeMillis();
		try{
			getConnection().close();
		}catch(Exception e){
			log.append(" Error: " + StringUtil.describeError(e));
			writeLog(log.toString(), 0);
			return;
		}
		long endTime = System.currentTimeMillis();
		log.append("Success: (" + (endTime - startTime) + " ms)");
		writeLog(log.toString(), 4);
	}
	
	/**
	 * Upper-cases only when UpperCaseIdentifiers is on; null and empty values pass through
	 * unchanged.
	 */
	private String normalizeIdentifier(String value){
		if(isUpperCaseIdentifiers() && !StringUtil.isEmpty(value)){
			value = value.toUpperCase();
		}
		return value;
	}
	
	 /**
	  * Table metadata from the driver. "Executing" is logged at level 2, and the driver is wrapped
	  * in CachedMetadata when cachemetadata is on and always in FilteredSchemaProvider. The
	  * ReturnCatalog, ReturnSchema and upper-case rewrites are then applied. Errors are logged at
	  * level 1 and rethrown.
	  */
	 TableInfo3[] readTables(String catalog, String schema, String tableName) throws Exception
    {
    	
      StringBuffer log = new StringBuffer();
      log.append(MessageCatalog.format("Executed table schema query: Table: [{0}],", new Object[]{tableName}));
      long startTime = System.currentTimeMillis();
      try{
    	  writeLog(MessageCatalog.format("Executing table schema query: [{0}].", new Object[]{tableName}),2);
    	  Connection3 metadataProps = getConnection();
    	  if(getBooleanProperty("cachemetadata",false)){
    		  metadataProps = new CachedMetadata(this, metadataProps);
    	  }
    	  metadataProps = new FilteredSchemaProvider(metadataProps,this);
      
    	  
    	  List<TableInfo3> list = new ArrayList<TableInfo3>();
    	  TableInfo3[] info = metadataProps.fetchTables(catalog, schema, tableName);
    	
    	  boolean upperCase = isUpperCaseIdentifiers();
    	  boolean catRet = getBooleanProperty("ReturnCatalog", true);
    	  boolean ownerRet = getBooleanProperty("ReturnSchema", true);
    	  if(upperCase || !catRet || !ownerRet){
    		  
    		  for(TableInfo3 _info : info){
    			  String tCatalog = _info.getCatalog();
    			  String tOwner = _info.getSchema();
    			  String tName = _info.getName();
    			  
    			  if(!catRet){
    				  tCatalog = null;
    			  }
    			  if(!ownerRet){
    				  tOwner = null;
    			  }
    			  if(upperCase){
    				  tCatalog = normalizeIdentifier(tCatalog);
    				  tOwner = normalizeIdentifier(tOwner);
    				  tName = normalizeIdentifier(tName);
    			  }
    			  list.add(new TableInfo3(tCatalog, tOwner,
    					  tName, _info.getTableType(),_info.getRemarks(),_info.getDescription(),_info.isSystemTable(),_info.getDefinition()));
    		  }
    		  
    		  info = list.toArray(new TableInfo3[info.length]);
    	  }
    	  long endTime = System.currentTimeMillis();
    	  log.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).",
    			  new Object[]{Integer.valueOf(info.length), Long.valueOf(endTime - startTime)}));
    	  writeLog(log.toString(), 1);
    	  return info;
      }catch(Exception e){
    	  log.append(" ").append(MessageCatalog.format("Error: {0}", new Object[]{StringUtil.describeError(e)}));
    	  writeLog(log.toString(), 1);
    	  throw e;
      }
     
	 }
	 
	 /**
	  * Same as readTables, applied to views, minus the level-2 "Executing" line.
	  */
	 private TableInfo3[] loadViews(String catalog, String schema, String viewName) throws Exception
	 {
		 StringBuffer log = new StringBuffer();
		 log.append(MessageCatalog.format("Executed table schema query: Table: [{0}],", new Object[]{viewName}));
		 long startTime = System.currentTimeMillis();
		 try{
			 Connection3 metadataProps = getConnection();
			 if(getBooleanProperty("cachemetadata",false)){
				 metadataProps = new CachedMetadata(this, metadataProps);
			 }
			 metadataProps = new FilteredSchemaProvider(metadataProps,this);
			 
			 List<TableInfo3> list = new ArrayList<TableInfo3>();
			 TableInfo3[] info = metadataProps.fetchViews(catalog, schema, viewName);
			 
			 boolean upperCase = isUpperCaseIdentifiers();
			 boolean catRet = getBooleanProperty("ReturnCatalog", true);
			 boolean ownerRet = getBooleanProperty("ReturnSchema", true);
			 if(upperCase || !catRet || !ownerRet){
				 for(TableInfo3 _info : info){
					 String tCatalog = _info.getCatalog();
					 String tOwner = _info.getSchema();
					 String tName = _info.getName();
					 
					 if(!catRet){
						 tCatalog = null;
					 }
					 if(!ownerRet){
						 tOwner = null;
					 }
					 if(upperCase){
						 tCatalog = normalizeIdentifier(tCatalog);
						 tOwner = normalizeIdentifier(tOwner);
						 tName = normalizeIdentifier(tName);
					 }
					 list.add(new TableInfo3(tCatalog, tOwner,
							 tName, _info.getTableType(),_info.getRemarks(),_info.getDescription(),_info.isSystemTable(),_info.getDefinition()));
				 }
				 
				 info = list.toArray(new TableInfo3[list.size()]);
			 }
			 long endTime = System.currentTimeMillis();
			 log.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).",
					 new Object[]{Integer.valueOf(info.length), Long.valueOf(endTime - startTime)}));
			 writeLog(log.toString(), 1);
			 return info;
		 }catch(Exception e){
			 log.append(" ").append(MessageCatalog.format("Error: {0}", new Object[]{StringUtil.describeError(e)}));
			 writeLog(log.toString(), 1);
			 throw e;
		 }
	 }
	 
	 /**
	  * Procedure metadata, with the same cache-key rules as fetchTables. On a miss the driver
	  * result is read, rewritten and cached under the arguments as given.
	  */
	 private ProcedureInfo[] loadProcedures(String catalog, String schema, String procedureName) throws Exception
	 {
		 StringBuffer log = new StringBuffer();
		 log.append(MessageCatalog.format("Executed procedure schema query: [{0}],", new Object[]{procedureName}));
		 long startTime = System.currentTimeMillis();
		 try{
			 Connection3 metadataProps = getConnection();
			 ProcedureInfo[] infos = null;
			 if(getBooleanProperty("cachemetadataprocedures", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataProcedures, true))){
				 metadataCache.clearCache();
				 String key_catalog = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs, false) ? catalog : getCatalogName();
				 String key_schema = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas, false) ? schema : getSchemaName();
				 infos = metadataCache.getProcedures(new TableInfo(key_catalog, key_schema, null), procedureName);
			 }
			 if(infos == null){
				 if(getBooleanProperty("cachemetadata", false)){
					 metadataProps = new CachedMetadata(this, metadataProps);
				 }
				 List<ProcedureInfo> list = new ArrayList<ProcedureInfo>();
				 infos = metadataProps.fetchProcedures(catalog, schema, procedureName);
				 boolean upperCase = isUpperCaseIdentifiers();
				 boolean catRet = getBooleanProperty("ReturnCatalog", true);
				 boolean schemaRet = getBooleanProperty("ReturnSchema", true);
				 if(upperCase || !catRet || schemaRet){
					 for(ProcedureInfo info : infos){
						 String pCatalog = info.getCatalog();
						 String pSchema = info.getSchema();
						 String pName = info.getName();
						 if(!catRet){
							 pCatalog = null;
						 }
						 if(!schemaRet){
							 pSchema = null;
						 }
						 if(upperCase){
							 pCatalog = normalizeIdentifier(pCatalog);
							 pSchema = normalizeIdentifier(pSchema);
							 pName = normalizeIdentifier(pName);
						 }
						 list.add(new ProcedureInfo(pCatalog, pSchema, pName, info.getProcedureType(), info.getRemarks(), info.getSpecificName()));
					 }
					 infos = list.toArray(new ProcedureInfo[list.size()]);
				 }
				 if(getBooleanProperty("cachemetadataprocedures", ClassCache.config.getBooleanValue(ConfigKey.CacheMetadataProcedures, true))){
					 if(infos == null){
						 infos = new ProcedureInfo[0];
					 }
					 metadataCache.cacheProcedures(catalog, schema, procedureName, infos);
				 }
			 }
			 long endTime = System.currentTimeMillis();
			 log.append(" ").append(MessageCatalog.format("Success: {0} results ({1} ms).",
					 new Object[]{Integer.valueOf(infos.length), Long.valueOf(endTime - startTime)}));
			 writeLog(log.toString(), 1);
			 return infos;
		 }catch(Exception e){
			 log.append(" ").append(MessageCatalog.format("Error: {0}", new Object[]{StringUtil.describeError(e)}));
			 writeLog(log.toString(), 1);
			 throw e;
		 }
	 }
	 
	 /**
	  * Cache key for one object. A null catalog or schema becomes the current name, so (null,
	  * null, "orders") and ("c", "s", "orders") hit the same entry when c and s are current.
	  */
	 private SqlIdentifier getTableKey(String catalog, String schema, String table){
		 String keyCatalog = catalog;
		 if(catalog == null){
			 keyCatalog = getCatalogName();
		 }
		 String keySchema = schema;
		 if(keySchema == null){
			 keySchema = getSchemaName();
		 }
		 return new SqlIdentifier(keyCatalog, keySchema, table);
	 }
	 
	 /**
	  * Expands catalog and schema into the pairs to query. With driver support, a null argument
	  * falls back to the catalog or schema property. With both supported, each catalog (all from
	  * getCatalogs when none is given) pairs with the given schema, or with each of its schemas
	  * when none is given. With one supported, the missing side expands the same way. With
	  * neither, only the given pair is used.
	  */
	 private List<TableInfo> resolveCatalogSchemas(String catalog, String schema) throws FunctionException{
		 List<TableInfo> list = new ArrayList<TableInfo>();
		 boolean multipleCatalogs = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs, false);
		 boolean multipleSchemas = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas, false);
		 if(multipleCatalogs && catalog == null && !StringUtil.isEmpty(getProperty("catalog"))){
			 catalog = getProperty("catalog");
		 }
		 if(multipleSchemas && schema == null && !StringUtil.isEmpty(getProperty("schema"))){
			 schema = getProperty("schema");
		 }
		 try{
			 if(multipleCatalogs && multipleSchemas){
				 String[] catalogs = catalog == null ? getCatalogs() : new String[]{catalog};
				 if(catalogs != null && catalogs.length > 0){
					 if(schema == null){
						 for(String catalogName : catalogs){
							 TableInfo[] schemas = getSchemas(catalogName);
							 if(schemas != null){
								 for(TableInfo item : schemas){
									 list.add(item);
								 }
							 }
						 }
					 }else{
						 for(String catalogName : catalogs){
							 list.add(new TableInfo(catalogName, schema, null));
						 }
					 }
				 }
			 }else if(multipleCatalogs && !multipleSchemas){
				 if(catalog == null){
					 String[] catalogs = getCatalogs();
					 for(int i = 0; catalogs != null && i < catalogs.length; i++){
						 list.add(new TableInfo(catalogs[i], schema, null));
					 }
				 }else{
					 list.add(new TableInfo(catalog, schema, null));
				 }
			 }else if(!multipleCatalogs && multipleSchemas){
				 if(schema == null){
					 TableInfo[] schemas = getSchemas(null);
					 if(schemas != null){
						 for(TableInfo item : schemas){
							 list.add(item);
						 }
					 }
				 }else{
					 list.add(new TableInfo(catalog, schema, null));
				 }
			 }else{
				 list.add(new TableInfo(catalog, schema, null));
			 }
			 return list;
		 }catch(Exception e){
			 throw new FunctionException("ConnectionException", ServiceException.messageOf(e));
		 }
	 }
	 
		/**
		 * Options are parsed from the full, unmasked connection string; a parse error gives
		 * default options.
		 */
		public CacheOptions getCacheOptions(){
			CacheOptions options;
			try{
				options = CacheOptions.parse(getConnectionString(false));
				
			}catch(Exception ex){
				options = new CacheOptions();
			}
			return options;
		}
    
	//Static Methods
	static String nextSessionId()
	{
		// Synchronized on LOCK so concurrent constructors get distinct ids.
		synchronized(LOCK){		
			return ""+nextId++;
		}
	}		
	
	/**
	 * Null and empty values come back unchanged; others get path variables expanded.
	 */
	static String expandLocation(String value)
	{
		if((value!= null) && (value.length() > 0))
		{
			String newVal = PathVariableExpander.expandPath(value);
			if(newVal.charAt(0)=='~')
			{
				String expanded = resolveAlias(newVal);
				
				if(expanded != null){
					newVal = expanded;
				}
			}
			return newVal;
		}else{
			return value;}
	}
	
	private static String resolveAlias(String value)
	{
		return null;
	}
	

	 public static final String DEFAULT_TIMEOUT = "600";
	 
	 /**
	  * Keys are lower-cased. A null value removes any existing entry instead of storing it, since
	  * a Hashtable rejects null values.
	  */
	 private static void putSetting(Hashtable table, String key, String value)
	  {
	    String itemKey = key.toLowerCase();
	    if (value == null)
	    {
	      if (table.containsKey(itemKey)) {
	        table.remove(itemKey);
	      }
	    }
	    else {
	      table.put(itemKey, value);
	    }
	  }
	
    /**
     * Copies columns for joined or filtered statements. Positions are renumbered from 0 and the
     * reference is dropped. Nullable is set true, and auto-increment, read-only, hidden, unique,
     * primary-key and searchable are cleared. A null set gives an empty one.
     */
    private static ColumnSet2 copyColumns(ColumnSet2 columns)
            throws FunctionException
        {
        	List<ColumnInfo2> list = new ArrayList<ColumnInfo2>();
            if (columns != null)
            {
                for (int colIx = 0; colIx < columns.size(); colIx++)
                {
                    ColumnInfo2 col = columns.columnAt(colIx);
                    list.add(new ColumnInfo2(colIx, col.getDataSource(), col.getCatalog(), col.getSchema(), col.getTableName(), col.getTableAlias(), col.getColumnName(), col.getColumnAlias(), col.getDataType(), col.getTypeName(), col.getColumnSize(), col.getScale(), col.getPrecision(), false, false, false, true, false, false, false, col.getDescription(), null, col.getDefaultValue()));
                }
            }
            return new ColumnSet2(list.toArray(new ColumnInfo2[list.size()]));
        }
	 
   /**
    * With CacheKeyProperties configured, a key qualifies when its lower-cased form appears
    * anywhere in that text, e.g. "user" in "user,password". Without it, every key qualifies except
    * schemacacheduration and other.
    */
   private boolean isCacheKey(String key){
	   boolean isCacheKey = false;
	   String cacheKeys = ClassCache.config.getValue(ConfigKey.CacheKeyProperties);
	   
	   if(!StringUtil.isEmpty(cacheKeys)){
		   if(cacheKeys.indexOf(key.toLowerCase()) != -1){
			   isCacheKey = true;
		   }
	   }
	   else{
		   if(!key.toLowerCase().equals("schemacacheduration") && !key.toLowerCase().equals("other")){
			   isCacheKey = true;
		   }
	   }
	   return isCacheKey;
   }
   
   /**
    * Reads the raw table, so these keys are looked up exactly as stored.
    */
   private void applyValueModes() throws Exception{
	   if(properties.containsKey("emptyvaluemode")){
		   emptyValueMode = FieldBehaviorFlags.parseWithEmptyDefaults((String)properties.get("emptyvaluemode"));
	   }
	   
	   if(properties.containsKey("nullvaluemode")){
		   nullValueMode = FieldBehaviorFlags.parseWithNullDefaults((String)properties.get("nullvaluemode"));
	   }
   }
   
   private void applyCustomFunctions() throws FunctionException{
	   
	   functions.setSessionFunctionsEnabled(this.getBooleanProperty("allowcustomfunctions",false));
   }
   
   /**
    * Adds default values for connection properties described by the sys_connect.rsd script, only
    * when driverInfo is set. Keys are lower-cased with whitespace removed. An existing key is left
    * alone, and a null default becomes "". Values go in directly, without setRawProperty's
    * mirroring or cache refresh.
    */
   private void loadConnectionProperties() throws Exception{
	   if(!driverInfo.isSet()) return;
	   
	   for(SettingsStore2 prop : loadSystemProperties()){
		   String name = prop.getValue("info:name");
		   
		   if(name != null){
			   String key = StringUtil.replacePattern(name.toLowerCase(), "\\s+", "");
			   if(!this.properties.containsKey(key)){
				   String value = prop.getValue("info:default");
				   this.properties.put(key,value == null ? "": value);
			   }
		   }
	   }
   }
   
   
   /**
    * A FunctionException from the script listing gives an empty list; rows typed SUMMARY, in any
    * case, are left out.
    */
   List<SettingsStore2> loadSystemProperties() throws Exception{
	   
	   List<SettingsStore2> rows;
	   try{
		   ScriptedConnection lister = new ScriptedConnection(null);
		   lister.setConnection((Connection6)this);
		   rows = lister.fetchTableInfo("sys_connect.rsd", true);
	   }
	   catch(FunctionException ex){
		   rows = null;
		   
	   }
	   List<SettingsStore2> propRows = new ArrayList<SettingsStore2>();
	   if(rows != null){
		   for(SettingsStore2 row : rows){
			   if(!StringUtil.matchesIgnoreCase("SUMMARY", row.getValue("info:type"))){
				   propRows.add(row);
			   }
		   }
	   }
	   
	   return propRows;
   }
   
   /**
    * Joins every table's columns into one set, in Hashtable order. A second column with the same
    * name and alias throws a ServiceException.
    */
   private ColumnSet2 mergeColumns(Hashtable<String,ColumnSet2> tableColumns) throws FunctionException
   {
     ColumnSet2 columns = new ColumnSet2();
     
     Enumeration keys = tableColumns.keys();
     
     while (keys.hasMoreElements())
     {
       ColumnSet2 localset = tableColumns.get(keys.nextElement().toString());
       for (int colIx = 0; colIx < localset.size(); colIx++)
       {
         ColumnInfo2 col = localset.getColumn(colIx);
         if (columns.hasColumn(col.getColumnName(), col.getColumnAlias()))
         {
           throw new ServiceException(Messages2.format("The column name [{0}] already exists.", 
             new Object[] { col.getColumnName() }));
         }
         columns.addColumn(col);
       }
     }
     return columns;
   }
   
   /**
    * Builds the column set of a query's select list from the per-table sets in tablecolumns. "*"
    * without a table takes the statement alias's set, or all sets merged; "t.*" takes t's set. An
    * unqualified column is looked up only in the statement's main table. A qualified one resolves
    * the alias, then the column name. Columns not found are skipped.
    */
   private ColumnSet2 resolveColumns(AbstractStatement statement, Hashtable<String,ColumnSet2> tablecolumns) throws Exception{
		ColumnSet2 columns = new ColumnSet2();
		
		//iterate over columns in select list
		for(QualifiedObject name : statement.getColumns()){
			
			if (name instanceof WildcardName) { //name is *
				SqlIdentifier table = name.getSchema();
				
				if(table == null){
					String alias = statement.getAlias();
					if(tablecolumns.containsKey(alias.toLowerCase())){
						columns = tablecolumns.get(alias.toLowerCase());
					}
					else{
						columns = mergeColumns(tablecolumns);
					}
				}
				else if(tablecolumns.containsKey(table.getName().toLowerCase())){
					columns = tablecolumns.get(table.getName().toLowerCase());
				}
			}
			else{
				SqlIdentifier table = name.getSchema();
				if(table == null){
					SqlIdentifier left = statement.getTable();
					if(left != null && tablecolumns.containsKey(left.getName().toLowerCase())){
						ColumnSet2 slice = tablecolumns.get(left.getName().toLowerCase());
						if(slice.hasColumn(name.getName(), name.getQualifier()))
						{
							columns.addColumn(slice.findColumn(name.getName(), name.getQualifier()));
						}
					}
				}
				else{
					String tablename = statement.resolveAlias(table.getName()).getName();
					if(tablecolumns.containsKey(tablename.toLowerCase())){
						ColumnSet2 slice = tablecolumns.get(tablename.toLowerCase());
						if(slice.hasColumn(statement.findColumn(tablename, name.getName()).getName(), name.getQualifier())){
							columns.addColumn(slice.findColumn(statement.findColumn(tablename, name.getName()).getName(), 
									name.getQualifier()));
						}
					}
				}
			}
		}
		return columns;
	}
   
   /**
    * Fills tableColumns from a statement. FROM subqueries are resolved first and stored under
    * their alias; then come constraint items, grouped sources and the main table. nullSubject is
    * true with more than one source table or any constraint, and it makes the loaded sets nullable
    * copies.
    */
   private void collectColumns(AbstractStatement clause, Hashtable<String,ColumnSet2> tableColumns) throws Exception{
		
	    if (clause.getFromItems() != null) {
	        for (SqlIdentifier item:clause.getFromItems())
	        {
	          if (item.getSubquery() != null)
	          {
	            collectColumns(item.getSubquery(), tableColumns);
	          
	            tableColumns.put(item.getAlias().toLowerCase(), resolveColumns(item.getSubquery(), tableColumns));
	          }
	        }
	      }
	    boolean nullSubject = false;
	     ExpressionList conditions = null;
	     ExpressionList sources = null;
	     if ((clause instanceof AbstractSelectQuery)) {
	         
	    	 conditions = ((AbstractSelectQuery)clause).getConstraints();
	         if ((clause instanceof GroupedQuery)) {
	           sources = ((GroupedQuery)clause).getTables();
	         }
	       }
	     
	     if (((sources != null) && (sources.size() > 1)) || ((conditions != null) && 
	         (conditions.size() > 0))) {
	         nullSubject = true;
	       }
	     	if(conditions != null){
	     		for(Constraint constraint : (ExpressionList<Constraint>) conditions){
	     			if(constraint.getItem() != null){
	     				addColumnSource(constraint.getItem(), tableColumns, nullSubject);
	     			}
	     		}
	     	}
	        if (sources != null) {
	            
	       for(SqlIdentifier item : (ExpressionList<SqlIdentifier>) sources){
	       	addColumnSource(item,tableColumns,nullSubject);
	       }
	      
	     }
	     if(clause.getTable() != null){
	     	addColumnSource(clause.getTable(),tableColumns,nullSubject);
	     }
	   }
   
   /**
    * Adds one source and its linked items. A subquery is resolved and stored under its alias, and
    * join and right items are added recursively. A named, non-function item loads its columns once
    * per lower-cased alias, filtered by PseudoColumns, and copied as nullable when filter2 is
    * true.
    */
   private void addColumnSource(SqlIdentifier item, Hashtable<String,ColumnSet2> sources, boolean filter2) throws Exception{
		
	   if(item.getSubquery() != null){
			collectColumns(item.getSubquery(), sources);
			sources.put(item.getAlias().toLowerCase(), resolveColumns(item.getSubquery(), sources));
		}
	   
	   if(item.getJoin() != null){
		   SqlIdentifier member = item.getJoin().getItem();
		   if(member != null){
			   addColumnSource(member, sources, filter2);
		   }
	   }

		if (item.getRight() != null)
	    {
	        SqlIdentifier member = item.getRight();
	        if (member != null)
	        {
	            addColumnSource(member, sources, filter2);
	        }
	    }
		
		if((item.getFunction() == null) && !StringUtil.isEmpty(item.getName())){
			   String tableKey = item.getAlias().toLowerCase();
			   if(!sources.containsKey(tableKey)){
				   String pseudoColumns = getProperty("PseudoColumns");
				 
				   ColumnSet2 columns = getColumnsFor(item.getCatalog(),item.getSchema(),item.getName(),true).filterColumns(item.getName(), false, pseudoColumns);
				
				   if(filter2){
					   columns = copyColumns(columns);
				   }
				   
				   sources.put(tableKey, columns);
				   
			   }
		   }
	}
   
   /**
    * Wraps a Connection3 and narrows tables or views to the comma list in the owner's Tables or
    * Views property; with no list, the delegate's result is returned as is.
    */
   class FilteredSchemaProvider extends DelegatingConnection {
	   
	   private RedisConnection2 owner;
	   
	   public FilteredSchemaProvider(Connection3 otherProps, RedisConnection2 connection){
		   super(otherProps);
		   this.owner = connection;
	   }
	   
	   @Override
	   public TableInfo3[] getTables(String catalog, String schema, String tableName) throws Exception{
		   return getMetadata(catalog, schema, tableName, SchemaObjectKind.ST_TABLE);
		   
	   }
	   
	   @Override
	   public TableInfo3[] getViews(String catalog, String schema, String tableName) throws Exception{
		   
		   return getMetadata(catalog, schema, tableName, SchemaObjectKind.ST_VIEW);
	   }
	   
	   /**
	    * Entries whose catalog or schema qualifier differs from the current one are ignored, and
	    * "*" keeps all delegate objects. A listed name the delegate lacks is still returned, as a
	    * made-up TABLE or VIEW entry. Example: Tables "orders,extra" with delegate objects orders
	    * and customers gives orders plus a made-up extra. "*,extra" gives orders, customers and
	    * extra.
	    */
	   public TableInfo3[] getMetadata(String catalog, String schema, String tableName, SchemaObjectKind type) throws Exception{
		   
		   TableMetadataList info;
		   
		   if(type == SchemaObjectKind.ST_TABLE){
			   TableInfo3[] _info = delegate.fetchTables(catalog, schema, tableName);
			   
			   info = new TableMetadataList(_info == null ? new TableInfo3[0] : _info);
		   }
		   
		   else{
			   
			   TableInfo3[] _info = delegate.fetchViews(catalog, schema, tableName);
				   
				   info = new TableMetadataList(_info == null ? new TableInfo3[0] : _info);
		   }
		   
		   String filteredNames;
		   if(type == SchemaObjectKind.ST_TABLE){
			   filteredNames = owner.getProperty("Tables");
		   }
		   else{
			   filteredNames = owner.getProperty("Views");
		   }
		   
		   if(StringUtil.isEmpty(filteredNames)){
			   return info.buildIndex();
		   }
		   
		   boolean multipleCatalogs = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleCatalogs, false);
		   boolean multipleSchemas = ClassCache.config.getBooleanValue(ConfigKey.SupportsMultipleSchemas, false);
		   // Without driver support, the current, possibly upper-cased, catalog and schema are
		   // used both for matching and for made-up entries.
		   catalog = multipleCatalogs ? catalog : owner.normalizeIdentifier(owner.getCatalogName());
		   schema = multipleSchemas ? schema : owner.normalizeIdentifier(owner.getSchemaName());
		   
		   String[] _tables = StringUtil.splitList(filteredNames,true, ',', true, true);
		   List<SqlIdentifier> filters = new ArrayList<SqlIdentifier>();
		   
		   boolean allowAll = false;
		   
		   for(String table : _tables){
			   if(table.equals("*")){
				   allowAll = true;
				   continue;
			   }
			   String[] qualifiers = MetadataBinder.parseIdentifier(new KeyedHasher(table));
       		
			   if(((StringUtil.isEmpty(qualifiers[0]) || (StringUtil.matchesIgnoreCase(qualifiers[0],catalog))) 
					   && (StringUtil.isEmpty(qualifiers[1]) || (StringUtil.matchesIgnoreCase(qualifiers[1], schema))))){
			
        		   filters.add(new SqlIdentifier(catalog,schema,qualifiers[2], qualifiers[2]));
        		   
       		}
		   }
		   
		   TableMetadataList finalList = new TableMetadataList();
		
		   if(allowAll){
			   finalList.addAll(info);
		   }
		   
		   for(SqlIdentifier tableItem : filters){
			   String tableName_ = owner.normalizeIdentifier(tableItem.getName());
			   TableInfo3 tableInfo = null;
			   int index = info.indexOfTable(catalog, schema, tableName_);
			   
			   if(index > -1){
				   TableInfo3 _table = info.getTable(index);
				   
				   if(allowAll){
					   continue;
				   }
				   tableInfo = _table;
			   }
			   if(tableInfo == null){
				   if(type == SchemaObjectKind.ST_TABLE){
					   tableInfo = new TableInfo3(catalog,schema,tableName_, "TABLE",null,null,false,null);
				   }
				   else{
					   tableInfo = new TableInfo3(catalog,schema,tableName_,"VIEW",null,null,false,null);
				   }
				  
			   }
			   finalList.add(tableInfo);
		   }
		   return finalList.buildIndex();
	   }
   }
   
   
   // type: 0 = no filter, 1 = exact, 2 = prefix, 3 = suffix, 4 = contains
   class NamePattern{
	   
	   public int type;
	   public String pattern;
	   /**
	    * Set only for exact names, so callers pass null down for any wildcard.
	    */
	   public String value = null;
	   
	   /**
	    * Examples: null or "%" give type 0; "%abc%" gives 4 with pattern "abc"; "abc%" gives 2
	    * with "abc"; plain "abc" gives 1 and also sets value. Quotes are removed after the
	    * wildcard is stripped.
	    */
	   public NamePattern(String name){
		   
		   if(name == null){
			   type = 0;
		   }
		   else if(name.equals("%")){
			   type = 0;
		   }
		   else if((name.startsWith("%")) && (name.endsWith("%"))){
			   type = 4;
			   name = name.substring(1,name.length() - 1);
		   }
		   else if(name.endsWith("%")){
			   type = 2;
			   name = name.substring(0, name.length() - 1);
		   }else if(name.startsWith("%")){
			   type = 3;
			   name = name.substring(1);
		   }else{
			   type = 1;
			   value = name;
		   }
		   if(name != null){
			   name = StringUtil.unquote(name);
		   }
		   pattern = name;
	   }
   }
	
}
