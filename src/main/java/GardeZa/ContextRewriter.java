/*
 * Rewrites table-qualified column references so they point at the scope's alias, keeping the
 * column name and any alternate name; unqualified columns are returned unchanged.
 */
package GardeZa;

class ContextRewriter extends RewriterBase {
  private TableRef scope;

  protected ContextRewriter(TableRef scope) {
    this.scope = scope;
  }

  // Re-targets a table-qualified column to this rewriter's scope alias.
  @Override
  protected NamedEntity rewrite(TypedFunctionItem col) throws Exception {

    TypedFunctionItem res = col;

    if (col.getTable() != null) {

      TableRef table = null;

      // With a null scope, a qualified column keeps its names but its table becomes null.
      if (scope != null) {
        table = new TableRef(scope.getAlias());
      }

      if (col.hasDistinctNames()) {
        res = new TypedFunctionItem(table, col.getColumnName(), col.getAlternateName());
      }
      else {
        res = new TypedFunctionItem(table, col.getColumnName());
      }
    }

    return res;
  }

}
