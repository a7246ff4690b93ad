package GardeZa;

/**
 * Helpers on the names a statement addresses.
 */
class FunctionUtil2 {

	/**
	 * A name with the cache suffix ("orders#Cache") addresses the cached copy of a table, which
	 * the statement reads from the cache database.
	 */
	public static boolean isTempTable(String tableName) {
		return LeafUtil2.isCacheName(tableName);
	}

	/**
	 * A name with the temp suffix ("orders#Temp") addresses a table of the connection's in-memory
	 * temp store.
	 */
	public static boolean isTableVariable(String tableName) {
		return LeafUtil2.isTempName(tableName);
	}

	/**
	 * Whether the function is one of the aggregates FunctionNames lists, compared without regard
	 * to case.
	 */
	public static boolean isAggregate(String functionName) {
		String[] aggregates = { FunctionNames.AVG, FunctionNames.STDEV, FunctionNames.STDEVP, FunctionNames.VAR,
			FunctionNames.VARP, FunctionNames.SUM, FunctionNames.MAX, FunctionNames.MIN, FunctionNames.COUNT,
			FunctionNames.COUNT_BIG };
		for (String aggregate : aggregates) {
			if (StringUtil.equalsIgnoreCase(aggregate, functionName))
				return true;
		}
		return false;
	}

	/**
	 * Whether the table is a named table rather than a subquery: its name is not resolved to a
	 * nested query.
	 */
	public static boolean isUnresolved(TableRef table) {
		return !table.hasNestedRef();
	}

	/**
	 * The tables the statement reads: the tables of its FROM list, or its main table alone when
	 * it has no list; empty when it has neither.
	 */
	public static CloneableList<TableRef> getTables(AbstractFieldNode statement) {
		if (statement.getTableRefs() != null)
			return statement.getTableRefs();
		CloneableList<TableRef> tables = new CloneableList<TableRef>();
		if (statement.getTableRef() != null)
			tables.add(statement.getTableRef());
		return tables;
	}

	/**
	 * Checks the table relations of a query: every table alias its columns and comparisons use
	 * must name a table it reads from, joined and nested ones included (SqlQueryChecker).
	 */
	public static void resolve(AbstractRowSource select) throws Exception {
		CloneableList<TableRef> tables = new CloneableList<TableRef>();
		TableCollector collector = new TableCollector(tables, new EntryMapper());
		for (TableRef table : getTables(select)) {
			table.visit(collector);
		}
		select.visit(new SqlQueryChecker(tables));
	}

	public static void validate(AbstractRowSource select) throws Exception { resolve(select); }
}
