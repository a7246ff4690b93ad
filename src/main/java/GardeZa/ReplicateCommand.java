/*
 * Replicates one or more source tables, or a single query, into a cache, and keeps a per-table
 * sync status row in a shared status store. refreshColumns parses the start and end dates, builds
 * and prepares the table targets, and opens the data-access provider. runQuery then locks each
 * target in turn and calls its replicate method. Each target reads its stored last-modified time,
 * may run a deleted-records request, then runs one or more time-interval batches through a
 * CacheStatement, writing status after each batch. The inner classes read the owner's config2,
 * startDate, endDate, statusWriter and connection2, so init and refreshColumns must run before
 * runQuery.
 */
package GardeZa;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ReplicateCommand extends AbstractDataStatement {

	/**
	 * Sentinel returned by getIdColumn when no time-check column exists. Every check compares
	 * against it with ==, so it must remain this single shared instance.
	 */
	private static TypedFunctionItem NO_COLUMN = new TypedFunctionItem(null);

	public static String STATUS_DB_FILE = "cdata_sync_status.db";
	public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	private ValueSink logger2;
	private TableTarget[] tables;
	/**
	 * Parsed from ReplicateStartDate in refreshColumns. getStartDate hands it out only to targets
	 * that have an id column, and it serves as the lower bound of a full (first) replication.
	 */
	private DateValue2 startDate;
	/**
	 * Upper limit for interval batches, used by offsetDate. When ReplicateEndDate is blank,
	 * refreshColumns sets it to the time the command was prepared.
	 */
	private DateValue2 endDate;
	/**
	 * Running totals summed over the successful tables in runQuery and reported by postProcess.
	 */
	private int insertedRows;
	private int deletedRows;
	/**
	 * Shared by all targets and keyed by each target's SQL text. load followed by next positions
	 * on a stored row, and upsert writes one.
	 */
	private SyncStatusStore statusWriter;
	/**
	 * Either a separately opened provider, which close() must close, or a non-separate provider
	 * that is left open.
	 */
	private ConnectionProperties connection2;
	/**
	 * Holds a parse failure from init, because init cannot throw. refreshColumns rethrows it
	 * before doing any work.
	 */
	private Exception pendingError;
	public ConnectionState config2;
	/**
	 * init sets this to 0, which makes shouldReplicate return true straight away.
	 */
	public int cacheTolerance;

	/**
	 * One query together with its time window. runBatch and runUpdate fill the mutable fields from
	 * the status columns the query returns.
	 */
	class ReplicationRequest {
		public final ParsedStatement query;
		public final DateValue2 startTime;
		public final DateValue2 endTime;
		/**
		 * True when another interval follows this one. The batch loop in replicate stops after the
		 * first request where this is false.
		 */
		public final boolean hasMore;
		public boolean finished;
		public DateValue2 lastModified;
		public int rowCount;
		public String errorMessage;

		public ReplicationRequest(ParsedStatement query, DateValue2 startTime, DateValue2 endTime, boolean hasMore) {
			this.query = query;
			this.startTime = startTime;
			this.endTime = endTime;
			this.hasMore = hasMore;

			finished = false;
			lastModified = null;
			rowCount = 0;
			errorMessage = null;
		}

		public ExecutionContext buildParams() {
			ExecutionContext context = new ExecutionContext();

			if (startTime != null) {
				context.add(new ParameterDeclaration("p1", Types.TIMESTAMP, startTime));
				if (endTime != null) {
					context.add(new ParameterDeclaration("p2", Types.TIMESTAMP, endTime));
				}
			}

			return context;
		}
	}

	/**
	 * One replication source. Subclasses supply the source statement, table names, column metadata
	 * and id column, while this class builds the requests and drives the batch loop.
	 */
	abstract class TableTarget {
		/**
		 * The deleted-records window never starts more than this many days before now, however old
		 * the stored last-modified time is.
		 */
		private static final int LOOKBACK_DAYS = -28;

		public TableRef tableName;
		protected TableRef normalizedName;
		protected TableRef tableOnly;
		protected ReplicateStatement query;
		protected CloneableList<NamedEntity> columns;
		protected ReplicateCommand owner;

		protected ValueSink logger;
		protected ConnectionState config;
		protected int recordCount;
		protected int affectedCount;
		protected NamedEntity idColumn;

		/**
		 * Rendered once by getTableNameText and used as the status store key.
		 */
		private String sqlText;
		/**
		 * Bounded interval query, built once and reused by every later bounded batch, since only
		 * the parameter values change.
		 */
		private ParsedStatement cachedQuery;
		/**
		 * The source's own WHERE clause, saved by buildRequest before the date range is added, so
		 * later batches can rebuild from it.
		 */
		private BaseExpression userFilter;

		/**
		 * Reads owner.config2 and owner.connection, so the owner must already have been through
		 * init.
		 */
		protected TableTarget(ReplicateCommand owner, TableRef tableName) {
			this.owner = owner;
			this.tableName = tableName;

			logger = this.owner.connection.getRegistry();
			config = this.owner.config2;
			// BaseTable replaces this with a statement naming only its own table.
			query = owner.getQuery2().getReplicateStatement();
		}

		public int getRecordCount() {
			return recordCount;
		}

		public int getAffectedCount() {
			return affectedCount;
		}

		/**
		 * Subclasses call this after building their column list. Resetting idColumn to null makes
		 * getIdColumn compute it again on the next call.
		 */
		public void prepare() throws Exception {
			tableOnly = new TableRef(tableName.getName());

			recordCount = 0;
			affectedCount = 0;

			idColumn = null;
		}

		/**
		 * Returns the number of rows inserted or updated. affectedCount receives the count from
		 * the deleted-records request.
		 */
		public int replicate(String batchId) throws Exception {
			recordCount = 0;
			affectedCount = 0;

			// The rendered SQL identifies this target in the status store. It is read before the
			// batches and rewritten after each one.
			String batch = getTableNameText();
			TableRef table = getTableOnly();
			DateValue2 lastRunTime = null;
			DateValue2 lastModifiedTime = null;
			// With drop or truncate the stored status is discarded, so lastModifiedTime stays null
			// and the run is treated as a full replication.
			if (config.dropExisting || config.withTruncate) {
				owner.statusWriter.delete(batch);
			} else {
				owner.statusWriter.load(batch);

				if (owner.statusWriter.next()) {
					lastRunTime = owner.statusWriter.getLastRunTime();
					lastModifiedTime = owner.statusWriter.getLastModTime();
				}
			}
			// A skip returns 0 without touching the status row or the counters beyond their reset.
			if (!owner.shouldReplicate(lastRunTime)) {
				if (logger != null) {
					logger.addText(2, "", "LastModifiedTime, '" + (lastModifiedTime == null ? "" : lastRunTime.toString()) + "' is within Cache Tolerance. Skipping Replicate command.");
				}
				return 0;
			}

			// Deleted records are requested before the changed ones.
			ReplicationRequest request = buildDeletedRequest(lastModifiedTime);
			if (request != null) {
				affectedCount = owner.runUpdate(batchId, request);
			}

			// A null request (the source has no fields) makes applyParams do nothing and skips the
			// loop, so the method returns 0.
			request = buildRequest(lastModifiedTime);

			// Taken before the batch runs and stored as that batch's last run time.
			DateValue2 currentBatchTime = DateValue2.now();
			CacheStatement statement = owner.buildSql();
			statement.setRowFilter(owner.connection.getListener());
			// initial is true only here, so the first batch keeps the flag bits that later batches
			// clear.
			applyParams(statement, batchId, request, true);

			try {
				while (request != null) {
					// runBatch returns the AFFECTED_ROWS value, and also fills lastModified and
					// errorMessage on the request.
					recordCount += owner.runBatch(statement, request);

					if (!StringUtil.isBlank(request.errorMessage)) {
						// Convert sql error message into exception.
						throw new Exception(request.errorMessage);
					}

					// Status is written after every batch, so progress already made stays recorded
					// if a later batch fails.
					owner.writeStatus(table, batch, recordCount, request.rowCount, currentBatchTime, request.endTime, request.lastModified, request.errorMessage);

					// Example: a 60-minute interval starting 00:00 with endDate 02:30 runs
					// 00:00–01:00 and 01:00–02:00. It then runs an open-ended request from 02:00,
					// because offsetDate(02:00) gives 03:00, which is not before 02:30. That last
					// request has hasMore false, so the loop breaks after it.
					if (!request.hasMore)
						break;

					request = buildNextRequest(request);

					currentBatchTime = DateValue2.now();
					applyParams(statement, batchId, request, false);
				}
			} catch (Exception e) {
				request.errorMessage = StringUtil.messageOf(e);
				owner.writeStatus(table, batch, recordCount, request.rowCount, currentBatchTime, request.endTime, request.lastModified, request.errorMessage);
				throw e;
			} finally {
				try {
					statement.close();
				} catch (Exception e2) {
					// do nothing
				}
			}

			return recordCount;
		}

		public abstract void removeColumn(String columnName) throws Exception;

		public abstract TableRef getTableName();

		public abstract Statement2 getSource();

		public abstract TableRef getTableOnly();

		public abstract NamedEntity getIdColumn();

		protected abstract ColumnMetaDataList getColumnInfo(TableRef table);

		/**
		 * Keeps the catalog and schema only when the capabilities allow multiple ones. For
		 * example, (c, s, t) with only schemas supported becomes (null, s, t).
		 */
		protected TableRef normalize(TableRef table) {
			boolean supportsCatalog = GlobalDefaults.capabilities.get(ConnectionProperty.SupportsMultipleCatalogs, false);
			boolean supportsSchema = GlobalDefaults.capabilities.get(ConnectionProperty.SupportsMultipleSchemas, false);

			String catalog = null;
			String schema = null;

			if (supportsCatalog) {
				catalog = table.getCatalog();
			}

			if (supportsSchema) {
				schema = table.getSchema();
			}

			return new TableRef(catalog, schema, table.getName());
		}

		/**
		 * Lazily renders the ReplicateStatement with the default dialect. It returns null when
		 * there is no statement.
		 */
		private String getTableNameText() throws Exception {
			if (sqlText == null && query != null) {
				DialectFactory dialect = DialectFactory.getDefault();
				dialect.setStatement((Statement2) query);

				sqlText = dialect.getSql();
			}

			return sqlText;
		}


		/**
		 * Returns false without an id column. It returns true for multi-table sources, and
		 * otherwise true unless the source table name matches an IgnoreIntervalsOnInitialReplicate
		 * entry, compared case-insensitively.
		 */
		private boolean needsInterval() throws Exception {
			if (getIdColumn() == NO_COLUMN) {
				// Can't do a by date replication, without an Id Column to check against.
				return false;
			}

			Statement2 source = getSource();

			if (source instanceof SelectQuery && ((SelectQuery) source).getReferences().size() > 1) {
				// More than one table in the source.
				return true;
			}

			String tableNameText = source.getFieldSpec().getName().toLowerCase();

			String[] excludedTables = GlobalDefaults.capabilities.getArray(ConnectionProperty.IgnoreIntervalsOnInitialReplicate);
			if (excludedTables != null) {
				for (String table : excludedTables) {
					if (table.toLowerCase().equals(tableNameText)) {
						return false;
					}
				}
			}

			return true;
		}

		/**
		 * Builds the request for deleted records, or returns null when none are to be fetched.
		 */
		private ReplicationRequest buildDeletedRequest(DateValue2 lastModifiedTime) throws Exception {
			// Returns null for a full run, when deleted records are unsupported, when
			// skip/drop/truncate is set, when there is no id column, when the table name is null
			// (a join in ViewTable), or when the table's metadata says SupportGetDeleted is false.
			if (lastModifiedTime == null) {
				// This is the full replication, so there are no deleted records.
				return null;
			}

			if (!GlobalDefaults.capabilities.get(ConnectionProperty.ReplicationSupportDeleted, false)) {
				return null;
			}

			if (!config.skipDeleted && !config.dropExisting && !config.withTruncate) {
				NamedEntity idColumn = getIdColumn();
				if (idColumn == NO_COLUMN) {
					// There is no supported column for deleted records.
					return null;
				}

				TableRef table = getTableName();

				if (table == null) {
					return null;
				}

				// findTable throws when neither a table nor a view matches, and that aborts this
				// target's replicate.
				RowSet tableRow = owner.findTable(table);

				// A missing SupportGetDeleted attribute counts as true.
				if (tableRow != null && !StringUtil.toBoolean(tableRow.getAttribute("SupportGetDeleted"), true)) {
					return null;
				}

				// Check minimum start date
				DateValue2 minDate = new DateValue2(lastModifiedTime.toDate());
				DateValue2 now = DateValue2.now();

				// Never look back further than LOOKBACK_DAYS.
				now.addDays(LOOKBACK_DAYS);

				if (minDate.compareTo(now) < 0) {
					minDate = now;
				}

				OwnerCondition viewCriteria = new OwnerCondition(null);
				viewCriteria.setTable(table);

				// The delete query filters only on id > @p1. endTime is null and hasMore false, so
				// buildParams binds just p1 = minDate.
				ComparisonExpression which = new ComparisonExpression(idColumn, CompareOperator.BIGGER, new CellReference("@p1"));
				viewCriteria.setFilter(which);

				DialectFactory dialect2 = DialectFactory.getDefault();
				SubQuery query = new SubQuery(null);
				query.setTable(getTableOnly());
				query.setFromClause(viewCriteria);
				dialect2.setStatement((Statement2) query);

				return new ReplicationRequest(ParsedStatement.parse(dialect2.getSql()), minDate, null, false);
			}

			return null;
		}

		/**
		 * Builds the first request. When intervals are used it starts at the last modified time,
		 * the configured start date or the minimum date of the id column, and covers one interval.
		 */
		private ReplicationRequest buildRequest(DateValue2 lastModifiedTime) throws Exception {
			// A source with no fields yields no request at all, and replicate then runs no
			// batches.
			if (getSource().getFields().size() == 0) {
				return null;
			}

			DateValue2 endDate = null;
			boolean hasMore = false;
			// Resuming uses strict greater-than so the row at the stored time is not fetched
			// again. A start taken from queryMinDate uses greater-or-equal so the earliest row is
			// included.
			CompareOperator compare = CompareOperator.BIGGER;
			DateValue2 startDate;

			if (needsInterval()) {
				if (lastModifiedTime == null) {
					startDate = owner.getStartDate(this);

					if (startDate == null) {
						// No start date, query database for the minimum start date.
						startDate = owner.queryMinDate(this);
						compare = CompareOperator.BIGGER_EQUAL;
					}
				} else {
					startDate = lastModifiedTime;
				}

				if (startDate != null) {
					// offsetDate returns null for a non-positive interval or when the interval end
					// reaches endDate. The request is then a single open-ended one.
					DateValue2 intervalEnd = owner.offsetDate(startDate, config.getReplicateIntervalMinutes());
					if (intervalEnd != null) {
						hasMore = true;
						endDate = intervalEnd;
					}
				}
			} else {
				// Without intervals the start is the stored last-modified time. On a full run it
				// is null, and no date filter is added.
				startDate = lastModifiedTime;
			}

			SubQuery query = new SubQuery(null);
			query.setTable(getTableOnly());

			Statement2 source = getSource();

			ComparisonExpression compareMin = null;
			ComparisonExpression compareMax = null;

			NamedEntity idColumn = getIdColumn();

			if (idColumn != NO_COLUMN) {
				// Throws if the user's filter compares the id column directly, since the date
				// bounds are placed on that column.
				checkColumns(getSource().getFilter(), idColumn.getPrimaryName());

				if (startDate != null) {
					compareMin = new ComparisonExpression(idColumn, compare, new CellReference("@p1"));
					if (endDate != null) {
						compareMax = new ComparisonExpression(idColumn, CompareOperator.SMALLER_EQUAL, new CellReference("@p2"));
					}
				}

				// Combine the date range with the source's own filter.
				BaseExpression where = source.getFilter();
				// Saved before the range is appended, so buildFilteredRequest can combine the
				// range with the original filter only.
				userFilter = where;
				if (compareMin != null && compareMax != null) {
					if (where == null) {
						where = new LogicalExpression(compareMin, LogicalOperator.And, compareMax);
					} else {
						where = new LogicalExpression(where, LogicalOperator.And, new LogicalExpression(compareMin, LogicalOperator.And, compareMax));
					}
				} else if (compareMin != null) {
					if (where == null) {
						where = compareMin;
					} else {
						where = new LogicalExpression(where, LogicalOperator.And, compareMin);
					}
				} else if (compareMax != null) {
					if (where == null) {
						where = compareMax;
					} else {
						where = new LogicalExpression(where, LogicalOperator.And, compareMax);
					}
				}

				// This mutates the source statement itself; the SubQuery built below then wraps
				// it.
				source.setFilter(where);
			}

			query.setFromClause(source);

			DialectFactory dialect = DialectFactory.getDefault();
			dialect.setStatement((Statement2) query);

			// The request carries the parsed form of the dialect's SQL. applyParams feeds it to
			// the statement and buildFilteredRequest clones it for later batches.
			ParsedStatement parsed = ParsedStatement.parse(dialect.getSql());

			return new ReplicationRequest(parsed, startDate, endDate, hasMore);
		}

		/**
		 * Each batch starts at the previous batch's end. Example: previous 01:00–02:00 with a
		 * 60-minute interval gives 02:00 to offsetDate(02:00), or an open end when that is null.
		 */
		private ReplicationRequest buildNextRequest(ReplicationRequest prevRequest) throws Exception {
			NamedEntity idColumnName = getIdColumn();

			if (idColumnName == NO_COLUMN) {
				return null;
			}

			if (!prevRequest.hasMore) {
				return null;
			}

			DateValue2 startDate = prevRequest.endTime;
			DateValue2 endDate = owner.offsetDate(startDate, config.getReplicateIntervalMinutes());

			boolean hasMore = false;
			if (endDate != null) {
				hasMore = true;
			}

			ParsedStatement query;
			if (startDate != null && endDate != null) {
				// The bounded query only depends on parameters, so it is built once, from the
				// first previous request, and then reused.
				if (cachedQuery == null) {

					ComparisonExpression compareMin = new ComparisonExpression(idColumnName, CompareOperator.BIGGER, new CellReference("@p1"));
					ComparisonExpression compareMax = new ComparisonExpression(idColumnName, CompareOperator.SMALLER_EQUAL, new CellReference("@p2"));
					LogicalExpression where = new LogicalExpression(compareMin, LogicalOperator.And, compareMax);
					cachedQuery = buildFilteredRequest(prevRequest, where);
				}

				query = cachedQuery;
			}
			else if (startDate != null) {
				// The final open-ended batch gets a fresh id > @p1 query.
				ComparisonExpression condition = new ComparisonExpression(idColumnName, CompareOperator.BIGGER, new CellReference("@p1"));
				query = buildFilteredRequest(prevRequest, condition);
			}
			else {
				query = buildFilteredRequest(prevRequest, null);
			}

			// Convert the interval bounds to GMT when the connection asks for it.
			if (owner.connection.getBoolean("convertdatetimetogmt", false)) {
				if (startDate != null) {
					startDate = startDate.toUtc();
				}
				if (endDate != null) {
					endDate = endDate.toUtc();
				}
			}

			return new ReplicationRequest(query, startDate, endDate, hasMore);
		}

		/**
		 * The clone leaves the previous request's query unchanged.
		 */
		private ParsedStatement buildFilteredRequest(ReplicationRequest prevRequest, BaseExpression condition) throws Exception {
			// Starts from a clone of the previous request's query and replaces its source filter
			// with the source's own filter ANDed with the condition.
			SubQuery cache = (SubQuery) prevRequest.query.getCache().clone();

			// With no user filter the condition alone is used. With no condition the user filter
			// alone is used. Otherwise the two are ANDed, user filter first.
			cache.getSource().setFilter(userFilter == null ? condition : (condition == null ? userFilter : new LogicalExpression(userFilter, LogicalOperator.And, condition)));

			DialectFactory dialect = DialectFactory.getDefault();
			dialect.setStatement((Statement2) cache);

			return ParsedStatement.parse(dialect.getSql());
		}

		/**
		 * Re-initialises the same statement with each request's query. The tableName setting
		 * receives the batch id that replicate passes in.
		 */
		private void applyParams(CacheStatement statement, String tableName, ReplicationRequest request, boolean initial) {
			if (request == null) {
				// There are no parameters
				return;
			}

			statement.init(owner.connection, SqlText.of(request.query), 1);
			statement.settings.tableName = tableName;

			statement.settings.hasMore = request.hasMore;

			NamedEntity idColumn = getIdColumn();

			if (idColumn != NO_COLUMN) {
				statement.settings.idColumnName = idColumn.getPrimaryName();
			}

			if (!initial) {
				// Later batches clear the first bit of both flag sets.
				statement.settings.lockFlags &= ~1;
				statement.settings.options &= ~1;
			}
		}

		/**
		 * Walks AND/OR trees and NOT operands. Only comparison operands are checked; any other
		 * node type is ignored.
		 */
		private void checkColumns(Node condition, String idColumn) throws Exception {
			if (condition == null) {
				return;
			}

			if (condition instanceof LogicalExpression) {
				LogicalExpression logical = (LogicalExpression) condition;

				checkColumns(logical.getLeft(), idColumn);
				checkColumns(logical.getRight(), idColumn);
			} else if (condition instanceof NegatedCriteria) {
				checkColumns(((NegatedCriteria)condition).getOperand(), idColumn);
			}
			else if (condition instanceof ComparisonExpression) {
				ComparisonExpression compare = (ComparisonExpression) condition;

				checkNotInWhere(compare.getLeft(), idColumn);
				checkNotInWhere(compare.getRight(), idColumn);
			}
		}

		/**
		 * Only a NamedEntity operand whose name matches the id column, compared with sameName,
		 * raises the coded ReplicationException.
		 */
		private void checkNotInWhere(Node node, String idColumn) throws ApiException2 {
			if (node == null || !(node instanceof NamedEntity)) {
				return;
			}

			if (StringUtil.sameName(((NamedEntity) node).getPrimaryName(), idColumn)) {
				throw ErrorFactory2.createCoded("ReplicationException", "The column [{0}] is not allowed in the WHERE clause of a replication", new Object[]{idColumn});
			}
		}
	}

	/**
	 * Replicates a named table or view. Its columns come from the connection's index/column
	 * metadata.
	 */
	class BaseTable extends TableTarget {
		private ColumnMetaDataList tableInfo;
		private SelectQuery viewSource;

		public BaseTable(ReplicateCommand owner, TableRef tableName) {
			super(owner, tableName);

			// A statement naming only this table gives each BaseTable its own status key.
			query = new ReplicateStatement(null);
			query.setTable(tableName);
		}

		/**
		 * Builds the column list and the SELECT source before calling super.prepare, which then
		 * resets the counters and idColumn.
		 */
		@Override
		public void prepare() throws Exception {
			tableInfo = this.owner.getTableInfo(tableName);
			normalizedName = normalize(tableName);

			columns = new CloneableList<NamedEntity>();
			for (Column column : tableInfo.getColumns()) {
				// Every column is qualified with the normalized table name.
				columns.add(new TypedFunctionItem(normalize(tableName), column.getName()));
			}

			viewSource = new SelectQuery(null);
			viewSource.setFieldSpec(normalizedName);
			viewSource.setFields(columns);

			super.prepare();
		}

		/**
		 * Removes the first column whose name matches, and does nothing when none matches.
		 */
		@Override
		public void removeColumn(String columnName) throws Exception {
			NamedEntity namedEntity = findColumn(columnName);

			if (namedEntity != null) {
				columns.remove(namedEntity);
			}
		}

		@Override
		public TableRef getTableName() {
			return normalizedName;
		}

		@Override
		public Statement2 getSource() {
			return viewSource;
		}

		@Override
		public TableRef getTableOnly() {
			return tableOnly;
		}

		/**
		 * The first name from getTimeCheckColumns that exists in the table metadata wins.
		 * Connection overrides are tried before capability entries. The result is cached,
		 * including NO_COLUMN, until prepare runs again.
		 */
		@Override
		public NamedEntity getIdColumn() {
			if (idColumn == null) {
				String[] names = owner.getTimeCheckColumns(tableName);
				// The argument is ignored here; BaseTable always answers from its own metadata.
				ColumnMetaDataList refTableInfo = getColumnInfo(null);
				for (String name : names) {
					if (refTableInfo.containsColumn(name)) {
						idColumn = new TypedFunctionItem(name);
						break;
					}
				}

				if (idColumn == null) {
					idColumn = NO_COLUMN;
				}
			}

			return idColumn;
		}

		@Override
		protected ColumnMetaDataList getColumnInfo(TableRef table) {
			return tableInfo;
		}

		/**
		 * Matches with sameName and returns the first match, or null.
		 */
		private NamedEntity findColumn(String columnName) {
			for (NamedEntity range : columns) {
				if (StringUtil.sameName(columnName, range.getPrimaryName())) {
					return range;
				}
			}

			return null;
		}
	}

	/**
	 * Replicates a query source under an alias. The id column is searched across the tables that
	 * the query references.
	 */
	class ViewTable extends TableTarget {
		private Statement2 source;
		private Hashtable<String, ColumnMetaDataList> columnMap;

		public ViewTable(ReplicateCommand owner, String alias, Statement2 source) {
			super(owner, new TableRef(alias));
			this.source = source;
		}

		/**
		 * Clones the query's fields so the target owns its column list.
		 */
		@Override
		public void prepare() throws Exception {
			// Keyed by lower-cased table name, matching the lookup in getColumnInfo.
			columnMap = owner.getColumnMap(source);
			columns = new CloneableList<NamedEntity>();
			for (NamedEntity column : source.getFields()) {
				columns.add((NamedEntity) column.clone());
			}

			super.prepare();
		}

		@Override
		public void removeColumn(String columnName) throws Exception {
			// Query sources keep all their columns.
		}

		/**
		 * Returns null for a multi-table query, which stops buildDeletedRequest from building a
		 * deleted-records request.
		 */
		@Override
		public TableRef getTableName() {
			if (source instanceof SelectQuery && ((SelectQuery) source).getReferences().size() > 1) {
				// More than one table.
				return null;
			}

			return source.getFieldSpec();
		}

		@Override
		public Statement2 getSource() {
			return source;
		}

		@Override
		public TableRef getTableOnly() {
			return tableOnly;
		}

		/**
		 * For each referenced table in order, only the first candidate name present in that
		 * table's metadata is considered. An explicit select of it is cloned. Otherwise a star
		 * covering the table yields a column, qualified with the table only for joins. If neither
		 * applies, the search moves on to the next table.
		 */
		@Override
		public NamedEntity getIdColumn() {
			if (idColumn == null) {
				Statement2 source = getSource();
				CloneableList<TableRef> fields;
				if (source instanceof SelectQuery) {
					fields = ((SelectQuery) source).getReferences();
				} else {
					fields = new CloneableList<TableRef>();
					fields.add(source.getFieldSpec());
				}

				for (TableRef table : fields) {
					String[] names = owner.getTimeCheckColumns(table);
					ColumnMetaDataList refTableInfo = getColumnInfo(table);
					for (String name : names) {
						if (refTableInfo.containsColumn(name)) {
							NamedEntity explicitColumn = source.findField(table.getAlias(), name);
							if (explicitColumn != null) {
								idColumn = (NamedEntity) explicitColumn.clone();
								break;
							}
							if (hasDynamicColumn(source, table)) {
								try {
									String actualName = refTableInfo.getColumnName(name);
									idColumn = new TypedFunctionItem((fields.size() > 1 ? table : null), actualName);
								} catch (ApiException2 e) {
									if (logger != null) {
										logger.addText(2, "", StringUtil.messageOf(e));
									}
								}
							}
							break;
						}
					}
					if (idColumn != null) {
						break;
					}
				}

				if (idColumn == null) {
					idColumn = NO_COLUMN;
				}
			}

			return idColumn;
		}

		@Override
		protected ColumnMetaDataList getColumnInfo(TableRef table) {
			// Returns null when the table is not in the map.
			String lookup = table.getName().toLowerCase();
			if (columnMap.containsKey(lookup))
				return columnMap.get(lookup);

			return null;
		}

		/**
		 * True for a bare SELECT * or for a Table.* whose alias resolves to this table's name.
		 */
		private boolean hasDynamicColumn(Statement2 source, TableRef table) {
			for (NamedEntity namedEntity : source.getFields()) {
				if (namedEntity instanceof StarColumn) {
					TableRef myTable = namedEntity.getParent();
					if (myTable == null) {
						// SELECT *
						return true;
					}

					if (StringUtil.sameName(source.findFieldSpec(myTable.getName()).getName(), table.getName())) {
						// SELECT Table1.*
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Reads the status columns returned by a cache statement. A closed cursor or a missing column
	 * leaves the defaults, which are null or 0.
	 */
	class StatusResult {
		public DateValue2 lastRecordMaxTime;
		public int affectedRows;
		public String lastErrorMessage;
		private ResultCursor result;

		public StatusResult(ResultCursor result) {
			this.result = result;
		}

		public void parseResult() throws Exception {
			if (result.isOpen()) {
				// indexOfColumn returns -1 for an absent column, and the value is then not read.
				ColumnMetaDataList statusRows = new ColumnMetaDataList(result.getRows());
				int index = statusRows.indexOfColumn("LAST_RECORD_MAX_TIME", null);

				if (index > -1) {
					Object value = result.getValueAt(index, Types.TIMESTAMP);
					if (value != null) {
						lastRecordMaxTime = (DateValue2) value;
					}
				}

				index = statusRows.indexOfColumn("AFFECTED_ROWS", null);
				if (index > -1) {
					Object value = result.getValueAt(index, Types.INTEGER);
					if (value != null) {
						affectedRows = (Integer) value;
					}
				}

				index = statusRows.indexOfColumn("LAST_ERROR_MESSAGE", null);
				if (index > -1) {
					lastErrorMessage = (String) result.getValueAt(index, Types.VARCHAR);
				}
			}
		}
	}

	/**
	 * The connection string is parsed here and errors are stored, so refreshColumns reports them
	 * once setup runs.
	 */
	@Override
	public void init(AbstractCsvConnection command, SqlText query, int lineNumber) {
		// Parse the cache options from the connection string; errors are raised later.
		try {
			config2 = ConnectionState.parse(command.getConnectionString(false));
			cacheTolerance = 0;
		} catch (Exception e) {
			pendingError = e;
		}
		super.init(command, query, lineNumber);
	}

	@Override
	protected void setUp() throws Exception {
	}

	/**
	 * Must run before runQuery. It builds the targets, date bounds, provider and status store that
	 * replication uses.
	 */
	@Override
	protected void refreshColumns() throws Exception {
		// Config options have already been parsed in init().
		if (pendingError != null) {
			throw pendingError;
		}
		logger2 = connection.getRegistry();
		// buildTables also calls prepare on each target, so table metadata is queried here.
		tables = buildTables(query2.getReplicateStatement());
		startDate = null;
		if (!StringUtil.isBlank(config2.replicateStartDate)) {
			try {
				startDate = DateValue2.parse(config2.replicateStartDate);
			} catch (Exception e) {
				String message = ErrorFactory2.create("Failed to parse ReplicateStartDate.");
				String formattedMessage = ErrorFactory2.createFormatted("Error parsing date value [{0}].", new Object[]{config2.replicateStartDate});
				throw new Exception(message + formattedMessage, e);
			}
		}
		
		if (!StringUtil.isBlank(config2.replicateEndDate)) {
			try {
				endDate = DateValue2.parse(config2.replicateEndDate);
			} catch (Exception e) {
				String message = ErrorFactory2.create("Failed to parse ReplicateEndDate.");
				String formattedMessage = ErrorFactory2.createFormatted("Error parsing date value [{0}].", new Object[]{config2.replicateEndDate});
				throw new Exception(message + formattedMessage, e);
			}
		}

		// Without an end date the intervals stop at this moment.
		if (endDate == null) {
			endDate = DateValue2.now();
		}
		
		if (connection.getBoolean("convertdatetimetogmt", false)) {
			if (startDate != null)
				startDate = startDate.toUtc();
			if (endDate != null)
				endDate = endDate.toUtc();
		}
		
		// The statement's own skip-deleted option overrides the parsed setting.
		if (query2.getCache().isSkipDeleted()) {
			config2.skipDeleted = true;
		}
		
		ConnectionProperties connectionParm2 = connection.createProvider(true);
		
		// A provider that needs its own connection is opened now and closed in close(). Otherwise
		// a second, non-separate provider is created and used.
		if (connectionParm2.getSourceInfo().requiresSeparateConnection) {
			connection2 = connectionParm2;
			connection2.open();
		}
		else {
			connection2 = connection.createProvider(false);
		}

		statusWriter = SyncStatusStore.create(connection, config2);
	}

	@Override
	protected void markStartTime() throws Exception {
		super.markStartTime();

		if (logger2 != null) {
			logger2.addText(2, "", MessageCatalog.format("Executing query: [{0}].", new Object[]{query2.getText()}));
		}
	}

	/**
	 * A DataException skips the table as locked. Other failures skip it only when continueOnError
	 * is set and there are several tables; otherwise they abort the run. Skipped tables add
	 * nothing to the totals.
	 */
	@Override
	protected ResultCursor runQuery() throws Exception {
		String batchId = null;
		insertedRows = 0;
		deletedRows = 0;

		try {

			// The batch id is unregistered in the outer finally, whether the run succeeds or
			// fails.
			batchId = ConnectionRegistry.register(this, DateValue2.now());
			ConnectionRegistry.setEnabled(batchId, true);
			for (TableTarget table : tables) {
				TableLock lock = null;
				try {
					lock = lockTable(table.getTableOnly());

					table.replicate(batchId);
				} catch (DataException e) {
					if (logger2 != null) {
						logger2.addText(4, "Warning ", MessageCatalog.format("The [{0}] cache table is locked.", new Object[]{table.getTableOnly()
								.getName()}));
					}
					continue;
				} catch (Exception e) {
					if (logger2 != null) {
						logger2.addText(1, "", MessageCatalog.format("Cache failed: {0}", new Object[]{StringUtil.messageOf(e)}));
					}

					if (config2.continueOnError && tables.length > 1) {
						continue;
					}
					throw e;
				}
				finally {
					// Runs for every table, even one that is skipped or fails.
					unlockTable(lock);
				}

				insertedRows += table.getRecordCount();
				deletedRows += table.getAffectedCount();

			}

			// The cursor only carries the inserted/updated count.
			return new EmptyCursor(insertedRows);
		} catch (Exception e) {
			if (logger2 != null) {
				String errorMessage = "Replication Failed. Error: " + ErrorUtil.format(e);
				logger2.addText(0, "", errorMessage);
			}
			throw e;
		} finally {
			ConnectionRegistry.unregister(batchId);
		}
	}

	/**
	 * Logs both totals and the time elapsed since startTime.
	 */
	@Override
	protected ResultCursor postProcess(ResultCursor result) throws Exception {
		if (logger2 != null) {
			String message = MessageCatalog.format("Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).", query2.getText(), deletedRows, insertedRows, System.currentTimeMillis() - startTime);
			logger2.addText(1, "", message);
		}

		return result;
	}

	/**
	 * Closes connection2 only if it was opened separately, because the other provider kind was
	 * never opened here.
	 */
	@Override
	public void close() throws Exception
	{
		if (connection2 != null && connection2.getSourceInfo().requiresSeparateConnection) {
			connection2.close();
			connection2 = null;
		}

		super.close();
	}

	/**
	 * Does nothing when the connection has no listener.
	 */
	public void addListener(StreamMetadata metaData) throws Exception {
		final ValueStreamListener listener = this.connection.getListener();
		if (listener != null) {
			listener.onBegin(metaData);
		}
	}

	public void removeListener(StreamMetadata metaData) throws Exception {
		final ValueStreamListener listener = this.connection.getListener();

		if (listener != null) {
			listener.onEnd(metaData);
		}
	}

	/**
	 * Combines the comma-separated ReplicateTimeCheckColumns property with the capability list
	 * joined by ';'. Entries without a value apply to every table. Entries with a value apply only
	 * when their name matches the table, and a comma in the value adds each part. A parse failure
	 * is logged and returns an empty array.
	 */
	protected String[] getTimeCheckColumns(TableRef table) {
		String overrideList = StringUtil.defaultIfBlank(connection.getProperty("ReplicateTimeCheckColumns"), "");
		String forceList = StringUtil.join(";", GlobalDefaults.capabilities.get(ConnectionProperty.ReplicationTimeCheckColumns, new String[] { "" }));

		List<String> columns = new ArrayList<String>();

		try {
			List<String> overrides = splitList(overrideList, table.getName(), ',');
			List<String> forced = splitList(forceList, table.getName(), ';');

			columns.addAll(overrides);
			columns.addAll(forced);
		} catch (Exception e) {
			if (logger2 != null) {
				logger2.addText(2, "", MessageCatalog.format("Warning: {0}", new Object[]{StringUtil.messageOf(e)}));
			}
		}

		return columns.toArray(new String[columns.size()]);
	}

	protected ResultCursor runQuery(CacheStatement statement, ExecutionContext paramValues)
			throws Exception {
		return statement.execute(paramValues);
	}

	/**
	 * On success the stored last-modified time is lastModTime, else the interval end, else
	 * lastRunTime when time-check columns exist and rows were affected, else null. On error the
	 * status is E with the message and no last-modified time.
	 */
	private void writeStatus(TableRef tableName, String table, int recordCount, int affectedRows, DateValue2 lastRunTime, DateValue2 intervalEnd, DateValue2 lastModTime, String lastError) throws Exception {
		String statusFlag;
		String enhancedMessage;

		DateValue2 lastModifiedTime = null;

		if (StringUtil.isBlank(lastError)) {
			if (lastModTime != null) {
				lastModifiedTime = lastModTime;
			}

			if (lastModifiedTime == null && intervalEnd != null) {
				lastModifiedTime = intervalEnd;
			}

			if (lastModifiedTime == null && getTimeCheckColumns(tableName).length > 0 && affectedRows > 0) {
				lastModifiedTime = lastRunTime;
			}

			statusFlag = "S";
			enhancedMessage = "Records affected: " + recordCount;
		} else {
			statusFlag = "E";
			enhancedMessage = lastError;
		}

		statusWriter.upsert(table, lastModifiedTime, lastRunTime, statusFlag, enhancedMessage, recordCount, "");
	}

	/**
	 * The modes are: all tables and views, an explicit include list, a query source, or the single
	 * named table.
	 */
	private TableTarget[] buildTables(ReplicateStatement replicate) throws Exception {
		List<TableTarget> tableList = new ArrayList<TableTarget>();

		if (replicate.isAll()) {
			RowSet[] rows = this.connection.queryRows(null, null, null);

			if (rows != null) {
				for (RowSet row : rows) {
					TableRef table = new TableRef(row.getCatalog(), row.getSchema(), row.getName());

					tableList.add(new BaseTable(this, table));
				}
			}

			RowSet[] views = this.connection.getViews(null, null, null);
			if (views != null) {
				for (RowSet row : views) {
					TableRef table = new TableRef(row.getCatalog(), row.getSchema(), row.getName());

					tableList.add(new BaseTable(this, table));
				}
			}
			// Each ReplicationSkipTables entry is parsed as a catalog/schema/name identifier.
			String[] excludedTables = GlobalDefaults.capabilities.getArray(ConnectionProperty.ReplicationSkipTables);
			if (excludedTables != null && excludedTables.length > 0) {
				for (String table : excludedTables) {
					SqlTokenizer tokenizer = new SqlTokenizer(table);
					String[] nameParts = IdentifierParser.parse(tokenizer);

					TableRef identifierTable = new TableRef(nameParts[0], nameParts[1], nameParts[2]);
					excludeTable(tableList, identifierTable);
				}
			}
		} else if (replicate.getIncluded().size() > 0) {
			for (TableRef include : replicate.getIncluded()) {
				tableList.add(new BaseTable(this, include));
			}
		} else if (replicate.getSource() != null) {
			tableList.add(new ViewTable(this, replicate.getAlias(), replicate.getSource()));
		}
		else if (replicate.getSource() == null) {
			tableList.add(new BaseTable(this, replicate.getFieldSpec()));
		}

		// Exclusions and include expressions are applied after prepare, because removeColumn works
		// on the column lists that prepare builds.
		for (TableTarget each : tableList) {
			each.prepare();
		}

		if (replicate.getExcluded().size() > 0){
			for (TableRef exclude : replicate.getExcluded()) {
				excludeTable(tableList, exclude);
			}
		}

		// Each expression must be qualified by a table. Its column is passed to that target's
		// removeColumn, and an unmatched table is ignored.
		if (replicate.getIncludeExpressions().size() > 0){
			for (NamedEntity column : replicate.getIncludeExpressions()) {
				TableRef includedTable = column.getParent();

				if (includedTable == null || StringUtil.isBlank(includedTable.getName())) {
					throw ErrorFactory2.createCoded("ReplicateStatement", "The column '{0}' in the include expression must contain a table name, such as Table1.Column1", new Object[]{column.getPrimaryName()});
				}

				TableTarget table = findIncludedTable(tableList, includedTable);

				if (table != null) {
					table.removeColumn(column.getPrimaryName());
				}
			}
		}

		return tableList.toArray(new TableTarget[tableList.size()]);
	}

	private ColumnMetaDataList getTableInfo(TableRef table) throws Exception {
		return new ColumnMetaDataList(this.connection.queryIndexes(table.getCatalog(), table.getSchema(), table.getName()));
	}

	private Hashtable<String, ColumnMetaDataList> getColumnMap(Statement2 statement) throws Exception {
		Hashtable<String, ColumnMetaDataList> columnMap = connection.getReferencedColumns((AbstractFieldNode) statement);

		return columnMap;
	}

	/**
	 * Looks among tables first, then views, and returns the first row found. No match throws the
	 * coded ListTables error.
	 */
	private RowSet findTable(TableRef tableName) throws Exception {
		RowSet[] found = connection.queryRows(
				tableName.getCatalog(),
				tableName.getSchema(),
				tableName.getName());

		if (found != null && found.length > 0)
			return found[0];

		found = connection.getViews(tableName.getCatalog(),
				tableName.getSchema(),
				tableName.getName());
		if (found != null && found.length > 0)
			return found[0];

		// No table or view found.
		throw ErrorFactory2.createCoded("ListTables", "A table could not be found that matches {0}.", new Object[]{tableName.plainName()});
	}

	/**
	 * Removes the first target that findIncludedTable matches. An unmatched exclusion only logs a
	 * warning.
	 */
	private void excludeTable(List<TableTarget> tables, TableRef exclude) throws Exception {
		TableTarget includedTable = findIncludedTable(tables, exclude);
		if (includedTable != null) {
			tables.remove(includedTable);
			if (logger2 != null) {
				logger2.addText(4, "", "Exclude the table '" + exclude.delimitedName('[', ']')+ "'");
			}
		} else {
			if (logger2 != null) {
				logger2.addText(2, "Warning", "Unable to exclude the table '" + exclude.delimitedName('[', ']') + "'. No such table included in the current Replication.");
			}
		}
	}

	private static List<String> splitList(String list, String tableName, char separator) throws Exception {
		List<String> splitList = new ArrayList<String>();

		ScriptParser parser = new ScriptParser(list);
		parser.setLenient(true);
		parser.setSeparator(separator);

		for (MfRecord record = parser.next(); record != null; record = parser.next()) {
			if (record.value == null) {
				splitList.add(record.name);
			} else if (StringUtil.sameName(tableName, record.name)) {
				if (record.value.contains(",")) {
					String[] set = StringUtil.splitValues(record.value, true, ",");
					if (set != null) {
						for (int i = 0; i < set.length; i++) {
							splitList.add(set[i]);
						}
					}
				} else {
					splitList.add(record.value);
				}
			}
		}

		return splitList;
	}

	/**
	 * Catalog and schema are compared only when the probe has them. The name is always compared,
	 * with sameName, and the first match wins.
	 */
	private static TableTarget findIncludedTable(List<TableTarget> tables, TableRef table) throws Exception {
		for (TableTarget myTable : tables) {
			TableRef curTable = myTable.tableName;
			if (table.getCatalog() != null && !StringUtil.sameName(table.getCatalog(), curTable.getCatalog())) {
				continue;
			}
			if (table.getSchema() != null && !StringUtil.sameName(table.getSchema(), curTable.getSchema())) {
				continue;
			}
			if (StringUtil.sameName(table.getName(), curTable.getName())) {
				return myTable;
			}
		}

		return null;
	}

	/**
	 * Runs SELECT fn([column]) AS [Min] FROM [table], with the function name taken from
	 * ReplicationMinFunction. It returns null when there is no id column, no function name, a
	 * closed result or an error, and errors are logged.
	 */
	private DateValue2 queryMinDate(TableTarget table) {
		NamedEntity idColumn = table.getIdColumn();

		if (idColumn == NO_COLUMN) {
			return null;
		}

		String fieldName = GlobalDefaults.capabilities.get(ConnectionProperty.ReplicationMinFunction, (String) null);
		if (StringUtil.isBlank(fieldName)) {
			return null;
		}

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(fieldName).append("([").append(idColumn.getPrimaryName()).append("]) AS [Min] ")
			.append("FROM ").append(table.getSource().getFieldSpec().delimitedName('[', ']'));

		QueryStep step = null;
		ResultCursor result = null;
		try {
			step = new QueryStep();
			step.init(connection, SqlText.parse(sql.toString()), 1);

			result = runTimed(step);

			if (result.isOpen()) {
				return (DateValue2) result.getValueAt(0, Types.TIMESTAMP);
			}
		} catch (Exception e) {
			if (logger2 != null) {
				logger2.addText(2, "", StringUtil.messageOf(e));
			}
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception ex) {
					// do nothing
				}

			}

			if (step != null) {
				try {
					step.close();
				} catch (Exception ex) {
					// do nothing
				}
			}
		}

		return null;
	}

	/**
	 * Replicates whenever the tolerance is 0, drop or truncate is set, there is no stored run, the
	 * diff value reaches the tolerance, or diff throws.
	 */
	private boolean shouldReplicate(DateValue2 lastRunTime) {
		if (cacheTolerance == 0)
			return true;

		if (config2.dropExisting || config2.withTruncate) {
			return true;
		}

		if (lastRunTime == null) {
			return true;
		}

		try {
			long diff = DateValue2.now().diff(lastRunTime, 3);

			if (diff >= cacheTolerance) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * Targets without an id column get no start date, and their first request then has no lower
	 * bound.
	 */
	private DateValue2 getStartDate(TableTarget myTable) throws Exception {
		if (myTable.getIdColumn() == NO_COLUMN)
			return null;
		return startDate;
	}

	/**
	 * Adds the interval to the start date; returns null when the result is not before the end date.
	 */
	private DateValue2 offsetDate(DateValue2 startDate, int minutes) {
		// Example: start 10:00, 30 minutes, endDate 10:45 gives 10:30. From 10:30 the sum 11:00 is
		// not before 10:45, so the result is null.
		if (minutes <= 0 || startDate == null) {
			return null;
		}

		DateValue2 endDate = new DateValue2(startDate.toDate());
		endDate.addMinutes(minutes);

		if (endDate.compareTo(this.endDate) < 0) {
			return endDate;
		}

		return null;
	}

	/**
	 * AutoCacheQuery steps are switched to cache mode 1 before running. Execution uses an empty
	 * context. Errors are logged and rethrown.
	 */
	private ResultCursor runTimed(AbstractDataStatement query)
			throws Exception {

		try {
			ResultCursor executionResult = null;
			if (logger2 != null) {
				logger2.addText(1, "", MessageCatalog.format("Executing cache query: [{0}]", new Object[]{query.getQuery2().getText()}));
			}

			long startTime = System.currentTimeMillis();
			if (query instanceof AutoCacheQuery)
			{

				AutoCacheQuery cacheQuery = (AutoCacheQuery) query;
				cacheQuery.setCacheMode(1);
			}
			executionResult = query.execute(new ExecutionContext());
			if (logger2 != null) {
				logger2.addText(1, "", MessageCatalog.format("Success: ({0} ms).", System.currentTimeMillis() - startTime));
			}

			return executionResult;
		} catch (Exception e) {
			if (logger2 != null) {
				logger2.addText(1, "", MessageCatalog.format("Error: {0}", new Object[]{StringUtil.messageOf(e)}));
			}

			throw e;
		}
	}

	/**
	 * Uses its own statement, closed here. A failure is rethrown unless
	 * replicateIgnoreDeletedErrors is set, in which case the method returns the request's
	 * rowCount, still 0.
	 */
	private int runUpdate(String batchId, ReplicationRequest deleteRequest) throws Exception {

		CacheStatement statement = buildSql();

		statement.init(connection, SqlText.of(deleteRequest.query), 1);
		statement.settings.tableName = batchId;

		ResultCursor result = null;
		try {
			result = runQuery(statement, deleteRequest.buildParams());

			StatusResult status = new StatusResult(result);
			status.parseResult();
			deleteRequest.rowCount = status.affectedRows;
			deleteRequest.errorMessage = status.lastErrorMessage;
		} catch (Exception e) {
			if (logger2 != null) {
				logger2.addText(1, "", StringUtil.messageOf(e));
			}

			if (!config2.replicateIgnoreDeletedErrors) {
				throw e;
			}
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception ex) {
					// do nothing
				}

			}

			try {
				statement.close();
			} catch (Exception ex) {
				// do nothing
			}
		}

		return deleteRequest.rowCount;
	}

	/**
	 * Copies LAST_RECORD_MAX_TIME, AFFECTED_ROWS and LAST_ERROR_MESSAGE onto the request. Only the
	 * result is closed; the statement stays open for the next batch.
	 */
	private int runBatch(CacheStatement statement, ReplicationRequest request)
			throws Exception {

		ResultCursor result = null;
		try {
			result = runQuery(statement, request.buildParams());

			StatusResult status = new StatusResult(result);
			status.parseResult();
			request.lastModified = status.lastRecordMaxTime;
			request.rowCount = status.affectedRows;
			request.errorMessage = status.lastErrorMessage;

		} catch (Exception e) {
			if (logger2 != null) {
				logger2.addText(1, "", StringUtil.messageOf(e));
			}

			throw e;
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception ex) {
					// do nothing
				}
			}
		}

		return request.rowCount;
	}

	/**
	 * Creates a thread-scoped lock named after the table's plain name, with a wait time taken from
	 * ReplicateWaitTime. runQuery releases it in its finally block.
	 */
	private TableLock lockTable(TableRef tableName) throws Exception {
		TableLock lock = LockManager.create(tableName.plainName(), ScopeLevel.THREAD_LEVEL);
		lock.setWaitTime(StringUtil.intOrDefault(connection.getProperty("ReplicateWaitTime"), 20 * 60 * 1000)); // 20mins

		return lock;
	}

	private void unlockTable(TableLock lock) throws Exception {
		if (lock != null) {
			lock.release();
		}
	}

	/**
	 * Each call returns a new statement that the caller must close. It reads through connection2
	 * whenever that provider is set.
	 */
	private CacheStatement buildSql() throws Exception {
		CacheStatement statement = new CacheStatement();

		if (connection2 != null) {
			statement.setDataAccess(connection2);
		}

		return statement;
	}
}
