/*
 * Acts only in the criteria and columns clauses: unprefixed resource bindings are swapped for
 * newly registered ones, value lists are rewritten element by element, and column references get
 * their parent rewritten; everything else goes to the base rewriter.
 */
package LanneTro;

/**
 * Rewrites unprefixed resource references in the criteria and columns
 * clauses to numbered aliases ("@1", "@2" ...) that are registered with the query.
 */
public class CriteriaColumnRewriter extends QueryRewriter
{
  @Override
  protected AbstractValue rewriteItem(AbstractValue item) throws Exception
  {
    if (clause == Clause.CRITERIA || clause == Clause.COLUMNS)
    {
      if (item instanceof ResourceBinding)
      {
        ResourceBinding res = (ResourceBinding) item;
        if (!res.hasPrefix())
        {
          // The size is read before the add, so with two bindings registered the name is "@3".
          String name = "@" + (query.getBindings().size() + 1);
          ResourceBinding r = new ResourceBinding(name, res.getType());
          query.getBindings().add(r);
          return r;
        }
      }
      else if (item instanceof ValueListExpression)
      {
        AbstractValue[] semantics = ((ValueListExpression) item).getItems();
        for (int i = 0; i < semantics.length; i++)
          semantics[i] = rewriteItem(semantics[i]);
        return item;
      }
    }
    return super.rewriteItem(item);
  }

  @Override
  protected QualifiedObject rewriteExpression(QualifiedObject expression) throws Exception
  {
    if (clause == Clause.COLUMNS)
      if (expression instanceof ColumnRef4)
      {
        ColumnRef4 ref = (ColumnRef4) expression;
        if (ref.getParent() != null)
        {
          AbstractValue thing = rewriteItem(ref.getParent());
          // Identity test: a new ColumnRef4 is built only when the parent was actually replaced.
          if (thing != ref.getParent())
            return new ColumnRef4(ref.getName(), thing);
        }
      }
    return super.rewriteExpression(expression);
  }
}
