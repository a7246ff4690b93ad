/*
 * Serves a connection interface from in-memory tables while passing most other calls to an
 * optional delegate. Transaction, fetch and catalog, schema, table, view, index and procedure
 * calls forward to the delegate when one is set and otherwise return fixed defaults such as 0,
 * null, an empty array or, for hasMoreRows, true. Column lookup and the three-argument execute
 * always use the in-memory tables: execute routes a parsed select, insert, create table or drop
 * table to private helpers that keep tables in a per-instance map keyed by lower-case name, with
 * rows held as records of string values keyed by normalized column name. setContext must be called
 * before select, insert or getSourceInfo, since they read the context directly.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class InMemoryTableProxy implements ConnectionProperties {
	public static final String LAST_RESULT_INFO = "LastResultInfo";
	public static final String SUCCESS = "Success";
	public static final String ERROR_STATUS_CODE = "ErrorStatusCode";
	public static final String ERROR_MESSAGE = "ErrorMessage";
	public static final String ERROR_DESCRIPTION = "ErrorDescription";

	/**
	 * Operation suffixes that stripOperationSuffix removes when saveRows builds the base name it
	 * asks the context for columns.
	 */
	public static final String INSERT_SUFFIX = "@INSERT";
	public static final String UPDATE_SUFFIX = "@UPDATE";
	public static final String DELETE_SUFFIX = "@DELETE";
	public static final String UPSERT_SUFFIX = "@UPSERT";

	/**
	 * Row id that, passed to the three-argument execute for an insert, makes saveRows take columns
	 * from a table already held in memory instead of asking the context.
	 */
	public static final int NO_ROW_ID = -100;
	private ConnectionProperties delegate;

	/**
	 * Set only by setContext, which casts its argument to Command; read without a null check.
	 */
	private Command context;
	private EventSink2 callback;

	public InMemoryTableProxy(ConnectionProperties delegate) {
		this.delegate = delegate;
	}

	@Override
	public void setParent(EventSink2 value) {
		callback = value;
	}

	@Override
	public EventSink2 getParent() {
		return callback;
	}

	@Override
	public ConfigSource2 getSourceInfo() {
		return context.getConfig();
	}

	@Override
	public void setContext(RemoteFileService value) {
		context = (Command) value;
	}

	@Override
	public boolean hasMoreRows() throws Exception {
		if (delegate != null) {
			return delegate.hasMoreRows();
		} else {
			return true;
		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		if (delegate != null) {
			delegate.setAutoCommit(autoCommit);
		}
	}

	@Override
	public void beginTransaction() throws Exception {
		if (delegate != null) {
			delegate.beginTransaction();
		}
	}

	@Override
	public void commit() throws Exception {
		if (delegate != null) {
			delegate.commit();
		}
	}

	@Override
	public void rollback() throws Exception {
		if (delegate != null) {
			delegate.rollback();
		}
	}

	@Override
	public int getRowCount() throws Exception {
		if (delegate != null) {
			return delegate.getRowCount();
		} else {
			return 0;
		}
	}

	@Override
	public void setFetchSize(int size) throws Exception {
		if (delegate != null) {
			delegate.setFetchSize(size);
		}
	}

	/**
	 * Closes neither the delegate nor the in-memory tables, which stay available afterwards.
	 */
	@Override
	public void close() throws Exception {
	}

	@Override
	public String[] getCatalogs() throws Exception {
		if (delegate != null) {
			return delegate.getCatalogs();
		} else {
			return new String[0];
		}
	}

	@Override
	public ParameterSet[] getSchemas(String catalog) throws Exception {
		if (delegate != null) {
			return delegate.getSchemas(catalog);
		} else {
			return new ParameterSet[0];
		}
	}

	@Override
	public RowSet[] getTables(String catalog, String schema, String name) throws Exception {
		if (delegate != null) {
			return delegate.getTables(catalog, schema, name);
		} else {
			return new RowSet[0];
		}
	}

	@Override
	public RowSet[] getViews(String catalog, String schema, String name) throws Exception {
		if (delegate != null) {
			return delegate.getViews(catalog, schema, name);
		} else {
			return new RowSet[0];
		}
	}

	@Override
	public Column[] getColumns(String catalog, String schema, String name) throws Exception {
		// Unlike the neighbouring metadata calls this never consults the delegate: catalog and
		// schema are ignored and an unknown name gives an empty array.
		OptionSet ft = this.findTable(name, false);
		if (ft == null)
			return new Column[0];
		else
			return ft.getItems();
	}

	@Override
	public ForeignKeyInfo[] getIndexes(String catalog, String schema, String name) throws Exception {
		if (delegate != null) {
			return delegate.getIndexes(catalog, schema, name);
		} else {
			return new ForeignKeyInfo[0];
		}
	}

	@Override
	public IndexInfo[] getProcedures(String catalog, String schema, String name) throws Exception {
		if (delegate != null) {
			return delegate.getProcedures(catalog, schema, name);
		} else {
			return new IndexInfo[0];
		}
	}

	@Override
	public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String name) throws Exception {
		if (delegate != null) {
			return delegate.getProcedureColumns(catalog, schema, name);
		} else {
			return new ProcedureColumnInfo[0];
		}
	}

	@Override
	public ResultCursor execute(Query query) throws Exception {
		if (delegate != null) {
			return delegate.execute(query);
		} else {
			return null;
		}
	}

	@Override
	public ResultCursor execute(Query query, ExecutionContext context, int rowId) throws Exception {
		ParsedStatement statement = query.getStatement();
		int n = 0;
		if (statement.getSelect() != null) {
			return selectRows(statement);
		} else if (statement.getInsert() != null) {
			n = saveRows(statement.getInsert(), rowId);
		} else if (statement.getCreateTable() != null) {
			createTable(statement.getCreateTable());
		} else if (statement.getDropTable() != null) {
			dropTable(statement.getDropTable());
		}
		return newUpdateResult(n);
	}

	@Override
	public void open() throws Exception {
	}

	@Override
	public void reset() throws Exception {
	}

	@Override
	public void cancel() throws Exception {
	}

	@Override
	public ConnectionProperties getInner() throws Exception {
		return delegate;
	}

	public void clearTables() {
		// Swaps in a new empty map, discarding every table and its rows in one assignment.
		this.tables = new Hashtable<String, OptionSet>();
	}

	private static String normalizeTableName(String tableName) {
		if (!StringUtil2.isNullOrEmpty(tableName)) {
			tableName = NameNormalizer.stripTableSuffix(tableName);
		}
		return tableName;
	}

	private void storeTable(OptionSet ft) throws Exception {
		synchronized (LOCK) {
			// Keys are lower-case so lookups ignore case; a table already stored under the same
			// key is replaced.
			String key = ft.getName().toLowerCase();
			this.tables.put(key, ft);
		}
	}

	private void createTable(CreateTableStatement stmt) throws Exception {
		TableRef tref = stmt.getTable();
		String key = tref.getName().toLowerCase();
		// An existing table is an error unless IF NOT EXISTS was given, in which case the
		// statement does nothing and the old table and its rows are kept.
		if (this.tables.containsKey(key) && !stmt.isIfNotExists()) {
			throw ErrorFactory2.createException("ExecuteException", "The table [{0}] already exists.", new Object[] { tref.getName() });
		}
		if (this.tables.containsKey(key)) {
			return;
		}
		List<Column> columns = new ArrayList<Column>();
		int pos = 0;
		// Columns get positions 0, 1, 2 and so on in declaration order, and nullability is passed
		// as the string "true" or "false".
		for (QueryNode item : stmt.getColumnDefinitions()) {
			Column col1 = NameNormalizer.createColumnMetadata(null, null, tref.getName(), item.name, item.size, pos++, item.dataType, item.primaryKey, false, item.nullable ? "true" : "false", "", "", item.defaultValue, false, "false", false);
			columns.add(col1);
		}
		OptionSet ft = new OptionSet(tref.getName(), columns, new ArrayList<ConnectionSettings4>());
		this.storeTable(ft);
	}

	private void dropTable(ParseOption object) throws Exception {
		TableRef tref = object.getTable();
		synchronized (LOCK) {
			String key = tref.getName().toLowerCase();
			// Dropping a table that isn't stored is silently ignored.
			if (this.tables.containsKey(key)) {
				this.tables.remove(key);
			}
		}
	}

	private ResultCursor selectRows(ParsedStatement si) throws Exception {
		AbstractRowSource source = si.getSelect();
		String tablename = source.getTableName();
		List<ConnectionSettings4> rows = new ArrayList<ConnectionSettings4>();
		Column[] columns = null;
		synchronized (LOCK) {
			OptionSet ft = this.findTable(tablename, false);
			if (ft != null) {
				rows = ft.getSources();
				columns = ft.getItems();
			}
		}

		// An unknown table yields no columns and no rows rather than an error.
		if (columns == null) {
			columns = new Column[0];
		}
		// Rows are filtered with the WHERE clause of the original statement, before the rewrite
		// below replaces si.
		rows = this.filterRows(rows, source.getWhere());
		// One metadata entry keyed by the lower-case table name feeds the resolver, the rewrite
		// and the column resolver, so all three see the same columns.
		Hashtable<String, ColumnMetaDataList> tables1 = new Hashtable<String, ColumnMetaDataList>();
		tables1.put(tablename.toLowerCase(), new ColumnMetaDataList(columns));
		TableResolver2 resolver = new TableResolver2(context);
		resolver.loadFromParse(si, tables1);
		si = QueryOptimizer.rewriteQueryWithTables(si, tables1, null);
		AbstractColumnResolver populator2 = new MetadataColumnResolver(context, resolver, null, null, source.getTableName(), tables1);
		si.getSelect().setColumnResolver(populator2);
		QueryResultSet squery = new QueryResultSet(rows, si.getSelect(), context, null);
		ResultWrapper rset = new ResultWrapper(squery);
		return rset;
	}

	/**
	 * Saves row(s) to a table. 
	 * 
	 * @param upsert Merge or insert values here into the specified table or column list.
	 * @param batchid NO_ROW_ID to take the columns of an already stored table
	 * @return always 1
	 */
	private int saveRows(InsertCommand upsert, int batchid) throws Exception {
		String tablename = upsert.getTable().getName();
		ConnectionSettings4 record = MetadataRowFactory.newContext();
		List<String> fields = new ArrayList<String>();
		ColumnMetaDataList columns = new ColumnMetaDataList();
		try {
			// For a tablename1 of "Orders@UPSERT", baseName is "Orders"; the in-memory check below
			// uses tablename1, the context lookup uses baseName.
			String tablename1 = NameNormalizer.stripTableSuffix(tablename);
			String baseName = this.stripOperationSuffix(tablename1);

			if (batchid == NO_ROW_ID && this.tables.containsKey(tablename1.toLowerCase())) {
				OptionSet ft1 = this.tables.get(tablename1.toLowerCase());
				columns = new ColumnMetaDataList(ft1.getItems());
			} else {
				columns = this.context.getTableColumns(upsert.getTable().getCatalog(), upsert.getTable().getSchema(), baseName);
			}
		} catch (Exception ignore) {
		}
		DataTypeConverter df1 = this.context.getSecondaryFormatter();
		DataTypeConverter df2 = this.context.getPrimaryFormatter();

		for (NamedEntity ne : upsert.getValues()) {
			// Fallback kept when getColumn throws; its type 12 is not among the formatted types
			// below, so such values are stored as plain strings.
			Column col = new Column(ne.getPrimaryName(), 12, 2000);
			try {
				col = columns.getColumn(ne.getPrimaryName());
			} catch (Exception ignore) {
			}

			TypedValue pc = ne.resolveLibrary();
			String pname = StringUtil2.normalizeIdentifier(ne.getPrimaryName(), true);
			// A null value is recorded only as a "null:" marker set to "true"; the column's own
			// key is not set.
			if (DataType.NULL == pc.getDataType()) {
				record.set("null:" + pname, "true");
				fields.add(pname);
			} else {
				String value = null;
				// For data types 3, 8, 6, 93 and 91 a non-empty string is converted by the primary
				// formatter with the column's type and scale, then formatted by the secondary one;
				// an empty string is kept as is and a non-string value is formatted directly.
				// Other types store the value's string form.
				if (3 == col.getDataType() || 8 == col.getDataType() || 6 == col.getDataType() || 93 == col.getDataType() || 91 == col.getDataType()) {
					Object oval = pc.getValue();
					if (oval instanceof String) {
						String so = (String) oval;
						if (so.length() > 0) {
							value = df1.formatValue(df2.convert((String) oval, col.getDataType(), col.getScale()));
						} else {
							value = so;
						}
					} else {
						value = df1.formatValue(oval);
					}
				} else {
					value = pc.getString((String) null);
				}
				record.set(pname, value);
				fields.add(pname);
			}
		}
		// The row is filed under the table name as written, suffixes included, and the table is
		// created on its first insert.
		synchronized (LOCK) {
			OptionSet ft = this.findTable(tablename, true);
			ft.addItems(fields);
			ft.addSource(record);
		}
		return 1;
	}

	/**
	 * With create false an unknown name returns null; with create true a new table keeping the
	 * name's original case and a null column list is stored and returned.
	 */
	private OptionSet findTable(String tablename, boolean create) throws Exception {
		OptionSet ft = null;
		String key = tablename.toLowerCase();
		if (this.tables.containsKey(key)) {
			ft = this.tables.get(key);
		} else if (create) {
			ft = new OptionSet(tablename, null, new ArrayList<ConnectionSettings4>());
			this.tables.put(key, ft);
		}
		return ft;
	}

	private String stripOperationSuffix(String tableName) {
		// At most one suffix is removed, tested in this order and case-sensitively: "t@UPDATE"
		// gives "t", "t@INSERT@DELETE" gives "t@INSERT", and "t@update" is returned unchanged.
		if (tableName.endsWith(INSERT_SUFFIX)) {
			return tableName.substring(0, tableName.length() - INSERT_SUFFIX.length());
		} else if (tableName.endsWith(UPDATE_SUFFIX)) {
			return tableName.substring(0, tableName.length() - UPDATE_SUFFIX.length());
		} else if (tableName.endsWith(DELETE_SUFFIX)) {
			return tableName.substring(0, tableName.length() - DELETE_SUFFIX.length());
		} else if (tableName.endsWith(UPSERT_SUFFIX)) {
			return tableName.substring(0, tableName.length() - UPSERT_SUFFIX.length());
		} else {
			return tableName;
		}
	}

	private AbstractResultSet3 newUpdateResult(int updateCount) throws Exception {
		return new ResultSlice(updateCount);
	}

	private List<ConnectionSettings4> filterRows(List<ConnectionSettings4> rows, BaseExpression expr) throws ApiException2 {
		// Keeps matching rows in their original order; a null expression keeps every row, since
		// matchesCriteria returns true for anything that is neither a logical nor a comparison
		// expression.
		List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
		for (ConnectionSettings4 mr : rows) {
			if (this.matchesCriteria(mr, expr)) {
				list.add(mr);
			}
		}
		return list;
	}

	private boolean matchesCriteria(ConnectionSettings4 mr, AbstractItem prn) throws ApiException2 {
		// AND and OR recurse with short-circuit evaluation; any other logical operator matches
		// every row.
		if (prn instanceof LogicalExpression) {
			if (((LogicalExpression) prn).getOperator() == LogicalOperator.And) {
				return matchesCriteria(mr, ((LogicalExpression) prn).getLeft()) && matchesCriteria(mr, ((LogicalExpression) prn).getRight());
			} else if (((LogicalExpression) prn).getOperator() == LogicalOperator.Or) {
				return matchesCriteria(mr, ((LogicalExpression) prn).getLeft()) || matchesCriteria(mr, ((LogicalExpression) prn).getRight());
			}
		} else if (prn instanceof ComparisonExpression) {
			// A function on either side throws, which aborts the whole select.
			if ((((ComparisonExpression) prn).getLeft() instanceof FunctionSymbol) || (((ComparisonExpression) prn).getRight() instanceof FunctionSymbol)) {
				throw ErrorFactory2.createException("", "This query expression is not supported.", new Object[0]);
			}
			// The comparison operator is not read: each comparison is a case-insensitive string
			// equality, so = 'Bob' matches a stored "bob". A right side that is null or fails to
			// convert matches only rows whose lookup gives null or throws ApiException2.
			String rhs = null;
			try {
				rhs = (((ComparisonExpression) prn).getRight() == null) ? null : ((ComparisonExpression) prn).getRight().getType().getString((String) null);
			} catch (Exception ignore) {
			}
			String name = StringUtil2.normalizeIdentifier(((ComparisonExpression) prn).getColumnName(), true);
			String found = null;
			try {
				found = mr.get(name);
			} catch (ApiException2 ignore) {
			}

			if (rhs == null) {
				return found == null;
			}
			return rhs.equalsIgnoreCase(found);
		}
		return true;
	}

	/**
	 * Static, so all instances synchronize on one object although each owns its own tables map.
	 */
	private static Object LOCK = new Object();

	/**
	 * Lower-case table name to the table holding its columns and row records.
	 */
	private Hashtable<String, OptionSet> tables = new Hashtable<String, OptionSet>();
}
