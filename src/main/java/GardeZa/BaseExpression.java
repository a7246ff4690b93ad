package GardeZa;

/**
 * Base for the expressions of a statement (conditions, joins, nested row sources), which hand
 * themselves to an expression visitor.
 */
public abstract class BaseExpression extends AbstractItem implements SourceVisitor
{
  public abstract void accept(ExpressionVisitor visitor) throws Exception;

  @Override
  public void visit(ExpressionVisitor visitor) throws Exception { accept(visitor); }
}
