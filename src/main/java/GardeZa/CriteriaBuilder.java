package GardeZa;

/**
 * Rewrites the bare boolean operands of logical and negated conditions into the form
 * "value IS TRUE", as a PredictExpression in "PREDICT TRUE" mode. Every other node is kept.
 */
class CriteriaBuilder extends RewriterBase {

  /**
   * Rewrites the condition; the rewritten condition is then read with getResult.
   */
  public boolean visit(BaseExpression filter) throws Exception {
    return transform(filter);
  }

  @Override
  protected AbstractItem rewriteExpression(AbstractItem item) throws Exception {
    return (item instanceof BaseExpression) ? rewrite((BaseExpression) item) : super.rewriteExpression(item);
  }

  protected BaseExpression rewrite(BaseExpression e) throws Exception {
    if (e instanceof LogicalExpression) {
      LogicalExpression bop = (LogicalExpression) e;
      AbstractItem itemLeft = bop.getLeft();
      AbstractItem itemRight = bop.getRight();
      BaseExpression left = (itemLeft instanceof BaseExpression) ? rewrite((BaseExpression) itemLeft) : predictTrue(itemLeft);
      BaseExpression right = (itemRight instanceof BaseExpression) ? rewrite((BaseExpression) itemRight) : predictTrue(itemRight);
      if (left != itemLeft || right != itemRight) {
        return new LogicalExpression(left, bop.getOperator(), right);
      }
      return e;
    }

    if (e instanceof NegatedCondition) {
      AbstractItem inner = ((NegatedCondition) e).getInner();
      if (!(inner instanceof BaseExpression)) {
        return new NegatedCondition(predictTrue(inner));
      }
      BaseExpression rewrittenInner = rewrite((BaseExpression) inner);
      if (rewrittenInner != inner) {
        return new NegatedCondition(rewrittenInner);
      }
      return e;
    }

    return (BaseExpression) super.rewriteExpression(e);
  }

  private BaseExpression predictTrue(AbstractItem value) {
    return new PredictExpression(value, CompareOperator.IS, "PREDICT TRUE", new CellReference(DataType.BOOLEAN, "TRUE"));
  }
}
