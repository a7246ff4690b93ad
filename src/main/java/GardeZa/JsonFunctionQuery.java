/*
 * Runs a parsed SQL query through a provider connection, either as sent or, when it names a table,
 * after rewriting it against cached column metadata so that JSON aggregate functions and plain
 * columns get typed result bindings. refreshColumns must run first. It loads provider settings and
 * opens a default connection when setConnection gave none, and getTableName closes that default
 * again. For table queries, getColumnMetadata fills schemaCache once per instance, and
 * executeWithSchema rewrites the query through function, name-length and schema stages.
 * buildColumns then rebuilds the select list from the result columns into a template that
 * ColumnMapper uses, and postProcess registers a Transaction for the returned cursor on the
 * connection.
 */
package GardeZa;

import java.util.Hashtable;

public class JsonFunctionQuery extends AbstractDataStatement
{
	/**
	 * Function names for which JsonFunctionNameFilter.isSameName answers false, and which
	 * JsonFunctionResolver collects from the select list; both compare them through
	 * StringUtil.sameText.
	 */
	private static final String jsonFunctionNames[] =
			{
			"JSON_EXTRACT",
			"JSON_AVG",
			"JSON_COUNT",
			"JSON_MAX",
			"JSON_MIN",
			"JSON_SUM"
			};
	
	/**
	 * Loads provider settings into queryContext, which applyLimit later reads. A default
	 * connection is opened only when no explicit one was set and none is already open, so repeated
	 * calls reuse the open one.
	 */
	@Override
	protected void refreshColumns() throws Exception
		{
		this.queryContext = this.connection.getProviderSettings();

		if (this.connection3 == null && this.defaultConnection == null)
			{
			this.defaultConnection = this.connection.createProvider(true);
			this.defaultConnection.open();
			}
		}

	/**
	 * An explicit connection set here takes precedence over the default one in getConnection2, and
	 * while it is set refreshColumns opens no default.
	 */
	public void setConnection(ConnectionProperties connectionV)
		{
		this.connection3 = connectionV;
		} // JsonFunctionQuery.setConnection

	/**
	 * Closes and drops the default connection, if any, before delegating; the null assignment lets
	 * the next refreshColumns open a fresh one. An explicit connection from setConnection is left
	 * untouched.
	 */
	@Override
	public void getTableName() throws Exception
		{
		if(this.defaultConnection != null)
			{
			this.defaultConnection.close();
			} // if

		this.defaultConnection = null;
		super.getTableName();
		} // JsonFunctionQuery.getTableName

	/**
	 * Queries that name a table take the rewriting path with schema metadata; all others go to the
	 * provider unchanged.
	 */
	@Override
	protected ResultCursor runQuery() throws Exception
		{
		if(query2.getTable() != null)
			{
			return executeWithSchema();
			}
		return executeSimple();
		} // JsonFunctionQuery.runQuery


	/**
	 * Builds the table-to-columns map once and returns that same map on every later call, even if
	 * it came out empty.
	 */
	@Override
	protected Hashtable<String, ColumnMetaDataList> getColumnMetadata() throws Exception
		{
		String catalogXV;
		String schemaV;
		String tableXV;
		Column columnsV[];
		Hashtable schemaMapV;
		
		if(this.schemaCache == null)
			{
			schemaMapV = new Hashtable();
			// the cache has not yet been created, so populate it
			for(TableRef extentV : QueryUtil.collectSourceTables(query2.getSelect()))
				{
				catalogXV = extentV.getCatalog();
				schemaV = extentV.getSchema();
				tableXV = extentV.getName();

				// A table reference without a catalog or schema falls back to the connection's
				// cachecatalog and cacheschema properties.
				if(catalogXV == null)
					{
					catalogXV = connection.getProperty("cachecatalog");
					} // if

				if(schemaV == null)
					{
					schemaV = connection.getProperty("cacheschema");
					} // if

				columnsV = getConnection2().getColumns(catalogXV, schemaV, tableXV);

				// Tables for which the connection reports no columns are left out. Keys are
				// lower-cased names, so references that differ only in case or schema share one
				// entry, and the later one wins.
				if(columnsV != null && columnsV.length > 0)
					{
					schemaMapV.put(extentV.getName().toLowerCase(), new ColumnMetaDataList(columnsV));
					} // if
				} // for

			this.schemaCache = schemaMapV;
			} // if
		return this.schemaCache;
		}

