/*
 * Wraps a single inner item and produces its logical negation. When the inner item is empty and
 * typed boolean, evaluateNegated returns the opposite boolean. In every other case it returns an
 * empty value. Reset, visiting and cloning reach the inner item only when it is a BaseExpression,
 * and clone deep-copies such an item.
 */
package GardeZa;

public final class NegatedCondition extends NegatedCriteria {
  private final AbstractItem inner;

  public NegatedCondition(AbstractItem v) {
    super(v);
    inner = v;
  }

  @Override
  public boolean isAlwaysTrue() {
    // A negation is not assumed to hold for every row.
    return false;
  }

  @Override
  public void resetInner() throws Exception {
    if (inner instanceof BaseExpression) {
      ((BaseExpression)inner).resetInner();
    }
  }

  @Override
  public boolean isInnerTrue() {
    return inner.isEmpty();
  }

  @Override
  public TypedValue evaluateNegated() {
    if (inner.isEmpty()) {
      TypedValue var = inner.getType();
      if (DataType.BOOLEAN == var.getDataType()) {
        boolean v = false;
        try {
          // A boolean that fails to convert is read as false, so the negation becomes TRUE.
          v = var.toBoolean(false);
        }
        catch (Exception ex) {}
        if (v) return new TypedValue(DataType.BOOLEAN, "FALSE");
        else return new TypedValue(DataType.BOOLEAN, "TRUE");
      }
    }
    return TypedValue.empty();
  }

  @Override
  public void accept(ExpressionVisitor context) throws Exception {
    if (inner instanceof BaseExpression) {
      ((BaseExpression)inner).accept(context);
    }
  }

  public AbstractItem getInner() {
    return inner;
  }

  @Override
  public Object clone() {
    AbstractItem v = getInner();
    if (v instanceof BaseExpression) {
      v = (AbstractItem)((BaseExpression)v).clone();
    }
    return new NegatedCondition(v);
  }

}
