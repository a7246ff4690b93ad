package LanneTro;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Binds the columns that name a derived table by its alias to the table references of the derived
 * table's own select list, so the outer query can be merged with the inner one.
 */
class TableAliasBinder extends QueryRewriter {
	private Hashtable<String, ExpressionList<QualifiedObject>> aliasMap;

	/**
	 * @param aliasMap the select list of each derived table, keyed by the unquoted alias of the
	 *                 table.
	 */
	public TableAliasBinder(Hashtable<String, ExpressionList<QualifiedObject>> aliasMap) {
		this.aliasMap = aliasMap;
	}

	/**
	 * Rewrites the statement in place.
	 */
	public boolean bind(SqlStatement statement) throws Exception {
		return rewrite(statement);
	}

	@Override
	protected QualifiedObject rewriteExpression(QualifiedObject src) throws Exception {
		if (!(src instanceof ColumnRef2) || src instanceof WildcardName)
			return src;
		QualifiedObject result = src;
		ColumnRef2 orig = (ColumnRef2) src;
		if (orig.getSchema() != null) {
			String tableName = StringUtil.unquote(orig.getSchemaName());
			if (tableName == null || !aliasMap.containsKey(tableName))
				return result;
			// The column names the derived table: bind it to the table of the matching column of
			// the derived table's select list.
			QualifiedObject alias = findAlias(orig, aliasMap.get(tableName));
			if (alias != null && alias.getSchema() != null) {
				if (clause == QueryRewriter.Clause.COLUMNS) {
					if (orig.hasDistinctAlias())
						result = new ColumnRef2(alias.getSchema(), alias.getName(), orig.getAlias());
					else
						result = new ColumnRef2(alias.getSchema(), alias.getName(), orig.getName());
				} else if (clause == QueryRewriter.Clause.CRITERIA || clause == QueryRewriter.Clause.HAVING) {
					result = new ColumnRef2(alias.getSchema(), alias.getName());
				} else
					result = new ColumnRef2(orig.getAlias());
			}
		}
		return result;
	}

	/**
	 * The column of the list whose alias is the name of the column, or null.
	 */
	private QualifiedObject findAlias(QualifiedObject column, ExpressionList<QualifiedObject> columnAliases) {
		Iterator<QualifiedObject> aliasIter = columnAliases.iterator();
		while (aliasIter.hasNext()) {
			QualifiedObject nextAlias = aliasIter.next();
			if (StringUtil.equalsName(column.getName(), nextAlias.getAlias()))
				return nextAlias;
		}
		return null;
	}
}
