package GardeZa;

/**
 * AND/OR node in a predicate tree; the alias comes from the join's table when one is given.
 */
public class LogicalExpression2 
    extends AbstractNamedEntry
    implements JoinKey
{
  private LogicalExpression node;
  private String alias;
  private boolean negated;

  /** 
   * Constructs the logical node.
   */
  public LogicalExpression2(LogicalExpression node, 
                            JoinKey parent, 
                            JoinRef joinRef, 
                            boolean negated) {
    super("LOGICAL", parent);
    this.node = node;
    this.setSource(node);

    // Null join or table leaves alias null.
    TableRef table = (joinRef == null ? null : joinRef.getTable());
    this.alias = (table == null ? null : table.getAlias());

    this.negated = negated;
  }

  /**
   * Returns LogicalOperator.
   * @return LogicalOperator.
   */
  public LogicalOperator getOperator() {
    return node.getOperator();
  }

  /**
   * Executes logical OR/AND operation depends on the value of operator field.
   * @param left ValueResult.
   * @param right ValueResult.
   * @return Result of AND/OR operator.
   */
  @Override
  protected ValueResult evaluate(ValueResult left, ValueResult right) {
  
    // Uses three-valued logic, so UNKNOWN operands propagate.
    if (node.getOperator() == LogicalOperator.And) {
      return ThreeValuedBoolean.and(left, right);
    }
    else if (node.getOperator() == LogicalOperator.Or) {
      return ThreeValuedBoolean.or(left, right);
    }

    // Any other operator fails the assertion; if assertions do not throw, UNKNOWN is returned.
    Check2.assertTrue(false, "Not expected logical operator " + node.getOperator());
    return ThreeValuedBoolean.UNKNOWN;
  }
  
  /** 
   * Executes logical OR/AND operation depends on the value of operator field.
   * @param left ValueResult
   * @param right ValueResult
   * @return Result of AND/OR operator.
   */        
  @Override
  protected ValueResult evaluateFinal(ValueResult left, ValueResult right) {
    // Final evaluation uses the same rules as intermediate evaluation.
    return evaluate(left, right);
  }

  @Override
  public boolean isNegated() {
    // Negated if either the base or this node's own flag says so.
    return super.isNegated() || negated;
  }

  @Override
  public boolean isLogical() {
    return true;
  }

  @Override
  public boolean hasAlias() {
    // Can report an alias from the base even when getAlias returns null.
    return !CompareUtil.isEmpty(alias) || super.hasAlias();
  }

  @Override
  public String getAlias() {
    return alias;
  }

  /**
   * The alias of the join's table, as a comparison gives it; the join reads it.
   */
  @Override
  public String getLabel() {
    return alias;
  }
}