	/**
	 * Rejects a missing query, or one without a statement, before execution; the second message
	 * names the query's listener.
	 */
	@Override
	protected void setUp() throws Exception
		{
		if(query2 == null)
			{
			throw ErrorFactory2.createException("ExecutionException", "Invalid query [{0}].", new Object[]{"<NULL>"});
			}

		if(query2.getStatement() == null)
			{
			throw ErrorFactory2.createException("ExecutionException", "Invalid query [{0}].", new Object[]{query2.getListener()});
			}
		}

	/**
	 * The base class post-processing runs first. A Transaction wrapping the same cursor is then
	 * stored on the connection, and the cursor itself is returned.
	 */
	@Override
	protected ResultCursor postProcess(ResultCursor source) throws Exception
		{
		TableRef columnsV;
		ResultCursor resultsV;

		resultsV = super.postProcess(source);

		columnsV = getColumnSpec();
		Transaction cursorV = new Transaction(connection, columnsV, query2);
		cursorV.setStatement(resultsV);
		connection.setTransaction(cursorV);
		return resultsV;
		} // JsonFunctionQuery.postProcess

	/**
	 * Sends the original query with the instance's queryOptions, parameters and fetch size,
	 * without any rewriting.
	 */
	private ResultCursor executeSimple() throws Exception
		{
		ResultCursor resultCursorV =
			getConnection2().execute(
				new Query(
					query2,
					queryOptions),
					parameters,
					fetchSize);
		return resultCursorV;
		} // JsonFunctionQuery.executeSimple

	/**
	 * Rewrites the query in stages, runs the result and wraps the cursor in a ColumnMapper; throws
	 * when no source table yielded columns.
	 */
	private ResultCursor executeWithSchema() throws Exception
		{
		ResultCursor resultsV;
		AbstractFieldNode partialColumnsV;
		ParsedStatement rewrittenQueryV;
		Hashtable<String, ColumnMetaDataList> schemaV;
		ConnectionProperties conV;

		// Called for its side effect of filling schemaCache.
		getColumnMetadata();
		schemaV = this.schemaCache;

		if(schemaV != null && schemaV.size() != 0)
			{
			// resolvedQuery keeps the table-resolved form. The later stages clone before changing
			// anything, so buildColumns sees a select list without the function, length or schema
			// rewrites.
			this.resolvedQuery = QueryOptimizer.rewriteQueryWithTables(query2, schemaV, null);
			rewrittenQueryV = this.resolvedQuery;

			rewrittenQueryV = resolveFunctions(rewrittenQueryV, functionFilter);
			// Name limits come from the provider settings loaded in refreshColumns, so that method
			// must have run before.
			rewrittenQueryV = applyLimit(rewrittenQueryV, queryContext.columnNameMaxSize, queryContext.columnNameIncludeVowels);

			String schemasIncludeRegExV = connection.getProperty("cacheschema");

			rewrittenQueryV = applySchema(rewrittenQueryV, schemasIncludeRegExV);

			conV = getConnection2();

			resultsV = conV.execute(
									new Query(
										rewrittenQueryV,
										1),
										parameters,
										fetchSize);

			// The result's column descriptions line up by position with the resolved select list,
			// which buildColumns checks.
			partialColumnsV = buildColumns((SelectQuery)this.resolvedQuery.getBuffer(), resultsV.getRows());

			return new ColumnMapper(resultsV, partialColumnsV, connection);
			} // if

		throw ErrorFactory2.createException("ExecutionException", "Unable to get schema.", new Object[0]);
		} // JsonFunctionQuery.executeWithSchema

