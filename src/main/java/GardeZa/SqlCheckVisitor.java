/*
 * Expression visitor that checks that column references in a comparison point at known tables or
 * views. Only logical expressions with a named entity on both sides are inspected. Each side must
 * either have no parent or have a parent whose alias is found in `tables` or `views`, otherwise an
 * exception names the missing alias. The other visit methods do nothing. The static
 * `checkRelations` validates query-backed and nested table references and wraps any failure in an
 * `ApiException2`.
 */
package GardeZa;

final class SqlCheckVisitor implements ExpressionVisitor {

  private final CloneableList<TableRef> tables;
  private final CloneableList<TableRef> views;

  public SqlCheckVisitor(CloneableList<TableRef> tables, CloneableList<TableRef> views) {
    this.tables = tables;
    this.views = views;
  }

  @Override
  public void visit(TableRef query) throws ApiException2 {

  }

  @Override
  public void visit(AbstractFieldNode criteria) throws ApiException2 {

  }

  @Override
  public void visit(NamedEntity column) throws ApiException2 {

  }

  @Override
  public void visit(BaseExpression join) throws ApiException2 {
    if (join instanceof LogicalExpression) {
      LogicalExpression criteria = (LogicalExpression) join;

      // Comparisons with a literal or any non-entity expression on either side are skipped
      // entirely.
      if (!(criteria.getLeft() instanceof NamedEntity)) {
        return;
      }

      if (!(criteria.getRight() instanceof NamedEntity)) {
        return;
      }

      NamedEntity nel = (NamedEntity) criteria.getLeft();
      NamedEntity ner = (NamedEntity) criteria.getRight();


      // The conditional binds looser than `||`, so a column with no parent counts as resolved;
      // otherwise its parent's alias must be in the tables or the views.
      boolean leftex = null == nel.getParent() ? true : SqlQueryChecker.tableExists(nel.getParent().getAlias(), tables)
      || SqlQueryChecker.tableExists(nel.getParent().getAlias(), views) ? true : false;

      if (!leftex) {
        // The message's {0} placeholder is filled with the unresolved alias.
        throw MessageBundle3.createException("SqlQueryChecker", "No table found with the alias '{0}'.",
        new Object[] {nel.getParent().getAlias()});
      }

      boolean rightex = null == ner.getParent() ? true : SqlQueryChecker.tableExists(ner.getParent().getAlias(), tables)
      || SqlQueryChecker.tableExists(ner.getParent().getAlias(), views) ? true : false;

      if (!rightex) {
        throw MessageBundle3.createException("SqlQueryChecker", "No table found with the alias '{0}'.",
        new Object[] {ner.getParent().getAlias()});
      }
    }
  }

  /**
   * Ensure all table references can be resolved.
   *
   * @param table
   *          The table reference to check.
   * @throws ApiException2
   *           If a reference cannot be resolved.
   */
  public static void checkRelations(TableRef table) throws ApiException2 {
    // Query-backed references validate their own query; nested ones are wrapped in a SELECT * over
    // the nested reference and validated; any other reference is not checked.
    if (table.isQuery()) {
      AbstractRowSource source = table.getQuery();

      try {
        FunctionUtil2.validate(source);
      } catch (Exception err) {
        // Any validation failure surfaces as an `ApiException2` carrying the original error
        // message.
        throw new ApiException2("SqlTableRelationChecker", StringUtil.errorMessage(err));
      }
    } else if (table.isNested()) {
      TableRef t = table.getNested();
      try {
        CloneableList<NamedEntity> star = new CloneableList<NamedEntity>();
        star.add(new StarColumn());

        FunctionUtil2.validate(new SelectQuery(star, null, null, new CloneableList<SourceSpec>(),
        new CloneableList<AbstractItem>(), false, t, new CloneableList<CellReference>(), false, null, null, false, null));
      } catch (Exception err) {
        throw new ApiException2("SqlTableRelationChecker", StringUtil.errorMessage(err));
      }
    }
  }
}
