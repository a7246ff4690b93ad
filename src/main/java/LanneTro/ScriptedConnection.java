/*
 * Runs a connection's metadata, transaction, statement and lifecycle calls through script files
 * named sys_*.rsd. A script counts as present when it exists under the connection's script
 * location or the provider reports it. When a script is missing, most operations fall back to the
 * wrapped connection, and a few throw instead. Each script run gets its inputs as a Hashtable
 * through the inherited execute, and the SettingsStore2 rows it returns become table, column,
 * index and procedure descriptors. The generatingSchema flag is shared by getColumns, open and
 * reset, and it stops schema file generation from starting again while it already runs.
 */
package LanneTro;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Special connection that is used to call statements in script files.
 */
public class ScriptedConnection extends AbstractStatement3 {

    /**
     * These three values are compared, ignoring case, with the GenerateSchemaFiles property. OnUse
     * triggers generation in getColumns, and OnStart triggers it in open and reset. Any other
     * value, Never included, generates nothing.
     */
    public static final String SCHEMA_GEN_NEVER = "Never";
    public static final String SCHEMA_GEN_ON_USE = "OnUse";
    public static final String SCHEMA_GEN_ON_START = "OnStart";
    /**
     * This guard is set before schema generation in getColumns, open or reset and cleared in a
     * finally block. A nested call on this object made while generation runs therefore skips
     * generating.
     */
    private boolean generatingSchema = false;

    /**
     * Instantiates a new scripted connection.
     *
     * @param connection the connection
     */
    public ScriptedConnection(Connection3 connection) {
        // The superclass keeps the connection, which supplies the script location, properties,
        // defaults and error reporting used throughout.
        super(connection);
    }

