/*
 * Runs a select with an optional cache layer chosen by cacheMode. init may pick the mode from
 * connection properties, and refreshContext checks the cache-result setup. executeStatement then
 * tries, in order: empty schema-only or forced-refresh results, a cached reader, a fixed one-row
 * answer for table-less selects, and finally the path for the current mode. In auto mode the live
 * result is proxied so that its rows are copied into a cache table. In cache-result mode the
 * source tables are synced and a rewritten clone of the query runs against the cache. Subclasses
 * supply the uncached result through getNormalizationOptions.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;

abstract class CacheAwareSelect extends BaseStatement
{
	/**
	 * No cache mode has been chosen yet.
	 */
	public static final int MODE_NONE = 0;

	/**
	 * Caching is disabled for this statement.
	 */
	public static final int MODE_DISABLED = 1;

	/**
	 * The source tables are synced into the cache and the query runs against the cache.
	 */
	public static final int MODE_CACHE_RESULT = 2;

	/**
	 * The result set is written into the cache while it is read.
	 */
	public static final int MODE_AUTO = 3;

	/**
	 * init chooses a mode only while this is still MODE_NONE, so a value set through setCacheMode
	 * before init is kept.
	 */
	protected int cacheMode = MODE_NONE;
	
	@Override
	protected void refreshContext() throws Exception
	{
		// Only cache-result mode needs ReplicationTimeCheckColumns. A missing or empty setting is
		// logged at level 1 and aborts with FunctionException before the base refresh runs.
		if(this.cacheMode == CacheAwareSelect.MODE_CACHE_RESULT)
		{
			String[] columns = ClassCache.c.getStringArray(ConfigKey.ReplicationTimeCheckColumns, new String[0]);
			if (columns.length == 0)
			{
				this.connection.writeLog(Messages2.format("Auto Cache is not supported in this provider unless you also set CacheQueryResult. This is because incremental updates are not possible."), 1);
				throw new FunctionException("SelectStatement", "Auto Cache is not supported in this provider unless you also set CacheQueryResult. This is because incremental updates are not possible.");
			}
		}
		super.refreshContext();
	}

	@Override
	public void init(RedisConnection2 connection, SqlStatement query, int timeout)
	{
		// Delete queries never get a mode. Example: with autocache=true and CacheQueryResult
		// unset, a select becomes MODE_AUTO and then MODE_CACHE_RESULT; with CacheQueryResult=true
		// it stays MODE_AUTO.
		if (this.cacheMode == CacheAwareSelect.MODE_NONE
			&& connection.getBooleanProperty("autocache", false)
			&& query.getDeleted() == null)
		{
			this.cacheMode = CacheAwareSelect.MODE_AUTO;

			if (query.getSelect() != null)
			{
				if (!connection.getBooleanProperty("CacheQueryResult", false))
				{
					this.cacheMode = CacheAwareSelect.MODE_CACHE_RESULT;
				}
			}
		}

		super.init(connection, query, timeout);
	}
	
	public void setCacheMode(int mode)
	{
		this.cacheMode = mode;
	}

	@Override
	protected void onBeforeExecute() throws Exception
	{
		// The null check must precede the isConnected call. A missing connection raises error 240
		// and a closed one raises 201.
		if(this.connection == null) 
			throw ErrorCodes2.createException(240);
		if(!this.connection.isConnected()) 
    		throw ErrorCodes2.createException(201);
	}
	
	@Override
	protected QueryResult executeStatement() throws Exception
	{
		// Both early branches return an empty row list carrying the parsed query from
		// getQueryDescriptor. The schema-only branch applies only when SupportSchemaOnlyQuery is
		// off.
		if (DataTypeUtil.isSchemaOnly(this.timeoutSeconds) && !ClassCache.c.getBoolean(ConfigKey.SupportSchemaOnlyQuery, false))
		{
			SqlStatement queryDescr = getQueryDescriptor();
			return new QueryResultSet(new ArrayList(), queryDescr.getParsed(), this.connection, this);
		}
		else if (this.forceRefresh)
		{
			SqlStatement queryDescr = getQueryDescriptor();
			return new QueryResultSet(new ArrayList(), queryDescr.getParsed(), this.connection, this);
		}
		else if (this.cacheMode != MODE_DISABLED && isCacheable())
		{
			try
			{
				return createCachedReader();
			}
			catch(Exception cacheError)
			{
				this.connection.writeLog(Messages.format("Cache failed: {0}", new Object[] { StringUtil.describe(cacheError) }), 1);
				// fall through
			}
		}
		
		// Without table-less query support, a select with an empty table name returns one row
		// whose column X holds "X". That row is described by a query built with state "Disable".
		if (!ClassCache.c.getBoolean(ConfigKey.SupportNoTableQuery, false)
			&& this.query.getSelect() != null
			&& this.query.getSelect().getTableName().equals(""))
		{
			ArrayList answers = new ArrayList();
			
			MetadataRow answer = RecordFactory.create();
			answer.addProperty("X", "X");
			answers.add(answer);
			
			SqlStatement disabledQuery = this.buildQuery("Disable");
			return new WrapperResultSet(new QueryResultSet(answers, disabledQuery.getParsed(), this.connection, this), disabledQuery.getParsed(), this.connection);
		}
		else if (this.cacheMode == MODE_AUTO)
		{
			// Grouped aggregate queries pass through unwrapped. Every other auto-mode result goes
			// through wrapWithCacheWriter, which may still return it unchanged.
			QueryResult normalized = getNormalizationOptions();
			
			// Wrap result set and redistribute/materialize into cache
			
			if (this.query.getParsed() instanceof GroupedQuery
				&& NameSpecifier.isAggregateQuery((GroupedQuery)this.query.getSelect()))
			{
			}
			else
			{
				CacheConnection cache = this.connection.getCacheManager().cacheConnection;
				normalized = wrapWithCacheWriter(cache, normalized);
			}
			
			return normalized;
		}
		else if (this.cacheMode == MODE_CACHE_RESULT)
		{
			// The cache is synced before the query is rewritten, so the cache holds the source
			// tables by the time the rewritten clone runs against it.
			final ExpressionList sources = this.query.getParsed().getTables();
			
			populateCache(sources);
			
			JsonFunctionQuery queryBuilder = new JsonFunctionQuery();
			SqlStatement masqueradeQuery = (SqlStatement)this.query.clone();

			final CacheOptions cacheOptions = CacheOptions.parse(this.connection.getConnectionString(false));
			final ColumnNameMap cache = new ColumnNameMap();

			final int sourceCount = sources.size();
			final Hashtable mapping = new Hashtable();
			for (int i = 0; i < sourceCount; i++)
			{
				SqlIdentifier nameSpecifier = (SqlIdentifier)sources.get(i);
				ColumnSet2 table = TypeResolver.loadColumns(this.connection, nameSpecifier.getSchema(), nameSpecifier.getTable(), nameSpecifier.getColumn());
				
				int columnCount = table.getColumnCount();
				for (int j = 0; j < columnCount; j++)
				{
					ColumnInfo2 column = table.getColumn(j);

					// uniquify receives the mapping built so far, the cap columnNameMaxSize, and a
					// flag that is true when columnNameIncludeVowels is off.
					String mapped = ColumnNameUniquifier.uniquify(mapping, nameSpecifier, column.getName(), cacheOptions.columnNameMaxSize, !cacheOptions.columnNameIncludeVowels);
					// Keys are the lower-cased owner name plus the bracketed column; for example,
					// owner Sales and column Id give sales[id].
					mapping.put(StringUtil.toLowerCase(nameSpecifier.getOwnerName() + "[" + column.getName() + "]"), mapped);

					cache.addColumn(nameSpecifier.getSchema(), nameSpecifier.getTable(), nameSpecifier.getColumn(), column.getName());
					cache.addAlias(nameSpecifier.getSchema(), nameSpecifier.getTable(), nameSpecifier.getColumn(), column.getName(), mapped);
				}
			}
			
			// Only the clone gets the mapped names; this.query keeps its original ones.
			cache.apply(masqueradeQuery);
			
			SQLSyntaxException syntaxException = new SQLSyntaxException();
			syntaxException.setFlags(1);
			syntaxException.rewrite(masqueradeQuery);
			
			//now that we have all the columns put into the cache
			//we can create the query.
			queryBuilder.init(this.connection, masqueradeQuery, 1);
			queryBuilder.setSecondaryStore(this.connection.openCacheConnection(false));
			return queryBuilder.execute(this.parameters);
		}
		else
		{
			return getNormalizationOptions();
		}
	}
	
	@Override
	public void applyNormalization(SqlStatement query)
	{
		super.applyNormalization(query);
	}
	
	private void populateCache(ExpressionList sources) throws Exception
	{
		ReplicateQuery sourceBuilder = new ReplicateQuery(null);
		sourceBuilder.setTables(sources);

		CacheSyncCommand command = new CacheSyncCommand();

    	command.init(this.connection, new SqlStatement(sourceBuilder), 1);
    	command.cacheTolerance = this.connection.getIntProperty("CacheTolerance", 600);
		command.execute(new ParameterList());
	}
	
	protected QueryResult wrapWithCacheWriter(final CacheConnection cache, QueryResult result) throws Exception
	{
		// The result is returned unwrapped when there is no cache connection, no select, or a null
		// or empty table name.
		if (cache == null ||this.query.getSelect() == null || StringUtil.isNullOrEmpty(this.query.getSelect().getTableName()))
			return result;
		
		String tableName = SchemaMetadata.addCacheSuffix(this.query.getSelect().getTableName());
		GroupedQuery ast = new GroupedQuery(null);
		ast.setSelectColumns((ExpressionList)StarExpander.expandStars(this.query, this).getSelect().getColumns().clone());
		ast.setTable(new SqlIdentifier(tableName));
		
		final SqlStatement recorderQuery = new SqlStatement(null, ast, CommandType.SELECT);
		
		// Column i of the recorder query takes the metadata of result column i, so the expanded
		// select list needs at least as many entries as the result has columns.
		ColumnInfo2[] metadata = result.getColumns();
		for (int i = 0; i < metadata.length; i++)
			((QualifiedObject)recorderQuery.getSelect().getColumns().get(i)).setInfo(new SessionConfig(metadata[i]));
		
		final boolean truncateCollection = cache.getSettings().withTruncate;
		final boolean overwriteExisting = cache.getSettings().dropExisting;
		final boolean createPermanent = cache.getSettings().alterSchema;
		
		// With withTruncate set, the cache table is dropped before cacheTable recreates it using
		// the alterSchema and dropExisting settings.
		if (truncateCollection)
			cache.dropTable(new SqlIdentifier(tableName));
		cache.cacheTable(new SqlIdentifier(tableName), recorderQuery.getParsed(), metadata, createPermanent, overwriteExisting);
		
		try
		{
			// The first callback upserts each object it receives as a row, and the second ends the
			// change set with the Boolean it receives. If building the proxy throws, the change
			// set is ended with false and the plain result is returned.
			return new ProxyResultSet(result, new ObjectCallback() {

                @Override
                public void handle(Object object) throws Exception {
                    cache.upsertRow((QueryResult)object);
                }
            }, new ObjectCallback() {

                @Override
                public void handle(Object object) throws Exception {
                    cache.endChangeSet(((Boolean)object).booleanValue());
                }
            });
		}
		catch (Exception ignored)
		{
			cache.endChangeSet(false);
			return result;
		}
	}
	
	protected QueryResult createCachedReader() throws Exception
	{
		// Exceptions from fetch reach executeStatement, which logs them and takes the uncached
		// path.
		return this.connection.getCacheManager().queryCache.fetch(this);
	}
	
	protected SqlStatement getQueryDescriptor() throws Exception
	{
		return buildQuery(null);
	}
	
	protected SqlStatement buildQuery(String state) throws Exception
	{
		prepare();
        SqlStatement rewritten = this.query;
        ExpressionList columns = this.query.getParsed().getColumns();
        // Only wildcard selects get a star-expanded copy; otherwise this.query itself is returned
        // and may be changed by the resolver.
        if (this.query.getSelect() != null
        	&& this.query.getSelect().hasWildcard())
        {
        	rewritten = StarExpander.expandStars(this.query, this);
        }
        
    	// Resolution runs only when the first column has no info yet, and this check reads
    	// this.query's columns even after star expansion.
    	if (columns.size() > 0
    		&& ((QualifiedObject)columns.get(0)).getInfo() == null)
    	{
    		// A missing parserContext becomes an empty identifier, so nameSpecifier is never null
    		// here; whether resolution runs depends on getColumn().
    		SqlIdentifier nameSpecifier = this.parserContext == null ? new SqlIdentifier("") : this.parserContext;

    		if (nameSpecifier != null && nameSpecifier.getColumn() != null)
    		{
	        	SchemaCache parameters = new SchemaCache(this.connection);
	        	parameters.setSchema(state);
	        	parameters.loadFromCommand(this.query, getColumns());
		        ColumnResolver resolver = new ColumnResolver(this.connection , parameters, nameSpecifier.getSchema(), nameSpecifier.getTable(), nameSpecifier.getColumn(), this.columnsByName);
                rewritten.getParsed().accept(resolver);
    		}
    	}
    	
    	return rewritten;
	}
	
    protected abstract QueryResult getNormalizationOptions() throws Exception;
	
	/**
	 * Not cacheable when offline, when no cache reader exists, for schema-only requests, without a
	 * select, or when the select has n() entries.
	 */
	protected boolean isCacheable()
	{
		boolean offline = this.connection.getBooleanProperty("offline", false);
		if (this.connection.getCacheManager().queryCache == null
			|| offline
			|| DataTypeUtil.isSchemaOnly(this.timeoutSeconds)
			|| this.query.getSelect() == null
			|| this.query.getSelect().getJoins().size() > 0)
		{
			return false;
		}
		
		return true;
	}
}
