/*
 * Runs cache commands against a data connection: opening, committing and rolling back named
 * transactions, renaming a table, and copying the rows of a select or delete into a cache table
 * through a RecordLoader. init builds the options once, and onPrepare validates the request.
 * refreshContext then picks the target, which is either a registered transaction connection or a
 * private connection opened on demand. executeStatement dispatches on the request kind inside a
 * trace scope. Open transactions live in the static transactions table, which every instance
 * shares and locks before reading or changing it, and close releases only the private connection.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CacheStatement
       extends BaseStatement
{
	/**
	 * Column names of the one-row summary that buildResultTable returns after a cache load.
	 */
	public static final String 
		LAST_RECORD_MAX_TIME_KEY = "LAST_RECORD_MAX_TIME",
		AFFECTED_ROWS_KEY = "AFFECTED_ROWS",
		LAST_ERROR_CODE_KEY = "LAST_ERROR_CODE",
		LAST_ERROR_MESSAGE_KEY = "LAST_ERROR_MESSAGE";
	/**
	 * Maps each normalized transaction id to a connection opened with auto-commit off;
	 * beginTransaction adds entries and commitTransaction or rollbackTransaction closes and
	 * removes them, so an entry outlives the statement that created it.
	 */
	public static final Hashtable<String, Connection3> transactions = new Hashtable<>();

	/**
	 * Built once by initOptions; onPrepare checks batchSize and timeout, selectCached checks
	 * optionMask, and buildFilter reads maxRows and autoCommit.
	 */
	public ExecutionOptions options;
	/**
	 * Set by setConnection or by refreshContext from a named transaction; when present it wins
	 * over bulkTransfer in getBulkTransfer and getDataAccess.
	 */
	private Connection3 connection5;
	/**
	 * Opened by refreshContext only when there is no transaction id and no other target yet, and
	 * closed by close.
	 */
	private RecordLoader bulkTransfer;
	private DataCodec filter;

	public void setConnection(Connection3 d)
	{
		this.connection5 = d;
	}

	/**
	 * The filter the rows pass through before the name mapping when they are written to the cache.
	 */
	public void setConnectionListener(DataCodec filter)
	{
		this.filter = filter;
	}
	
	/**
	 * Writes the same field as setConnectionListener, so whichever of the two runs last decides
	 * the filter.
	 */
	public void setFilter(DataCodec f)
	{
		this.filter = f;
	}
	
	@Override
	public void init(RedisConnection2 connection, SqlStatement query, int timeoutSeconds)
	{
		super.init(connection, query, timeoutSeconds);
		// initOptions does nothing unless options is still null and a connection is set, so
		// calling init again keeps the first options.
		initOptions();
	}
	
	@Override
	public void close()
		throws Exception
	{
		// connection5 is left open here, because a transaction connection is closed by commit or
		// rollback, not by a statement that used it.
		if (this.bulkTransfer != null && this.bulkTransfer instanceof Connection3)
		{
			((Connection3)this.bulkTransfer).close();
		}
		
		// Clearing the field keeps a second close from closing the same connection again.
		this.bulkTransfer = null;
		
		super.close();
	}
	
	@Override
	protected void onPrepare()
		throws Exception
	{
		if (query == null)
		{
			throw Messages2.createException("ExecutionException", "Invalid query [{0}].", new Object[]{"<NULL>"});
		}
		
		if (query.getCache() == null)
		{
			throw Messages2.createException("ExecutionException", "Invalid query [{0}].", new Object[]{query.getSql()});
		}
		
		CommandRequest csc = query.getCache();
		AbstractStatement node = csc.getClause();
		
		// Without a clause only rename and transaction-control requests are valid; with one, it
		// must be a select or delete and the batch size must be at least 1.
		if (node == null)
		{
			if (!csc.isRename() && !csc.isTransaction())
			{
				throw Messages2.createException("ExecutionException", "Invalid query [{0}].", new Object[]{query.getSql()});
			}
		}
		else
		{
			if (!(node instanceof AbstractSelectQuery) && !(node instanceof DeleteStatement))
			{
				throw Messages2.createException("ExecutionException", "Unsupported cache query: {0}", new Object[]{createDialect().toSql(node)});
			}
			
			if (options.batchSize < 1)
			{
				throw new Exception(Messages2.format("Invalid batch size: [{0}]", options.batchSize));
			}
			
			// useCache is true only when the request carries no transaction id, so the timeout
			// floor of -1 is enforced just for requests outside a transaction.
			if (options.useCache && options.timeout < -1)
			{
				throw new Exception(Messages2.format("Invalid transaction size: [{0}]", options.timeout));
			}
		
		}
	}
	
	@Override
	protected void refreshContext()
		throws Exception
	{
		CommandRequest csc = query.getCache();
		String transaction = csc.getTransactionId();
		
		// Begin, commit and rollback manage their own connections, so no target is resolved for
		// them.
		if (!csc.isTransaction())
		{
			if (TextUtil.isEmpty(transaction))
			{
				// Both fields must be null, so the private connection is opened at most once and
				// reused on later refreshes.
				if (this.connection5 == null && this.bulkTransfer == null)
				{
					Connection3 dataAccess = connection.openDataAccess(true);
					bulkTransfer = (RecordLoader)dataAccess;
					dataAccess.open();
				}
			}
			else
			{
				// A transaction id must name a connection already registered by an earlier begin.
				connection5 = findTransaction(transaction);
				
				if (connection5 == null)
				{
					throw Messages2.createException("ExecutionException", "The transaction [{0}] does not exist.", new Object[]{transaction});
				}
			}
		}
	}
	
	@Override
	protected QueryResult executeStatement()
		throws Exception
	{
		// applyCatalog fills catalog and schema from the cachecatalog and cacheschema properties
		// before the request kind is inspected.
		CommandRequest csc = applyCatalog(query.getCache());
		AbstractStatement node = csc.getClause();
		String transaction = csc.getTransactionId();
		// A trace id is registered only when options.connectionString is empty, as initOptions
		// leaves it; the finally block removes that id whatever the outcome.
		String activityId = beginTrace();
	
		try
		{
			// Transaction control is tested first, then rename, then the clause type, so a request
			// flagged both as begin and as rename is handled as a begin.
			if (csc.isBegin())
			{
				return beginTransaction(transaction);
			}
			
			if (csc.isCommit())
			{
				return commitTransaction(transaction);
			}
			
			if (csc.isRollback())
			{
				return rollbackTransaction(transaction);
			}
			
			if (csc.isRename())
			{
				return renameTable(csc.getTable(), csc.getNewName());
			}
			
			if (node instanceof AbstractSelectQuery)
			{
				return selectCached();
			}
			else if (node instanceof DeleteStatement)
			{
				return getNormalizationOptions();
			}
			
			throw Messages2.createException("CacheStatement", "Unsupported cache query: {0}", new Object[]{createDialect().toSql(csc.getClause())});
		}
		finally
		{
			endTrace(activityId);
		}
	}

	@Override
	protected QueryResult postProcess(QueryResult queryResult)
		throws Exception
	{
		long rows = queryResult.getUpdateCount();
		
		// Any request with a cache part logs its update count; timing is logged only for requests
		// without one, and only when the offline property is true.
		if (query.getCache() != null)
		{
			connection.logMessage(Messages.format("Cache: {0} rows inserted or updated.", rows), 1);
		}
		else if (connection.getBoolean("offline", false))
		{
			TypeResolver.logTiming(connection, query, timeoutSeconds, rows, startTime);
		}
		
		QueryResult ret = super.postProcess(queryResult);
		
		// The event wraps the post-processed result, so listeners see the same result the caller
		// gets back.
		ResultSetWrapper2 eventQR = new ResultSetWrapper2(connection, buildContext(), query);
		eventQR.setCommand(ret);
		connection.dispatch(eventQR);
		
		return ret;
	}
	
	private void initOptions()
	{
		if (options == null && connection != null)
		{
			CacheOptions so = connection.getSystemSettings();
			
			// A missing cache request is replaced by one built from null so that the flag reads
			// below have an object to call.
			CommandRequest csc = query.getCache();
			
			if (csc == null)
			{
				csc = new CommandRequest(null);
			}
		
			AbstractStatement q = csc.getClause();
		
			options = new ExecutionOptions();
			
			// Typed requests keep whatever optionMask ExecutionOptions starts with.
			if (!csc.isTransaction())
			{
				if (q instanceof AbstractSelectQuery)
				{
					options.optionMask = 3;
				}
				else if (q instanceof DeleteStatement)
				{
					options.optionMask = 4;
				}
				else
				{
					options.optionMask = 0;
				}
			}
			
			// queryMask starts at 58 or 0 and gets bit 1 for a forced refresh or dropExisting; a
			// cacheable request with alterSchema and dropExisting gives 58 | 1 = 59.
			if (!csc.isUncacheable() && so.alterSchema)
			{
				options.queryMask = 58;
			}
			else
			{
				options.queryMask = 0;
			}
			
			if (csc.isForceRefresh() || so.dropExisting)
			{
				options.queryMask |= 1;
			}
			
			// flagMask collects 1 for truncation, 2 for auto-truncated strings and 4 for invalid
			// dates as null; all three together give 7.
			options.flagMask = 0;
			
			if (csc.isTruncate() || so.withTruncate)
			{
				options.flagMask |= 1;
			}
			
			if (so.autoTruncateStrings)
			{
				options.flagMask |= 2;	
			}
			
			if (so.replaceInvalidDatesWithNull)
			{
				options.flagMask |= 4;
			}

			// Upper-case identifier storage takes precedence: with both settings true, retryCount
			// is 1.
			if (so.storesUpperCaseIdentifiers)
			{
				options.retryCount = 1;
			}
			else if (so.storesLowerCaseIdentifiers)
			{
				options.retryCount = 2;
			}
			else
			{
				options.retryCount = 0;
			}

			options.ignoreErrors = false;
			options.batchSize = so.batchSize;
			options.timeout = so.transactionSize;
			options.pollInterval = so.commandTimeout;
			options.connectionString = null;
			// These two come from the column-name settings and later configure the name mapper in
			// buildFilter.
			options.autoCommit = !so.columnNameIncludeVowels;
			options.maxRows = so.columnNameMaxSize;
			
			options.useCache = TextUtil.isEmpty(csc.getTransactionId());
		}
	}

	private CommandRequest applyCatalog(CommandRequest csc)
		throws Exception
	{
		final SQLSyntaxException validator = new SQLSyntaxException();

		// The same csc object is returned, so executeStatement sees only the changes process makes
		// to that object.
		validator.setCatalog(this.connection.getProperty("cachecatalog"));
		validator.setSchema(this.connection.getProperty("cacheschema"));
		validator.setFlags(7);
		
		validator.process(new SqlStatement(null, csc, CommandType.CACHE));

		return csc;
	}

	private QueryResult beginTransaction(String transactionId)
		throws Exception
	{
		if (TextUtil.isEmpty(transactionId))
		{
			throw Messages2.createException("ExecutionException", "Transaction Id was missing.", new Object[0]);
		}
		
		// The existence check and the insert happen under one lock, so two begins with the same id
		// cannot both open a connection.
		synchronized(transactions)
		{
			// Ids are compared after normalizeKey, so spellings that normalize alike refer to one
			// transaction.
			String tid = TextUtil.normalizeKey(transactionId);
			
			if (transactions.containsKey(tid))
			{
				throw Messages2.createException("ExecutionException", "Transaction [{0}] is already open.", new Object[]{transactionId});
			}
			
			Connection3 d = connection.openDataAccess(true);
			d.open();
			d.setAutoCommit(false);
			transactions.put(tid, d);
		}
		
		if (session != null)
		{
			session.log(3, "", "The transaction '" + transactionId + "' is opened.");
		}
		
		return new ListCursor(0);
	}

	private QueryResult commitTransaction(String transactionId)
		throws Exception
	{
		if (TextUtil.isEmpty(transactionId))
		{
			throw Messages2.createException("ExecutionException", "Transaction Id was missing.", new Object[0]);
		}
		
		synchronized(transactions)
		{
			String tid = TextUtil.normalizeKey(transactionId);
			
			if (!transactions.containsKey(tid))
			{
				throw Messages2.createException("ExecutionException", "The transaction [{0}] does not exist.", new Object[]{transactionId});
			}
			
			Connection3 d = transactions.get(tid);
			// If commit throws, close and remove are skipped and the id stays registered.
			d.commit();
			d.close();
			transactions.remove(tid);
		}
		
		if (session != null)
		{
			session.log(3, "", "The transaction '" + transactionId + "' is committed.");
		}
		
		return new ListCursor(0);
	}

	private QueryResult rollbackTransaction(String transactionId)
		throws Exception
	{
		if (TextUtil.isEmpty(transactionId))
		{
			throw Messages2.createException("ExecutionException", "Transaction Id was missing.", new Object[0]);
		}
		
		synchronized(transactions)
		{
			String tid = TextUtil.normalizeKey(transactionId);
			
			if (!transactions.containsKey(tid))
			{
				throw Messages2.createException("ExecutionException", "The transaction [{0}] does not exist.", new Object[]{transactionId});
			}
			
			Connection3 d = transactions.get(tid);
			// Same order as commit: a failing rollback leaves the entry in the table.
			d.rollback();
			d.close();
			transactions.remove(tid);
		}
		
		if (session != null)
		{
			session.log(3, "", "The transaction '" + transactionId + "' is rollbacked.");
		}
		
		return new ListCursor(0);
	}

	private QueryResult renameTable(SqlIdentifier table, String newName)
		throws Exception
	{
		// The old name is read from getColumn, and an empty new name is rejected before any SQL is
		// built.
		if (table == null || TextUtil.isEmpty(table.getColumn()) || TextUtil.isEmpty(newName))
		{
			throw new Exception("Cannot rename table without original name and new name");
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("ALTER TABLE ").append(table.buildName('[', ']')).append(" ");
		// Closing brackets in the new name are doubled inside the bracket quotes, so a]b becomes
		// [a]]b].
		sb.append("RENAME TO [").append(newName.replace("]", "]]")).append("]");
		
		CallContext ctx = new CallContext(SqlStatement.parse(sb.toString()), 1);
		
		if (session != null)
		{
			session.log(4, "", "Executing SQL: '" + ctx.getNode().getSql() + "'.");
		}
		
		try
		{
			// Runs on getDataAccess, so inside a named transaction the rename uses that
			// transaction's connection.
			QueryResult qr = getDataAccess().execute(ctx, new ParameterList(), 0);
			
			if (session != null)
			{
				session.log(3, "", "Executed SQL: '" + ctx.getNode().getSql() + "'.");
			}
			
			return qr;
		}
		catch(Exception e)
		{
			if (session != null)
			{
				session.log(1, "", "Error: " + TextUtil.errorText(e));
			}
			
			throw e;
		}
	}

	/**
	 * Builds a separate statement over the same connection and runs it with this statement's
	 * parameters; a CacheAwareSelect is switched to cache mode 1 first.
	 */
	private QueryResult executeQuery(String sql, ParameterList parameters, int timeoutSeconds)
		throws Exception
	{
		final StatementFactory f = new StatementFactory();
		
		BaseStatement stmt = f.connect(connection, 1, sql);
		
		if (stmt instanceof CacheAwareSelect)
		{
			((CacheAwareSelect)stmt).setCacheMode(1);
		}
		
		stmt.setTimeoutSeconds(timeoutSeconds);
		
		return stmt.execute(parameters);
	}

	private QueryResult selectCached()
		throws Exception
	{
		RecordLoader bt = getBulkTransfer();
		
		CommandRequest csc = query.getCache();
		AbstractSelectQuery _select = (AbstractSelectQuery)csc.getClause();
		
		int timeout = this.timeoutSeconds;
		
		// initOptions gives a select an optionMask of 3, so this 2-second timeout applies only
		// when options were set up some other way.
		if (options.optionMask <= 1)
		{
			timeout = 2;
		}

		SqlBuilder dialect = SqlBuilder.newInstance();
		
		dialect.setSettings(connection.getDialectSettings());
		dialect.build(_select);
		
		String selectStatement = dialect.getSql();
		
		// The source rows are read first, then wrapped by the filter from buildFilter, and only
		// then loaded into the target table.
		QueryResult qr = executeQuery(selectStatement, parameters, timeout);
		
		DataCodec _filter = buildFilter(bt);
		
		if (_filter != null)
		{
			SqlStatement _q = new SqlStatement(selectStatement, _select, CommandType.SELECT);
			
			qr = new RowCursor(_filter, _q, qr);
		}
		
		try
		{
			RecordSet rs = bt.load(qr, csc.getTable(), options);
			
			// Returns the load summary as a one-row table, not the loaded rows.
			return buildResultTable(rs, connection);
		}
		catch(Exception e)
		{			
			if (session != null)
			{
				session.log(0, "", "Cache failed: " + TextUtil.errorText(e));
			}
			
			throw e;
		}
		finally
		{
			// qr is closed on success and on failure alike, and a close error is dropped so it
			// cannot replace the load error being rethrown.
			try
			{
				if (qr != null)
				{
					qr.close();
				}
			}
			catch(Exception e)
			{
				// IGNORE
			}
		}
	}
	
	/**
	 * Checks the target table's columns first: a failed lookup or an empty column list returns a
	 * zero result without running the delete. Otherwise the delete built from the clause runs
	 * through executeQuery, its result goes to the loader, and the loader's affectedRows becomes
	 * the returned count.
	 */
	public QueryResult getNormalizationOptions()
		throws Exception
	{
		CommandRequest csc = query.getCache();
		ColumnInfo2[] columns = null;
		
		try
		{
			SqlIdentifier table = csc.getTable();
			columns = getDataAccess().getColumns(table.getSchema(), table.getTable(), table.getColumn());
			
			if (columns == null || columns.length < 1)
			{
				return new ListCursor(0);
			}
		}
		catch(Exception e)
		{
			return new ListCursor(0);
		}
		
		RecordLoader bt = getBulkTransfer();
		
		DeleteStatement _delete = (DeleteStatement)csc.getClause();
		
		SqlBuilder dialect = SqlBuilder.newInstance();
		
		dialect.setSettings(connection.getDialectSettings());
		dialect.build(_delete);
			
		String statement = dialect.getSql();
			
		// Unlike selectCached, no filter is applied and the statement's own timeout is used
		// unchanged.
		QueryResult qr = executeQuery(statement, parameters, timeoutSeconds);

		try
		{
			RecordSet rs = bt.load(qr, csc.getTable(), options);
			
			return new ListCursor(rs.affectedRows);
		}
		catch(Exception e)
		{
			if (session != null)
			{
				session.log(0, "", "Delete from Cache failed: " + TextUtil.errorText(e));
			}
			
			throw e;
		}
		finally
		{
			try
			{
				if (qr != null)
				{
					qr.close();
				}
			}
			catch(Exception e)
			{
				// IGNORE
			}
		}
	}

	private String beginTrace()
	{
		if (TextUtil.isEmpty(options.connectionString))
		{
			String activityId = SessionRegistry.getOrRegister(this, Context3.now());
			SessionRegistry.setEnabled(activityId, true);
			
			return activityId;
		}
		
		return null;
	}
	
	private void endTrace(String activityId)
	{
		if (!TextUtil.isEmpty(activityId))
		{
			SessionRegistry.remove(activityId);
		}
	}
	
	private RecordLoader getBulkTransfer()
		throws Exception
	{
		// connection5 is preferred but must also be a RecordLoader; the private bulkTransfer is
		// used only when connection5 is null.
		if (this.connection5 != null)
		{
			if (this.connection5 instanceof RecordLoader)
			{
				return (RecordLoader)this.connection5;
			}
			
			throw new Exception("Unable to cast the DataContext to IBulkTransfer");
		}
		
		if (this.bulkTransfer == null)
		{
			throw new Exception("Unable to cast the DataContext to IBulkTransfer");
		}
		
		return this.bulkTransfer;
	}
	
	private Connection3 getDataAccess()
		throws Exception
	{
		if (this.connection5 != null)
		{
			return this.connection5;
		}
		
		// The private loader serves as data access only if it also implements Connection3.
		if (this.bulkTransfer instanceof Connection3)
		{
			return (Connection3)this.bulkTransfer;
		}
		
		throw new Exception("Unable to cast the Transfer to IDataAccess");
	}
	
	private Connection3 findTransaction(String transactionId)
	{
		// Empty and unknown ids both give null, which refreshContext turns into an error.
		if (!TextUtil.isEmpty(transactionId))
		{
			String tid = TextUtil.normalizeKey(transactionId);
			
			synchronized(transactions)
			{
				if (!transactions.containsKey(tid))
				{
					return null;
				}
				
				return transactions.get(tid);
			}
		}
		
		return null;
	}

	private DataCodec buildFilter(RecordLoader bt)
	{
		DataCodec _filter = this.filter;
		
		// A name mapper is needed when a depth limit or indexing is set, or when the loader is a
		// RedisMetadataConnection; otherwise the configured filter, possibly null, is returned
		// unchanged and selectCached skips wrapping.
		boolean chomp = options.maxRows > 0 || options.autoCommit;
		boolean redis = bt instanceof RedisMetadataConnection;
		
		if (chomp || redis)
		{
			ElementNameMapper _catalog = new ElementNameMapper();
			
			if (chomp)
			{
				_catalog.setDepth(options.maxRows);
				_catalog.setIndexed(options.autoCommit);
			}
			
			if (redis)
			{
				// The identifier pattern is read from the loader's SYS_SQLINFO table; if that read
				// fails it is logged and the mapper works without an encoding key.
				SqlStatement q = SqlStatement.parse("SELECT [VALUE] FROM [SYS_SQLINFO] WHERE [NAME] = 'IDENTIFIER_PATTERN'");
				
				CallContext ctx = new CallContext(q, 1);
				QueryResult qr = null;
				
				String keyPattern = null;
				
				try
				{
					qr = ((RedisMetadataConnection)bt).execute(ctx, null, 0);
					
					if (qr.next())
					{
						keyPattern = (String)qr.getValue(0, 12);
					}
				}
				catch(Exception e)
				{
					if (session != null)
					{
						session.logFormat(3, "", "Unable to get the identifier pattern to normalize the column name, error: {0}", new String[]{TextUtil.errorText(e)});
					}
				}
				finally
				{
					try
					{
						qr.close();
					}
					catch(Exception e)
					{
						// IGNORE
					}
				}
				
				if (!TextUtil.isEmpty(keyPattern))
				{
					_catalog.setEncodingKey(keyPattern);
				}
			}
			
			if (_filter == null)
			{
				return _catalog;
			}
			
			// With both present, the configured filter comes first in the chain and the mapper
			// second.
			_filter = new ChainedHandler(_filter, _catalog);
		}
		
		return _filter;
	}
	
	/**
	 * Builds a single row of four columns; the error columns are filled only when the load
	 * recorded an error, and affectedRows goes both into the row as text and into the result's
	 * count.
	 */
	private static QueryResultSet buildResultTable(RecordSet rs, RedisConnection2 dataConnection)
		throws Exception
	{
		GroupedQuery _select = new GroupedQuery(null);
		
		ExpressionList columns = new ExpressionList();
		
		columns.add(createColumn(LAST_RECORD_MAX_TIME_KEY, 93, 0));
		columns.add(createColumn(AFFECTED_ROWS_KEY, 4, 0));
		columns.add(createColumn(LAST_ERROR_CODE_KEY, 12, 50));
		columns.add(createColumn(LAST_ERROR_MESSAGE_KEY, 12, 2000));

		_select.setColumns(columns);
		
		List rows = new ArrayList();
		
		MetadataRow row = RowFactory.create();
		
		// maxTime is formatted as text with a time-zone suffix, and a null maxTime leaves the
		// column null.
		row.addProperty(LAST_RECORD_MAX_TIME_KEY, rs.maxTime == null ? null : rs.maxTime.format("yyyy-MM-dd'T'HH:mm:sszzz"));
		row.addProperty(AFFECTED_ROWS_KEY, "" + rs.affectedRows);
		
		if (rs.error != null)
		{
			row.addProperty(LAST_ERROR_CODE_KEY, "");
			row.addProperty(LAST_ERROR_MESSAGE_KEY, TextUtil.errorText(rs.error));
		}
		
		rows.add(row);
		
		return new QueryResultSet(rows, _select, dataConnection, null, rs.affectedRows, false, false, true);
	}
	
	private static ColumnRef3 createColumn(String name, int type, int size)
	{
		// The column carries metadata built from its name, type and size, labelled with the same
		// name.
		ColumnRef4 col = new ColumnRef4(name);
		
		SessionConfig _col = new SessionConfig(new Column(name, type, size));
		_col.label = name;
		
		col.setInfo(_col);
		
		return col;
	}
}
