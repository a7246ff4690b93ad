package LanneTro;

/**
 * A rule of QueryTransformer: tells whether it applies to a name in a clause of the query, and
 * rewrites the object it applies to.
 */
abstract class QueryRule
{
	/**
	 * The code is that of the clause (1 select list, 3 criteria, 4 group by, 5 having, 6 order by,
	 * 0 anything else); schema, table and column are null when the name has no resolved reference.
	 */
	protected abstract boolean matches(int code, String schema, String table, String column, String name);

	protected abstract QualifiedObject apply(QualifiedObject object);
}
