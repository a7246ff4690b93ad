/*
 * Keeps one status row per synchronized table in a status table, choosing which connection holds
 * that table and creating or extending the table when needed. openConnection picks or opens the
 * status connection, falling back to an embedded Derby database, and a KeyValue instance then runs
 * all statements on that connection. save, delete and query hold one static lock shared by every
 * instance. save first ensures the table and its AffectedRows column exist, then checks for an
 * existing row to choose between UPDATE and INSERT. query maps each result row onto a Descriptor
 * by looking columns up by name, so a column the table lacks is skipped.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class KeyValue {

	/**
	 * Static, so instances built on different connections still serialize against each other.
	 */
	private static Object lock = new Object();
	private Connection3 connection;
	private static String tableName = "CDATA_SYNC_STATUS";
	private static String colTableName = "TableName";
	private static String colLastModTime = "LastModTime";
	private static String colLastRunTime = "LastRunTime";
	private static String colStatus = "Status";
	private static String colInfo = "Info";
	private static String colAffectedRows = "AffectedRows";

	// Falls back to an embedded Derby database when the main connection cannot hold the status table.
	public static Connection3 openConnection(RedisConnection2 redisConnection, CacheOptions options) throws Exception {

		Connection3 defaultConnection = redisConnection.openCacheConnection(false);

		Connection3 statusConnection = null;

		// Three cases: with neither status setting given, the default connection is reused if its
		// capabilities allow the table, else Derby is used; with both equal to the cache settings,
		// it is reused unless metadata asks for a separate connection; otherwise a new connection
		// is opened.
		if (StringUtil.isNullOrEmpty(options.cacheStatusProvider)
				&& StringUtil.isNullOrEmpty(options.cacheStatusConnection)) {

			if (isTableValid(defaultConnection)) {
				statusConnection = defaultConnection;
			} else {
				// The chosen provider and URL are written back into options, so later readers of
				// options see the Derby settings rather than blanks.
				options.cacheStatusProvider = "org.apache.derby.jdbc.EmbeddedDriver";
				options.cacheStatusConnection = buildDerbyUrl(redisConnection);

				Hashtable properties = new Hashtable();
				properties.put("providername", options.cacheStatusProvider);
				properties.put("connectionstring", options.cacheStatusConnection);

				statusConnection = new ConnectionCache(redisConnection.getTypeRegistry())
						.createConnection(options.cacheStatusProvider, properties);
				statusConnection.open();
			}
		} else if (StringUtil.areEqual(options.cacheStatusProvider, options.cacheProvider)
				&& StringUtil.areEqual(options.cacheStatusConnection, options.cacheDriver)) {

			// Even when the status settings match the cache settings, this metadata flag forces a
			// second connection with the same provider and connection string.
			if (defaultConnection.getMetadata().useSeparateConnection) {

				Hashtable properties2 = new Hashtable();
				properties2.put("providername", options.cacheStatusProvider);
				properties2.put("connectionstring", options.cacheStatusConnection);

				statusConnection = new ConnectionCache(redisConnection.getTypeRegistry())
						.createConnection(options.cacheStatusProvider, properties2);
				statusConnection.open();
			} else {
				statusConnection = defaultConnection;
			}
		} else {
			// Here at most one of the pair may be blank, and each blank value inherits the
			// matching cache setting.
			if (StringUtil.isNullOrEmpty(options.cacheStatusProvider)) {
				options.cacheStatusProvider = options.cacheProvider;
			}

			if (StringUtil.isNullOrEmpty(options.cacheStatusConnection)) {
				options.cacheStatusConnection = options.cacheDriver;
			}

			Hashtable properties3 = new Hashtable();
			properties3.put("providername", options.cacheStatusProvider);
			properties3.put("connectionstring", options.cacheStatusConnection);

			statusConnection = new ConnectionCache(redisConnection.getTypeRegistry())
					.createConnection(options.cacheStatusProvider, properties3);
			statusConnection.open();
		}

		return statusConnection;
	}

	/**
	 * Every statement runs on this connection; nothing in this class closes it.
	 */
	public KeyValue(Connection3 connection) {
		this.connection = connection;
	}

	public void save(Descriptor status) throws Exception {

		// The lock spans ensureTable, the existence check and the write, so two saves of the same
		// name in this class cannot both choose INSERT.
		synchronized (KeyValue.lock) {

			this.ensureTable();

			ParameterList params = new ParameterList();

			AbstractStatement statement = null;

			// exists returns false on any query error, so a failed lookup leads to an INSERT
			// attempt.
			if (this.exists(status.name)) {
				statement = new UpdateStatement(null);

				statement.setTable(new SqlIdentifier(KeyValue.tableName));

				ExpressionList columns = new ExpressionList();

				// LastModTime is set only when type is non-null, so an update with a null type
				// keeps the stored value; the other placeholders keep their fixed names p2 to p6
				// regardless.
				if (status.type != null) {
					columns.add(new ColumnRef2(KeyValue.colLastModTime, new ResourceBinding("@p1")));
				}

				columns.add(new ColumnRef2(KeyValue.colLastRunTime, new ResourceBinding("@p2")));
				columns.add(new ColumnRef2(KeyValue.colStatus, new ResourceBinding("@p3")));
				columns.add(new ColumnRef2(KeyValue.colInfo, new ResourceBinding("@p4")));
				columns.add(new ColumnRef2(KeyValue.colAffectedRows, new ResourceBinding("@p5")));

				statement.setColumns(columns);

				statement.setWhere(new BinaryExpression2(
						new ColumnRef2(KeyValue.colTableName), ComparisonOperator.EQUAL, new ResourceBinding("@p6")));

				if (status.type != null) {
					params.add(new ParamValue("p1", 93, status.type));
				}

				Object lastRunTime;
				if (status.defaultType == null) {
					lastRunTime = null;
				} else {
					lastRunTime = status.defaultType;
				}

				params.add(new ParamValue("p2", 93, lastRunTime));
				params.add(new ParamValue("p3", 12, status.label));
				params.add(new ParamValue("p4", 12, status.description));
				// position is boxed and stored in the AffectedRows column.
				params.add(new ParamValue("p5", 4, Integer.valueOf(status.position)));
				params.add(new ParamValue("p6", 12, status.name));

			} else {

				// For an insert, TableName is bound first as p1, and the optional LastModTime
				// takes p2.
				statement = new InsertStatement2(null);

				statement.setTable(new SqlIdentifier(KeyValue.tableName));

				ExpressionList columns2 = new ExpressionList();

				columns2.add(new ColumnRef2(KeyValue.colTableName, new ResourceBinding("@p1")));

				if (status.type != null) {
					columns2.add(new ColumnRef2(KeyValue.colLastModTime, new ResourceBinding("@p2")));
				}

				columns2.add(new ColumnRef2(KeyValue.colLastRunTime, new ResourceBinding("@p3")));
				columns2.add(new ColumnRef2(KeyValue.colStatus, new ResourceBinding("@p4")));
				columns2.add(new ColumnRef2(KeyValue.colInfo, new ResourceBinding("@p5")));
				columns2.add(new ColumnRef2(KeyValue.colAffectedRows, new ResourceBinding("@p6")));

				statement.setColumns(columns2);

				params.add(new ParamValue("p1", 12, status.name));

				if (status.type != null) {
					params.add(new ParamValue("p2", 93, status.type));
				}

				Object lastRunTime2;
				if (status.defaultType == null) {
					lastRunTime2 = null;
				} else {
					lastRunTime2 = status.defaultType;
				}

				params.add(new ParamValue("p3", 93, lastRunTime2));
				params.add(new ParamValue("p4", 12, status.label));
				params.add(new ParamValue("p5", 12, status.description));
				params.add(new ParamValue("p6", 4, Integer.valueOf(status.position)));
			}

			SqlBuilder builder = SqlBuilder.create();

			builder.append(statement);

			QueryResult result = null;

			try {
				// Unlike query, errors here propagate to the caller; the result is still closed
				// when one was returned.
				result = this.connection.execute(new CallContext(SqlStatement.parse(builder.toSql()), 1), params, 0);
			} finally {
				if (result != null) {
					result.close();
				}
			}
		}
	}

	public Descriptor find(String tableName) throws Exception {

		List statuses = this.query(tableName);

		// Only the first row is used; since TableName is the primary key of a created table, at
		// most one is expected. null also comes back when query hit an error, because query
		// returns an empty list then.
		if (statuses.size() > 0) {
			return (Descriptor) statuses.get(0);
		}

		return null;
	}

	public List<Descriptor> findAll() throws Exception {
		// A null name makes query omit the WHERE clause, so every row is returned.
		return this.query(null);
	}

	public void delete(String tableName) throws Exception {

		synchronized (KeyValue.lock) {

			// Nothing is deleted when the row is absent or the existence check fails, and no table
			// is created here.
			if (this.exists(tableName)) {

				StringBuilder sql = new StringBuilder();
				QueryResult result = null;
				ParameterList params = new ParameterList();

				sql.append("DELETE FROM [" + KeyValue.tableName + "] WHERE [" + KeyValue.colTableName + "] = @p1");

				params.add(new ParamValue("p1", 12, tableName));

				try {
					result = this.connection.execute(new CallContext(SqlStatement.parse(sql.toString()), 1), params, 0);
				} finally {
					if (result != null) {
						result.close();
					}
				}
			}
		}
	}

	private List<Descriptor> query(String tableName) throws Exception {

		List statuses = new ArrayList();

		synchronized (KeyValue.lock) {

			StringBuilder sql = new StringBuilder();
			QueryResult result = null;
			ParameterList params = new ParameterList();

			sql.append("SELECT * FROM [" + KeyValue.tableName + "]");

			// An empty string counts as no filter too, so find("") returns the first row of the
			// whole table.
			if (!StringUtil.isNullOrEmpty(tableName)) {
				sql.append(" WHERE [" + KeyValue.colTableName + "] = @p1");

				params.add(new ParamValue("p1", 12, tableName));
			}

			// Any error, such as a missing table, stops reading silently; rows read before it are
			// still returned.
			try {
				result = this.connection.execute(new CallContext(SqlStatement.parse(sql.toString()), 1), params, 0);

				while (result.next()) {

					Descriptor status = new Descriptor();

					// The column set is rebuilt for each row; findColumnIndex gives -1 for an
					// absent column, e.g. a table without AffectedRows leaves position at its
					// default.
					ColumnSet2 columns = new ColumnSet2(result.getColumns());
					int index = columns.findColumnIndex(KeyValue.colLastModTime, null);

					if (index > -1) {
						Object lastModTime = result.getValue(index, 93);
						// Null timestamps and counts leave the Descriptor field unchanged, while
						// Info, Status and TableName below are assigned even when null.
						if (lastModTime != null) {
							status.type = ((Context3) lastModTime);
						}
					}

					index = columns.findColumnIndex(KeyValue.colLastRunTime, null);

					if (index > -1) {
						Object lastRunTime = result.getValue(index, 93);
						if (lastRunTime != null) {
							status.defaultType = ((Context3) lastRunTime);
						}
					}

					index = columns.findColumnIndex(KeyValue.colAffectedRows, null);

					if (index > -1) {
						Object affectedRows = result.getValue(index, 4);
						if (affectedRows != null) {
							status.position = ((Integer) affectedRows);
						}
					}

					index = columns.findColumnIndex(KeyValue.colInfo, null);

					if (index > -1) {
						Object info = result.getValue(index, 12);
						status.description = ((String) info);
					}

					index = columns.findColumnIndex(KeyValue.colStatus, null);

					if (index > -1) {
						Object statusValue = result.getValue(index, 12);
						status.label = ((String) statusValue);
					}

					index = columns.findColumnIndex(KeyValue.colTableName, null);

					if (index > -1) {
						Object name = result.getValue(index, 12);
						status.name = ((String) name);
					}

					statuses.add(status);
				}

			} catch (Exception e) {
				// Ignore
			} finally {
				if (result != null) {
					try {
						result.close();
					} catch (Exception e) {
						// Ignore
					}
				}
			}
		}

		return statuses;
	}

	private void ensureTable() throws Exception {

		ColumnInfo2[] columns;

		try {
			// A failure to read the column list is treated like an absent table, which leads to
			// CREATE TABLE.
			columns = this.connection.getColumns(null, null, KeyValue.tableName);
		} catch (Exception e) {
			columns = null;
		}

		// For an existing table, AffectedRows is the only column checked.
		if (columns != null && columns.length != 0) {
			this.addMissingColumns(columns);

		} else {

			// TableName is a VARCHAR(250) primary key, Status holds one character and Info up to
			// 4000.
			String sql = "CREATE TABLE [" + KeyValue.tableName + "] (" + "[" + KeyValue.colTableName + "] "
					+ "VARCHAR" + "(250) PRIMARY KEY, ";

			sql += "[" + KeyValue.colLastModTime + "] " + "TIMESTAMP" + ",";

			sql += "[" + KeyValue.colLastRunTime + "] " + "TIMESTAMP" + ", ";

			sql += "[" + KeyValue.colStatus + "] " + "VARCHAR" + "(1), ";

			sql += "[" + KeyValue.colInfo + "] " + "VARCHAR" + "(4000), ";

			sql += "[" + KeyValue.colAffectedRows + "] " + "INTEGER" + ")";

			this.connection.execute(new CallContext(SqlStatement.parse(sql), 1), null, 0);
		}
	}

	private boolean exists(String tableName) throws Exception {

		String sql = "SELECT * FROM [" + KeyValue.tableName + "] WHERE [" + KeyValue.colTableName + "] = @p1";
		ParameterList params = new ParameterList();

		params.add(new ParamValue("p1", 12, tableName));

		QueryResult result = null;

		try {
			result = this.connection.execute(new CallContext(SqlStatement.parse(sql), 1), params, 0);
			// True when at least one row carries the given name.
			return result.next();
		} catch (Exception e) {
			return false;
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	private void addMissingColumns(ColumnInfo2[] columns) throws Exception {

		boolean found = false;

		// Every column is scanned without breaking early; a single name match is enough.
		for (int index = 0; index < columns.length; index++) {
			if (StringUtil.areEqual(KeyValue.colAffectedRows, columns[index].getName())) {
				found = true;
			}
		}

		if (!found) {

			// Adding the column needs ALTER capability; otherwise save throws before any row is
			// written.
			if (!KeyValue.isAlterAllowed(this.connection)) {
				throw Messages2.createException("ReplicateStatement",
						"The query cannot be executed: [ALTER TABLE] is not supported.", new Object[0]);
			}

			String sql = "ALTER TABLE [" + KeyValue.tableName + "] ADD COLUMN [" + KeyValue.colAffectedRows + "] INT";

			this.connection.execute(new CallContext(SqlStatement.parse(sql), 1), null, 0);
		}
	}

	private static String buildDerbyUrl(RedisConnection2 redisConnection) throws FunctionException {

		String path = redisConnection.getSettingsSource().getPath();

		// For a settings path of /data/app this gives jdbc:derby:/data/app;create=true, and
		// create=true makes Derby create the database if it does not exist.
		return "jdbc:derby:" + path + ";create=true";
	}

	private static boolean isTableValid(Connection3 connection) {

		ConfigContext meta = connection.getMetadata();

		String dml = StringUtil.normalize(meta.dmlCapabilities);
		// A null capability string allows everything; otherwise INSERT, UPDATE and DELETE must all
		// appear, so a value listing only INSERT and UPDATE rejects the default connection.
		boolean dmlAllowed = dml == null || (dml.contains("INSERT") && dml.contains("UPDATE") && dml.contains("DELETE"));

		String ddl = StringUtil.normalize(meta.ddlCapabilities);
		// CREATE is required because ensureTable may issue CREATE TABLE on this connection.
		boolean ddlAllowed = ddl == null || ddl.contains("CREATE");

		return dmlAllowed && ddlAllowed;
	}

	private static boolean isAlterAllowed(Connection3 connection) {

		ConfigContext meta = connection.getMetadata();
		String ddl = StringUtil.normalize(meta.ddlCapabilities);

		// Both CREATE and ALTER must appear unless the capability string is null.
		return ddl == null || (ddl.contains("CREATE") && ddl.contains("ALTER"));
	}
}
