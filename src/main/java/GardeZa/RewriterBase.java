package GardeZa;

/**
 * Rewrites one expression tree and keeps the rewritten tree as its result. Subclasses change the
 * kinds of node they care about; every other node is kept, and a node is rebuilt only when one of
 * its parts has changed.
 */
abstract class RewriterBase {
  private AbstractItem result;

  /**
   * Rewrites the item; the rewritten item is then read with getResult.
   *
   * @return true when the rewritten item is not the given one.
   */
  public boolean transform(AbstractItem item) throws Exception {
    result = rewriteExpression(item);
    return result != item;
  }

  public boolean flatten(AbstractItem item) throws Exception { return transform(item); }

  public AbstractItem getResult() {
    return result;
  }

  protected AbstractItem rewriteExpression(AbstractItem item) throws Exception {
    if (item instanceof ColumnIdentifier) {
      return rewriteSelectItem((ColumnIdentifier) item);
    } else if (item instanceof FunctionSymbol) {
      return rewriteFunctionCall((FunctionSymbol) item);
    } else if (item instanceof TypedFunctionItem) {
      return rewrite((TypedFunctionItem) item);
    } else if (item instanceof BinaryExpression2) {
      BinaryExpression2 be = (BinaryExpression2) item;
      AbstractItem left = rewriteExpression(be.getLeft());
      AbstractItem right = rewriteExpression(be.getRight());
      if ((left != be.getLeft()) || (right != be.getRight())) {
        return new BinaryExpression2(be.getOperator(), left, right);
      }
    }
    return item;
  }

  /**
   * The wrapped expression is rewritten; the item keeps its name.
   */
  protected NamedEntity rewriteSelectItem(ColumnIdentifier item) throws Exception {
    AbstractItem expression = rewriteExpression(item.getSuperType());
    if ((expression != item.getSuperType()) && (expression instanceof BinaryExpression2)) {
      if (item.hasDistinctNames()) {
        return new ColumnIdentifier(item.getAlternateName(), (BinaryExpression2) expression);
      }
      return new ColumnIdentifier((BinaryExpression2) expression);
    }
    return item;
  }

  /**
   * The arguments are rewritten; the call keeps its names and return type.
   */
  protected NamedEntity rewriteFunctionCall(FunctionSymbol call) throws Exception {
    CloneableList<AbstractItem> arguments = new CloneableList<AbstractItem>();
    boolean changed = false;
    for (AbstractItem argument : call.getArguments()) {
      AbstractItem newArgument = rewriteExpression(argument);
      if (newArgument != argument) {
        changed = true;
      }
      arguments.add(newArgument);
    }
    if (changed) {
      return new FunctionSymbol(call.getPrimaryName(), call.getAlternateName(), arguments, call.getReturnType());
    }
    return call;
  }

  /**
   * A column is kept as it is.
   */
  protected NamedEntity rewrite(TypedFunctionItem column) throws Exception {
    return column;
  }
}
