package GardeZa;

/**
 * Checks that the table aliases used in a query refer to known tables.
 *
 *
 */
final class SqlQueryChecker implements ExpressionVisitor {
	public final static String CHECKER_NAME = "SqlQueryChecker";
	private final CloneableList<TableRef> knownTables;

	/**
	 * Instantiates a new sql query checker.
	 *
	 * @param knownTables the known tables.
	 */
	public SqlQueryChecker(CloneableList<TableRef> knownTables) {
		this.knownTables = knownTables;
	}

	@Override
	public void visit(TableRef table) throws ApiException2 {
		// tableList collects the tables seen so far, so each join condition is checked against
		// them together with the joined table.
		CloneableList<TableRef> tableList = new CloneableList<TableRef>();
		TableCollector tfv = new TableCollector(tableList, new EntryMapper());
		// Relations are checked for the base table and then for every joined table as the chain is
		// walked.
		SqlCheckVisitor.checkRelations(table);

		try {
			table.visit(tfv);
		} catch (Exception e) {
			throw new ApiException2(CHECKER_NAME, StringUtil.getErrorMessage(e));
		}

		// Each join condition is checked before its table's entries are added, so a condition
		// cannot refer to tables that appear later in the chain.
		while (table.hasRowSource()) {
			JoinRef join = table.getRowSource();
			CloneableList<TableRef> tempList = new CloneableList<TableRef>();
			tfv = new TableCollector(tempList, new EntryMapper());
			try {
				join.getTable().visit(tfv);
			} catch (Exception e) {
				throw new ApiException2(CHECKER_NAME, StringUtil.getErrorMessage(e));
			}

			if (join.getCondition() != null) {
				SqlCheckVisitor visitor = new SqlCheckVisitor(tableList, tempList);
				try {
					join.getCondition().accept(visitor);
				} catch (Exception e) {
					throw new ApiException2(CHECKER_NAME, StringUtil.getErrorMessage(e));
				}
			}
			table = join.getTable();
			SqlCheckVisitor.checkRelations(table);
			// The joined table's entries are added only after its condition has been checked.
			tableList.addAll(tempList);
		}
	}

	@Override
	public void visit(AbstractFieldNode statement) throws ApiException2 {
	}

	@Override
	public void visit(NamedEntity aliasColumn)
			throws ApiException2 {
		// A column with no parent qualifier is not checked at all.
		if (null == aliasColumn.getParent()) {
			return;
		}

		/* if there is an alias */
		if (!tableExists(aliasColumn.getParent().getIdentifier(), knownTables)) {
			throw MessageBundle3.createException(CHECKER_NAME, "No table found with the alias '{0}'.",
					new Object[]{aliasColumn.getParent().getIdentifier()});
		}
	}

	@Override
	public void visit(BaseExpression exp)
			throws ApiException2 {
		// Only binary expressions with a named entity on either side are checked.
		if (exp instanceof ComparisonExpression) {
			ComparisonExpression expression = (ComparisonExpression) exp;

			if (expression.getLeft() instanceof NamedEntity) {
				visit((NamedEntity) expression.getLeft());
			}

			if (expression.getRight() instanceof NamedEntity) {
				visit((NamedEntity) expression.getRight());
			}
		}
	}

	/**
	 * Method to check the table exists for given alias.
	 *
	 * @param alias Alias name
	 * @param knownTables list of known tables
	 * @return true if a known table matches the alias by alias or name, else false.
	 * @throws ApiException2
	 */
	public static boolean tableExists(String alias, CloneableList<TableRef> knownTables)
			throws ApiException2 {
		boolean found = false;

		// A match on either the alias or the table name is enough. An empty list always returns
		// false.
		for (TableRef t : knownTables) {
			/* match against the table alias */
			if (StringUtil.isSameName(alias, t.getAlias())) {
				found = true;
				break;
			}

			/* match against the table name */
			if (StringUtil.isSameName(alias, t.getName())) {
				found = true;
				break;
			}
		}

		return found;
	}
}
