package LanneTro;

/**
 * Checks the table relations of a select: every qualified column, condition operand and join
 * condition must name a table or alias of its FROM clause (SqlQueryValidator); a failure is thrown
 * as a FunctionException of the "SqlQueryChecker".
 */
final class SelectChecker {

  private SelectChecker() {
  }

  public static void check(AbstractSelectQuery select) throws Exception {
    // The scope is every table the select reads from, joined and nested ones included.
    ExpressionList<SqlIdentifier> tables = new ExpressionList<SqlIdentifier>();
    TableCollector collector = new TableCollector(tables, new DefaultTableFilter());
    for (SqlIdentifier table : select.getTables()) {
      table.accept(collector);
    }
    select.accept(new SqlQueryValidator(tables));
  }
}
