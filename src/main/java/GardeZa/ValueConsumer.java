/*
 * Answers transaction, catalog, schema, table, column, index and procedure requests, and DDL and
 * data statements, by running sys_*.rsd scripts found either under the connection's base path or
 * as resources of the dialect. Where the matching script is absent, most requests pass to the
 * inner data source instead. Each request builds a Hashtable of named parameters, such as a Verb
 * like BEGIN or COMMIT or the CatalogName, SchemaName and TableName filters, then runs the script
 * through runCommand and turns the returned rows into metadata objects. getCatalogs, getSchemas
 * and getProcedures merge inner results with script results, while getCatalogs, getSchemas,
 * getIndexes and open throw when their script is missing. getColumns and reset can also write
 * per-table schema files through CreateSchema.rsb, depending on the GenerateSchemaFiles setting,
 * and the schemaGenerating flag keeps one generation from starting another.
 */
package GardeZa;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Data source that answers transaction, metadata and DDL requests through the
 * sys_*.rsd scripts, falling back to the inner data source where no script exists.
 */
public class ValueConsumer extends ChainedDataSource {

	
    /** 
     * Specifies that schema files are never generated.
     */
    public static final String MODE_NEVER = "Never";

    /** 
     * Specifies that schema files for all tables and views are generated on start.
     */
    public static final String MODE_ON_START = "OnStart";

    /** 
     * Specifies that a schema file is generated when the columns of its table are requested.
     */
    public static final String MODE_ON_USE = "OnUse";

	/**
	 * While true, getColumns and reset skip schema-file generation, so a getColumns or reset call
	 * made while generation is running does not start a second run. Both methods set it inside try
	 * and clear it in finally, so it returns to false even when generation throws.
	 */
	private boolean schemaGenerating = false;

