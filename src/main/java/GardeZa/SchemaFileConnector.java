/*
 * Answers queries and metadata requests from schema scripts, which are .rsd and .rsb files in a
 * directory or jar plus scripts the dialect supplies, and falls back to an optional inner data
 * source. execute maps the query's table name to a script and runs it through the inherited
 * executeCommand, or passes the query to the inner source. Table, view and procedure listings come
 * from listTables, which scans files through findSchemaFiles and then embedded scripts through
 * loadEmbeddedInfo, sorting .rsd scripts into tables or views by their methods. Each listing is
 * repeated for every catalog and schema pair from enumerateSchemas before inner results are added.
 */
package GardeZa;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A built-in directory connector that combines schema files from the file system and
 * built-in scripts from the dialect object.
 */
public class SchemaFileConnector extends ChainedDataSource
{
    /**
     * Keeps no state of its own; props, inner and the dialect used below are reached through the
     * base class.
     */
    public SchemaFileConnector(ConnectionProperties properties)
    {
        super(properties);
    }

    /**
     * Does nothing, so the inner source is not closed through this connector.
     */
    @Override
    public void close() throws Exception
    {
    }

    /**
     * Only the inner source has anything to open; script files are read when each call below needs
     * them.
     */
    @Override
    public void open() throws Exception
    {
        if (inner != null)
            inner.open();
    }

    /**
     * The transaction and cursor calls from here to setFetchSize are forwarded to the inner source
     * and do nothing when there is none.
     */
    @Override
    public void cancel() throws Exception
    {
        if (inner != null)
            inner.cancel();
    }

