package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base for connection properties with no real storage: metadata lookups return empty results and
 * transactions do nothing. Its one job is to generate schema files through the CreateSchema
 * script.
 */
public abstract class AbstractConnectionProperties implements ConnectionProperties {

	private CsvProvider helper;
	private boolean initializing = false;
	private AbstractCsvConnection connection;
	private CsvSystemScripts scripts;

	
	/**
	* Sets the connection context.
        * @param _context an instance of the RemoteFileService 
	*/
	@Override
	public void setContext(RemoteFileService _context) {
		connection = (AbstractCsvConnection)_context;
	}
	
	/**
	* Generates the schema file of the specified table when GenerateSchemaFiles is OnUse.
        * @param catalog table's catalog name or <code>null</code>
        * @param schema table's schema name or <code>null</code>
        * @param table table name or <code>null</code>
        * @return an empty list of columns
	*/
	@Override
	public Column[] getColumns(String catalog, String schema, String table) throws Exception {
		// The flag stops reentry: generating a schema runs a script that can ask for columns
		// again, and without the check that would recurse. Reentrant calls just return the empty
		// array.
		if (!initializing) {
			try {
				initializing = true;
		        String generate = connection.getProperty("GenerateSchemaFiles");
		        // This flag is read with getBooleanProperty here but with StringUtil.toBoolean in
		        // onStart, and both default to false.
		        boolean ignore = connection.getBooleanProperty("_ignore_generateschemafiles", false);
		        if (StringUtil.equalsIgnoreCase("OnUse", generate) && !ignore) {
		        	createSchemaFiles(catalog, schema, table);
		        }
			} finally {
				initializing = false;
			}
		}
		// Always empty, even when a schema file was just written; callers get columns some other
		// way.
		return new Column[] {};
	}

