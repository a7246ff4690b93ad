/*
 * Runs a select against cached metadata rows for one table. refreshContext finds the table's
 * column set by lowercase name and checks the first cached row. If any queried column lacks a
 * value there, it sets needsRewrite and replaces the query with one keyed on that row.
 * executeStatement then either runs the rewritten query through the base class, or wraps the
 * cached rows in a QueryResultSet over the original statement. needsRewrite is set only by
 * refreshContext and never cleared.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class TableSelectCommand extends SelectPlanStep {

	private boolean needsRewrite = false;

	@Override
	protected void refreshContext() throws Exception {
		super.refreshContext();
		getColumns();
		ColumnSet2 tableEntry = null;
		String sn = (parserContext == null) ? null : parserContext.getTableName();
		// Get the table metadata.
		if (columnsByName != null && sn != null) {
			String lsn = sn.toLowerCase();
			// columnsByName is keyed in lowercase, so table Orders is found under orders.
			if (columnsByName.containsKey(lsn))
				tableEntry = columnsByName.get(lsn);
		}
		AbstractSelectQuery st = query.getSelect();
		if (st == null || !st.returnsRows()) {
			return;
		}
		List metadataRows = getMetadataRows();
		if (metadataRows == null || metadataRows.size() <= 0)
			return;
		SettingsStore2 row;
		row = (SettingsStore2) metadataRows.get(0);
		// Reached only when the select returns rows and cached rows exist; a missing table entry
		// or an empty column list is then an error.
		if (tableEntry == null || query.getStatement().getColumns().size() <= 0) {
			throw new FunctionException("",
					Messages2.format("The table '{0}' was not found in the metadata database.", new Object[] { sn }));
		}
		// A referenced column without a value in the metadata row forces a rewrite of the query.
		for (ColumnRef3 c : query.getStatement().getColumns()) {
			if (row.getValue(c.getName()) == null) {
				needsRewrite = true;
				break;
			}
		}
		if (needsRewrite) {
			// Only the WHERE condition of the key-based query is kept; the clause comes from the
			// current select.
			SqlStatement nq = buildSelectSql(sn, tableEntry, row);
			SqlBuilder provider = SqlBuilder.newInstance();
			st.setModified(false);
			provider.setClause((AbstractStatement) st);
			provider.setCondition(nq.getStatement().getCondition());
			setQuery(SqlStatement.parse(provider.toSql()));
		}
	}

	@Override
	protected QueryResult executeStatement() throws Exception {
		if (needsRewrite)
			return super.executeStatement();
		List metadataRows = null;
		if (connection.getResultCache() != null) {
			metadataRows = this.getMetadataRows();
		} else {
			// With no result cache, the result is built over an empty row list.
			metadataRows = new ArrayList();
		}
		// Create the result using the original parsed statement.
		SqlStatement originalQuery = getQuery();
		return new QueryResultSet(metadataRows, originalQuery.getParsed(), connection, this);
	}

	private List<SettingsStore2> getMetadataRows() {
		// Get the metadata rows from the result in the context.
		List<SettingsStore2> metadataRows = null;
		String sn = (parserContext == null) ? null : parserContext.getTableName();
		ResultSetWrapper2 rss = connection.getResultCache();
		if (rss != null) {
			// Retrieve the metadata rows for the table
			if (parserContext == null || FunctionUtil.isEmpty(sn))
				metadataRows = rss.getAllRows();
			else
				metadataRows = rss.getRows(sn);
		}
		return metadataRows;
	}

	private static SqlStatement buildSelectSql(String tablename, ColumnSet2 tableEntry, SettingsStore2 Row)
			throws FunctionException {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SELECT * FROM [").append(tablename).append("] WHERE ");
		boolean first = true;
		for (int i = 0; i < tableEntry.getCount(); i++) {
			if (tableEntry.isKeyColumn(i)) {
				if (!first)
					buffer.append(" AND ");
				String propertyName = tableEntry.getName(i);
				buffer.append("[").append(propertyName).append("] = ");
				Class dataType = TypeResolver.toJavaClass(tableEntry.getTypeLabel(i));
				boolean isQuoted = true;
				// Key values whose type resolves to int or long are written unquoted. Every other
				// type, including an unresolved one, is quoted with single quotes doubled, so
				// O'Brien becomes 'O''Brien'.
				if (dataType != null)
					if (dataType == int.class || dataType == long.class)
						isQuoted = false;
				if (!isQuoted) {
					buffer.append(Row.getValue(propertyName));
				} else {
					buffer.append("'").append(escapeLiteral(Row.getValue(propertyName))).append("'");
				}
				first = false;
			}
		}
		return SqlStatement.parse(buffer.toString());
	}

	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

}