    @Override
    public void reset() throws Exception
    {
        if (inner != null)
            inner.reset();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception
    {
        if (inner != null)
            inner.setAutoCommit(autoCommit);
    }

    @Override
    public void beginTransaction() throws Exception
    {
        if (inner != null)
            inner.beginTransaction();
    }

    @Override
    public void commit() throws Exception
    {
        if (inner != null)
            inner.commit();
    }

    @Override
    public void rollback() throws Exception
    {
        if (inner != null)
            inner.rollback();
    }

    /**
     * Without an inner source this reports more rows as available, while getRowCount reports -1 in
     * the same situation.
     */
    @Override
    public boolean hasMoreRows() throws Exception
    {
        if (inner != null)
            return inner.hasMoreRows();
        else
            return true;
    }

    @Override
    public int getRowCount() throws Exception
    {
        // Asks the inner source for its count. With no inner source it returns -1 (count unknown).
        if (inner != null)
            return inner.getRowCount();

        return -1;
    }

    @Override
    public void setFetchSize(int size) throws Exception
    {
        if (inner != null)
            inner.setFetchSize(size);
    }

    /**
     * Takes one of three paths: run a schema script through executeCommand, hand the query to the
     * inner source's openRowSet, or return null when neither applies.
     */
    @Override
    public ResultCursor execute(Query query, ExecutionContext context, int mode) throws Exception
    {
        ParsedStatement statement = query.getStatement();

        // Must run before any lookup so that an INSERT, UPSERT, UPDATE or DELETE against a script
        // whose methods are only get fails with an error instead of reaching a script.
        checkUpdatable(statement);

        // In any mode other than plain, datetime parameters are converted in place using the
        // registry's source datetime format, or the default pattern shown when none is set.
        if (!OpenModes.isPlain(mode))
        {
            String format = CsvProviderRegistry.current.getString(
                ConnectionProperty.SourceDatetimeStringFormat,
                "yyyy-MM-dd'T'HH:mm:ss.fffzzz");

            TypeCodes.convertDatetimeParameters(statement, context, format);
        }

        int queryAction = query.getKind();
        String tableName = extractTableName(statement, queryAction);

        // A recognised table suffix is dropped so that the name matches the script file name.
        if (TableNames.hasTableSuffix(tableName))
            tableName = NameNormalizer.stripTableSuffix(tableName);

        // An .rsd script is used only for query kind 1 with a non-executable statement; every
        // other query looks for .rsb. For table Accounts that gives Accounts.rsd or Accounts.rsb,
        // resolved against the connection directory.
        boolean isRSDFile = queryAction == 1
                && !statement.isExecutable();
        String schemaName = tableName + "." + (isRSDFile ? "rsd" : "rsb");
        String schemaPath = StringUtil.combinePath(props.getDirectory(), schemaName);
        boolean schemaExists = StringUtil.fileExists(schemaPath);
        // A script counts as present if the file exists on disk or the dialect has a built-in
        // script of that name; when neither holds, the query goes straight to the inner source.
        boolean hasMeta = schemaExists || getDialect().hasScript(schemaName);

        if (hasMeta)
        {
            // Stays true unless an .rsd file on disk declares no methods, so embedded scripts,
            // .rsb scripts and scripts that fail to load always run as commands.
            boolean bRS = true;

            if (isRSDFile && schemaExists)
            {
                try
                {
                    ConnectionSettings4 schema = loadSchemaInfo(schemaPath);

                    if (schema != null)
                    {
                        String methods = schema.getValue("rsb:methods");

                        // An empty rsb:methods value marks a script that is not run here: its set:
                        // values become the query's parameters and the query then falls through to
                        // the inner source.
                        bRS = StringUtil.isEmpty(methods) ? false : true;
                    }

                    if (!bRS)
                    {
                        //set some parameters used to get the result set/metadata.
                        Hashtable params = new Hashtable();

                        // Each set:name entry becomes a parameter named by the text after the
                        // first colon; a key with two values yields a String array of length 2,
                        // while a single value stays a String.
                        for (String key: schema.getMatchingNames("set:*"))
                        {
                            String parameterName = key;
                            int nColon = key.indexOf(":");

                            if (nColon != -1)
                                parameterName = key.substring(nColon + 1);

                            int count = schema.getValueCount(key);
                            Object parameterValue;

                            if (count > 1)
                            {
                                String[] array  = new String[count];

                                for (int j = 0; j < count; j++)
                                    array[j] = schema.getValueAt(key, j);

                                parameterValue = array;
                            }
                            else
                                parameterValue = schema.getValue(key);

                            params.put(parameterName, parameterValue);
                        }

                        query.setParameters(params);
                    }
                }
                catch (Exception e)
                {
                    // Ignore a script that cannot be read and keep the current decision.
                }
            }

            // Parameters are built from the parsed statement and query kind before the script
            // runs; the path passed on may name a built-in script that has no file on disk.
            if (bRS)
            {
                CommandParameterBuilder commandParameterBuilder =
                        new CommandParameterBuilder(this.props);

                Hashtable params =
                        commandParameterBuilder.buildParameters(statement, queryAction, context);

                return super.executeCommand(query, context, mode, schemaPath, params);
            }
        }

        // Reached when no script exists or an .rsd file declared no methods; null is returned when
        // there is also no inner source.
        if (inner != null)
            return inner.openRowSet(query, context, mode);

        return null;
    }

    /**
     * Catalog and schema lists exist only through the inner source; without one these calls fail
     * with an invalid-object error naming Catalog or Schema.
     */
    @Override
    public String[] getCatalogs() throws Exception
    {
        if (inner != null)
            return inner.getCatalogs();
        else
            throw ErrorFactory2.create("ConnectionException", "Invalid object name '{0}'.", new Object[]{"Catalog"});
    }

    @Override
    public ParameterSet[] getSchemas(String catalog) throws Exception
    {
        if (inner != null)
            return inner.getSchemas(catalog);
        else
            throw ErrorFactory2.create("ConnectionException", "Invalid object name '{0}'.", new Object[]{"Schema"});
    }

    /**
     * Tables and views share buildTables, which differs only in the object type it collects and in
     * pre-registering local view names when tables are listed.
     */
    @Override
    public RowSet[] getTables(String catalog, String schema, String table) throws Exception
    {
        return buildTables(catalog, schema, table, SchemaObjectType.ST_TABLE);
    }

    @Override
    public RowSet[] getViews(String catalog, String schema, String view) throws Exception
    {
        return buildTables(catalog, schema, view, SchemaObjectType.ST_VIEW);
    }

    /**
     * Returns script-based columns when the metadata source for the table is script info,
     * otherwise the inner source's columns, or an empty array when there is no inner source.
     */
    @Override
    public Column[] getColumns(String catalog, String schema, String table) throws Exception
    {
        String genSchemaFiles = this.props.getProperty("GenerateSchemaFiles");
        // The _ignore_generateschemafiles flag forces the GenerateSchemaFiles setting to Never,
        // and an empty setting is treated the same way.
        boolean ignoreGenSchemaFiles = this.props.getBooleanProperty(
                "_ignore_generateschemafiles", false);

        if (StringUtil.isEmpty(genSchemaFiles) || ignoreGenSchemaFiles)
            genSchemaFiles = "Never";

        boolean bGenSchemaFiles = !StringUtil.equalsIgnoreCase(
                "Never", genSchemaFiles);

        // Tracing brackets only the metadata-source lookup and is entered only when schema
        // generation is not Never.
        if (bGenSchemaFiles)
            GENERATE_SCHEMA_FILES_TRACE.enter();

        try
        {
            // Decided from the directory, the dialect's scripts and the table name; any source
            // other than script info skips to the inner source.
            SchemaInfoSource mSource = NameNormalizer.determineMetadataSource(
                    props.getDirectory(), getDialect(), table);

            if (mSource == SchemaInfoSource.FROM_SCRIPTINFO)
            {
                List<ConnectionSettings4> info = queryInfoFor(table, true);

                return buildColumns(table, info);
            }
        }
        finally
        {
            // Runs on return and on exception alike, so every enter is paired with exactly one
            // exit.
            if (bGenSchemaFiles)
                GENERATE_SCHEMA_FILES_TRACE.exit();
        }

        if (inner != null)
            // Get data schema for the other data source referenced as inner data source.
            return inner.getColumns(catalog, schema, table);

        return new Column[0];
    }

    /**
     * Indexes come only from the inner source; without one the result is empty.
     */
    @Override
    public ForeignKeyInfo[] getIndexes(String catalog, String schema, String table) throws Exception
    {
        if (inner != null)
            return inner.getIndexes(catalog, schema, table);
        else
            return new ForeignKeyInfo[0];
    }

    /**
     * Lists .rsb procedures once and emits each for every catalog and schema pair, filling a
     * missing base catalog or schema from the pair. With pairs (C,S1) and (C,S2), no schema filter
     * and a procedure with no BaseSchemaName, the procedure appears twice, once per schema. The
     * proc argument is passed only to the inner source.
     */
    @Override
    public IndexInfo[] getProcedures(String catalog, String schema, String proc) throws Exception
    {
        List<IndexInfo> list = new ArrayList<IndexInfo>();

        List<ConnectionSettings4> procedures = listTables(SchemaObjectType.ST_STORED_PROCEDURE, null);
        ParameterSet[] schemas = enumerateSchemas(catalog, schema);

        for (ParameterSet tuple: schemas)
        {
            String tplCatalog = tuple.getCatalog();
            String tplSchema = tuple.getSchema();

            for (ConnectionSettings4 procedure: procedures)
            {
                String procCatalog = procedure.getValue("BaseCatalogName");

                if (StringUtil.isEmpty(procCatalog))
                    procCatalog = tplCatalog;

                String procSchema = procedure.getValue("BaseSchemaName");

                if (StringUtil.isEmpty(procSchema))
                    procSchema = tplSchema;

                String procName = procedure.getValue("TableName");
                String briefDescription = procedure.getValue("Description");
                Hashtable type = new Hashtable();

                type.put("Properties", procedure.getValue("Properties"));

                // A null filter or a null value on the procedure counts as a match; otherwise
                // names compare without regard to case.
                boolean bCatalog = (catalog == null || procCatalog == null ||
                        catalog.equalsIgnoreCase(procCatalog));

                boolean bSchema = (schema == null || procSchema == null ||
                        schema.equalsIgnoreCase(procSchema));

                if (bCatalog && bSchema)
                    // The procedure information matches the condition.
                    list.add(new IndexInfo(procCatalog, procSchema, procName, "PROCEDURE",
                            briefDescription, type));
            }
        }

        // Inner procedures are appended after the local ones without any check for repeats.
        if (inner != null)
        {
            IndexInfo[] procs = inner.getProcedures(catalog, schema, proc);

            if (procs != null)
                for (IndexInfo proc2: procs)
                    list.add(proc2);
        }

        return list.toArray(new IndexInfo[list.size()]);
    }

    /**
     * Resolves a procedure's parameters from script info: the name is matched, ignoring case,
     * against the .rsb procedure scripts to choose queryInfoFor, otherwise queryInfo is tried.
     * Local parameters win, and the inner source is asked only when none were produced.
     */
    @Override
    public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String proc)
            throws Exception
    {
        List<ConnectionSettings4> procedures = listTables(SchemaObjectType.ST_STORED_PROCEDURE, null);
        List<String> arrayProcNames = new ArrayList<String>();

        for (ConnectionSettings4 procedure: procedures)
        {
            String procName = procedure.getValue("TableName");

            if (!StringUtil.isEmpty(procName))
                arrayProcNames.add(procName.toUpperCase());
        }

        List<ConnectionSettings4> info = new ArrayList<ConnectionSettings4>();

        try
        {
            // Any failure here, including a null proc, leaves info empty, so the method falls back
            // to the inner source or an empty array.
            if (arrayProcNames.contains(proc.toUpperCase()))
                info = queryInfoFor(proc, false);
            else
                info = queryInfo(proc);
        }
        catch (Exception e)
        {
            // Fall back to no parameter information.
        }

        List<ProcedureColumnInfo> result = new ArrayList<ProcedureColumnInfo>();
        String procOrFuncName = proc;
        int nOrdinal = 0;

        // Items are read in order: a summary item renames the procedure for the parameters that
        // follow it, so it must come before them.
        for (ConnectionSettings4 item: info)
        {
            String type = item.getValue("info:type");

            if (type != null && type.equalsIgnoreCase("summary"))
            {
                procOrFuncName = item.getValue("info:title");
                continue;
            }

            String name = item.getValue("info:name");
            String datatype = item.getValue("info:datatype");
            String description = item.getValue("info:description");

            if (name.equals("*"))
                // Ignore the "*" pseudo parameters.
                continue;

            // A name such as items# is reported as items.
            if (name.endsWith("#"))
                // It's a pseudo parameter. Just remove the trailing '#' to avoid caller confused.
                name = name.substring(0, name.length() - 1);

            String length = item.getValue("info:columnsize");

            // A missing or empty column size is reported as 2000.
            if (length == null || length.length() <= 0)
                length = "2000";

            String sInOrOut = (type == null ? null : type.toUpperCase());
            String direction = "OUT";

            // Only the type "input" maps to IN. Every other type, including output, is reported as
            // OUT. A null type is reported as OUT.
            if ("input".equalsIgnoreCase(sInOrOut))
                direction = "IN";

            Hashtable other = new Hashtable();

            for (String key: item.getMatchingNames("other:*"))
                other.put(key, item.getValue(key));

            // The caller's catalog and schema are kept only when given and when the registry
            // allows multiple catalogs or schemas; otherwise the connection's own values are used.
            if (StringUtil.isEmpty(catalog) || !CsvProviderRegistry.current.getBoolean(ConnectionProperty.SupportsMultipleCatalogs, false))
                catalog = props.getCatalog();

            if (StringUtil.isEmpty(schema) || !CsvProviderRegistry.current.getBoolean(ConnectionProperty.SupportsMultipleSchemas, false))
                schema = props.getSchema();

            // The ordinal counts only parameters that are emitted, starting at 0, so skipped items
            // leave no gaps.
            ProcedureColumnInfo column = NameNormalizer.createParameterMetadata(catalog, schema,
                    procOrFuncName, name, direction, datatype, length, null, description, nOrdinal++, other);

            result.add(column);
        }

        if (result.size() > 0)
            return result.toArray(new ProcedureColumnInfo[result.size()]);
        else if (inner != null)
            // Get schema for the other data source referenced as inner data source.
            return inner.getProcedureColumns(catalog, schema, proc);

        return new ProcedureColumnInfo[0];
    }

