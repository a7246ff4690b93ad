/*
 * Reads and writes rows of named tables through a Connection3 store chosen per call from the table
 * name. The table operations first call resolveEntry, which strips an optional '#' suffix and
 * picks either the default store or the cache store; both are taken from the connection's settings
 * source in the constructor. SQL text is built with store-specific identifier quoting and run
 * through PreparedHandle and store.execute. Rows travel as MetadataRow string properties, which
 * inserts and updates turn into numbered '@n' parameters, with BOOLEAN columns converted from
 * text. Statements that read or change data log a level-3 message first.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

public class BulkRowsTable {

	public static final String LAST_RESULT_INFO_TABLE = "LastResultInfo";
	public static final String SUCCESS_COLUMN = "Success";
	public static final String ERROR_CODE_COLUMN = "ErrorStatusCode";
	public static final String ERROR_MESSAGE_COLUMN = "ErrorMessage";
	public static final String ERROR_DESCRIPTION_COLUMN = "ErrorDescription";
	private Connection3 defaultStore;
	private Connection3 cacheStore;
	private RedisConnection2 connection;
	
	public BulkRowsTable(RedisConnection2 conn) {
		this.connection = conn;
		// Both stores are fixed here. resolveEntry only chooses between them, so no table name can
		// reach any other store.
		CacheManager manager = conn.getSettingsSource();
		this.defaultStore = manager.getStore();
		this.cacheStore = manager.cacheConnection;
	}

	public Connection3 resolveStore(String tableName) {
		TableRef ref = this.resolveEntry(tableName);
		// resolveEntry always builds a new TableRef, so the result is simply the store that the
		// suffix selects.
		return ref != null?ref.store:null;
	}
	
	public MetadataRow[] queryRows(String tableName) throws Exception {
		this.connection.log("Query data from BulkRows table:" + tableName, 3);
		TableRef ref = this.resolveEntry(tableName);
		StringBuilder query = (new StringBuilder()).append("SELECT * FROM ");
		// Only the quoted table name goes into the SQL. For example, 'Orders#CACHE' on a
		// non-remote store runs SELECT * FROM [Orders] against the cache store.
		query.append(quoteIdentifier(ref, ref.tableName));
		SqlStatement q = SqlStatement.parse(query.toString());
		PreparedHandle handle = new PreparedHandle(q, 1);
		QueryResult reader = ref.store.execute(handle, (ParameterList)null, 0);

		MetadataRow[] result;
		try {
			List rows = new ArrayList();
			ColumnInfo2[] columns = reader.getColumns();

			while(reader.next()) {
				MetadataRow row = RowFactory.create();

				for(int i = 0; i < columns.length; ++i) {
					String name = columns[i].getName();

					try {
						// Type code 12 is the one paired with VARCHAR in
						// createResultsTableWithColumns, and each value is read as a String.
						String property = (String)reader.getValue(i, 12);
						// SQL NULL is stored under a 'null:'-prefixed name with an empty value, so
						// it can be told apart from an empty string stored under the plain name.
						if(null == property)
							row.putProperty("null:" + name, "");
						else
							row.addProperty(name, property);
					} catch (ColumnNotFoundException ignored) {
						// Columns that cannot be read are skipped.
					}
				}

				rows.add(row);
			}

			result = (MetadataRow[])rows.toArray(new MetadataRow[rows.size()]);
		} finally {
			// The reader is closed even when reading a row throws.
			if(reader != null)
				reader.close();

		}

		return result;
	}
	
	public void insertRow(String tableName, MetadataRow row) throws Exception {

		connection.log("Insert data to BulkRows table:" + tableName, 3);
		TableRef ref = this.resolveEntry(tableName);
		ColumnInfo2[] columns = null;

		try {
			// Columns come from the store's metadata, not from the row, so every table column gets
			// a value. A lookup failure is rethrown as FunctionException carrying its message.
			columns = ref.store.getColumns(null, (String)null, ref.tableName);
		} catch (Exception e) {
			throw (new FunctionException("", ServiceException.messageOf(e)));
		}

		if(columns == null || columns.length <= 0)
			throw (Messages2.newException("", "Unable to retrieve columns for table [{0}].", new Object[0]));

		StringBuilder columnsFragment = new StringBuilder();
		StringBuilder valuesFragment = new StringBuilder();
		ParameterList parameters = new ParameterList();

		for(ColumnInfo2 column : columns) {
			if(columnsFragment.length() > 0) {
				columnsFragment.append(", ");
				valuesFragment.append(", ");
			}

			String columnName = column.getName();
			columnsFragment.append(quoteIdentifier(ref, columnName));
			// Parameter names are the running count. For columns Id and Name on a non-remote store
			// the statement becomes INSERT INTO [T] ([Id], [Name]) VALUES (@0, @1).
			String paramName = parameters.size() + "";
			valuesFragment.append("@" + paramName);
			int dataType = column.getDataType();
			// The replacement type 12 only steers convertValue; the ColumnRef still receives the
			// column's own data type.
			if("null" == column.getTypeName())
				dataType = 12;

			Object parameterValue = row.getStringProperty(columnName);
			parameterValue = convertValue((String)parameterValue, dataType, 0);
			parameters.add(new ColumnRef(paramName, column.getDataType(), parameterValue));
		}

		SqlStatement query = SqlStatement.parse("INSERT INTO " + quoteIdentifier(ref, ref.tableName) + " (" + columnsFragment.toString() + ") VALUES (" + valuesFragment.toString() + ")");

		try {
			// The datetime format comes from configuration, falling back to the shown pattern, and
			// is applied to the statement and its parameters before execution.
			TypeResolver.applyDatetimeFormat(query, parameters, ClassCache.current.getString(ConfigKey.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
			ref.store.execute(new PreparedHandle(query, 1), parameters, -100).close();
		} catch (Exception e) {
			this.connection.log(ServiceException.messageOf(e), 3);
			throw (e);
		}
	}
	
	public void updateRow(String tableName, MetadataRow row, String keyColName, String keyColValue) throws Exception {
		this.connection.log("Update data to BulkRows table:" + tableName, 3);
		TableRef ref = this.resolveEntry(tableName);
		ColumnInfo2[] columns = null;

		try {
			columns = ref.store.getColumns(null, (String)null, ref.tableName);
		} catch (Exception e) {
			throw e;
		}

		if(columns == null || columns.length <= 0)
			throw (Messages2.newException("BulkRows", "Unable to retrieve columns for table [{0}].", new Object[0]));

		StringBuilder setClause = new StringBuilder();
		ParameterList parameters = new ParameterList();

		// For each table column, every row property that isSameName matches adds one assignment,
		// written with the property's spelling and the column's type. Table columns that the row
		// lacks are left unchanged.
		for(ColumnInfo2 column : columns) {
			for(String name : row.getPropertyNames()) {
				if(FunctionUtil.isSameName(column.getName(), name)) {
					if(setClause.length() > 0)
						setClause.append(", ");

					setClause.append(quoteIdentifier(ref, name));
					String paramName = parameters.size() + "";
					setClause.append("= @" + paramName);
					Object parameterValue = row.getStringProperty(name);
					parameterValue = convertValue((String)parameterValue, column.getDataType(), 0);
					parameters.add(new ColumnRef(paramName, column.getDataType(), parameterValue));
				}
			}
		}

		// The key value is passed as a string parameter.
		String keyParamName = parameters.size() + "";
		parameters.add(new ColumnRef(keyParamName, 12, keyColValue));
		// The key parameter always comes last. For example, properties Name and Age with key Id
		// give SET [Name]= @0, [Age]= @1 WHERE [Id] = @2.
		String whereClause = "WHERE " + quoteIdentifier(ref, keyColName) + " = @" + keyParamName;
		SqlStatement query = SqlStatement.parse("UPDATE " + quoteIdentifier(ref, ref.tableName) + " SET " + setClause.toString() + " " + whereClause);

		try {
			TypeResolver.applyDatetimeFormat(query, parameters, ClassCache.current.getString(ConfigKey.SourceDatetimeStringFormat, "yyyy-MM-dd\'T\'HH:mm:ss.fffzzz"));
			ref.store.execute(new PreparedHandle(query, 1), parameters, 0).close();
		} catch (Exception e) {
			this.connection.log(ServiceException.messageOf(e), 3);
			throw (e);
		}
	}
	
	public void clearRows(String tableName) throws Exception {
		this.connection.log("Clear data from BulkRows table:" + tableName, 3);
		TableRef ref = this.resolveEntry(tableName);
		String query = "DELETE FROM " + quoteIdentifier(ref, ref.tableName);

		try {
			// A failed DELETE is only logged, not rethrown, unlike insert, update, create and
			// drop.
			ref.store.execute(new PreparedHandle(SqlStatement.parse(query), 1), (ParameterList)null, 0).close();
		} catch (Exception e) {
			this.connection.log(ServiceException.messageOf(e), 3);
		}
	}

	public void createTable(String tableName, ColumnInfo2[] columns) throws Exception {
		this.connection.log("Create BulkRows table:" + tableName, 3);
		TableRef ref = this.resolveEntry(tableName);
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS");
		sql.append(quoteIdentifier(ref, ref.tableName)).append(" ");
		sql.append("(");
		int i = 0;

		for(ColumnInfo2 column : columns) {
			if(i > 0)
				sql.append(", ");

			sql.append(quoteIdentifier(ref, column.getName())).append(" ");
			// On a RemoteConnection the store formats the column type from the key flag, type,
			// length, precision and scale. Any other store gets TEXT for every column.
			sql.append(columnType(ref, column.isKey(), column.getDataType(), column.getLength(), column.getPrecision(), column.getScale()));
			++i;
		}

		sql.append(")");
		SqlStatement query = SqlStatement.parse(sql.toString());

		try {
			ref.store.execute(new PreparedHandle(query, 1), (ParameterList)null, 0).close();
		} catch (Exception e) {
			this.connection.log(ServiceException.messageOf(e), 3);
			throw (e);
		}
	}

	public void createResultsTable() throws Exception {
		this.connection.log("Create BulkRows Results table.", 3);
		this.createResultsTableWithColumns(new Column[0]);
	}

	public void createResultsTableWithColumns(Column[] initialColumns) throws Exception {
		List columns = new ArrayList();
		// Four fixed status columns come first: Success as BOOLEAN (16), ErrorStatusCode as
		// INTEGER (4, length 10), and ErrorMessage and ErrorDescription as VARCHAR (12, length
		// 2000).
		columns.add(new Column(0, (String)null, (String)null, "LastResultInfo", "LastResultInfo", "Success", 16, 1, 1, 0, "Boolean", false, false, false, true, false, false, false, (String)null, (String)null, (String)null));
		columns.add(new Column(1, (String)null, (String)null, "LastResultInfo", "LastResultInfo", "ErrorStatusCode", 4, 10, 10, 0, "INTEGER", false, false, false, true, false, false, false, (String)null, (String)null, (String)null));
		columns.add(new Column(2, (String)null, (String)null, "LastResultInfo", "LastResultInfo", "ErrorMessage", 12, 2000, 2000, 0, "VARCHAR", false, false, false, true, false, false, false, (String)null, (String)null, (String)null));
		columns.add(new Column(3, (String)null, (String)null, "LastResultInfo", "LastResultInfo", "ErrorDescription", 12, 2000, 2000, 0, "VARCHAR", false, false, false, true, false, false, false, (String)null, (String)null, (String)null));
		// Caller columns follow the fixed four, and null adds nothing.
		if(initialColumns != null) {
			for(Column column : initialColumns) {
				columns.add(column);
			}
		}

		// The name has no '#' suffix, so the results table is always created in the default store.
		this.createTable("LastResultInfo", (Column[])columns.toArray(new Column[columns.size()]));
	}

	/**
	 * hasEntry, containsKey, getRecords and initialize only forward to tableExists, queryRows and
	 * createResultsTable.
	 */
	public boolean hasEntry(String tableName) { return tableExists(tableName); }

	public boolean containsKey(String tableName) { return tableExists(tableName); }

	public MetadataRow[] getRecords(String tableName) throws Exception { return queryRows(tableName); }

	public void initialize() throws Exception { createResultsTable(); }

	public boolean tableExists(String tableName) {
		TableRef ref = this.resolveEntry(tableName);
		ColumnInfo2[] columns = null;

		try {
			// A table counts as existing only if its column metadata can be read and lists at
			// least one column. Any exception gives false.
			columns = ref.store.getColumns(null, (String)null, ref.tableName);
		} catch (Exception e) {
			return false;
		}

		return columns == null?false:columns.length > 0;
	}

	public void dropTable(String tableName) throws Exception {
		this.connection.log("Drop BulkRows table:" + tableName, 3);
		TableRef ref = this.resolveEntry(tableName);

		String sql = "DROP TABLE " + quoteIdentifier(ref, ref.tableName);
		try {
			SqlStatement query = SqlStatement.parse(sql);
			ref.store.execute(new PreparedHandle(query, 1), (ParameterList)null, 0).close();
		} catch (Exception e) {
			this.connection.log(ServiceException.messageOf(e), 3);
			throw (e);
		}
	}

	public ColumnInfo2[] getColumns(String catalogName, String schemaName, String tableName) throws Exception {
		TableRef ref = this.resolveEntry(tableName);
		// The store is taken from the suffix, and the name is passed on without the suffix.
		return ref.store.getColumns(catalogName, schemaName, ref.tableName);
	}

	public void close() {
	}

	// A "#CACHE" suffix on the table name selects the cache store.
	private TableRef resolveEntry(String tableName) {
		// The split is at the last '#', so 'a#b#CACHE' gives table 'a#b'. Any suffix is removed,
		// but only CACHE switches stores, so 'Orders#X' still targets Orders in the default store.
		int separatorPos = tableName.lastIndexOf("#");
		Connection3 store = this.defaultStore;
		String actualTableName;
		if(separatorPos > -1) {
			actualTableName = tableName.substring(0, separatorPos);
			String storeName = tableName.substring(separatorPos + 1);
			if(FunctionUtil.isEqual(storeName, "CACHE")) {
				store = this.cacheStore;
			}
		} else {
			actualTableName = tableName;
		}

		TableRef ref = this.new TableRef(store, tableName, actualTableName);
		return ref;
	}

	private static String quoteIdentifier(BulkRowsTable.TableRef ref, String identifier) {
		// RemoteConnection stores quote names their own way; other stores get square brackets, so
		// Orders becomes [Orders].
		return ref.store instanceof RemoteConnection?((RemoteConnection)ref.store).quoteName(identifier):("[" + identifier + "]");
	}

	private static String columnType(BulkRowsTable.TableRef ref, boolean indexed, int dataType, int length, int precision, int scale) {
		return ref.store instanceof RemoteConnection?((RemoteConnection)ref.store).formatText(indexed, dataType, length, precision, scale):"TEXT";
	}

	// Values for BOOLEAN (type 16) columns are converted from their text form.
	private Object convertValue(String value, int columnType, int options) throws FunctionException {
		if(columnType == 16) {
			// The true forms are '1' exactly, and y, yes, true and t in any case. Anything else,
			// such as '0' or 'no', becomes false, and other column types pass through as strings.
			if(!value.equals("1") && !value.equalsIgnoreCase("y") && !value.equalsIgnoreCase("yes") && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("T")) {
				return false;
			}
			return true;
		}

		return value;
	}

	private class TableRef {
		public final Connection3 store;
		/**
		 * fullName keeps the name as given, suffix included, while tableName is the stripped name
		 * used in SQL.
		 */
		public final String fullName;
		public final String tableName;

		public TableRef(Connection3 store, String fullName, String tableName) {
			this.store = store;
			this.fullName = fullName;
			this.tableName = tableName;
		}
	}
}
