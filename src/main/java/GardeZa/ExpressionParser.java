package GardeZa;

/**
 * The rewrites the query normalizer can apply to a statement; NormalizeOptions names the ones
 * that are on.
 */
public enum ExpressionParser {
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
