/*
 * Runs a statement against the configured cache connection rather than the source. onPrepare hands
 * the query to a rewriter, re-renders it in the Sqlite dialect only if the rewriter reports a
 * change, and builds the parser context from the final query. executeStatement then opens the
 * cache connection, makes sure the target table exists for an INSERT, and executes. A successful
 * SELECT keeps the cache connection held; every other statement releases it.
 */
package LanneTro;

class CachedQuery extends BaseStatement {

	private SqlIdentifier table;

	@Override
	protected void onPrepare() throws Exception {
		// The rewriter receives this list when it is built, so the list must exist first.
		if (this.parameters == null) {
			this.parameters = new ParameterList();
		}
		QueryRewriter2 rewriter = new QueryRewriter2(this.connection, this.parameters);
		if (rewriter.rewrite(this.query)) {
			// Only a rewritten query is regenerated: its parsed tree is rendered as Sqlite SQL and
			// parsed again, so the SQL text and the parsed form stay in step.
			this.query = SqlStatement.parse(SqlBuilder.forDialect("Sqlite").toSql(this.query.getParsed()));
		}
		// The context is built after any rewrite so that it describes the final query.
		this.parserContext = buildContext();
		super.onPrepare();
	}

	@Override
	protected QueryResult executeStatement() throws Exception {
		QueryResult result = null;
		CacheManager cacheManager = this.connection.getCacheManager();
		// This check runs before any connection is opened, so an unconfigured cache fails before
		// anything is touched.
		if (cacheManager.cacheConnection == null) {
			throw Messages2.createException("ExecutionException", "Cannot execute command: Cache has not been configured.", new Object[0]);
		}
		ReservedNames cache = cacheManager.cacheConnection;
		cache.openConnection();
		try {
			if (this.query.getInsert() != null) {
				ExpressionList row = this.query.getInsert().getValues();
				// For an INSERT the target table must exist in the cache before execution, and the
				// inserted value list supplies the column definitions.
				ensureTableSchema(this.connection, cache, this.parserContext, row, this.parameters);
			}
			try {
				result = cache.execute(new PreparedHandle(this.query, this.flags), this.parameters, this.timeoutSeconds);
			}
			catch (Exception exc) {
				// A failed SELECT returns no result to release the connection later, so it is released here.
				if (SqlStatement.isSelect(this.query.getSql()))
					cache.releaseConnection();
				this.connection.log("Executed query: " + this.query.getSql() + ". ", 0);
				this.connection.log("Cache failed: " + StringUtil.getErrorMessage(exc) + ".", 0);
				throw ErrorCodes2.asException(exc);
			}
		}
		finally {
			// A successful SELECT keeps the connection so its result can be read. Every other
			// statement, whether it failed or not, releases the connection here.
			if (!SqlStatement.isSelect(this.query.getSql())) {
				cache.releaseConnection();
			}
		}
		return result;
	}

	private static void ensureTableSchema(RedisConnection2 connection, ReservedNames cache,
			SqlIdentifier table, ExpressionList<QualifiedObject> row, ParameterList params) throws Exception {
		// Nothing happens when the table already exists in the cache.
		if (!cache.tableExists(table)) {
			JdbcCommand driver = cache.getDriver();
			// With flexible schema the columns are built directly from the inserted row; otherwise
			// the source connection is asked for the schema.
			boolean flexibleSchema = ClassCache.current.getBoolean(ConfigKey.FlexibleSchema, false);
			if (flexibleSchema) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < row.size(); i++) {
					QualifiedObject value = row.get(i);
					// Only ColumnRef4 entries become columns and all other entries are skipped.
					// For example, a row with price (NUMBER) and note (any other type) yields
					// CREATE TABLE <table> (<price> <numeric type>, <note> <text type of size
					// 65535>).
					if (value instanceof ColumnRef4) {
						String cacheType = null;
						DataType2 colType = value.getTypeInfo().getDataType();
						if (colType == DataType2.NUMBER) {
							cacheType = driver.getSqlTypeName(false, 8, -1, -1, -1);
						}
						else if (colType == DataType2.DATETIME) {
							cacheType = driver.getSqlTypeName(false, 93, -1, -1, -1);
						}
						else {
							cacheType = driver.getSqlTypeName(false, 12, 65535, -1, -1);
						}
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(driver.quote(value.getName())).append(" ").append(cacheType);
					}
				}
				StringBuilder createTable = new StringBuilder();
				createTable.append("CREATE TABLE ").append(driver.quoteQualifiedName(table)).append(" (").append(sb).append(")");
				cache.executeUpdate(createTable.toString(), new ParameterList());
			}
			else {
				// let the cache derive the table schema from the source query
				String query = "CACHE SCHEMA ONLY SELECT * FROM [" + table.getColumn() + "]";
				// A separate statement on the source connection runs the schema-only query, and
				// one fetch is performed on it before it is closed.
				BaseStatement dummy = new StatementFactory().connect(connection, 1, query);
				QueryResult result = null;
				try {
					result = dummy.execute((ParameterList)null);
					result.fetch();
				}
				finally {
					// Auto-commit on the cache driver is turned back on even when the fetch fails,
					// and this happens before the helper statement is closed.
					cache.getDriver().setAutoCommit(true);
					dummy.close();
				}
			}
		}
	}
}
