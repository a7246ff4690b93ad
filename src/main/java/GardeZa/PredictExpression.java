package GardeZa;

/**
 * A comparison that carries a mode word of its own, as a bare boolean value made into the
 * condition "value IS TRUE" is in "PREDICT TRUE" mode. It compares like any ComparisonExpression.
 */
public class PredictExpression extends ComparisonExpression {
  private final String mode;

  public PredictExpression(AbstractItem left, CompareOperator operator, String mode, AbstractItem right) {
    this(left, operator, mode, null, right);
  }

  public PredictExpression(AbstractItem left, CompareOperator operator, String mode, AbstractItem escape, AbstractItem right) {
    super(left, operator, escape, right);
    this.mode = mode;
  }

  public String getMode() {
    return mode;
  }

  /**
   * The third value of the comparison: its escape value, when it has one.
   */
  public AbstractItem getTarget() {
    return getEscape();
  }

  /**
   * Operands are shared with the copy.
   */
  @Override
  public Object clone() {
    return new PredictExpression(getLeft(), getOperator(), mode, getEscape(), getRight());
  }
}