    /**
     * Gets the commit mode.
     *
     * @return the auto commit mode
     * @throws Exception the exception
     */
    @Override
    public boolean getAutoCommit() throws Exception {
        // When the transaction script is present it decides the answer, and the wrapped connection
        // is not asked. The script gets Verb=GETAUTOCOMMIT.
        String sysTransaction = "sys_transaction.rsd";
        if (FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction)) || getProvider().hasScript(sysTransaction)) {
            Hashtable properties = new Hashtable();
            properties.put("Verb", "GETAUTOCOMMIT");

            // The path is built from the script location even when only the provider holds the
            // script. execute receives that path with a null handle and the CALL_TABLE_META
            // notifier.
            List rows = execute(null, null, 0, FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction), properties, 0, Notifier.CALL_TABLE_META);
            if (rows != null && rows.size() > 0) {
                // Only the first row matters. Its autocommit value is parsed with true as the
                // default, so a row lacking that property gives true.
                return FunctionUtil.toBoolean(((SettingsStore2)rows.get(0)).getStringProperty("autocommit"), true);
            }
        }
        else if (wrapped != null) {
            return wrapped.getAutoCommit();
        }

        // Reached when the script returns no rows, or when there is neither a script nor a wrapped
        // connection.
        return true;
    }

    /**
     * Sets the auto commit mode.
     *
     * @param isAuto the auto commit mode
     * @throws Exception the exception
     */
    @Override
    public void setAutoCommit(boolean isAuto) throws Exception {
        // The flag goes to the script as the string "true" or "false" under AutoCommit. Whatever
        // the script returns is ignored.
        String sysTransaction = "sys_transaction.rsd";
        if (FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction)) || getProvider().hasScript(sysTransaction)) {
            Hashtable properties = new Hashtable();
            properties.put("Verb", "SETAUTOCOMMIT");
            properties.put("AutoCommit", isAuto ? "true" : "false");
            execute(null, null, 0, FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction), properties, 0, Notifier.CALL_TABLE_META);
        }
        else if (wrapped != null) {
            wrapped.setAutoCommit(isAuto);
        }
    }

    /**
     * Begins a transaction.
     *
     * @throws Exception the exception
     */
    @Override
    public void beginTransaction() throws Exception {
        // Follows the same script-first pattern as setAutoCommit with Verb=BEGIN. The wrapped
        // connection is used only when the transaction script is absent.
        String sysTransaction = "sys_transaction.rsd";
        if (FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction)) || getProvider().hasScript(sysTransaction)) {
            Hashtable properties = new Hashtable();
            properties.put("Verb", "BEGIN");
            execute(null, null, 0, FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction), properties, 0, Notifier.CALL_TABLE_META);
        }
        else if (wrapped != null) {
            wrapped.beginTransaction();
        }
    }

    /**
     * Commits a transaction.
     *
     * @throws Exception the exception
     */
    @Override
    public void commit() throws Exception {
        // Uses Verb=COMMIT. When the script exists, the wrapped connection is never committed by
        // this call.
        String sysTransaction = "sys_transaction.rsd";
        if (FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction)) || getProvider().hasScript(sysTransaction)) {
            Hashtable properties = new Hashtable();
            properties.put("Verb", "COMMIT");
            execute(null, null, 0, FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction), properties, 0, Notifier.CALL_TABLE_META);
        }
        else if (wrapped != null) {
            wrapped.commit();
        }
    }

    /**
     * Rollback a transaction.
     *
     * @throws Exception the exception
     */
    @Override
    public void rollback() throws Exception {
        // Uses Verb=ROLLBACK, with the same choice between the script and the wrapped connection.
        String sysTransaction = "sys_transaction.rsd";
        if (FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction)) || getProvider().hasScript(sysTransaction)) {
            Hashtable properties = new Hashtable();
            properties.put("Verb", "ROLLBACK");
            execute(null, null, 0, FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction), properties, 0, Notifier.CALL_TABLE_META);
        }
        else if (wrapped != null) {
            wrapped.rollback();
        }
    }

    /**
     * Gets the isolation level.
     *
     * @return the isolation level
     * @throws Exception the exception
     */
    @Override
    public int getTransactionIsolation() throws Exception {
        // Unlike the other transaction calls, reading the isolation level never consults the
        // transaction script.
        if (wrapped != null) {
            return wrapped.getTransactionIsolation();
        }
        else {
            return -1;
        }
    }

    /**
     * Sets the isolation level.
     *
     * @param isolevel the isolation level
     * @throws Exception the exception
     */
    @Override
    public void setTransactionIsolation(int isolevel) throws Exception {
        String sysTransaction = "sys_transaction.rsd";
        if (FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction)) || getProvider().hasScript(sysTransaction)) {
            Hashtable properties = new Hashtable();
            properties.put("Verb", "SETISOLATIONLEVEL");

            // Each accepted number maps to a level name passed as IsolationLevel; for example,
            // 0x1000 becomes "READ COMMITTED". The value -1, which getTransactionIsolation returns
            // without a wrapped connection, shares the case that sends "REPEATABLE READ".
            switch (isolevel) {
                case -1:
                case 0x10000:
                {
                    properties.put("IsolationLevel", "REPEATABLE READ");
                }
                break;
                case 0x100:
                {
                    properties.put("IsolationLevel", "READ UNCOMMITTED");
                }
                break;
                case 0x1000:
                {
                    properties.put("IsolationLevel", "READ COMMITTED");
                }
                break;
                case 0x100000:
                {
                    properties.put("IsolationLevel", "SERIALIZABLE");
                }
                break;
                default:
                {
                    // Any other number throws before the script runs, so no SETISOLATIONLEVEL call
                    // is made for it.
                    throw new FunctionException("ConnectionException", Messages2.getString(
                            "Feature is not supported."));
                }
            }
            execute(null, null, 0, FunctionUtil.combinePath(connection.getScriptLocation(), sysTransaction), properties, 0, Notifier.CALL_TABLE_META);
        }
        else if (wrapped != null) {
            // Without the script, the number is passed to the wrapped connection unchanged, with
            // no mapping or validation here.
            wrapped.setTransactionIsolation(isolevel);
        }
    }

    /**
     * Scripted connections keep no warnings, so there is nothing to clear.
     *
     * @throws Exception the exception
     */
    @Override
    public void clearWarnings() throws Exception {
    }

    /**
     * Enumerates all catalogs.
     *
     * @return the Catalog information list
     * @throws Exception the exception
     */
    @Override
    public String[] getCatalogs() throws Exception {

        // The wrapped connection's catalogs come first, then one entry per script row. Duplicates
        // between the two are kept.
        List catalogs = new ArrayList();
        if (wrapped != null) {
            String[] wrappedCatalogs = wrapped.getCatalogs();
            if (wrappedCatalogs != null) {
                for (String c : wrappedCatalogs) {
                    catalogs.add(c);
                }
            }
        }

        String sysSchema = "sys_catalogs.rsd";
        // The wrapped call has already run at this point, yet a missing sys_catalogs.rsd still
        // throws, and its catalogs are discarded.
        if (!FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysSchema)) && !getProvider().hasScript(sysSchema)) {
            throw Messages2.createException("ConnectionException",
                    "Invalid object name '{0}'.",
                    new Object[]{sysSchema});
        }
        String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysSchema);
        List list = execute(null, null, 0, schemaPath, null, 0, Notifier.CALL_CONNECT);
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                SettingsStore2 obj = (SettingsStore2) it.next();
                // Each row contributes its BaseCatalogName, which may be null if the row lacks it.
                catalogs.add(obj.getStringProperty("BaseCatalogName"));
            }
        }
        String[] cats = new String[catalogs.size()];
        cats = (String[]) catalogs.toArray(cats);
        return cats;
    }

    /**
     * Enumerates all schemas.
     *
     * @param catalog the catalog name
     * @return the schema information list
     * @throws Exception the exception
     */
    @Override
    public TableInfo[] getSchemas(String catalog) throws Exception {
        // Follows the same order as getCatalogs: the wrapped schemas first, then the script rows,
        // and a missing script throws.
        List schemas = new ArrayList();
        if (wrapped != null) {
            TableInfo[] wrappedSchemas = wrapped.getSchemas(catalog);
            if (wrappedSchemas != null) {
                for (TableInfo s : wrappedSchemas) {
                    schemas.add(s);
                }
            }
        }

        String sysSchema = "sys_schemas.rsd";
        if (!FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysSchema)) && !getProvider().hasScript(sysSchema)) {
            throw Messages2.createException("ConnectionException",
                    "Invalid object name '{0}'.",
                    new Object[]{sysSchema});
        }
        String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysSchema);
        Hashtable catlogParam = new Hashtable();
        // CatalogName is passed to the script only when a catalog is given. A null catalog leaves
        // the Hashtable empty and lets the script list every schema.
        if (catalog != null) {
            catlogParam.put("CatalogName", catalog);
        }
        List list = execute(null, null, 0, schemaPath, catlogParam, 0, Notifier.CALL_CONNECT);
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                SettingsStore2 obj = (SettingsStore2) it.next();
                Hashtable schemaProperties = toProperties(obj);
                // Each schema keeps the first value of every row property alongside its catalog
                // and schema names.
                schemas.add(new TableInfo(obj.getStringProperty("BaseCatalogName"),
                        obj.getStringProperty("BaseSchemaName"),
                        schemaProperties));
            }
        }
        TableInfo[] retval = new TableInfo[schemas.size()];
        retval = (TableInfo[]) schemas.toArray(retval);
        return retval;
    }

    /**
     * Enumerates all tables.
     *
     * @param catalogName the catalog name
     * @param schemaName the schema name
     * @param tableName the table name
     * @return the table information list
     * @throws Exception the exception
     */
    @Override
    public TableInfo3[] getTables(String catalogName, String schemaName, String tableName) throws Exception {
        // fetchTables returns null only when sys_tables.rsd is missing. An empty array from an
        // existing script is returned as it is, so the wrapped connection is not consulted then.
        TableInfo3[] retvals = fetchTables(catalogName, schemaName, tableName, SchemaObjectKind.ST_TABLE);
        if (retvals != null) {
            return retvals;
        }

        if (wrapped != null) {
            return wrapped.getTables(catalogName, schemaName, tableName);
        }

        return new TableInfo3[0];
    }

    /**
     * Enumerates all views.
     *
     * @param catalogName the catalog name
     * @param schemaName the schema name
     * @param tableName the table name
     * @return the view information list
     * @throws Exception the exception
     */
    @Override
    public TableInfo3[] getViews(String catalogName, String schemaName, String tableName) throws Exception {
        // Same rule as getTables, using sys_views.rsd. Views are taken from the wrapped connection
        // only when that script is missing.
        TableInfo3[] retvals = fetchTables(catalogName, schemaName, tableName, SchemaObjectKind.ST_VIEW);
        if (retvals != null) {
            return retvals;
        }

        if (wrapped != null) {
            return wrapped.getViews(catalogName, schemaName, tableName);
        }

        return new TableInfo3[0];
    }

    /**
     * Enumerates all columns of the table.
     *
     * @param catalogName the catalog name
     * @param schemaName the schema name
     * @param tableName the table name
     * @return the column information list
     * @throws Exception the exception
     */
    @Override
    public ColumnInfo2[] getColumns(String catalogName, String schemaName, String tableName) throws Exception {
        // fetchScriptColumns returns null only when there is no column script. In that case the wrapped
        // connection is asked, and if there is none either, an empty array results.
        ColumnInfo2[] colInfo = fetchScriptColumns(catalogName, schemaName, tableName);
        if (null == colInfo) {
            if (wrapped != null) {
                colInfo = wrapped.getColumns(catalogName, schemaName, tableName);
            }
        }

        // generate the schema file if configured to do so on use
        if (!generatingSchema) {
            // Generation runs after the columns are resolved, whether they came from the script or
            // from the wrapped connection. The finally block clears the flag even when
            // createSchemaFile throws.
            try {
                generatingSchema = true;

                // Generation happens only when GenerateSchemaFiles equals OnUse ignoring case and
                // _ignore_generateschemafiles is not true. A missing ignore flag counts as false.
                String generateOption = connection.getProperty("GenerateSchemaFiles");
                boolean ignoreGen = connection.getBooleanProperty("_ignore_generateschemafiles", false);
                if (FunctionUtil.equalsIgnoreCase(SCHEMA_GEN_ON_USE, generateOption)
                    && !ignoreGen) {
                    createSchemaFile(catalogName, schemaName, tableName);
                }
            } finally {
                generatingSchema = false;
            }
        }

        // colInfo is still null only when there is no column script and the wrapped connection is
        // absent or returned null.
        if (colInfo != null) {
            return colInfo;
        }

        return new ColumnInfo2[0];
    }

    /**
     * Enumerates indexes.
     *
     * @param catalogName the catalog name
     * @param schemaName the schema name
     * @param tableName the table name
     * @return the index information list
     * @throws Exception the exception
     */
    @Override
    public IndexInfo[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception {
        // Index metadata comes only from sys_indexes.rsd. Without it, NotSupportedException is
        // thrown and the wrapped connection is never asked.
        List indexInfos = new ArrayList();

        String sysIndexes = "sys_indexes.rsd";
        if ((FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysIndexes)) || getProvider().hasScript(sysIndexes))) {
            String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysIndexes);
            List rows = null;
            Hashtable props = new Hashtable();
            // Each filter is passed to the script only when it is given, so null arguments widen
            // the search.
            if (catalogName != null) {
                props.put("CatalogName", catalogName);
            }

            if (schemaName != null) {
                props.put("SchemaName", schemaName);
            }

            if (tableName != null) {
                props.put("TableName", tableName);
            }
            rows = execute(null, null, 0, schemaPath, props, 0, Notifier.CALL_TABLE_META);

            // These configuration flags decide whether a row may override the connection's default
            // catalog and schema.
            boolean supportsMultipleSchemas = ClassCache.current.getBoolean(ConfigKey.SupportsMultipleSchemas);
            boolean supportsMultipleCatalogs = ClassCache.current.getBoolean(ConfigKey.SupportsMultipleCatalogs);

            Hashtable indexNames = new Hashtable();
            Iterator it = rows.iterator();
            while (it.hasNext()) {
                SettingsStore2 obj = (SettingsStore2) it.next();
                // The defaults are reset for every row, so an override taken from one row does not
                // carry over to the next.
                String catName = connection.getDefaultCatalog();
                String schName = connection.getDefaultSchema();

                // The row's catalog is used when either flag is set. The row's schema is used only
                // when multiple schemas are supported.
                if (supportsMultipleSchemas || supportsMultipleCatalogs) {
                    if (obj.getStringProperty("BaseCatalogName") != null) {
                        catName = obj.getStringProperty("BaseCatalogName");
                    }
                    if (supportsMultipleSchemas && obj.getStringProperty("BaseSchemaName") != null) {
                        schName = obj.getStringProperty("BaseSchemaName");
                    }
                }
                // This overwrites the tableName argument. A row without TableName therefore gets
                // the name from the previous row that had one, or the argument if none did.
                if (obj.getStringProperty("TableName") != null) {
                    tableName = obj.getStringProperty("TableName");
                }
                String colName = obj.getStringProperty("ColumnName");
                String indexName = obj.getStringProperty("IndexName");
                // IndexType defaults to 3 when the row lacks it or it does not parse. IsKey and
                // IsUnique default to false.
                int indexType = FunctionUtil.parseInt(obj.getStringProperty("IndexType"), 3);
                boolean isKey = FunctionUtil.toBoolean(obj.getStringProperty("IsKey"), false);
                boolean isUnique = FunctionUtil.toBoolean(obj.getStringProperty("IsUnique"), false);
                if (FunctionUtil.isNullOrEmpty(indexName)) {
                    // An unnamed index is named after its column; for example, column "ID" gives
                    // index "ID_Index".
                    indexName = colName + "_Index";
                }

                // Positions are counted per index name in row order. Rows (IX, A), (IX, B) and
                // (PK, ID) get positions 1, 2 and 1.
                String ordinaryPosKey = indexName;
                int position = 1;
                if (indexNames.containsKey(ordinaryPosKey)) {
                    position = (int) ((Integer) indexNames.get(ordinaryPosKey)) + 1;
                }
                indexNames.put(ordinaryPosKey, position);

                Hashtable columnProperties = new Hashtable();
                // The sort order is always "A", and each index carries an empty property table.
                indexInfos.add(new IndexInfo(defaultCatalog(catName),
                        defaultSchema(schName),
                        tableName,
                        indexName,
                        colName,
                        isUnique,
                        isKey,
                        indexType,
                        "A",
                        position,
                        columnProperties));
            }
        } else {
            String errMsg = "Get_indexes is not supported.";
            throw new NotSupportedException(errMsg);
        }

        IndexInfo[] index = new IndexInfo[indexInfos.size()];
        index = (IndexInfo[]) indexInfos.toArray(index);
        return index;
    }

    /**
     * Enumerates procedures.
     *
     * @param catalogName the catalog name
     * @param schemaName the schema name
     * @param procedureName the procedure name
     * @return the procedure information list
     * @throws Exception the exception
     */
    @Override
    public ProcedureInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception {

        // Script procedures come first and the wrapped connection's are appended. Unlike
        // getIndexes, a missing sys_sps.rsd is not an error and yields only the wrapped results.
        List procedureInfos = new ArrayList();

        String sysProcedures = "sys_sps.rsd";

        if ((FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysProcedures)) || getProvider().hasScript(sysProcedures))) {
            String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysProcedures);
            List rows = null;
            Hashtable props = new Hashtable();
            if (catalogName != null) {
                props.put("CatalogName", catalogName);
            }

            if (schemaName != null) {
                props.put("SchemaName", schemaName);
            }

            if (procedureName != null) {
                props.put("ProcedureName", procedureName);
            }
            rows = execute(null, null, 0, schemaPath, props, 0, Notifier.CALL_TABLE_META);

            Iterator it = rows.iterator();
            while (it.hasNext()) {
                SettingsStore2 obj = (SettingsStore2) it.next();
                String catName = obj.getStringProperty("BaseCatalogName");
                String schName = obj.getStringProperty("BaseSchemaName");
                String procName = obj.getStringProperty("ProcedureName");
                String procType = obj.getStringProperty("ProcedureType");
                // A row with no ProcedureType is reported as "PROCEDURE".
                if (FunctionUtil.isNullOrEmpty(procType)) {
                    procType = "PROCEDURE";
                }
                String remarks = obj.getStringProperty("Description");

                // A row is kept unless both the requested name and the row's name are present and
                // differ ignoring case. With catalogName "Main", rows "main" and null are kept and
                // "other" is dropped. The schema test works the same way.
                boolean retval = (catalogName != null && catName != null && !catalogName.equalsIgnoreCase(catName)) ? false : true;
                boolean retval2 = (schemaName != null && schName != null && !schemaName.equalsIgnoreCase(schName)) ? false : true;
                // set props to be ProcedureInfo object
                if (retval && retval2) {
                    Hashtable procProps = toProperties(obj);
                    procedureInfos.add(new ProcedureInfo(defaultCatalog(catName),
                            defaultSchema(schName),
                            procName,
                            procType,
                            remarks,
                            procProps));
                }
            }
        }
        if (wrapped != null) {
            ProcedureInfo[] wrappedProcedures = wrapped.getProcedures(catalogName, schemaName, procedureName);
            if (wrappedProcedures != null) {
                for (ProcedureInfo proc : wrappedProcedures) {
                    procedureInfos.add(proc);
                }
            }
        }

        ProcedureInfo[] procedures = new ProcedureInfo[procedureInfos.size()];
        procedures = (ProcedureInfo[]) procedureInfos.toArray(procedures);
        return procedures;
    }

    /**
     * Enumerates all parameters belongs to the specified stored procedure.
     *
     * @param catalogName the catalog name
     * @param schemaName the schema name
     * @param procedureName the procedure name
     * @return the column information list
     * @throws Exception the exception
     */
    @Override
    public ProcedureParamInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception {

        String sysProcedures = "sys_sps.rsd";

        // The wrapped connection is used only when the script is missing. Once the script exists,
        // its rows alone make up the result.
        if (!FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysProcedures)) && !getProvider().hasScript(sysProcedures)) {
            if (wrapped != null) {
                return wrapped.getProcedureParameters(catalogName, schemaName, procedureName);
            }
            return new ProcedureParamInfo[0];
        }

        // parameters passed to the script
        Hashtable methodParam = new Hashtable();

        RowFactory.create().setProperty("description", "Stored procedure listing from sys script.");

        String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysProcedures);
        // ProcedureName is put only when a procedure name is given.
        if (procedureName != null) {
            methodParam.put("ProcedureName", procedureName);
        }
        if (catalogName != null) {
            methodParam.put("CatalogName", catalogName);
        }

        if (schemaName != null) {
            methodParam.put("SchemaName", schemaName);
        }

        // The same sys_sps.rsd script as getProcedures is run here. Each returned row is read as
        // one parameter of the named procedure.
        List procList = execute(null, null, 0, schemaPath, methodParam, 0, Notifier.CALL_TABLE_META);

        Iterator procedureList = procList.iterator();
        // The ordinal counts across every procedure in the result, not per procedure. Two
        // procedures with two parameters each get ordinals 0, 1, 2 and 3.
        int ordinalPosition = 0;
        List procedureParamInfos = new ArrayList();
        while (procedureList.hasNext()) {
            SettingsStore2 obj = (SettingsStore2) procedureList.next();

            String catName = obj.getStringProperty("BaseCatalogName");
            String schName = obj.getStringProperty("BaseSchemaName");
            String procName = obj.getStringProperty("ProcedureName");
            // the actual parameter per procedure
            if (!FunctionUtil.isNullOrEmpty(procName)) {
                String colName = obj.getStringProperty("ParameterName");
                String colDir = obj.getStringProperty("Direction");
                String datatype = obj.getStringProperty("SystemDataType");
                String colSize = obj.getStringProperty("ColumnSize");
                if (FunctionUtil.isNullOrEmpty(colSize)) {
                    // A missing ColumnSize falls back to "2000". NumericScale is passed on as it
                    // is, possibly null.
                    colSize = "2000";
                }
                String decDigit = obj.getStringProperty("NumericScale");
                String remarks = obj.getStringProperty("Description");
                Hashtable m_properties = toProperties(obj);

                ProcedureParamInfo procedureParamInfo = ColumnFactory.createProcedureParameter(
                        defaultCatalog(catName),
                        defaultSchema(schName),
                        procName,
                        colName,
                        colDir,
                        datatype,
                        colSize,
                        decDigit,
                        remarks,
                        ordinalPosition++,
                        m_properties);
                procedureParamInfos.add(procedureParamInfo);
            }
        }
        ProcedureParamInfo[] procedureParams = new ProcedureParamInfo[procedureParamInfos.size()];
        procedureParams = (ProcedureParamInfo[]) procedureParamInfos.toArray(procedureParams);
        return procedureParams;
    }

    /**
     * A batch runs the same way as a single parameterized statement.
     */
    public QueryResult executeBatch(PreparedHandle stmtHandle, ParameterList params, int queryMode) throws Exception { return executeStatement(stmtHandle, params, queryMode); }

    /**
     * Calls with parameters go through executeStatement, which tries the scripts before the
     * wrapped connection.
     */
    @Override
    public QueryResult execute(CallContext stmtHandle, ParameterList params, int queryMode) throws Exception { return executeStatement(stmtHandle, params, queryMode); }

    /**
     * A statement without parameters goes to the wrapped connection; without one there is no
     * result.
     */
    @Override
    public QueryResult execute(CallContext stmtHandle) throws Exception {
        return wrapped != null ? wrapped.execute(stmtHandle) : null;
    }

    /**
     * The wrapped connection prepares the statement; without one nothing is prepared.
     */
    @Override
    public QueryResult prepare(CallContext stmtHandle) throws Exception {
        return wrapped != null ? wrapped.prepare(stmtHandle) : null;
    }

    @Override
    public QueryResult executeStatement(CallContext stmtHandle, ParameterList params, int queryMode) throws Exception {

        QueryResult retval = null;
        SqlStatement query = stmtHandle.getNode();

        // Parameters are bound into the parsed statement only outside native mode. Date-time
        // values use the configured source format, or the default format shown when none is
        // configured.
        if (!DataTypeUtil.isNativeMode(queryMode)) {
            String format = ClassCache.current.getString(ConfigKey.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            TypeResolver.bindParameters(query, params, format);
        }

        // CREATE, DROP and ALTER each return null when sys_tables.rsd is missing. That null
        // reaches the wrapped fallback at the end of this method.
        if (query.getCreate() != null) {
            retval = isDataChange(stmtHandle);
        }
        else if (query.getDrop() != null) {
            retval = dropTable(stmtHandle);
        }
        else if (query.getAlterTable() != null) {
            retval = alterTable(stmtHandle);
        }
        else {
            // The handle's index drives both the script choice and the parameter building.
            int paramMode = stmtHandle.getIndex();
            String key = getTypeName(query, paramMode);
            // if is a qualified name, truncate the rest of it to get the table.
            if (NameUtil.isQualifiedName(key)) {
                key = ColumnFactory.stripTableSuffix(key);
            }

            // sys_data.rsd for plain selects, sys_call.rsd otherwise
            String scriptPath = null;
            // The data script is used only for index 1 when the statement is not a procedure call.
            // Every other case goes to sys_call.rsd.
            boolean isGetTables = (paramMode == 1 && !query.isProcedureCall().booleanValue()) ? true : false;
            if (isGetTables) {
                scriptPath = FunctionUtil.combinePath(connection.getScriptLocation(), "sys_data.rsd");
            }
            else {
                scriptPath = FunctionUtil.combinePath(connection.getScriptLocation(), "sys_call.rsd");
            }

            ParamTableBuilder builder = new ParamTableBuilder(connection);
            Hashtable methodParam = builder.buildParameters(query, paramMode, params);
            // This put replaces any "Table" entry the builder produced, so the script always
            // receives the stripped table key.
            methodParam.put("Table", key);
            // super.executeQuery is called directly, so the override further down in this class is
            // not on this path.
            retval = super.executeQuery(stmtHandle, params, queryMode, scriptPath, methodParam);
        }
        // The wrapped connection runs the statement only when the scripts produced no result. Any
        // non-null script result wins.
        if (retval == null && wrapped != null) {
            retval = wrapped.executeStatement(stmtHandle, params, queryMode);
        }
        return retval;
    }

    /**
     * Tests the connection by running the connect script.
     *
     * @throws Exception the exception
     */
    @Override
    public void testConnection() throws Exception {
        // The wrapped connection is tested first, and its failure propagates before the script
        // runs. A missing sys_connect.rsd throws even after the wrapped test succeeded.
        if(wrapped != null)
            wrapped.testConnection();

        String sysConnect = "sys_connect.rsd";
        if ((FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysConnect)) || getProvider().hasScript(sysConnect))) {
            String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysConnect);
            execute(null, null, 0, schemaPath, null, 0, Notifier.CALL_CONNECT);
        }
        else {
            throw Messages2.createException("600", "This provider does not support testing connections.", new Object[]{});
        }
    }

    /**
     * Connects to the data source.
     *
     * @throws Exception the exception
     */
    @Override
    public void open() throws Exception {

        // The wrapped connection opens first. The connect script runs only when
        // UseConnectionPooling is configured, and a missing script is skipped silently.
        if(wrapped != null)
            wrapped.open();

        if(ClassCache.current.getBoolean(ConfigKey.UseConnectionPooling)) {
            String sysConnect = "sys_connect.rsd";
            if ((FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysConnect)) || getProvider().hasScript(sysConnect))) {
                String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysConnect);
                execute(null, null, 0, schemaPath, null, 0, Notifier.CALL_CONNECT);
            }
        }
        // generate schema files if configured to do so on start
        if (!generatingSchema) {
            try {
                generatingSchema = true;

                // Start-time generation follows the same gating as getColumns, but it covers every
                // table and view rather than a single table.
                String generateOption = connection.getProperty("GenerateSchemaFiles");
                boolean ignoreGen = connection.getBooleanProperty("_ignore_generateschemafiles", false);
                if (FunctionUtil.equalsIgnoreCase(SCHEMA_GEN_ON_START, generateOption)
                    && !ignoreGen) {
                    generateSchemaFiles(null, null);
                }
            }
            finally {
                generatingSchema = false;
            }
        }

    }

    /**
     * Disconnects from the data source.
     *
     * @throws Exception the exception
     */
    @Override
    public void close() throws Exception {

        // The wrapped connection closes first. An exception from it propagates and the disconnect
        // script does not run.
        if(wrapped != null)
            wrapped.close();

        try {
            String sysDisconnect = "sys_disconnect.rsd";
            if ((FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysDisconnect)) || getProvider().hasScript(sysDisconnect))) {
                String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysDisconnect);
                // The disconnect script gets an empty parameter table. Its failures are reported
                // through the connection with code 0 rather than thrown, so close still completes.
                execute(null, null, 0, schemaPath, new Hashtable(), 0, Notifier.CALL_DISCONNECT);
            }
        } catch (Exception e) {
            connection.reportError(ExceptionUtil.messageOf(e), 0);
        }
    }

    /**
     * Writes out what the wrapped connection still holds.
     *
     * @throws Exception the exception
     */
    @Override
    public void flush() throws Exception {
        if(wrapped != null)
            wrapped.flush();
    }

    /**
     * Frees what the wrapped connection holds for the current use, as FileSchemaStatement does.
     *
     * @throws Exception the exception
     */
    @Override
    public void release() throws Exception {
        if(wrapped != null)
            wrapped.release();
    }

    /**
     * Reloads what the wrapped connection read of its source.
     *
     * @throws Exception the exception
     */
    @Override
    public void refresh() throws Exception {
        if(wrapped != null)
            wrapped.refresh();
    }

    /**
     * Resets the connection: the wrapped connection is reset first, then, with connection pooling
     * configured, the connect script runs again, and the schema files are generated when that is
     * configured for start.
     *
     * @throws Exception the exception
     */
    @Override
    public void reset() throws Exception {
        if(wrapped != null)
            wrapped.reset();

        // A missing connect script is skipped, as in open.
        if(ClassCache.current.getBoolean(ConfigKey.UseConnectionPooling)) {
            String sysConnect = "sys_connect.rsd";
            if ((FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysConnect)) || getProvider().hasScript(sysConnect))) {
                String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysConnect);
                execute(null, null, 0, schemaPath, null, 0, Notifier.CALL_CONNECT);
            }
        }
        // Guarded against re-entry as in open.
        if (!generatingSchema) {
            try {
                generatingSchema = true;

                // Uses the same OnStart test as open, so a reset regenerates every schema file
                // whenever open would.
                String generateOption = connection.getProperty("GenerateSchemaFiles");
                boolean ignoreGen = connection.getBooleanProperty("_ignore_generateschemafiles", false);
                if (FunctionUtil.equalsIgnoreCase(SCHEMA_GEN_ON_START, generateOption)
                    && !ignoreGen) {
                    generateSchemaFiles(null, null);
                }
            }
            finally {
                generatingSchema = false;
            }
        }
    }

    /**
     * Cancels the work of the connection: the wrapped connection is cancelled first, then the
     * disconnect script runs.
     *
     * @throws Exception the exception
     */
    @Override
    public void cancel() throws Exception {
        // Errors from the wrapped connection propagate; those of the disconnect script are
        // reported through the connection, as in close.
        if(wrapped != null)
            wrapped.cancel();

        try {
            String sysDisconnect = "sys_disconnect.rsd";
            if ((FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysDisconnect)) || getProvider().hasScript(sysDisconnect))) {
                String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysDisconnect);
                execute(null, null, 0, schemaPath, new Hashtable(), 0, Notifier.CALL_DISCONNECT);
            }
        } catch (Exception e) {
            connection.reportError(ExceptionUtil.messageOf(e), 0);
        }
    }

    /**
     * Executes a statement through the given script.
     *
     * @param stmtHandle the statement context
     * @param params the parameters
     * @param queryMode the query mode
     * @param scriptPath the script path
     * @param methodParam the script parameters
     * @return the result
     * @throws Exception the exception
     */
    @Override
    protected QueryResult executeQuery(CallContext stmtHandle, ParameterList params, int queryMode, String scriptPath, Hashtable methodParam)
            throws Exception {
        // Adds nothing to the inherited behaviour; it only passes every argument up unchanged.
        return super.executeQuery(stmtHandle, params, queryMode, scriptPath, methodParam);
    }

    /**
     * describeColumns and buildColumns give the same result for the same arguments.
     */
    ColumnInfo2[] describeColumns(String tableName, List<SettingsStore2> columnFetchedList, boolean userRequest) throws FunctionException { return buildColumns(tableName, columnFetchedList, userRequest); }

    /**
     * The session is handed to setConnection and nothing else is done here.
     */
    public void setSession(RedisSession session) { setConnection(session); }

    /**
     * Visible columns get ordinals in row order. Hidden columns kept for a user request are
     * collected apart and appended after them with the ordinals that follow. With three visible
     * and two hidden rows, the ordinals are 0, 1, 2 and then 3, 4.
     */
    ColumnInfo2[] buildColumns(String tableName, List<SettingsStore2> columnFetchedList, boolean userRequest) throws FunctionException {
        List userColumns = new ArrayList();

        List info_columns = new ArrayList();
        
        int ordinalPosition = 0;
        boolean supportsMultipleSchemas = ClassCache.current.getBoolean(ConfigKey.SupportsMultipleSchemas);
        boolean supportsMultipleCatalogs = ClassCache.current.getBoolean(ConfigKey.SupportsMultipleCatalogs);
        
        // When Normalizeschema is true, a row's Normalized value can hide a column that IsHidden
        // leaves visible.
        boolean normalizeSchema = connection.getBooleanProperty("Normalizeschema", false);

        for (int i = 0; i < columnFetchedList.size(); i++) {
            SettingsStore2 column = columnFetchedList.get(i);

            // The data type passes through applyIgnoreTypes first, because the size and scale
            // adjustments below depend on it.
            String dataType = applyIgnoreTypes(column.getStringProperty("SystemDataType"));
            String scale = column.getStringProperty("NumericScale");
            if (scale == null) {
                scale = column.getStringProperty("NumericScale");
            }
            // When NumericScale is absent, decimal_digits and then scale are tried, in that order.
            if (scale == null) {
                scale = column.getStringProperty("decimal_digits");
            }
            if (scale == null) {
                scale = column.getStringProperty("scale");
            }

            String columnSize = column.getStringProperty("ColumnSize");

            // The size is adjusted before the scale, because adjustScale receives the adjusted
            // size rather than the raw ColumnSize.
            columnSize = applyMaxPrecision(columnSize, dataType);

            scale = adjustScale(columnSize, scale, dataType);
            
            // Nullability stays a string, taken from IsNullable or else is_nullable, and is passed
            // through as it is.
            String nullable = column.getStringProperty("IsNullable");
            if( nullable == null )
            	nullable = column.getStringProperty("is_nullable");

            // A row's own TableName is used; an empty value falls back to the argument.
            String actualTable = column.getStringProperty("TableName");
            if (FunctionUtil.isNullOrEmpty(actualTable)) {
                actualTable = tableName;
            }
            
            String isOwnedByDB = column.getStringProperty("IsOwnedByDB");
            boolean isHidden = FunctionUtil.toBoolean(column.getStringProperty("IsHidden"), false);
            if(!isHidden && normalizeSchema) {
            	String normalized = column.getStringProperty("Normalized");
            	// A missing or true Normalized value keeps the column visible. Only a value that
            	// parses as false hides it.
            	if (FunctionUtil.isNullOrEmpty(normalized) || FunctionUtil.toBoolean(normalized, true))
            		 isHidden = false;  
            	else
            		isHidden = true;
            }
                
            // filter out hidden columns
            if (!userRequest && isHidden) {
                // Hidden rows are dropped only for non-user requests and take no ordinal.
                // fetchScriptColumns passes true, so there they are kept and moved to the end.
                continue;
            }

            String colName = column.getStringProperty("ColumnName");

            // to compatable with RDBMS systems
            if (connection.isUppercaseIdentifiers()) {
                // Uppercasing applies only to the column and table names. The catalog and schema
                // keep their case.
                if (colName != null) {
                    colName = colName.toUpperCase();
                }
                if (actualTable != null) {
                    actualTable = actualTable.toUpperCase();
                }
            }
            String catalog = connection.getDefaultCatalog();
            String schema = connection.getDefaultSchema();

            // Catalog and schema follow the same override rule as in getIndexes: the catalog comes
            // from the row under either flag, the schema only under multiple schemas.
            if (supportsMultipleSchemas || supportsMultipleCatalogs) {
                if (column.getStringProperty("BaseCatalogName") != null) {
                    catalog = column.getStringProperty("BaseCatalogName");
                }
                if (supportsMultipleSchemas) {
                    if (column.getStringProperty("BaseSchemaName") != null) {
                        schema = column.getStringProperty("BaseSchemaName");
                    }
                }
            }
            boolean isKey = FunctionUtil.toBoolean(column.getStringProperty("IsKey"), false);
            boolean isReadOnly = FunctionUtil.toBoolean(column.getStringProperty("IsReadOnly"), false);
            boolean isDBGenerated = FunctionUtil.toBoolean(column.getStringProperty("IsDBGenerated"), false);
            boolean isAutoIncrement = FunctionUtil.toBoolean(column.getStringProperty("IsAutoIncrement"), false);
            String description = column.getStringProperty("Description");
            String properties = column.getStringProperty("Properties");
            String references = column.getStringProperty("references");
            // Every row property is also copied as the first value of each name, so the descriptor
            // keeps script-specific extras.
            Hashtable props = toProperties(column);
            if (isHidden) {
                // Hidden descriptors are built with ordinal 0 here and rebuilt below once the
                // number of visible columns is known.
                info_columns.add(ColumnFactory.createColumnDescriptor(catalog, schema, actualTable, colName, columnSize, 0,
                        dataType, isKey, isReadOnly, nullable, description, properties, scale, isDBGenerated, isOwnedByDB, isHidden, isAutoIncrement, references, props));
            } else {
                userColumns.add(ColumnFactory.createColumnDescriptor(catalog, schema, actualTable, colName, columnSize, ordinalPosition++,
                        dataType, isKey, isReadOnly, nullable, description, properties, scale, isDBGenerated, isOwnedByDB, isHidden, isAutoIncrement, references, props));
            }
        }
        for (ColumnInfo2 system_info : (List<ColumnInfo2>) info_columns) {
            // The rebuild assigns the next ordinal, forces hidden to true and replaces the
            // Properties string with "". Other fields round-trip through asString.
            userColumns.add(ColumnFactory.createColumnDescriptor(system_info.getCatalog(), system_info.getSchema(), system_info.getTableName(), system_info.getColumnName(),
                    FunctionUtil.asString(system_info.getColumnSize()), ordinalPosition++, FunctionUtil.asString(system_info.getDataType()),
                    system_info.isKey(), system_info.isReadOnly(), FunctionUtil.asString(system_info.getNullable()), system_info.getDescription(),
                    "", FunctionUtil.asString(system_info.getScale()), system_info.isDBGenerated(), FunctionUtil.asString(system_info.getOwnedByDB()), true, system_info.isAutoIncrement(), system_info.getReferences(), system_info.getProperties()));
        }

        ColumnInfo2[] columnDescriptors = new ColumnInfo2[userColumns.size()];
        columnDescriptors = (ColumnInfo2[]) userColumns.toArray(columnDescriptors);

        return columnDescriptors;
    }

    private ColumnInfo2[] fetchScriptColumns(String catalogName, String schemaName, String tableName) throws Exception {
        List columnFetchedMetaList = new ArrayList();
        String sysColumn = "sys_tablecolumns.rsd";
        if ((FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysColumn)) || getProvider().hasScript(sysColumn))) {
            String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysColumn);
            Hashtable props = new Hashtable();
            // Unlike the optional catalog and schema filters, TableName is always put into the
            // script parameters.
            props.put("TableName", tableName);
            if (catalogName != null) {
                props.put("CatalogName", catalogName);
            }

            if (schemaName != null) {
                props.put("SchemaName", schemaName);
            }

            if (columnFetchedMetaList.size() == 0) {
                // no metadata is fetched in offline mode
                if (!connection.getBooleanProperty("offline", false)) {
                    // In offline mode the list stays empty, and buildColumns then returns an empty
                    // array rather than null. getColumns therefore does not fall back to the
                    // wrapped connection in that case.
                    columnFetchedMetaList = execute(null, null, 0, schemaPath, props, 0, Notifier.CALL_TABLE_META);
                }
            }
        }
        else {
            return null;
        }

        // userRequest is true here, so hidden columns are returned, placed after the visible ones.
        ColumnInfo2[] columnDescriptors = buildColumns(tableName, columnFetchedMetaList, true);

        return columnDescriptors;
    }

    private TableInfo3[] fetchTables(String catalogName, String schemaName, String tableName, SchemaObjectKind tableType) throws Exception {
        String sysTable = "sys_tables.rsd";
        String BASETABLE = "TABLE";
        // The object kind selects both the script and the type label; a view uses sys_views.rsd
        // and "VIEW".
        if (tableType == SchemaObjectKind.ST_VIEW) {
            BASETABLE = "VIEW";
            sysTable = "sys_views.rsd";
        }
        if (!FunctionUtil.fileExists(FunctionUtil.combinePath(connection.getScriptLocation(), sysTable)) && !getProvider().hasScript(sysTable)) {
            // Null, unlike an empty array, tells getTables and getViews to try the wrapped
            // connection.
            return null;
        }

        String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), sysTable);
        Hashtable props = new Hashtable();
        if (catalogName != null) {
            props.put("CatalogName", catalogName);
        }

        if (schemaName != null) {
            props.put("SchemaName", schemaName);
        }

        if (tableName != null) {
            props.put("TableName", tableName);
        }

        List list = null;
        List retval = new ArrayList();

        if ((list == null || list.size() < 1)) {
            list = execute(null, null, 0, schemaPath, props, 0, Notifier.CALL_TABLE_META);
        }

        Hashtable skipGetDeleteEnabled = new Hashtable();
        // Table names listed under ReplicationSkipGetDeleted are lowercased into a lookup, so the
        // match below ignores case.
        String[] skipGetDeleteProps =  ClassCache.current.getValues(ConfigKey.ReplicationSkipGetDeleted);
        for (String skipTable : skipGetDeleteProps) {
            skipGetDeleteEnabled.put(skipTable.toLowerCase(), true);
        }

        Iterator it = list.iterator();
        while (it.hasNext()) {
            SettingsStore2 obj = (SettingsStore2) it.next();
            String catName = obj.getStringProperty("BaseCatalogName");
            String schName = obj.getStringProperty("BaseSchemaName");
            String tabName = obj.getStringProperty("TableName");
            String remarks = obj.getStringProperty("Description");
            boolean isHidden = FunctionUtil.toBoolean(obj.getStringProperty("IsHidden"), false);

            // Uses the same filter as getProcedures: a row is dropped only when both the requested
            // name and the row's name are present and differ ignoring case.
            boolean retval2 = (catalogName != null && catName != null && !catalogName.equalsIgnoreCase(catName)) ? false : true;
            boolean retval3 = (schemaName != null && schName != null && !schemaName.equalsIgnoreCase(schName)) ? false : true;

            if (retval2 && retval3) {
                Hashtable tableProps = toProperties(obj);
                // SupportGetDeleted defaults to true, and a listed table turns it off. A row
                // "ORDERS" with config "Orders" and no SupportGetDeleted value ends up with
                // "false".
                boolean supportGetDeleted = FunctionUtil.toBoolean(obj.getStringProperty("SupportGetDeleted"), true);
                if ( supportGetDeleted &&  skipGetDeleteEnabled.containsKey(FunctionUtil.toLower(tabName)) ) {
                    supportGetDeleted = false;
                }
                // The flag is stored under the lowercase key as a string, next to whatever keys
                // toProperties copied from the row.
                tableProps.put("SupportGetDeleted".toLowerCase(), (supportGetDeleted) ? "true" : "false");
                retval.add(new TableInfo3(defaultCatalog(catName),
                        defaultSchema(schName),
                        tabName,
                        BASETABLE,
                        null,
                        remarks,
                        isHidden,
                        tableProps));
            }
        }

        TableInfo3[] tables = new TableInfo3[retval.size()];
        tables = (TableInfo3[]) retval.toArray(tables);

        return tables;
    }

    private QueryResult isDataChange(CallContext stmtHandle) throws Exception {
        SqlStatement query = stmtHandle.getNode();

        String scriptPath = "sys_tables.rsd";
        String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), scriptPath);
        File f = new File(schemaPath);
        // A missing sys_tables.rsd returns null, so executeStatement hands the CREATE to the
        // wrapped connection.
        if (!f.exists() && !getProvider().hasScript(scriptPath)) {
            return null;
        }

        CreateTableStatement2 ct = query.getCreate();
        Hashtable methodParam = new Hashtable();
        methodParam.put("table", ct.getTableName());
        methodParam.put("query", query.getSql());

        // Column definitions become parallel lists, and script types are resolved because this is
        // not a drop.
        setColumnsParams(methodParam, ct.getColumnDefinitions(), false);

        boolean isSupported = false;
        // Without DDLCapabilities configured, CREATE counts as supported and the checks below are
        // skipped. With it configured but lacking CREATE, the script's own metadata must allow the
        // operation.
        String[] ddlSupport = ClassCache.current.getValuesOrDefault(ConfigKey.DDLCapabilities, (String[]) null);
        if (ddlSupport != null) {
            for (String ddlOption : ddlSupport) {
                // Script Provider specific case-insensitive DDL Command options supported
                if (FunctionUtil.matchesKeyword("CREATE", ddlOption.trim())) {
                    isSupported = true;
                    break;
                }
            }
        } else {
            isSupported = true;
        }

        if (!isSupported) {
            List rs = fetchTableInfo(scriptPath, true);
            String methods = ((SettingsStore2) rs.get(0)).getStringProperty("info:methods");
            // The first info row's info:methods must mention post, ignoring case, or the CREATE is
            // rejected.
            if (methods == null || !methods.toLowerCase().contains("post")) {
                throw Messages2.createException("ExecuteException", "The query cannot be executed: [CREATE TABLE] is not supported.", new Object[0]);
            }

            if (connection.findTables(null, null, ct.getTableName()).size() > 0) {
                // An existing table with IF NOT EXISTS yields an empty result instead of an error.
                if (ct.hasIfNotExists()) {
                    return new EmptyNode();
                }
                throw Messages2.createException("ExecuteException", "The table [{0}] already exists.", new Object[]{ct.getTableName()});
            }
        }

        // The script runs with the parsed statement and mode 1. A CacheInitResult of 0 is returned
        // without reading any script output.
        execute(new PreparedHandle(query, 1), null, 0, scriptPath, methodParam, 1, Notifier.CALL_TABLE_DATA);
        return new CacheInitResult(0);
    }

    private QueryResult dropTable(CallContext stmtHandle) throws Exception {
        SqlStatement query = stmtHandle.getNode();

        String scriptPath = "sys_tables.rsd";
        String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), scriptPath);
        File f = new File(schemaPath);
        // As in CREATE, a missing table script returns null so that the wrapped connection can
        // handle the DROP.
        if (!f.exists() && !getProvider().hasScript(scriptPath)) {
            return null;
        }

        CreateTableStatement ct = query.getDrop();
        Hashtable methodParam = new Hashtable();
        methodParam.put("table", ct.getTableName());
        methodParam.put("query", query.getSql());

        boolean isSupported = false;
        String[] ddlSupport = ClassCache.current.getValuesOrDefault(ConfigKey.DDLCapabilities, (String[]) null);
        if (ddlSupport != null) {
            for (String ddlOption : ddlSupport) {
                // Script Provider specific case-insensitive DDL Command options supported
                if (FunctionUtil.matchesKeyword("DROP", ddlOption.trim())) {
                    isSupported = true;
                    break;
                }
            }
        } else {
            isSupported = true;
        }

        // When DROP is not among the configured capabilities, info:methods must mention delete and
        // the table must already exist.
        if (!isSupported) {
            List rs = fetchTableInfo(scriptPath, true);
            String methods = ((SettingsStore2) rs.get(0)).getStringProperty("info:methods");
            if (methods == null || !methods.toLowerCase().contains("delete")) {
                throw Messages2.createException("ExecuteException", "The query cannot be executed: [DROP TABLE] is not supported.", new Object[0]);
            }

            SqlIdentifier id = ct.getIdentifier();
            if (connection.findTables(id.getSchema(), id.getTable(), id.getColumn()).size() <= 0) {
                // When the table is missing and the parsed flag is set, an empty result is
                // returned instead of an error.
                if (ct.isIfNotExists()) {
                    return new EmptyNode();
                }
                throw Messages2.createException("ExecuteException", "The table [{0}] does not exist.", new Object[]{ct.getTableName()});
            }
        }

        // The DROP runs through the same script as CREATE, with mode 3 instead of 1.
        execute(new PreparedHandle(query, 1), null, 0, scriptPath, methodParam, 3, Notifier.CALL_TABLE_DATA);
        return new CacheInitResult(0);
    }

    private QueryResult alterTable(CallContext stmtHandle) throws Exception {
        SqlStatement query = stmtHandle.getNode();

        String scriptPath = "sys_tables.rsd";
        String schemaPath = FunctionUtil.combinePath(connection.getScriptLocation(), scriptPath);
        File f = new File(schemaPath);
        if (!f.exists() && !getProvider().hasScript(scriptPath)) {
            return null;
        }

        AlterTableSpec alterspec = query.getAlterTable();
        Hashtable methodParam = new Hashtable();
        methodParam.put("table", alterspec.getTableName());
        methodParam.put("query", query.getSql());

        BaseOperation tableDef = alterspec.getTableDef();
        // Each supported alteration sets alteroption to its SQL phrase. Other operation types
        // leave alteroption unset.
        switch (tableDef.getOperationType()) {
            case ADD_COLUMN: {
                methodParam.put("alteroption", "ADD COLUMN");
            }
            break;
            case DROP_COLUMN: {
                methodParam.put("alteroption", "DROP COLUMN");
            }
            break;
            case ALTER_COLUMN: {
                methodParam.put("alteroption", "ALTER COLUMN");
            }
            break;
        }

        // For DROP COLUMN, no script type is resolved, so rsbdatatype holds null entries.
        setColumnsParams(methodParam, tableDef.getColumns(), tableDef.getOperationType() == AlterTableOperation.DROP_COLUMN);

        boolean isSupported = false;
        String[] ddlSupport = ClassCache.current.getValuesOrDefault(ConfigKey.DDLCapabilities, (String[]) null);
        if (ddlSupport != null) {
            for (String ddlOption : ddlSupport) {
                // Script Provider specific; case-insensitive DDL Command options supported
                if (FunctionUtil.matchesKeyword("ALTER", ddlOption.trim())) {
                    isSupported = true;
                    break;
                }
            }
        } else {
            isSupported = true;
        }

        if (!isSupported) {
            List rs = fetchTableInfo(scriptPath, true);
            String methods = ((SettingsStore2) rs.get(0)).getStringProperty("info:methods");
            // ALTER requires merge in info:methods when ALTER is not among the configured
            // capabilities.
            if (methods == null || !methods.toLowerCase().contains("merge")) {
                throw Messages2.createException("ExecuteException", "The query cannot be executed: [ALTER TABLE] is not supported.", new Object[0]);
            }

            SqlIdentifier id = alterspec.getIdentifier();
            if (connection.findTables(id.getSchema(), id.getTable(), id.getColumn()).size() <= 0) {
                // A missing table with the temporary flag yields an empty result; without that
                // flag an error is thrown.
                if (alterspec.isTemporary()) {
                    return new EmptyNode();
                }
                throw Messages2.createException("ExecuteException", "The table [{0}] does not exist.", new Object[]{alterspec.getTableName()});
            }
        }

        // The ALTER runs through the same script as CREATE and DROP, with mode 2.
        execute(new PreparedHandle(query, 1), null, 0, scriptPath, methodParam, 2, Notifier.CALL_TABLE_DATA);
        return new CacheInitResult(0);
    }

    private static void setColumnsParams(Hashtable methodParam, ExpressionList<ColumnSpec> columns, boolean isdrop) throws FunctionException {
        // Null columns add no keys at all. Otherwise each key holds a list with one entry per
        // column, in definition order.
        if (columns != null) {
            ArrayList columnName = new ArrayList();
            ArrayList dataType = new ArrayList();
            ArrayList rsbType = new ArrayList();
            ArrayList isKey = new ArrayList();
            ArrayList colSize = new ArrayList();
            ArrayList scale = new ArrayList();
            ArrayList nullable = new ArrayList();
            ArrayList defaultVal = new ArrayList();
            ArrayList autoincrement = new ArrayList();
            // Entry i of every list describes column i. Columns (id INT KEY, name VARCHAR) give
            // columnname [id, name] and iskey ["true", "false"].
            for (ColumnSpec col : columns) {
                columnName.add(col.name);
                dataType.add(col.typeName);
                String realType = null;
                if (!isdrop) {
                    try {
                        realType = col.toScriptType();
                    } catch (Exception ex) {
                        // A failed type conversion is rethrown as FunctionException with an empty
                        // code and the original message.
                        throw new FunctionException("", ExceptionUtil.messageOf(ex));
                    }
                }
                rsbType.add(realType);
                isKey.add(col.isKey ? "true" : "false");
                colSize.add(col.size);
                scale.add(col.scale);
                nullable.add(col.nullable ? "true" : "false");
                defaultVal.add(col.defaultValue);
                autoincrement.add(col.autoIncrement);

            }

            methodParam.put("columnname", columnName);
            methodParam.put("datatype", dataType);
            methodParam.put("rsbdatatype", rsbType);
            methodParam.put("iskey", isKey);
            methodParam.put("columnsize", colSize);
            methodParam.put("scale", scale);
            methodParam.put("isnullable", nullable);
            methodParam.put("columndefault", defaultVal);
            methodParam.put("autoincrement", autoincrement);
        }
    }

    private static Hashtable toProperties(SettingsStore2 nvc) throws FunctionException {

        // copy the first value of every property
        Hashtable props = new Hashtable();
        for (String key : nvc.getPropertyNames()) {
            // Names whose first value is null are left out, since Hashtable accepts no null
            // values.
            if (nvc.getPropertyIndexed(key, 0) != null) {
                props.put(key, nvc.getPropertyIndexed(key, 0));
            }
        }

        return props;
    }

    private static SchemaObjectKind parseTableType(String methods) throws FunctionException {
        Vector vmethods = new Vector();
        // A missing or empty method list means read-only, so VIEW is returned.
        if (methods == null || methods.isEmpty()) {
            return SchemaObjectKind.ST_VIEW;
        }
        else if (!methods.contains(",")) {
            // A single method must be GET, ignoring case; anything else throws.
            if (methods.equalsIgnoreCase("GET")) {
                return SchemaObjectKind.ST_VIEW;
            }
            else {
                throw Messages2.createException("ConnectionException", "Invalid method {0} found in the script.", new Object[]{methods});
            }
        }
        else {
            // In a comma list, GET plus at least one more entry gives TABLE. "GET, POST" gives
            // TABLE, while a list without GET throws.
            String[] comp = FunctionUtil.split(methods, true, ", ");
            for (String mth : comp) {
                vmethods.add(mth.toUpperCase());
            }

            if (vmethods.contains("GET")) {
                if (vmethods.size() > 1) {
                    return SchemaObjectKind.ST_TABLE;
                }
                else {
                    return SchemaObjectKind.ST_VIEW;
                }
            }
            else {
                throw Messages2.createException("ConnectionException", "Invalid method {0} found in the script.", new Object[]{methods});
            }
        }
    }

    /**
     * Gets extension of the file name
     * @param fileName the file name
     * @return the extension string
     */
    private static String getExtension(String fileName) {
        String ext = null;
        int i = -1;

        if (fileName == null) {
            return null;
        }

        // The extension keeps its dot: "orders.rsd" gives ".rsd", and a name without a dot gives
        // "".
        i = fileName.lastIndexOf('.');

        if (i == -1) {
            ext = "";
        } else {
            ext = fileName.substring(i, fileName.length());
        }

        return ext;
    }

    private static String getLowerExtension(String fileName) {
        // Null stays null; otherwise the extension is lowercased, so ".RSD" becomes ".rsd".
        String ext = getExtension(fileName);
        if (ext != null) {
            return ext.toLowerCase();
        }
        return ext;
    }

    private void createSchemaFile(String catalog, String schema, String table) throws FunctionException {
        String methodName = "CreateSchema";
        String extension = ".rsd";
        String fname = table + extension;

        // skip tables whose columns come from the script info
        try {
            // Tables whose columns come from script info are skipped. A failure while resolving
            // the source is ignored, and generation then goes ahead.
            SourceType srcTbl = ColumnFactory.resolveColumnSource(connection.getScriptLocation(), getProvider(), table);
            if (srcTbl == SourceType.FROM_SCRIPTINFO) {
                return;
            }
        } catch (Exception e) {
            // ignore
        }

        Hashtable props = new Hashtable();

        String tableKey = "TableName";
        props.put(tableKey, table);

        String fnameKey = "FileName";
        // The target file is the table name plus ".rsd" under the script location. Table "Orders"
        // gives Orders.rsd there.
        props.put(fnameKey, FunctionUtil.combinePath(connection.getScriptLocation(), fname));

        if (ClassCache.current.getBoolean(ConfigKey.SupportsMultipleSchemas)) {
            // An empty schema falls back to the connection's schema property, and it is passed
            // only when multiple schemas are supported. The catalog below follows the same rule.
            if (FunctionUtil.isNullOrEmpty(schema)) {
                schema = connection.getProperty("schema");
            }

            props.put("SchemaName", schema);
        }

        if (ClassCache.current.getBoolean(ConfigKey.SupportsMultipleCatalogs)) {
            if (FunctionUtil.isNullOrEmpty(catalog)) {
                catalog = connection.getProperty("catalog");
            }
            props.put("CatalogName", catalog);
        }

        try {
            generateSchemaTask.begin();
            // The generator script name, CreateSchema.rsb, is not combined with the script
            // location, unlike the sys scripts.
            String scriptPath = methodName + "." + "rsb";
            execute(null, null, 0, scriptPath, props, 1, Notifier.CALL_TABLE_DATA);
        } catch (Exception e) {
            // report the failure instead of throwing it
            connection.reportError(FunctionUtil.errorMessage(e), 0);
        } finally {
            // The task is always ended, even when the script fails. That failure is reported with
            // code 0 and not thrown.
            generateSchemaTask.end();
        }
    }

    private void generateSchemaFiles(String catalog, String schema) throws FunctionException {
        TableInfo3[] tables = new TableInfo3[0];
        TableInfo3[] views = new TableInfo3[0];
        try {
            // Tables and views are read through the connection rather than directly from this
            // object. A failure is reported and leaves its array empty, so the other kind is still
            // processed.
            tables = connection.getTables(catalog, schema, null);
        } catch (Exception ex) {
            connection.reportError(FunctionUtil.errorMessage(ex), 0);
        }
        try {
            views = connection.getViews(catalog, schema, null);
        } catch (Exception ex) {
            connection.reportError(FunctionUtil.errorMessage(ex), 0);
        }

        for (int i = 0; i < tables.length; i++) {
            TableInfo3 table = tables[i];
            // generate table schema file

            if (FunctionUtil.equalsIgnoreCase("TABLE", table.getType())) {
                createSchemaFile(table.getCatalog(), table.getSchema(), table.getName());
            }
        }

        for (int i = 0; i < views.length; i++) {
            TableInfo3 view = views[i];
            if (FunctionUtil.equalsIgnoreCase("VIEW", view.getType())) {
                createSchemaFile(view.getCatalog(), view.getSchema(), view.getName());
            }
        }
    }

}
