package GardeZa;

/**
 * NOT of a condition.
 */
public class NegatedCriteria extends BaseExpression {
  private final Node inner;

  public NegatedCriteria(Node inner) {
    this.inner = inner;
  }

  public Node getInner() {
    return inner;
  }

  public Node getOperand() {
    return getInner();
  }

  @Override
  public void accept(ExpressionVisitor visitor) throws Exception {
    visitor.visit(this);
  }

  /**
   * The negation can be worked out here only when its operand can.
   */
  @Override
  public boolean isEmpty() {
    return inner != null && inner.isEmpty();
  }

  /**
   * A constant boolean operand gives its opposite; anything else gives an empty value.
   */
  @Override
  public TypedValue getType() {
    if (isEmpty()) {
      TypedValue value = inner.getType();
      if ((value != null) && (DataType.BOOLEAN == value.getDataType())) {
        try {
          return new TypedValue(DataType.BOOLEAN, value.toBoolean(false) ? "FALSE" : "TRUE");
        } catch (Exception ex) {
          // an unreadable boolean is unknown
        }
      }
    }
    return TypedValue.empty();
  }

  /**
   * An expression operand is deep-copied; another node is shared.
   */
  @Override
  public Object clone() {
    Node operand = (inner instanceof BaseExpression) ? (Node) ((BaseExpression) inner).clone() : inner;
    return new NegatedCriteria(operand);
  }

  // Nothing to copy: all state is set by the constructor.
  @Override
  protected void copyFrom(AbstractItem source) {
  }
}