    /**
     * Guards data-changing statements by reading info:methods from the table's .rsd script and
     * throwing when the value is exactly get, ignoring case. For methods GET the write is refused;
     * for GET,POST it is allowed. Any lookup failure leaves methods empty and lets the write go
     * ahead.
     */
    private void checkUpdatable(ParsedStatement statement) throws Exception
    {
        if (statement.getInsert() != null || statement.getUpsert() != null ||
            statement.getUpdate() != null || statement.getDelete() != null)
        {
            String methods = "";

            try
            {
                String tableName = statement.getBuffer().getTableName();
                String scriptName = tableName + "." + "rsd";

                // The script is looked for on disk and among the dialect's built-in scripts; with
                // neither, methods stays empty and no check is made.
                if (StringUtil.fileExists(StringUtil.combinePath(props.getDirectory(), scriptName)) ||
                    getDialect().hasScript(scriptName))
                {
                    List<ConnectionSettings4> list = queryInfoFor(scriptName, true);

                    // Only the first info item's methods value is used.
                    methods = list.get(0).getValue("info:methods");
                }
            }
            catch (Exception e)
            {
            }

            if (methods != null && methods.length() > 0)
                if ("get".equals(methods.toLowerCase()))
                    // No update/delete for view.
                    throw ErrorFactory2.create("ExecutionException", "Views cannot be updated.", new Object[0]);
        }
    }