	/**
	 * Creates a new instance of ValueConsumer.
	 */
	public ValueConsumer(ConnectionProperties props) {
		// props is kept by the superclass and supplies the base path, the settings and the default
		// catalog and schema used throughout this class.
		super(props);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasMoreRows() throws Exception {
        String sys_transaction = "sys_transaction.rsd";
        // A script counts as present when the file exists under the base path or when the dialect
        // carries a resource of that name. The same two-way test guards every script in this
        // class.
        if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_transaction)) || getDialect().hasResource(sys_transaction)) {
            boolean autocommit_true = true;
            Hashtable<String, String> transacDoc = new Hashtable<String, String>();
            String verb = "Verb";
            String v_GETAUTOCOMMIT = "GETAUTOCOMMIT";
            transacDoc.put(verb, v_GETAUTOCOMMIT);
            int maxRead = 0;
            // The GETAUTOCOMMIT verb is the only parameter sent, and the returned rows are read
            // for the current autocommit state.
            List<ConnectionSettings4> res = runCommand(null,null, 0, StringUtil.joinPath(props.getBasePath(), sys_transaction), transacDoc, maxRead, CallType.CALL_TABLE_META);
            if (null!=res && res.size()>0){
                // Only the first row's "autocommit" column is read. A missing or unparseable value
                // falls back to true through the default passed to toBoolean.
                String autocommit = res.get(0).get("autocommit");
                return StringUtil.toBoolean(autocommit, true);
            }
            // The script ran but returned no rows, so true is reported.
            return autocommit_true;
        }
        else if (inner != null) {
            // The inner source is asked only when no sys_transaction.rsd exists.
            return inner.hasMoreRows();
        }
        // With neither a script nor an inner source, autocommit is reported as on.
        return true;
 	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAutoCommit(boolean value) throws Exception {
	    String sys_transaction = "sys_transaction.rsd";
	    if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_transaction)) || getDialect().hasResource(sys_transaction)) {
	        Hashtable<String, String> transacDoc = new Hashtable<String, String>();
	        String verb = "Verb";
	        String v_SETAUTOCOMMIT = "SETAUTOCOMMIT";
            transacDoc.put(verb, v_SETAUTOCOMMIT);
            String autocommit = "AutoCommit";
            // The flag is passed as the literal text "true" or "false" under the AutoCommit key,
            // next to the SETAUTOCOMMIT verb.
            transacDoc.put(autocommit, value?"true":"false");
            int maxRead = 0;
            runCommand(null,null, 0, StringUtil.joinPath(props.getBasePath(), sys_transaction), transacDoc, maxRead, CallType.CALL_TABLE_META);
	    }
		else if (inner != null) {
			// When no script and no inner source exist, the call does nothing and raises no error.
			inner.setAutoCommit(value);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beginTransaction() throws Exception {
	    // BEGIN goes to the same sys_transaction.rsd script that handles autocommit, commit and
	    // rollback; only the Verb value tells them apart.
	    String sys_transaction = "sys_transaction.rsd";
	    if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_transaction)) || getDialect().hasResource(sys_transaction)) {
    		Hashtable<String, String> transacDoc = new Hashtable<String, String>();
    		String verb = "Verb";
    		String v_BEGIN = "BEGIN";
            transacDoc.put(verb, v_BEGIN);
            int maxRead = 0;
            runCommand(null,null, 0, StringUtil.joinPath(props.getBasePath(), sys_transaction), transacDoc, maxRead, CallType.CALL_TABLE_META);
	    }
		else if (inner != null) {
			inner.beginTransaction();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commit() throws Exception {
	    // Sends the COMMIT verb through sys_transaction.rsd. Without the script, the call goes to
	    // inner, and it is a no-op when inner is null.
	    String sys_transaction = "sys_transaction.rsd";
        if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_transaction)) || getDialect().hasResource(sys_transaction)) {
            Hashtable<String, String> transacDoc = new Hashtable<String, String>();
            String verb = "Verb";
            String v_COMMIT = "COMMIT";
            transacDoc.put(verb, v_COMMIT);
            int maxRead = 0;
            runCommand(null,null, 0, StringUtil.joinPath(props.getBasePath(), sys_transaction), transacDoc, maxRead, CallType.CALL_TABLE_META);
        }
		else if (inner != null) {
			inner.commit();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rollback() throws Exception {
        // Sends the ROLLBACK verb. The fallback order is the same as for commit: script first,
        // then inner, else nothing.
        String sys_transaction = "sys_transaction.rsd";
        if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_transaction)) || getDialect().hasResource(sys_transaction)) {
            Hashtable<String, String> transacDoc = new Hashtable<String, String>();
            String verb = "Verb";
            String v_ROLLBACK = "ROLLBACK";
            transacDoc.put(verb, v_ROLLBACK);
            int maxRead = 0;
            runCommand(null,null, 0, StringUtil.joinPath(props.getBasePath(), sys_transaction), transacDoc, maxRead, CallType.CALL_TABLE_META);
        }
		else if (inner != null) {
			inner.rollback();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowCount() throws Exception {
		// There is no script path for the row count. Without an inner source the result is -1.
		if (inner != null) {
			return inner.getRowCount();
		}
		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFetchSize(int size) throws Exception {
	    // When sys_transaction.rsd exists, the size argument is translated into a
	    // SETISOLATIONLEVEL request rather than being applied as a fetch size.
	    String sys_transaction = "sys_transaction.rsd";
	    if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_transaction)) || getDialect().hasResource(sys_transaction)) {
            Hashtable<String, String> transacDoc = new Hashtable<String, String>();
            String verb = "Verb";
            String v_SETISOLATIONLEVEL = "SETISOLATIONLEVEL";
            transacDoc.put(verb, v_SETISOLATIONLEVEL);
            String isolationLevel = "IsolationLevel";
            // The mapping is 1048576 to SERIALIZABLE, 65536 to REPEATABLE READ, 4096 to READ
            // COMMITTED and 256 to READ UNCOMMITTED. The value -1 also maps to REPEATABLE READ.
            switch (size) {
            	case 1048576:
            		transacDoc.put(isolationLevel, "SERIALIZABLE"); break;
            	case 65536:
            		transacDoc.put(isolationLevel, "REPEATABLE READ"); break;
            	case 4096:
            		transacDoc.put(isolationLevel, "READ COMMITTED"); break;
            	case 256:
            		transacDoc.put(isolationLevel, "READ UNCOMMITTED"); break;
            	case -1:
            		transacDoc.put(isolationLevel, "REPEATABLE READ"); break;
                default:
                    // Any other value throws before the script runs, so nothing is sent. This
                    // check applies only when the script exists; otherwise the value goes to inner
                    // unchecked.
                    throw new ApiException2("ConnectionException", ErrorFactory2.create("Feature is not supported."));
            }
            int maxRead = 0;
            runCommand(null,null, 0, StringUtil.joinPath(props.getBasePath(), sys_transaction), transacDoc, maxRead, CallType.CALL_TABLE_META);
	    }
	    else if (inner != null) {
            inner.setFetchSize(size);
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Exception{             
	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getCatalogs() throws Exception {
	    // Catalogs from inner come first in the result, followed by one entry per script row.
	    // Duplicates between the two are kept.
	    List<String> catalogs = new ArrayList<String>();
		if (inner != null) {
			String[] result = inner.getCatalogs();
			if (result != null) {
			    for (String catalog : result){
			        catalogs.add(catalog);
			    }
			}
		}
        String sys_catalogs = "sys_catalogs.rsd";
		if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_catalogs)) || getDialect().hasResource(sys_catalogs)) {
			int maxRead = 0;
			List<ConnectionSettings4> ret = runCommand(null,null, maxRead, 
					StringUtil.joinPath(props.getBasePath(), sys_catalogs), 
					null, maxRead, CallType.CALL_CONNECT);
			if (ret != null){
			    for (ConnectionSettings4 row : ret){
			        // Each script row contributes its BaseCatalogName. A row without that column
			        // adds a null entry.
			        catalogs.add(row.get("BaseCatalogName"));
			    }
			}
		}
		else {
			// The error is thrown even when inner has already returned catalogs, so those results
			// are discarded whenever the script is missing.
			throw ErrorFactory2.create("ConnectionException", 
					"Invalid object name '{0}'.", new Object[]{
							sys_catalogs});
		}
		return catalogs.toArray(new String[catalogs.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ParameterSet[] getSchemas(String catalog) throws Exception {
	    // Schemas from inner are collected first, and script rows are appended after them without
	    // removing duplicates.
	    List<ParameterSet> schemas = new ArrayList<ParameterSet>();
        if (inner != null) {
            ParameterSet[] result = inner.getSchemas(catalog);
            if (result != null) {
                for (ParameterSet schema : result) {
                    schemas.add(schema);
                }
            }
        }
        String sys_schemas = "sys_schemas.rsd";
		if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_schemas)) || getDialect().hasResource(sys_schemas)) {
			String tableName = StringUtil.joinPath(props.getBasePath(), "sys_schemas.rsd");
			int maxRead = 0;

			Hashtable<String, String> parmTbl = new Hashtable<String, String>();
			// CatalogName is sent only for a non-null catalog. With a null catalog, the script
			// receives an empty parameter table.
			if (catalog != null) {
				String catalogName = "CatalogName";
				parmTbl.put(catalogName, catalog);
			}
			List<ConnectionSettings4> ret = runCommand(null,null, maxRead, tableName, parmTbl, maxRead, CallType.CALL_CONNECT);
			if (ret != null){
			    for (ConnectionSettings4 row : ret){
			        // Every non-null column of the row is copied into the schema's attribute
			        // table, not only the catalog and schema names.
			        Hashtable<String, String> attibs = rowToHashtable(row); 
			        schemas.add(new ParameterSet(row.get("BaseCatalogName"), row.get("BaseSchemaName"), attibs));
			    }
			}
		}

		else {
			// As in getCatalogs, a missing script throws even after inner results have been
			// gathered.
			throw ErrorFactory2.create("ConnectionException", 
					"Invalid object name '{0}'.", new Object[]{
							sys_schemas});
		}		
		return schemas.toArray(new ParameterSet[schemas.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowSet[] getTables(String catalog, String schema, String tableFilter) throws Exception {
        // fetchTables returns null only when the tables script is missing. An empty array from an
        // existing script is returned as is, and inner is not consulted.
        RowSet[] tableSets = fetchTables(catalog, schema, tableFilter, SchemaObjectType.ST_TABLE);
        if (tableSets !=null ) return tableSets;
		if (inner != null) {
			return inner.getTables(catalog, schema, tableFilter);
		}
		else {
	        // Neither a script nor an inner source exists, so an empty array is returned rather
	        // than null.
	        return new RowSet[0];
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowSet[] getViews(String catalog, String schema, String viewFilter) throws Exception {
        // Views use sys_views.rsd through fetchTables. As with tables, an empty script result
        // still stops the fallback to inner.
        RowSet[] viewSets = fetchTables(catalog, schema, viewFilter, SchemaObjectType.ST_VIEW);
        if (viewSets !=null ) return viewSets;
            if (inner != null) {
                return inner.getViews(catalog, schema, viewFilter);
            }
            else {
                return new RowSet[0];
            }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Column[] getColumns(String catalog, String schema, String table) throws Exception {
        // Script columns take priority. Inner is asked only when fetchColumns returned null
        // because sys_tablecolumns.rsd is missing.
        Column[] columns = fetchColumns(catalog, schema, table);
        if (null == columns && inner != null) {
            columns = inner.getColumns(catalog, schema, table);
        }
        // Generation runs after the columns are fetched, on every call, unless a generation is
        // already in progress.
        if (!schemaGenerating) {
            try {
                schemaGenerating = true;
                String mode = props.getSetting("GenerateSchemaFiles");
                boolean ignore = props.getBooleanSetting("_ignore_generateschemafiles", false);
                // Only the OnUse mode, compared through isSameText, triggers a per-table schema
                // file here, and the hidden _ignore_generateschemafiles setting can suppress it.
                if (StringUtil.isSameText(MODE_ON_USE, mode) && !ignore) {
                	generateSchemaFile(catalog, schema, table);
                }
            } finally {
                schemaGenerating = false;
            }
        }
        // A null result from both sources becomes an empty array, so callers never receive null.
        if (columns != null) return columns;
        return new Column[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		// Builds one index entry per script row. There is no inner fallback, and a missing script
		// throws.
		List<ForeignKeyInfo> indeces = new ArrayList<ForeignKeyInfo>();
        String sys_indexes = "sys_indexes.rsd";
		if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_indexes)) || getDialect().hasResource(sys_indexes)) {
			String scriptPath = StringUtil.joinPath(props.getBasePath(), sys_indexes);
			int maxSize = 0;
			String tableName = null;
			Hashtable<String, String> parmTbl = new Hashtable<String, String>();
			// Each filter is sent only when it is non-null, so a null argument leaves the script
			// unfiltered on that level.
			if (catalog != null) {
				String catalogName = "CatalogName";
				parmTbl.put(catalogName, catalog);
			}
			if (schema != null) {
				String schemaName = "SchemaName";
				parmTbl.put(schemaName, schema);
			}
			if (table != null) {
				String tblName = "TableName";
				parmTbl.put(tblName, table);
			}
			List<ConnectionSettings4> ret = runCommand(null,null, maxSize,  scriptPath, parmTbl, maxSize, CallType.CALL_TABLE_META);
			// Catalog and schema are read from a row only when the capabilities allow multiple
			// schemas or catalogs. Otherwise every entry uses the connection defaults.
			boolean multipleSchemas = CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.SupportsMultipleSchemas);
            boolean multipleCatalogs = CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.SupportsMultipleCatalogs);
       		int colSeq = 0;    		
    		Hashtable<String, Integer> indcNames = new Hashtable<String, Integer>();
			for (ConnectionSettings4 row : ret){
			    String rowCatalog = props.getDefaultCatalog();
			    String rowSchema = props.getDefaultSchema();    	     
			    if (multipleSchemas || multipleCatalogs) {
			        if (null!=row.get("BaseCatalogName"))
						rowCatalog = 
								row.get("BaseCatalogName");	        
			        // The row's schema is used only under multiple-schema support, while the row's
			        // catalog is taken under either capability.
			        if (multipleSchemas && null!=row.get("BaseSchemaName"))
			            rowSchema = 
						        row.get("BaseSchemaName");
			    }
			    // This overwrites the table argument itself, so a row without TableName reuses the
			    // name from the previous row, or the requested name for the first row.
			    if (null!=row.get("TableName"))
                    table = row.get("TableName");		         
		        String col_Name = row.get("ColumnName");
		        String indxName = row.get("IndexName");
                // IndexType falls back to 3 when it is missing or not a number.
                int indxType = StringUtil.toInt
	    				(row.get("IndexType"), 3);
        		boolean isKey = 
        				StringUtil.toBoolean(row.get("IsKey"), false);
        		boolean isUnique =
        				StringUtil.toBoolean(row.get("IsUnique"), false);
			    // An unnamed index is named after its column; for example, column "Id" becomes
			    // index "Id_Index". Two unnamed indexes on the same column therefore share one
			    // name and one ordinal sequence.
			    if (StringUtil.isEmpty(indxName)){ indxName = col_Name + "_Index"; }
			    
	        	// indcNames maps each index name to the ordinal stored when it was last seen. The
	        	// ordinal passed below is the one stored, so the first column of an index is
	        	// passed as 1 and the next as 2 (stored 2, passed 2).
	        	if (indcNames.containsKey(indxName)){ colSeq = indcNames.get(indxName).intValue()+1;}
	        	else 
	        	{	
	        		colSeq = 1;
	        	}
	        	indcNames.put(indxName, colSeq);
		        // Index entries get an empty attribute table, unlike the tables and schemas built
		        // elsewhere in this class.
		        Hashtable<String, String> attibs = new Hashtable<String, String>();
	            // Every column is recorded with the fixed sort value "A" and the ordinal computed
	            // above.
	            indeces.add(new ForeignKeyInfo(
	                      defaultCatalog(rowCatalog), defaultSchema(rowSchema), table, 
	        		      indxName, col_Name, isUnique, isKey, indxType, "A", colSeq, attibs));
		    }		                		         
		}
 		else {
 			// Index requests are not passed to inner; a missing sys_indexes.rsd is always an
 			// error.
 			throw new ProtocolMessageException("Get_indexes is not supported.");
 		} 		
    	ForeignKeyInfo[] itrxes = new ForeignKeyInfo[indeces.size()];
    	indeces.toArray(itrxes);
    	return itrxes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexInfo[] getProcedures(String catalog, String schema, String procName) throws Exception {
		// Script rows come first in the result, followed by all of inner's procedures. A missing
		// script is not an error and leaves only inner's results.
		List<IndexInfo> functions = new ArrayList<IndexInfo>();
        String sys_sps = "sys_sps.rsd";
		if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_sps)) || getDialect().hasResource(sys_sps)) {
			String scriptPath = StringUtil.joinPath(props.getBasePath(), sys_sps);
			int maxSize = 0;
			Hashtable<String, String> parmTbl = new Hashtable<String, String>();
			if (catalog != null) {
				String catalogName = "CatalogName";
				parmTbl.put(catalogName, catalog);
			}
			if (schema != null) {
				String schemaName = "SchemaName";
				parmTbl.put(schemaName, schema);
			}		
			if (procName != null) {
				String spName = "ProcedureName";
				parmTbl.put(spName, procName);
			}
			List<ConnectionSettings4> ret = runCommand(null,null, maxSize,  scriptPath, parmTbl, maxSize, CallType.CALL_TABLE_META);
    		String cat_name;
    		String sch_name;
    		String proc_name; 
    		String procType;
    		String remarks; 
		    for (ConnectionSettings4 row : ret){
		    	cat_name = row.get("BaseCatalogName");
		        sch_name = row.get("BaseSchemaName");
		        proc_name = row.get("ProcedureName");
		    	procType = row.get("ProcedureType");
		    	// A row without ProcedureType is reported as "PROCEDURE".
		    	if (StringUtil.isEmpty(procType)) procType = "PROCEDURE";
		        remarks = row.get("Description");
		        // A row is kept when no filter was given, when the row has no catalog or schema
		        // value, or when the values match ignoring case. For example, the filter "Main"
		        // keeps a row with "main" or with null, and drops a row with "Other".
		        boolean found_cat = !(catalog != null && (cat_name != null && !catalog.equalsIgnoreCase(cat_name))); 
		        boolean found_sch = !(schema != null && (sch_name != null && !schema.equalsIgnoreCase(sch_name))); 	 

		        if (found_cat && found_sch){ 
		            Hashtable<String, String> attibs = rowToHashtable(row);
	                functions.add(new IndexInfo(
		                      defaultCatalog(cat_name), defaultSchema(sch_name), proc_name, 
		        		      procType, remarks, attibs)); 
		        }
		    }		                		         
		}
		// Inner's procedures are appended unfiltered, because inner received the same catalog,
		// schema and name arguments.
		if (inner != null) {
			IndexInfo[] procedureSets = inner.getProcedures(catalog, schema, procName);
			if (procedureSets !=null )
				for (IndexInfo procedure : procedureSets){
	                functions.add(procedure);
	            }
		}		
    	IndexInfo[] itrxes = new IndexInfo[functions.size()];
    	functions.toArray(itrxes);
    	return itrxes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procName) throws Exception {
        // When sys_sps.rsd exists, its rows are the only source of parameters and inner is never
        // asked. This is the same script that getProcedures uses.
        String sys_sps = "sys_sps.rsd";
		if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_sps)) || getDialect().hasResource(sys_sps)) {
			Hashtable<String, String> parmTbl = new Hashtable<String, String>();
			String data = "description";
			String spsDoc = "Stored procedure listing from sys script.";
			// A description entry is placed into a fresh context from MetadataRowFactory before
			// the script runs.
			MetadataRowFactory.newContext().put(data, spsDoc);
			String scriptPath = StringUtil.joinPath(props.getBasePath(), sys_sps);
			int maxSize = 0;
	        String procedureName = "ProcedureName";
			// ProcedureName is put only when a procedure name is given.
			if (procName != null) {
				parmTbl.put(procedureName, procName);
			}
			if (catalog != null) {
				String catalogName = "CatalogName";
				parmTbl.put(catalogName, catalog);
			}
			if (schema != null) {
				String schemaName = "SchemaName";
				parmTbl.put(schemaName, schema);
			}
			List<ConnectionSettings4> ret = runCommand(null,null, maxSize, scriptPath, parmTbl, maxSize, CallType.CALL_TABLE_META);
    		int colOrder = 0;   		
    		String rowCatalog;
    		String rowSchema;
     		String procedureName1;
    		String source_name;
    		String direction;
    		String datatype;
    		String colDatalen;
    		String numericscale;
    		String remarks;		
            List<ProcedureColumnInfo> tabColumns = new ArrayList<ProcedureColumnInfo>();
		    for (ConnectionSettings4 row : ret){
		    	rowCatalog = row.get("BaseCatalogName");
		        rowSchema = row.get("BaseSchemaName");
		        procedureName1 = row.get("ProcedureName");
		        // Rows without a ProcedureName are skipped and do not advance the ordinal.
		        if (StringUtil.isEmpty(procedureName1)) 
		        	continue;
		    	source_name = row.get("ParameterName");
		        direction = row.get("Direction");
		        datatype = row.get("SystemDataType");
		        colDatalen = row.get("ColumnSize");
		        // A missing column size becomes "2000".
		        if (StringUtil.isEmpty(colDatalen))
					colDatalen = "2000";
				
				numericscale = row.get("NumericScale");
		        remarks = row.get("Description"); 
				Hashtable<String, String> attibs = rowToHashtable(row);
		        // colOrder starts at 0 and rises by one for each kept row across all procedures,
		        // so ordinals do not restart for each procedure. Rows for P1 and P2 get 0, 1, 2
		        // and so on in script order.
		        tabColumns.add(NameNormalizer.createParameterMetadata(
		        		defaultCatalog(rowCatalog), defaultSchema(rowSchema), 
		        		procedureName1, 
		        		source_name, direction, datatype, 
		        		colDatalen, numericscale, 
		        		remarks, colOrder++, attibs));
		    }	
		    return
		    		tabColumns.toArray(new ProcedureColumnInfo[tabColumns.size()]);
		}
		// Only reached when the script is missing: inner answers if present, otherwise an empty
		// array is returned.
		if (inner != null) return inner.getProcedureColumns(catalog, schema, procName);
		else return new ProcedureColumnInfo[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResultCursor execute(Query query, ExecutionContext exec, int thread) throws Exception {
		ResultCursor ret = null;
		ParsedStatement cmd = query.getParsedStatement(); 
        // The datetime format is applied only outside schema-only mode; the default mask is used when
        // the capability sets none.
        if (!QueryMode.isSchemaOnly(thread)) {
            String defaultMask = CsvProviderRegistry.capabilities.getValue(ConnectionProperty.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            EnvironmentUtils.applyFormat(cmd, exec, defaultMask);
        }
        // CREATE, DROP and ALTER statements go to the DDL helpers. Each helper returns null when
        // sys_tables.rsd is missing, which lets the statement fall through to inner at the end.
        if (cmd.getCreate() != null) {
            ret = isWriteCommand(query);
        } else if (cmd.getDrop() != null) {
            ret = dropTable(query);
        } else if (cmd.getAlterTable() != null) {
            ret = alterTable(query);
        } else {
            int type = query.getType();
            // The table name is taken from the parsed statement according to the query type, and a
            // recognised table suffix is removed before the name is passed on.
            String tableName = extractTableName(cmd, type);
            if (TableNames.hasTableSuffix(tableName)) {
                tableName = NameNormalizer.stripTableSuffix(tableName);
            }
            String scriptPath;
            // Type 1 statements that are not calls run through sys_data.rsd. Every other type, and
            // every call, runs through sys_call.rsd.
            if (type == 1 && !cmd.isCall()) {
                scriptPath = StringUtil.joinPath(props.getBasePath(), "sys_data.rsd");
            } else {
                scriptPath = StringUtil.joinPath(props.getBasePath(), "sys_call.rsd");
            }
            Hashtable parmTbl = new CommandParameterBuilder(props).buildParameters(cmd, type, exec);
            // "Table" is put after the builder's parameters, so it replaces any "Table" entry the
            // builder produced.
            parmTbl.put("Table", tableName);
            ret = super.executeCommand(query, exec, thread, scriptPath, parmTbl);
        }
        // Inner executes the query only when this source produced no cursor, for example a DDL
        // statement with no sys_tables.rsd. A non-null result is returned even when inner exists.
        if (ret == null && inner != null) return inner.executeQuery(query, exec, thread);
        return ret;
	}

    /**
     * Runs CREATE TABLE through sys_tables.rsd with the table name, the statement's listener and
     * parallel column arrays as parameters. It returns null when the script is absent, so the
     * caller can fall back to inner.
     */
    private ResultCursor isWriteCommand(Query query) throws Exception {
        ParsedStatement cmd = query.getParsedStatement();
        int maxSize = 0;
        String create_table = "sys_tables.rsd";
        String scriptPath = StringUtil.joinPath(props.getBasePath(), create_table);
        // The file test here uses java.io.File directly on the joined path, together with the
        // dialect resource check.
        if (!(new File(scriptPath)).exists() && !getDialect().hasResource(create_table)) {
            return null;
        }
        CreateTableStatement create = cmd.getCreate();
        Hashtable<String, Object> parmTbl = new Hashtable<String, Object>();
        parmTbl.put("table", create.getTableName());
        parmTbl.put("query", cmd.getListener());
		// Column data types are resolved here (ignoreDataTypes is false), so a column whose system
		// type cannot be resolved aborts the CREATE with an ApiException2.
		putColumnArrays(parmTbl, create.getColumnDefinitions(), false);
  
        boolean create_check = false;
        // CREATE is allowed outright when the DDLCapabilities list is absent, or when one of its
        // trimmed entries matches "CREATE".
        String[] ddlCapabilities = CsvProviderRegistry.capabilities.getValue(ConnectionProperty.DDLCapabilities, (String[]) null);
        if (null != ddlCapabilities) {
            for (String ddl : ddlCapabilities) {
                if (StringUtil.matchesIgnoreCase("CREATE", ddl.trim())) {
                    create_check = true;
                    break;
                }
            }
        }
        else {
            create_check = true;
        }
        if (!create_check) { 
            // When CREATE is not listed, the script's own info decides: its info:methods must
            // contain "post" in any letter case, or the statement is rejected.
            ConnectionSettings4 creatTalbe_info = queryInfoFor(create_table,true).get(0);
            String url_params = creatTalbe_info.get("info:methods");
            if (null != url_params  && url_params.toLowerCase().contains("post")) {
                // The existence check runs only on this info:methods path. An existing table
                // yields an empty cursor under IF NOT EXISTS and an error otherwise.
                if (props.lookupTable(null, null, create.getTableName()).getCount() > 0) {
                    if (create.isIfNotExists())    // IF NOT EXISTS
                        return new EmptyCursor(0);
                    throw ErrorFactory2.create("ExecuteException", 
                       "The table [{0}] already exists.", new Object[]{create.getTableName()});
                }
            }
            else 
                throw ErrorFactory2.create("ExecuteException", 
                        "The query cannot be executed: [CREATE TABLE] is not supported.", new Object[0]);
        }
        // The script is named without the base path here, and the call passes 1 where dropTable
        // passes 3 and alterTable passes 2. Success returns an empty ResultSlice.
        runCommand(new Query(cmd, 1),null, maxSize, create_table, parmTbl, 1, CallType.CALL_TABLE_DATA);
        return new ResultSlice(0);
    }

    /**
     * Runs DROP TABLE through sys_tables.rsd with the table name and the listener. No column
     * arrays are sent.
     */
    private ResultCursor dropTable(Query query) throws Exception {
        ParsedStatement cmd = query.getParsedStatement();
        int maxSize = 0;
        String drop_table = "sys_tables.rsd";
        String scriptPath = StringUtil.joinPath(props.getBasePath(), drop_table);;
        if (!(new File(scriptPath)).exists() && !getDialect().hasResource(drop_table)) {
            return null;
        }
        ParseOption drop = cmd.getDrop();
        Hashtable<String, Object> parmTbl = new Hashtable<String, Object>();
        parmTbl.put("table", drop.getTableName());
        parmTbl.put("query", cmd.getListener());
  
        // DROP is allowed when DDLCapabilities is absent or lists "DROP"; otherwise the script's
        // info:methods must contain "delete".
        boolean drop_check = false;
        String[] ddlCapabilities = CsvProviderRegistry.capabilities.getValue(ConnectionProperty.DDLCapabilities, (String[]) null);
        
        if (null != ddlCapabilities) {
            for (String ddl : ddlCapabilities) {
                if (StringUtil.matchesIgnoreCase("DROP", ddl.trim())) {
                    drop_check = true;
                    break;
                }
            }
        }
        else {
            drop_check = true;
        }
        
        if (!drop_check) {                        
            ConnectionSettings4 dropTalbe_info = queryInfoFor(drop_table,true).get(0);
            String url_params = dropTalbe_info.get("info:methods");
            if (null != url_params  && url_params.toLowerCase().contains("delete")) {                                         
                TableRef table = drop.getTable();
                // The lookup uses the catalog, schema and name from the table reference. A missing
                // table yields an empty cursor under IF EXISTS and an error otherwise.
                if (props.lookupTable(table.getCatalog(), table.getSchema(), table.getName()).getCount() <= 0) {
                    if (drop.isIfExists())      // IF EXISTS
                        return new EmptyCursor(0);
                    throw ErrorFactory2.create("ExecuteException", 
                       "The table [{0}] does not exist.", new Object[]{drop.getTableName()});
                }
           }
            else 
                throw ErrorFactory2.create("ExecuteException", 
                        "The query cannot be executed: [DROP TABLE] is not supported.", new Object[0]);
        }
        runCommand(new Query(cmd, 1),null, maxSize, drop_table, parmTbl, 3, CallType.CALL_TABLE_DATA);
        return new ResultSlice(0);
    }
    
    /**
     * Runs ALTER TABLE through sys_tables.rsd with the table name, the listener, an alteroption
     * text and the affected columns.
     */
    private ResultCursor alterTable(Query query) throws Exception {
        ParsedStatement cmd = query.getParsedStatement();
        int maxSize = 0;
        String alter_table = "sys_tables.rsd";
        String scriptPath = StringUtil.joinPath(props.getBasePath(), alter_table);;
        if (!(new File(scriptPath)).exists() && !getDialect().hasResource(alter_table)) {
            return null;
        }
        ExpressionBlock alter = cmd.getAlterTable();
        Hashtable<String, Object> parmTbl = new Hashtable<String, Object>();
        parmTbl.put("table", alter.getTableName());
        parmTbl.put("query", cmd.getListener());
		
        AlterSpec alterSpec = alter.getAlterSpec();
        // Only ADD, ALTER and DROP COLUMN set alteroption. Any other option leaves the key absent,
        // and the script still runs.
        switch (alterSpec.getOption()) {
            case ADD_COLUMN  : parmTbl.put("alteroption", "ADD COLUMN"); break;
            case ALTER_COLUMN: parmTbl.put("alteroption", "ALTER COLUMN"); break;
            case DROP_COLUMN : parmTbl.put("alteroption", "DROP COLUMN"); break;
            default: break;
        }

        // For DROP COLUMN, data types are not resolved, so every rsbdatatype entry is null and an
        // unresolvable type cannot fail the drop.
        putColumnArrays(parmTbl, alterSpec.getColumns(), alterSpec.getOption() == AlterTableOperation.DROP_COLUMN);
  
        boolean alter_check = false;
        String[] ddlCapabilities = CsvProviderRegistry.capabilities.getValue(ConnectionProperty.DDLCapabilities, (String[]) null);
  
        if (null != ddlCapabilities) {
            for (String ddl : ddlCapabilities) {
                if (StringUtil.matchesIgnoreCase("ALTER", ddl.trim())) {
                    alter_check = true;
                    break;
                }
            }
        }
        else {
            alter_check = true;
        }
        
        // Without ALTER in DDLCapabilities, the script's info:methods must contain "merge", and
        // the table must exist unless IF EXISTS turns the call into an empty cursor.
        if (!alter_check) { 
            ConnectionSettings4 alterTalbe_info = queryInfoFor(alter_table, true).get(0);
            String url_params = alterTalbe_info.get("info:methods");
            if (null != url_params  && url_params.toLowerCase().contains("merge")) {                                         
                TableRef table = alter.getTable();
                if (props.lookupTable(table.getCatalog(), table.getSchema(), table.getName()).getCount() <= 0) {
                    if (alter.isIfExists())      // IF EXISTS
                        return new EmptyCursor(0);
                    throw ErrorFactory2.create("ExecuteException", 
                       "The table [{0}] does not exist.", new Object[]{alter.getTableName()});
                }
           }
            else 
                throw ErrorFactory2.create("ExecuteException", 
                        "The query cannot be executed: [ALTER TABLE] is not supported.", new Object[0]);
        }
        runCommand(new Query(cmd, 1),null, maxSize, alter_table, parmTbl, 2, CallType.CALL_TABLE_DATA);
        return new ResultSlice(0);
    }
    
    /**
     * Turns a column list into nine parallel lists stored under lowercase keys, where index i of
     * every list describes column i. A null list adds no keys at all.
     */
    private static void putColumnArrays(Hashtable<String, Object> parmTbl, 
						CloneableList<QueryNode> columns, boolean ignoreDataTypes) 
								throws ApiException2 {
		if (columns != null) {
		    List<Object> colNames = new ArrayList<Object>();
		    List<Object> datatypes = new ArrayList<Object>();
		    List<Object> sysDatatypes = new ArrayList<Object>();
		    List<Object> isKeys = new ArrayList<Object>();
		    List<Object> colsizes = new ArrayList<Object>();
		    List<Object> decdigits = new ArrayList<Object>();
		    List<Object> isNulls = new ArrayList<Object>();
		    List<Object> defaults = new ArrayList<Object>();
		    List<Object> autoinc = new ArrayList<Object>();
		    for (QueryNode tsc : columns) {
		        colNames.add(tsc.name);
		        datatypes.add(tsc.dataType);
		        String rsbDataType = null;
				if (!ignoreDataTypes) {
			        try {
                        // A failure to resolve the system type is rewrapped as an ApiException2
                        // with an empty code and the formatted message.
                        rsbDataType = tsc.getSystemType();
                    } catch (Exception e) {
                        throw new ApiException2("", ErrorUtil.format(e));
                    }
				}
		        sysDatatypes.add(rsbDataType);
		        // Key and nullable flags are stored as the text "true" or "false", while size,
		        // scale, default and autoincrement keep the node's own values.
		        isKeys.add(tsc.primaryKey ? "true" : "false");
		        colsizes.add(tsc.size);
		        decdigits.add(tsc.scale);
		        isNulls.add(tsc.nullable ? "true" : "false");
		        defaults.add(tsc.defaultValue);
		        autoinc.add(tsc.autoIncrement);
		    }
		    parmTbl.put("columnname", colNames);
		    parmTbl.put("datatype", datatypes);
		    parmTbl.put("rsbdatatype", sysDatatypes);
		    parmTbl.put("iskey", isKeys);
		    parmTbl.put("columnsize", colsizes);
		    parmTbl.put("scale", decdigits);
		    parmTbl.put("isnullable", isNulls);
		    parmTbl.put("columndefault", defaults);
		    parmTbl.put("autoincrement", autoinc);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open() throws Exception {
		// Inner is opened first. A missing sys_connect.rsd then throws with code "600", even
		// though inner is already open.
		if (inner != null)
			inner.open();
		String sys_connect = "sys_connect.rsd";
        if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_connect)) || getDialect().hasResource(sys_connect)) {
			int maxRead = 0;
			runCommand(null,null, maxRead, StringUtil.joinPath(
					props.getBasePath(), sys_connect), null, maxRead, CallType.CALL_CONNECT);
		}
		else {
			throw ErrorFactory2.create("600", "This provider does not support testing connections.", new Object[0]);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() throws Exception {
		if (inner != null)
			inner.reset();
	    // sys_connect.rsd is rerun on reset only when the UseConnectionPooling capability is on,
	    // and a missing script is silently skipped here.
	    if (CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.UseConnectionPooling)) {
		    String connect = "sys_connect.rsd";
		    if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), connect)) || getDialect().hasResource(connect)) {
			        int maxRead = 0;
			        runCommand(null,null, maxRead, StringUtil.joinPath(props.getBasePath(), connect), null, maxRead, CallType.CALL_CONNECT);		                       
			    }
		}
	    if (!schemaGenerating) {
	        try {
	            schemaGenerating = true;
	            String mode = props.getSetting("GenerateSchemaFiles");
	            boolean ignore = props.getBooleanSetting("_ignore_generateschemafiles", false);
	            // In OnStart mode, reset regenerates schema files for every table and view under
	            // the same re-entry guard that getColumns uses.
	            if (StringUtil.isSameText(MODE_ON_START, mode) && !ignore) {
	            	generateSchemaFiles(null, null);
	            }
	        } finally {
	            schemaGenerating = false;
	        }
	    }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() throws Exception {
		// Inner is cancelled first, and its exceptions propagate. After that, the disconnect
		// script runs with an empty parameter table.
		if (inner != null)
			inner.cancel();
	    try {
		    String disconnect = "sys_disconnect.rsd";
		    if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), disconnect)) || getDialect().hasResource(disconnect)) {
			        int maxRead = 0;
			        runCommand(null,null, maxRead, StringUtil.joinPath(props.getBasePath(), disconnect), new Hashtable<String, String>(), maxRead, CallType.CALL_DISCONNECT);		                       
			    }
	    } catch (Exception e2) {
	        props.log(ErrorUtil.format(e2), 0);
	    }
	}

	@Override
	protected ResultCursor executeCommand(Query query, ExecutionContext exec, int thread, String scriptPath, Hashtable parmTbl) throws Exception {
		return super.executeCommand(query, exec, thread, scriptPath, parmTbl);
	}

    /**
     * Turns column-metadata rows into Column objects, with visible columns first in row order and
     * hidden ones appended after them. When visible is true, hidden rows are kept; when false,
     * they are dropped.
     */
    Column[] buildColumns(String tableName, List<ConnectionSettings4> ret, boolean visible) throws ApiException2 {
		List<Column> tabColumns = new ArrayList<Column>();
		List<Column> hiddenColumns = new ArrayList<Column>();
		
		int colOrder = 0;
		boolean multipleSchemas = CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.SupportsMultipleSchemas);
		boolean multipleCatalogs = CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.SupportsMultipleCatalogs);
		boolean normalized = props.getBooleanSetting("Normalizeschema", false);
		for (int rsQ = 0; rsQ < ret.size(); rsQ++){
				ConnectionSettings4 row = ret.get(rsQ);
			    String rsbtypes = resolveIgnoredType(row.get("SystemDataType"));
			    
			    // The scale is taken from the first non-null of NumericScale, decimal_digits and
			    // scale, then adjusted by resolveScale using the resolved size and type.
			    String decDigits = 
			        row.get("NumericScale");
			    if (null==decDigits)
			        decDigits = row.get("NumericScale");
			    if (null==decDigits)
			    	decDigits = row.get("decimal_digits");
			    if (null==decDigits)
			        decDigits = row.get("scale");
				String colDatalen = resolveColumnSize(row.get("ColumnSize"), rsbtypes);
				decDigits = resolveScale(colDatalen, decDigits, rsbtypes);
				String isNullable = row.get("IsNullable");
				// IsNullable falls back to the lowercase is_nullable column.
				if (null==isNullable) 
					isNullable = row.get("is_nullable");
				String rowBCatalog;
				String remarks;
				String rowTable;
			    // A row's TableName is used when present; otherwise the column belongs to the
			    // requested table.
			    rowTable = row.get("TableName");
			    // A row without TableName is attributed to the requested table.
			    if (StringUtil.isEmpty(rowTable))
			        rowTable = tableName;
		        boolean isReadOnly = false;
		        boolean DBGen = false;    	             
			    String isDB = row.get("IsOwnedByDB");
			    boolean isHidden = StringUtil.toBoolean(row.get("IsHidden"), false);
			    // With the Normalizeschema setting on, a non-empty Normalized value that reads as
			    // false hides the column. An empty value leaves the column visible.
			    if (!isHidden && normalized) { // If it is not already hidden and schema normalization is turned on
			    	String isN = row.get("Normalized");
			    	if (!StringUtil.isEmpty(isN))
			    		isHidden = !StringUtil.toBoolean(isN, true);
			    }
			    
			    // A row is dropped only when hidden columns are not wanted and the row is hidden.
			    if (visible || isHidden == false){
				        String col_Name = row.get("ColumnName");
				        // With upper-case naming on, the column and table names are upper-cased,
				        // while catalog and schema keep their case.
				        if (props.isUpperCaseNames()) {
				        	if (col_Name != null) col_Name = col_Name.toUpperCase();
				        	if (rowTable != null) rowTable = rowTable.toUpperCase();
				        }
					    rowBCatalog = props.getDefaultCatalog();
					    String rowBSchema = props.getDefaultSchema();;
			            String rowColumnName = col_Name;
					    // Row catalog and schema replace the defaults under the same capability
					    // rules as getIndexes.
					    if (multipleSchemas || multipleCatalogs) {
				            if (null!=row.get("BaseCatalogName"))
								rowBCatalog = 
									row.get("BaseCatalogName");	        
				            if (multipleSchemas && null!=row.get("BaseSchemaName"))
				                rowBSchema = 
						                row.get("BaseSchemaName");
					    }
		        		boolean isKey = StringUtil.toBoolean(row.get("IsKey"), false);
		        		isReadOnly = StringUtil.toBoolean(row.get("IsReadOnly"), false);
		        		DBGen = StringUtil.toBoolean(row.get("IsDBGenerated"), false);
		        		boolean isAutoIncrement = StringUtil.toBoolean(row.get("IsAutoIncrement"), false);
		        		remarks = row.get("Description");
		        		String stringProperties = row.get("Properties");
		        		String reference = row.get("references");
		        		
		                Hashtable<String, String> attibs = rowToHashtable(row); 				           	        	        		
			            // Hidden columns are first built with ordinal 0 and held aside, so they do
			            // not consume visible ordinals.
			            if (isHidden)
			                hiddenColumns.add( 	NameNormalizer.createColumnMetadata(
					            	rowBCatalog, rowBSchema, rowTable, 
					            	rowColumnName, colDatalen, 0, rsbtypes, isKey, 
					            	isReadOnly, isNullable, remarks, stringProperties, decDigits, 
					            	DBGen, isDB, isHidden, isAutoIncrement, 
					            	reference, attibs));
			            else
			                tabColumns.add( NameNormalizer.createColumnMetadata(
						            rowBCatalog, rowBSchema, rowTable, 
						            rowColumnName, colDatalen, colOrder++, rsbtypes, isKey, 
						            isReadOnly, isNullable, remarks, stringProperties, decDigits, 
						            DBGen, isDB, isHidden, isAutoIncrement,  
						            reference, attibs));
				}
		}
		// Hidden columns are rebuilt with ordinals after the last visible one, the hidden flag set
		// and empty properties. For rows A (visible), B (hidden) and C (visible), the ordinals are
		// A 0, C 1 and B 2.
		for (Column columnMetadata : hiddenColumns) {
		    tabColumns.add( NameNormalizer.createColumnMetadata(
		        columnMetadata.getCatalogName(), columnMetadata.getSchemaName(), columnMetadata.getTableName(),
		        columnMetadata.getColumnName(), StringUtil.asText(columnMetadata.getColumnSize()), colOrder++, 
		        StringUtil.asText(columnMetadata.getDataType()), columnMetadata.isKey(), 
		        columnMetadata.isReadOnly(), StringUtil.asText(columnMetadata.isNullable()), 
		        columnMetadata.getDescription(), "", StringUtil.asText(columnMetadata.getScale()), 
		        columnMetadata.isDBGenerated(), StringUtil.asText(columnMetadata.isOwned()), 
		        true, columnMetadata.isAutoIncrement(), columnMetadata.getReferences(), columnMetadata.getAttributes()));
		}
		return
	    		tabColumns.toArray(new Column[tabColumns.size()]);    		
	}

    /**
     * Returns null only when sys_tablecolumns.rsd is missing, which is the signal for getColumns
     * to ask inner. Any existing script yields an array, possibly empty.
     */
    private Column[] fetchColumns(String catalog, String schema, 
            String table) throws Exception {
        List<ConnectionSettings4> ret = new ArrayList<ConnectionSettings4>();
        String table_columns = "sys_tablecolumns.rsd";
        boolean continuation = true;
        if (StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), table_columns)) || getDialect().hasResource(table_columns)) {
            String scriptPath = StringUtil.joinPath(props.getBasePath(), table_columns);
            Hashtable<String, String> parmTbl = new Hashtable<String, String>();
            String tblname = "TableName";
            parmTbl.put(tblname, table);
            if (catalog != null) {
                String catalogName = "CatalogName";
                parmTbl.put(catalogName, catalog);
            }
            if (schema != null) {
                String schemaName = "SchemaName";
                parmTbl.put(schemaName, schema);
            }
            // With the offline setting on, the script is not run and ret stays empty, so the
            // result is an empty array and inner is still not consulted.
            if (ret.size() == 0 && !props.getBooleanSetting("offline", false)) {
                ret = runCommand(null,null, 
                        0, scriptPath, parmTbl, 0,CallType.CALL_TABLE_META);
            }
        } else {
        	continuation = false;
        }        
        if (continuation) {
            return buildColumns(table, ret, true);
        }
        else {
            return null;
        }
    }
    
  	/**
  	 * Lists tables, or views when the restriction is ST_VIEW, from the matching script. It returns
  	 * null when that script is missing, so the callers can fall back to inner.
  	 */
  	private RowSet[] fetchTables(String catalog, String schema, 
  			String table, SchemaObjectType restriction) 
  				throws Exception {
		String sys_tables = "sys_tables.rsd";
		String sys_views = "sys_views.rsd";
		String nativ = "TABLE";
		// Views read sys_views.rsd and are typed "VIEW". Tables read sys_tables.rsd and are typed
		// "TABLE".
		if (restriction == SchemaObjectType.ST_VIEW) {
		    sys_tables = sys_views;
		    nativ = "VIEW";
		}			

		if (!StringUtil.fileExists(StringUtil.joinPath(props.getBasePath(), sys_tables)) && !getDialect().hasResource(sys_tables)) {
		    return null;
		}			
		String scriptPath = StringUtil.joinPath(props.getBasePath(), sys_tables);
		Hashtable<String, String> parmTbl = new Hashtable<String, String>();
		if (catalog != null) {
			String catalogName = "CatalogName";
			parmTbl.put(catalogName, catalog);
		}
		if (schema != null) {
			String schemaName = "SchemaName";
			parmTbl.put(schemaName, schema);
		}
		if (table != null) {
			String comp_name = "TableName";
			parmTbl.put(comp_name, table);
		}
		int maxSize = 0;
	    List<ConnectionSettings4> ret = null;
		List<RowSet> tabGroup = new ArrayList<RowSet>();
	    if (ret == null || ret.size() < 1)
	    	ret = runCommand(null, null, maxSize, scriptPath, parmTbl, maxSize, CallType.CALL_TABLE_META);
	    
	    // Names listed under the ReplicationSkipGetDeleted capability are lowercased into a lookup
	    // set.
	    Hashtable<String, Boolean> skipGetDeleted = new Hashtable<String, Boolean>();
        for (String tn : CsvProviderRegistry.capabilities.getValues(ConnectionProperty.ReplicationSkipGetDeleted)) {
        	skipGetDeleted.put(tn.toLowerCase(), Boolean.TRUE);
        }
		
		for (ConnectionSettings4 row : ret){
		    String rowBCatalog = row.get("BaseCatalogName");
		    String rowBSchema = row.get("BaseSchemaName");
		    String tblName = row.get("TableName");
		    String remarks = row.get("Description");
            boolean isHidden = StringUtil.toBoolean(row.get("IsHidden"), false);		    
		    // Rows are filtered by catalog and schema as in getProcedures: null filters or null
		    // row values match, and other values are compared ignoring case.
		    boolean found_cat = !(catalog != null && (rowBCatalog != null && !catalog.equalsIgnoreCase(rowBCatalog))); 
		    boolean found_sch = !(schema != null && (rowBSchema != null && !schema.equalsIgnoreCase(rowBSchema))); 		           
		    if (found_cat && found_sch){ 
		        Hashtable<String, String> attibs = rowToHashtable(row); 
                // SupportGetDeleted defaults to true and is forced to false when the normalized
                // table name is in the skip set. It is stored under the lowercase key
                // "supportgetdeleted".
                boolean flag = StringUtil.toBoolean(row.get("SupportGetDeleted"), true);
                if (flag) {
                    if (skipGetDeleted.containsKey(StringUtil.normalizeName(tblName))) {
                        flag = false;
                    }
                }
                attibs.put("SupportGetDeleted".toLowerCase(), flag ? "true" : "false");
		    	tabGroup.add(new RowSet(
			            defaultCatalog(rowBCatalog), defaultSchema(rowBSchema), tblName, 
			            nativ, null, remarks, isHidden, attibs));
		    }
		 }
   	return tabGroup.toArray(new RowSet[tabGroup.size()]);
	}

    /**
     * Copies the first value of every named column into a new table, leaving out null values,
     * since Hashtable rejects nulls.
     */
    private static Hashtable<String, String> rowToHashtable(ConnectionSettings4 row) throws ApiException2 {
        Hashtable<String, String> attibs = new Hashtable<String, String>();
        for (String column : row.getNames()) {
            if (null!=row.getValueAt(column, 0)){
                attibs.put(column, row.getValueAt(column, 0));     	        	        	
            }
        }
        return attibs;
    }

    /**
     * Classifies a script's method list. A null or empty list, or a single "GET", gives ST_VIEW,
     * and any other single value throws.
     */
    private static SchemaObjectType tableTypeFor(String restriction) throws ApiException2 {
        Vector<String> restrictions = new Vector<String>();
        if (null == restriction || restriction.isEmpty()) {
            return SchemaObjectType.ST_VIEW;
        }
        else if (!restriction.contains(",")) {       
        	if (restriction.equalsIgnoreCase("GET")) {
                return SchemaObjectType.ST_VIEW;}
            else {
            throw ErrorFactory2.create("ConnectionException", 
                    "Invalid method {0} found in the script.", new Object[]{restriction});
            }
        }
        else {
        // For a list, the parts are uppercased. GET alongside any other method gives ST_TABLE, for
        // example "GET, POST". A list without GET throws.
        String[] restrct = StringUtil.split(restriction, true, ", ");
        for (String r : restrct) {
            restrictions.add(r.toUpperCase());
        }
        if (restrictions.contains("GET")) {
            if (restrictions.size() >1){
                return SchemaObjectType.ST_TABLE;}      
            else {
                return SchemaObjectType.ST_VIEW;}
        }
        else {
            throw ErrorFactory2.create("ConnectionException", 
                    "Invalid method {0} found in the script.", new Object[]{restriction});
        }
        }
    }

    /**
     * Lower-cased form of getSuffix. It is null only for a null name.
     */
    private static String getLowerSuffix(String fileName) {
        String ext = null;
        String s = getSuffix(fileName);
        if (s != null) {
            ext = s.toLowerCase();
        }
        return ext;
    }

    private static String getSuffix(String fileName) {
        if (fileName == null)
            return null;
        // The last dot is used, so "a.b.RSD" gives ".RSD" including the dot. A name without a dot
        // gives "".
        int point = fileName.lastIndexOf('.');
        if (point == -1) // no extension
            return "";
        return fileName.substring(point, fileName.length());
    }

    /**
     * Generates the schema file 'table.rsd' in the base path by running CreateSchema.rsb,
     * unless the metadata of the table comes from script info.
     * 
     * @param catalog Catalog of the table. If empty, the "catalog" setting is used.
     * @param schema Schema of the table. If empty, the "schema" setting is used.
     * @param table The table name. 
     * @throws ApiException2
     */
    private void generateSchemaFile(String catalog, String schema, String table) throws ApiException2 {
        String rsb_name = "CreateSchema";
        // The target file is the table name plus ".rsd"; for example, table Orders gives
        // Orders.rsd under the base path.
        String rsdFileName = new StringBuilder().append(table).append(".") .append("rsd").toString();
        try {
        	SchemaInfoSource source = NameNormalizer.determineMetadataSource(props.getBasePath(), 
                    getDialect(), table);
            // Tables whose metadata comes from script info are skipped. If determining the source
            // throws, generation goes ahead anyway.
            if (source == SchemaInfoSource.FROM_SCRIPTINFO) return;
        } catch (Exception e) {
            // ignore
        }        
        Hashtable<String, String> params = new Hashtable<String, String>();
        String filename = "FileName";
        params.put("TableName", table);
        params.put(filename, StringUtil.joinPath(props.getBasePath(), rsdFileName));
        // SchemaName and CatalogName are sent only under the matching capability, each falling
        // back to its setting when empty.
        if (CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.SupportsMultipleSchemas)) {
            if (StringUtil.isEmpty(schema)) {
                schema = props.getSetting("schema");
            }
            params.put("SchemaName", schema);
        }
        if (CsvProviderRegistry.capabilities.isEnabled(ConnectionProperty.SupportsMultipleCatalogs)) {
            if (StringUtil.isEmpty(catalog)) {
                catalog = props.getSetting("catalog");
            }
            params.put("CatalogName", catalog);
        }        
        try {
            GENERATE_SCHEMA_FILES_TRACE.enter();
            // CreateSchema.rsb is named without the base path. Its failures are logged, not
            // thrown, and the trace is exited in every case.
            runCommand(null,null, 0, new StringBuilder().append(rsb_name).append(".") .append("rsb").toString(), params, 1, CallType.CALL_TABLE_DATA);
        } catch (Exception e) {
            props.log(StringUtil.describe(e), 0);
        } finally {
            GENERATE_SCHEMA_FILES_TRACE.exit();
        }        
    }

    /**
     * Lists all tables and views through props rather than this object. A failure in either
     * listing is logged and leaves that list empty.
     */
    private void generateSchemaFiles(String catalog, String schema) throws ApiException2 {
        RowSet[] tables = new RowSet[0];
        RowSet[] views = new RowSet[0];        
        try {
            tables = props.getTables(catalog, schema, null);
        } catch (Exception e1) {
            props.log(StringUtil.describe(e1), 0);
        } 
        try {
            views = props.getViews(catalog, schema, null);
        } catch (Exception e1) {
            props.log(StringUtil.describe(e1), 0);
        }
        for (int i = 0; i < tables.length; i++) {
            RowSet t = tables[i];
            // Only entries typed "TABLE" in the table list and "VIEW" in the view list get a
            // schema file.
            if (StringUtil.isSameText("TABLE", t.getType())) {
                generateSchemaFile(t.getCatalog(), t.getSchema(), t .getName());
            }            
        }
        for (int i = 0; i < views.length; i++) {
            RowSet t = views[i];
            if (StringUtil.isSameText("VIEW", t.getType())) {
                generateSchemaFile(t.getCatalog(), t.getSchema(), t .getName());
            }            
        }        
    }
	
}
