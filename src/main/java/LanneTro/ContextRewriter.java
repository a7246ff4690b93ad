package LanneTro;

/**
 * Re-targets table-qualified columns in an expression to the alias of the given table, e.g. when
 * the items of a derived table are lifted into the outer query.
 */
class ContextRewriter extends ExpressionProcessor {
  private SqlIdentifier scope;

  ContextRewriter(SqlIdentifier scope) {
    this.scope = scope;
  }

  public boolean visit(AbstractValue item) throws Exception { return process(item); }

  @Override
  protected AbstractValue rewriteExpression(AbstractValue item) throws Exception {
    if (item instanceof ColumnRef4) {
      return rewrite((ColumnRef4) item);
    }
    return super.rewriteExpression(item);
  }

  // Re-targets a table-qualified column to this rewriter's scope alias.
  protected QualifiedObject rewrite(ColumnRef4 col) throws Exception {

    ColumnRef4 res = col;

    if (col.getTable() != null) {

      SqlIdentifier table = null;

      if (scope != null) {
        table = new SqlIdentifier(scope.getAlias());
      }

      if (col.hasDistinctAlias()) {
        res = new ColumnRef4(table, col.getName(), col.getAlias());
      }
      else {
        res = new ColumnRef4(table, col.getName());
      }
    }

    return res;
  }
}
