/*
 * Builds parameterized INSERT, UPDATE, DELETE and SELECT statements for the session's table from a
 * result cursor's column metadata, and caches each statement once it is built. Each builder
 * records, in placeholder order, which column index feeds each "?". Every get call clears the
 * statement's parameters and reloads the shared rows list with the cursor's current values in that
 * order, so the caller binds getRows() to the returned statement. needsRefresh tells the caller
 * that the update statement is really a SELECT, and closeStatements drops every cached statement.
 */
package GardeZa;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class CachedStatements {

	private Session sourceConnection;
	private DbSession dialect;
	private PreparedStatement insertStatement, updateStatement, deleteStatement, selectStatement;
	private String insertSql, updateSql, deleteSql, selectSql;
	private List<Integer> insertParams, updateParams, deleteParams, selectParams;
	private QueryRunner qr;
	private List<ColumnValue> rows;
	/**
	 * Single-element array so buildUpdateSql can set the flag through its parameter; it stays
	 * false until getUpdateStatement first builds its SQL.
	 */
	private boolean[] updateNeedsRefreshArr;
	private Hashtable<String, Integer> dataIndeces = new Hashtable<String, Integer>();

	public CachedStatements(Session sourceConnection) {

		this.sourceConnection = sourceConnection;
		dialect = sourceConnection.getDbSession();
		rows = new ArrayList<ColumnValue>();
		updateNeedsRefreshArr = new boolean[1];
	}

	/**
	 * Closes and nulls all four statements, so the next get call for each one rebuilds its SQL,
	 * parameter list and statement from the cursor passed at that time.
	 */
	public void closeStatements() throws Exception {

		if (insertStatement != null)
			insertStatement.close();

		if (updateStatement != null)
			updateStatement.close();

		if (deleteStatement != null)
			deleteStatement.close();

		if (selectStatement != null)
			selectStatement.close();

		insertStatement = null;
		updateStatement = null;
		deleteStatement = null;
		selectStatement = null;
	}

	/**
	 * True only after getUpdateStatement has built SQL for a cursor whose columns are all primary
	 * keys, in which case the update statement is a SELECT.
	 */
	public boolean needsRefresh() {
		return updateNeedsRefreshArr[0];
	}

	/**
	 * Replaces rows with one ColumnValue per entry of params, in the order of the statement's
	 * placeholders: for params [2, 0], rows holds column 2's type and value, then column 0's. The
	 * QueryRunner is created once for the session's table and reloaded from ds on each call.
	 */
	private void fillRows(ResultCursor ds, List<Integer> params) throws Exception {

		rows.clear();

		if (qr == null)
			qr = new QueryRunner(sourceConnection, sourceConnection.getTableName());

		qr.load(ds);

		ArrayList<ColumnValue> zRows = qr.getRows();

		for (int i = 0; i < params.size(); i++) {
			int index = params.get(i).intValue();
			int type = ResultSetColumnUtil.getColumnType(ds, index);
			rows.add(new ColumnValue(type, zRows.get(index).getValue()));
		}
	}

	public String getInsertSql() {
		return insertSql;
	}

	public String getUpdateSql() {
		return updateSql;
	}

	public String getDeleteSql() {
		return deleteSql;
	}

	public String getSelectSql() {
		return selectSql;
	}

	/**
	 * SQL and statement are built on the first call only; later calls reuse them and just reload
	 * rows, so the cursor must keep the same column layout. rows is shared by all four get
	 * methods, so bind it before calling another one.
	 */
	public PreparedStatement getInsertStatement(ResultCursor ds) throws Exception {

		if (insertStatement == null) {

			insertParams = new ArrayList<Integer>();
			insertSql = buildInsertSql(ds, insertParams);
			insertStatement = dialect.createStatement(insertSql, true);
		}

		insertStatement.clearParameters();
		fillRows(ds, insertParams);
		return insertStatement;
	}

	/**
	 * Same caching as the insert statement; check needsRefresh afterwards, because a cursor with
	 * only key columns yields a SELECT here.
	 */
	public PreparedStatement getUpdateStatement(ResultCursor ds) throws Exception {

		if (updateStatement == null) {

			updateParams = new ArrayList<Integer>();
			updateSql = buildUpdateSql(ds, updateParams, updateNeedsRefreshArr);
			updateStatement = dialect.createStatement(updateSql, true);
		}

		updateStatement.clearParameters();
		fillRows(ds, updateParams);
		return updateStatement;
	}

	public PreparedStatement getDeleteStatement(ResultCursor ds) throws Exception {

		if (deleteStatement == null) {

			deleteParams = new ArrayList<Integer>();
			deleteSql = buildDeleteSql(ds, deleteParams);
			deleteStatement = dialect.createStatement(deleteSql, true);
		}

		deleteStatement.clearParameters();
		fillRows(ds, deleteParams);
		return deleteStatement;
	}

	/**
	 * Returns null and leaves rows untouched when no column is a primary key; the build is then
	 * tried again on each call.
	 */
	public PreparedStatement getSelectStatement(ResultCursor ds) throws Exception {

		if (selectStatement == null) {

			selectParams = new ArrayList<Integer>();
			selectSql = buildSelectSql(ds, selectParams);

			if (selectSql != null)
				selectStatement = dialect.createStatement(selectSql, true);
		}

		if (selectStatement != null) {

			selectStatement.clearParameters();
			fillRows(ds, selectParams);
		}

		return selectStatement;
	}

	public List<ColumnValue> getRows() {
		return rows;
	}

	/**
	 * Builds a lookup on primary keys only: columns id (key) and name give SELECT * FROM t WHERE
	 * id=? with params [0]. Returns null when no column is a key.
	 */
	private String buildSelectSql(ResultCursor ds, List<Integer> params) throws Exception {

		int columnCount = ResultSetColumnUtil.getColumnCount(ds);

		for (int i = 0; i < columnCount; i++)
			if (ResultSetColumnUtil.isPrimaryKeyColumn(sourceConnection, ds, i))
				params.add(Integer.valueOf(i));

		if (params.size() <= 0)
			return null;

		StringBuffer sql = new StringBuffer();
		String quote = dialect.getQuote();
		sql.append("SELECT * FROM ").append(dialect.renderQualified(sourceConnection.getTableName())).append(" WHERE ");

		List<String> rowNames = new ArrayList<String>();

		for (int i = 0; i < params.size(); i++) {

			if (i > 0)
				sql.append(" AND ");

			String columnName = ResultSetColumnUtil.getColumnLabel(ds, params.get(i).intValue());
			sql.append(dialect.quote(columnName)).append("=").append("?");
		}

		return sql.toString();
	}

	/**
	 * SET placeholders come first and key placeholders second, and params follows that order:
	 * columns id (key), name and age give UPDATE t SET name = ?, age = ? WHERE id = ? with params
	 * [1, 2, 0].
	 */
	private String buildUpdateSql(ResultCursor ds, List<Integer> params, boolean[] requiresRefresh) throws Exception {

		StringBuilder sql = new StringBuilder();

		requiresRefresh[0] = false;

		sql.append("UPDATE ").append(dialect.renderQualified(sourceConnection.getTableName())).append(" SET ");

		boolean firstParam = true;
		List<Integer> keys = new ArrayList<Integer>();
		int columnCount = ResultSetColumnUtil.getColumnCount(ds);

		for (int i = 0; i < columnCount; i++)
			if (ResultSetColumnUtil.isPrimaryKeyColumn(sourceConnection, ds, i))
				keys.add(Integer.valueOf(i));

			else {

				if (!firstParam)
					sql.append(", ");

				sql.append(dialect.quote(ResultSetColumnUtil.getColumnLabel(ds, i))).append(" = ?");
				params.add(Integer.valueOf(i));
				firstParam = false;
			}

		// A cursor without keys is rejected before the all-keys case below is considered.
		if (keys.size() <= 0)
			throw ErrorFactory5.create("QueryException", "Primary keys are required to update cached rows.", new Object[0]);

		// no non-key columns: the row is re-read instead of updated
		if (firstParam) {

			requiresRefresh[0] = true;
			// Discards the SET clause; the SET loop added nothing to params, so the WHERE loop
			// below still lines up with the placeholders.
			sql.setLength(0);
			sql.append("SELECT * FROM ");
			sql.append(dialect.renderQualified(sourceConnection.getTableName()));
		}

		// Reused to mark the first key of the WHERE clause.
		firstParam = true;

		sql.append(" WHERE ");

		for (int i = 0; i < keys.size(); i++) {

			if (!firstParam)
				sql.append(" AND ");

			int pos = keys.get(i).intValue();
			sql.append(dialect.quote(ResultSetColumnUtil.getColumnLabel(ds, pos))).append(" = ?");
			params.add(Integer.valueOf(pos));
			firstParam = false;
		}

		return sql.toString();
	}

	/**
	 * Every column is inserted: for three columns params is [0, 1, 2] and the SQL ends with VALUES
	 * (?, ?, ?).
	 */
	private String buildInsertSql(ResultCursor ds, List<Integer> params) throws Exception {

		int columnCount = ResultSetColumnUtil.getColumnCount(ds);
		StringBuilder sql = new StringBuilder();
		String quote = dialect.getQuote();

		sql.append("INSERT INTO ").append(dialect.renderQualified(sourceConnection.getTableName())).append(" (");

		for (int i = 0; i < columnCount; i++) {

			if (i > 0)
				sql.append(", ");

			sql.append(dialect.quote(ResultSetColumnUtil.getColumnLabel(ds, i)));
		}

		sql.append(") VALUES (");

		for (int i = 0; i < columnCount; i++) {

			if (i > 0)
				sql.append(", ");

			sql.append("?");
			params.add(Integer.valueOf(i));
		}

		sql.append(")");

		return sql.toString();

	}

	/**
	 * Matches on the key columns, or on every column when the session's statement is an
	 * OwnerCondition. Throws when no column qualifies, which includes a cursor with zero columns.
	 */
	private String buildDeleteSql(ResultCursor ds, List<Integer> params) throws Exception {

		int columnCount = ResultSetColumnUtil.getColumnCount(ds);
		StringBuilder sql = new StringBuilder();
		String quote = dialect.getQuote();

		sql.append("DELETE FROM ").append(dialect.renderQualified(sourceConnection.getTableName())).append(" WHERE ");

		boolean addedParam = false;
		boolean firstParam = true;

		Statement2 opener = sourceConnection.getStatement();
		boolean openerHasOwner = opener != null && opener instanceof OwnerCondition;

		for (int i = 0; i < columnCount; i++)
			if (ResultSetColumnUtil.isPrimaryKeyColumn(sourceConnection, ds, i) || openerHasOwner) {

				if (!firstParam)
					sql.append(" AND ");

				sql.append(dialect.quote(ResultSetColumnUtil.getColumnLabel(ds, i))).append(" = ").append("?");
				params.add(Integer.valueOf(i));
				firstParam = false;
			}

		if (firstParam)
			throw ErrorFactory5.create("QueryException", "Primary keys are required to update cached rows.", new Object[0]);

		return sql.toString();
	}
}
