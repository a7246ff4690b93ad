package LanneTro;

/**
 * The rewrites the query normalizer can apply to a statement; NormalizationOptions names the ones
 * that are on.
 */
public enum NormalizationRule {
  ImplicitCommaJoin,
  ImplicitNaturalJoin,
  ImplicitCrossJoin,
  ImplicitInnerJoin,
  AppendNestedQueryTableName,
  RightJoin,
  NestedJoin,
  EquiInnerJoin,
  TableExprWithQuery,
  ConstantColumn,
  Distinct,
  Count_Distinct,
  CriteriaInJoin,
  CriteriaWithSubQuery,
  SemiAntiJoin,
  PredictTrue,
  CriteriaWithNot,
  Criteria,
  MinimizeCriteria,
  FormulaAlias,
  FixUniqueAlias,
  OperationExpression,
  ResolveTableAlias
}
