package LanneTro;

import java.util.EnumSet;

/**
 * The set of normalizations turned on for a statement, read from a comma-separated list of
 * rule names such as "ImplicitCommaJoin,ResolveTableAlias".
 */
public class NormalizationOptions {
  private final EnumSet<NormalizationRule> options;

  public NormalizationOptions(EnumSet<NormalizationRule> options) {
    this.options = EnumSet.copyOf(options);
  }

  /**
   * Reads a comma-separated list of rule names, ignoring case and blanks; unknown names are
   * skipped. Returns null when no rule is named, so the caller normalizes nothing.
   */
  public static NormalizationOptions fromConfig(String s) {
    if (StringUtil.isNullOrEmpty(s)) {
      return null;
    }
    return parse(s.split(","));
  }

  public static NormalizationOptions parse(String[] names) {
    EnumSet<NormalizationRule> set = EnumSet.noneOf(NormalizationRule.class);
    for (String name : names) {
      String n = name.trim();
      for (NormalizationRule option : NormalizationRule.values()) {
        if (option.name().equalsIgnoreCase(n)) {
          set.add(option);
        }
      }
    }
    if (set.isEmpty()) {
      return null;
    }
    return new NormalizationOptions(set);
  }

  public boolean isEnabled(NormalizationRule option) {
    return options.contains(option);
  }

  public boolean isImplicitCommaJoin() { return isEnabled(NormalizationRule.ImplicitCommaJoin); }

  public boolean isImplicitNaturalJoin() { return isEnabled(NormalizationRule.ImplicitNaturalJoin); }

  public boolean isImplicitCrossJoin() { return isEnabled(NormalizationRule.ImplicitCrossJoin); }

  public boolean isImplicitInnerJoin() { return isEnabled(NormalizationRule.ImplicitInnerJoin); }

  public boolean isAppendNestedQueryTableName() { return isEnabled(NormalizationRule.AppendNestedQueryTableName); }

  public boolean isRightJoin() { return isEnabled(NormalizationRule.RightJoin); }

  public boolean isNestedJoin() { return isEnabled(NormalizationRule.NestedJoin); }

  public boolean isEquiInnerJoin() { return isEnabled(NormalizationRule.EquiInnerJoin); }

  public boolean isTableExprWithQuery() { return isEnabled(NormalizationRule.TableExprWithQuery); }

  public boolean isConstantColumn() { return isEnabled(NormalizationRule.ConstantColumn); }

  public boolean isDistinct() { return isEnabled(NormalizationRule.Distinct); }

  public boolean isCountDistinct() { return isEnabled(NormalizationRule.Count_Distinct); }

  public boolean isCriteriaInJoin() { return isEnabled(NormalizationRule.CriteriaInJoin); }

  public boolean isCriteriaWithSubQuery() { return isEnabled(NormalizationRule.CriteriaWithSubQuery); }

  public boolean isSemiAntiJoin() { return isEnabled(NormalizationRule.SemiAntiJoin); }

  public boolean isPredictTrue() { return isEnabled(NormalizationRule.PredictTrue); }

  public boolean isCriteriaWithNot() { return isEnabled(NormalizationRule.CriteriaWithNot); }

  public boolean isCriteria() { return isEnabled(NormalizationRule.Criteria); }

  public boolean isMinimizeCriteria() { return isEnabled(NormalizationRule.MinimizeCriteria); }

  public boolean isFormulaAlias() { return isEnabled(NormalizationRule.FormulaAlias); }

  public boolean isFixUniqueAlias() { return isEnabled(NormalizationRule.FixUniqueAlias); }

  public boolean isOperationExpression() { return isEnabled(NormalizationRule.OperationExpression); }

  public boolean isResolveTableAlias() { return isEnabled(NormalizationRule.ResolveTableAlias); }
}
