package GardeZa;

/**
 * Collects the expressions of a statement, allowing the TABLE_SCHEMA and
 * TABLE_NAME pseudo-columns.
 */
public final class TableMetadataFilter extends SqlCapabilityValidator {
  /** The table entries. */
  private ResultList results = new ResultList();
  /** The table schema key. */
  private static final String TABLE_SCHEMA_KEY = "TABLE_SCHEMA";
  /** The table name key. */
  private static final String TABLE_NAME_KEY = "TABLE_NAME";
  
  /**
   * Validate the parsed statement.
   * 
   * @param select The parsed statement.
   * @return The collected entries.
   */
  @Override
  protected SourceProvider validateStatement(AbstractRowSource select) {
    super.validateStatement(select);
    return results;
  }

  /**
   * Additional validation for the specified expression.
   * 
   * @param exp The expression to validate.
   * @return A value indicating whether, or not, the additional validation was 
   *  successful.
   */
  @Override
  protected boolean isExpressionAllowed(AbstractItem exp) {
    // Every expression that is not a column goes to the base validator. Columns are added to
    // results and reported as not allowed, except the TABLE_SCHEMA and TABLE_NAME pseudo-columns,
    // which are allowed.
    boolean isAllow = true;
    
    //Handle column expressions.
    if (!(exp instanceof ComparisonExpression))
      return super.isExpressionAllowed(exp);
    ComparisonExpression col = (ComparisonExpression)exp;
    
    //Check for allowed pseudo-columns.
    if (col.getLeftOperand() instanceof NamedEntity) {
      String sTable = ((NamedEntity)col.getLeftOperand()).getPrimaryName();
      if (StringUtil.equalsIgnoreCase(sTable, TABLE_SCHEMA_KEY) || 
          StringUtil.equalsIgnoreCase(sTable, TABLE_NAME_KEY)) 
        return true;
    }
    
    //Process allowed column.
    results.getEntries().add(exp);
    isAllow = false;
    
    return isAllow;
  }

  /**
   * Validate the group-by expression.
   * 
   * @param selectItem The expression to validate.
   * @return A value indicating whether, or not, the group-by is allowed.
   */
  @Override
  protected boolean isGroupByAllowed(AbstractItem selectItem) {
    //Ignore all group-by rules.
    results.getEntries().add(selectItem);
    return false;
  }

  /**
   * Validate the having expression.
   * 
   * @param exp The expression to validate.
   * @return A value indicating whether, or not, the having is allowed.
   */
  @Override
  protected boolean isHavingAllowed(BaseExpression exp)
  {
    // A missing HAVING clause is allowed. Any present clause is collected and reported as not
    // allowed.
    if (null == exp)
      return true;
  
    //Process the expression.
    results.getEntries().add(exp);
    return false;
  }

  /**
   * Validate the order-by specification.
   * 
   * @param orderItem The specification to validate.
   * @return A value indicating whether, or not, the order-by operation is 
   *  allowed.
   */
  @Override
  protected boolean isOrderByAllowed(SourceSpec orderItem)
  {
    // Order-by items and joins are likewise collected and reported as not allowed.
    results.getEntries().add(orderItem);
    return false;
  }

  /**
   * Validate the join clause.
   * 
   * @param join The join to validate.
   * @return A value indicating whether, or not, the join is allowed.
   */
  @Override
  protected boolean isJoinAllowed(JoinRef join)
  {
    results.getEntries().add(join);
    return false;
  }
}