    /**
     * Turns script info items into columns in list order. Summary and unknown item types are
     * skipped, output and data items are real columns, and input items are marked as pseudo
     * columns. The ordinal counts only emitted columns, so skipped items leave no gaps.
     */
    private Column[] buildColumns(String tableName, List<ConnectionSettings4> info) throws ApiException2
    {
        List<Column> list = new ArrayList<Column>();
        int nOrdinal = 0;
        boolean isNormalizeSchema = props.getBooleanProperty("Normalizeschema", false);

        for (int i = 0; i < info.size(); i++)
        {
            String sIsList = "false";
            ConnectionSettings4 item = info.get(i);
            boolean pseudo = false;
            String type = item.getValue("info:type").toUpperCase();

            if (type.equals("SUMMARY"))
                // It is a statistic information item.
                continue;
            else if (type.equals("OUTPUT") || type.equals("DATA"))
                // It is an output parameter or a data item, which is a real column.
                pseudo = false;
            else if (type.equals("INPUT"))
                // It is an input parameters, which is a pseudo column.
                pseudo = true;
            else // Unknown info item.
                continue;

            String name = item.getValue("info:name");

            // Skip the paging pseudo column.
            if (name.equalsIgnoreCase("rows@next"))
                continue;

            // A trailing # marks a list-valued group: tags# becomes column tags with islist set to
            // true.
            if (name.endsWith("#"))
            {
                // It is pseudo column group.
                name = name.substring(0, name.length() - 1);
                sIsList = "true";
            }

            String datatype = item.getValue("info:datatype");

            // Items with no datatype are treated as string before type mapping, size and scale are
            // resolved.
            if (datatype == null || datatype.equals(""))
                datatype = "string";

            String mappedType = resolveIgnoredType(datatype);
            boolean isKey = StringUtil.toBoolean(item.getValue("info:iskey"), false);
            boolean isReadOnly = StringUtil.toBoolean(item.getValue("info:isreadonly"), false);
            String isNullable = item.getValue("info:isnullable");
            String description = item.getValue("info:description");

            // An empty description falls back to the column name.
            if (description == null || description.length() <= 0)
                description = name;

            String sInternal = item.getValue("info:properties");
            String length = item.getValue("info:columnsize");

            // Size is resolved from the mapped type, and scale takes the resolved size, so these
            // two steps must stay in this order.
            length = resolveColumnSize(length, mappedType);

            String scale = item.getValue("info:scale");

            scale = resolveScale(length, scale, mappedType);

            // With Normalizeschema on, a column is dropped only when info:normalized is present
            // and parses as false.
            if (isNormalizeSchema)
            {
                String sNormalized = item.getValue("info:normalized");

                if (!StringUtil.isEmpty(sNormalized) && !StringUtil.toBoolean(sNormalized, true))
                    // Skip this unnormalized column.
                    continue;
            }

            // Upper-casing happens after all filters, so the checks above use the script's own
            // case.
            if (props.isUpperCaseNames())
                name = name.toUpperCase();

            Hashtable typeHash = new Hashtable();

            typeHash.put("islist", sIsList);
            typeHash.put("info:type", type);

            if (pseudo)
                typeHash.put("IsPseudoColumn", "true");

            String other = item.getValue("info:other");

            if (other != null)
                typeHash.put("other", other);

            String alias = item.getValue("info:alias");

            if (alias != null)
                typeHash.put("alias", alias);

            String required = item.getValue("info:required");

            if (required != null)
                typeHash.put("required", required);

            // Every info: entry is also copied into typeHash; an entry with several values is
            // joined with commas, so values a and b are stored as a,b.
            String[] info0Name = item.getMatchingNames("info:*");

            // Get all the information items that has correct "info:" prefix.
            for (int j = 0; j < info0Name.length; j++)
            {
                String value = null;
                int count = item.getValueCount(info0Name[j]);

                if (count > 1)
                {
                    StringBuilder builder = new StringBuilder();

                    for (int k = 0; k < count; k++)
                    {
                        if (builder.length() > 0)
                            builder.append(",");

                        builder.append(item.getValueAt(info0Name[j], k));
                    }

                    value = builder.toString();
                }
                else
                    value = item.getValue(info0Name[j]);

                typeHash.put(info0Name[j], value);
            }

            // Get all the other pair name-value properties that can not be classified yet.
            String[] other2 = item.getMatchingNames("other:*");

            for (int j = 0; j < other2.length; j++)
                typeHash.put(other2[j], item.getValue(other2[j]));

            String referenceInfo = item.getValue("info:references");

            // Catalog and schema come from the connection settings, not from the item.
            Column column = NameNormalizer.createColumnMetadata(props.getCatalog(),
                    props.getSchema(), tableName, name, length, nOrdinal++, mappedType, isKey,
                    isReadOnly, isNullable, description, sInternal, scale, false, null,
                    false, false, referenceInfo, typeHash);

            list.add(column);
        }

        return list.toArray(new Column[list.size()]);
    }

    /**
     * Picks the script path for a base name and reports through isSysData[0] whether the shared
     * sys_data.rsd was chosen. The caller must pass an array of at least one element; it is reset
     * to false before any check. sys_data.rsd is used only when base.rsd is absent from disk and
     * dialect, the caller allows it, and a data schema exists.
     */
    private String resolveSchemaPath(String base, boolean createSysdataRSD, Boolean[] isSysData)
            throws Exception
    {
        String rsDictionary = base + "." + "rsd";

        isSysData[0] = false;

        boolean hasSchema = StringUtil.fileExists(
                StringUtil.combinePath(props.getDirectory(), rsDictionary)) ||
                getDialect().hasScript(rsDictionary);

        if (!hasSchema && createSysdataRSD &&
                NameNormalizer.hasDataSchema(props.getDirectory(), getDialect()))
        {
            isSysData[0] = true;

            return StringUtil.combinePath(props.getDirectory(), "sys_data.rsd");
        }

        // Every other case goes to buildFilePath with the same flag.
        return buildFilePath(base, createSysdataRSD);
    }

