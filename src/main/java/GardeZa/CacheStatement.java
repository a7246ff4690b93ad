/*
 * Runs cache statements parsed into a SubQuery. Depending on the subquery, it opens, commits or
 * rolls back a named transaction, renames a cache table, or renders a select to SQL, runs it and
 * bulk-copies the rows into a cache table. The call order is: init fills CacheSettings, setUp
 * validates the query, refreshColumns picks the provider, and runQuery dispatches. The provider is
 * either one this statement opens itself or one held in the static transaction table, so later
 * statements naming the same id write through the same provider. postProcess reports the row count
 * and stores the cursor on the connection.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the basic features to execute the functions for data transfer from
 * one data source to the cache.
 */
public class CacheStatement extends AbstractDataStatement {

	/**
	 * Column names of the one summary row that buildResult returns after a cache select.
	 */
	public static final String RECORD_TIME_KEY = "LAST_RECORD_MAX_TIME";
	public static final String ROWS_KEY = "AFFECTED_ROWS";
	public static final String ERROR_CODE_KEY = "LAST_ERROR_CODE";
	public static final String ERROR_MESSAGE_KEY = "LAST_ERROR_MESSAGE";
	/**
	 * Open transaction providers shared by every instance, keyed by the normalized transaction id;
	 * the methods here read and change it only while holding its lock.
	 */
	public static final Hashtable<String, ConnectionProperties> openTransactions = new Hashtable<String, ConnectionProperties>();
	/**
	 * Filled by initOptions unless it was set beforehand; setUp and the copy methods read sizes
	 * and flags from it.
	 */
	public CacheSettings settings;
	/**
	 * Provider of an open transaction, set by refreshColumns or setDataAccess; when set it takes
	 * precedence over bulkTransfer. Only commit or rollback close it.
	 */
	private ConnectionProperties dataAccess;
	/**
	 * Provider this statement opened itself in refreshColumns; getTableName closes and clears it.
	 */
	private ValueFactory bulkTransfer;
	/**
	 * Optional caller filter; buildFilter puts it ahead of the column-name filter.
	 */
	private ValueStreamListener rowFilter;

	public void setDataAccess(ConnectionProperties value) {
		this.dataAccess = value;
	}

	public void setRowFilter(ValueStreamListener value) {
		this.rowFilter = value;
	}

	/**
	 * super.init must run first, because initOptions reads the connection and query that it
	 * stores.
	 */
	@Override
	public void init(AbstractCsvConnection connection, SqlText query, int fetchSize) {
		super.init(connection, query, fetchSize);
		initOptions();
	}

	/**
	 * Closes only this statement's own provider and clears it, so the next refreshColumns opens a
	 * fresh one; a transaction's provider stays open.
	 */
	@Override
	public void getTableName() throws Exception {
		if (bulkTransfer instanceof ConnectionProperties)
			((ConnectionProperties) bulkTransfer).close();
		bulkTransfer = null;
		super.getTableName();
	}

	@Override
	protected void setUp() throws Exception {
		// Checked in order: a query, then a subquery, then either a statement or a rename or raw
		// subquery.
		if (query2 == null)
			throw ErrorFactory2.createError("ExecutionException", "Invalid query [{0}].", new Object[] { "<NULL>" });
		if (query2.getSubQuery() == null)
			throw ErrorFactory2.createError("ExecutionException", "Invalid query [{0}].", new Object[] { query2.getSqlText() });
		SubQuery subQuery = query2.getSubQuery();
		Statement2 statement = subQuery.getStatement();
		if (statement == null) {
			if (!subQuery.isRename() && !subQuery.isRawStatement())
				throw ErrorFactory2.createError("ExecutionException", "Invalid query [{0}].", new Object[] { query2.getSqlText() });
		} else {
			if (!(statement instanceof AbstractRowSource) && !(statement instanceof SelectFromClause))
				throw ErrorFactory2.createError("ExecutionException", "Unsupported cache query: {0}", new Object[] { getDialect().format(statement) });
			// Size checks apply only to statement queries; a transaction size of -1 passes, -2
			// fails, and that check runs only when inTransaction is true.
			if (settings.batchSize < 1)
				throw new Exception(ErrorFactory2.formatMessage("Invalid batch size: [{0}]", Integer.valueOf(settings.batchSize)));
			if (settings.inTransaction && settings.transactionSize < -1)
				throw new Exception(ErrorFactory2.formatMessage("Invalid transaction size: [{0}]", Integer.valueOf(settings.transactionSize)));
		}
	}

