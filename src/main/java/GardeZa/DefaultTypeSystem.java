package GardeZa;

/**
 * Column definitions of the dialects that keep the standard form (Derby, SQLite): the name in
 * double quotes, the type with its length and scale, then PRIMARY KEY, NOT NULL and any extra text.
 */
class DefaultTypeSystem extends SqlTranslator
{
	private static final IdentifierQuoting quoting = new IdentifierQuoting("\"%s\"", "@", true, false, true, false, false);

	@Override
	public String formatColumnDef(QueryNode col) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// The name is escaped and then quoted in double quotes.
		sb.append(" ").append(ColumnSqlHelper.formatType(col.name, quoting));
		sb.append(" ").append(ColumnSqlHelper.formatTypeCall(col.typeName, col.length, col.scale));

		if (col.primaryKey)
			sb.append(" PRIMARY KEY");

		// A primary key always gets NOT NULL, even if nullable is set.
		if (!col.nullable || col.primaryKey)
			sb.append(" NOT NULL");

		if (!StringUtil2.isEmpty(col.extra))
			sb.append(" ").append(col.extra);

		return sb.toString();
	}

	@Override
	public QueryNode visitColumnDef(StatefulParser tok) throws Exception
	{
		// Name, type with up to two arguments, then PRIMARY KEY and NOT NULL in that order.
		return ColumnSqlHelper.parseColumnDef(tok, null, this);
	}
}
