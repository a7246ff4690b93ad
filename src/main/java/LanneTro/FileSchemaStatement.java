/*
 * Lists tables, views, procedures, columns and parameters from .rsd and .rsb scripts found in the
 * schema folder, a jar or the script provider, and hands everything it cannot answer locally to
 * the wrapped statement. Listing runs from getDefaults, which scans files and reads each script's
 * info, through listTables, which filters by object kind and adds embedded provider scripts, to
 * listObjects and getProcedures, which cross each script with the catalog and schema pairs from
 * listCatalogsAndSchemas and then append wrapped results. executeStatement runs the .rsd or .rsb
 * script named after the statement's target through the base class, or falls back to the wrapped
 * statement. Transaction and lifecycle calls forward to wrapped when it is set and otherwise do
 * nothing.
 */
package LanneTro;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Enumerates script metadata from the filesystem and delegates to the wrapped schema statement.
 */
public class FileSchemaStatement extends AbstractStatement3
{
	public FileSchemaStatement(Connection3 connection)
	{
		super(connection);
	}

	@Override
	public boolean getAutoCommit() throws Exception
	{
		// With no wrapped statement there is nothing to delegate to, so auto-commit is reported as
		// on.
		if (wrapped != null)
			return wrapped.isAutoCommit();

		return true;
	}

	@Override
	public void setAutoCommit(boolean advanced) throws Exception
	{
		// Without a wrapped statement the value is dropped, and getAutoCommit keeps returning
		// true.
		if (wrapped != null)
			wrapped.setAutoCommit(advanced);
	}

	@Override
	public void beginTransaction() throws Exception
	{
		if (wrapped != null)
			wrapped.beginTransaction();
	}

	@Override
	public void commit() throws Exception
	{
		// Maps onto commitTransaction of the wrapped statement; a no-op when none is set.
		if (wrapped != null)
			wrapped.commitTransaction();
	}

	@Override
	public void rollback() throws Exception
	{
		if (wrapped != null)
			wrapped.rollbackTransaction();
	}

	@Override
	public int getTransactionIsolation() throws Exception
	{
		if (wrapped != null)
			return wrapped.getTransactionIsolation();

		// -1 is returned when there is no wrapped statement to ask.
		return -1;
	}

	@Override
	public void setTransactionIsolation(int timeout) throws Exception
	{
		// The parameter named timeout is the isolation level and is passed through unchanged.
		if (wrapped != null)
			wrapped.setTransactionIsolation(timeout);
	}

	/**
	 * The body is empty: cancel is not forwarded to the wrapped statement.
	 */
	@Override
	public void cancel() throws Exception
	{
	}

	@Override
	public void open() throws Exception
	{
		if (wrapped != null)
			wrapped.open();
	}

	@Override
	public void close() throws Exception
	{
		if (wrapped != null)
			wrapped.close();
	}

	@Override
	public String[] getCatalogs() throws Exception
	{
		// Unlike the table and column lookups, which fall back to empty arrays, catalogs cannot be
		// listed without a wrapped statement and an error naming "Catalog" is thrown.
		if (wrapped != null)
			return wrapped.getCatalogs();
		else
			throw Messages2.newException("ConnectionException", "Invalid object name '{0}'.", new Object[] { "Catalog" });
	}

	@Override
	public TableInfo[] getSchemas(String catalog) throws Exception
	{
		if (wrapped != null)
			return wrapped.getSchemas(catalog);
		else
			throw Messages2.newException("ConnectionException", "Invalid object name '{0}'.", new Object[] { "Schema" });
	}

	@Override
	public TableInfo3[] getTables(String catalog, String schema, String tablePattern) throws Exception
	{
		// Table listing registers script-defined views first, so wrapped tables sharing a view's
		// key are left out.
		return listObjects(catalog, schema, tablePattern, SchemaObjectKind.ST_TABLE);
	}

	@Override
	public TableInfo3[] getViews(String catalog, String schema, String tablePattern) throws Exception
	{
		return listObjects(catalog, schema, tablePattern, SchemaObjectKind.ST_VIEW);
	}