	/**
	 * Builds a new select template over the same references, with one item per source field
	 * matched to partialColumnsV by position. It then binds each item: functions through a
	 * MetadataColumnResolver, and all other items to a Column copied from the result metadata.
	 */
	private AbstractFieldNode buildColumns(SelectQuery sourceQueryV, Column partialColumnsV[]) throws Exception
		{
		SelectQuery templateV;
		CloneableList sourceColumnsV;
		CloneableList targetColumnsV;
		Column partialColumnV;
		NamedEntity targetColumnV;
		NamedEntity sourceColumnV;
		MetadataColumnResolver resolverV;
		TableRef extentNameV;
		String schemaV;
		String parentTableNameV;
		String parentCatalogV;
		String parentSchemaV;
		int maxRangeN;
		int rangeN;

		// A count mismatch between result columns and select fields is rejected, since both loops
		// index the two lists in step.
		if(partialColumnsV != null && sourceQueryV != null && sourceQueryV.getFieldList() != null && partialColumnsV.length != sourceQueryV.getFieldList().size())
			{
			throw ErrorFactory2.createException("ExecutionException", "Invalid query [{0}].", new Object[]{query2.getListener()});
			}

		templateV = new SelectQuery(null);
		templateV.setReferences(sourceQueryV.getReferences());
		templateV.setFields(new CloneableList<NamedEntity>());
		sourceColumnsV = sourceQueryV.getFieldList();
		targetColumnsV = templateV.getFieldList();
		maxRangeN = sourceQueryV.getFieldList().size();

		for(rangeN = 0; rangeN < maxRangeN; rangeN++)
			{
			partialColumnV = partialColumnsV[rangeN];
			sourceColumnV = (NamedEntity)sourceColumnsV.get(rangeN);

			// Typed items keep their own names but get a rebuilt table reference, with the
			// resolved table name in both name positions.
			if(sourceColumnV instanceof TypedFunctionItem)
				{
				extentNameV = sourceColumnV.getParent();

				if(extentNameV != null)
					{
					schemaV = sourceQueryV.resolveTableName(extentNameV.getName());
					extentNameV = new TableRef(
										extentNameV.getCatalog(),
										extentNameV.getSchema(),
										schemaV,
										schemaV);
					} // if

				targetColumnV = new TypedFunctionItem(extentNameV, sourceColumnV.getPrimaryName(), sourceColumnV.getAlternateName());
				} // if
			else if(sourceColumnV instanceof NamedSymbolExpression || sourceColumnV instanceof ColumnIdentifier)
				{
				targetColumnV = new TypedFunctionItem(null, partialColumnV.getColumnName(), partialColumnV.getColumnLabel());
				} // else if
			else if(sourceColumnV instanceof IdentityItem)
				{
				targetColumnV = new TypedFunctionItem(partialColumnV.getColumnLabel());
				} // else if
			else if(sourceColumnV instanceof FunctionSymbol)
				{
				// isSameName answers true for any name outside jsonFunctionNames, so such
				// functions become plain items named from the result; a JSON function keeps its
				// own node.
				if(this.functionFilter.isSameName(null, sourceColumnV.getPrimaryName()))
					{
					targetColumnV = new TypedFunctionItem(null, partialColumnV.getColumnName(), partialColumnV.getColumnLabel());
					} // if
				else
					{
					// The source function node itself is reused, so the argument replaced below
					// also changes inside resolvedQuery's select list.
					targetColumnV = sourceColumnV;
					CloneableList parametersV = ((FunctionSymbol)targetColumnV).getArguments();

					// For JSON functions, only the first argument is rebound to its resolved
					// table, and only when it is a TypedFunctionItem.
					if(parametersV.size() > 0 && parametersV.get(0) instanceof TypedFunctionItem)
						{
						parentCatalogV = null;
						parentSchemaV = null;
						parentTableNameV = null;
						TypedFunctionItem parameterV = (TypedFunctionItem)parametersV.get(0);
						extentNameV = parameterV.getParent();

						if(extentNameV != null)
							{
							parentCatalogV = extentNameV.getCatalog();
							parentSchemaV = extentNameV.getSchema();
							parentTableNameV = sourceQueryV.resolveTableName(extentNameV.getName());
							} // if

						// When the argument has no parent, the new TableRef carries three nulls.
						parametersV.set(0, new TypedFunctionItem(new TableRef(parentCatalogV, parentSchemaV, parentTableNameV), parameterV.getPrimaryName(),
													parameterV.getAlternateName()));
						} // if
					} // else
				} // else if
			else
				{
				targetColumnV = sourceColumnV;
				} // else

			targetColumnsV.add(targetColumnV);
			} // for

		resolverV = null;

		JsonFunctionResolver aggregateResolverV = null;

		maxRangeN = targetColumnsV.size();

		// Second pass over the template, using the same positions as the first.
		for(rangeN = 0; rangeN < maxRangeN; rangeN++)
			{
			partialColumnV = partialColumnsV[rangeN];
			targetColumnV = (NamedEntity)targetColumnsV.get(rangeN);

			if(targetColumnV instanceof FunctionSymbol)
				{
				// The resolver is created at the first function only and shared by the rest.
				// Through the aggregate resolver it knows every JSON function in the template.
				if(resolverV == null)
					{
					aggregateResolverV = new JsonFunctionResolver(connection);
					aggregateResolverV.collectJsonFunctions(templateV);
					resolverV = new MetadataColumnResolver(connection, aggregateResolverV, null, null, null, null);
					resolverV.setContext(templateV);
					} // if
				resolverV.visitColumn(targetColumnV);
				} // if
			else
				{
				// Non-function items get a Column that copies every attribute of the result column
				// except its names, which come from the template item.
				targetColumnV.setBinding(new CipherEngine4(
							new Column(
								partialColumnV.getCatalogName(), partialColumnV.getSchemaName(), partialColumnV.getTableName(),
								partialColumnV.getBaseCatalogName(), partialColumnV.getBaseSchemaName(), partialColumnV.getBaseTableName(),
								targetColumnV.getPrimaryName(), targetColumnV.getAlternateName(),
								partialColumnV.getDataType(), partialColumnV.getTypeName(), partialColumnV.getColumnSize(),
								partialColumnV.getPrecision(), partialColumnV.getScale(), partialColumnV.getNullable(),
								partialColumnV.getAutoIncrement(), partialColumnV.getCaseSensitive(), partialColumnV.getReadOnly(),
								partialColumnV.getSearchable(), partialColumnV.getCurrency(), partialColumnV.getSigned(),
								partialColumnV.getDisplaySize(), partialColumnV.getDefaultValue(), partialColumnV.getDescription())));
				} // else
			} // for
		return templateV;
		} // JsonFunctionQuery.buildColumns

