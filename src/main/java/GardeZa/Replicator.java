/*
 * Copies a source table into a cache table on the cache session. replicate() locks the cache table
 * and reads the last checkpoint from the sync status table, falling back to MAX of the time-check
 * column. It then copies rows in windows of ReplicateInterval minutes until a window would reach
 * the present, writing a status row after each window. The builder methods render SQL through
 * DialectFactory, and executeQuery runs it on the connection. The constructor binds the shared
 * cache session to the connection, and every later query on that session relies on it.
 */
package GardeZa;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class Replicator {
	protected AbstractCsvConnection context;
	protected Session database;
	protected ParsedStatement command;
	/**
	 * Off by default. While false, replicate() sets the tolerance to 0, so a recent checkpoint
	 * never causes a run to be skipped.
	 */
	private boolean useCacheTolerance = false;
	/**
	 * Day offset added to now to bound the deleted-row check. With -28, a checkpoint older than 28
	 * days is moved forward to now minus 28 days.
	 */
	private static final int lookbackDays = -28;

	public void setUseCacheTolerance(boolean value) {
		useCacheTolerance = value;
	}

	/**
	 * Takes the session from the connection's metadata cache and records the connection as its
	 * owner, so all later cache queries in this class share that one session.
	 */
	Replicator(AbstractCsvConnection context, ParsedStatement command)
			throws Exception {
		this.context = context;
		this.command = command;

		database = context.getMetadataCache().getSession();
		database.owner = this.context;
	}

	/**
	 * Resolves the source and cache tables the same way replicate() does. Returns the
	 * skew-adjusted checkpoint, or null when the source has no usable time-check column.
	 */
	public DateValue2 getLastModified() throws Exception {
		ReplicateStatement replicate = command.getReplicate();
		TableRef table = resolveTable(replicate);
		TableRef ctable = resolveCacheTable(database, replicate);
		
		String timeCheckColumn = getTimeCheckColumn(context, table.getName());

		return queryLastModified(ctable, replicate.getKey(), timeCheckColumn);
	}

	private ResultCursor executeQuery(String cacheName,
			ExecutionContext params, String sql, boolean inNetworkThread)
			throws Exception {
		StatementFactory3 factory = new StatementFactory3();
		AbstractDataStatement stmt = factory.createStatement(context, 
				1, sql);

		// Route the statement through the named cache when one is given.
		if (!StringUtil.isBlank(cacheName) && stmt instanceof CacheQueryCommand2) {
			((CacheQueryCommand2) stmt).setCacheName(cacheName);
		}

		// Refreshes the metadata cache key before each execution, passing on whether the caller
		// runs on the network thread.
		stmt.getConnection().getMetadataCache().updateCacheKey(inNetworkThread);
		if(stmt instanceof AutoCacheQuery)
			((AutoCacheQuery)stmt).setCacheMode(1);
		return stmt.execute(params);
	}

	private boolean supportsReplication(TableRef cacheTable) {
		return (database.isReplicable(cacheTable));
	}
	
	/**
	 * Counts cache rows via COUNT of the time-check column on the cache session. On an error it
	 * reports at progress level 0 and returns the count read so far, which is 0 if nothing was
	 * read.
	 */
	private int countRows(TableRef ctable, String timeCheckColumn) throws Exception {
		int count = 0;
		ResultCursor rs = null;
		StringBuffer response = new StringBuffer();
		long startTime = System.currentTimeMillis();
		try {
			// Each acquire is paired with the release in finally; if the release were skipped, the
			// shared cache session would stay held.
			database.acquire();

			String sql = buildCountQuery(ctable, timeCheckColumn);
			response.append("Executed cache query: "+sql);
			rs = database.execute(new Query(ParsedStatement.parse(sql),
					1), null, 0);
			while (rs.isOpen()) {
				count = (Integer) rs.getValueAt(0, 4);
			}
		} catch (Exception e) {
			response.append("Error: " + StringUtil.describe(e));
			context.onProgress(response.toString(), 0);
		} finally {
			try {
				database.release();
			} catch (Exception e) {
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}

		long endTime = System.currentTimeMillis();
		response.append(" Success: ");
		response.append("(").append(endTime - startTime).append(" ms)");
		context.onProgress(response.toString(), 1);
		return count;
	}

	/**
	 * For the '*' pseudo column it returns null, because there is no column to take a maximum of.
	 * Otherwise the sync status table is tried first, and MAX(col) on the cache table is queried
	 * only when no status row exists. The result is moved back by clockSkewInterval seconds, so a
	 * checkpoint of 12:00:00 with a skew of 30 becomes 11:59:30 and rows near the boundary are
	 * fetched again.
	 */
	private DateValue2 queryLastModified(TableRef ctable, String key, String timeCheckColumn)
			throws Exception {

		if (timeCheckColumn.equalsIgnoreCase("*")) {
			return null;
		}

		DateValue2 value = null;
		ResultCursor rs = null;
		StringBuffer response = new StringBuffer();
		long startTime = System.currentTimeMillis();
		// try cache status table first
		SyncStatusTable table = new SyncStatusTable(database);
		CalendarDate lastModTime = table.getLastModTime(ctable, key);
		value = (lastModTime == null) ? null : new DateValue2(lastModTime.toDate());
		// The status table is closed before the cache session is acquired for the fallback query.
		table.close();
		if (value == null) {
			try {
				database.acquire();

				String sql = buildMaxQuery(ctable, timeCheckColumn);
				response.append(MessageCatalog.format(
						"Get last modified datetime from '{0}' cache table.",
						new Object[] { ctable.getName() }));
				rs = database.execute(new Query(ParsedStatement.parse(sql),
						1), null, 0);
				while (rs.isOpen()) {
					value = (DateValue2) rs.getObject(0);
				}
			} catch (Exception e) {
				if (response.length() > 0) {
					response.append(" ");
				}
				response.append(MessageCatalog.format("Error: {0}",
						new Object[] { StringUtil.describe(e) }));
				context.onProgress(response.toString(), 5);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
				try {
					database.release();
				} catch (Exception e) {
				}
			}
		}

		// The elapsed time covers both the status-table lookup and any MAX query.
		long endTime = System.currentTimeMillis();
		response.append(" "); 
		response.append(MessageCatalog.format("Success: ({0} ms).",
				(endTime - startTime)));
		context.onProgress(response.toString(), 1);

		// Take off the appropriate skew time.
		if(value != null)
			value.addSeconds(-database.getOptions().clockSkewInterval);
		return value;
	}

	/**
	 * Finds the earliest time-check value in the source through the configured function.
	 * replicate() uses it as the first lower bound when no checkpoint or start date exists. Any
	 * query error yields null instead of failing the run.
	 */
	private DateValue2 queryMinValue(String cacheName, TableRef table, String timeCheckColumn,
			String function) throws Exception {
		
		if (timeCheckColumn.equalsIgnoreCase("*")) {
			return null;
		}

		DateValue2 value = null;
		String sql = null;
		ResultCursor rs = null;
		sql = buildMinQuery(table, function, timeCheckColumn);

		try {
			rs = executeQuery(cacheName, null, sql, false);
			if(rs.getColumnCount() == 1 && rs.isOpen()){
				// The value is turned into text and then parsed, so any column type whose string
				// form DateValue2.parse accepts will work.
				value = DateValue2.parse(rs.getObject(0)+"");
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
		return value;
	}

	/**
	 * Returns 0 without querying the source when there is no checkpoint or the cache holds no rows
	 * with a time value. Otherwise it runs a modified-since query into the cache and returns the
	 * cursor's row count.
	 */
	private int countDeletedRows(String cacheName, TableRef table, TableRef ctable, String checkCol,
			DateValue2 lasttime) throws Exception {
		if(lasttime == null){
			return 0;
		}

		if (countRows(ctable, checkCol) <= 0) {
			return 0;
		}
		
		// Works on a copy so that clamping does not change the caller's checkpoint.
		DateValue2 deleteCheckTime = new DateValue2(lasttime.toDate());
		DateValue2 backInTime = DateValue2.now();
		backInTime.addDays(lookbackDays);

		// A checkpoint from 60 days ago is replaced by now minus 28 days. A checkpoint from 3 days
		// ago is kept.
		if (deleteCheckTime.compareTo(backInTime) < 0)
			deleteCheckTime = backInTime;

		String sql = buildModifiedSinceQuery(ctable, table, checkCol, deleteCheckTime);

		ResultCursor rs = null;
		int rows = 0;
		try {
			rs = executeQuery(cacheName, null, sql, false);
			// The caller reports this count as the deleted-row total.
			rows = rs.getRowCount();
		} catch (Exception e) {
			// Support for ignoring delete check errors
			String obj = context.getProperty("ReplicateIgnoreDeletedErrors");
			// Either the connection property or the cache option enables it.
			boolean ignore = StringUtil.toBoolean(obj, false)
					|| database.getOptions().replicateIgnoreDeletedErrors;
			if (ignore) {
				context.onProgress(MessageCatalog.format("Warning: ReplicateIgnoreDeletedErrors is set to " +
						"true, an error occured in GETDELETED but was ignored."), 1);
			} else {
				throw e;
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}

		return rows;
	}

	/**
	 * Splits the source's non-key, non-pseudo columns into groups so that each SELECT holds at
	 * most maxCols columns including every key. Each group is replicated with the same time
	 * window. It returns the count reported for the last group.
	 */
	private int replicateInBatches(String cacheName,
			TableRef table, TableRef ctable, String checkCol, DateValue2 lastTime,
			DateValue2 maxNextCheck, boolean inclusive, boolean inNetworkThread)
			throws Exception {
		// pre-replicate to setup table and keys if necessary
		executeQuery(cacheName, null, buildSelectQuery(ctable, table), inNetworkThread);

		int rows = 0;
		int maxCols = 126;
		int keys = 0;
		Hashtable<String, ColumnMetaDataList> remoteColumns = new Hashtable<String, ColumnMetaDataList>();
		ColumnMetaDataList cols = TypeCodes.columnsOf(context, table
				.getCatalog(), table.getSchema(), table.getName());
		remoteColumns.put(table.getName().toLowerCase(), cols);
		CloneableList selectedFields = new CloneableList();
		CloneableList keyFields = new CloneableList();
		for (int i = 0; i < cols.size(); i++) {
			Column col = cols.getColumn(i);
			boolean isPseudo = false;
			// Columns whose ISPSEUDOCOLUMN extra info is "true" (case-insensitive) are left out of
			// the groups unless they are keys.
			if (!StringUtil.isBlank(col.getExtraInfo("ISPSEUDOCOLUMN")) && 
					col.getExtraInfo("ISPSEUDOCOLUMN").toLowerCase().equals("true")) {
				isPseudo = true;
			}
			if (col.isKey()) {
				keyFields.add(new TypedFunctionItem(col.getName()));
				keys++;
			}
			else {
				if (!isPseudo) {
					selectedFields.add(new TypedFunctionItem(col.getName()));
				}
			}
		}
		
		// A keyless table is rejected only when its total column count is above maxCols. Keys are
		// appended to every group, so without keys the groups share no columns.
		if (keyFields.size() == 0 && cols.size() > maxCols) {
			throw new Exception("This table cannot be replicated");
		}
		
		ArrayList<AbstractRowSource> selects = new ArrayList<AbstractRowSource>();
		CloneableList fields = new CloneableList();
		boolean isLowPrecisionDatabase = database.getDbSession().usesPlainAdapter();
		for (int i = 1; i <= selectedFields.size(); i++) {
			fields.add(selectedFields.get(i - 1));
			// With 2 keys, a group closes every 124 selected fields. For 300 fields, groups close
			// at i = 124, 248 and 300, giving SELECTs of 126, 126 and 54 columns.
			if (i % (maxCols - keys) == 0 || i == selectedFields.size()) {
				fields.addAll(keyFields);
				selects.add(buildReplicateCommand(remoteColumns, table, fields, database.getDbSession().getSchema(), 
						database.getOptions(), isLowPrecisionDatabase));
				// The list is reused for the next group, so it is cleared only after its contents
				// have been built into a command.
				fields.clear();
			}
		}
		
		for (AbstractRowSource select : selects) {
			rows = replicateBatch(cacheName, ctable, checkCol, lastTime, maxNextCheck, inclusive, true, select);
		}
		
		return rows;
	}
	
	/**
	 * Wraps a copy of the select in a SubQuery aimed at the cache table and adds a time-window
	 * filter on checkCol. It renders SQL through the dialect, runs it, and returns the cursor's
	 * row count.
	 */
	private int replicateBatch(String cacheName,
			TableRef ctable, String checkCol, DateValue2 lastTime,
			DateValue2 maxNextCheck, boolean inclusive, boolean inNetworkThread, AbstractRowSource select) throws Exception {

		SubQuery subQuery = new SubQuery(null);
		if (database.getOptions().useTempTable) {
			subQuery.setUseTempTable(true);
		}
		subQuery.setTable(ctable);
		// The clone keeps setFilter from changing the shared select, which replicate() passes
		// again in every window iteration.
		SelectQuery command = (SelectQuery) select.clone();

		ExecutionContext rowCountParams = null;
		ComparisonExpression dateCloseCalls = null;
		ComparisonExpression dateFarCalls = null;
		// With neither bound given, the query carries no filter and no parameters, which means one
		// full copy.
		if (lastTime != null || maxNextCheck != null) {
			boolean useGmt = context.getBooleanProperty(
					"convertdatetimetogmt", false);
			rowCountParams = new ExecutionContext();
			if (lastTime != null) {
				// Only the first window after a min-value start uses >=, so the earliest row is
				// included. Later windows use >, and since each upper bound is <=, windows (10:00,
				// 10:30] and (10:30, 11:00] never fetch a row twice.
				if (inclusive) {
					dateCloseCalls = new ComparisonExpression(
							new TypedFunctionItem(checkCol),
							CompareOperator.BIGGER_EQUAL, new CellReference(
									"@p1"));
				} else {
					dateCloseCalls = new ComparisonExpression(
							new TypedFunctionItem(checkCol),
							CompareOperator.BIGGER, new CellReference("@p1"));
				}

				// The lower bound goes into @p1. It is converted to UTC when convertdatetimetogmt
				// is true.
				rowCountParams.add(new ParameterDeclaration("@p1", Types.TIMESTAMP,
						(useGmt) ? lastTime.toUtc() : lastTime));
			}
			if (lastTime != null && lastTime != null) {
				if (maxNextCheck != null) {
					String column = "@p2";
					if (lastTime == null) {
						column = "@p1";
					}
					dateFarCalls = new ComparisonExpression(
							new TypedFunctionItem(checkCol),
							CompareOperator.SMALLER_EQUAL, new CellReference(
									column));

					rowCountParams.add(new ParameterDeclaration(column, Types.TIMESTAMP,
							(useGmt) ? maxNextCheck.toUtc() : maxNextCheck));
				}
			}

			// Every bound parameter is forced to TIMESTAMP before execution.
			for (int i = 0; i < rowCountParams.size(); i++) {
				rowCountParams.get(i)
						.setType(Types.TIMESTAMP);
			}
		}

		// When both bounds exist the filter is lower AND upper. Otherwise whichever single bound
		// exists is used alone.
		if (dateCloseCalls != null && dateFarCalls != null) {
			command.setFilter(new LogicalExpression(dateCloseCalls,
					LogicalOperator.And, dateFarCalls));
		} else {
			if (dateCloseCalls != null) {
				command.setFilter(dateCloseCalls);
			} else if (dateFarCalls != null) {
				command.setFilter(dateFarCalls);
			}
		}

		subQuery.setQuery(command);

		DialectFactory dialectReplicate = DialectFactory.getDefault();
		dialectReplicate.setStatement(subQuery);
		String query = dialectReplicate.getSql();

		ResultCursor rs = executeQuery(cacheName, rowCountParams, query, inNetworkThread);

		try {
			// The cursor is closed in finally even if reading the row count throws.
			return rs.getRowCount();
		} finally {
			rs.close();
		}
	}

	/**
	 * Issues the first cache-building statement from select into the cache table, with key
	 * handling enabled. The flags set on the SubQuery come from the REPLICATE statement and the
	 * cache options.
	 */
	private void runSelectQuery(String cacheName, ReplicateStatement replicate, TableRef table,
			AbstractRowSource select, String timeCheckColumn) throws Exception {
		// selectAll is false only for a key-only REPLICATE statement. forceSelectAll is true when
		// the statement has a filter or alterSchema is on.
		boolean selectAll = (replicate == null || !replicate.isKeyOnly());
		boolean forceSelectAll = ((replicate != null && replicate.hasFilter()) || database.getOptions().alterSchema);
		
		SubQuery rs = new SubQuery(null);
		// SelectDeleted is used only when both flags hold. Every other combination sets SelectAll.
		if (selectAll && forceSelectAll) {
			rs.setSelectDeleted(true);
		} else {
			rs.setSelectAll(true);
		}
		rs.setWithKeys(true);
		if (database.getOptions().dropExisting) {
			rs.setDropExisting(true);
		}
		if(database.getOptions().withTruncate || (timeCheckColumn == null || timeCheckColumn.equals("*"))) {
			// Pseudo time check columns must use default select, because you
			// could miss changes to other columns if you don't select *
			rs.setAllColumns(true);
		}
		
		rs.setTable(table);

		rs.setQuery(select);

		DialectFactory dialectReplicate = DialectFactory.getDefault();
		dialectReplicate.setStatement(rs);
		String query = dialectReplicate.getSql();

		executeQuery(cacheName, null, query, false);
	}

	/**
	 * Runs one replication under a thread-level lock on the cache table. Steps: check tolerance,
	 * restore the swap, optionally clear the cache, run the initial select, choose the first lower
	 * bound, count deletions, copy window by window, then log and drop the backup. It returns an
	 * empty slice when skipped or on DataException, and otherwise a slice with the total rows
	 * copied.
	 */
	public AbstractResultSet3 replicate(String cacheName) throws Exception {
		DateValue2 currentTime = DateValue2.now();
		DateValue2 nextLastTime = null;

		// Dropping or truncating the cache turns the tolerance off.
		int tolerance = (database.getOptions().clockSkewInterval + context
				.getIntProperty("CacheTolerance", 600));
		if (!useCacheTolerance
				|| context.getMetadataCache().getOptions().dropExisting
				|| context.getMetadataCache().getOptions().withTruncate) {
			tolerance = 0;
		}

		context.getProperty("cacheprovider");
		context.getProperty("cachelocation");
		int replicateInterval = this.database.getOptions()
				.getReplicateIntervalMinutes();
		// A blank value disables the min-value start, so lastTime can stay null and the copy runs
		// as one unfiltered pass.
		String minFunction = GlobalDefaults.capabilities.getStringValue(
			ConnectionProperty.ReplicationMinFunction, (String) null);

		ReplicateStatement replicate = command.getReplicate();

		TableRef table = resolveTable(replicate);
		TableRef ctable = resolveCacheTable(this.database, replicate);
		
		String key = replicate.getKey();
		String timeCheckColumn = getTimeCheckColumn(context, table.getName());

		CloneableList specifiedColumns = replicate.getColumns();

		Hashtable<String, ColumnMetaDataList> remoteColumns = new Hashtable<String, ColumnMetaDataList>();
		ColumnMetaDataList cols = TypeCodes.columnsOf(context, table
				.getCatalog(), table.getSchema(), table.getName());
		remoteColumns.put(table.getName().toLowerCase(), cols);
		CloneableList fields = getReplicatedColumns(cols, replicate.getSource(),
				specifiedColumns);
		boolean isLowPrecisionDatabase = this.database.getDbSession().usesPlainAdapter();
		AbstractRowSource select = buildReplicateCommand(remoteColumns, table, fields, this.database.getDbSession().getSchema(), 
				this.database.getOptions(), isLowPrecisionDatabase);

		// The lock is named after the cache table, so two replications of the same cache table on
		// separate threads run one after the other. It is released in finally on every path.
		TableLock lock = LockManager.create(LockNames.forTable(this.context,
				ctable.getCatalog(), ctable.getSchema(), ctable.getAlias()), ScopeLevel.THREAD_LEVEL);

		int affectedRows = 0;

		SafeTableSwap swap = new SafeTableSwap(this.database.getDbSession(), ctable);

		try {
			String timeout = context.getProperty("ReplicateWaitTime");
			// ReplicateWaitTime bounds the wait for the lock. It defaults to 1200000 when absent
			// or not numeric.
			lock.acquire(StringUtil.toInt(timeout, 1200000));

			DateValue2 lastTime = queryLastModified(ctable, key, timeCheckColumn);

			if (lastTime != null && tolerance > 0) {
				if (DateValue2.now().diff(lastTime, 3) < tolerance) {
					context.onProgress(
							"LastModifiedTime, '"
									+ lastTime.toString()
									+ "' is within Cache Tolerance. Skipping Replicate command.",
							2);
					// A skipped run returns 0 rows; finally still releases the lock and disables
					// the registry entry.
					return new ResultSlice(null, 0);
				}
			}

			context.onProgress(
					MessageCatalog.format(
							"Executed query: [{0}].",
							new Object[] { command.getListener() }),
					2);

			DateValue2 maxNextCheck = null;
			boolean supportsReplication = supportsReplication(ctable);
			boolean ignoreIntervalsOnInitialReplication = isIgnoredOnInitialReplicate(
					supportsReplication, table);

			boolean inclusive = false;
			int delRows = 0;
			
			// Restores the table first, so a backup left by an earlier failed run is put back
			// before this run changes anything.
			swap.restoreTable();
			boolean dropExisting = context.getMetadataCache()
					.getOptions().dropExisting
					|| context.getMetadataCache().getOptions().withTruncate;
			// Dropping or truncating removes the status row and swaps the table. Setting
			// supportsReplication to false makes the rest of the run behave like a first
			// replication.
			if (dropExisting && supportsReplication) {
				clearCache(this.database, ctable);
				swap.replaceTable();
				supportsReplication = false;
			}
			
			runSelectQuery(cacheName, replicate, ctable, select, timeCheckColumn);
			
			// With the '*' pseudo column lastTime is already null and no window is set, so the
			// loop below makes exactly one unfiltered pass.
			if(!timeCheckColumn.equalsIgnoreCase("*")) {
				
				// For a table that is not replicable, the checkpoint is discarded and the whole
				// table is copied again.
				if (!supportsReplication) {
					lastTime = null;
				}
	
				// ReplicateStartDate gives the first lower bound. A value that cannot be parsed
				// aborts the run with a ReplicationException.
				if (!ignoreIntervalsOnInitialReplication && lastTime == null) {
					String date = this.database.getOptions().replicateStartDate;
					if (!StringUtil.isBlank(date)) {
						try {
							lastTime = DateValue2.parse(date);
						} catch (Exception pex) {
							throw ErrorFactory2
									.create("ReplicationException",
											"Failed to parse ReplicateStartDate.", new Object[0]);
						}
					}
				}
				
				if (!ignoreIntervalsOnInitialReplication && lastTime == null && !StringUtil.isBlank(minFunction)) {
					lastTime = queryMinValue(cacheName, table, timeCheckColumn, minFunction);
					inclusive = true;
				}
	
				// With an interval of 60 minutes, lastTime 08:00 and now 10:30, the first window
				// is (08:00, 09:00].
				maxNextCheck = getNextCheckpoint(lastTime, replicateInterval);
	
				// Deletions are counted only against an existing checkpoint on a replicable table.
				if (supportsGetDeleted(context, replicate, table)
						&& supportsReplication) {
					delRows = countDeletedRows(cacheName, table, ctable, timeCheckColumn, lastTime);
				}
			}
			
			int rows = 0;
			
			if (!StringUtil.isBlank(cacheName)) {
				ConnectionRegistry.setEnabled(cacheName, true);
			}

			// Continuing that example: the second pass is (09:00, 10:00]. The next bound would be
			// 11:00, which is not before now, so it becomes null. The third pass has only the
			// lower bound 10:00, and then the loop ends.
			do {
				if (lastTime != null) {
					// Records the start of the current window, so the catch block can compute a
					// checkpoint when this window fails.
					nextLastTime = new DateValue2(lastTime.toDate());
				}
				
				// This adapter gets the columns replicated in batches.
				if (this.database.getDbSession().getAdapter() instanceof AccessDialect) {
					rows = replicateInBatches(cacheName, table, ctable, timeCheckColumn, lastTime, maxNextCheck,
							inclusive, true);
				} else {
					rows = replicateBatch(cacheName, ctable, timeCheckColumn, lastTime, maxNextCheck,
							inclusive, true, select);
				}
				
				// Inclusive applies only to the first window.
				if (inclusive) {
					inclusive = false;
				}
	
				// a negative count stops replication
				if (rows <= -1) {
					break;
				}
	
				// A status row is saved after each window with the window's upper bound, or with
				// currentTime for the final open window, so the next run resumes from the last
				// completed window.
				affectedRows += rows;
				logReplicationResult(this.database, "", ctable,
						(maxNextCheck == null) ? currentTime : maxNextCheck,
						currentTime, affectedRows);
				
				if (maxNextCheck == null) {
					break;
				}
				
				lastTime = new DateValue2(maxNextCheck.toDate());
				
				if (rows == 0) {
					maxNextCheck = getNextCheckpoint(maxNextCheck, replicateInterval);
				}
				else {
					maxNextCheck = getNextCheckpoint(lastTime, replicateInterval);
				}
			} while (true);
			
			DateValue2 finishTime = DateValue2.now();
			StringBuilder suc = new StringBuilder();
			suc.append(MessageCatalog.format(
					"Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).",
					command.getListener(), delRows, affectedRows, (StringUtil
							.diffInUnits(finishTime.toDate(), currentTime
									.toDate(), "millisecond"))));
			context.onProgress(suc.toString(),
					1);
			// The backup is dropped only after every window has succeeded.
			swap.dropBackup();
		} catch (DataException e) {
			return new ResultSlice(null, 0);
		} catch (Exception e) {
			// Record the checkpoint reached so far while the cache is still usable.
			DateValue2 lastTime = null;
			if (this.context.getMetadataCache().cacheDatabase != null && 
					!this.context.getMetadataCache().cacheDatabase.isCaching() && 
					!this.context.getMetadataCache().cacheDatabase.isClosed()) {
				// Uses the window start plus one interval, or the start itself when that point
				// would not be before now, as the checkpoint to log.
				DateValue2 maxNextCheck = getNextCheckpoint(nextLastTime, replicateInterval);
				lastTime = (maxNextCheck != null) ? maxNextCheck : nextLastTime;
			}

			swap.restoreTable();
			// Writes an "E" status holding the error text, the computed checkpoint, and -1 as the
			// row count.
			logReplicationResult(this.database, StringUtil.describe(e),
					ctable, lastTime, currentTime, -1);

			// Release the cache so it is not left in a busy state.
			if(this.context.getMetadataCache().cacheDatabase != null)
			{
				this.context.getMetadataCache().cacheDatabase.closeConnection();
				this.context.getMetadataCache().cacheDatabase = null;
			}

			// The original exception is rethrown after cleanup. The lock is released and the
			// registry entry disabled in finally.
			throw e;
		} finally {
			lock.release();
			
			if (cacheName != null) {
				ConnectionRegistry.setEnabled(cacheName, false);
			}
		}

		return new ResultSlice(null, affectedRows);
	}

	/**
	 * Removes the cache table's status row, so the next queryLastModified call falls back to MAX
	 * on the cache table.
	 */
	private void clearCache(Session database, TableRef tref)
			throws Exception {
		SyncStatusTable table = new SyncStatusTable(database);
		table.deleteStatus(tref);
		table.close();
	}

	/**
	 * A blank message writes status "S" with the affected-row count. Any other message writes "E"
	 * with the message as its info.
	 */
	private void logReplicationResult(Session database, String message,
			TableRef ctab, DateValue2 nextCheckTime, DateValue2 currentTime,
			int inserted) throws Exception {

		SyncStatusTable table = new SyncStatusTable(database);

		String status = "S";
		String info = "";
		String secondary_info = "";

		if (StringUtil.isBlank(message)) {
			status = "S";
			info = "Records affected: " + inserted;
		} else {
			status = "E";
			info = message;
		}

		table.save(ctab, nextCheckTime, currentTime, status, info);
		table.close();
	}

	/**
	 * Trims only for the plain adapter with a positive maxsize. With maxsize 30, a 35-character
	 * name and suffix "_bak", the name becomes its first 26 characters plus "_bak", which is 30
	 * characters.
	 */
	public static String truncate(DbSession dsession, int maxsize, String name, String suffix) {
		String tableName = name+suffix;
		if(dsession.usesPlainAdapter() && maxsize > 0 && tableName.length() >= maxsize)
			tableName = name.substring(0,maxsize - suffix.length())+suffix;
		return tableName;
	}
	
	/**
	 * Returns lastTime plus the interval in minutes. It returns null when the interval is 0 or
	 * less, when lastTime is null, or when the result is not before now; null marks the final,
	 * open-ended window.
	 */
	private DateValue2 getNextCheckpoint(DateValue2 lastTime,
			int replicateInterval) {
		DateValue2 nextCheck = null;

		if (replicateInterval > 0 && lastTime != null) {
			nextCheck = new DateValue2(lastTime.toDate());
			nextCheck.addMinutes(replicateInterval);
			if (nextCheck.compareTo(DateValue2.now()) >= 0) {
				nextCheck = null;
			}
		}

		return nextCheck;
	}

	/**
	 * Reads "table=col1,col2;other=col" and returns the columns for the table matched
	 * case-insensitively. It returns null for blank options and an empty array when no entry
	 * matches.
	 */
	private static String[] parseColumnMap(String table, String options)
			throws ApiException2 {
		String result = null;
		String fixedTable = null;
		String[] tableInfo = null;

		if (StringUtil.isBlank(options)) {
			return null;
		}

		tableInfo = options.split(";");
		for (String item : tableInfo) {
			fixedTable = item.split("=")[0];
			result = item.split("=")[1];

			if (fixedTable.toLowerCase().equals(table.toLowerCase())) {
				return result.split(",");
			}
		}

		return new String[] {};
	}

	/**
	 * Returns the first priority name that exists in the table's columns, or "*" when none exists
	 * or the list is null.
	 */
	private static String pickTimeColumn(ColumnMetaDataList table,
			String[] priorityColumns) throws ApiException2 {
		String timeCheckField = "*";
		if (priorityColumns != null) {
			for (String rep : priorityColumns) {
				if (table.containsName(rep)) {
					timeCheckField = rep;
				}
				
				if(!timeCheckField.equals("*")) {
					break;
				}
			}
		}
		
		return timeCheckField;
	}

	/**
	 * Connection entries come before the global capability list, so a column named in
	 * ReplicateTimeCheckColumns wins over a global default when both exist in the table.
	 */
	private static String getTimeCheckColumn(AbstractCsvConnection context, String sourceTable) throws Exception {
		// Look-up priority field list from source
		String tcPrefix = StringUtil.orDefault(context.getProperty("ReplicateTimeCheckColumns"), "");
		String tcGlobalList = StringUtil.join(";", GlobalDefaults.capabilities.getArrayValue(
				ConnectionProperty.ReplicationTimeCheckColumns,
				new String[] { "" }));
		
		Vector<String> priorityFields = splitList(tcPrefix, sourceTable, ',');
		priorityFields.addAll(splitList(tcGlobalList, sourceTable, ';'));

		// Figure out what field we're going to use.
		ColumnMetaDataList sourceColumns = context.getColumnList(null, null,
				sourceTable);
		return pickTimeColumn(sourceColumns, priorityFields
				.toArray(new String[] {}));
	}
	
	/**
	 * Entries without a value are kept for every table. name=value entries are kept only when the
	 * name matches sourceTable, and their value is split on commas.
	 */
	private static Vector<String> splitList(String timeCheckColumns, String sourceTable, char separator) throws Exception {
		
		Vector<String> filtered = new Vector<String>();
		ScriptParser r = new ScriptParser(timeCheckColumns);
		r.setLenient(true);
		
		// Entries are split on the given separator; name-value entries
		// only apply to the matching source table.
		r.setSeparator(separator);

		for (MfRecord t = r.next(); t != null; t = r.next()) {
			if (t.value == null) {
				filtered.add(t.name);
			} else if (StringUtil.nameMatches(sourceTable, t.name)) {
				if (t.value.contains(",")) {
					String[] values = StringUtil.split(t.value, true, ",");
					
					if(values != null) {
						for(int i = 0; i < values.length; i++) {
							filtered.add(values[i]);
						}
					}
				} else {
					filtered.add(t.value);
				}
			}
		}

		return filtered;
	}
	
	/**
	 * Returns true only for a table that is not replicable and whose name is listed, compared
	 * case-insensitively, in IgnoreIntervalsOnInitialReplicate. In that case no start date or min
	 * value is looked up, so the first copy is one unfiltered pass.
	 */
	private boolean isIgnoredOnInitialReplicate(
			boolean supportsReplication, TableRef table) {
		if (supportsReplication) {
			return false;
		}

		String fixedTable = table.getName().toLowerCase();
		boolean ignore = false;
		String[] tableInfo = GlobalDefaults.capabilities
				.getArrayValueOrNull(ConnectionProperty.IgnoreIntervalsOnInitialReplicate);
		if (tableInfo != null) {
			for (String item : tableInfo) {
				if (item.toLowerCase().equals(fixedTable)) {
					ignore = true;
				}
			}
		}

		return ignore;
	}

	/**
	 * Requires ReplicationSupportDeleted to be on and deletes not to be skipped. The table's
	 * SupportGetDeleted metadata then decides, and the result is true when that metadata is
	 * missing or blank.
	 */
	private boolean supportsGetDeleted(AbstractCsvConnection context,
			AbstractFieldNode command, TableRef table) throws ApiException2 {
		boolean returnFlag = false;
		boolean skipDeletes = (((SubQuery) command).hasDeletedFlag())
				|| database.getOptions().skipDeleted;
		// default false
		boolean supportsDeletes = GlobalDefaults.capabilities.getBooleanValue(
				ConnectionProperty.ReplicationSupportDeleted, false);

		if (supportsDeletes && !skipDeletes) {
			RowSet meta = TypeCodes.lookupTable(context, table.getCatalog(), 
					table.getSchema(), table.getName(), true, false);
			if ((meta != null)
					&& !StringUtil.isBlank(meta.getValue("SupportGetDeleted"))) {
				returnFlag = StringUtil.toBoolean(meta
						.getValue("SupportGetDeleted"), false);
			} else {
				returnFlag = true;
			}
		}

		return returnFlag;
	}

	/**
	 * Uses StringUtil.nameMatches, so the match follows that helper's name comparison rules.
	 */
	private static boolean containsColumn(CloneableList<NamedEntity> columns, String name) {
		for (int j = 0; j < columns.size(); j++) {
			if (StringUtil.nameMatches(name, columns.get(j)
					.getPrimaryName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Takes the source query's field spec when the REPLICATE statement has one, and otherwise the
	 * statement's named table.
	 */
	private static TableRef resolveTable(ReplicateStatement replicate) {                                                                                 
		// Get the table
		if (replicate.getSource() != null) {
			return replicate.getSource().getFieldSpec();
		}
		
		return replicate.getTable();
	}

	/**
	 * The cache table is named after the statement's key and trimmed to columnNameMaxSize. It
	 * takes catalog and schema from the statement's table when an owner is given, and otherwise
	 * uses the session's schema.
	 */
	private static TableRef resolveCacheTable(Session s, ReplicateStatement replicate) {
		String tableName = truncate(s.getDbSession(), s.getOptions().columnNameMaxSize, replicate.getKey(), "");
		
		if (replicate.getOwner() != null) {
			return new TableRef(replicate.getTable().getCatalog(), replicate.getTable().getSchema(), tableName);
		} 
		
		return new TableRef(null, s.getDbSession().getSchema(),tableName,tableName, null, null, null, null);
	}

	/**
	 * Renders SELECT MAX(col) FROM table in the default dialect; queryLastModified uses it as the
	 * fallback.
	 */
	private static String buildMaxQuery(TableRef table, String timeCheckColumn) throws Exception {
		DialectFactory  dialect = DialectFactory.getDefault();
		dialect.setStatement(new SelectQuery(null));
		CloneableList column = new CloneableList();
		CloneableList columnArgs = new CloneableList();
		columnArgs.add(new TypedFunctionItem(timeCheckColumn));
		column.add(new FunctionSymbol("MAX","Max",columnArgs,null));
		dialect.setColumns(column);
		dialect.setTable(table);

		return dialect.getSql();
	}

	/**
	 * Same shape as the MAX query, but the function name is the configured one supplied by the
	 * caller.
	 */
	private static String buildMinQuery(TableRef table, String function, String timeCheckColumn) throws Exception {
		DialectFactory  dialect = DialectFactory.getDefault();
		dialect.setStatement(new SelectQuery(null));
		CloneableList column = new CloneableList();
		CloneableList columnArgs = new CloneableList();
		columnArgs.add(new TypedFunctionItem(timeCheckColumn));
		column.add(new FunctionSymbol(function, "Min", columnArgs,null));
		dialect.setColumns(column);
		dialect.setTable(table);

		return dialect.getSql();
	}

	/**
	 * COUNT of a column counts only its non-null values, so rows without a time value are not
	 * counted.
	 */
	private static String buildCountQuery(TableRef table, String timeCheckColumn) throws Exception {
		DialectFactory  dialect = DialectFactory.getDefault();
		dialect.setStatement(new SelectQuery(null));
		CloneableList column = new CloneableList();
		CloneableList columnArgs = new CloneableList();
		columnArgs.add(new TypedFunctionItem(timeCheckColumn));
		column.add(new FunctionSymbol("COUNT","Count",columnArgs,null));
		dialect.setColumns(column);
		dialect.setTable(table);

		return dialect.getSql();
	}
	
	/**
	 * Embeds the check time as a DATETIME literal rather than a bound parameter. It selects source
	 * rows at or after that time into the cache table.
	 */
	private static String buildModifiedSinceQuery(TableRef ctab, TableRef table,
			String checkCol, DateValue2 checkTime) throws Exception {
		SelectFromClause select = new SelectFromClause(null);
		select.setFieldSpec(table);
		TypedValue v = new TypedValue(DataType.DATETIME, checkTime.toString());
		select.setFilter(new ComparisonExpression(new TypedFunctionItem(checkCol),
				CompareOperator.BIGGER_EQUAL, new CellReference(v)));

		DialectFactory  dialect = DialectFactory.getDefault();
		SubQuery subQuery = new SubQuery(null);
		subQuery.setTable(ctab);
		subQuery.setQuery(select);

		dialect.setStatement(subQuery);

		return dialect.getSql();
	}

	/**
	 * SELECT * from the source wrapped into the cache table with keys. replicateInBatches runs it
	 * before the column groups.
	 */
	private static String buildSelectQuery(TableRef ctab, TableRef table)
			throws Exception {
		// Pre-select
		SelectQuery co3 = new SelectQuery(null);
		CloneableList cols = new CloneableList();
		cols.add(new StarColumn());
		co3.setFieldSpec(table);
		co3.setFields(cols);

		DialectFactory dialectReplicate = DialectFactory.getDefault();

		SubQuery rs = new SubQuery(null);
		rs.setTable(ctab);
		rs.setWithKeys(true);
		rs.setQuery(co3);

		dialectReplicate.setStatement(rs);

		return dialectReplicate.getSql();
	}
	
	/**
	 * Renders the field list as SQL, parses it back, and rewrites column names through
	 * CacheColumnNameMapper using the source metadata and cache options. The rewritten select
	 * portion is returned.
	 */
	private static AbstractRowSource buildReplicateCommand(Hashtable<String, ColumnMetaDataList> remoteColumns, 
			TableRef table, CloneableList<NamedEntity> fields, String schema, ConnectionState options, boolean isLowPrecisionDatabase) throws Exception {
		DialectFactory fullDialect = DialectFactory.getDefault();
		SelectQuery fullSelect = new SelectQuery(null);
		fullDialect.setStatement(fullSelect);
		fullDialect.setColumns(fields);
		fullDialect.setTable(table);
		ParsedStatement inner = ParsedStatement.parse(fullDialect.getSql());
		CacheColumnNameMapper mapper = new CacheColumnNameMapper(remoteColumns, inner.getBuffer(), true, schema, options, isLowPrecisionDatabase);
		mapper.rewriteStatement(inner);
		AbstractRowSource replicateSelect = inner.getSelect();
		
		return replicateSelect;
	}

	/**
	 * With no source query or a star column, every source column is used. Otherwise the listed
	 * columns are used and one of them must be a key, or a ReplicationException is thrown. Columns
	 * already in specifiedColumns are never added again.
	 */
	private static CloneableList<NamedEntity> getReplicatedColumns(ColumnMetaDataList cols,
			Statement2 subQuery, CloneableList<NamedEntity> specifiedColumns) throws ApiException2 {
		CloneableList<NamedEntity> fields = new CloneableList<NamedEntity>();
		boolean hasAllColumns = (subQuery == null);
		boolean hasPrimaryKey = hasAllColumns;

		if (subQuery != null) {
			// Specified Columns
			CloneableList<NamedEntity> columns = subQuery.getFieldList();

			for (int j = 0; j < columns.size(); j++) {
				NamedEntity col = columns.get(j);
				if (col instanceof StarColumn) {
					hasAllColumns = true;
					hasPrimaryKey = true;
					break;
				}

				// Add selected columns that are not already in the specified list.
				if (!containsColumn(specifiedColumns, col.getPrimaryName())) {
					fields.add(new TypedFunctionItem(col.getPrimaryName(), col.getAlternateName()));
				}
				
				if (!hasPrimaryKey) {
					Column orig = cols.findColumn(col.getPrimaryName());
					if (orig != null && orig.isKey()) {
						hasPrimaryKey = true;
					}
				}
			}
		}

		if (!hasPrimaryKey) {
			throw new ApiException2("ReplicationException",
					"You must SELECT the primary key to replicate this table.");
		}

		if (hasAllColumns) {
			for (int ndx = 0; ndx < cols.size(); ndx++) {
				Column col = cols.getColumn(ndx);
				if (!containsColumn(specifiedColumns, col.getName())) {
 					fields.add(new TypedFunctionItem(col.getName(), col.getName()));
				}
			}
		}

		return fields;
	}
}
