/*
 * Checks that qualified columns in a SQL query name tables that were selected. A from item is
 * walked along its chain of joins: each join's tables are collected, its condition is checked
 * against the tables gathered before it plus its own, and only then are they added to the scope. A
 * qualified column is matched against the constructor's table list by each entry's alias or
 * column, and unqualified columns pass. Failures are raised as FunctionException tagged with
 * CHECKER_NAME.
 */
package LanneTro;

final class SqlQueryValidator implements ElementVisitor {
  public static final String CHECKER_NAME = "SqlQueryChecker";
  private final ExpressionList<SqlIdentifier> tableSources;

  public SqlQueryValidator(ExpressionList<SqlIdentifier> tables) {
    this.tableSources = tables;
  }

  public void visit(SqlIdentifier fromItem) throws FunctionException {
    ExpressionList<SqlIdentifier> allSources = new ExpressionList<SqlIdentifier>();
    TableCollector collector = new TableCollector(allSources, new JoinPartFilter());

    // Validate first table.
    TableAliasChecker.checkTableRelations(fromItem);
    // An exception from any accept call here is rewrapped with the checker name and a description
    // of its cause.
    try {
      fromItem.accept(collector);
    } catch (Exception e) {
      throw new FunctionException(CHECKER_NAME, StringUtil.describeException(e));
    }

    // Track what aliases are available.
    while (fromItem.hasFunction()) {
      Constraint join = fromItem.getFunction();

      // Collect tables from join.
      ExpressionList<SqlIdentifier> joinSources = new ExpressionList<SqlIdentifier>();
      TableCollector joinCollector = new TableCollector(joinSources, new JoinPartFilter());
      try {
        join.getFromItem().accept(joinCollector);
      } catch (Exception e) {
        throw new FunctionException(CHECKER_NAME, StringUtil.describeException(e));
      }

      // Validate table relations.
      if (join.getCondition() != null) {
        // The verifier gets the sources collected before this join and the join's own; those join
        // sources enter allSources only after the check, so later joins see them.
        TableAliasChecker verifier = new TableAliasChecker(allSources, joinSources);
        try {
          join.getCondition().accept(verifier);
        } catch (Exception e) {
          throw new FunctionException(CHECKER_NAME, StringUtil.describeException(e));
        }
      }

      // Validate table.
      fromItem = join.getFromItem();
      TableAliasChecker.checkTableRelations(fromItem);

      // Add scope.
      allSources.addAll(joinSources);
    }
  }

  public void visit(AbstractStatement statement) throws FunctionException {}

  public void visit(QualifiedObject column) throws FunctionException {
    // A column without a schema passes.
    if (null == column.getSchema()) {
      return; // Unqualified column.  We don't have enough information to check the column schema.
    }

    if (!matchesTableOrAlias(column.getSchema().getAlias(), tableSources)) {
      // Was this table selected?
      throw Messages3.createError(CHECKER_NAME, "No table found with the alias '{0}'.", column.getSchema().getAlias());
    }
  }

  public void visit(Expression expr) throws FunctionException {
    // Only the direct left and right operands of a binary expression are checked, and only when
    // they are qualified columns.
    if (expr instanceof BinaryExpression2) {
      BinaryExpression2 binExpr = (BinaryExpression2)expr;
      if (binExpr.getLeft() instanceof QualifiedObject) {
        visit((QualifiedObject)binExpr.getLeft());
      }

      if (binExpr.getRight() instanceof QualifiedObject) {
        visit((QualifiedObject)binExpr.getRight());
      }
    }
  }

  /**
   * Returns true on the first entry whose alias or column matches schemaName; an empty list gives
   * false.
   */
  public static boolean matchesTableOrAlias(String schemaName, ExpressionList<SqlIdentifier> schemas) throws FunctionException {
    // See if the table was selected at this scope or any other.
    boolean found = false;
    for (SqlIdentifier s : schemas) {
      if (StringUtil.matches(schemaName, s.getAlias())) {
        found = true;
        break;
      } else if (StringUtil.matches(schemaName, s.getColumn())) {
        found = true;
        break;
      }
    }

    return found;
  }
}
