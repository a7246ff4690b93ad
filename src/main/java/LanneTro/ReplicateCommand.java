/*
 * Copies rows from a source table into a cache table in time-bounded batches and records each run
 * in a sync status table. replicate() takes a thread-level lock named after the cache table and
 * finds a start time from the sync status table or the cache table's MAX of a time-check column.
 * It prepares the cache table with generated SQL, optionally removes rows deleted at the source,
 * then runs batches whose window moves forward by the configured interval until the next window
 * end would not be before now. On success a TableSwapper backup is dropped. On failure the table
 * is restored, an error entry is written, the settings source's shared handle is released and
 * cleared, and the exception is rethrown. The connection, the cache connection and the statement
 * are fixed at construction; setUseCache must be called before replicate() to affect the tolerance
 * check.
 */
package LanneTro;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ReplicateCommand
{				
	/**
	 * Negative so that addDays moves backwards: the value is -28 days.
	 */
	private static final int defaultOffset = 28 * -1;

	protected RedisConnection2 connection;
	protected CacheConnection cacheConnection;
	protected SqlStatement query;
	
	private boolean useCache = false;	
		
	ReplicateCommand(RedisConnection2 c, SqlStatement query) throws Exception
	{
		this.connection = c;
		this.query = query;	
		// The cache connection comes from the source connection's settings source, so both share
		// one configuration.
		this.cacheConnection = this.connection.getSettingsSource().getCacheConnection();
		
		// Cache-side messages are logged through the source connection.
		cacheConnection.logger = connection;
	}
	
	public void setUseCache(boolean value)
	{
		this.useCache = value;
	}
	
	/**
	 * Returns null when no time-check column matches the table ("*"). Otherwise the time has the
	 * clock skew already subtracted (see getLastModifiedTime).
	 */
	public Context3 getLastModified() throws Exception
	{
		ReplicateQuery statement = this.query.getReplicate();	
		SqlIdentifier table = getCacheTable(statement);
		SqlIdentifier temp = buildTable(cacheConnection, statement);
		String timeCheckCol = getTimeCheckColumn(connection, table.getColumn()); 
		return getLastModifiedTime(temp, statement.getSourceName(), timeCheckCol);
	}
	
	/**
	 * Runs SQL through a fresh statement in mode 1. The cache key and cache mode are applied only
	 * when the statement supports them. The force-refresh flag is written to the statement's
	 * settings source, so it stays set for later calls that share that source.
	 */
	private QueryResult executeQuery(String cacheKey, ParameterList params, String sql, boolean isReplicate)
		throws Exception
	{		
		BaseStatement stmt = new StatementFactory().connect(connection, 1, sql);
		
		if (!StringUtil.isEmpty(cacheKey) && stmt instanceof CacheQueryCommand)
		{
			((CacheQueryCommand)stmt).setCacheKey(cacheKey);
		}
		
		stmt.getConnection().getSettingsSource().setForceRefresh(isReplicate);
		
		if (stmt instanceof CacheAwareSelect)
			((CacheAwareSelect)stmt).setCacheMode(1);
		
		return stmt.execute(params);		
	}
	
	private boolean isCacheTable(SqlIdentifier table)
	{
		return this.cacheConnection.tableExists(table);
	}
	
	/**
	 * Runs COUNT(column) against the cache connection and keeps the value from the last row read.
	 * Errors are logged at level 0 and not rethrown, so a failed count returns 0, or whatever was
	 * read before the failure. Only the count of the table passed in is checked here.
	 */
	private int countRows(SqlIdentifier table, String column) throws Exception
	{	
		int result = 0;		
		QueryResult rs = null;		
		StringBuffer message = new StringBuffer();
		
		long start = System.currentTimeMillis();	
		
		try
		{				
			cacheConnection.openConnection();
			String sql = buildCountQuery(table, column);			
			message.append("Executed cache query: " + sql);
			
			rs = cacheConnection.executeCall(new CallContext(SqlStatement.parse(sql), 1), null, 0);			
			while (rs.hasNext())
				result = (Integer)rs.getObject(0, 4);
		}
		catch (Exception ex)
		{		
			message.append("Error: " + StringUtil.getMessage(ex));			
			connection.log(message.toString(), 0);
		}
		finally
		{
			try 
			{
				cacheConnection.releaseConnection();
			}
			catch (Exception ex1){}
			
			if (rs != null) try { rs.close(); } catch (Exception ex2) {}
		}
		
		long stop = System.currentTimeMillis();
		
		message.append(" Success: ");		
		message.append("(").append(stop - start).append(" ms)");	
		
		connection.log(message.toString(), 1);
		
		return result;
	}	
	
	/**
	 * A "*" column means no time-check column, so there is nothing to compare. The sync status
	 * table is consulted first, and MAX(column) on the cache table is used only when it has no
	 * recorded time. Query errors are logged at level 5 and swallowed, leaving the result null.
	 */
	private Context3 getLastModifiedTime(SqlIdentifier table, String name, String column) throws Exception
	{		
		if (column.equalsIgnoreCase("*")) return null;		
		
		QueryResult rs = null;		
		StringBuffer message = new StringBuffer();
		
		long start = System.currentTimeMillis();
		
		SyncStatusTable syncTable = new SyncStatusTable(cacheConnection);
		Context3 result = syncTable.getModTime(table, name);
		syncTable.close();
		
		if (result == null)
		{
			try
			{				
				cacheConnection.openConnection();
				String sql = buildMaxQuery(table, column);			
				
				message.append(MessageCatalog.format("Get last modified datetime from '{0}' cache table.", table.getColumn()));
				
				rs = cacheConnection.executeCall(new CallContext(SqlStatement.parse(sql), 1), null, 0);			
				while (rs.hasNext())
					result = (Context3)rs.getValueAt(0);
			}
			catch (Exception ex)
			{
				if (message.length() > 0)
					message.append(" ");
				message.append(MessageCatalog.format("Error: {0}", StringUtil.getMessage(ex)));	
				connection.log(message.toString(), 5);
			}
			finally
			{
				if (rs != null) try { rs.close(); } catch (Exception ex2) {}
				try 
				{
					cacheConnection.releaseConnection();
				}
				catch (Exception ex1){}
			}
		}

		long stop = System.currentTimeMillis();
		
		message.append(" ").append(MessageCatalog.format("Success: ({0} ms).", stop - start));			
		connection.log(message.toString(), 1);		
		
		// Moves the start back by the clock-skew seconds. A recorded 10:00:00 with a skew of 30
		// becomes 09:59:30, so the next window reopens slightly before the last recorded point.
		if (result != null) result.addSeconds(-cacheConnection.getSettings().clockSkewInterval);
		
		return result;
	}	
	
	/**
	 * Runs functionName(column) against the source through executeQuery and parses the first value
	 * via its string form. It returns null for a "*" column, for a result that does not have
	 * exactly one column, for no rows, and for any exception.
	 */
	private Context3 getMinDateValue(String cacheKey, SqlIdentifier table, String column, String functionName) throws Exception
	{		
		if (column.equalsIgnoreCase("*")) return null;
		
		String sql = buildMinQuery(table, functionName, column);
		
		QueryResult rs = null;		
		
		try
		{				
			rs = executeQuery(cacheKey, null, sql, false);
			
			if (rs.getColumnCount() != 1) return null;
			
			while (rs.hasNext())
			{
				String data = rs.getValueAt(0) + "";
				return Context3.parse(data);
			}
			
			return null;
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			if (rs != null) try { rs.close(); } catch (Exception ex2) {}
		}
	}	
	
	/**
	 * Called from replicate() with the source identifier as cacheTable and the cache identifier as
	 * sourceTable, so the count and the deleted-row command are built against those arguments as
	 * passed. It returns 0 without work when there is no start time or the counted table is empty.
	 */
	private int replicateDeleted(String cacheKey, SqlIdentifier cacheTable, SqlIdentifier sourceTable, String column, Context3 lastModifiedTime) 
		throws Exception
	{	
		if (lastModifiedTime == null) return 0;	

		int count = countRows(sourceTable, column);
		if (count <= 0) return 0;		
		
		Context3 dtBegin = new Context3(lastModifiedTime.getDate());		
		// Look back no further than 28 days.
		Context3 dtMin = Context3.now();
		dtMin.addDays(defaultOffset);		
		// Clamps the start to at most 28 days ago. A last modified time 40 days old becomes now
		// minus 28 days; one 3 days old is kept.
		if (dtBegin.compareTo(dtMin) < 0)
			dtBegin = dtMin;	
		
		String sql = buildSelectSince(sourceTable, cacheTable, column, dtBegin);
		
		QueryResult rs = null;		
		int result = 0;
		
		try
		{
			rs = executeQuery(cacheKey, null, sql, false);
			
			result = rs.getRowsAffected();	
		}
		catch (Exception ex)
		{	
			// Errors are rethrown unless the ReplicateIgnoreDeletedErrors connection property or
			// the matching cache setting is true. In that case a warning is logged and 0 rows are
			// reported.
			boolean ignoreErrors = StringUtil.parseBoolean(connection.getStringProperty("ReplicateIgnoreDeletedErrors"), false) || 
					cacheConnection.getSettings().replicateIgnoreDeletedErrors;
			
			if (ignoreErrors == false) throw ex;
			
			connection.log(MessageCatalog.format("Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored."), 1);
		}
		finally
		{
			if (rs != null) try { rs.close(); } catch (Exception ex2) {}
		}
		
		return result;
	}	
	
	/**
	 * Used when the cache dialect is a ViewTable. It first copies every column of the source into
	 * the cache table. It then splits the non-key, non-pseudo columns into groups of (126 - key
	 * count) and appends all key columns to each group, so no batch exceeds 126 columns. Example:
	 * with 3 keys and 250 other columns, the groups hold 123, 123 and 4 columns, giving 126, 126
	 * and 7 with keys. Only the last batch's affected count is returned.
	 */
	private int replicateBatches(String cacheKey, SqlIdentifier table, SqlIdentifier temp, 
			String column, Context3 begin, Context3 end, boolean includeMin, boolean isReplicate) 
				throws Exception
	{
		String sql = buildSelectQuery(temp, table);
		executeQuery(cacheKey, null, sql, isReplicate);		

		int defaultMaxColumns = 126;
		int keyColumnCount = 0;	
		int result = 0;	
		
		Hashtable<String, ColumnSet2> columns = new Hashtable();
		
		ColumnSet2 cols = TypeResolver.loadColumns(connection, table.getSchema(), table.getTable(), table.getColumn());
		columns.put(table.getColumn().toLowerCase(), cols);			
		
		ExpressionList<ColumnRef3> keyList = new ExpressionList();
		ExpressionList<ColumnRef3> columnList = new ExpressionList();
		
		for (int i = 0; i < cols.size(); i++)
		{
			ColumnInfo2 col = cols.getColumn(i);
			// A column counts as a pseudo column only when its ISPSEUDOCOLUMN attribute equals
			// "true", ignoring case. Key columns are kept even when marked this way.
			boolean pseudoColumn = StringUtil.isEmpty(col.getAttribute("ISPSEUDOCOLUMN")) == false && col.getAttribute("ISPSEUDOCOLUMN").toLowerCase().equals("true");
			
			if (col.isPrimaryKey())
			{
				keyList.add(new ColumnRef4(col.getName()));
				keyColumnCount++;
			}
			else if (!pseudoColumn)
				columnList.add(new ColumnRef4(col.getName()));			
		}
		
		// A table without keys is accepted only when it has at most 126 columns, since no batch
		// could then carry a key to match rows across groups.
		if (keyList.size() == 0 && cols.size() > defaultMaxColumns)
			throw new Exception("This table cannot be replicated");
		
		ArrayList<AbstractSelectQuery> batches = new ArrayList();
		ExpressionList<ColumnRef3> current = new ExpressionList();
		
		boolean delimitIdentifiers = cacheConnection.getDriver().isDelimitedDialect();
		
		for (int i = 1; i <= columnList.size(); i++)
		{
			current.add(columnList.get(i - 1));
			
			if (i % (defaultMaxColumns - keyColumnCount) == 0 ||
					i == columnList.size())
			{
				current.addAll(keyList);					
				batches.add(buildTableDefinition(
							columns, 
							table, 
							current,
							cacheConnection.getDriver().getSchema(), 
							cacheConnection.getSettings(), 
							delimitIdentifiers));					
				current.clear();
			}
		}				
			
		for (AbstractSelectQuery query : batches)					
		{
			result = replicateBatch(cacheKey, temp, column, begin, end, includeMin, true, query);
		}
		
		return result;
	}
	
	private int replicateBatch(String cacheKey, SqlIdentifier table, String column, Context3 begin, Context3 end, boolean includeMin,
			boolean isReplicate, AbstractSelectQuery query) throws Exception
	{		
		CommandRequest command = new CommandRequest(null);
		
		if (cacheConnection.getSettings().useTempTable)
			command.setTempTable(true);
		
		command.setTable(table);	
		
		GroupedQuery cacheQuery = (GroupedQuery)query.clone();
		QueryResult rs = null;
		
		ParameterList params = null;
		BinaryExpression2 minFilter = null;
		BinaryExpression2 maxFilter = null;
		
		if (begin != null || end != null)
		{
			// When convertdatetimetogmt is true, both bounds are sent as UTC.
			boolean useUTC = connection.getBooleanProperty("convertdatetimetogmt", false);		
			params = new ParameterList();
			
			if (begin != null)
			{
				if (includeMin)
					minFilter = new BinaryExpression2(new ColumnRef4(column), ComparisonOperator.BIGGER_EQUAL, new ResourceBinding("@p1"));				
				else 
					minFilter = new BinaryExpression2(new ColumnRef4(column), ComparisonOperator.BIGGER, new ResourceBinding("@p1"));
				
				params.add(new ParamValue("@p1", Types.TIMESTAMP, (useUTC) ? begin.toUtc() : begin)); 		
			}
			
			if (begin != null && end != null)
			{				
				if (end != null)
				{
					String param = "@p2";					
					if (begin == null) param = "@p1";

					maxFilter = new BinaryExpression2(new ColumnRef4(column), ComparisonOperator.SMALLER_EQUAL, new ResourceBinding(param));
					params.add(new ParamValue(param, Types.TIMESTAMP, (useUTC) ? end.toUtc() : end)); 					
				}
			}
			
			for (int i = 0; i < params.size(); i++)
				params.get(i).setSize(Types.TIMESTAMP);			
		}
		
		if (minFilter != null && maxFilter != null)		
			cacheQuery.setSortFilter(new LogicalExpression2(minFilter, LogicalOp.And, maxFilter));
		else if (minFilter != null)
			cacheQuery.setSortFilter(minFilter);
		else if (maxFilter != null)
			cacheQuery.setSortFilter(maxFilter);
		
		command.setSelect(cacheQuery);		
		
		SqlBuilder builder = SqlBuilder.getInstance();		
		builder.setQuery(command);
		String sql = builder.build();			
		
		rs = executeQuery(cacheKey, params, sql, isReplicate);
		
		try
		{
			// Returns the driver's affected-row count; replicate() treats -1 as a failed batch.
			return rs.getRowsAffected();
		}
		finally
		{
			rs.close();
		}	
	}	
		
	/**
	 * Sends a command that prepares the cache table from the table definition. It checks deleted
	 * rows when force-cache is requested (by the statement or by the alterSchema setting) and
	 * prefer-cache is not; otherwise it checks updated rows. The table is truncated when settings
	 * ask for it or when there is no time-check column (null or "*").
	 */
	private void configureReplicate(String cacheKey, ReplicateQuery statement, 
			SqlIdentifier table, AbstractSelectQuery query, String column) throws Exception
	{
		CommandRequest command = new CommandRequest(null);		
		
		boolean isPreferCache = (statement != null && statement.isPreferCache());
		boolean isForceCache = ((statement != null && statement.isForceCache()) || cacheConnection.getSettings().alterSchema);		
		
		if (!isPreferCache && isForceCache)		
			command.setCheckDeleted(true);
		else
			command.setCheckUpdated(true);		
		
		command.setNoTransform(true);
		
		if (cacheConnection.getSettings().dropExisting)
			command.setDropExisting(true);
		
		if (cacheConnection.getSettings().withTruncate || column == null || column.equals("*"))
			command.setTruncate(true);
		
		command.setTable(table);
		command.setSelect(query);
		
		SqlBuilder builder = SqlBuilder.getInstance();		
		builder.setQuery(command);
		
		executeQuery(cacheKey, null, builder.build(), false);
	}
	
	/**
	 * Returns a cursor carrying the total rows inserted or updated. It returns 0 when the run is
	 * skipped by the tolerance check or ends in a ProviderException.
	 */
	public AbstractResultSet replicate(String cacheKey) throws Exception
	{			
		Context3 timeBegin = Context3.now();
		Context3 batchBegin = null;
		int cacheTolerance = 0;

		// Adds the clock-skew seconds to the CacheTolerance property (default 600). For example, a
		// skew of 30 gives 630.
		cacheTolerance = cacheConnection.getSettings().clockSkewInterval + 
				connection.getIntProperty("CacheTolerance", 600);		
		
		// A zero tolerance turns off the skip check below. That happens when caching is off or
		// when the drop or truncate options force a full reload.
		if (useCache == false || 
			connection.getSettingsSource().getOptions().dropExisting || 
			connection.getSettingsSource().getOptions().withTruncate)
			cacheTolerance = 0;
		
		@SuppressWarnings("unused")
		String provider = connection.getStringProperty("cacheprovider");
		@SuppressWarnings("unused")
		String location = connection.getStringProperty("cachelocation");
		int batchIntervalInMinutes = cacheConnection.getSettings().getReplicateIntervalInMinutes();
		
		// Stays null unless configured; only a configured name lets the start time come from the
		// source's minimum value.
		String minFunctionName = ClassCache.config.getString(ConfigKey.ReplicationMinFunction, (String)null);			
		
		ReplicateQuery replicate = this.query.getReplicate();		
		SqlIdentifier table = getCacheTable(replicate);	
		
		// table is the source identifier and temp is the cache table identifier; most calls below
		// take one or the other.
		SqlIdentifier temp = buildTable(cacheConnection, replicate);
		String name = replicate.getSourceName();
		String column = getTimeCheckColumn(connection, table.getColumn());
		ExpressionList<ColumnRef3> parsedColumns = replicate.getSelectedColumns();			
		
		Hashtable<String, ColumnSet2> columns = new Hashtable();		
		ColumnSet2 cols = TypeResolver.loadColumns(connection, table.getSchema(), table.getTable(), table.getColumn());
		columns.put(table.getColumn().toLowerCase(), cols);		
		
		ExpressionList<ColumnRef3> columnList = getReplicateColumns(cols, replicate.getSelectStatement(), parsedColumns);		
		
		boolean delimitIdentifiers = cacheConnection.getDriver().isDelimitedDialect();
		AbstractSelectQuery query = buildTableDefinition(columns, table, columnList, cacheConnection.getDriver().getSchema(), 
				cacheConnection.getSettings(), delimitIdentifiers);		
		
		// Serialises replication of the same cache table at thread level. perform waits up to
		// ReplicateWaitTime milliseconds, default 20 * 60 * 1000 = 1,200,000, and finish is called
		// in the finally block.
		ActionHandler handler = ScopeFactory.createScope(ReplicateLock.buildSchemaName(connection, temp.getSchema(), temp.getTable(), temp.getAlias()), ThreadScope.THREAD_LEVEL);
		TableSwapper swapper = new TableSwapper(cacheConnection.getDriver(), temp);		
		
		try
		{			
			int waitTime = StringUtil.parseIntOrDefault(connection.getStringProperty("ReplicateWaitTime"), 20 * (60 * 1000));
			handler.perform(waitTime);	
	
			// Read only after the lock is held, so it reflects any run that finished while this
			// one was waiting.
			Context3 lastModifiedTime = getLastModifiedTime(temp, name, column);

			// Skips the run when the last modified time is newer than the tolerance. With a
			// tolerance of 630, data modified 300 units ago is skipped.
			if (lastModifiedTime != null && cacheTolerance > 0 && Context3.now().differenceIn(lastModifiedTime, 3) < cacheTolerance)
			{
				connection.log("LastModifiedTime, '" + lastModifiedTime.toString() + "' is within Cache Tolerance. Skipping Replicate command.", 2);
				return new ListCursor(null, 0);
			}
	
			connection.log(MessageCatalog.format("Executed query: [{0}].", this.query.getCommandText()), 2);
			
			Context3 timeEnd = null;
			int getDeletedRows = 0;
			boolean hasLastModifiedColumn = !column.equalsIgnoreCase("*");
			boolean isCacheTable = isCacheTable(temp);
			// True only for a table that is not yet cached and is listed in
			// IgnoreIntervalsOnInitialReplicate. Such a table skips the start-date and
			// minimum-value lookups below.
			boolean ignoreBatchInterval = shouldIgnoreInterval(isCacheTable, table);	
			boolean useMinDate = false;
			
			swapper.restoreTable();		
			
			// With drop or truncate options on an existing cache table, the sync entries are
			// cleared and the table is replaced, and the run then proceeds as for a new table.
			if ((connection.getSettingsSource().getOptions().dropExisting || 
					connection.getSettingsSource().getOptions().withTruncate) && isCacheTable != false)
			{
				deleteLogEntries(cacheConnection, temp);	
				swapper.replaceTable();
				isCacheTable = false;
			}

			configureReplicate(cacheKey, replicate, temp, query, column);				
			
			if (hasLastModifiedColumn)
			{
				// An old time is ignored when the cache table does not exist, so a new table is
				// filled from the configured start, from the minimum value, or in full.
				if (isCacheTable == false)
					lastModifiedTime = null;
				
				if (!ignoreBatchInterval && lastModifiedTime == null) 
				{
					String config = cacheConnection.getSettings().replicateStartDate;						
					if (StringUtil.isEmpty(config) == false)
					{
						try
						{
							lastModifiedTime = Context3.parse(config);
						}
						catch (Exception ex)
						{
							throw Messages2.create("ReplicationException", "Failed to parse ReplicateStartDate.");
						}
					}
				}						
				
				// The minimum-value start is taken from the source with includeMin set, so the
				// earliest row itself is included in the first batch.
				if (!ignoreBatchInterval && lastModifiedTime == null && !StringUtil.isEmpty(minFunctionName)) 								
				{					
					lastModifiedTime = getMinDateValue(cacheKey, table, column, minFunctionName);							
					useMinDate = true;
				}	

				// Null when the interval is not positive, there is no start, or start plus
				// interval is not before now. A null end makes the first batch open-ended and the
				// loop ends after it.
				timeEnd = offsetDate(lastModifiedTime, batchIntervalInMinutes);
				
				// Deleted-row detection runs only against an existing cache table.
				if (supportsGetDeleted(connection, replicate, table) && isCacheTable)	
				{
					getDeletedRows = replicateDeleted(cacheKey, table, temp, column, lastModifiedTime);
				}
			}
			
			int batchResult = 0;
			int successCount = 0;
			
			// The session registry entry for this cache key stays enabled during the batches and
			// is disabled in the finally block.
			if (!StringUtil.isEmpty(cacheKey))
				SessionRegistry.setEnabled(cacheKey, true);
			
			// Example with start 08:00, a 60-minute interval and now 10:30: the batches are
			// (08:00, 09:00], (09:00, 10:00], and then > 10:00 with no upper bound, because 11:00
			// is not before now. The loop ends after that batch. A null start gives a single
			// unfiltered batch.
			while (true) 
			{
				if (lastModifiedTime != null)
					batchBegin = new Context3(lastModifiedTime.getDate());

				if (cacheConnection.getDriver().getDialect() instanceof ViewTable)
					batchResult = replicateBatches(cacheKey, table, temp, column, lastModifiedTime, timeEnd, useMinDate, true);
				else
					batchResult = replicateBatch(cacheKey, temp, column, lastModifiedTime, timeEnd, useMinDate, true, query);
								
				// Only the first batch may use >=; later windows begin at the previous end, which
				// was already included.
				if (useMinDate)
					useMinDate = false;
				
				// If the batch result (i.e. rows modified) is -1 then the batch failed
				if (batchResult > -1)
				{
					successCount += batchResult;				
					
					// Records cumulative progress after every successful batch, using the window
					// end (or the run start for an open-ended batch) and the run start.
					writeLogEntry(cacheConnection, "", temp, 
							(timeEnd == null) ? timeBegin : timeEnd, timeBegin, successCount);					
	
					if (timeEnd == null) break;
					
					lastModifiedTime = new Context3(timeEnd.getDate());	
					
					// If we were unable to modify values in our cache table, let's go another interval
					if (batchResult == 0)
						timeEnd = offsetDate(timeEnd, batchIntervalInMinutes);	
					else
						timeEnd = offsetDate(lastModifiedTime, batchIntervalInMinutes);							
				} 
				else 
					break;
			}
			
			timeEnd = Context3.now();
			
			StringBuilder builder = new StringBuilder();
			builder.append(MessageCatalog.format("Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).", 
					this.query.getCommandText(), getDeletedRows, successCount, StringUtil.dateDiff(timeEnd.getDate(), timeBegin.getDate(), "millisecond")));
					
			connection.log(builder.toString(), 1);

			// Reached only after the loop completes, so the swapper's backup is discarded only on
			// success.
			swapper.dropBackup();			
		
			return new ListCursor(null, successCount);
		} 
		catch (ProviderException pe)
		{
			// Returns a zero count without writing an error entry; the lock and session registry
			// are still released in finally.
			return new ListCursor(null, 0);
		} 
		catch (Exception e) 
		{		
			Context3 errorTime = null;
			
			// The window start is recorded in the error entry only when the shared handle is
			// present, not busy and not stale. It is the failed batch's start plus the interval,
			// or that start when the offset is null.
			if (connection.getSettingsSource().state.handle != null && connection.getSettingsSource().state.handle.busy == false
					&& connection.getSettingsSource().state.handle.stale == false)
			{	
				Context3 errorTime2 = offsetDate(batchBegin, batchIntervalInMinutes);
				errorTime = errorTime2 != null ? errorTime2 : batchBegin;				
			}	
			
			swapper.restoreTable();	
					
			writeLogEntry(cacheConnection, StringUtil.getMessage(e), temp, errorTime, timeBegin, -1);		
			
			// The shared handle is released and cleared so later commands on this settings source
			// do not reuse it.
			if (connection.getSettingsSource().state.handle != null)
			{
				connection.getSettingsSource().state.handle.release();
				connection.getSettingsSource().state.handle = null;
			}
		
			throw e;			
		}
		finally
		{	
			handler.finish();		
			
			if (cacheKey != null)
				SessionRegistry.setEnabled(cacheKey, false);
		}
	}	
				
	private void deleteLogEntries(CacheConnection connection, SqlIdentifier table) throws Exception
	{
		SyncStatusTable table2 = new SyncStatusTable(connection);
		table2.delete(table);
		table2.close();				
	}
	
	/**
	 * An empty header writes status "S" with "Records affected: N"; any other header writes status
	 * "E" with the header as the message.
	 */
	private void writeLogEntry(CacheConnection connection, String header, SqlIdentifier table, 
			Context3 beginDate, Context3 endDate, int successCount) 
		throws Exception
	{	
		SyncStatusTable table2 = new SyncStatusTable(connection);
		
		String messagePrefix = "";
		String message = "";
		String status = "";
		
		if (StringUtil.isEmpty(header))
		{			
			status = "S";
			messagePrefix = "Records affected: ";
			message = messagePrefix + successCount;
		}
		else				
		{			
			status = "E";						
			message = header;
		}	
		
		table2.save(table, beginDate, endDate, status, message);	
		table2.close();		
	}	

	/**
	 * Truncates only for a delimited dialect with a positive length, keeping the suffix whole.
	 * Example: prefix "ORDERS_ARCHIVE", suffix "_T", length 10 gives 16 >= 10, so the result is
	 * "ORDERS_A" + "_T". The length must be at least the suffix length when truncation happens.
	 */
	public static String limitLength(JdbcCommand connection, int length, String prefix, String suffix)
	{
		String result = prefix + suffix;

		if (connection.isDelimitedDialect() && length > 0)
		{
			if (result.length() >= length)
				result = prefix.substring(0, length - suffix.length()) + suffix;
		}

		return result;
	}	
	
	/**
	 * Example: 09:00 plus 60 gives 10:00, which is returned if now is 10:30; if now is 09:45, null
	 * is returned. This null is how the batch loop knows the current window reaches the present.
	 */
	private Context3 offsetDate(Context3 input, int intervalInMinutes)
	{
		int offset = intervalInMinutes;
		
		if (offset > 0 && input != null)
		{
			Context3 res = new Context3(input.getDate());
			res.addMinutes(offset);			
			
			if (res.compareTo(Context3.now()) < 0)				
				return res;
		}
		
		return null;
	}		
	
	/**
	 * Parses "key=a,b;other=c" and returns the values for the key, compared ignoring case. It
	 * returns null for empty input and an empty array when no key matches.
	 */
	@SuppressWarnings("unused")
	private static String[] getValueList(String key, String input) throws FunctionException
	{
		if (StringUtil.isEmpty(input)) return null;		
		// Split key, value pairs by ';'
		String[] pairs = input.split(";");
		
		for (String pair : pairs)
		{
			// Split key from value by '='
			String keyName = pair.split("=")[0];
			String value = pair.split("=")[1];
			
			// If the name of our key matches the key we're looking for,
			// we expect it to have a list of values
			if (keyName.toLowerCase().equals(key.toLowerCase()))
			{
				// Split our values by ','
				String[] aValues = value.split(",");
				
				return aValues;
			}			
		}
		
		return new String[0];
	}
	
	/**
	 * Returns the first candidate that exists in the column set, or "*" when none match or the
	 * candidates are null.
	 */
	private static String findTimeColumn(ColumnSet2 columns, String[] values) throws FunctionException
	{				
		String result = "*";
		
		if (values != null)
		{
			for (String val : values)
			{
				if (columns.hasColumn(val))
					result = val;
				if (!result.equals("*"))
					break;				
			}			
		}
				
		return result;		
	}	

	/**
	 * Candidates from the ReplicateTimeCheckColumns connection property (comma-delimited) come
	 * before those from configuration (semicolon-delimited), so the connection's choice wins when
	 * both match.
	 */
	private static String getTimeCheckColumn(RedisConnection2 connection, String table) throws Exception
	{	
		String connString = StringUtil.defaultIfEmpty(connection.getStringProperty("ReplicateTimeCheckColumns"), "");
		String configString = StringUtil.join(";", ClassCache.config.getStringArray(ConfigKey.ReplicationTimeCheckColumns, new String[] { "" }));		
	
		Vector<String> listValues = splitValues(connString, table, ',');
		listValues.addAll(splitValues(configString, table, ';'));
		
		return findTimeColumn(
			connection.getColumns(null, null, table),			
			listValues.toArray(new String[0]));
	}
	
	/**
	 * A key-only entry is a candidate for every table. A key=value entry counts only when its key
	 * matches this table name; its value may list several columns separated by commas, and each is
	 * added in order.
	 */
	private static Vector<String> splitValues(String command, String table, char delimeter) throws Exception
	{		
		Vector<String> result = new Vector();		
		
		ConnectionStringParser parser = new ConnectionStringParser(command);		
		parser.setAcceptKeyOnly(true);	
		parser.setDelimiter(delimeter);
		
		Triple2 pair = parser.nextPair();
		
		while (pair != null)
		{
			if (pair.third == null)
				result.add(pair.first);
			else if (StringUtil.sameText(table, pair.first))
			{
				if (pair.third.contains(","))
				{
					String[] temps = StringUtil.split(pair.third, true, ",");
					if (temps != null)					
						for (int i = 0; i < temps.length; i++)
							result.add(temps[i]);
				}
				else
					result.add(pair.third);
			}			
			pair = parser.nextPair();
		}		
		
		return result;
	}
	
	/**
	 * Always false for an existing cache table. Otherwise true when the identifier's getColumn()
	 * name equals any configured entry, ignoring case.
	 */
	private boolean shouldIgnoreInterval(boolean isCacheTable, SqlIdentifier table)
	{
		boolean result = false;
		if (isCacheTable) return false;
		
		String tableName = table.getColumn().toLowerCase();
		
		String[] values = ClassCache.config.getStringArray(ConfigKey.IgnoreIntervalsOnInitialReplicate);
		if (values != null)
		{
			for (String v : values)
			{
				if (v.toLowerCase().equals(tableName))
					result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * getDeleted is only supported when ReplicationSupportDeleted is enabled in the configuration
	 * and neither Truncate nor Skip Deleted is set.
	 */
	private boolean supportsGetDeleted(RedisConnection2 connection, AbstractStatement command, SqlIdentifier table) throws FunctionException
	{
		// The command is cast to CommandRequest, so callers must pass that type.
		boolean isTruncate = ((CommandRequest)command).isTruncate() || cacheConnection.getSettings().skipDeleted;
		boolean configValue = ClassCache.config.getBoolean(ConfigKey.ReplicationSupportDeleted, false);
		
		if (!configValue || isTruncate)
			return false;
		
		TableInfo3 info = TypeResolver.loadTableInfo(connection, table.getSchema(), table.getTable(), table.getColumn(), true, false);
		
		// A non-empty SupportGetDeleted table property overrides the default of true.
		if (info != null && !StringUtil.isEmpty(info.getProperty("SupportGetDeleted")))
		{
			return StringUtil.parseBoolean(info.getProperty("SupportGetDeleted"), false);
		}				
		
		return true;
	}
	
	/**
	 * Name comparison uses StringUtil.sameText.
	 */
	private static boolean containsColumn(ExpressionList<ColumnRef3> columns, String key)
	{
		for (int j = 0; j < columns.size(); j++)
		{
			if (StringUtil.sameText(key, columns.get(j).getName()))
				return true;
		}
		
		return false;
	}	
	
	private static SqlIdentifier getCacheTable(ReplicateQuery replicate)
	{
		// The table of the inner select is used when the replicate statement has one; otherwise
		// the statement's own table is used.
		return (replicate.getSelectStatement() != null) ? 
				replicate.getSelectStatement().getTable() : 
					replicate.getTable();
	}	
	
	/**
	 * The cache name is the source name, limited to columnNameMaxSize for delimited dialects. With
	 * a select, the schema and table parts come from the replicate statement's table; otherwise
	 * the driver's schema is used.
	 */
	private static SqlIdentifier buildTable(CacheConnection connection, ReplicateQuery replicate)
	{	
		String name = limitLength(
			connection.getDriver(), 
			connection.getSettings().columnNameMaxSize, 
			replicate.getSourceName(), "");	
		
		if (replicate.getSelectStatement() != null)
		{
			return new SqlIdentifier(
				replicate.getTable().getSchema(), 
				replicate.getTable().getTable(), 
				name);
		}		
		else
		{
			return new SqlIdentifier(
				null, 
				connection.getDriver().getSchema(),				
				name, name, null, null, null, null);
		}
	}	

	/**
	 * Builds a one-column SELECT MAX(column) FROM table.
	 */
	private static String buildMaxQuery(SqlIdentifier table, String column) 
	throws Exception
	{
		SqlBuilder builder = SqlBuilder.getInstance();
		builder.setQuery(new GroupedQuery(null));
		
		ExpressionList<QualifiedObject> columns = new ExpressionList();
		ExpressionList<AbstractValue> parameters = new ExpressionList();
		
		parameters.add(new ColumnRef4(column));
		
		columns.add(new FunctionCall2("MAX", "Max", parameters, null));
		
		builder.setColumns(columns);
		builder.setTable(table);
		
		return builder.build();		
	}
	
	/**
	 * Same shape as buildMaxQuery, but applies the configured function name to the column.
	 */
	private static String buildMinQuery(SqlIdentifier table, String functionName, String column) 
	throws Exception
	{	
		SqlBuilder builder = SqlBuilder.getInstance();
		builder.setQuery(new GroupedQuery(null));
		
		ExpressionList<QualifiedObject> columns = new ExpressionList();
		ExpressionList<AbstractValue> parameters = new ExpressionList();
		
		parameters.add(new ColumnRef4(column));
		
		columns.add(new FunctionCall2(functionName, "Min", parameters, null));
		
		builder.setColumns(columns);
		builder.setTable(table);
		
		return builder.build();		
	}	
	
	/**
	 * Builds SELECT COUNT(column) FROM table; countRows reads its single value.
	 */
	private static String buildCountQuery(SqlIdentifier table, String column)
	throws Exception
	{
		SqlBuilder builder = SqlBuilder.getInstance();
		builder.setQuery(new GroupedQuery(null));
		
		ExpressionList<QualifiedObject> columns = new ExpressionList();
		ExpressionList<AbstractValue> parameters = new ExpressionList();
		
		parameters.add(new ColumnRef4(column));
		
		columns.add(new FunctionCall2("COUNT", "Count", parameters, null));
		
		builder.setColumns(columns);
		builder.setTable(table);
		return builder.build();				
	}

	/**
	 * Reads from temp where column >= begin, with begin embedded as a DATETIME literal rather than
	 * bound as a parameter, and targets table with the command.
	 */
	private static String buildSelectSince(SqlIdentifier table, SqlIdentifier temp,
			String column, Context3 begin) throws Exception
	{
		GetDeletedStatement query = new GetDeletedStatement(null);	
		query.setFromTable(temp);
		query.setWhere(new BinaryExpression2(new ColumnRef4(column), ComparisonOperator.BIGGER_EQUAL, 
			new ResourceBinding(new ColumnValue(DataType2.DATETIME, begin.toString()))));
		
		SqlBuilder builder = SqlBuilder.getInstance();
		CommandRequest command = new CommandRequest(null);		
		
		command.setTable(table);
		command.setSelect(query);
		builder.setQuery(command);
			
		return builder.build();
	}	
	
	/**
	 * Copies every column (wildcard) from the second argument into the first, with NoTransform set
	 * on the command.
	 */
	private static String buildSelectQuery(SqlIdentifier table, SqlIdentifier temp) 
	throws Exception
	{
		GroupedQuery select = new GroupedQuery(null);
		
		ExpressionList<ColumnRef3> columns = new ExpressionList();
		columns.add(new WildcardName());
		
		select.setFrom(temp);
		select.setColumns(columns);
		
		SqlBuilder builder = SqlBuilder.getInstance();		
		
		CommandRequest command = new CommandRequest(null);	
		
		command.setTable(table);
		command.setNoTransform(true);
		command.setSelect(select);
		
		builder.setQuery(command);		
		
		return builder.build();		
	}	
	
	/**
	 * Renders a SELECT of the given columns, parses it back and lets ColumnNameTranslator rewrite
	 * the names for the cache schema, options and delimiting. The rewritten select is returned for
	 * use as a table definition.
	 */
	private static AbstractSelectQuery buildTableDefinition(Hashtable<String, ColumnSet2> source, SqlIdentifier table, ExpressionList<ColumnRef3> columns, String schema, CacheOptions options, boolean isDelimited) 
	throws Exception
	{		
		SqlBuilder builder = SqlBuilder.getInstance();

		builder.setQuery(new GroupedQuery(null));
		builder.setColumns(columns);
		builder.setTable(table);

		SqlStatement statement = SqlStatement.parse(builder.build());				
	
		ColumnNameTranslator translator = new ColumnNameTranslator(source, statement.getParsed(), true, schema, options, isDelimited);
		translator.rewrite(statement);		

		AbstractSelectQuery query = statement.getSelect();
		return query;
	}	
	
	/**
	 * A null select means all columns. Explicit columns are added unless they are already in
	 * replicateColumns, and at least one of them must be a primary key. A wildcard stops the walk
	 * and adds every table column not already in replicateColumns, aliased to its own name.
	 */
	private static ExpressionList<ColumnRef3> getReplicateColumns(ColumnSet2 table, AbstractStatement from, ExpressionList<ColumnRef3> replicateColumns) throws FunctionException
	{
		ExpressionList<ColumnRef3> columns = new ExpressionList();			
		boolean found = (from == null);
		boolean isWildcard = (from == null) ? true : false;
		
		if (from != null)
		{
			ExpressionList<ColumnRef3> temp = from.getColumns();
			for (int i = 0; i < temp.size(); i++)
			{
				ColumnRef3 cr = temp.get(i);
				if (cr instanceof WildcardName)
				{
					isWildcard = true;
					found = true;
					break;
				}
				
				if (!containsColumn(replicateColumns, cr.getName()))
					columns.add(new ColumnRef4(cr.getName(), cr.getAlias()));				
				// The key check covers only columns seen before a wildcard; a wildcard marks the
				// key as found.
				if (!found)
				{
					ColumnInfo2 col = table.getColumn(cr.getName());		
					if (col != null && col.isPrimaryKey())
						found = true;
				}			
			}
		}
		
		// Make sure we have at least one primary key field in our columns
		if (!found)
			throw new FunctionException("ReplicationException",
				"You must SELECT the primary key to replicate this table.");
		
		if (isWildcard)
		{
			for (int i = 0; i < table.size(); i++)
			{
				ColumnInfo2 cr = table.getColumn(i);
				if (!containsColumn(replicateColumns, cr.getName()))				
					columns.add(new ColumnRef4(cr.getName(), cr.getName()));
			}
		}
			
		return columns;
	}	
}