	/**
	 * Columns come from the table's script info when SchemaMetadata resolves the source as
	 * FROM_SCRIPTINFO; any other source goes to the wrapped statement, or yields an empty array
	 * without one.
	 */
	@Override
	public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception
	{
		boolean lockedForSchema = false;
		String generateSchemaOpt = connection.getProperty("GenerateSchemaFiles");
		boolean ignoreGenerateSchemaFiles = connection.getBooleanProperty("_ignore_generateschemafiles", false);
		// An empty GenerateSchemaFiles value, or the _ignore_generateschemafiles flag, counts as
		// "Never", which means no lock is taken.
		if (StringUtil.isNullOrEmpty(generateSchemaOpt) || ignoreGenerateSchemaFiles)
			generateSchemaOpt = "Never";

		// Any value other than "Never" holds the shared generateSchemaTask lock while the script
		// info is resolved and read, so this read does not overlap other holders of that lock.
		lockedForSchema = !StringUtil.isEqual("Never", generateSchemaOpt);
		if (lockedForSchema)
			generateSchemaTask.lock();

		try
		{
			SourceType ft = SchemaMetadata.resolveColumnSource(connection.getSchemaFolder(), getProvider(), table);
			if (ft == SourceType.FROM_SCRIPTINFO)
				return buildColumns(table, fetchTableInfo(table, true));
		}
		finally
		{
			// Released in finally, so a failure inside fetchTableInfo or buildColumns cannot leave
			// the lock held.
			if (lockedForSchema)
				generateSchemaTask.unlock();
		}

		// Reached only when the source is not script info; the lock has already been released by
		// then.
		if (wrapped != null)
			return wrapped.getColumns(catalog, schema, table);
		else
			return new ColumnInfo2[0];
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
	{
		if (wrapped != null)
			return wrapped.getIndexes(catalog, schema, table);
		else
			return new IndexInfo[0];
	}

	/**
	 * Each local procedure script is paired with every catalog and schema pair; a script's
	 * BaseCatalogName and BaseSchemaName win over the pair's values when set. procedurePattern is
	 * passed only to the wrapped statement.
	 */
	@Override
	public ProcedureInfo[] getProcedures(String catalog, String schema, String procedurePattern) throws Exception
	{
		List v = new ArrayList();
		String objectName;
		String objectCatalog;
		String objectSchema;

		// Procedure scripts are those listTables returns for ST_STORED_PROCEDURE, that is non-.rsd
		// files on disk and non-.RSD embedded scripts.
		List tempList = listTables(SchemaObjectKind.ST_STORED_PROCEDURE, null);
		TableInfo[] schemaStorage = listCatalogsAndSchemas(catalog, schema);
		for (TableInfo schemaName : schemaStorage)
		{
			String catalogName = schemaName.getCatalog();
			String schemaPattern = schemaName.getSchema();

			for (SettingsStore2 rowList : ((List<SettingsStore2>) tempList))
			{
				objectCatalog = rowList.get("BaseCatalogName");
				if (StringUtil.isNullOrEmpty(objectCatalog))
					objectCatalog = catalogName;

				// objectName carries the schema name here and objectSchema the procedure name.
				objectName = rowList.get("BaseSchemaName");
				if (StringUtil.isNullOrEmpty(objectName))
					objectName = schemaPattern;

				objectSchema = rowList.get("TableName");
				String remarks = rowList.get("Description");

				Hashtable actualType = new Hashtable();
				String properties = rowList.get("Properties");
				actualType.put("Properties", properties);

				boolean sMatch = true;
				boolean nMatch = true;

				// A null on either side counts as a match, and the test is case-insensitive
				// equality, not a pattern: catalog "Main" matches an object catalog of "MAIN".
				if (catalog != null && objectCatalog != null && !catalog.equalsIgnoreCase(objectCatalog))
					sMatch = false;

				if (schema != null && objectName != null && !schema.equalsIgnoreCase(objectName))
					nMatch = false;

				if (sMatch && nMatch)
					v.add(new ProcedureInfo(objectCatalog, objectName, objectSchema, "PROCEDURE", remarks, actualType));
			}
		}

		// Wrapped procedures are appended as they come, with no check against the local ones.
		if (wrapped != null)
		{
			ProcedureInfo[] procs = wrapped.getProcedures(catalog, schema, procedurePattern);
			if (procs != null)
			{
				for (ProcedureInfo proc : procs)
					v.add(proc);
			}
		}

		return (ProcedureInfo[]) v.toArray(new ProcedureInfo[v.size()]);
	}

	@Override
	public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception
	{
		// Script names are upper-cased so that the membership test below ignores case; for example
		// "GetOrders" and "GETORDERS" are the same procedure.
		List tempList = listTables(SchemaObjectKind.ST_STORED_PROCEDURE, null);

		// Build list of valid SP names specified in all configured locations
		List availableSpNamesList = new ArrayList();
		for (SettingsStore2 row : ((List<SettingsStore2>) tempList))
		{
			String spName = row.get("TableName");
			if (!StringUtil.isNullOrEmpty(spName))
				availableSpNamesList.add(spName.toUpperCase());
		}

		List result1 = null;
		try
		{
			// Known local scripts are read with fetchTableInfo; any other name goes through
			// fetchInfo. A failure of either gives an empty list, so the wrapped statement gets a
			// chance below.
			if (availableSpNamesList.contains(procedure.toUpperCase()))
				result1 = fetchTableInfo(procedure, false);
			else
				result1 = fetchInfo(procedure);
		}
		catch (Exception ex)
		{
			result1 = new ArrayList();
		}

		List vector = new ArrayList();

		SettingsStore2 res;

		String tableName = procedure;
		int colNo = 0;
		for (SettingsStore2 result : (List<SettingsStore2>) result1)
		{
			res = result;
			String metaData = res.get("info:type");
			// The summary row supplies the procedure name reported for the parameters (info:title)
			// and is not itself a parameter.
			if (metaData != null && metaData.equalsIgnoreCase("summary"))
			{
				tableName = res.get("info:title");
				continue;
			}

			String name = res.get("info:name");
			String typeName = res.get("info:datatype");
			String description = res.get("info:description");

			// Ignore reserved parameters...
			if (name.equals("*"))
				continue;

			// Strip the trailing # marker
			if (name.endsWith("#"))
				name = name.substring(0, name.length() - 1);

			// Parameters without a column size get "2000".
			String colSize = res.get("info:columnsize");
			if (colSize == null || colSize.length() <= 0)
				colSize = "2000";

			if (metaData == null)
				metaData = null;
			else
				metaData = metaData.toUpperCase();

			String paramType = "";
			// metaData holds info:type; only "input" becomes IN, and every other type, including a
			// missing one, becomes OUT.
			if ("input".equalsIgnoreCase(metaData))
				paramType = "IN";
			else
				paramType = "OUT";

			Hashtable tbl = new Hashtable();
			// Every other:* key of the row travels with the parameter in its extra properties.
			String[] others = res.getKeys("other:*");
			for (int i = 0; i < others.length; i++)
				tbl.put(others[i], res.get(others[i]));

			// Make sure that we have a catalog and schema...
			if (StringUtil.isNullOrEmpty(catalog) || !ClassCache.current.getBoolean(ConfigKey.SupportsMultipleCatalogs, false))
				catalog = connection.getCatalog();

			if (StringUtil.isNullOrEmpty(schema) || !ClassCache.current.getBoolean(ConfigKey.SupportsMultipleSchemas, false))
				schema = connection.getSchema();

			// colNo counts only parameters actually emitted: for rows summary, "*", "id", "name#",
			// "id" gets 0 and "name" gets 1.
			ProcedureParamInfo param = SchemaMetadata.createProcedureParameter(catalog, schema, tableName, name, paramType, typeName, colSize, null, description, colNo++, tbl);
			vector.add(param);
		}

		// Local parameters win; the wrapped statement is asked only when the script produced none.
		if (vector.size() > 0)
			return (ProcedureParamInfo[]) vector.toArray(new ProcedureParamInfo[vector.size()]);

		if (wrapped != null)
			return wrapped.getProcedureParameters(catalog, schema, procedure);
		else
			return new ProcedureParamInfo[0];
	}

	@Override
	public QueryResult executeStatement(CallContext context, ParameterList params, int errorsMode) throws Exception
	{
		SqlStatement query = context.getStatement();

		// Writes aimed at a view script declared GET-only are rejected before anything runs.
		ensureUpdatable(query);

		// Parameter values are resolved only for real executions; schema-only calls skip it.
		if (!DataTypeUtil.isSchemaOnly(errorsMode))
			TypeResolver.resolveParameters(query, params, ClassCache.current.getString(ConfigKey.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));

		int queryIndex = context.getIndex();
		String sourceName = getTypeName(query, queryIndex);
		if (NameUtil.isQualifiedName(sourceName))
			sourceName = SchemaMetadata.stripTableSuffix(sourceName);

		// The first statement of a non-procedure query uses the table script (.rsd); anything else
		// uses the procedure script (.rsb). For example a query on Orders at index 1 looks for
		// Orders.rsd in the schema folder, while a procedure call to GetOrders looks for
		// GetOrders.rsb.
		boolean calledFromGetSchema = queryIndex == 1 && !query.isProcedureCall().booleanValue();
		String idOfFileToExecute = sourceName + "." + (calledFromGetSchema ? "rsd" : "rsb");
		String pathToFileToExecute = StringUtil.combinePath(connection.getSchemaFolder(), idOfFileToExecute);
		boolean FileExists = StringUtil.fileExists(pathToFileToExecute);
		// The file on disk is checked first, and the provider is asked only when it is absent.
		boolean RSDExists = FileExists ? true : getProvider().hasScript(idOfFileToExecute);

		if (RSDExists)
		{
			boolean onlyWrapped = true;
			// Only a table script present on disk is inspected; provider scripts and .rsb files
			// are run straight away.
			if (calledFromGetSchema && FileExists)
			{
				// Any failure while reading the script is swallowed, leaving onlyWrapped as it
				// was, so with a read error the script still runs below.
				try
				{
					SettingsStore2 sourceInfo = readSourceInfo(pathToFileToExecute);
					if (sourceInfo != null)
					{
						String methods = sourceInfo.get("rsb:methods");
						// onlyWrapped stays true, and the script is executed, when the script info
						// declares methods.
						onlyWrapped = StringUtil.isNullOrEmpty(methods) == false;
					}

					// A script declaring no methods is not run: its set:* values become context
					// attributes and execution falls through to the wrapped statement.
					if (!onlyWrapped)
					{
						Hashtable hash = new Hashtable();
						String[] fields = sourceInfo.getKeys("set:*");
						for (String field : fields)
						{
							String fieldName = field;
							// The prefix up to the first colon is removed, so "set:format" is
							// stored as "format".
							int pos = field.indexOf(":");
							if (pos != -1)
								fieldName = field.substring(pos + 1);

							int len = sourceInfo.getCount(field);
							Object value;
							// Multi-valued entries are stored as a String array, single ones as a
							// plain String.
							if (len > 1)
							{
								String[] array = new String[len];
								for (int i = 0; i < len; i++)
									array[i] = sourceInfo.getAt(field, i);

								value = array;
							}
							else
								value = sourceInfo.get(field);

							hash.put(fieldName, value);
						}

						context.setAttributes(hash);
					}
				}
				catch (Exception e)
				{
				}
			}

			if (onlyWrapped)
			{
				ParamTableBuilder pb = new ParamTableBuilder(this.connection);
				Hashtable paramVector = pb.buildParameters(query, queryIndex, params);

				// The schema-folder path is passed even when only the provider holds the script.
				return super.executeQuery(context, params, errorsMode, pathToFileToExecute, paramVector);
			}
		}

		// Look on the wrapped connection
		if (wrapped != null)
			return wrapped.executeStatement(context, params, errorsMode);
		else
			return null;
	}

	@Override
	public QueryResult executeBatch(PreparedHandle handle, ParameterList params, int batchLength) throws Exception { return executeStatement(handle, params, batchLength); }

	@Override
	public QueryResult execute(CallContext context, ParameterList params, int errorsMode) throws Exception { return executeStatement(context, params, errorsMode); }

	@Override
	public QueryResult execute(CallContext context) throws Exception
	{
		// Unlike the three-argument overload, this one never consults local scripts.
		return wrapped != null ? wrapped.execute(context) : null;
	}

	@Override
	public QueryResult prepare(CallContext context) throws Exception
	{
		return wrapped != null ? wrapped.prepare(context) : null;
	}

	@Override
	public void clearWarnings() throws Exception
	{
		if (wrapped != null)
			wrapped.clearWarnings();
	}

	@Override
	public void flush() throws Exception
	{
		if (wrapped != null)
			wrapped.flush();
	}

	@Override
	public void reset() throws Exception
	{
		if (wrapped != null)
			wrapped.reset();
	}

	@Override
	public void refresh() throws Exception
	{
		if (wrapped != null)
			wrapped.refresh();
	}

	@Override
	public void release() throws Exception
	{
		if (wrapped != null)
			wrapped.release();
	}

	/**
	 * Only insert, upsert, update and delete are checked. The target's .rsd info is read, and a
	 * methods value equal to "get" in any case throws. "GET" is rejected, "GET,POST" is allowed,
	 * and any failure during the lookup leaves methods empty, so the statement proceeds.
	 */
	private void ensureUpdatable(SqlStatement query) throws Exception
	{
		if (query.getInsert() != null || query.getUpsert() != null || query.getUpdate() != null || query.getDelete() != null)
		{
			// See if this is a view...
			String methods = "";
			String jsonPath;
			try
			{
				jsonPath = query.getParsed().getTableName();
				String path = jsonPath + "." + "rsd";

				String location = StringUtil.combinePath(connection.getSchemaFolder(), path);
				boolean fileExists = StringUtil.fileExists(location);

				boolean rsdInStore = fileExists ? true : getProvider().hasScript(path);

				if (fileExists || rsdInStore)
				{
					List result = fetchTableInfo(path, true);
					// Only the first info row is consulted for the methods list.
					SettingsStore2 res = (SettingsStore2) result.get(0);

					methods = res.get("info:methods");
				}
			}
			catch (Exception e)
			{
			}

			if (methods != null && methods.length() > 0 && "get".equals(methods.toLowerCase()))
				throw Messages2.newException("ExecutionException", "Views cannot be updated.", new Object[0]);
		}
	}

	/**
	 * Turns script info rows into column descriptors: summary rows are skipped, output and data
	 * rows become ordinary columns, input rows become pseudo columns, and any other type is
	 * dropped.
	 */
	private ColumnInfo2[] buildColumns(String table, List<SettingsStore2> result) throws FunctionException
	{

		List buildColumns = new ArrayList();
		SettingsStore2 res;
		int col = 0;
		boolean normalizedSchemas = connection.getBooleanProperty("Normalizeschema", false);

		for (int i = 0; i < result.size(); i++)
		{
			String listType = "false";
			res = result.get(i);
			boolean isPseudo = false;
			// Each row is expected to carry info:type, since it is upper-cased before any check.
			String infoType = res.get("info:type").toUpperCase();
			if (infoType.equals("SUMMARY"))
				continue;
			if (infoType.equals("OUTPUT") || infoType.equals("DATA"))
			{
			}
			else if (infoType.equals("INPUT"))
				isPseudo = true;
			else
				continue;

			String name = res.get("info:name");
			// The rows@next entry is never exposed as a column.
			if (name.equalsIgnoreCase("rows@next"))
				continue;

			// A trailing # marks a list column
			if (name.endsWith("#"))
			{
				name = name.substring(0, name.length() - 1);
				listType = "true";
			}

			String dataType = res.get("info:datatype");
			// A missing data type defaults to string before applyIgnoreTypes is applied.
			if (dataType == null || dataType.equals(""))
				dataType = "string";

			dataType = applyIgnoreTypes(dataType);
			boolean isIndex = StringUtil.toBoolean(res.get("info:iskey"), false);
			boolean isDerived = StringUtil.toBoolean(res.get("info:isreadonly"), false);
			String isNullable = res.get("info:isnullable");
			String description = res.get("info:description");
			if (description == null || description.length() <= 0)
				description = name;

			String properties = res.get("info:properties");
			// Scale is adjusted against the column size after applyMaxPrecision, so the order of
			// these two steps matters.
			String colSize = applyMaxPrecision(res.get("info:columnsize"), dataType);
			String scale = res.get("info:scale");
			scale = adjustScale(colSize, scale, dataType);

			// If we are only supposed to include normalized columns and this isn't a normalized column skip it.
			if (normalizedSchemas)
			{
				String bo = res.get("info:normalized");
				// A column is dropped only when info:normalized is present and parses as false; a
				// missing value counts as normalized.
				if (!StringUtil.isNullOrEmpty(bo) && !StringUtil.toBoolean(bo, true))
					continue;
			}

			// Is this an uppercase driver
			if (connection.isUppercase())
				name = name.toUpperCase();

			Hashtable hash = new Hashtable();
			hash.put("islist", listType);
			hash.put("info:type", infoType);

			if (isPseudo)
				hash.put("IsPseudoColumn", "true");

			String other = res.get("info:other");
			if (other != null)
				hash.put("other", other);

			String alias = res.get("info:alias");
			if (alias != null)
				hash.put("alias", alias);

			String required = res.get("info:required");
			if (required != null)
				hash.put("required", required);

			// Every info:* key is copied, with multiple values joined by commas ("a" and "b" give
			// "a,b"). This includes info:type, which replaces the upper-cased value stored above
			// with the row's own text.
			String[] infos = res.getKeys("info:*");
			for (int i1 = 0; i1 < infos.length; i1++)
			{
				String value;
				int l = res.getCount(infos[i1]);
				if (l > 1)
				{
					StringBuilder sb = new StringBuilder();
					for (int i2 = 0; i2 < l; i2++)
					{
						if (sb.length() > 0)
							sb.append(",");
						sb.append(res.getAt(infos[i1], i2));
					}

					value = sb.toString();
				}
				else
					value = res.get(infos[i1]);

				hash.put(infos[i1], value);
			}

			String[] others = res.getKeys("other:*");
			for (int i1 = 0; i1 < others.length; i1++)
				hash.put(others[i1], res.get(others[i1]));

			String bins = res.get("info:references");

			// col advances only for columns actually added, so skipped rows leave no gaps in the
			// ordinal.
			ColumnInfo2 cd = SchemaMetadata.createColumnDescriptor(connection.getCatalog(), connection.getSchema(), table, name, colSize, col++, dataType, isIndex, isDerived, isNullable, description, properties, scale, false, null, false, false, bins,
					hash);

			buildColumns.add(cd);
		}

		return (ColumnInfo2[]) buildColumns.toArray(new ColumnInfo2[buildColumns.size()]);
	}

	/**
	 * fromCache is a one-element out parameter. When <name>.rsd is neither on disk nor in the
	 * provider and an extension was requested, it is set to true and sys_data.rsd is used if a
	 * data table exists. Otherwise it is set to false and resolveFileName decides.
	 */
	private String resolveSourcePath(String name, boolean addExtension, Boolean[] fromCache) throws Exception
	{
		String fileName = name + "." + "rsd";
		boolean fileExists = StringUtil.fileExists(StringUtil.combinePath(connection.getSchemaFolder(), fileName));
		if (!(fileExists ? true : getProvider().hasScript(fileName)))
		{
			if (addExtension && SchemaMetadata.hasDataTable(connection.getSchemaFolder(), getProvider()))
			{
				fromCache[0] = true;
				return StringUtil.combinePath(connection.getSchemaFolder(), "sys_data.rsd");
			}
		}

		fromCache[0] = false;
		return resolveFileName(name, addExtension);
	}

	private FileExecution openSource(String fullPath) throws FunctionException
	{
		// Jar paths are read as text and parsed without reload support; other paths are parsed
		// from disk.
		if (StringUtil.isJarPath(fullPath))
		{
			String scriptText = StringUtil.readJarEntry(fullPath);
			FileExecution fe = new FileExecution(null);
			fe.reloadable = false;
			fe.parse(null, fullPath, scriptText, null, null);
			return fe;
		}

		FileExecution fe1 = new FileExecution(fullPath);
		fe1.parseFile();
		return fe1;
	}

	/**
	 * Collects the script's declared methods, properties, description and other:* values. It then
	 * walks the script's tasks for cipher elements whose attr and value attributes give set:<attr>
	 * = <value>, for example attr="format" value="json" giving set:format.
	 */
	private SettingsStore2 readSourceInfo(String cachePath) throws FunctionException
	{
		SettingsStore2 record = RecordFactory.create();
		FileExecution fex = openSource(cachePath);
		OperationInfo oi = fex.script.getInfo();
		if (oi != null)
		{
			record.addProperty("rsb:methods", oi.methods);
			record.addProperty("rsb:properties", oi.properties);
			record.addProperty("rsb:description", oi.description);
			if (oi.otherProperties != null && oi.otherProperties.size() > 0)
			{
				Enumeration keys = oi.otherProperties.keys();
				while (keys.hasMoreElements())
				{
					String key = (String) keys.nextElement();
					record.addProperty("other:" + key, (String) oi.otherProperties.get(key));
				}
			}
		}

		if (fex.root != null)
		{
			for (int i = 0; i < fex.root.getChildCount(); i++)
			{
				XmlNode2 taskNode = fex.root.getChild(i);
				if (taskNode == null)
					continue;
				if (taskNode.userData instanceof ScriptElement)
				{
					for (int j = 0; j < taskNode.getChildCount(); j++)
					{
						XmlNode2 item = taskNode.getChild(j);
						if (item == null)
							continue;
						if (item.userData instanceof BaseCipherElement)
						{
							String findData = null;
							String setData = null;
							for (Object attObj : item.extras)
							{
								if (attObj instanceof NamedAttribute)
								{
									NamedAttribute att = (NamedAttribute) attObj;
									// When an element repeats an attribute, the last occurrence
									// wins.
									if (StringUtil.matchesName("attr", att.getName()))
										findData = att.getValue();
									else
									{
										if (StringUtil.matchesName("value", att.getName()))
											setData = att.getValue();
									}
								}
							}

							// Pairs with an empty key or no value are skipped.
							if (!StringUtil.isNullOrEmpty(findData) && setData != null)
								record.addProperty("set:" + findData, setData);
						}
					}
				}
			}
		}

		return record;
	}

	/**
	 * Scans the schema folder, or the location when no schema path is set, for .rsb and .rsd
	 * files. Names starting with sys_ are excluded, and matching ignores case. An empty folder
	 * setting gives an empty list.
	 */
	private List<SettingsStore2> getDefaults() throws Exception
	{
		boolean isJarFolder = false;
		String searchFolder = "";

		String locationPath = connection.getSchemaPath();
		if (!StringUtil.isNullOrEmpty(locationPath))
			searchFolder = StringUtil.resolvePath(connection.getSchemaFolder());
		else
			searchFolder = StringUtil.resolvePath(connection.getLocation());

		List records = new ArrayList();

		if (searchFolder == null || searchFolder.equals(""))
			return records;

		isJarFolder = StringUtil.isJarPath(searchFolder);

		if (isJarFolder)
		{
			for (String file : StringUtil.listJarEntries(searchFolder))
			{
				String ext = file.toLowerCase();
				if ((ext.endsWith(".rsb") || ext.endsWith(".rsd")) && !ext.startsWith("sys_"))
				{
					SettingsStore2 cr = RecordFactory.create();
					cr.addProperty("rsb:fullpath", "jar://" + file);
					cr.addProperty("rsb:filename", new File(file).getName());
					records.add(cr);
				}
			}
		}
		else
		{
			File dir = new File(searchFolder);
			File[] files = dir.listFiles();
			// listFiles returns null for a path that is not a readable directory, which yields no
			// records.
			for (int i = 0; files != null && i < files.length; i++)
			{
				String name = files[i].getName().toLowerCase();
				if ((name.endsWith(".rsb") || name.endsWith(".rsd")) && !name.startsWith("sys_"))
				{
					SettingsStore2 cr = RecordFactory.create();
					cr.addProperty("rsb:fullpath", files[i].getAbsolutePath());
					cr.addProperty("rsb:filename", files[i].getName());
					records.add(cr);
				}
			}
		}

		for (SettingsStore2 cr : (List<SettingsStore2>) records)
		{
			// Every listed script is parsed, so one unparsable file makes the whole listing fail.
			FileExecution fe = openSource(cr.get("rsb:fullpath"));
			OperationInfo oi = fe.script.getInfo();
			if (oi != null)
			{
				cr.addProperty("rsb:methods", oi.methods);
				cr.addProperty("rsb:properties", oi.properties);
				cr.addProperty("rsb:description", oi.description);
				if (oi.otherProperties != null && oi.otherProperties.size() > 0)
				{
					Enumeration keys = oi.otherProperties.keys();
					while (keys.hasMoreElements())
					{
						String key = (String) keys.nextElement();
						cr.addProperty("other:" + key, (String) oi.otherProperties.get(key));
					}
				}
			}
		}

		return records;
	}

	private String stripExtension(String cachePath)
	{
		String name = cachePath;
		int pos = name.lastIndexOf('.');
		// The cut is at the last dot after the first character: "a.b.rsd" gives "a.b", while
		// ".rsd" is returned unchanged.
		if (pos > 0)
			return name.substring(0, pos);
		return name;
	}

	private TableInfo3[] listObjects(String catalogPattern, String schemaPattern, String tablePattern, SchemaObjectKind objectType) throws Exception
	{
		String objectName;
		String objectCatalog;
		String objectSchema;
		String objectDescription;
		String objectTableType;
		boolean objectIsHidden;
		Hashtable objectOthers;

		List v = new ArrayList();
		TableInfo[] schemaStorage = listCatalogsAndSchemas(catalogPattern, schemaPattern);

		// Keys of the entities already listed, so that wrapped results are not repeated
		Hashtable actualType = new Hashtable();

		// Views are registered first so that the wrapped tables do not repeat them
		if (objectType == SchemaObjectKind.ST_TABLE)
		{
			List tempList = listTables(SchemaObjectKind.ST_VIEW, null);
			for (TableInfo schemaName : schemaStorage)
			{
				String catalogName = schemaName.getCatalog();
				String schemaPattern1 = schemaName.getSchema();
				for (SettingsStore2 rowList : ((List<SettingsStore2>) tempList))
				{
					objectCatalog = rowList.get("BaseCatalogName");
					if (StringUtil.isNullOrEmpty(objectCatalog))
						objectCatalog = catalogName;

					objectSchema = rowList.get("BaseSchemaName");
					if (StringUtil.isNullOrEmpty(objectSchema))
						objectSchema = schemaPattern1;

					objectTableType = rowList.get("TableName");
					TableInfo3 objectDetails = new TableInfo3(objectCatalog, objectSchema, objectTableType, null, null, null, false, null);
					actualType.put(objectKey(objectDetails), objectDetails);
				}
			}
		}

		List tempList = listTables(objectType, null);
		for (TableInfo schemaName : schemaStorage)
		{
			String catalogName = schemaName.getCatalog();
			String schemaPattern2 = schemaName.getSchema();
			for (SettingsStore2 rowList : ((List<SettingsStore2>) tempList))
			{
				objectCatalog = rowList.get("BaseCatalogName");
				if (StringUtil.isNullOrEmpty(objectCatalog))
					objectCatalog = catalogName;

				objectSchema = rowList.get("BaseSchemaName");
				if (StringUtil.isNullOrEmpty(objectSchema))
					objectSchema = schemaPattern2;

				objectTableType = rowList.get("TableName");

				// objectName holds the script's Properties text, not a name.
				objectName = rowList.get("Properties");
				objectDescription = rowList.get("Description");

				String[] others = rowList.getKeys("other:*");
				objectOthers = new Hashtable();
				for (String keyName : others)
					objectOthers.put(keyName, rowList.get(keyName));

				objectIsHidden = StringUtil.toBoolean(rowList.get("IsHidden"), false);

				boolean objectMatch = true;
				boolean schemaMatch = true;
				// Catalog and schema are compared case-insensitively as exact values with null as
				// a wildcard, while the table name goes through the matchesName pattern test;
				// objectMatch carries both the catalog and table outcomes.
				if (catalogPattern != null && objectCatalog != null)
				{
					if (!catalogPattern.equalsIgnoreCase(objectCatalog))
						objectMatch = false;
				}

				if (schemaPattern != null && objectSchema != null)
				{
					if (!schemaPattern.equalsIgnoreCase(objectSchema))
						schemaMatch = false;
				}

				if (tablePattern != null && objectTableType != null && !StringUtil.matchesName(tablePattern, objectTableType))
					objectMatch = false;

				if (objectMatch && schemaMatch)
				{
					String objectTypeName = objectType == SchemaObjectKind.ST_TABLE ? "TABLE" : "VIEW";
					TableInfo3 objectDetails = new TableInfo3(objectCatalog, objectSchema, objectTableType, objectTypeName, objectName, objectDescription, objectIsHidden, objectOthers);
					v.add(objectDetails);
					actualType.put(objectKey(objectDetails), objectDetails);
				}
			}
		}

		if (wrapped != null)
		{
			TableInfo3[] sources = null;
			if (objectType == SchemaObjectKind.ST_VIEW)
				sources = wrapped.getViews(catalogPattern, schemaPattern, tablePattern);
			else
				sources = wrapped.getTables(catalogPattern, schemaPattern, tablePattern);

			if (sources != null)
			{
				for (TableInfo3 source : sources)
				{
					// A wrapped object is added only if no local object or earlier wrapped object
					// has the same key, which also removes repeats inside the wrapped list.
					if (!actualType.containsKey(objectKey(source)))
					{
						v.add(source);
						actualType.put(objectKey(source), source);
					}
				}
			}
		}

		return (TableInfo3[]) v.toArray(new TableInfo3[v.size()]);
	}

	/**
	 * Builds a lower-cased catalog.schema.name key, leaving out empty parts and preferring
	 * InternalTableName over the display name: Main, Sales, Orders give "main.sales.orders".
	 */
	private static String objectKey(TableInfo3 objectDetails)
	{
		StringBuilder key = new StringBuilder();
		if (!StringUtil.isNullOrEmpty(objectDetails.getCatalog()))
			key.append(objectDetails.getCatalog() + ".");
		if (!StringUtil.isNullOrEmpty(objectDetails.getSchema()))
			key.append(objectDetails.getSchema() + ".");

		String objectEntityName = objectDetails.getProperty("InternalTableName");
		if (objectEntityName == null)
			objectEntityName = objectDetails.getName();

		key.append(objectEntityName);
		return key.toString().toLowerCase();
	}

	private static String fileExtension(String filePath)
	{
		if (filePath == null)
			return null;

		// The extension includes the dot ("x.RSD" gives ".RSD"); with no dot the result is "", and
		// a dot in a directory name counts too ("dir.v1/file" gives ".v1/file").
		int pos = filePath.lastIndexOf('.');
		if (pos == -1)
			return "";
		else
			return filePath.substring(pos, filePath.length());
	}

	private static String lowerFileExtension(String pathSpec)
	{
		String fileExtension = fileExtension(pathSpec);
		if (fileExtension == null)
			return fileExtension;
		else
			return fileExtension.toLowerCase();
	}

	private static Boolean isRsdFile(String file)
	{
		// Case-insensitive, so "Orders.RSD" counts as a table script.
		return lowerFileExtension(file).equals(".rsd");
	}

	/**
	 * Decides whether a script is a view or a table from its methods. Empty gives a view; a lone
	 * GET gives a view; a list containing GET plus anything else gives a table ("GET, POST" gives
	 * a table). A lone non-GET method, or a list without GET, throws.
	 */
	private static SchemaObjectKind parseObjectType(String methods) throws FunctionException
	{
		Vector methodsVector = new Vector();
		if (methods == null || methods.isEmpty())
			return SchemaObjectKind.ST_VIEW; // Default val

		if (!methods.contains(","))
		{
			// If only one method is specified, is it GET?
			if (methods.equalsIgnoreCase("GET"))
				return SchemaObjectKind.ST_VIEW;
			else
				throw Messages2.newException("ConnectionException", "Invalid method {0} found in the script.", new Object[] { methods });
		}

		String[] m = StringUtil.split(methods, true, ", ");
		for (String s : m)
			methodsVector.add(s.toUpperCase());

		if (methodsVector.contains("GET"))
		{
			// Any method besides GET makes it a table
			if (methodsVector.size() > 1)
				return SchemaObjectKind.ST_TABLE;
			else
				return SchemaObjectKind.ST_VIEW;
		}
		else
			throw Messages2.newException("ConnectionException", "Invalid method {0} found in the script.", new Object[] { methods });
	}

	/**
	 * Produces the catalog and schema pairs to list against, in one of four ways depending on
	 * which multiple-catalog and multiple-schema features are supported.
	 */
	private TableInfo[] listCatalogsAndSchemas(String minCatalog, String minSchema) throws Exception
	{
		List result = new ArrayList<TableInfo>();
		String catalogStr = connection.getCatalog();
		String schemaStr = connection.getSchema();
		boolean supportsMultipleCatalogs = ClassCache.current.isSupported(ConfigKey.SupportsMultipleCatalogs);
		boolean supportsMultipleSchemas = ClassCache.current.isSupported(ConfigKey.SupportsMultipleSchemas);

		if (supportsMultipleCatalogs && supportsMultipleSchemas)
		{
			String[] catalogs = connection.getCatalogs();
			// A null catalog list still makes one pass, with a null catalog.
			int numCatalogs = catalogs == null ? 1 : catalogs.length;

			for (int i = 0; i < numCatalogs; i++)
			{
				String catalog = null;
				if (catalogs != null)
				{
					catalog = catalogs[i];
					// In this branch only catalogs are filtered by pattern; minSchema is not
					// applied to the schemas.
					if (minCatalog != null && !StringUtil.matchesName(minCatalog, catalog))
						continue;
				}

				TableInfo[] tis = connection.getSchemas(catalog);
				for (int j = 0; tis != null && j < tis.length; j++)
				{
					TableInfo ti = tis[j];
					// Add to the list...
					if (ti.getCatalog() == null)
						ti = new TableInfo(catalog, ti.getSchema(), ti.getDescription());

					result.add(ti);
				}
			}
		}
		else if (supportsMultipleCatalogs)
		{
			String[] catalogs = connection.getCatalogs();
			if (catalogs != null && catalogs.length > 0)
			{
				for (String catalog : catalogs)
				{
					if (minCatalog == null || StringUtil.matchesName(minCatalog, catalog))
					{
						// Catalog-only support pairs each matching catalog with the connection's
						// schema.
						result.add(new TableInfo(catalog, schemaStr, null));
					}
				}
			}
		}
		else if (supportsMultipleSchemas)
		{
			String catalog = catalogStr;
			TableInfo[] tis = connection.getSchemas(catalogStr);
			for (int i = 0; tis != null && i < tis.length; i++)
			{
				TableInfo ti = tis[i];
				if (ti.getCatalog() == null)
					ti = new TableInfo(catalog, ti.getSchema(), ti.getDescription());

				// Schema-only support keeps the connection's catalog and filters schemas by
				// minSchema.
				if (minSchema == null || StringUtil.matchesName(minSchema, ti.getSchema()))
				{
					result.add(ti);
				}
			}
		}
		else
			result.add(new TableInfo(catalogStr, schemaStr, null));

		return (TableInfo[]) result.toArray(new TableInfo[result.size()]);
	}

	private List<SettingsStore2> findEmbeddedInfo(String cachePath) throws Exception
	{
		// Iterate all files looking for resources with infos in them...
		Hashtable ht = new Hashtable();

		ScriptCatalog provider = this.getProvider();
		List results = new ArrayList();
		String[] locations = provider.listNames();
		boolean isSpecific = false;

		ht.put("@info", "1");
		isSpecific = !StringUtil.isNullOrEmpty(cachePath);

		for (String location : locations)
		{
			String base = stripExtension(location);

			if (isSpecific == false || base.toLowerCase().equals(cachePath.toLowerCase()))
			{
				List result = execute(null, null, 0, location, ht, 1, Notifier.CALL_INFO);
				if (result.size() > 0)
				{
					SettingsStore2 res = (SettingsStore2) result.get(0);
					// The embedded name is info:name without spaces plus .RSD or .RSB, judged by
					// an upper-case .RSD ending: "Orders.RSD" with info:name "My Orders" gives
					// "MyOrders.RSD".
					String name = res.get("info:name").replace(" ", "");

					if (location.endsWith(".RSD"))
						name += ".RSD";
					else
						name += ".RSB";

					// Add the name we will use for this script
					res.addProperty("embeddedname", name);
					results.add(res);

					// If we were asking for an explicit resource, then break...
					if (isSpecific)
						break;

				}
				else
				{
					throw Messages2.newException("ConnectionException", "Unable to get the info item.", new Object[0]);
				}
			}
		}

		return results;
	}

	private List<SettingsStore2> listTables(SchemaObjectKind objectType, String cachePath) throws Exception
	{
		// showTables is false only for procedures, which are taken from non-.rsd scripts.
		boolean showTables = objectType != SchemaObjectKind.ST_STORED_PROCEDURE;
		List files = new ArrayList();
		List filesWithSchemas = new ArrayList();
		List defaults = new ArrayList();
		if (!StringUtil.isNullOrEmpty(connection.getLocation()))
			defaults = getDefaults();

		boolean found = false;
		boolean isSpecific = false;

		// cachePath is the table name. If it is empty or null,
		// then the call is to get all the tables; otherwise only the
		// one supplied is returned
		isSpecific = !StringUtil.isNullOrEmpty(cachePath);

		for (int ii = 0; ii < defaults.size(); ii++)
		{
			SettingsStore2 cr = (SettingsStore2) defaults.get(ii);
			// Check if the file being read is for one of the tables
			String name = stripExtension(cr.get("rsb:filename"));
			if (isSpecific == false || name.toLowerCase().equals(cachePath.toLowerCase()))
			{
				if (name != null && connection.isUppercase())
					name = name.toUpperCase();

				boolean isRSDFile = isRsdFile(cr.get("rsb:filename"));
				// Tables and views come from .rsd files whose methods map to the requested kind;
				// files of the other kind are skipped but still count as found.
				if (showTables && isRSDFile)
				{
					SchemaObjectKind methodsInFile = parseObjectType(cr.get("rsb:methods"));
					SettingsStore2 cds = RecordFactory.create();
					if (objectType == methodsInFile)
					{
						// Upper-cased names recorded here stop embedded scripts of the same name
						// from being listed again.
						files.add(name.toUpperCase());
						cds.addProperty("TableName", name);
						cds.addProperty("Properties", cr.get("rsb:properties"));
						cds.addProperty("Description", cr.get("rsb:description"));
						String[] others = cr.getKeys("other:*");
						for (String other : others)
							cds.addProperty(other, cr.get(other));
						filesWithSchemas.add(cds);
					}
				}
				else if (showTables == false && !isRSDFile)
				{
					SettingsStore2 cds = RecordFactory.create();
					files.add(name.toUpperCase());
					cds.addProperty("TableName", name);
					cds.addProperty("Properties", cr.get("rsb:properties"));
					cds.addProperty("Description", cr.get("rsb:description"));
					String[] others = cr.getKeys("other:*");
					for (String other : others)
						cds.addProperty(other, cr.get(other));

					filesWithSchemas.add(cds);
				}

				// For a specific name, the first folder file matching it ends the search, whether
				// or not its kind matched.
				if (isSpecific)
				{
					found = true;
					break;
				}
			}
		}

		// Skip the embedded schema info if the requested file was already found
		if (found == false && connection.getBooleanProperty("ExcludeEmbeddedSchemas", false) == false)
		{
			// Now check the embedded files for any embedding schema information...
			List list = findEmbeddedInfo(cachePath);
			for (int i = 0; i < list.size(); i++)
			{
				String name = ((SettingsStore2) list.get(i)).get("embeddedname");
				String internalName = stripExtension(name);
				if (internalName != null && connection.isUppercase())
					internalName = internalName.toUpperCase();

				// We should return this schema as well - depending on what is requested
				if (!files.contains(stripExtension(name.toUpperCase())) && !name.toUpperCase().startsWith("SYS_"))
				{
					if (showTables && name.endsWith(".RSD"))
					{
						SettingsStore2 cds = RecordFactory.create();
						boolean canAccess = objectType == parseObjectType(((SettingsStore2) list.get(i)).get("info:methods"));
						if (canAccess)
						{
							files.add(stripExtension(name).toUpperCase());
							// Embedded entries carry only TableName and Properties, with no
							// Description or other:* keys.
							cds.addProperty("TableName", internalName);
							cds.addProperty("Properties", ((SettingsStore2) list.get(i)).get("info:properties"));
							filesWithSchemas.add(cds);
						}
					}
					else if (showTables == false && !name.endsWith(".RSD"))
					{
						SettingsStore2 cds = RecordFactory.create();
						files.add(stripExtension(name).toUpperCase());
						cds.addProperty("TableName", internalName);
						cds.addProperty("Properties", ((SettingsStore2) list.get(i)).get("info:properties"));
						filesWithSchemas.add(cds);
					}
				}
			}
		}

		return filesWithSchemas;
	}

}
