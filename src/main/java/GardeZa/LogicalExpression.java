package GardeZa;

/**
 * Two conditions joined by AND or OR.
 */
public class LogicalExpression extends BaseExpression {
  private final AbstractItem left;
  private final LogicalOperator operator;
  private final AbstractItem right;

  public LogicalExpression(AbstractItem left, LogicalOperator operator, AbstractItem right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public AbstractItem getLeft() {
    return left;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public LogicalOperator getLogicalOperator() { return getOperator(); }

  public AbstractItem getRight() {
    return right;
  }

  @Override
  public void accept(ExpressionVisitor visitor) throws Exception {
    visitor.visit(this);
  }

  /**
   * The condition can be worked out here only when both operands are.
   */
  @Override
  public boolean isEmpty() {
    if ((left == null) || (right == null)) {
      return false;
    }
    return left.isEmpty() && right.isEmpty();
  }

  /**
   * Evaluates two constant operands with three-valued logic: a boolean value, or an empty value
   * when the result is unknown.
   */
  @Override
  public TypedValue getType() {
    if (!isEmpty()) {
      return TypedValue.empty();
    }
    Boolean l = truthOf(left.getType());
    Boolean r = truthOf(right.getType());
    Boolean result = null;
    if (LogicalOperator.And == operator) {
      if (Boolean.FALSE.equals(l) || Boolean.FALSE.equals(r)) result = Boolean.FALSE;
      else if (Boolean.TRUE.equals(l) && Boolean.TRUE.equals(r)) result = Boolean.TRUE;
    } else if (LogicalOperator.Or == operator) {
      if (Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r)) result = Boolean.TRUE;
      else if (Boolean.FALSE.equals(l) && Boolean.FALSE.equals(r)) result = Boolean.FALSE;
    }
    if (result == null) {
      return TypedValue.empty();
    }
    return new TypedValue(DataType.BOOLEAN, result.booleanValue() ? "TRUE" : "FALSE");
  }

  /**
   * TRUE or FALSE for a boolean value, null for anything else.
   */
  private static Boolean truthOf(TypedValue value) {
    if ((value == null) || (DataType.BOOLEAN != value.getDataType())) {
      return null;
    }
    try {
      return Boolean.valueOf(value.toBoolean(false));
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Expression operands are deep-copied; other items are shared.
   */
  @Override
  public Object clone() {
    AbstractItem l = (left instanceof BaseExpression) ? (AbstractItem) ((BaseExpression) left).clone() : left;
    AbstractItem r = (right instanceof BaseExpression) ? (AbstractItem) ((BaseExpression) right).clone() : right;
    return new LogicalExpression(l, operator, r);
  }

  // Nothing to copy: all state is set by the constructor.
  @Override
  protected void copyFrom(AbstractItem source) {
  }
}
