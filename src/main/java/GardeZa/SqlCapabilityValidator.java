/*
 * Grades a parsed query by how much of it the configured SQL capabilities can handle, returning a
 * ValidationResult of Complete, Partial or None. The constructor reads the capability flags once
 * from ConnectionPropertyCatalog keywords, along with the criteria setting. evaluate locks the
 * instance and hands SELECT statements to validateStatement, which runs per-clause predicates
 * against the shared result field. That level only ever worsens: None beats Partial, and Partial
 * beats Complete. When the final level is Partial, the details gathered by addDetail are attached.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

 public class SqlCapabilityValidator implements ContextHolder {

	  public static String fullLabel = "Full";
	  public static String partialLabel = "Partial";
	  public static String noFormulaLabel = "NoFormula";
	  protected boolean countAllowed;
	  protected boolean avgAllowed;
	  protected boolean maxAllowed;
	  protected boolean minAllowed;
	  protected boolean sumAllowed;
	  protected boolean countDistinctAllowed;
	  protected boolean stdevAllowed;
	  protected boolean stdevpAllowed;
	  protected boolean varAllowed;
	  protected boolean varpAllowed;
	  protected boolean leftJoinAllowed;
	  protected boolean rightJoinAllowed;
	  protected boolean fullJoinAllowed;
	  protected boolean innerJoinAllowed;
	  protected boolean crossJoinAllowed;
	  protected boolean naturalJoinAllowed;
	  protected boolean commaJoinAllowed;
	  protected boolean subqueriesAllowed;
	  protected boolean havingAllowed;
	  protected boolean orderByAllowed;
	  protected boolean groupByAllowed;
	  protected boolean limitAllowed;
	  protected boolean offsetAllowed;
	  /**
	   * Compared against partialLabel and noFormulaLabel to decide how WHERE and comparison
	   * expressions are judged; partialLabel is passed as its default.
	   */
	  protected String criteria;
	  protected RemoteFileService context;
	  protected Query session;
	  /**
	   * Rebuilt by each validateStatement call and also used by raiseLevel. The lock in evaluate
	   * keeps calls made through evaluate from interleaving on it.
	   */
	  private ValidationResult result;
	  /**
	   * Filled lazily by addDetail and attached to a result only when that result ends as Partial;
	   * nothing in this class clears it.
	   */
	  private List<Object> details;

	  /**
	   * Each flag is true when its own keyword is supported or a group keyword covers it. "aggs"
	   * covers every aggregate except countdistinct, "joins" covers every join kind, and
	   * "outerjoins" also covers left and right joins. Example: with only "outerjoins" supported,
	   * leftJoinAllowed and rightJoinAllowed are true while fullJoinAllowed stays false.
	   */
	  public SqlCapabilityValidator() {
	    boolean allAggregates = isCapabilitySupported("aggs");
	    countAllowed = allAggregates || isCapabilitySupported("count");
	    avgAllowed = allAggregates || isCapabilitySupported("avg");
	    maxAllowed = allAggregates || isCapabilitySupported("max");
	    minAllowed = allAggregates || isCapabilitySupported("min");
	    sumAllowed = allAggregates || isCapabilitySupported("sum");
	    countDistinctAllowed = isCapabilitySupported("countdistinct");
	    stdevAllowed = allAggregates || isCapabilitySupported("stdev");
	    stdevpAllowed = allAggregates || isCapabilitySupported("stdevp");
	    varAllowed = allAggregates || isCapabilitySupported("var");
	    varpAllowed = allAggregates || isCapabilitySupported("varp");
	    boolean allJoins = isCapabilitySupported("joins");
	    boolean allOuterJoins = isCapabilitySupported("outerjoins");
	    leftJoinAllowed = allJoins || allOuterJoins || isCapabilitySupported("leftjoins");
	    rightJoinAllowed = allJoins || allOuterJoins || isCapabilitySupported("rightjoins");
	    fullJoinAllowed = allJoins || isCapabilitySupported("fulljoins");
	    innerJoinAllowed = allJoins || isCapabilitySupported("innerjoins");
	    crossJoinAllowed = allJoins || isCapabilitySupported("crossjoins");
	    naturalJoinAllowed = allJoins || isCapabilitySupported("natualjoins");
	    commaJoinAllowed = allJoins || isCapabilitySupported("commajoins");
	    subqueriesAllowed = isCapabilitySupported("subqueries");
	    havingAllowed = isCapabilitySupported("having");
	    orderByAllowed = isCapabilitySupported("orderby");
	    groupByAllowed = isCapabilitySupported("groupby");
	    limitAllowed = isCapabilitySupported("limit");
	    offsetAllowed = isCapabilitySupported("offset");
	    criteria = CsvProviderRegistry.capabilities.getValue(ConnectionProperty.SQLCapabilityCriteria, partialLabel);
	  }

	  @Override
	public SourceProvider evaluate(Query query) throws Exception {
	    // The lock covers setting session and the whole validation, because validateStatement
	    // writes the instance's result field.
	    synchronized (this) {
	      session = query;
	      // Anything other than command type 1, or a statement with no SELECT, reports
	      // Complete without inspection.
	      if (query.getCommandType() == 1) {
	        SqlText statement = query.getSqlText();
	        // A type-1 command without SQL text is graded None rather than Complete.
	        if (statement.getBuffer() == null) return new ValidationResult(SupportLevel.None);
	        if (statement.getSelect() != null) return validateStatement(statement.getSelect());
	      }
	      return new ValidationResult(SupportLevel.Complete);
	    }
	  }

	  @Override
	public void setContext(RemoteFileService context) {
	    this.context = context;
	  }

	  @Override
	public RemoteFileService getContext() {
	    return context;
	  }

	  /**
	   * Starts at Complete and applies each check in turn. Because updateLevel never improves a
	   * level, the order of checks does not change the outcome. The break after a failing join
	   * only saves work once the level is None.
	   */
	  protected SourceProvider validateStatement(AbstractRowSource statement) {
	    result = new ValidationResult(SupportLevel.Complete);
	    // ChainedFilter and SelectIntoStatement statements get None whatever their content.
	    if (statement instanceof ChainedFilter) result.updateLevel(SupportLevel.None); else if (statement instanceof SelectIntoStatement)
	      result.updateLevel(SupportLevel.None);
	    // Each select-list item failing isFunctionAllowed lowers the result to Partial, not None.
	    for (NamedEntity clause : statement.getColumns())
	      if (!isFunctionAllowed(clause)) result.updateLevel(SupportLevel.Partial);
	    // Every table reference of a SelectQuery is checked, while other statements have a single
	    // table. A nested or owner-qualified table makes the result None.
	    if (statement instanceof SelectQuery) {
	      for (TableRef tableRef : ((SelectQuery) statement).getReferences())
	        if (!isColumnAllowed(tableRef)) result.updateLevel(SupportLevel.None);
	    } else if (!isColumnAllowed(statement.getTable())) result.updateLevel(SupportLevel.None);
	    CloneableList joinClauses = statement.getJoinClauses();
	    // One unsupported join is enough: the level is None then and cannot change, so the loop
	    // stops.
	    if (joinClauses != null) for (Iterator iterator = joinClauses.iterator(); iterator.hasNext();)
	      if (!isJoinAllowed((JoinRef) iterator.next())) {
	        result.updateLevel(SupportLevel.None);
	        break;
	      }
	    if (statement instanceof SelectQuery) {
	      CloneableList references = ((SelectQuery) statement).getReferences();
	      if (references != null && references.size() > 1 && commaJoinAllowed) result.updateLevel(SupportLevel.None);
	    }
	    // Under the partialLabel criteria any WHERE clause lowers the result to Partial whatever
	    // it contains. Under other criteria only a WHERE that fails isExpressionAllowed does.
	    if (statement.getWhereClause() != null) if (StringUtil.isEqual(partialLabel, criteria)) {
	      result.updateLevel(SupportLevel.Partial);
	      isExpressionAllowed((AbstractItem) statement.getWhereClause());
	    } else if (!isExpressionAllowed((AbstractItem) statement.getWhereClause())) result.updateLevel(SupportLevel.Partial);
	    // Items from getSortKeys are gated by the group-by flag, while the fetchRows items below
	    // are gated by the order-by flag.
	    if (statement.getSortKeys() != null) for (AbstractItem item : statement.getSortKeys()) {
	      if (!isGroupByAllowed(item)) {
	        result.updateLevel(SupportLevel.Partial);
	      }
	    }
	    // Only SelectQuery statements have their HAVING condition checked, and a null condition
	    // passes.
	    if (statement instanceof SelectQuery)
	      if (!isHavingAllowed(((SelectQuery) statement).getKeyInfo())) result.updateLevel(SupportLevel.Partial);
	    if (statement.fetchRows() != null) {
	      for (SourceSpec orderItem : statement.fetchRows())
	        if (!isOrderByAllowed(orderItem)) result.updateLevel(SupportLevel.Partial);
	    }
	    if (statement.getLimitExpr() != null && !isLimitAllowed(statement.getLimitExpr()))
	      result.updateLevel(SupportLevel.Partial);
	    // Limit and offset are checked only when present, so an absent one never lowers the level.
	    if (statement.getOffsetExpr() != null && !isOffsetAllowed(statement.getOffsetExpr())) result.updateLevel(SupportLevel.Partial);
	    // Complete and None results keep null details, so their getEntries returns null.
	    if (result.getStream() == SupportLevel.Partial) result.setDetails(details);
	    return result;
	  }

	  protected boolean isJoinAllowed(JoinRef join) {
	    switch (join.getJoinType()) {
	    case LEFT:
	      return leftJoinAllowed;

	    case RIGHT:
	      return rightJoinAllowed;

	    case FULL:
	      return fullJoinAllowed;

	    case INNER:
	      return innerJoinAllowed;

	    case CROSS:
	      return crossJoinAllowed;

	    case NATURAL:
	      return naturalJoinAllowed;

	    case COMMA:
	      return commaJoinAllowed;

	    // Any join type not listed is refused.
	    default:
	      return false;
	    }
	  }

	  /**
	   * A function passes only when three things hold. Its name must not be a disabled aggregate,
	   * the permissions store (when a context provides one) must accept its parent id and name,
	   * and every nested function argument must pass too. Example: with avgAllowed false,
	   * SUM(AVG(x)) fails at the nested AVG even when SUM is allowed. Arguments that are not
	   * functions are not inspected.
	   */
	  protected boolean isFunctionAllowed(NamedEntity clause) {
	    if (clause instanceof FunctionSymbol) {
	      String name = clause.getPrimaryName();
	      String id = clause.getParentId();
	      // COUNT_BIG is gated together with COUNT.
	      if (!countAllowed && (StringUtil.isEqual("COUNT", name) || StringUtil.isEqual("COUNT_BIG", name))) return false;
	      if (!avgAllowed && StringUtil.isEqual("AVG", name)) return false;
	      if (!maxAllowed && StringUtil.isEqual("MAX", name)) return false;
	      if (!minAllowed && StringUtil.isEqual("MIN", name)) return false;
	      if (!sumAllowed && StringUtil.isEqual("SUM", name)) return false;
	      if (!countDistinctAllowed && StringUtil.isEqual("COUNT_DISTINCT", name)) return false;
	      if (!stdevAllowed && StringUtil.isEqual("STDEV", name)) return false;
	      if (!stdevpAllowed && StringUtil.isEqual("STDEVP", name)) return false;
	      if (!varAllowed && StringUtil.isEqual("VAR", name)) return false;
	      if (!varpAllowed && StringUtil.isEqual("VARP", name)) return false;
	      if (context != null) {
	        FileStore permissions = context.getPermissions();
	        if (permissions != null && !permissions.isSameName(id, name)) return false;
	      }
	      for (AbstractItem arg : ((FunctionSymbol) clause).getArguments())
	        if ((arg instanceof FunctionSymbol) && !isFunctionAllowed((NamedEntity) arg)) return false;
	      return true;
	    }
	    // IdentityItem follows the subqueries flag and TypedFunctionItem always passes.
	    // NamedSymbolExpression and every other kind, ColumnIdentifier included, fail.
	    if (clause instanceof IdentityItem) return subqueriesAllowed;
	    if (clause instanceof TypedFunctionItem) return true;
	    if (clause instanceof NamedSymbolExpression) return false;
	    return !(clause instanceof ColumnIdentifier) ? false : false;
	  }

	  /**
	   * A table with a nested reference or an owner fails, and any other table passes.
	   */
	  protected boolean isColumnAllowed(TableRef tableRef) {
	    if (tableRef.hasNestedRef()) return false;
	    return !tableRef.hasOwner() ? true : false;
	  }

	  /**
	   * Recurses through logical nodes and negations, and wrapper and reference nodes follow the
	   * subqueries flag. Comparisons are inspected only under the noFormulaLabel criteria, and
	   * every other node passes.
	   */
	  protected boolean isExpressionAllowed(AbstractItem node) {
	    if (node instanceof LogicalExpression) {
	      LogicalExpression condition = (LogicalExpression) node;
	      // Both sides are evaluated even when the left one fails, and the node passes only if
	      // both do.
	      boolean leftAllowed = isExpressionAllowed(condition.getLeft());
	      boolean rightAllowed = isExpressionAllowed(condition.getRight());
	      return leftAllowed && rightAllowed;
	    }
	    if (node instanceof NegatedCondition) return isExpressionAllowed(((NegatedCondition) node).getInner());
	    if (node instanceof WrapperNode) return subqueriesAllowed;
	    if (node instanceof ReferenceNode) return subqueriesAllowed;
	    // Example: with criteria "NoFormula", a = UPPER(b) passes only if the permissions store
	    // accepts UPPER. With criteria "Full" the same comparison passes unchecked.
	    if ((node instanceof ComparisonExpression) && StringUtil.isEqual(noFormulaLabel, criteria)) {
	      ComparisonExpression comparison = (ComparisonExpression) node;
	      boolean leftOperandAllowed = isSimpleExpressionAllowed(comparison.getLeftOperand());
	      boolean rightOperandAllowed = isSimpleExpressionAllowed(comparison.getRightOperand());
	      return leftOperandAllowed && rightOperandAllowed;
	    } else {
	      return true;
	    }
	  }

	  /**
	   * A function operand passes only when a context supplies permissions that accept its parent
	   * id and name, so without a context it fails. Wrapper nodes follow the subqueries flag, and
	   * anything else passes.
	   */
	  protected boolean isSimpleExpressionAllowed(AbstractItem node) {
	    if (node instanceof FunctionSymbol) {
	      FunctionSymbol func = (FunctionSymbol) node;
	      if (context != null) {
	        FileStore permissions = context.getPermissions();
	        if (permissions != null && permissions.isSameName(func.getParentId(), func.getPrimaryName())) return true;
	        else return false;
	      } else {
	        return false;
	      }
	    }
	    if (node instanceof WrapperNode) return subqueriesAllowed;
	    else return true;
	  }

	  /**
	   * A missing condition passes, while a present one needs the having flag and must itself pass
	   * isExpressionAllowed.
	   */
	  protected boolean isHavingAllowed(BaseExpression condition) {
	    if (condition != null) {
	      if (!havingAllowed) return false;
	      else return isExpressionAllowed((AbstractItem) condition);
	    } else {
	      return true;
	    }
	  }

	  /**
	   * This check and the group-by and limit checks ignore their argument and return the flag
	   * alone; a subclass can override them to inspect the item.
	   */
	  protected boolean isOrderByAllowed(SourceSpec orderItem) {
	    return orderByAllowed;
	  }

	  protected boolean isGroupByAllowed(AbstractItem node) {
	    return groupByAllowed;
	  }

	  protected boolean isLimitAllowed(AbstractItem node) {
	    return limitAllowed;
	  }

	  protected boolean isOffsetAllowed(AbstractItem node) {
	    if (node != null && node.isEmpty()) {
	      TypedValue value = node.getLiteral();
	      try {
	        // a negative offset needs no offset support
	        if (value.getIntValue(-1) < 0) return true;
	      } catch (Exception e) {
	      }
	    }
	    // Reached when the node is null, isEmpty is false, the value is not negative, or reading
	    // it threw.
	    return offsetAllowed;
	  }

	  /**
	   * Called from the constructor, so an override runs before the subclass's own field
	   * initializers.
	   */
	  protected boolean isCapabilitySupported(String name) {
	    return ConnectionPropertyCatalog.isKeyword(name);
	  }

	  protected String[] getCapabilityNames() {
	    return ConnectionPropertyCatalog.getNames();
	  }

	  /**
	   * The list is created on first use, so details stays null until something is added.
	   */
	  protected void addDetail(Object detail) {
	    if (details == null) details = new ArrayList();
	    details.add(detail);
	  }

	  /**
	   * Creates a Complete result if no validation has run yet, then applies the worst-wins rule,
	   * so it can only lower the level. Example: Partial on a Complete result gives Partial, while
	   * Complete on a None result leaves None.
	   */
	  protected SourceProvider raiseLevel(SupportLevel level) {
	    if (result == null) result = new ValidationResult(SupportLevel.Complete);
	    result.updateLevel(level);
	    return result;
	  }

	  /**
	   * Builds a new instance of the holder's runtime class through its no-argument constructor,
	   * and a null holder yields null. For a SqlCapabilityValidator this reruns the constructor,
	   * so the copy has freshly read flags and no context.
	   */
	  public static ContextHolder newInstanceOf(ContextHolder holder) throws Exception {
	    if (holder == null) return null;
	    else return (ContextHolder) holder.getClass().newInstance();
	  }

	  /**
	   * As an inner class, each instance is tied to the validator that created it; getContext
	   * always returns null.
	   */
	  public class ValidationResult implements SourceProvider {

	    private SupportLevel level;
	    private List<Object> details;

	    @Override
	    public SupportLevel getStream() {
	      return level;
	    }

	    /**
	     * Keeps the worst level seen: None is never replaced, Partial is replaced only by None or
	     * Partial, and Complete by anything. Example: Complete, then Partial, then Complete ends
	     * as Partial.
	     */
	    public void updateLevel(SupportLevel level) {
	      if (level == SupportLevel.Partial) {
	        if (this.level == SupportLevel.None) return;
	      } else if (level == SupportLevel.Complete && (this.level == SupportLevel.None || this.level == SupportLevel.Partial))
	        return;
	      this.level = level;
	    }

	    public void setDetails(List<Object> details) {
	      this.details = details;
	    }

	    @Override
	    public List<Object> getEntries() {
	      return details;
	    }

	    @Override
	    public Query getContext() {
	      return null;
	    }

	    public ValidationResult(SupportLevel level) {
	      this.level = level;
	    }
	  }

}
