/*
 * Rewrites a parsed query so that each unnamed parameter in criteria and column expressions gets a
 * positional name and is recorded on the current node. It recurses into array expressions and
 * projected function items.
 */
package GardeZa;

public class ParameterizingVisitor extends QueryVisitor
{
  @Override
  protected AbstractItem rewriteExpression(AbstractItem input) throws Exception
  {
    if (currentClause == QueryVisitor.Clause.CRITERIA || currentClause == QueryVisitor.Clause.COLUMNS)
    {
      if (input instanceof CellReference)
      {
        if (!((CellReference)input).hasName())
        {
          // unnamed parameters get a positional name
          String finalName = "@" + (currentNode.getParameters().size() + 1);
          CellReference op2 = new CellReference(finalName, ((CellReference)input).getValue());
          currentNode.getParameters().add(op2);
          return op2;
        }
      }
      else if (input instanceof ArrayExpression)
      {
        AbstractItem[] opIn = ((ArrayExpression)input).getItems();
        for (int i = 0; i < opIn.length; i++)
        {
          // Rewrites the array's items in place and returns the same array object.
          opIn[i] = rewriteExpression(opIn[i]);
        }
        return input;
      }
    }
    return super.rewriteExpression(input);
  }
  
  @Override
  protected NamedEntity rewriteProjection(NamedEntity entity) throws Exception
  {
    if (currentClause == QueryVisitor.Clause.COLUMNS && entity instanceof TypedFunctionItem)
    {
      TypedFunctionItem tcol = (TypedFunctionItem)entity;
      if (tcol.getOuter() != null)
      {
        AbstractItem newInner = rewriteExpression(tcol.getOuter());
        // A new item is built only when the inner expression changed, and it is returned directly,
        // without the base class's projection rewrite.
        if (newInner != tcol.getOuter())
          return new TypedFunctionItem(tcol.getPrimaryName(), newInner);
      }
    }
    return super.rewriteProjection(entity);
  }
}