	/**
	 * Returns the explicit connection when one is set, otherwise the default one, which is still
	 * null if refreshColumns has not run.
	 */
	private ConnectionProperties getConnection2()
		{
		return(this.connection3 == null) ? this.defaultConnection : this.connection3;
		} // JsonFunctionQuery.getConnection2

	/**
	 * Always works on a clone, so the caller's statement is unchanged. The rewriter is told that
	 * the source resolves functions, aliases and constant columns, and it gets fnFilterV as its
	 * function filter.
	 */
	private static ParsedStatement resolveFunctions(ParsedStatement queryV, FileStore fnFilterV) throws Exception
		{
		queryV = (ParsedStatement)queryV.clone();

		SqliteConnectionSettings propertiesV = new SqliteConnectionSettings();
		propertiesV.set(ConnectionProperty.SourceResolvesFunctions, Boolean.valueOf(true));
		propertiesV.set(ConnectionProperty.SourceResolvesAliases, Boolean.valueOf(true));
		propertiesV.set(ConnectionProperty.SourceResolvesConstantColumns, Boolean.valueOf(true));
		ConfigSource2 configV = propertiesV.build();

		SelectRewriter filterV = new SelectRewriter(queryV, fnFilterV, configV);

		filterV.rewriteStatement(queryV);
		return queryV;
		} // JsonFunctionQuery.resolveFunctions

	/**
	 * Rewrites only when a positive length is set or vowels are to be dropped. For example,
	 * columnLengthN 0 with retainVowelsA true returns queryV itself, while columnLengthN 30 clones
	 * the statement and passes 30 to the rewriter.
	 */
	private static ParsedStatement applyLimit(ParsedStatement queryV, int columnLengthN, boolean retainVowelsA) throws Exception
		{
		boolean truncateNameV;
		LimitRewriter rewriterV;

		truncateNameV = (columnLengthN > 0 || !retainVowelsA);

		if(truncateNameV)
			{
			queryV = (ParsedStatement)queryV.clone();
			rewriterV = new LimitRewriter();
			rewriterV.setMaxLength(columnLengthN);
			rewriterV.setRemoveVowels(!retainVowelsA);
			rewriterV.rewrite(queryV);
			} // if
		return queryV;
		} // JsonFunctionQuery.applyLimit

	/**
	 * A blank cacheschema leaves the statement as it is; otherwise a clone gets that value as its
	 * default schema, with no default catalog.
	 */
	private static ParsedStatement applySchema(ParsedStatement queryV, String schemasIncludeRegExV) throws Exception
		{
		NameMappingFilter rewriterV;

		if(!StringUtil.isBlank(schemasIncludeRegExV))
			{
			queryV = (ParsedStatement)queryV.clone();
			rewriterV = new NameMappingFilter();
			rewriterV.setFlags(7);
			rewriterV.setDefaultCatalog((String)null);
			rewriterV.setDefaultSchema(schemasIncludeRegExV);
			rewriterV.apply(queryV);
			} // if
		return queryV;
		} // JsonFunctionQuery.applySchema