	/**
	* Returns no foreign keys.
        * @param catalog table's catalog name or <code>null</code>
        * @param schema table's schema name or <code>null</code>
        * @param table table name or <code>null</code>
        * @return an empty list of foreign keys
	*/
	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table) throws Exception {
		return new ForeignKeyInfo[] {};
	}

	/**
	* Generates schema files for all tables when GenerateSchemaFiles is OnStart.
	*/
	@Override
	public void enlistTransaction() throws Exception {
		// Uses the same reentry flag as getColumns, so a column lookup made during startup
		// generation does not start a second generation.
		if (!initializing) {
			try {
				initializing = true;
		        String generate = connection.getProperty("GenerateSchemaFiles");
		        boolean ignore = StringUtil.toBoolean(connection.getProperty("_ignore_generateschemafiles"), false);
		        if (StringUtil.equalsIgnoreCase("OnStart", generate) && !ignore) {
		        	// With multiple schemas, each ParameterSet's name is passed as the catalog and
		        	// its value as the schema. Otherwise the host and user serve as catalog and
		        	// schema.
		        	if (CsvProviderRegistry.instance.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false)) {
		        		ParameterSet[] schemas = getSchemas(connection.getHost());
			        	for (ParameterSet schema : schemas) {
			    			generateTables(schema.getName(), schema.getValue());
			        	}
		        	} else {
						generateTables(connection.getHost(), connection.getUser());
		        	}
		        }
			} finally {
				initializing = false;
			}
		}
	}
	
	@Override
	public boolean hasMoreRows() throws Exception {
		return false;
	}
	
	/**
	* Returns the source information; not available here.
	*/
	@Override
	public ConfigSource2 getSourceInfo() {
		return null;
	}

	@Override
	public void setAutoCommit(boolean _autoCommit) throws Exception {
	}
	
	/**
	* indicates the beginning of a transaction.
	*/
	@Override
	public void beginTransaction() throws Exception {
	}

	/**
	* Commits a transaction.
	*/
	@Override
	public void commit() throws Exception {
	}

	/**
	* Rolls back a transaction.
	*/
	@Override
	public void rollback() throws Exception {
	}

	@Override
	public int getRowCount() throws Exception {
		return 0;
	}

	@Override
	public void setFetchSize(int val) throws Exception {
	}
	
	@Override
	public void reset() throws Exception {
	}

	/**
	* Returns a list of catalogs in the database.
	*/
	@Override
	public abstract String[] getCatalogs() throws Exception;

	/**
	* Returns a list of schemas for the specified catalog.
        * @param catalog catalog name or <code>null</code>
	*/
	@Override
	public abstract ParameterSet[] getSchemas(String catalog) throws Exception;

	/**
	* Returns a list of tables in the database.
        * @param catalog catalog name or <code>null</code>
        * @param schema schema name or <code>null</code>
        * @param table table name or <code>null</code> to specify all tables
	*/
	@Override
	public abstract RowSet[] getTables(String catalog, String schema, String table) throws Exception;

	/**
	* Returns a list of views in the database.
        * @param catalog catalog name or <code>null</code>
        * @param schema schema name or <code>null</code>
        * @param table table name or <code>null</code> to specify all tables
	* @return a list of views in the database.
	*/
	@Override
	public abstract RowSet[] getViews(String catalog, String schema, String table) throws Exception;

	/**
	* Returns index information for the specified table.
        * @param catalog table's catalog name or <code>null</code>
        * @param schema table's schema name or <code>null</code>
        * @param table table name or <code>null</code> to specify all tables
	*/
	@Override
	public abstract ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

	@Override
	public abstract ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String table) throws Exception;

	/**
	* Executes a read operation.
	*/
	@Override
	public abstract ResultCursor executeQuery(Query ds) throws Exception;

	/**
	* Executes a read operation.
	*/
	@Override
	public abstract ResultCursor executeQuery(Query query, ExecutionContext ctx, int nodeId) throws Exception;

	/**
	* Opens a database connection.
	*/
	@Override
	public abstract void open() throws Exception;

	/**
	* Closes a database connection.
	*/
	@Override
	public abstract void close() throws Exception;

	@Override
	public abstract ConnectionProperties getInner() throws Exception;

	@Override
	public abstract void setParent(EventSink2 _parent);

	@Override
	public abstract EventSink2 getParent();

	/**
	 * The output file is the table name plus ".rsd" under the location with schema. A null table
	 * name gives "null.rsd".
	 */
	private void createSchemaFiles(String catalogName, String schemaName, String tableName) throws ApiException2 {
		String extension = "rsd";
    	String procName = "CreateSchema";
    	String fileName = tableName + "." + extension;
		try {
			// If the metadata comes from script info, no file is written. A failed lookup is only
			// reported through progress, and generation goes on.
			SchemaInfoSource source = NameNormalizer.determineMetadataSource(connection.getLocationWithSchema(), getScripts(), tableName);
			if (source == SchemaInfoSource.FROM_SCRIPTINFO) {
				return;
			}
		} catch (Exception err) {
        	connection.onProgress(StringUtil.getMessage(err), 0);
		}
        Hashtable<String, String> args = new Hashtable<String, String>();
    	args.put("FileName", StringUtil.combinePath(connection.getLocationWithSchema(), fileName));
    	// Null names are left out of the arguments entirely, because Hashtable rejects null
    	// values.
    	if (catalogName != null) {
    		args.put("CatalogName", catalogName);
    	}
    	if (schemaName != null) {
    		args.put("SchemaName", schemaName);
    	}
    	if (tableName != null) {
    		args.put("TableName", tableName);
    	}
        try {
        	// Trace exit runs in finally, so enter and exit stay paired even when the script
        	// throws.
        	ChainedDataSource.GENERATE_SCHEMA_FILES_TRACE.enter();
        	queryRecords(procName + ".rsb", args);
        } catch (Exception err) {
        	connection.onProgress(StringUtil.getMessage(err), 0);
        	return;
        } finally {
			ChainedDataSource.GENERATE_SCHEMA_FILES_TRACE.exit();
        }

	}

	private void generateTables(String catalog, String schema) throws ApiException2 {
		RowSet[] tables = null;
		try {
			// A failed table listing is only reported, and no schema files are generated then.
			tables = getTables(catalog, schema, null);
		} catch (Exception err) {
			connection.onProgress(StringUtil.getMessage(err), 0);
			return;
		}
		for (int i=0; i<tables.length; i++) {
			RowSet row = tables[i];
			// Only rows typed TABLE, in any letter case, get schema files; views and other types
			// are skipped.
			if (StringUtil.equalsIgnoreCase("TABLE", row.getType())) {
				createSchemaFiles(row.getCatalog(), row.getSchema(), row.getTable());
			}
		}
	}

	/**
	 * Built once and cached. The owner is "CSV" when multiple schemas are enabled or the user is
	 * empty, otherwise the connection user.
	 */
	private CsvSystemScripts getScripts() throws ApiException2 {
		if (scripts == null) {
			String owner;
			if (CsvProviderRegistry.instance.isEnabled(ConnectionProperty.SupportsMultipleSchemas)) {
				owner = "CSV";
			} else {
				owner = connection.getUser();
				if (StringUtil.isNullOrEmpty(owner))
					owner = "CSV";
			}
			scripts = CsvSystemScripts.forProvider(owner);
		}
		return scripts;
	}

	/**
	 * Native libraries are looked for first in the connection location's directory, then in its
	 * bin subfolder. If neither holds a .dll, or any lookup throws, the library path stays null.
	 */
	private void initHelper() throws ApiException2 {
		String sys_lib_path = null;
		try {
			String _location = StringUtil.getDirectory(connection.getLocation2());
			if (!StringUtil.isNullOrEmpty(_location)) {
				String binPath = StringUtil.combinePath(_location, "bin");
				// use the location itself or its bin folder, whichever holds libraries
				if (StringUtil.listFiles(_location, "*.dll").length != 0) {
					sys_lib_path = _location;
				} else if (StringUtil.directoryExists(binPath) && StringUtil.listFiles(binPath, "*.dll").length != 0) {
					sys_lib_path = binPath;
				}
			}
		} catch (Exception err) {}
    	helper = new CsvProvider(null, sys_lib_path, defaultLogger());
	}

    /**
     * The first call creates the helper; later calls clear it so earlier state is not carried
     * over. Adds a POST method marker to formFields, so the caller's table is modified.
     */
    private List<ConnectionSettings4> queryRecords(
        String commandTemplate,
        Hashtable formFields) throws Exception {
    	if (helper == null) {
        	initHelper();
    	} else {
            helper.clear();
    	}
        RowCollector collector = new RowCollector();
        try {

	        helper.getContext().setObject("dataaccess", this);

	        // direct all data returned by Rsb to the specified collector.
	        helper.setCollector(collector);

	        // specify a POST query
            formFields.put("@x-http-method", "POST");
            // pass cgi arguments to Rsb template
            helper.setFormFields(formFields);
            String dir = connection.resolveFilePath(connection.getLocationWithSchema(), false);
            String fileName = StringUtil.resolveScriptPath(helper.getContext(), commandTemplate);
            String displayName = StringUtil.getScriptDisplayName(helper.getContext(), commandTemplate);
            // report an unknown object when no script exists for the template
            String datasource = getScripts().getScript(fileName);
            // An empty or missing script becomes an "Invalid object name" message at progress
            // level 2, prefixed with the schema name when one is set, and an empty list is
            // returned.
            if (StringUtil.isNullOrEmpty(datasource)) {
            	String value = displayName;
            	String owner = connection.getSchemaName();
            	if (owner != null && owner.length() > 0) {
            		value = owner + "." + value;
            	}
            	String format = MessageFormatter.format("Invalid object name '{0}'.",
            			new Object[]{value});
            	connection.onProgress(format, 2);
            	return new ArrayList<ConnectionSettings4>();
            }

            RequestContext ctx = ((RsbContext)helper.getContext()).getRequestContext();
    		ExecCall proc = new ExecCall(null);
    		// The request resolves paths against the connection location rather than the script's
    		// own folder.
    		ctx.getSettings().useLocation = true;
    		ctx.getSettings().location = connection.getLocation2();
	        proc.prepare(dir, fileName, datasource, null, null);
	        proc.execute(ctx);

        } catch (ApiException2 err) {
    	} 

    	return collector.getRows();

    }

	private static ClassResolver defaultLogger() {
		return ClassLookup.getInstance();
	}

	
}
