package GardeZa;

import java.util.EnumSet;

/**
 * The set of normalizations turned on for a statement, read from a comma-separated list of
 * option names such as "ImplicitCommaJoin,ResolveTableAlias".
 */
public class NormalizeOptions {
  /**
   * The provider's setting: no option named, so statements run as they were parsed.
   */
  public static final String DEFAULT = "";

  private final EnumSet<ExpressionParser> options;

  public NormalizeOptions(EnumSet<ExpressionParser> options) {
    this.options = EnumSet.copyOf(options);
  }

  /**
   * Reads a comma-separated list of option names, ignoring case and blanks; unknown names are
   * skipped. Returns null when no option is named, so the caller normalizes nothing.
   */
  public static NormalizeOptions parse(String s) {
    if (StringUtil.isNullOrEmpty(s)) {
      return null;
    }
    return parse(s.split(","));
  }

  public static NormalizeOptions parse(String[] names) {
    EnumSet<ExpressionParser> set = EnumSet.noneOf(ExpressionParser.class);
    for (String name : names) {
      String n = name.trim();
      for (ExpressionParser option : ExpressionParser.values()) {
        if (option.name().equalsIgnoreCase(n)) {
          set.add(option);
        }
      }
    }
    if (set.isEmpty()) {
      return null;
    }
    return new NormalizeOptions(set);
  }

  public boolean isEnabled(ExpressionParser option) {
    return options.contains(option);
  }

  public boolean isImplicitCommaJoin() { return isEnabled(ExpressionParser.ImplicitCommaJoin); }

  public boolean isImplicitNaturalJoin() { return isEnabled(ExpressionParser.ImplicitNaturalJoin); }

  public boolean isImplicitCrossJoin() { return isEnabled(ExpressionParser.ImplicitCrossJoin); }

  public boolean isImplicitInnerJoin() { return isEnabled(ExpressionParser.ImplicitInnerJoin); }

  public boolean isAppendNestedQueryTableName() { return isEnabled(ExpressionParser.AppendNestedQueryTableName); }

  public boolean isRightJoin() { return isEnabled(ExpressionParser.RightJoin); }

  public boolean isNestedJoin() { return isEnabled(ExpressionParser.NestedJoin); }

  public boolean isEquiInnerJoin() { return isEnabled(ExpressionParser.EquiInnerJoin); }

  public boolean isTableExprWithQuery() { return isEnabled(ExpressionParser.TableExprWithQuery); }

  public boolean isConstantColumn() { return isEnabled(ExpressionParser.ConstantColumn); }

  public boolean isDistinct() { return isEnabled(ExpressionParser.Distinct); }

  public boolean isCountDistinct() { return isEnabled(ExpressionParser.Count_Distinct); }

  public boolean isCriteriaInJoin() { return isEnabled(ExpressionParser.CriteriaInJoin); }

  public boolean isCriteriaWithSubQuery() { return isEnabled(ExpressionParser.CriteriaWithSubQuery); }

  public boolean isSemiAntiJoin() { return isEnabled(ExpressionParser.SemiAntiJoin); }

  public boolean isPredictTrue() { return isEnabled(ExpressionParser.PredictTrue); }

  public boolean isCriteriaWithNot() { return isEnabled(ExpressionParser.CriteriaWithNot); }

  public boolean isCriteria() { return isEnabled(ExpressionParser.Criteria); }

  public boolean isMinimizeCriteria() { return isEnabled(ExpressionParser.MinimizeCriteria); }

  public boolean isFormulaAlias() { return isEnabled(ExpressionParser.FormulaAlias); }

  public boolean isFixUniqueAlias() { return isEnabled(ExpressionParser.FixUniqueAlias); }

  public boolean isOperationExpression() { return isEnabled(ExpressionParser.OperationExpression); }

  public boolean isResolveTableAlias() { return isEnabled(ExpressionParser.ResolveTableAlias); }
}