    /**
     * Script text inside a jar is read directly and opened with caching turned off; a path outside
     * a jar is loaded from its file. Either way the returned call exposes the parsed operation and
     * root element used by its callers.
     */
    private ExecCall openSchemaSource(String schemaPath) throws ApiException2
    {
        ExecCall cmd;

        if (StringUtil.isJarPath(schemaPath))
        {
            String contentPath = StringUtil.stripJarPrefix(schemaPath);

            cmd = new ExecCall(null);
            cmd.useCache = false;
            cmd.open(null, contentPath, StringUtil3.readJarScript(contentPath), null, null);
        }
        else
        {
            cmd = new ExecCall(schemaPath);
            cmd.load();
        }

        return cmd;
    }

    /**
     * Builds a settings object for one script: its operation info as rsb:methods, rsb:properties
     * and rsb:description, extra options as other: entries, and each set assignment found under a
     * top-level script tag as a set: entry. execute reads these back to decide whether to run the
     * script.
     */
    private ConnectionSettings4 loadSchemaInfo(String schemaPath) throws ApiException2
    {
        ConnectionSettings4 schema = ContextFactory.newContext();
        ExecCall cmd = openSchemaSource(schemaPath);
        OperationInfo opInfo = cmd.operation.getOperationInfo();

        if (opInfo != null)
        {
            schema.setValue("rsb:methods", opInfo.methods);
            schema.setValue("rsb:properties", opInfo.properties);
            schema.setValue("rsb:description", opInfo.description);

            if (opInfo.otherOptions != null && opInfo.otherOptions.size() > 0)
            {
                Enumeration keys = opInfo.otherOptions.keys();

                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();

                    // Save all the other potential information items.
                    schema.setValue("other:" + key, (String)opInfo.otherOptions.get(key));
                }
            }
        }

        if (cmd.root != null)
        {
            for (int i = 0; i < cmd.root.childCount(); i++)
            {
                Element script = cmd.root.getChild(i);

                // Only direct children of the root that are script tags are searched, and only
                // their direct assignment children are read.
                if (script != null && script.handler instanceof ScriptTag)
                    // It is a script tag, let's search for all the sets.
                    for (int j = 0; j < script.childCount(); j++)
                    {
                        Element code = script.getChild(j);

                        if (code != null && code.handler instanceof AssignmentCode)
                        {
                            // It is a "set" assignment code, let's read it out.
                            String parameterName = null;
                            String parameterValue = null;

                            Iterator iter = code.attributes.iterator();

                            while (iter.hasNext())
                            {
                                Object obj = iter.next();

                                if (obj instanceof XmlAttribute)
                                {
                                    XmlAttribute attr = (XmlAttribute)obj;

                                    // The attr attribute supplies the parameter name and the value
                                    // attribute supplies its value.
                                    if (StringUtil.matchesPattern("attr", attr.getLocalName()))
                                        parameterName = attr.getValue();
                                    else if (StringUtil.matchesPattern("value", attr.getLocalName()))
                                        parameterValue = attr.getValue();
                                }
                            }

                            // An assignment is kept only with a non-empty name and a non-null
                            // value; an empty value string still counts.
                            if (!StringUtil.isEmpty(parameterName) && parameterValue != null)
                                schema.setValue("set:" + parameterName, parameterValue);
                        }
                    }
            }
        }

