package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Select whose rows are served from the rows the connection's last result left (its transaction);
 * when a selected column has no value in those rows, the select is rewritten into a key lookup
 * against the source.
 */
class ModifiedSelectStatement extends QueryStep {

	private boolean needsRewrite = false;

	@Override
	protected void refreshColumns() throws Exception {
		super.refreshColumns();
		getColumnMetadata();
		ColumnMetaDataList tableEntry = null;
		// The table name is lowercased before lookup, so the metadata map is expected to be keyed
		// by lowercase names.
		String sn = (columnSpec == null) ? null : columnSpec.getName();
		if (columnMetadata != null && sn != null) {
			String lsn = sn.toLowerCase();
			if (columnMetadata.containsKey(lsn))
				tableEntry = columnMetadata.get(lsn);
		}
		AbstractRowSource st = query2.getSelect();
		if (st == null) {
			return;
		}
		List<ConnectionSettings4> metadataRows = getMetadataRows();
		if (metadataRows == null || metadataRows.size() <= 0)
			return;
		ConnectionSettings4 row = metadataRows.get(0);
		// A missing table entry or a statement with no columns both raise the same not-found error
		// naming the table.
		if (tableEntry == null || query2.getBuffer().getFieldList().size() <= 0) {
			throw ErrorFactory2.create("", "The table '{0}' was not found in the metadata database.", new Object[] { sn });
		}
		// A referenced column without a value in the metadata row forces a rewrite of the query.
		for (NamedEntity c : query2.getBuffer().getFieldList()) {
			if (row.getValue(c.getPrimaryName()) == null) {
				needsRewrite = true;
				break;
			}
		}
		if (needsRewrite) {
			// The rewritten query keeps the original select but takes its condition from a
			// key-based select built from the first metadata row.
			SqlText nq = buildSelectSql(sn, tableEntry, row);
			DialectFactory dialect = DialectFactory.getDefault();
			st.setModified(false);
			dialect.setNode((AbstractFieldNode) st);
			dialect.setExpression(nq.getSelect().getFilter());
			setQuery(SqlText.parse(dialect.format()));
		}
	}

	@Override
	protected ResultCursor runQuery() throws Exception {
		// A rewritten query runs against the source; otherwise rows are served from the rows the
		// connection holds.
		if (needsRewrite)
			return super.runQuery();
		List<ConnectionSettings4> metadataRows = null;
		if (connection.getTransaction() != null) {
			metadataRows = getMetadataRows();
		} else {
			metadataRows = new ArrayList<ConnectionSettings4>();
		}
		return new QueryResultSet(metadataRows, getQuery().getBuffer(), connection, this);
	}

	private List<ConnectionSettings4> getMetadataRows() {
		Transaction results = connection.getTransaction();
		return results == null ? null : results.getRecords();
	}

	private static SqlText buildSelectSql(String tablename, ColumnMetaDataList tableEntry, ConnectionSettings4 row) throws Exception {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SELECT * FROM [").append(tablename).append("] WHERE ");
		boolean first = true;
		// Only key columns join the condition with AND.
		for (int i = 0; i < tableEntry.getCount(); i++) {
			Column column = tableEntry.getColumn(i);
			if (column.isKey()) {
				if (!first)
					buffer.append(" AND ");
				String propertyName = column.getColumnName();
				buffer.append("[").append(propertyName).append("] = ");
				Class dataType = TypeCodes.toJavaClass(column.getTypeName());
				boolean isQuoted = !(dataType == int.class || dataType == long.class);
				if (!isQuoted) {
					buffer.append(row.getValue(propertyName));
				} else {
					buffer.append("'").append(String.valueOf(row.getValue(propertyName)).replace("'", "''")).append("'");
				}
				first = false;
			}
		}
		return SqlText.parse(buffer.toString());
	}
}