	/**
	 * Function filter handed to SelectRewriter and checked in buildColumns; only isSameName
	 * carries logic.
	 */
	class JsonFunctionNameFilter implements FileStore
		{
		@Override
		public ScalarFunction create(String prefixA) throws Exception
			{
			return null;
			} // JsonFunctionNameFilter.create

		@Override
		public ScalarFunction open(String suffixA) throws Exception
			{
			return null;
			} // JsonFunctionNameFilter.open

		@Override
		public void release(ScalarFunction propertiesA) throws Exception
			{
			} // JsonFunctionNameFilter.release

		/**
		 * Ignores alphaA and returns false exactly when betaA matches one of the JSON names, true
		 * otherwise. For example, JSON_SUM gives false and UPPER gives true.
		 */
		@Override
		public boolean isSameName(String alphaA, String betaA)
			{
			int referenceN;

			for(referenceN = 0; referenceN < jsonFunctionNames.length; referenceN++)
				{
				if(StringUtil.sameText(betaA, jsonFunctionNames[referenceN]))
					{
					return false;
					} // if
				} // for
			return true;
			} // JsonFunctionNameFilter.isSameName
		} // class JsonFunctionNameFilter

	/**
	 * Maps a select item's alias to a FormulaFunction built for a JSON function;
	 * MetadataColumnResolver uses it in buildColumns.
	 */
	class JsonFunctionResolver implements ValueLookup
		{
		public JsonFunctionResolver(AbstractCsvConnection contextA)
			{
			this.context = contextA;
			this.aggregates = new Hashtable();
			} // JsonFunctionResolver.new

		/**
		 * Clears the map and refills it from the statement's function items whose name is a JSON
		 * name. Keys are normalized aliases, so two items with the same normalized alias keep only
		 * the later one.
		 */
		public void collectJsonFunctions(SelectQuery statementA) throws Exception
			{
			FunctionSymbol aggregateV;
			CloneableList sourceListV;
			FormulaFunction aggregateFunctionV;
			String nameV;
			String searchNameV;
			int rangeN;
			int referenceN;

			this.aggregates.clear();

			sourceListV = statementA.getFieldList();
			rangeN = sourceListV.size();

			for(referenceN = 0; referenceN < rangeN; referenceN++)
				{
				if(sourceListV.get(referenceN) instanceof FunctionSymbol)
					{
					aggregateV = (FunctionSymbol)sourceListV.get(referenceN);
					nameV = aggregateV.getPrimaryName();

					for(int exponentialN = 0; exponentialN < jsonFunctionNames.length; exponentialN++)
						{
						if(StringUtil.sameText(nameV, jsonFunctionNames[exponentialN]))
							{
							searchNameV = StringUtil.normalize(aggregateV.getAlternateName());
							aggregateFunctionV = FormulaFunction.create(context, statementA, aggregateV, statementA.getDisplayName(), null, null);
							this.aggregates.put(searchNameV, aggregateFunctionV);
							} // if
						} // for
					} // if
				} // for
			} // JsonFunctionResolver.collectJsonFunctions

		/**
		 * Normalizes the alias the same way as the stored keys; an unknown alias gives null.
		 */
		@Override
		public EncodedTransform lookupFunction(String aliasA)
			{
			String normalizedV;

			normalizedV = StringUtil.normalize(aliasA);

			if(this.aggregates.containsKey(normalizedV))
				{
				return this.aggregates.get(normalizedV);
				} // if
			return null;
			} // JsonFunctionResolver.lookupFunction

		@Override
		public TypedValue lookupField(String nameA)
			{
			return null;
			} // JsonFunctionResolver.lookupField

		private AbstractCsvConnection context;
		private Hashtable<String, EncodedTransform> aggregates;
		} // class JsonFunctionResolver

	/**
	 * Shared by resolveFunctions and buildColumns so that both classify function names the same
	 * way.
	 */
	private final FileStore functionFilter = new JsonFunctionNameFilter();
	private ConnectionState queryContext;
	/**
	 * Opened by refreshColumns and closed by getTableName; used only while connection3 is null.
	 */
	private ConnectionProperties defaultConnection;
	private ConnectionProperties connection3;
	/**
	 * Table-resolved statement from executeWithSchema; buildColumns reads its select list.
	 */
	private ParsedStatement resolvedQuery;
	/**
	 * Column metadata keyed by lower-cased table name; null until getColumnMetadata first runs.
	 */
	private Hashtable<String, ColumnMetaDataList> schemaCache;
	} // class JsonFunctionQuery
//:~ JsonFunctionQuery