        return schema;
    }

    /**
     * Lists schema scripts from the connection directory when a base path is set and from the
     * default directory otherwise. Names ending in .rsb or .rsd, ignoring case, are collected
     * unless they start with sys_, and each is then opened to read its methods, properties,
     * description and other: options. A script that cannot be opened makes the whole call fail.
     */
    private List<ConnectionSettings4> findSchemaFiles() throws Exception
    {
        String key = props.getBasePath();
        String path = "";

        if (!StringUtil.isEmpty(key))
            path = StringUtil.resolvePath(props.getDirectory());
        else
            path = StringUtil.resolvePath(props.getDefaultDirectory());

        List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
        File folder = null;

        // A null or empty resolved path yields an empty list.
        if (path != null && !path.equals(""))
        {
            // Use java.io.File to handle the absolute path or relative path.
            if (StringUtil.isJarPath(path))
            {
                for (String entry: StringUtil.listEntries(path))
                {
                    String lowerCaseEntry = entry.toLowerCase();

                    if ((lowerCaseEntry.endsWith(".rsb") ||
                            lowerCaseEntry.endsWith(".rsd")) &&
                            !lowerCaseEntry.startsWith("sys_"))
                    {
                        ConnectionSettings4 schema = ContextFactory.newContext();

                        schema.setValue("rsb:fullpath", "jar://" + entry);
                        schema.setValue("rsb:filename", (new File(entry)).getName());

                        list.add(schema);
                    }
                }
            }
            else
            {
                folder = new File(path);

                File[] files = folder.listFiles();

                // listFiles returns null if the path is not a readable directory; nothing is listed.
                for (int i = 0; files != null && i < files.length; i++)
                {
                    String lowerCaseName = files[i].getName().toLowerCase();

                    if ((lowerCaseName.endsWith(".rsb") ||
                            lowerCaseName.endsWith(".rsd")) &&
                            !lowerCaseName.startsWith("sys_"))
                    {
                        ConnectionSettings4 schema = ContextFactory.newContext();

                        schema.setValue("rsb:fullpath", files[i].getAbsolutePath());
                        schema.setValue("rsb:filename", files[i].getName());

                        list.add(schema);
                    }
                }
            }

            // Load the method and property information item for all the lists.
            for (ConnectionSettings4 schema: list)
            {
                ExecCall cmd = openSchemaSource(schema.getValue("rsb:fullpath"));
                OperationInfo info = cmd.operation.getOperationInfo();

                if (info != null)
                {
                    schema.setValue("rsb:methods", info.methods);
                    schema.setValue("rsb:properties", info.properties);
                    schema.setValue("rsb:description", info.description);

                    if (info.otherOptions != null && info.otherOptions.size() > 0)
                    {
                        Enumeration keys = info.otherOptions.keys();

                        while (keys.hasMoreElements())
                        {
                            String otherKey = (String) keys.nextElement();
                            String otherValue = (String) info.otherOptions.get(otherKey);

                            // Save all the other potential information items.
                            schema.setValue("other:" + otherKey, otherValue);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Drops the text after the last dot only when that dot is not the first character: a.b.rsd
     * becomes a.b, Accounts.rsd becomes Accounts, and .rsd stays as is.
     */
    private String stripExtension(String scriptName)
    {
        int extensionIndex = scriptName.lastIndexOf('.');

        if (extensionIndex > 0)
            scriptName = scriptName.substring(0, extensionIndex);

        return scriptName;
    }

    /**
     * Collects tables or views for each catalog and schema pair, then appends inner results whose
     * key is not already present. For tables, local view names are registered first without being
     * returned, so an inner table named like a local view is left out.
     */
    private RowSet[] buildTables(String catalog, String schema, String name, SchemaObjectType true_for_table)
            throws Exception
    {
        List<RowSet> rowsets = new ArrayList<RowSet>();
        ParameterSet[] tuples = enumerateSchemas(catalog, schema);

        Hashtable table = new Hashtable();
        RowSet in_table;RowSet row;

        if (true_for_table == SchemaObjectType.ST_TABLE)
        {
            // Register the view names so that duplicates from the inner source are skipped.
            List<ConnectionSettings4> rsdFiles = listTables(SchemaObjectType.ST_VIEW, null);

            for (ParameterSet tuple: tuples)
            {
                String tplCatalog = tuple.getCatalog();
                String tplSchema = tuple.getSchema();

                for (ConnectionSettings4 rsdName: rsdFiles)
                {
                    String rsdCatalog = rsdName.getValue("BaseCatalogName");

                    if (StringUtil.isEmpty(rsdCatalog))
                        rsdCatalog = tplCatalog;

                    String rsdSchema = rsdName.getValue("BaseSchemaName");

                    if (StringUtil.isEmpty(rsdSchema))
                        rsdSchema = tplSchema;

                    String rsdName2 = rsdName.getValue("TableName");

                    in_table = new RowSet(rsdCatalog, rsdSchema, rsdName2,
                            null, null, null, false, null);

                    // Only the key matters here; these rows are never added to the result.
                    table.put(tableKey(in_table), in_table);
                }
            }
        }

        List<ConnectionSettings4> files = listTables(true_for_table, null);

        for (ParameterSet tuple: tuples)
        {
            String tplCatalog = tuple.getCatalog();
            String tplSchema = tuple.getSchema();

            for (ConnectionSettings4 file: files)
            {
                String fileCatalog = file.getValue("BaseCatalogName");

                if (StringUtil.isEmpty(fileCatalog))
                    fileCatalog = tplCatalog;

                String fileSchema = file.getValue("BaseSchemaName");

                if (StringUtil.isEmpty(fileSchema))
                    fileSchema = tplSchema;

                String fileName = file.getValue("TableName");
                String properties = file.getValue("Properties");
                String description = file.getValue("Description");

                Hashtable hashTable = new Hashtable();

                String[] otherInfo = file.getMatchingNames("other:*");

                for (String szKey: otherInfo)
                    hashTable.put(szKey, file.getValue(szKey));

                boolean isHidden = StringUtil.toBoolean(file.getValue("IsHidden"), false);

                // Null filters and null values count as matches; otherwise catalog, schema and
                // name compare without regard to case.
                boolean bCatalog = (catalog == null || fileCatalog == null ||
                        catalog.equalsIgnoreCase(fileCatalog));

                boolean bSchema = (schema == null || fileSchema == null ||
                        schema.equalsIgnoreCase(fileSchema));

                boolean bName = (name == null || fileName == null ||
                        name.equalsIgnoreCase(fileName));

                if (bCatalog && bSchema && bName)
                {
                    String sType = (true_for_table == SchemaObjectType.ST_TABLE ? "TABLE" : "VIEW");

                    row = new RowSet(fileCatalog, fileSchema, fileName,
                            sType, properties, description, isHidden, hashTable);

                    rowsets.add(row);
                    // Registering local rows lets the inner pass below skip a name already listed.
                    table.put(tableKey(row), row);
                }
            }
        }

        if (inner != null)
        {
            RowSet[] others;

            if (true_for_table == SchemaObjectType.ST_VIEW)
                others = inner.getViews(catalog, schema, name);
            else
                others = inner.getTables(catalog, schema, name);

            // Inner rows are registered as they are added, so repeats within the inner result are
            // dropped too.
            if (others != null)
                for (RowSet other: others)
                    if (!table.containsKey(tableKey(other)))
                    {
                        rowsets.add(other);
                        table.put(tableKey(other), other);
                    }
        }

        return rowsets.toArray(new RowSet[rowsets.size()]);
    }

    /**
     * Builds a lower-case key from catalog, schema and name, leaving out empty parts, with
     * InternalTableName replacing the name when set. Catalog C, an empty schema and name Orders
     * give c.orders.
     */
    private static String tableKey(RowSet row)
    {
        StringBuilder sb = new StringBuilder();

        if (!StringUtil.isEmpty(row.getCatalog()))
            sb.append(row.getCatalog() + ".");

        if (!StringUtil.isEmpty(row.getSchema()))
            sb.append(row.getSchema() + ".");

        String name = row.getOption("InternalTableName");

        if (name == null)
            name = row.getName();

        sb.append(name);

        return sb.toString().toLowerCase();
    }

    /**
     * Returns the extension including its dot, an empty string when there is no dot, and null for
     * null; Accounts.RSD gives .RSD.
     */
    private static String extensionOf(String fileName)
    {
        if (fileName == null)
            return null;

        int stindex = fileName.lastIndexOf('.');

        if (stindex == -1)
            return "";

        return fileName.substring(stindex, fileName.length());
    }

    /**
     * Lower-cases the result of extensionOf and passes null through.
     */
    private static String lowerExtension(String fileName)
    {
        String ext = null;

        ext = extensionOf(fileName);

        if (ext != null)
            ext = ext.toLowerCase();

        return ext;
    }

    /**
     * True only when the lower-cased extension is .rsd, so Accounts.RSD counts and Accounts.rsb
     * does not.
     */
    private static Boolean isRsdFile(String fileName)
    {
        if (lowerExtension(fileName).equals(".rsd"))
            return true;

        return false;
    }

    /**
     * Classifies an .rsd script by its methods value. Null or empty means view, and GET alone
     * means view; a comma list that includes GET plus other tokens, such as GET,POST, means table.
     * A list without GET, or a single method other than GET such as POST, throws.
     */
    private static SchemaObjectType parseMethods(String sMethods) throws ApiException2
    {
        Vector vec = new Vector();

        // A null or empty methods value is a view.
        if (sMethods == null || sMethods.isEmpty())
            return SchemaObjectType.ST_VIEW;

        if (sMethods.contains(","))
        {
            String[] sarr = StringUtil.splitTokens(sMethods, true, ", ");

            for (String m: sarr)
            {
                vec.add(m.toUpperCase());
            }

            if (vec.contains("GET"))
            {
                if (vec.size() > 1)
                    return SchemaObjectType.ST_TABLE;
                else
                    return SchemaObjectType.ST_VIEW;
            }
            else
                throw ErrorFactory2.create("ConnectionException", "Invalid method {0} found in the script.", new Object[]{sMethods});
        }
        else
        {
            if (sMethods.equalsIgnoreCase("GET"))
                return SchemaObjectType.ST_VIEW;
            else
                throw ErrorFactory2.create("ConnectionException", "Invalid method {0} found in the script.", new Object[]{sMethods});
        }
    }

    /**
     * Expands the connection's settings into catalog and schema pairs according to whether the
     * registry enables multiple catalogs, multiple schemas, both or neither. The catalog pattern
     * filters only the branches with multiple catalogs and the schema pattern only the
     * schemas-only branch; with neither enabled a single pair from the connection settings is
     * returned.
     */
    private ParameterSet[] enumerateSchemas(String catalogName, String schemaName)
            throws Exception
    {
        List<ParameterSet> tuples = new ArrayList<ParameterSet>();
        // catalog comes from props.getCatalog, and schema is replaced on the next line by
        // props.getSchema.
        String catalog, schema = catalog = props.getCatalog();

        schema = props.getSchema();

        if (CsvProviderRegistry.current.isEnabled(ConnectionProperty.SupportsMultipleCatalogs) &&
            CsvProviderRegistry.current.isEnabled(ConnectionProperty.SupportsMultipleSchemas))
        {
            String[] catalogs = props.getCatalogs();

            // With no catalog list the loop still runs once, fetching schemas for a null catalog.
            for (int i = 0, nCount = (catalogs == null ? 1 : catalogs.length); i < nCount; i++)
            {
                catalog = null;

                if (catalogs != null)
                {
                    catalog = catalogs[i];

                    if (catalogName != null && !StringUtil.matchesPattern(catalogName, catalog))
                        continue;
                }

                ParameterSet[] schemas = props.getSchemas(catalog);

                for (int j = 0; schemas != null && j < schemas.length; j++)
                {
                    ParameterSet tuple = schemas[j];

                    // Schemas listed without a catalog are given the one they were listed under.
                    if (tuple.getCatalog() == null)
                        tuple = new ParameterSet(catalog, tuple.getSchema(), tuple.getDescription());

                    tuples.add(tuple);
                }
            }
        }
        else if (CsvProviderRegistry.current.isEnabled(ConnectionProperty.SupportsMultipleCatalogs))
        {
            String[] catalogs = props.getCatalogs();

            // A null or empty catalog list yields no pairs here, so listings that loop over pairs
            // return no local objects.
            if (catalogs != null && catalogs.length > 0)
            {
                for (String cat: catalogs)
                    if (catalogName == null || StringUtil.matchesPattern(catalogName, cat))
                        tuples.add(new ParameterSet(cat, schema, null));
            }
        }
        else if (CsvProviderRegistry.current.isEnabled(ConnectionProperty.SupportsMultipleSchemas))
        {
            ParameterSet[] schemas = props.getSchemas(catalog);

            for (int j = 0; schemas != null && j < schemas.length; j++)
            {
                ParameterSet tuple = schemas[j];

                if (tuple.getCatalog() == null)
                    tuple = new ParameterSet(catalog, tuple.getSchema(), tuple.getDescription());

                if (schemaName == null || StringUtil.matchesPattern(schemaName, tuple.getSchema()))
                    tuples.add(tuple);
            }
        }
        else
            tuples.add(new ParameterSet(catalog, schema, null));

        return tuples.toArray(new ParameterSet[tuples.size()]);
    }

    private List<ConnectionSettings4> loadEmbeddedInfo(String specificPath) throws Exception
    {
        Hashtable params = new Hashtable();
        CsvSystemScripts vds = getDialect();
        List<ConnectionSettings4> schemaList = new ArrayList<ConnectionSettings4>();

        List<ConnectionSettings4> items;
        String[] scripts = vds.getScriptNames();

        params.put("@info", "1");

        boolean bSpecificPath = !StringUtil.isEmpty(specificPath);

        for (String script: scripts)
        {
            String scriptName = stripExtension(script);

            if (bSpecificPath)
                if (!scriptName.toLowerCase().equals(specificPath.toLowerCase()))
                    continue;

            items = runCommand(null, null, 0, script, params, 1, CallType.CALL_INFO);

            // A script that returns no info item makes the whole listing fail.
            if (items.size() <= 0)
                throw ErrorFactory2.create("ConnectionException",
                        "Unable to get the info item.", new Object[0]);

            ConnectionSettings4 cs= items.get(0);

            // Remove the spaces from the name.
            String name = cs.getValue("info:name").replace(" ", "");

            if (script.endsWith(".RSD"))
                // it is a rsd file.
                name += ".RSD";
            else
                name += ".RSB";

            cs.setValue("embeddedname", name);
            schemaList.add(cs);

            if (bSpecificPath)
                break;
        }

        return schemaList;
    }

    /**
     * Builds the list of tables, views or stored procedures from files and then embedded scripts.
     * Tables and views come only from .rsd scripts whose methods classify to the requested type;
     * procedures come from every non-.rsd script. File names are recorded upper-cased and block
     * embedded scripts of the same name, so a file takes precedence over a built-in script.
     */
    private List<ConnectionSettings4> listTables(SchemaObjectType st_table, String specificPath) throws Exception
    {
        // False only for stored procedures, which switches selection from .rsd to non-.rsd
        // scripts.
        boolean bWanted = (st_table != SchemaObjectType.ST_STORED_PROCEDURE);

        List<String> filenames = new ArrayList<String>();
        List<ConnectionSettings4> fileTables = new ArrayList<ConnectionSettings4>();

        ConnectionSettings4 info;
        List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();

        // Files are scanned only when a default directory is set, although findSchemaFiles may
        // then read the connection directory instead.
        if (!StringUtil.isEmpty(props.getDefaultDirectory()))
            list = findSchemaFiles();

        boolean bSpecificPath = !StringUtil.isEmpty(specificPath);
        boolean found = false;

        for (int i = 0; i < list.size(); i++)
        {
            info = list.get(i);

            // A specific path matches a file's name without extension, ignoring case.
            String rsdName = stripExtension(info.getValue("rsb:filename"));

            if (bSpecificPath)
                if (!rsdName.toLowerCase().equals(specificPath.toLowerCase()))
                    continue;

            if (rsdName != null && props.isUpperCaseNames())
                rsdName = rsdName.toUpperCase();

            boolean bRSDfile = isRsdFile(info.getValue("rsb:filename"));

            if (bWanted && bRSDfile)
            {
                // Every .rsd file is classified when tables or views are wanted, so a file with
                // invalid methods makes the listing throw even if its type is not the one
                // requested.
                SchemaObjectType rsdType = parseMethods(info.getValue("rsb:methods"));

                ConnectionSettings4 cs = ContextFactory.newContext();

                if (st_table == rsdType)
                {
                    // Names are recorded upper-cased whatever the naming setting, since they serve
                    // only the comparison with embedded names.
                    filenames.add(rsdName.toUpperCase());

                    cs.setValue("TableName", rsdName);

                    cs.setValue("Properties", info.getValue("rsb:properties"));
                    cs.setValue("Description", info.getValue("rsb:description"));

                    for (String key: info.getMatchingNames("other:*"))
                        cs.setValue(key, info.getValue(key));

                    fileTables.add(cs);
                }
            }
            else if (!bWanted && !bRSDfile)
            {
                ConnectionSettings4 cs = ContextFactory.newContext();

                filenames.add(rsdName.toUpperCase());

                cs.setValue("TableName", rsdName);
                cs.setValue("Properties", info.getValue("rsb:properties"));
                cs.setValue("Description", info.getValue("rsb:description"));

                for (String key: info.getMatchingNames("other:*"))
                    cs.setValue(key, info.getValue(key));

                fileTables.add(cs);
            }

            // A matching file ends the search and sets found even when its type was not wanted,
            // which skips the embedded scripts entirely.
            if (bSpecificPath)
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            // Now search in the embedded scripts.
            boolean bExcludeEmbeddedSchemas = props.getBooleanProperty(
                "ExcludeEmbeddedSchemas", false);

            // ExcludeEmbeddedSchemas turns off the built-in scripts altogether.
            if (!bExcludeEmbeddedSchemas)
            {
                List<ConnectionSettings4> embedList = loadEmbeddedInfo(specificPath);

                for (int i = 0; i < embedList.size(); i++)
                {
                    String embeddedName = embedList.get(i).getValue("embeddedname");

                    String rsdName = stripExtension(embeddedName);

                    if (rsdName != null && props.isUpperCaseNames())
                        rsdName = rsdName.toUpperCase();

                    // Compares the embedded entry's info:name-based name, upper-cased and without
                    // extension, with the file names recorded above; names starting with SYS_ are
                    // skipped, as sys_ files are in findSchemaFiles.
                    if (!filenames.contains(stripExtension(embeddedName.toUpperCase())) &&
                        !embeddedName.toUpperCase().startsWith("SYS_"))
                    {
                        boolean rsdFile = embeddedName.endsWith(".RSD");

                        if (bWanted && rsdFile)
                        {
                            ConnectionSettings4 cs = ContextFactory.newContext();

                            SchemaObjectType rsdType = parseMethods(embedList.get(i).getValue("info:methods"));

                            if (st_table == rsdType)
                            {
                                filenames.add(stripExtension(embeddedName).toUpperCase());

                                // Embedded entries carry only TableName and Properties; no
                                // Description or other: options are copied.
                                cs.setValue("TableName", rsdName);
                                cs.setValue("Properties", embedList.get(i).getValue("info:properties"));

                                fileTables.add(cs);
                            }
                        }
                        else if (!bWanted && !rsdFile)
                        {
                            ConnectionSettings4 cs = ContextFactory.newContext();

                            filenames.add(stripExtension(embeddedName).toUpperCase());

                            cs.setValue("TableName", rsdName);
                            cs.setValue("Properties", embedList.get(i).getValue("info:properties"));

                            fileTables.add(cs);
                        }
                    }
                }
            }
        }

        return fileTables;
    }
}