	@Override
	protected void refreshColumns() throws Exception {
		SubQuery subQuery = query2.getSubQuery();
		String txId = subQuery.getTransactionId();
		// Raw statements need no provider. Without a transaction id, one provider is created and
		// opened once, unless one is already set. With an id, the open transaction must exist.
		if (!subQuery.isRawStatement()) {
			if (StringUtil.isEmpty(txId)) {
				if (dataAccess == null && bulkTransfer == null) {
					ConnectionProperties dao = connection.createProvider(true);
					// Stored before open, so getTableName can close it even if open throws.
					bulkTransfer = (ValueFactory) dao;
					dao.open();
				}
			} else {
				dataAccess = findTransaction(txId);
				if (dataAccess == null)
					throw ErrorFactory2.createError("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { txId });
			}
		}
	}

	@Override
	protected ResultCursor runQuery() throws Exception {
		SubQuery subQuery = prepareQuery(query2.getSubQuery());
		Statement2 statement = subQuery.getStatement();
		String txId = subQuery.getTransactionId();
		// Tracing is removed in finally, so it ends even when a branch throws.
		String traceKey = startTrace();
		try {
			// Transaction and rename keywords are tested before the statement type, so they win
			// even when a statement is present.
			if (subQuery.isBegin())
				return beginTransaction(txId);
			else if (subQuery.isCommit())
				return commitTransaction(txId);
			else if (subQuery.isRollback())
				return rollbackTransaction(txId);
			else if (subQuery.isRename())
				return renameTable(subQuery.getTable(), subQuery.getNewName());
			else if (statement instanceof AbstractRowSource)
				return cacheSelect();
			else if (statement instanceof SelectFromClause)
				return getSource();
			else
				throw ErrorFactory2.createError("CacheStatement", "Unsupported cache query: {0}", new Object[] { getDialect().format(subQuery.getStatement()) });
		} finally {
			endTrace(traceKey);
		}
	}

	@Override
	protected ResultCursor postProcess(ResultCursor cursor) throws Exception {
		// With a subquery, the count is reported as progress; otherwise it is recorded as an
		// offline update, but only when the connection's offline property is true.
		long affectedRows = TypeCodes.countAffectedRows(cursor);

		if (query2.getSubQuery() != null) {
			connection.onProgress(MessageCatalog.format("Cache: {0} rows inserted or updated.", Long.valueOf(affectedRows)), 1);
		} else {
			boolean isOffline = connection.getBooleanProperty("offline", false);
			if (isOffline)
				TypeCodes.recordOfflineUpdate(connection, query2, this.fetchSize, affectedRows, startTime);
		}

		// After base post-processing, the cursor is wrapped in a Transaction with the column spec
		// and query, and set on the connection.
		cursor = super.postProcess(cursor);
		Transaction transaction = new Transaction(connection, getColumnSpec(), query2);
		transaction.setStatement(cursor);
		connection.setTransaction(transaction);
		return cursor;
	}

	private void initOptions() {
		// Runs once: settings that are already present, or a missing connection, leave it
		// untouched. A missing subquery becomes an empty one so that the flag reads below still
		// work.
		if (settings == null && connection != null) {
			ConnectionState options = connection.getProviderSettings();
			SubQuery subQuery = query2.getSubQuery();
			if (subQuery == null)
				subQuery = new SubQuery(null);
			Statement2 statement = subQuery.getStatement();
			settings = new CacheSettings();
			// Plain subqueries leave queryKind as CacheSettings sets it.
			if (!subQuery.isPlain()) {
				if (statement instanceof AbstractRowSource)
					settings.queryKind = 3;
				else if (statement instanceof SelectFromClause)
					settings.queryKind = 4;
				else
					settings.queryKind = 0;
			}

			// Example: not local, alterSchema true and forced gives 58 | 1 = 59; local and not
			// forced gives 0.
			if (subQuery.isLocal() || !options.alterSchema)
				settings.lockFlags = 0;
			else
				settings.lockFlags = 58;
			if (subQuery.isForced() || options.dropExisting)
				settings.lockFlags |= 1;

			settings.options = 0;
			// Option bits are 1 for truncate, 2 for truncating strings and 4 for replacing invalid
			// dates with null; all three together give 7.
			if (subQuery.isTruncating() || options.withTruncate)
				settings.options |= 1;
			if (options.autoTruncateStrings)
				settings.options |= 2;
			if (options.replaceInvalidDatesWithNull)
				settings.options |= 4;
			// Follows the provider's identifier casing: 1 for upper, 2 for lower, 0 otherwise.
			if (options.storesUpperCaseIdentifiers)
				settings.dateMode = 1;
			else if (options.storesLowerCaseIdentifiers)
				settings.dateMode = 2;
			else
				settings.dateMode = 0;
			settings.flagDeferred = false;
			settings.batchSize = options.batchSize;
			settings.transactionSize = options.transactionSize;
			settings.commandTimeout = options.commandTimeout;
			settings.rowFilterName = null;
			// includeVowels follows columnNameIncludeVowels.
			settings.includeVowels = options.columnNameIncludeVowels;
			settings.columnNameMaxSize = options.columnNameMaxSize;
			// True when the subquery names no transaction id.
			settings.inTransaction = StringUtil.isEmpty(subQuery.getTransactionId());
		}
	}

	private SubQuery prepareQuery(SubQuery subQuery) throws Exception {
		// Configures a name-mapping filter over the subquery with the cache catalog, cache schema
		// and flags 7, then returns the same subquery object.
		NameMappingFilter filter = new NameMappingFilter();
		filter.setDefaultCatalog(connection.getProperty("cachecatalog"));
		filter.setDefaultSchema(connection.getProperty("cacheschema"));
		filter.setFlags(7);
		filter.setStatement(new ParsedStatement(null, subQuery, DialectKind.CACHE));
		return subQuery;
	}

	private ResultCursor beginTransaction(String txId) throws Exception {
		if (StringUtil.isEmpty(txId))
			throw ErrorFactory2.createError("ExecutionException", "Transaction Id was missing.", new Object[0]);
		// The check and the put share one lock, so two statements cannot open the same normalized
		// id. The provider runs with auto-commit off until commit or rollback.
		synchronized (openTransactions) {
			String key = StringUtil.normalizeKey(txId);
			if (openTransactions.containsKey(key))
				throw ErrorFactory2.createError("ExecutionException", "Transaction [{0}] is already open.", new Object[] { txId });
			ConnectionProperties dao = connection.createProvider(true);
			dao.open();
			dao.setAutoCommit(false);
			openTransactions.put(key, dao);
		}
		if (executor != null)
			executor.addText(3, "", "The transaction '" + txId + "' is opened.");
		return new ResultSlice(0);
	}

	private ResultCursor commitTransaction(String txId) throws Exception {
		if (StringUtil.isEmpty(txId))
			throw ErrorFactory2.createError("ExecutionException", "Transaction Id was missing.", new Object[0]);
		// The entry is removed only after commit and close return; an exception from either leaves
		// it registered.
		synchronized (openTransactions) {
			String key = StringUtil.normalizeKey(txId);
			if (!openTransactions.containsKey(key))
				throw ErrorFactory2.createError("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { txId });
			ConnectionProperties dao = openTransactions.get(key);
			dao.commit();
			dao.close();
			openTransactions.remove(key);
		}
		if (executor != null)
			executor.addText(3, "", "The transaction '" + txId + "' is committed.");
		return new ResultSlice(0);
	}

	private ResultCursor rollbackTransaction(String txId) throws Exception {
		if (StringUtil.isEmpty(txId))
			throw ErrorFactory2.createError("ExecutionException", "Transaction Id was missing.", new Object[0]);
		// As in commitTransaction, the entry is removed only after rollback and close return.
		synchronized (openTransactions) {
			String key = StringUtil.normalizeKey(txId);
			if (!openTransactions.containsKey(key))
				throw ErrorFactory2.createError("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { txId });
			ConnectionProperties dao = openTransactions.get(key);
			dao.rollback();
			dao.close();
			openTransactions.remove(key);
		}
		if (executor != null)
			executor.addText(3, "", "The transaction '" + txId + "' is rollbacked.");
		return new ResultSlice(0);
	}

	/**
	 * Renames a table of the cache.
	 */
	private ResultCursor renameTable(TableRef table, String newName) throws Exception {
		// Needs a table name and a new name. For table T1 and new name T2, the SQL is ALTER TABLE,
		// T1's bracket-delimited name, then RENAME TO [T2], with the new name inserted as given.
		// It runs through getDataAccess, so a transaction's provider is used when one is set.
		if (table != null && !StringUtil.isEmpty(table.getName()) && !StringUtil.isEmpty(newName)) {
			StringBuilder sb = new StringBuilder();
			sb.append("ALTER TABLE ").append(table.delimitedName('[', ']')).append(" ");
			sb.append("RENAME TO [").append(newName).append("]");
			Query rename = new Query(ParsedStatement.parse(sb.toString()), 1);
			if (executor != null)
				executor.addText(4, "", "Executing SQL: '" + rename.getStatement().getSqlText() + "'.");
			try {
				ResultCursor rs = this.getDataAccess().executeQuery(rename, new ExecutionContext(), 0);
				if (executor != null)
					executor.addText(3, "", "Executed SQL: '" + rename.getStatement().getSqlText() + "'.");
				return rs;
			} catch (Exception ex) {
				if (executor != null)
					executor.addText(1, "", "Error: " + StringUtil.describe(ex));
				throw ex;
			}
		} else
			throw new Exception("Cannot rename table without original name and new name");
	}

	private ResultCursor executeQuery(String sql, ExecutionContext parameters, int fetchSize) throws Exception {
		// Runs the SQL as a fresh statement from the factory; an AutoCacheQuery is switched to
		// cache mode 1 before it executes.
		AbstractDataStatement stmt = new StatementFactory3().createStatement(connection, 1, sql);
		if (stmt instanceof AutoCacheQuery)
			((AutoCacheQuery) stmt).setCacheMode(1);
		stmt.setFetchSize(fetchSize);
		return stmt.execute(parameters);
	}

	/**
	 * Copies the rows of the select statement into the cache table.
	 */
	private ResultCursor cacheSelect() throws Exception {
		BulkResult result;
		ResultCursor rs = null;
		ValueFactory bulkTransfer = getBulkTransfer();
		SubQuery subQuery = query2.getSubQuery();
		AbstractRowSource table = (AbstractRowSource) subQuery.getStatement();
		int fetchSize2 = this.fetchSize;
		// A queryKind of 1 or less caps the source fetch at 2 rows per fetch; otherwise this
		// statement's fetch size is used.
		if (settings.queryKind <= 1)
			fetchSize2 = 2;
		DialectFactory dt = DialectFactory.getDefault();
		// Renders the statement with the connection's identifier quoting and runs it with this
		// statement's parameters.
		dt.setNameSettings(connection.getIdentifierQuoting());
		dt.setStatement((AbstractFieldNode) table);
		String sql = dt.getSql();
		rs = executeQuery(sql, parameters, fetchSize2);

		// Decide if we need to apply a filter
		ValueStreamListener f = buildFilter(bulkTransfer);
		if (f != null) {
			ParsedStatement step = new ParsedStatement(sql, table, DialectKind.SELECT);
			rs = new RowIterator(f, step, rs);
		}

		try {
			// The rows go into the subquery's table under settings. The cursor is closed in
			// finally and close errors are ignored, so the copy's own exception reaches the
			// caller.
			result = bulkTransfer.create(rs, subQuery.getTable(), settings);
			return buildResult(result, connection);
		} catch (Exception ex) {
			if (executor != null)
				executor.addText(0, "", "Cache failed: " + StringUtil.describe(ex));
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Runs the statement against the cache table; returns zero rows when the
	 * table has no columns or cannot be read.
	 */
	public ResultCursor getSource() throws Exception {
		BulkResult result;
		ResultCursor rs = null;
		SubQuery subQuery = query2.getSubQuery();
		try {
			TableRef table = subQuery.getTable();
			// A table without columns, or any lookup error, yields an empty result instead of an
			// exception.
			Column[] cols = getDataAccess().getColumns(table.getCatalog(), table.getSchema(), table.getName());
			if (cols == null || cols.length < 1)
				return new ResultSlice(0);
		} catch (Exception ex) {
			return new ResultSlice(0);
		}
		ValueFactory bulkTransfer = getBulkTransfer();
		SelectFromClause table = (SelectFromClause) subQuery.getStatement();
		DialectFactory dt = DialectFactory.getDefault();
		dt.setNameSettings(connection.getIdentifierQuoting());
		dt.setStatement((AbstractFieldNode) table);
		String sql = dt.getSql();
		rs = executeQuery(sql, parameters, fetchSize);
		try {
			result = bulkTransfer.create(rs, subQuery.getTable(), settings);
			// Returns only the affected row count, not cacheSelect's summary row.
			return new ResultSlice(result.affectedRows);
		} catch (Exception ex) {
			if (executor != null)
				executor.addText(0, "", "Delete from Cache failed: " + StringUtil.describe(ex));
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
			}
		}
	}

	private String startTrace() {
		// Registers and enables tracing only when no row filter name is set; otherwise it returns
		// null, which endTrace skips.
		if (StringUtil.isEmpty(settings.rowFilterName)) {
			String traceKey = ConnectionRegistry.register(this, DateValue2.now());
			ConnectionRegistry.setEnabled(traceKey, true);
			return traceKey;
		}
		return null;
	}

	private void endTrace(String traceKey) {
		if (!StringUtil.isEmpty(traceKey))
			ConnectionRegistry.unregister(traceKey);
	}

	/**
	 * Gets the bulk transfer of the transaction or of this statement.
	 */
	private ValueFactory getBulkTransfer() throws Exception {
		// A transaction's provider wins over this statement's own. It fails when neither is set,
		// or when the transaction's provider is not a ValueFactory.
		if (this.dataAccess != null) {
			if (dataAccess instanceof ValueFactory)
				return (ValueFactory) dataAccess;
			throw new Exception("Unable to cast the DataContext to IBulkTransfer");
		} else {
			if (this.bulkTransfer != null)
				return this.bulkTransfer;
			throw new Exception("Unable to cast the DataContext to IBulkTransfer");
		}
	}

	private ConnectionProperties getDataAccess() throws Exception {
		// Tries the transaction's provider first, then this statement's own provider when it is a
		// ConnectionProperties.
		if (dataAccess != null)
			return dataAccess;
		else if (bulkTransfer instanceof ConnectionProperties)
			return (ConnectionProperties) bulkTransfer;
		throw new Exception("Unable to cast the Transfer to IDataAccess");
	}

	private ConnectionProperties findTransaction(String txId) {
		// Empty ids and unknown ids both give null; the id is normalized as in beginTransaction.
		if (!StringUtil.isEmpty(txId)) {
			txId = StringUtil.normalizeKey(txId);
			synchronized (openTransactions) {
				if (!openTransactions.containsKey(txId))
					return null;
				return openTransactions.get(txId);
			}
		}
		return null;
	}

	/**
	 * Builds the row filter that normalizes the column names.
	 *
	 * @param providerTransfer The bulk transfer
	 * @return The row filter, or null when none is needed
	 */
	private ValueStreamListener buildFilter(ValueFactory providerTransfer) {
		ValueStreamListener f = this.rowFilter;
		// A column-name filter is added when the maximum length is above 0 or vowels are dropped.
		// A ConnectionProperties provider also adds one, to carry its identifier pattern. Example:
		// maximum 0, vowels kept and any other provider returns rowFilter unchanged, possibly
		// null.
		boolean addColumnFlter = settings.columnNameMaxSize > 0 || !settings.includeVowels;
		boolean captureByte = providerTransfer instanceof ConnectionProperties;
		if (addColumnFlter || captureByte) {
			ColumnNameFilter t = new ColumnNameFilter();
			if (addColumnFlter) {
				t.setMaxLength(settings.columnNameMaxSize);
				t.setIncludeVowels(settings.includeVowels);
			}
			if (captureByte) {
				String pattern = null;
				ParsedStatement step = ParsedStatement.parse("SELECT [VALUE] FROM [SYS_SQLINFO] WHERE [NAME] = 'IDENTIFIER_PATTERN'");
				Query query = new Query(step, 1);
				ResultCursor rs = null;
				try {
					// If reading the pattern fails, the error is logged at level 3 and the filter
					// is built without a pattern.
					rs = ((ConnectionProperties) providerTransfer).executeQuery(query, null, 0);
					if (rs.isOpen())
						pattern = (String) rs.getValueAt(0, 12);
				} catch (Exception ex) {
					if (this.executor != null)
						executor.addList(3, "", "Unable to get the identifier pattern to normalize the column name, error: {0}", new String[] { StringUtil.describe(ex) });
				} finally {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
				if (!StringUtil.isEmpty(pattern))
					t.setIdentifierPattern(pattern);
			}
			// The caller's rowFilter runs first, then the column-name filter.
			f = f == null ? t : new ChainedStreamProcessor(f, t);
		}
		return f;
	}

	private static QueryResultSet buildResult(BulkResult result, AbstractCsvConnection connection) throws Exception {
		AbstractFieldNode signature = new SelectQuery(null);
		CloneableList list = new CloneableList();
		// One row of four columns; the error code and message columns have sizes 50 and 2000.
		list.add(buildColumn(RECORD_TIME_KEY, 93, 0));
		list.add(buildColumn(ROWS_KEY, 4, 0));
		list.add(buildColumn(ERROR_CODE_KEY, 12, 50));
		list.add(buildColumn(ERROR_MESSAGE_KEY, 12, 2000));
		signature.setFields(list);
		List<ConnectionSettings4> rows = new ArrayList<ConnectionSettings4>();
		ConnectionSettings4 ctx = ContextFactory.newContext();
		// Formatted with date, time and zone, or null when the result has no record time.
		String date = result.lastRecordTime == null ? null : result.lastRecordTime.format("yyyy-MM-dd'T'HH:mm:sszzz");
		ctx.setValue(RECORD_TIME_KEY, date);
		ctx.setValue(ROWS_KEY, "" + result.affectedRows);
		// Error columns are filled only when the copy reports a cause: an empty code and the
		// cause's description.
		if (result.errorCause != null) {
			ctx.setValue(ERROR_CODE_KEY, "");
			ctx.setValue(ERROR_MESSAGE_KEY, StringUtil.describe(result.errorCause));
		}
		rows.add(ctx);
		return new QueryResultSet(rows, signature, connection, null, result.affectedRows, false, false, true);
	}

	private static NamedEntity buildColumn(final String columnName, int type, int precision) {
		TypedFunctionItem column = new TypedFunctionItem(columnName);
		// The binding carries the name, type code and precision that the summary column reports.
		CipherEngine4 binding = new CipherEngine4(new ColumnInfo(columnName, type, precision));
		binding.name = columnName;
		column.setBinding(binding);
		return column;
	}
}
