package GardeZa;

/**
 * Base for the expressions of a statement (conditions, joins, nested row sources), which hand
 * themselves to an expression visitor.
 *
 * An expression gives its value under two names, getType and evaluateNegated, and whether that
 * value can be worked out without data under two names, isEmpty and isInnerTrue. Each name hands
 * on to the other, so every expression implements one of each pair.
 */
public abstract class BaseExpression extends AbstractItem implements SourceVisitor
{
  /**
   * An expression that is not made of others hands itself to the visitor.
   */
  public void accept(ExpressionVisitor visitor) throws Exception { visitor.visit(this); }

  @Override
  public void visit(ExpressionVisitor visitor) throws Exception { accept(visitor); }

  @Override
  public boolean isEmpty() { return isInnerTrue(); }

  public boolean isInnerTrue() { return isEmpty(); }

  @Override
  public TypedValue getType() { return evaluateNegated(); }

  public TypedValue evaluateNegated() { return getType(); }

  /**
   * The base holds no state of its own; expressions with state copy it from the source.
   */
  @Override
  protected void copyFrom(AbstractItem source) { }

  /**
   * Resolves the references below this expression; the base has none of its own to resolve.
   */
  public void resetInner() throws Exception { }
}
