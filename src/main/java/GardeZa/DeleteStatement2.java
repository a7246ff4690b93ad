package GardeZa;

class DeleteStatement2 extends KeyedUpdateCommand
{
	@Override
	protected void refreshColumns() throws Exception
	{
		// The datetime parameters are formatted first, before the table lookup and the column load
		// below.
		formatDatetimeParams();
		
		if (applyFilters())
			columnSpec = getColumnSpec();

		// The key query is prepared only when the connection does not pass queries through.
		if (!connection.isQueryPassthrough())
			getOperationName();
	}
	
	@Override
	protected boolean getSource()
	{
		// True only when the update has a WHERE subquery, and a null at any level gives false.
		return query2 != null && query2.getUpdateQuery() != null && query2.getUpdateQuery().getWhereSubquery() != null;
	}
	
	@Override
	protected String buildUpdateSql(CloneableList<NamedEntity> clauses, Column[] columns) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		
		int index = 0;
		for (Column column : columns)
		{
			// Puts a separator before every column but the first, so [a] and [b] become "[a],
			// [b]".
			if (index++ > 0)
				sb.append(", ");
			
			sb.append("[").append(column.getName()).append("]");
		}
		
		String columnSql = sb.toString();
		
		sb.setLength(0);
		
		DialectFactory dialect = DialectFactory.getDefault();
		String tableSql = dialect.quoteTable(columnSpec);
		// The temporary table shares the catalog and schema of the target, and its name carries a
		// "#TEMP" suffix, so orders becomes orders#TEMP.
		TableRef tempTableRef = new TableRef(columnSpec.getCatalog(), columnSpec.getSchema(), columnSpec.getName() + "#TEMP");
		String tempTableSql = dialect.quoteTable(tempTableRef);
		
		sb.append("DELETE FROM ").append(tableSql)
			.append(" WHERE EXISTS").append(" (SELECT ").append(columnSql).append(" FROM ").append(tempTableSql).append(")");
		
		return sb.toString();
	}

	@Override
	protected String buildSql(CloneableList<NamedEntity> clauses) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		String tableSql = DialectFactory.getDefault().quoteTable(columnSpec);
		// With no clauses applied, this statement deletes every row of the table.
		sb.append("DELETE FROM ").append(tableSql);
		return sb.toString();
	}
}
