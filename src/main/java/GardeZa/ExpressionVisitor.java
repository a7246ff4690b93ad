package GardeZa;

/**
 * Visits the parts of a statement: its statements, tables, columns and expressions.
 */
public interface ExpressionVisitor {
  public void visit(AbstractFieldNode statement) throws ApiException2;

  public void visit(TableRef table) throws ApiException2;

  public void visit(NamedEntity column) throws ApiException2;

  public void visit(BaseExpression expression) throws ApiException2;
}
