/*
 * Rewrites a parsed SELECT statement into a normalized form by running a configurable sequence of
 * rewrite rules over it. applyRules builds the rule list from NormalizationOptions in a fixed
 * order, then hands each rule the result of the previous one, collecting exceptions instead of
 * stopping; normalize stores them on the instance, while normalizeStrict throws them. The rules
 * turn comma-separated FROM lists into explicit join chains, move comparisons between WHERE and ON
 * criteria, turn RIGHT joins into LEFT joins, merge derived tables into the outer query, turn IN
 * and EXISTS sub-queries into joins, and simplify NOT, constant, DISTINCT and COUNT(DISTINCT)
 * forms. Most rules act only on GroupedQuery instances. They rebuild SqlIdentifier join chains as
 * new objects while often changing select, WHERE, GROUP BY and ORDER BY lists in place. Recursive
 * helpers walk each chain through getJoin().getTable() links and nested tables.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * All rewriting is done by static methods; the one piece of instance state is the error of the
 * latest normalize call, so concurrent normalize calls on one instance write the same field.
 */
public final class QueryNormalizer {
	/**
	 * These step names serve as error codes for throwUnsupported and MultiException, so a failure
	 * can be traced to the stage that raised it.
	 */
	private static final String criteriaSubQueryStep = "normalizeCriteriaSubQuery";
	private static final String tableExprWithQueryStep = "normalizeTableExprWithQuery";
	private static final String nestedQueryTableStep = "normalizeNestedQueryTableName";
	private static final String implicitJoinStep = "normalizeImplicitJoin";
	private static final String nestedJoinStep = "normalizeNestedJoin";
	private static final String normalizeStep = "normalize";

	/**
	 * Set by every normalize call: a MultiException with all rule failures of that call, or null
	 * when none failed. normalizeStrict never reads or writes it.
	 */
	private MultiException error;

	/**
	 * Never throws for a failing rule. The returned statement carries the changes of all rules
	 * that completed, and getError reports whether any rule failed.
	 */
	public AbstractStatement normalize(NormalizationOptions options, AbstractStatement statement) {
		ArrayList<Exception> errors = new ArrayList<Exception>();
		// Failures land in errors in the order the rules ran; the list stays empty when nothing
		// failed.
		AbstractStatement normalized = applyRules(options, statement, errors);
		// The error field is set when there are failures and cleared otherwise, so a second call
		// that fails nothing does not keep the error from an earlier call.
		if (errors.size() > 0) {
			error = new MultiException(normalizeStep, errors);
		} else {
			error = null;
		}

		return normalized;
	}

	/**
	 * Returns the failures of the most recent normalize call on this instance, or null when that
	 * call had none or normalize was never called.
	 */
	public Exception getError() {
		return error;
	}

	/**
	 * Runs the same rules as normalize but throws one MultiException listing every failure, so the
	 * partly normalized statement is not returned when any rule fails.
	 */
	public static AbstractStatement normalizeStrict(NormalizationOptions options, AbstractStatement statement) throws Exception {
		ArrayList<Exception> errors = new ArrayList<Exception>();
		AbstractStatement queryNode = applyRules(options, statement, errors);
		if (errors.size() > 0) {
			throw new MultiException(normalizeStep, errors);
		}

		return queryNode;
	}

	/**
	 * Only a statement that is an AbstractSelectQuery with at least one select column and a FROM
	 * table is touched; any other statement comes back as the same object with no errors. A rule
	 * that throws is recorded and the next rule runs on the last result returned. Several rules
	 * change lists of the statement in place before they can throw, so a failed rule may leave
	 * part of its change in the statement.
	 */
	private static AbstractStatement applyRules(NormalizationOptions options, AbstractStatement statement, List<Exception> errors) {
		AbstractStatement result = statement;

		// The rule order comes from collectJoinRules, not from the order in which options were
		// set, and later rules depend on the shapes earlier ones produce.
		ArrayList<NormalizationRule> rules = collectJoinRules(options);
		// The precondition is checked once on the input; the per-rule check below covers results
		// that later rules produce.
		boolean canNormalize = statement instanceof AbstractSelectQuery && hasFrom(statement);
		if (canNormalize) {
			for (int index = 0; index < rules.size(); index++) {
				try {
					// Rechecked before each rule, since a rule may return a different statement;
					// once the result has no select columns or no FROM table, the remaining rules
					// leave it alone.
					if (hasFrom(result)) {
						result = applyRule(rules.get(index), result);
					}
				} catch (Exception error) {
					errors.add(error);
				}
			}
		}

		return result;
	}

	/**
	 * Maps one rule to its rewrite. Each branch casts to AbstractSelectQuery, which holds because
	 * applyRules only starts with such a statement and every rewrite returns one. A rule with no
	 * branch, or TableExprWithQuery when the FROM chain has no derived table, returns the
	 * statement unchanged.
	 */
	private static AbstractStatement applyRule(NormalizationRule rule, AbstractStatement statement) throws Exception {
		AbstractStatement result = statement;
		if (NormalizationRule.ImplicitCrossJoin == rule) {
			result = applyJoinType((AbstractSelectQuery) result, JoinType.CROSS);
		} else if (NormalizationRule.ImplicitNaturalJoin == rule) {
			result = applyJoinType((AbstractSelectQuery) result, JoinType.NATURAL);
		} else if (NormalizationRule.ImplicitCommaJoin == rule) {
			result = applyJoinType((AbstractSelectQuery) result, JoinType.COMMA);
		} else if (NormalizationRule.ImplicitInnerJoin == rule) {
			result = applyJoinType((AbstractSelectQuery) result, JoinType.INNER);
		} else if (NormalizationRule.EquiInnerJoin == rule) {
			result = mergeInnerJoins((AbstractSelectQuery) result);
		} else if (NormalizationRule.TableExprWithQuery == rule && containsSubQuery(statement.getFromTable())) {
			result = inlineTableExpr((AbstractSelectQuery) result);
		} else if (NormalizationRule.CriteriaInJoin == rule) {
			result = normalizeCriteriaInJoin((AbstractSelectQuery) result);
		} else if (NormalizationRule.ResolveTableAlias == rule) {
			result = resolveTableAliases((AbstractSelectQuery) result);
		} else if (NormalizationRule.CriteriaWithSubQuery == rule) {
			// CriteriaWithSubQuery and SemiAntiJoin share convertSubQueryJoin and differ only in
			// the join type given to the new join: INNER here, LEFT_SEMI for SemiAntiJoin.
			result = convertSubQueryJoin((AbstractSelectQuery) result, JoinType.INNER);
		} else if (NormalizationRule.CriteriaWithNot == rule) {
			result = simplifyNotCriteria((AbstractSelectQuery) result);
		} else if (NormalizationRule.Criteria == rule) {
			result = normalizeCriteria((AbstractSelectQuery) result);
		} else if (NormalizationRule.FixUniqueAlias == rule) {
			result = fixUniqueAliases((AbstractSelectQuery) result);
		} else if (NormalizationRule.OperationExpression == rule) {
			result = applyOperations((AbstractSelectQuery) result);
		} else if (NormalizationRule.AppendNestedQueryTableName == rule) {
			result = inlineNestedQuery((AbstractSelectQuery) result);
		} else if (NormalizationRule.RightJoin == rule) {
			result = normalizeRightJoin((AbstractSelectQuery) result);
		} else if (NormalizationRule.MinimizeCriteria == rule) {
			result = minimizeCriteria((AbstractSelectQuery) result);
		} else if (NormalizationRule.ConstantColumn == rule) {
			result = convertConstantColumns((AbstractSelectQuery) result);
		} else if (NormalizationRule.FormulaAlias == rule) {
			// Unique unaliased functions are named first, then normalizeSubQueries fills in
			// generated aliases for the remaining kinds of select column.
			result = normalizeSubQueries(aliasFormulas((AbstractSelectQuery) result));
		} else if (NormalizationRule.NestedJoin == rule) {
			result = normalizeNestedJoins((AbstractSelectQuery) result);
		} else if (NormalizationRule.Distinct == rule) {
			result = normalizeDistinct((AbstractSelectQuery) result);
		} else if (NormalizationRule.Count_Distinct == rule) {
			result = normalizeCountDistinct((AbstractSelectQuery) result);
		} else if (NormalizationRule.PredictTrue == rule) {
			result = rewriteCriteria((AbstractSelectQuery) result);
		} else if (NormalizationRule.SemiAntiJoin == rule) {
			result = convertSubQueryJoin((AbstractSelectQuery) result, JoinType.LEFT_SEMI);
		}

		return result;
	}

	/**
	 * Returns the same statement. A GroupedQuery gets generated aliases for its select list; a
	 * ChainedSource is handled by recursing into both sides, so every GroupedQuery reached through
	 * chains is covered.
	 */
	private static AbstractStatement normalizeSubQueries(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			normalizeColumnAliases(((GroupedQuery) statement).getSelectColumns());
		} else if (statement instanceof ChainedSource) {
			ChainedSource chainedQuery = (ChainedSource) statement;
			normalizeSubQueries(chainedQuery.getLeft());
			normalizeSubQueries(chainedQuery.getRight());
		}

		return statement;
	}

	/**
	 * Gives each unaliased ReferenceNode, ValueHolder or SubqueryNode the alias "Column" plus a
	 * counter that starts at 0 and advances only when an alias is generated. Example: [1, a AS x,
	 * 2] becomes [1 AS Column0, a AS x, 2 AS Column1]. Other kinds of column, such as ColumnRef2
	 * or FunctionCall2, keep their state and use no number. Replacements are new nodes built on
	 * the same source, written into the list in place.
	 */
	public static void normalizeColumnAliases(ExpressionList<QualifiedObject> selectColumns) throws Exception {
		int autoIndex = 0;
		for (int index = 0; index < selectColumns.size(); index++) {
			QualifiedObject querySelectColumn = selectColumns.get(index);
			if (querySelectColumn instanceof ReferenceNode) {
				if (null == querySelectColumn.getAlias()) {
					// Post-increment: the current counter value goes into the alias and the next
					// generated alias gets one more.
					String columnAlias = "Column" + (autoIndex++);
					ReferenceNode columnNode = (ReferenceNode) querySelectColumn;
					selectColumns.set(index, new ReferenceNode(columnAlias, (ResourceBinding) columnNode.getSourceObject()));
				}
			} else if (querySelectColumn instanceof ValueHolder) {
				if (null == querySelectColumn.getAlias()) {
					String columnAlias = "Column" + (autoIndex++);
					ValueHolder columnNode = (ValueHolder) querySelectColumn;
					selectColumns.set(index, new ValueHolder(columnAlias, columnNode.getExpression()));
				}
			} else if (querySelectColumn instanceof SubqueryNode) {
				if (null == querySelectColumn.getAlias()) {
					String columnAlias = "Column" + autoIndex++;
					SubqueryNode columnNode = (SubqueryNode) querySelectColumn;
					selectColumns.set(index, new SubqueryNode(columnAlias, (WrapperValue) columnNode.getSourceObject()));
				}
			}
		}
	}

	/**
	 * Renames duplicate aliases of plain column references and function calls by adding a count.
	 * Columns are visited from last to first; for each, the other columns with an equal alias
	 * (case-sensitive) and the same table are counted. A null list is left alone. Because a
	 * renamed column no longer carries the plain alias, it stops matching earlier columns, so the
	 * first occurrence keeps the plain name.
	 */
	private static void resolveDuplicateAliases(ExpressionList<QualifiedObject> selectColumns, SqlIdentifier tableIdentifier) throws Exception {
		if (selectColumns == null) {
			return;
		}

		for (int index = selectColumns.size() - 1; index >= 0; index--) {
			QualifiedObject querySelectColumn = selectColumns.get(index);
			// Wildcards and other kinds of select item are never renamed.
			if ((querySelectColumn instanceof ColumnRef2 && !(querySelectColumn instanceof WildcardName)) || querySelectColumn instanceof FunctionCall2) {
				String columnAlias = querySelectColumn.getAlias();
				int aliasCount = 0;
				if (columnAlias != null) {
					for (int innerIndex = 0; innerIndex < selectColumns.size(); innerIndex++) {
						QualifiedObject querySelectColumn2 = selectColumns.get(innerIndex);
						// The column itself and unaliased columns never count as duplicates.
						if (innerIndex == index || querySelectColumn2.getAlias() == null)
							continue;

						boolean sameName = false;
						if (columnAlias.equals(querySelectColumn2.getAlias())) {
							// Table equality compares table aliases ignoring case. When only one
							// of the two columns is qualified, its table is compared with the FROM
							// table passed in, so an unqualified column counts as belonging to
							// that table; when neither is qualified, they always match.
							if (querySelectColumn2.getTable() != null && querySelectColumn.getTable() != null) {
								if (querySelectColumn2.getTable().getAlias().equalsIgnoreCase(querySelectColumn.getTable().getAlias())) {
									sameName = true;
								}
							} else if (querySelectColumn2.getTable() != null) {
								if (querySelectColumn2.getTable().getAlias().equalsIgnoreCase(tableIdentifier.getAlias())) {
									sameName = true;
								}
							} else if (querySelectColumn.getTable() != null) {
								if (querySelectColumn.getTable().getAlias().equalsIgnoreCase(tableIdentifier.getAlias())) {
									sameName = true;
								}
							} else {
								sameName = true;
							}
						}

						if (sameName) {
							aliasCount++;
						}
					}
				}

				// Worked example with three unqualified columns aliased x: index 2 sees two
				// matches and becomes x2; index 1 then sees only index 0 (index 2 is now x2) and
				// becomes x1; index 0 sees none and keeps x. Result: x, x1, x2. With a.id AS id,
				// b.id AS id, a.id AS id and FROM a, only the last becomes id1.
				if (aliasCount > 0) {
					columnAlias = columnAlias + aliasCount;
					if (querySelectColumn instanceof ColumnRef2) {
						// A new node is built with the new alias while keeping table, name and
						// parent; for functions, name, arguments and modifier.
						querySelectColumn = new ColumnRef2(querySelectColumn.getTable(), querySelectColumn.getName(), columnAlias, querySelectColumn.getParent());
					} else if (querySelectColumn instanceof FunctionCall2) {
						querySelectColumn = new FunctionCall2(querySelectColumn.getName(), columnAlias, ((FunctionCall2) querySelectColumn).getArguments(), ((FunctionCall2) querySelectColumn).getModifier());
					}

					selectColumns.set(index, querySelectColumn);
				}
			}
		}
	}

	/**
	 * Collects the column-level expressions that a select expression depends on, each passed
	 * through resolveColumn so references to select aliases map back to the selected expressions.
	 * Non-aggregate functions, arithmetic, comparisons, logical expressions and negations are
	 * split into their parts recursively, while an aggregate function is kept whole. Any other
	 * kind of source yields an empty list.
	 */
	public static ExpressionList<QualifiedObject> expandColumns(AbstractValue source, ExpressionList<QualifiedObject> selectColumns, EntityResolver dialect, String dbVendor) throws Exception {
		ExpressionList<QualifiedObject> aggregateColumns = new ExpressionList<QualifiedObject>();
		if (source instanceof FunctionCall2) {
			FunctionCall2 functionWrapper = (FunctionCall2) source;
			// A function counts as an aggregate when either SelectBuilder or FunctionRegistry
			// recognizes its name; aggregates are not split, so their inner columns are not
			// listed.
			if (!SelectBuilder.isAggregateName(functionWrapper.getName()) && !FunctionRegistry.isAggregate(functionWrapper.getName())) {
				for (AbstractValue functionParameter : functionWrapper.getArguments()) {
					if (functionParameter instanceof ColumnRef2) {
						aggregateColumns.add(resolveColumn((QualifiedObject) functionParameter, selectColumns));
					} else if (functionParameter instanceof ReferenceNode) {
						aggregateColumns.add((QualifiedObject) functionParameter);
					} else if (functionParameter instanceof ValueHolder || functionParameter instanceof FunctionCall2) {
						for (QualifiedObject aggregateColumn : expandColumns((QualifiedObject) functionParameter, selectColumns, dialect, dbVendor)) {
							aggregateColumns.add(resolveColumn(aggregateColumn, selectColumns));
						}
					} else if (functionParameter instanceof BinaryExpr) {
						// A bare BinaryExpr argument is wrapped in an unaliased ValueHolder so the
						// ValueHolder branch can split its two sides.
						ValueHolder valueHolder = new ValueHolder(null, (BinaryExpr) functionParameter);
						for (QualifiedObject aggregateColumn : expandColumns(valueHolder, selectColumns, dialect, dbVendor)) {
							aggregateColumns.add(resolveColumn(aggregateColumn, selectColumns));
						}
					} else {
						for (QualifiedObject aggregateColumn : expandColumns(functionParameter, selectColumns, dialect, dbVendor)) {
							aggregateColumns.add(resolveColumn(aggregateColumn, selectColumns));
						}
					}
				}
			} else {
				aggregateColumns.add(functionWrapper);
			}
		} else if (source instanceof ValueHolder) {
			// Only operands that are QualifiedObject are followed; a literal operand adds nothing.
			// Example: price * 2 contributes only price.
			BinaryExpr valueReference = ((ValueHolder) source).getExpression();
			if (valueReference.getLeft() instanceof QualifiedObject) {
				for (QualifiedObject columnReference : expandColumns((QualifiedObject) valueReference.getLeft(), selectColumns,
						dialect, dbVendor)) {
					aggregateColumns.add(columnReference);
				}
			}
			if (valueReference.getRight() instanceof QualifiedObject) {
				for (QualifiedObject columnReference : expandColumns((QualifiedObject) valueReference.getRight(), selectColumns,
						dialect, dbVendor)) {
					aggregateColumns.add(resolveColumn(columnReference, selectColumns));
				}
			}
		} else if (source instanceof ColumnRef2) {
			aggregateColumns.add(resolveColumn((ColumnRef2) source, selectColumns));
		} else if (source instanceof BinaryExpression2) {
			for (QualifiedObject columnReference : expandColumns(((BinaryExpression2) source).getLeft(), selectColumns, dialect,
					dbVendor)) {
				aggregateColumns.add(resolveColumn(columnReference, selectColumns));
			}

			for (QualifiedObject columnReference : expandColumns(((BinaryExpression2) source).getRight(), selectColumns, dialect,
					dbVendor)) {
				aggregateColumns.add(resolveColumn(columnReference, selectColumns));
			}
		} else if (source instanceof LogicalExpression2) {
			for (QualifiedObject columnReference : expandColumns(((LogicalExpression2) source).getLeft(), selectColumns, dialect,
					dbVendor)) {
				aggregateColumns.add(resolveColumn(columnReference, selectColumns));
			}
			for (QualifiedObject columnReference : expandColumns(((LogicalExpression2) source).getRight(), selectColumns, dialect,
					dbVendor)) {
				aggregateColumns.add(resolveColumn(columnReference, selectColumns));
			}
		} else if (source instanceof NegatedExpression) {
			for (QualifiedObject expressionBinding : expandColumns(((NegatedExpression) source).getOperand(), selectColumns, dialect,
					dbVendor)) {
				aggregateColumns.add(resolveColumn(expressionBinding, selectColumns));
			}
		}

		return aggregateColumns;
	}

	/**
	 * Returns a new list with only the ColumnRef2 items of the select list, in their original
	 * order.
	 */
	public static ExpressionList<QualifiedObject> filterColumnRefs(ExpressionList<QualifiedObject> selectColumns) {
		ExpressionList<QualifiedObject> columnReferences = new ExpressionList<QualifiedObject>();
		for (QualifiedObject selectColumn : selectColumns) {
			if (selectColumn instanceof ColumnRef2) {
				columnReferences.add(selectColumn);
			}
		}

		return columnReferences;
	}

	/**
	 * Maps a column reference onto the select list it refers to. An unaliased ColumnRef2 is
	 * matched against columns with EquivalentCriteriaChecker, first match winning: a matching
	 * column gives a new reference with the match's name and the reference's own table if it has
	 * one, else the match's table; an aliased function match gives a copy without its alias; any
	 * other match is returned as the same object; no match returns the input. An aliased
	 * ColumnRef2 just loses its alias. Functions and ValueHolders are rebuilt from resolved parts.
	 */
	public static QualifiedObject resolveColumn(QualifiedObject queryExpression, ExpressionList<QualifiedObject> columns) throws Exception {
		QualifiedObject clone = queryExpression;
		if (queryExpression instanceof FunctionCall2) {
			FunctionCall2 aggregateFunction = (FunctionCall2) queryExpression;
			ExpressionList<AbstractValue> rebuildParameters = new ExpressionList<AbstractValue>();
			boolean dirty = false;

			// Arguments that are columns or nested functions resolve recursively; arguments that
			// are criteria go through replaceCriteriaColumns; anything else is copied as it is.
			for (AbstractValue parameter : aggregateFunction.getArguments()) {
				if (parameter instanceof QualifiedObject) {
					QualifiedObject rebuilt = resolveColumn((QualifiedObject) parameter, columns);
					rebuildParameters.add(rebuilt);
					if (rebuilt != parameter) {
						dirty = true;
					}
				} else if (parameter instanceof Expression) {
					Expression newExpression = replaceCriteriaColumns((Expression) parameter, columns);
					rebuildParameters.add(newExpression);
					if (newExpression != parameter) {
						dirty = true;
					}
				} else {
					rebuildParameters.add(parameter);
				}
			}

			// When no argument changed, the very same function is returned, so callers such as
			// mergeFromTable can decide by identity whether to rebuild an ORDER BY or GROUP BY
			// entry.
			if (!dirty) {
				return aggregateFunction;
			}

			clone = new FunctionCall2(aggregateFunction.getName(), aggregateFunction.getAlias(), rebuildParameters, aggregateFunction.getModifier());
		} else if (queryExpression instanceof ValueHolder) {
			ValueHolder exprNode = (ValueHolder) queryExpression;
			BinaryExpr exprClause = exprNode.getExpression();
			AbstractValue leftExpr = exprClause.getLeft();
			AbstractValue rightExpr = exprClause.getRight();
			if (leftExpr instanceof QualifiedObject) {
				leftExpr = resolveColumn((QualifiedObject) leftExpr, columns);
			}

			if (rightExpr instanceof QualifiedObject) {
				rightExpr = resolveColumn((QualifiedObject) rightExpr, columns);
			}

			// A ValueHolder is always rebuilt, even when neither side changed, so an identity test
			// on it always reports a change.
			clone = new ValueHolder(exprNode.getAlias(), new BinaryExpr(exprClause.getOperator(), leftExpr, rightExpr));
		} else if (queryExpression instanceof WildcardName) {
			// wildcards are kept as they are
		} else if (queryExpression instanceof ColumnRef2) {
			ColumnRef2 columnRef = (ColumnRef2) queryExpression;
			if (!columnRef.hasAlias()) {
				EquivalentCriteriaChecker tester = new EquivalentCriteriaChecker();

				QualifiedObject sourceColumn = null;
				for (QualifiedObject querySelectColumn : columns) {
					if (tester.matches(columnRef, querySelectColumn)) {
						sourceColumn = querySelectColumn;
						break;
					}
				}

				if (sourceColumn instanceof ColumnRef2) {
					if (columnRef.getTable() != null) {
						return new ColumnRef2(columnRef.getTable(), sourceColumn.getName());
					} else {
						return new ColumnRef2(sourceColumn.getTable(), sourceColumn.getName());
					}
				} else if ((sourceColumn instanceof FunctionCall2) && sourceColumn.hasAlias()) {
					return new FunctionCall2(sourceColumn.getName(), ((FunctionCall2) sourceColumn).getArguments(), ((FunctionCall2) sourceColumn).getModifier());
				} else if (sourceColumn != null) {
					return sourceColumn;
				} else {
					return queryExpression;
				}
			} else {
				// An aliased reference is rebuilt without its alias and is not looked up in the
				// select list.
				clone = new ColumnRef2(columnRef.getTable(), columnRef.getName());
			}
		}

		return clone;
	}

	/**
	 * Rewrites WHERE in place with BooleanPredicateRewriter and returns the same statement; a
	 * statement without WHERE is returned untouched.
	 */
	private static AbstractSelectQuery rewriteCriteria(AbstractSelectQuery statement) throws Exception {
		AbstractSelectQuery newStatement = statement;

		Expression criteria = statement.getWhere();
		if (criteria == null)
			return newStatement;

		BooleanPredicateRewriter rewriter = new BooleanPredicateRewriter();
		rewriter.process(criteria);
		newStatement.setWhere((Expression) rewriter.getResult());

		return newStatement;
	}

	/**
	 * Removes DISTINCT from GroupedQuery instances. With aggregates in the select list, the whole
	 * query moves into a derived table and the outer query groups by the selected names: SELECT
	 * DISTINCT dept, COUNT(id) AS n FROM emp e becomes SELECT dept, n FROM (SELECT dept, COUNT(id)
	 * AS n FROM emp e) e GROUP BY dept, n. Without aggregates, DISTINCT is dropped and every
	 * select column is appended to GROUP BY. Derived tables and nested joins along the FROM chain
	 * are then processed recursively.
	 */
	private static AbstractSelectQuery normalizeDistinct(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;

			if (groupedQuery.isDistinct() && containsAggregate(groupedQuery.getSelectColumns())) {
				// aggregates under DISTINCT move into an inner query, the outer query groups their aliases
				ExpressionList<QualifiedObject> selectColumns = new ExpressionList<QualifiedObject>();
				ExpressionList<QualifiedObject> groupingColumns = new ExpressionList<QualifiedObject>();
				for (QualifiedObject querySelectColumn : groupedQuery.getSelectColumnList()) {
					// A function is referenced in the outer query by its alias only, since the
					// inner query computes it; the inner query keeps the full select list.
					if (querySelectColumn instanceof FunctionCall2) {
						groupingColumns.add(querySelectColumn);
						selectColumns.add(new ColumnRef2(querySelectColumn.getAlias()));
					} else {
						groupingColumns.add(querySelectColumn);
						selectColumns.add(querySelectColumn);
					}
				}

				ExpressionList<AbstractValue> innerColumns = new ExpressionList<AbstractValue>();
				for (QualifiedObject querySelectColumn : selectColumns) {
					innerColumns.add(querySelectColumn);
				}

				// The inner query takes over WHERE, HAVING, GROUP BY, ORDER BY, LIMIT, OFFSET,
				// hints and the FROM table, with DISTINCT set to false so this rule does not apply
				// to it again.
				AbstractSelectQuery groupedQuery2 = new GroupedQuery(groupingColumns, groupedQuery.getHaving(), groupedQuery.getWhere(),
						groupedQuery.getOrderBy(), groupedQuery.getGroupBy(), groupedQuery.isWithRollup(), groupedQuery.getFromTable(),
						groupedQuery.getHints(), groupedQuery.isForUpdate(), groupedQuery.getLimit(), groupedQuery.getOffset(), false,
						groupedQuery.getDialect());

				// The derived table reuses the original FROM alias, so qualified references in the
				// outer select list still name a table that exists.
				SqlIdentifier fromDual = new SqlIdentifier(groupedQuery2, groupedQuery.getFromTable().getAlias());
				groupedQuery.setSelectColumns(selectColumns);
				groupedQuery.setGroupBy(innerColumns, groupedQuery.isWithRollup());
				groupedQuery.setFromTable(fromDual);
				groupedQuery.setDistinct(false);
				return groupedQuery;
			}

			if (groupedQuery.isDistinct()) {
				// The existing GROUP BY list is extended in place: SELECT DISTINCT a, b AS c FROM
				// t ends with GROUP BY a, c appended to whatever grouping was there.
				ExpressionList<AbstractValue> groupingColumns2 = groupedQuery.getGroupBy();
				for (QualifiedObject querySelectColumn : groupedQuery.getSelectColumnList()) {
					if (querySelectColumn.hasAlias())
						groupingColumns2.add(new ColumnRef2(querySelectColumn.getAlias()));
					else
						groupingColumns2.add(querySelectColumn);
				}

				groupedQuery.setDistinct(false);
				groupedQuery.setGroupBy(groupingColumns2, groupedQuery.isWithRollup());
			}

			// The walk leaves only by the return below, when a table has no further join. For a
			// nested join, a throwaway SELECT * over the nested table lets the recursion reach
			// derived tables inside it; that query is discarded, but changes it makes to those
			// derived tables' queries happen in place.
			SqlIdentifier tableRef = groupedQuery.getFromTable();
			do {
				if (tableRef.isSubQuery()) {
					normalizeDistinct(tableRef.getSubQuery());
				} else if (tableRef.isNestedJoin()) {
					SqlIdentifier innerTable = tableRef.getNestedTable();
					AbstractSelectQuery groupedQuery2 = new GroupedQuery(null);
					groupedQuery2.setFromTable(innerTable);

					ExpressionList<QualifiedObject> wildcardColumns = new ExpressionList<QualifiedObject>();
					wildcardColumns.add(new WildcardName());
					groupedQuery2.setSelectColumns(wildcardColumns);
					normalizeDistinct(groupedQuery2);
				}

				if (!tableRef.hasJoin())
					return groupedQuery;

				tableRef = tableRef.getJoin().getTable();
			} while (true);
		}

		return statement;
	}

	/**
	 * Replaces each COUNT whose first argument is a function named DISTINCT by a COUNT_DISTINCT
	 * function that keeps the COUNT's alias and takes the DISTINCT's arguments: COUNT(DISTINCT(x))
	 * AS n becomes COUNT_DISTINCT(x) AS n. Names are compared with StringUtil.isSameName. The
	 * select list is scanned only when it holds an aggregate, and the FROM chain is then walked
	 * exactly as in normalizeDistinct.
	 */
	private static AbstractSelectQuery normalizeCountDistinct(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			if (containsAggregate(groupedQuery.getSelectColumns())) {
				for (int index = 0; index < groupedQuery.getSelectColumns().size(); index++) {
					QualifiedObject querySelectColumn = (QualifiedObject) groupedQuery.getSelectColumns().get(index);
					if (querySelectColumn instanceof FunctionCall2
							&& StringUtil.isSameName("COUNT", querySelectColumn.getName())) {
						FunctionCall2 aggregateFunction = (FunctionCall2) querySelectColumn;
						AbstractValue countInnerValue = aggregateFunction.getArguments().get(0);
						if (countInnerValue instanceof FunctionCall2) {
							FunctionCall2 countDistinctFunction = (FunctionCall2) countInnerValue;
							if (StringUtil.isSameName("DISTINCT", countDistinctFunction.getName())) {
								FunctionCall2 newAggregateFunction = new FunctionCall2("COUNT_DISTINCT",
										aggregateFunction.getAlias(), countDistinctFunction.getArguments());
								// The replacement is written into the select list in place; the
								// DISTINCT function itself is not kept.
								groupedQuery.getSelectColumns().set(index, newAggregateFunction);
							}
						}
					}
				}
			}

			SqlIdentifier tableRef = groupedQuery.getFromTable();
			do {
				if (tableRef.isSubQuery()) {
					normalizeCountDistinct(tableRef.getSubQuery());
				} else if (tableRef.isNestedJoin()) {
					SqlIdentifier innerTable = tableRef.getNestedTable();
					AbstractSelectQuery groupedQuery2 = new GroupedQuery(null);
					groupedQuery2.setFromTable(innerTable);

					ExpressionList<QualifiedObject> wildcardColumns = new ExpressionList<QualifiedObject>();
					wildcardColumns.add(new WildcardName());
					groupedQuery2.setSelectColumns(wildcardColumns);
					normalizeCountDistinct(groupedQuery2);
				}

				if (!tableRef.hasJoin())
					return groupedQuery;

				tableRef = tableRef.getJoin().getTable();
			} while (true);
		}

		return statement;
	}

	/**
	 * Renames duplicate aliases in the select list in place, using the FROM table to decide which
	 * unqualified columns share a table with qualified ones.
	 */
	private static AbstractSelectQuery fixUniqueAliases(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			ExpressionList<QualifiedObject> selectColumns = groupedQuery.getSelectColumns();
			groupedQuery.getHaving();
			groupedQuery.getWhere();
			groupedQuery.getOrderBy();
			groupedQuery.getGroupBy();
			groupedQuery.getTables();
			groupedQuery.getHints();
			groupedQuery.isForUpdate();
			groupedQuery.getLimit();
			groupedQuery.getOffset();
			resolveDuplicateAliases(selectColumns, groupedQuery.getFromTable());
			groupedQuery.setSelectColumns(selectColumns);
			return groupedQuery;
		}

		return statement;
	}

	/**
	 * Gives an unaliased function call its own name as alias when no other function in the select
	 * list has the same name. The count includes the function itself and aliased functions: SELECT
	 * MAX(a), MAX(b), MIN(c) gives MIN(c) AS MIN while both MAX calls stay unaliased. Changes are
	 * made in the select list in place.
	 */
	private static AbstractSelectQuery aliasFormulas(AbstractSelectQuery statement) throws Exception {
		ExpressionList<QualifiedObject> selectColumns = statement.getSelectColumns();
		ArrayList<FunctionCall2> aggregateFunctions = new ArrayList<FunctionCall2>();
		for (int index = 0; index < selectColumns.size(); index++) {
			QualifiedObject querySelectColumn = selectColumns.get(index);
			if (querySelectColumn instanceof FunctionCall2) {
				aggregateFunctions.add((FunctionCall2) querySelectColumn);
			}
		}

		for (int index = 0; index < selectColumns.size(); index++) {
			QualifiedObject querySelectColumn = selectColumns.get(index);
			if (querySelectColumn instanceof FunctionCall2) {
				FunctionCall2 aggregateFunction = (FunctionCall2) querySelectColumn;
				if (!aggregateFunction.hasAlias()) {
					int aliasCount = 0;
					for (int innerIndex = 0; innerIndex < aggregateFunctions.size(); innerIndex++) {
						if (StringUtil.isSameName(aggregateFunctions.get(innerIndex).getName(), aggregateFunction.getName())) {
							aliasCount++;
						}
					}

					// a function used only once gets its own name as alias
					if (1 == aliasCount) {
						selectColumns.set(index, new FunctionCall2(aggregateFunction.getName(), aggregateFunction.getName(),
								aggregateFunction.getArguments(), aggregateFunction.getModifier()));
					}
				}
			}
		}

		return statement;
	}

	/**
	 * Wraps the query in a SqlStatement so LogicalOperator can rewrite it, then returns the select
	 * of that statement, which may be another object than the one passed in.
	 */
	private static AbstractSelectQuery applyOperations(AbstractSelectQuery statement) throws Exception {
		LogicalOperator rowConverter = new LogicalOperator();
		SqlStatement command = new SqlStatement(statement);
		rowConverter.rewrite(command);
		return command.getSelect();
	}

	/**
	 * Returns a copy of tableRef whose join chain ends with newTable joined by the given type and
	 * criteria. It recurses down the chain and copies each table on the way, so the input chain is
	 * not changed. Example: appending C to A JOIN B gives new A JOIN new B JOIN C. Existing joins
	 * keep type, criteria, using columns and hint; newTable is linked as it is, so any join it
	 * carries stays attached after it.
	 */
	private static SqlIdentifier appendJoin(SqlIdentifier tableRef, SqlIdentifier newTable, JoinType joinType, Expression joinCriteria) throws Exception {
		SqlIdentifier tableRefClone;
		if (tableRef.getJoin() != null) {
			Constraint tableJoin = tableRef.getJoin();
			SqlIdentifier rightTable = appendJoin(tableJoin.getTable(), newTable, joinType, joinCriteria);

			Constraint newJoin = new Constraint(tableJoin.getJoinType(), rightTable, tableJoin.getCriteria(), tableJoin.getUsingColumns(), tableJoin.getJoinHint());
			tableRefClone = new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(), tableRef.getAlias(), newJoin,
					tableRef.getNestedTable(), tableRef.getSubQuery(), tableRef.getTableExpression());
		} else {
			Constraint tableJoin = new Constraint(joinType, newTable, joinCriteria);
			tableRefClone = new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(), tableRef.getAlias(), tableJoin,
					tableRef.getNestedTable(), tableRef.getSubQuery(), tableRef.getTableExpression());
		}

		return tableRefClone;
	}

	/**
	 * Pulls out one join condition per adjacent pair of tables, so n tables give n-1 entries, each
	 * null when no condition was found for that pair. Each extraction removes its condition from
	 * joinCriteria[0], so later pairs only search what is left. The table list must not be empty.
	 */
	private static BinaryExpression2[] extractJoinConditions(Expression[] joinCriteria, ExpressionList<SqlIdentifier> joinedTables) {
		BinaryExpression2[] joinConditions = new BinaryExpression2[joinedTables.size() - 1];
		for (int index = 0; index + 1 < joinedTables.size(); index++) {
			joinConditions[index] = extractJoinCondition(joinCriteria, joinedTables.get(index),
					joinedTables.get(index + 1));
		}

		return joinConditions;
	}

	/**
	 * Searches through AND nodes only, trying the left side before the right, for a comparison
	 * that joins t1 and t2; when found it is returned and removed from expressionList[0], which
	 * then holds the rest or null. Example: for a.id = b.id AND b.x > 5 and tables a and b, the
	 * result is a.id = b.id and the slot keeps b.x > 5. OR nodes and other kinds give null and
	 * leave the slot unchanged.
	 */
	private static BinaryExpression2 extractJoinCondition(Expression[] expressionList, SqlIdentifier t1, SqlIdentifier t2) {
		BinaryExpression2 joinCriteria = null;
		boolean canMove = false;

		Expression criteria = expressionList[0];
		if (criteria instanceof LogicalExpression2) {
			LogicalExpression2 logicalOp = (LogicalExpression2) criteria;
			if (logicalOp.getOperator() == LogicalOp.And) {
				AbstractValue leftFilter = logicalOp.getLeft();
				AbstractValue rightFilter = logicalOp.getRight();

				if (leftFilter instanceof Expression)
					canMove = QueryUtils.pairMatchesCondition((Expression) leftFilter, t1, t2);

				// The array slot serves as an in-out value: it is narrowed to the matching side,
				// the recursive call may shrink or null it, and the result is rejoined with the
				// other side, or the other side alone replaces it.
				if (canMove) {
					expressionList[0] = (Expression) leftFilter;
					BinaryExpression2 condition = extractJoinCondition(expressionList, t1, t2);
					if (expressionList[0] != null) {
						expressionList[0] = new LogicalExpression2(expressionList[0], LogicalOp.And, rightFilter);
					} else {
						expressionList[0] = (Expression) rightFilter;
					}
					return condition;
				}

				if (rightFilter instanceof Expression)
					canMove = QueryUtils.pairMatchesCondition((Expression) rightFilter, t1, t2);

				if (canMove) {
					expressionList[0] = (Expression) rightFilter;
					BinaryExpression2 condition = extractJoinCondition(expressionList, t1, t2);
					if (expressionList[0] != null) {
						expressionList[0] = new LogicalExpression2(leftFilter, LogicalOp.And, expressionList[0]);
					} else {
						expressionList[0] = (Expression) leftFilter;
					}
					return condition;
				}

				// Neither side held a join condition, so the slot gets back the full AND
				// expression.
				expressionList[0] = criteria;
			}
		} else if (criteria instanceof BinaryExpression2 && QueryUtils.matchesJoinColumns((BinaryExpression2) criteria, t1, t2)) {
			joinCriteria = (BinaryExpression2) criteria;
			// A bare matching comparison is taken whole, leaving nothing in the slot.
			expressionList[0] = null;
		}

		return joinCriteria;
	}

	/**
	 * Works only when every join is INNER and QueryUtils.isSupportedJoin accepts the first join of
	 * the FROM chain; otherwise the statement is returned unchanged. moveCriteriaToJoins moves
	 * non-simple comparisons out of ON criteria into WHERE. Afterwards unqualified columns in
	 * select, ORDER BY, GROUP BY, HAVING and WHERE are qualified with the FROM table's alias.
	 */
	private static AbstractSelectQuery normalizeCriteriaInJoin(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			ExpressionList<QualifiedObject> selectColumns = groupedQuery.getSelectColumns();
			Expression criteria = groupedQuery.getHaving();
			Expression criteria2 = groupedQuery.getWhere();
			ExpressionList<ColumnRef> orderBy = groupedQuery.getOrderBy();
			ExpressionList<AbstractValue> groupByList = groupedQuery.getGroupBy();
			SqlIdentifier tableRef = groupedQuery.getFromTable();
			groupedQuery.getHints();
			groupedQuery.isForUpdate();
			groupedQuery.getLimit();
			groupedQuery.getOffset();
			ExpressionList<Constraint> tableJoins = groupedQuery.getJoins();

			// only chains of inner joins are handled
			boolean allInner = true;
			if (tableJoins != null) {
				for (Constraint tableJoin : tableJoins) {
					if (JoinType.INNER != tableJoin.getJoinType()) {
						allInner = false;
						break;
					}
				}
			}

			if (!allInner) {
				return statement;
			}

			if (!QueryUtils.isSupportedJoin(tableRef.getJoin())) {
				return statement;
			}

			// One-element arrays let moveCriteriaToJoins hand back both a new table chain and a
			// new WHERE.
			SqlIdentifier[] fromTables = { tableRef };
			Expression[] withFilters = { criteria2 };
			moveCriteriaToJoins(fromTables, withFilters);

			// The list holds a single table, so findTableForColumn assigns every unqualified
			// column to it regardless of which joined table really owns the column.
			SqlIdentifier aliasTable = new SqlIdentifier(tableRef.getAlias());
			ExpressionList<SqlIdentifier> aliasTables = new ExpressionList<SqlIdentifier>();
			aliasTables.add(aliasTable);
			qualifySelectColumns(aliasTables, selectColumns);
			ExpressionList<ColumnRef> newOrderBy = resolveOrderByRefs(orderBy, aliasTables);
			ExpressionList<AbstractValue> newGroupBy = resolveGroupByRefs(groupByList, aliasTables);
			Expression newHaving = qualifyCriteria(aliasTables, criteria);
			Expression newWhere = qualifyCriteria(aliasTables, withFilters[0]);

			groupedQuery.setSelectColumns(selectColumns);
			groupedQuery.setHaving(newHaving);
			groupedQuery.setWhere(newWhere);
			groupedQuery.setOrderBy(newOrderBy);
			groupedQuery.setGroupBy(newGroupBy, groupedQuery.isWithRollup());
			groupedQuery.setFromTable(fromTables[0]);
			return groupedQuery;
		}

		return statement;
	}

	/**
	 * For each FROM entry that holds a RIGHT join anywhere, the chain is first made left-deep by
	 * flattenNestedJoin and then rewritten by convertRightJoin; the table list is stored back only
	 * when an entry changed.
	 */
	private static AbstractSelectQuery normalizeRightJoin(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			groupedQuery.getSelectColumns();
			groupedQuery.getHaving();
			groupedQuery.getWhere();
			groupedQuery.getOrderBy();
			groupedQuery.getGroupBy();
			groupedQuery.getHints();
			groupedQuery.isForUpdate();
			groupedQuery.getLimit();
			groupedQuery.getOffset();

			ExpressionList<SqlIdentifier> tables = groupedQuery.getTables();
			boolean statementChanged = false;
			for (int index = 0; index < tables.size(); index++) {
				SqlIdentifier tableRef = tables.get(index);
				if (hasRightJoin(tableRef)) {
					statementChanged = true;
					tables.set(index, convertRightJoin(flattenNestedJoin(tableRef)));
				}
			}

			if (statementChanged) {
				groupedQuery.setTables(tables);
				return groupedQuery;
			}

			return statement;
		}

		return statement;
	}

	/**
	 * Flattens nested joins in each FROM entry. An entry that is itself a nested join is pushed
	 * down first; then any entry that QueryUtils reports as a join tree is flattened when it holds
	 * only inner joins, and otherwise the rule fails as unsupported. Entries already replaced in
	 * the list stay replaced when that failure is thrown.
	 */
	private static AbstractSelectQuery normalizeNestedJoins(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			groupedQuery.getSelectColumns();
			groupedQuery.getHaving();
			groupedQuery.getWhere();
			groupedQuery.getOrderBy();
			groupedQuery.getGroupBy();
			groupedQuery.getHints();
			groupedQuery.isForUpdate();
			groupedQuery.getLimit();
			groupedQuery.getOffset();

			ExpressionList<SqlIdentifier> tables = groupedQuery.getTables();
			boolean changed = false;
			for (int index = 0; index < tables.size(); index++) {
				SqlIdentifier tableRef = tables.get(index);
				if (tableRef.isNestedJoin()) {
					SqlIdentifier pushedDown = pushDownJoin(tableRef);
					tables.set(index, pushedDown);
					changed = true;
					tableRef = pushedDown;
				}

				if (QueryUtils.isJoinTree(tableRef)) {
					if (QueryUtils.isInnerOnly(tableRef)) {
						tables.set(index, pushDownJoin(tableRef));
						changed = true;
					} else {
						throwUnsupported(nestedJoinStep, statement);
					}
				}
			}

			if (changed) {
				groupedQuery.setTables(tables);
				return groupedQuery;
			}

			return statement;
		}

		return statement;
	}

	/**
	 * Rebuilds a join chain as left-deep: the first table starts the result, and each joined
	 * table, cut loose from its own join, is appended in turn. Whenever the result already holds a
	 * join, it is wrapped as a nested join first so the next join applies to everything before it.
	 * Example: A JOIN B JOIN C becomes (A JOIN B) JOIN C. A null table or one without joins is
	 * returned as it is.
	 */
	private static SqlIdentifier flattenNestedJoin(SqlIdentifier tableRef) throws Exception {
		if (tableRef == null || tableRef.getJoin() == null)
			return tableRef;

		SqlIdentifier newTableRef;
		// A nested-join start is unwrapped, a derived table is copied with its alias, and a plain
		// table is copied without its join.
		if (tableRef.isNestedJoin()) {
			newTableRef = tableRef.getNestedTable();
		} else if (tableRef.isSubQuery()) {
			newTableRef = new SqlIdentifier(tableRef.getSubQuery(), tableRef.getAlias());
		} else {
			newTableRef = new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(), tableRef.getAlias());
		}

		Constraint tableJoin = tableRef.getJoin();
		do {
			SqlIdentifier joinedTable = tableJoin.getTable();
			SqlIdentifier detachedTable = new SqlIdentifier(joinedTable.getDatabase(), joinedTable.getSchema(), joinedTable.getName(),
					joinedTable.getAlias(), null, joinedTable.getNestedTable(), joinedTable.getSubQuery(), joinedTable.getTableExpression());
			if (newTableRef.hasJoin()) {
				newTableRef = new SqlIdentifier(null, newTableRef);
			}

			newTableRef = appendJoin(newTableRef, detachedTable, tableJoin.getJoinType(), tableJoin.getCriteria());

			// The next join is read from the original joined table, not from its detached copy.
			tableJoin = joinedTable.getJoin();
		} while (tableJoin != null);

		return newTableRef;
	}

	/**
	 * Removes nesting from a join chain. The start is the pushed-down nested table, or a copy
	 * without join and nesting. When the whole chain is inner only, every join below is collected
	 * by MetadataBinder.collectJoins and each joined table, unwrapped from all nesting layers and
	 * stripped of its join, is appended with its type and criteria, giving one flat chain.
	 * Otherwise only the first join is appended, with its table as it stands.
	 */
	private static SqlIdentifier pushDownJoin(SqlIdentifier tableRef) throws Exception {
		SqlIdentifier tableRef3;
		if (tableRef.isNestedJoin()) {
			tableRef3 = pushDownJoin(tableRef.getNestedTable());
		} else {
			tableRef3 = new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(), tableRef.getAlias(), null, null,
					tableRef.getSubQuery(), tableRef.getTableExpression());
		}

		if (QueryUtils.isInnerOnly(tableRef)) {
			ExpressionList<Constraint> tableJoins = new ExpressionList<Constraint>();
			if (tableRef.hasJoin()) {
				tableJoins.add(tableRef.getJoin());
				MetadataBinder.collectJoins(tableJoins, tableRef.getJoin().getTable());
			}

			for (int index = 0; index < tableJoins.size(); index++) {
				Constraint tableJoin = tableJoins.get(index);
				SqlIdentifier t2;
				// The empty loop body is intended: it descends through nested layers until it
				// reaches a table that is not a nested join.
				for (t2 = tableJoin.getTable(); t2.isNestedJoin(); t2 = t2.getNestedTable()) {
				}

				tableRef3 = appendJoin(tableRef3, new SqlIdentifier(t2.getDatabase(), t2.getSchema(), t2.getName(), t2.getAlias(), null, null,
						t2.getSubQuery(), t2.getTableExpression()), tableJoin.getJoinType(), tableJoin.getCriteria());
			}
		} else {
			Constraint tableJoin = tableRef.getJoin();
			tableRef3 = appendJoin(tableRef3, tableJoin.getTable(), tableJoin.getJoinType(), tableJoin.getCriteria());
		}

		return tableRef3;
	}

	/**
	 * Turns A RIGHT JOIN B into B LEFT JOIN A, keeping the criteria, using columns and hint. Only
	 * the first join of tableRef is examined; a nested table, and a nested right-hand table, are
	 * converted recursively first. Example after flattening: (A JOIN B) RIGHT JOIN C becomes C
	 * LEFT JOIN (A JOIN B), with the left side kept as a nested join.
	 */
	private static SqlIdentifier convertRightJoin(SqlIdentifier tableRef) throws Exception {
		if (tableRef == null || !tableRef.hasJoin() && !tableRef.isNestedJoin())
			return tableRef;

		SqlIdentifier tableRef2 = tableRef;
		if (tableRef2.isNestedJoin()) {
			SqlIdentifier t1 = tableRef2.getNestedTable();
			SqlIdentifier t2 = convertRightJoin(t1);
			// The outer identifier is rebuilt only when the recursion returned a different object,
			// which it does only when something inside changed.
			if (t1 != t2) {
				tableRef2 = new SqlIdentifier(tableRef2.getDatabase(), tableRef2.getSchema(), tableRef2.getName(), tableRef2.getAlias(),
						tableRef2.getJoin(), t2, tableRef2.getSubQuery(), tableRef2.getTableExpression());
			}
		}

		if (tableRef2.getJoin() != null) {
			Constraint tableJoin = tableRef2.getJoin();
			if (JoinType.RIGHT == tableJoin.getJoinType()) {
				// A RIGHT JOIN B becomes B LEFT JOIN A
				SqlIdentifier t1 = tableJoin.getTable();
				if (t1.isNestedJoin())
					t1 = convertRightJoin(t1);

				SqlIdentifier t2;
				if (tableRef2.isNestedJoin()) {
					// A nested left side stays wrapped as a nested join, so after the swap the
					// LEFT join applies to the whole group.
					t2 = new SqlIdentifier(null, tableRef2.getNestedTable());
				} else if (tableRef2.isSubQuery()) {
					t2 = new SqlIdentifier(tableRef2.getSubQuery(), tableRef2.getName(), tableRef2.getAlias());
				} else if (tableRef2.isTableExpression()) {
					t2 = new SqlIdentifier(tableRef2.getTableExpression());
				} else {
					t2 = new SqlIdentifier(tableRef2.getDatabase(), tableRef2.getSchema(), tableRef2.getName(), tableRef2.getAlias(), null,
							tableRef2.getNestedTable(), tableRef2.getSubQuery(), tableRef2.getTableExpression());
				}

				Constraint leftJoin = new Constraint(JoinType.LEFT, t2, tableJoin.getCriteria(), tableJoin.getUsingColumns(), tableJoin.getJoinHint());
				tableRef2 = new SqlIdentifier(t1.getDatabase(), t1.getSchema(), t1.getName(), t1.getAlias(), leftJoin, t1.getNestedTable(),
						t1.getSubQuery(), t1.getTableExpression());
			}
		}

		return tableRef2;
	}

	/**
	 * True when any join reachable through nested tables or join links is a RIGHT join; the search
	 * checks the nested table before the table's own join and stops at the first hit.
	 */
	private static boolean hasRightJoin(SqlIdentifier tableRef) {
		boolean containsRightJoin = false;
		if (tableRef != null && tableRef.hasJoin()) {
			if (tableRef.isNestedJoin()) {
				containsRightJoin = hasRightJoin(tableRef.getNestedTable());
			}

			if (!containsRightJoin && tableRef.hasJoin()) {
				Constraint tableJoin = tableRef.getJoin();
				if (JoinType.RIGHT == tableJoin.getJoinType()) {
					containsRightJoin = true;
				} else {
					containsRightJoin = hasRightJoin(tableJoin.getTable());
				}
			}
		}

		return containsRightJoin;
	}

	/**
	 * Returns a copy of the join with its criteria qualified against the given tables; a join
	 * without criteria comes back as the same object.
	 */
	private static Constraint resolveJoinCriteria(Constraint tableJoin, ExpressionList<SqlIdentifier> tables) throws Exception {
		Constraint tableJoinClone = tableJoin;

		if (tableJoin.getCriteria() != null) {
			Expression criteria = qualifyCriteria(tables, tableJoin.getCriteria());
			tableJoinClone = new Constraint(tableJoin.getJoinType(), tableJoin.getTable(), criteria, tableJoin.getUsingColumns(), tableJoin.getJoinHint());
		}

		return tableJoinClone;
	}

	/**
	 * Returns a new ORDER BY list. Unqualified column expressions are qualified with qualifyColumn
	 * and rewrapped with the same direction, nulls position and collation; qualified columns and
	 * other expressions are reused as they are.
	 */
	private static ExpressionList<ColumnRef> resolveOrderByRefs(ExpressionList<ColumnRef> sortColumns,
			ExpressionList<SqlIdentifier> tables) throws Exception {
		ExpressionList<ColumnRef> innerSortColumns = new ExpressionList<ColumnRef>();
		for (ColumnRef querySortColumn : sortColumns) {
			if (querySortColumn.getExpression() instanceof QualifiedObject) {
				QualifiedObject queryExpression = (QualifiedObject) querySortColumn.getExpression();
				if (null == queryExpression.getTable()) {
					QualifiedObject qualified = qualifyColumn(tables, queryExpression);
					innerSortColumns.add(new ColumnRef(qualified, querySortColumn.getDirection(),
							querySortColumn.getNullsPosition(), querySortColumn.getCollation()));
				} else {
					innerSortColumns.add(querySortColumn);
				}
			} else {
				innerSortColumns.add(querySortColumn);
			}
		}

		return innerSortColumns;
	}

	/**
	 * Same as for ORDER BY: returns a new GROUP BY list where only unqualified QualifiedObject
	 * items are qualified against the tables.
	 */
	private static ExpressionList<AbstractValue> resolveGroupByRefs(ExpressionList<AbstractValue> criteriaValues,
			ExpressionList<SqlIdentifier> tables) throws Exception {
		ExpressionList<AbstractValue> criteriaValues2 = new ExpressionList<AbstractValue>();
		for (AbstractValue criteriaValue : criteriaValues) {
			if (criteriaValue instanceof QualifiedObject) {
				QualifiedObject columnValue = (QualifiedObject) criteriaValue;
				if (null == columnValue.getTable()) {
					criteriaValues2.add(qualifyColumn(tables, columnValue));
				} else {
					criteriaValues2.add(criteriaValue);
				}
			} else {
				criteriaValues2.add(criteriaValue);
			}
		}

		return criteriaValues2;
	}

	/**
	 * Walks the FROM chain and, for each join whose criteria are not simple, lets splitCriteria
	 * move the non-simple comparisons into withFilters[0]. Every table on the chain is copied with
	 * its possibly new join, and the copies are relinked afterwards. The original WHERE is finally
	 * put back in front of the moved parts with AND.
	 */
	private static void moveCriteriaToJoins(SqlIdentifier[] fromTables, Expression[] withFilters) throws Exception {
		SqlIdentifier mainTableRef = fromTables[0];
		SqlIdentifier newMainTableRef = fromTables[0];
		Expression combinedCriteria = withFilters[0];
		// Cleared so the slot only gathers what splitCriteria moves; the original WHERE is
		// combined back in at the end.
		withFilters[0] = null;

		SqlIdentifier tableRef = mainTableRef;
		Vector<SqlIdentifier> updatedTables = new Vector<SqlIdentifier>();
		for (Constraint tableJoin = tableRef.getJoin(); tableJoin != null; tableJoin = tableRef.getJoin()) {
			Expression joinCriteria = tableJoin.getCriteria();
			if (!QueryUtils.isSimpleCondition(joinCriteria)) {
				Expression[] joinCriteria2 = { joinCriteria };
				splitCriteria(joinCriteria2, withFilters);
				tableJoin = new Constraint(tableJoin.getJoinType(), tableJoin.getTable(), joinCriteria2[0], tableJoin.getUsingColumns(),
						tableJoin.getJoinHint());
			}

			updatedTables.add(new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(), tableRef.getAlias(),
					tableJoin, tableRef.getNestedTable(), tableRef.getSubQuery(), tableRef.getTableExpression()));
			tableRef = tableJoin.getTable();
		}

		// Relinking runs from the last copy towards the first. Example for A -j1-> B -j2-> C: the
		// copies are A' and B'; A' is rebuilt to join B', and B' still joins the original C, which
		// had no join to copy.
		if (updatedTables.size() > 0) {
			// relink the updated tables from the innermost join outwards
			newMainTableRef = updatedTables.get(updatedTables.size() - 1);
			for (int index = updatedTables.size() - 1; index >= 1; index--) {
				SqlIdentifier outerTable = updatedTables.get(index - 1);
				Constraint joinClause = outerTable.getJoin();
				newMainTableRef = new SqlIdentifier(outerTable.getDatabase(), outerTable.getSchema(), outerTable.getName(),
						outerTable.getAlias(), new Constraint(joinClause.getJoinType(), newMainTableRef, joinClause.getCriteria(),
								joinClause.getUsingColumns(), joinClause.getJoinHint()),
						outerTable.getNestedTable(), outerTable.getSubQuery(), outerTable.getTableExpression());
			}
		}

		fromTables[0] = newMainTableRef;

		// Result: original WHERE AND moved parts, either one alone, or null when both are null.
		if (combinedCriteria != null) {
			if (withFilters[0] != null) {
				withFilters[0] = new LogicalExpression2(combinedCriteria, LogicalOp.And, withFilters[0]);
			} else {
				withFilters[0] = combinedCriteria;
			}
		}
	}

	/**
	 * Splits a join criterion: each non-simple comparison is removed and appended with AND to
	 * withFilters[0], while simple ones stay. An AND or OR node is split on each side recursively
	 * and rebuilt from what remains, with the same operator, or reduced to the remaining side, or
	 * null when nothing remains. Other kinds of criteria stay where they are.
	 */
	private static void splitCriteria(Expression[] joinCriteria, Expression[] withFilters) throws Exception {
		Expression joinCriteria2 = joinCriteria[0];
		Expression joinCriteria3 = joinCriteria[0];
		Expression withFilter = withFilters[0];
		Expression withFilter2 = withFilters[0];

		if (joinCriteria2 instanceof LogicalExpression2) {
			LogicalExpression2 criteria = (LogicalExpression2) joinCriteria[0];

			Expression leftFilter = (Expression) criteria.getLeft();
			Expression[] leftFilter2 = { leftFilter };

			boolean splitLeft = false;
			boolean splitRight = false;

			if (!QueryUtils.isSimpleCondition(leftFilter)) {
				splitCriteria(leftFilter2, withFilters);
				splitLeft = true;
			}

			Expression rightFilter = (Expression) criteria.getRight();
			Expression[] rightFilter2 = { rightFilter };

			if (!QueryUtils.isSimpleCondition(rightFilter)) {
				splitCriteria(rightFilter2, withFilters);
				splitRight = true;
			}

			// withFilters[0] has been extended by the recursive calls, so it is read again here;
			// when neither side was split, the criterion and the filter stay as they were.
			if (splitLeft || splitRight) {
				if (leftFilter2[0] != null && rightFilter2[0] != null) {
					joinCriteria3 = new LogicalExpression2(leftFilter2[0], criteria.getOperator(), rightFilter2[0]);
					withFilter2 = withFilters[0];
				} else if (leftFilter2[0] != null) {
					joinCriteria3 = leftFilter2[0];
					withFilter2 = withFilters[0];
				} else if (rightFilter2[0] != null) {
					joinCriteria3 = rightFilter2[0];
					withFilter2 = withFilters[0];
				} else {
					joinCriteria3 = null;
					withFilter2 = withFilters[0];
				}
			}
		} else if (joinCriteria2 instanceof BinaryExpression2) {
			BinaryExpression2 criteria = (BinaryExpression2) joinCriteria2;
			// Reaching this test from moveCriteriaToJoins means the comparison is a whole
			// non-simple ON criterion; it leaves the join entirely and goes to WHERE.
			if (!QueryUtils.isSimpleCondition(criteria)) {
				joinCriteria3 = null;
				if (withFilter2 != null) {
					withFilter2 = new LogicalExpression2(withFilter, LogicalOp.And, criteria);
				} else {
					withFilter2 = criteria;
				}
			}
		}

		joinCriteria[0] = joinCriteria3;
		withFilters[0] = withFilter2;
	}

	/**
	 * Turns a FROM list with several entries into one join chain of the given type. Derived tables
	 * in the list are converted first. For INNER, the WHERE must relate every adjacent pair per
	 * QueryUtils.satisfiesAllPairs, and those per-pair conditions move into the ON criteria;
	 * otherwise the rule fails as unsupported. Example: FROM a, b, c WHERE a.id = b.id AND b.id =
	 * c.id gives a JOIN b ON a.id = b.id JOIN c ON b.id = c.id and no WHERE.
	 */
	private static AbstractSelectQuery applyJoinType(AbstractSelectQuery statement, JoinType joinType) throws Exception {
		if (QueryUtils.hasMultipleSources(statement)) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			groupedQuery.getSelectColumns();
			groupedQuery.getHaving();
			Expression criteria = groupedQuery.getWhere();
			groupedQuery.getOrderBy();
			groupedQuery.getGroupBy();
			ExpressionList<SqlIdentifier> tables = groupedQuery.getTables();
			groupedQuery.getHints();
			groupedQuery.isForUpdate();
			groupedQuery.getLimit();
			groupedQuery.getOffset();

			ExpressionList<SqlIdentifier> tableReferences = groupedQuery.getTables();
			for (int index = 0; index < tableReferences.size(); index++) {
				SqlIdentifier tableRef = tableReferences.get(index);
				// Each derived table in the list is rebuilt around its converted query, keeping
				// its name, alias and join.
				if (tableRef.isSubQuery()) {
					AbstractSelectQuery tableRefSubQuery = applyJoinType(tableRef.getSubQuery(), joinType);
					tableReferences.set(index, new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(),
							tableRef.getAlias(), tableRef.getJoin(), null, tableRefSubQuery, tableRef.getTableExpression()));
				}
			}

			boolean canHoistCriteria = false;
			if (joinType == JoinType.INNER) {
				canHoistCriteria = QueryUtils.satisfiesAllPairs(criteria, tables);
			}

			// Passes when the type is not INNER, or when it is INNER and the WHERE relates every
			// pair.
			if (!(joinType == JoinType.INNER && canHoistCriteria || joinType != JoinType.INNER)) {
				throwUnsupported(implicitJoinStep, statement);
			}

			BinaryExpression2[] joinConditions = null;
			// Only INNER lifts conditions out of WHERE; other types join without criteria and
			// leave WHERE as it was.
			if (canHoistCriteria) {
				Expression[] joinCriteria = { criteria };
				joinConditions = extractJoinConditions(joinCriteria, tables);
				criteria = joinCriteria[0];
			}

			SqlIdentifier t2 = groupedQuery.getTables().get(groupedQuery.getTables().size() - 1);
			if (t2.isSubQuery()) {
				t2 = new SqlIdentifier(applyJoinType(t2.getSubQuery(), joinType), t2.getName(), t2.getAlias());
			}

			// The chain is folded from right to left: the last table is appended to the one before
			// it, and that pair to the one before that, so entry index-1 receives
			// joinConditions[index-1], the condition between it and the next table.
			for (int index = tables.size() - 1; index >= 1; index--) {
				SqlIdentifier t1 = tables.get(index - 1);
				if (t1.isSubQuery()) {
					t1 = new SqlIdentifier(applyJoinType(t1.getSubQuery(), joinType), t1.getName(), t1.getAlias());
				}

				// For LEFT, RIGHT and FULL, a right side that already carries a join is wrapped as
				// a nested join so the outer join covers the whole group rather than just its
				// first table.
				boolean forceNujo = joinType == JoinType.LEFT || joinType == JoinType.RIGHT || joinType == JoinType.FULL;
				if (t2.hasJoin() && forceNujo) {
					t2 = new SqlIdentifier(null, t2);
				}

				t2 = appendJoin(t1, t2, joinType, joinConditions == null ? null : joinConditions[index - 1]);
			}

			ExpressionList<SqlIdentifier> tableReferences2 = new ExpressionList<SqlIdentifier>();
			tableReferences2.add(t2);

			// The FROM list is replaced by the single chain; WHERE keeps only what was not lifted
			// into join criteria.
			groupedQuery.setTables(tableReferences2);
			groupedQuery.setWhere(criteria);
			return groupedQuery;
		}

		// A single FROM entry is left as it is unless it holds a derived table, in which case the
		// derived table's own query is converted.
		if (statement instanceof GroupedQuery && containsSubQuery(statement.getFromTable())) {
			SqlIdentifier t1 = ((GroupedQuery) statement).getFromTable();
			if (t1.isSubQuery()) {
				AbstractSelectQuery subQuery = applyJoinType(t1.getSubQuery(), joinType);
				// The rebuilt identifier keeps name, alias and join only; database, schema,
				// nesting and table expression are not carried over.
				t1 = new SqlIdentifier(null, null, t1.getName(), t1.getAlias(), t1.getJoin(), null, subQuery, null);
			}

			statement.setFromTable(t1);
			return statement;
		}

		return statement;
	}

	/**
	 * Re-derives ON criteria for an explicit chain of INNER joins. Every join must be INNER and no
	 * joined table may be a nested join, and the WHERE must relate each adjacent pair per
	 * QueryUtils.satisfiesAllPairs; otherwise the statement is returned unchanged. The tables are
	 * copied without joins, per-pair conditions are extracted from WHERE, and the chain is rebuilt
	 * right to left with those conditions as ON criteria; existing ON criteria are not carried
	 * into the rebuilt chain.
	 */
	private static AbstractSelectQuery mergeInnerJoins(AbstractSelectQuery statement) throws Exception {
		if (!(statement instanceof GroupedQuery))
			return statement;

		boolean isNXNJ = true;
		ExpressionList<Constraint> tableJoins = statement.getJoins();
		ExpressionList<SqlIdentifier> tableRefs = new ExpressionList<SqlIdentifier>();
		SqlIdentifier t1 = statement.getFromTable();
		tableRefs.add(new SqlIdentifier(t1.getDatabase(), t1.getSchema(), t1.getName(), t1.getAlias(), null, null, t1.getSubQuery(),
				t1.getTableExpression()));

		for (Constraint tableJoin : tableJoins) {
			if (tableJoin.getJoinType() != JoinType.INNER || tableJoin.getTable().isNestedJoin()) {
				isNXNJ = false;
				break;
			}

			SqlIdentifier t2 = tableJoin.getTable();
			tableRefs.add(new SqlIdentifier(t2.getDatabase(), t2.getSchema(), t2.getName(), t2.getAlias(), null, null, t2.getSubQuery(),
					t2.getTableExpression()));
		}
		if (!isNXNJ)
			return statement;

		boolean canMove = QueryUtils.satisfiesAllPairs(statement.getWhere(), tableRefs);
		if (!canMove)
			return statement;

		GroupedQuery groupedQuery = (GroupedQuery) statement;
		groupedQuery.getSelectColumns();
		groupedQuery.getHaving();
		Expression criteria = groupedQuery.getWhere();
		groupedQuery.getOrderBy();
		groupedQuery.getGroupBy();
		groupedQuery.getHints();
		groupedQuery.isForUpdate();
		groupedQuery.getLimit();
		groupedQuery.getOffset();

		BinaryExpression2[] joinConditions = null;
		if (canMove) {
			Expression[] joinCriteria = { criteria };
			joinConditions = extractJoinConditions(joinCriteria, tableRefs);
			criteria = joinCriteria[0];
		}

		// Derived tables among the copied tables are converted with INNER before being joined, as
		// in applyJoinType.
		t1 = tableRefs.get(tableRefs.size() - 1);
		if (t1.isSubQuery()) {
			t1 = new SqlIdentifier(applyJoinType(t1.getSubQuery(), JoinType.INNER), t1.getName(), t1.getAlias());
		}

		for (int index = tableRefs.size() - 1; index >= 1; index--) {
			SqlIdentifier t2 = tableRefs.get(index - 1);
			if (t2.isSubQuery()) {
				t2 = new SqlIdentifier(applyJoinType(t2.getSubQuery(), JoinType.INNER), t2.getName(), t2.getAlias());
			}

			t1 = appendJoin(t2, t1, JoinType.INNER, joinConditions == null ? null : joinConditions[index - 1]);
		}

		groupedQuery.setFromTable(t1);
		groupedQuery.setWhere(criteria);

		return groupedQuery;
	}

	/**
	 * Re-points column table references in select, WHERE, HAVING, GROUP BY, ORDER BY and join
	 * criteria to the identifiers found by findTableForColumn among the tables
	 * QueryUtils.getColumns returns. Derived tables in the FROM list are processed recursively
	 * before their own join criteria are resolved. All results are stored back on the same
	 * statement, which is returned.
	 */
	private static AbstractSelectQuery resolveTableAliases(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;

			ExpressionList<QualifiedObject> selectColumns = groupedQuery.getSelectColumns();
			Expression criteria = groupedQuery.getHaving();
			Expression criteria2 = groupedQuery.getWhere();
			ExpressionList<ColumnRef> orderBy = groupedQuery.getOrderBy();
			ExpressionList<AbstractValue> groupByList = groupedQuery.getGroupBy();
			ExpressionList<SqlIdentifier> tableReferences = groupedQuery.getTables();

			ExpressionList<SqlIdentifier> simpleTableReferences = QueryUtils.getColumns(statement);
			ExpressionList<QualifiedObject> newSelectColumns = resolveSelectTableRefs(selectColumns, simpleTableReferences);
			Expression newWhere = resolveCriteriaTableRefs(criteria2, simpleTableReferences);
			Expression newHaving = resolveCriteriaTableRefs(criteria, simpleTableReferences);
			ExpressionList<AbstractValue> newGroupBy = resolveGroupByTableRefs(groupByList, simpleTableReferences);
			ExpressionList<ColumnRef> newOrderBy = resolveOrderByTableRefs(orderBy, simpleTableReferences);

			for (int index = 0; index < tableReferences.size(); index++) {
				SqlIdentifier tableRef = tableReferences.get(index);
				if (tableRef.isSubQuery()) {
					resolveTableAliases(tableRef.getSubQuery());
				}

				tableReferences.set(index, resolveTableRefs(tableRef, simpleTableReferences));
			}

			statement.setSelectColumns(newSelectColumns);
			statement.setWhere(newWhere);
			((GroupedQuery) statement).setHaving(newHaving);
			((GroupedQuery) statement).setTables(tableReferences);
			((GroupedQuery) statement).setGroupBy(newGroupBy, statement.isWithRollup());
			statement.setOrderBy(newOrderBy);
			return statement;
		}

		return statement;
	}

	/**
	 * Replaces WHERE with its NOT-free form from simplifyNegations; HAVING is not touched.
	 */
	private static AbstractSelectQuery simplifyNotCriteria(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			groupedQuery.getSelectColumns();
			groupedQuery.getHaving();
			Expression criteria2 = groupedQuery.getWhere();
			groupedQuery.getOrderBy();
			groupedQuery.getGroupBy();
			groupedQuery.getTables();
			groupedQuery.getHints();
			groupedQuery.isForUpdate();
			groupedQuery.getLimit();
			groupedQuery.getOffset();

			groupedQuery.setWhere(simplifyNegations(criteria2));
			return groupedQuery;
		}

		return statement;
	}

	/**
	 * Replaces WHERE with the form from normalizeComparison, so constants end up on the right of
	 * comparisons with columns.
	 */
	private static AbstractSelectQuery normalizeCriteria(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			groupedQuery.getSelectColumns();
			groupedQuery.getHaving();
			Expression criteria2 = groupedQuery.getWhere();
			groupedQuery.getOrderBy();
			groupedQuery.getGroupBy();
			groupedQuery.getTables();
			groupedQuery.getHints();
			groupedQuery.isForUpdate();
			groupedQuery.getLimit();
			groupedQuery.getOffset();

			statement.setWhere(normalizeComparison(criteria2));
			return statement;
		}

		return statement;
	}

	/**
	 * Minimizes both WHERE and HAVING with minimizeBooleanCriteria and stores both results when a
	 * change is detected. A null result means the criteria reduced to always true, so the clause
	 * is removed.
	 */
	private static AbstractSelectQuery minimizeCriteria(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			groupedQuery.getSelectColumns();
			Expression criteria = groupedQuery.getHaving();
			Expression criteria2 = groupedQuery.getWhere();
			groupedQuery.getOrderBy();
			groupedQuery.getGroupBy();
			groupedQuery.getTables();
			groupedQuery.getHints();
			groupedQuery.isForUpdate();
			groupedQuery.getLimit();
			groupedQuery.getOffset();

			boolean hasChanges = false;

			Expression innerCriteria = (Expression) minimizeBooleanCriteria((AbstractValue) criteria2);
			if (innerCriteria != criteria2) {
				hasChanges = true;
			}
			Expression havingCriteria = (Expression) minimizeBooleanCriteria((AbstractValue) criteria);
			if (havingCriteria != criteria2) {
				hasChanges = true;
			}

			if (hasChanges) {
				groupedQuery.setWhere(innerCriteria);
				groupedQuery.setHaving(havingCriteria);
				return groupedQuery;
			}

			return statement;
		}

		return statement;
	}

	// removes constant parts of AND/OR criteria; null stands for "always true"
	private static AbstractValue minimizeBooleanCriteria(AbstractValue value) throws Exception {
		// Worked cases: TRUE AND x gives x; a false constant AND x gives a FALSE comparison; TRUE
		// OR x gives null; a false constant OR x gives x. Values that are not boolean read as true
		// in AND and as false in OR, by the defaults passed to asBoolean.
		AbstractValue result = value;
		if (value instanceof LogicalExpression2) {
			LogicalExpression2 logicalOp = (LogicalExpression2) value;
			AbstractValue left = logicalOp.getLeft();
			AbstractValue right = logicalOp.getRight();
			if (LogicalOp.And == logicalOp.getOperator()) {
				if (left.isConstant()) {
					// A constant that is true (or treated as true when it is not a boolean) drops
					// out of an AND. A false constant turns the whole AND into a FALSE comparison,
					// so no row matches.
					if (left.getValue().asBoolean(true)) {
						result = minimizeBooleanCriteria(right);
					} else {
						result = new BinaryExpression2(null, ComparisonOperator.FALSE, null);
					}
				} else if (right.isConstant()) {
					if (right.getValue().asBoolean(true)) {
						result = minimizeBooleanCriteria(left);
					} else {
						result = new BinaryExpression2(null, ComparisonOperator.FALSE, null);
					}
				} else {
					// Both sides are minimized; a side that became null (always true) drops out of
					// the AND, and when both did, the AND is null as well.
					AbstractValue newLeft = minimizeBooleanCriteria(left);
					AbstractValue newRight = minimizeBooleanCriteria(right);
					if (newLeft != null && newRight != null) {
						result = new LogicalExpression2(newLeft, LogicalOp.And, newRight);
					} else if (newLeft != null) {
						result = newLeft;
					} else if (newRight != null) {
						result = newRight;
					} else {
						result = null;
					}
				}
			} else if (LogicalOp.Or == logicalOp.getOperator()) {
				// In OR, a true side makes the whole OR always true, so null is returned; a false
				// side drops out.
				if (left.isConstant()) {
					if (left.getValue().asBoolean(false)) {
						result = null;
					} else {
						result = minimizeBooleanCriteria(right);
					}
				} else if (right.isConstant()) {
					if (right.getValue().asBoolean(false)) {
						result = null;
					} else {
						result = minimizeBooleanCriteria(left);
					}
				} else {
					AbstractValue newLeft = minimizeBooleanCriteria(left);
					AbstractValue newRight = minimizeBooleanCriteria(right);
					// If either side of an OR reduced to always true, the whole OR is always true.
					if (newLeft != null && newRight != null) {
						result = new LogicalExpression2(newLeft, LogicalOp.Or, newRight);
					} else {
						result = null;
					}
				}
			}
		} else if (value instanceof NegatedExpression) {
			AbstractValue operand = ((NegatedExpression) value).getOperand();
			// NOT of a true constant is a FALSE comparison and NOT of a false constant is null. A
			// non-constant operand is rewrapped only when minimizing changed it into something
			// non-null; otherwise the original NOT is kept.
			if (operand.isConstant()) {
				if (operand.getValue().asBoolean(true)) {
					result = new BinaryExpression2(null, ComparisonOperator.FALSE, null);
				} else {
					result = null;
				}
			} else {
				AbstractValue newOperand = minimizeBooleanCriteria(operand);
				if (newOperand != operand && newOperand != null) {
					result = new NegatedExpression(newOperand);
				}
			}
		} else if (value instanceof BinaryExpression2 && ((BinaryExpression2) value).isConstant()) {
			result = null;
		}

		return result;
	}

	// puts the column on the left side of a comparison with a constant
	private static Expression normalizeComparison(Expression criteria) throws Exception {
		// Applies only when the right operand is a column and the left a constant, mirroring the
		// operator so the meaning stays: 5 < x becomes x > 5 and 5 >= x becomes x <= 5. Other
		// operators such as IS, LIKE and IN are left as written. AND and OR nodes are rebuilt with
		// both sides processed; NOT nodes are not entered.
		Expression result = criteria;
		if (criteria instanceof LogicalExpression2) {
			LogicalExpression2 logicalOp = (LogicalExpression2) criteria;
			AbstractValue left = logicalOp.getLeft();
			AbstractValue right = logicalOp.getRight();
			if (left instanceof Expression) {
				left = normalizeComparison((Expression) left);
			}
			if (right instanceof Expression) {
				right = normalizeComparison((Expression) right);
			}
			result = new LogicalExpression2(left, logicalOp.getOperator(), right);
		} else if (criteria instanceof BinaryExpression2) {
			BinaryExpression2 comparison = (BinaryExpression2) criteria;
			if (comparison.getRight() instanceof ColumnRef2 && comparison.getLeft() instanceof ResourceBinding) {
				switch (comparison.getOperator()) {
					case EQUAL:
						result = new BinaryExpression2(comparison.getRight(), ComparisonOperator.EQUAL, comparison.getLeft());
						break;
					case BIGGER_EQUAL:
						result = new BinaryExpression2(comparison.getRight(), ComparisonOperator.SMALLER_EQUAL, comparison.getLeft());
						break;
					case BIGGER:
						result = new BinaryExpression2(comparison.getRight(), ComparisonOperator.SMALLER, comparison.getLeft());
						break;
					case SMALLER_EQUAL:
						result = new BinaryExpression2(comparison.getRight(), ComparisonOperator.BIGGER_EQUAL, comparison.getLeft());
						break;
					case SMALLER:
						result = new BinaryExpression2(comparison.getRight(), ComparisonOperator.BIGGER, comparison.getLeft());
						break;
					case NOT_EQUAL:
						result = new BinaryExpression2(comparison.getRight(), ComparisonOperator.NOT_EQUAL, comparison.getLeft());
						break;
					default:
						break;
				}
			}
		}

		return result;
	}

	/**
	 * Removes NOT nodes by replacing each with the negated form of its operand, descending through
	 * AND and OR. Any other node is returned as it is, without looking inside.
	 */
	private static Expression simplifyNegations(Expression criteria) throws Exception {
		Expression result = criteria;
		if (criteria instanceof LogicalExpression2) {
			LogicalExpression2 logicalOp = (LogicalExpression2) criteria;
			AbstractValue left = logicalOp.getLeft();
			AbstractValue right = logicalOp.getRight();
			if (left instanceof Expression) {
				left = simplifyNegations((Expression) left);
			}
			if (right instanceof Expression) {
				right = simplifyNegations((Expression) right);
			}
			result = new LogicalExpression2(left, logicalOp.getOperator(), right);
		} else if (criteria instanceof NegatedExpression) {
			// The NOT is consumed here: negate produces the inverted operand, or keeps a NOT for
			// forms it cannot invert.
			result = negate((Expression) ((NegatedExpression) criteria).getOperand());
		}

		return result;
	}

	private static Expression negate(Expression criteria) throws Exception {
		// Comparisons are inverted by swapping the operator, for example a = 1 becomes a <> 1 and
		// a > 1 becomes a <= 1, while IS and IS NOT swap with each other.
		Expression result = criteria;
		// These kinds of criteria, and FALSE, LIKE, IN and CUSTOM comparisons, cannot be inverted
		// directly, so they stay wrapped in a NOT.
		if (criteria instanceof ProtocolRecord) {
			result = new NegatedExpression(criteria);
		} else if (criteria instanceof WrapperValue) {
			result = new NegatedExpression(criteria);
		} else if (criteria instanceof LogicalExpression2) {
			// De Morgan
			LogicalExpression2 logicalOp = (LogicalExpression2) criteria;
			AbstractValue left = logicalOp.getLeft();
			AbstractValue right = logicalOp.getRight();
			LogicalOp negatedOp;
			if (logicalOp.getOperator() == LogicalOp.And) {
				negatedOp = LogicalOp.Or;
			} else {
				negatedOp = LogicalOp.And;
			}
			// De Morgan turns NOT (a = 1 AND b > 2) into NOT a = 1 OR NOT b > 2, and
			// simplifyNegations then inverts each side, giving a <> 1 OR b <= 2.
			result = simplifyNegations(new LogicalExpression2(new NegatedExpression(left), negatedOp, new NegatedExpression(right)));
		} else if (criteria instanceof NegatedExpression) {
			// A double negation cancels; the inner operand is still simplified in case it holds
			// further NOT nodes.
			result = simplifyNegations((Expression) ((NegatedExpression) criteria).getOperand());
		} else if (criteria instanceof BinaryExpression2) {
			BinaryExpression2 comparison = (BinaryExpression2) criteria;
			switch (comparison.getOperator()) {
				case EQUAL:
					result = new BinaryExpression2(comparison.getLeft(), ComparisonOperator.NOT_EQUAL, comparison.getRight());
					break;
				case BIGGER_EQUAL:
					result = new BinaryExpression2(comparison.getLeft(), ComparisonOperator.SMALLER, comparison.getRight());
					break;
				case BIGGER:
					result = new BinaryExpression2(comparison.getLeft(), ComparisonOperator.SMALLER_EQUAL, comparison.getRight());
					break;
				case SMALLER_EQUAL:
					result = new BinaryExpression2(comparison.getLeft(), ComparisonOperator.BIGGER, comparison.getRight());
					break;
				case SMALLER:
					result = new BinaryExpression2(comparison.getLeft(), ComparisonOperator.BIGGER_EQUAL, comparison.getRight());
					break;
				case NOT_EQUAL:
					result = new BinaryExpression2(comparison.getLeft(), ComparisonOperator.EQUAL, comparison.getRight());
					break;
				case IS_NOT:
					result = new BinaryExpression2(comparison.getLeft(), ComparisonOperator.IS, comparison.getRight());
					break;
				case IS:
					result = new BinaryExpression2(comparison.getLeft(), ComparisonOperator.IS_NOT, comparison.getRight());
					break;
				case FALSE:
				case LIKE:
				case IN:
				case CUSTOM:
					result = new NegatedExpression(comparison);
					break;
				default:
					break;
			}
		}

		return result;
	}

	/**
	 * Feeds WHERE and the FROM table into convertSubQueryCriteria and stores the results. When
	 * WHERE changed, its unqualified columns are qualified with the main table's alias, which the
	 * single-entry list makes findTableForColumn assign to every such column. The new chain
	 * replaces the first FROM entry.
	 */
	private static AbstractSelectQuery convertSubQueryJoin(AbstractSelectQuery statement, JoinType joinType) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			ExpressionList<QualifiedObject> selectColumns = groupedQuery.getSelectColumns();
			Expression criteria = groupedQuery.getWhere();
			SqlIdentifier tableRef = groupedQuery.getFromTable();
			ExpressionList<SqlIdentifier> tables = groupedQuery.getTables();

			SqlIdentifier[] fromTables = { tableRef };
			Expression[] withFilters = { criteria };
			convertSubQueryCriteria(selectColumns, fromTables, withFilters, joinType);
			SqlIdentifier newTableRef = fromTables[0];
			Expression newCriteria = withFilters[0];
			if (newCriteria != groupedQuery.getWhere()) {
				ExpressionList<SqlIdentifier> aliasTables = new ExpressionList<SqlIdentifier>();
				aliasTables.add(new SqlIdentifier(newTableRef.getAlias()));
				newCriteria = qualifyCriteria(aliasTables, newCriteria);
			}

			tables.set(0, newTableRef);
			groupedQuery.setTables(tables);
			groupedQuery.setWhere(newCriteria);
			return groupedQuery;
		}

		return statement;
	}

	/**
	 * Adds every derived table found on a FROM entry: the entry itself when it is one, and each
	 * table on its join chain, descending into nested tables of joined tables. Nothing is added
	 * unless containsSubQuery reports a derived table somewhere in the entry.
	 */
	private static void collectNestedTables(SqlIdentifier tableRef, ExpressionList<SqlIdentifier> nestedTables) throws Exception {
		if (tableRef == null)
			return;

		if (containsSubQuery(tableRef)) {
			if (tableRef.isSubQuery()) {
				nestedTables.add(tableRef);
			}

			if (tableRef.hasJoin()) {
				Constraint tableJoin = tableRef.getJoin();
				SqlIdentifier tableRef2;
				do {
					tableRef2 = tableJoin.getTable();
					if (tableRef2.isSubQuery()) {
						nestedTables.add(tableRef2);
					}

					if (tableRef2.isNestedJoin()) {
						collectNestedTables(tableRef2.getNestedTable(), nestedTables);
					}

					tableJoin = tableRef2.getJoin();
				} while (tableRef2.hasJoin());
			}
		}
	}

	/**
	 * Finds the FROM entry a column belongs to. A qualified column matches the entry with the same
	 * alias; an unqualified column matches a derived table whose select list holds it per
	 * JoinAnalyzer.findColumn. When the list has exactly one entry, an unmatched non-derived entry
	 * is taken anyway, even for a column qualified with another alias. The first match ends the
	 * search.
	 */
	private static SqlIdentifier findTableForColumn(QualifiedObject tableColumn, ExpressionList<SqlIdentifier> froms) throws Exception {
		SqlIdentifier tableClause = null;
		String aliasName = null;
		if (tableColumn.getTable() != null) {
			aliasName = tableColumn.getTable().getAlias();
		}

		for (SqlIdentifier tableRef : froms) {
			boolean isMatched = false;
			SqlIdentifier newTableRef = null;

			if (tableRef.isSubQuery()) {
				if (StringUtil.isSameAlias(tableRef.getAlias(), aliasName)) {
					isMatched = true;
					newTableRef = tableRef;
				} else if (null == aliasName && JoinAnalyzer.findColumn(tableColumn, tableRef.getSubQuery().getSelectColumns()) != null) {
					isMatched = true;
					newTableRef = tableRef;
				}
			} else if (StringUtil.isSameAlias(tableRef.getAlias(), aliasName)) {
				isMatched = true;
				newTableRef = tableRef;
			} else {
				if (1 != froms.size()) {
					continue;
				}
				isMatched = true;
				tableClause = tableRef;
			}

			if (!isMatched)
				continue;

			// A matched plain table gives a new identifier with name and alias, a derived table
			// gives its clone, and the single-entry fallback gives the entry itself. A matched
			// entry that is a nested join or carries a join yields null.
			if (tableClause == null) {
				if (isPlainTable(newTableRef)) {
					tableClause = new SqlIdentifier(newTableRef.getName(), newTableRef.getAlias());
				} else if (newTableRef.isSubQuery()) {
					tableClause = (SqlIdentifier) newTableRef.clone();
				}
			}
			break;
		}

		return tableClause;
	}

	/**
	 * Acts when any FROM entry contains a derived table. Derived tables are collected, an
	 * unqualified * may be expanded to one qualified * per table, and select columns are qualified
	 * against the derived tables. The first entry's join chain is rebuilt with derived joined
	 * tables processed recursively and join criteria qualified. ORDER BY, GROUP BY, HAVING and
	 * WHERE are qualified last.
	 */
	private static AbstractSelectQuery inlineNestedQuery(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			ExpressionList<QualifiedObject> selectColumns = groupedQuery.getSelectColumns();
			Expression criteria = groupedQuery.getHaving();
			Expression criteria2 = groupedQuery.getWhere();
			ExpressionList<ColumnRef> orderBy = groupedQuery.getOrderBy();
			ExpressionList<AbstractValue> groupByList = groupedQuery.getGroupBy();
			ExpressionList<SqlIdentifier> tables = groupedQuery.getTables();

			if (containsSubQueryTable(tables)) {
				SqlIdentifier t1 = groupedQuery.getFromTable();
				ExpressionList<SqlIdentifier> nestedTables = new ExpressionList<SqlIdentifier>();
				for (SqlIdentifier assignedReference : tables) {
					collectNestedTables(assignedReference, nestedTables);
				}

				// Only the first unqualified wildcard is expanded, and only when the statement
				// asks for wildcard expansion.
				if (statement.isExpandWildcard() && statement.hasWildcard()) {
					WildcardName projectionWildcard = null;
					for (int index = 0; index < selectColumns.size(); index++) {
						QualifiedObject querySelectColumn = selectColumns.get(index);
						if (querySelectColumn instanceof WildcardName && null == querySelectColumn.getTable()) {
							projectionWildcard = (WildcardName) querySelectColumn;
							break;
						}
					}

					// an unqualified * becomes one qualified * per table
					if (projectionWildcard != null) {
						// The wildcard is removed and the qualified wildcards are appended at the
						// end: SELECT *, x FROM a JOIN (...) b gives x, a.*, b.*.
						selectColumns.remove(projectionWildcard);
						for (SqlIdentifier tableRef : QueryUtils.getColumns(statement)) {
							selectColumns.add(new WildcardName(new SqlIdentifier(tableRef.getAlias())));
						}
					}
				}

				qualifySelectColumns(nestedTables, selectColumns);

				Constraint tableJoin = t1.getJoin();
				SqlIdentifier rightTable = new SqlIdentifier(t1.getDatabase(), t1.getSchema(), t1.getName(), t1.getAlias(), null,
						t1.getNestedTable(), t1.getSubQuery(), t1.getTableExpression());
				SqlIdentifier newRightTable;
				// The next join is read from the original joined table, whose join link the
				// rebuilt copy does not carry.
				for (; tableJoin != null; tableJoin = newRightTable.getJoin()) {
					newRightTable = tableJoin.getTable();
					if (newRightTable.isSubQuery()) {
						inlineNestedQuery(newRightTable.getSubQuery());
					}

					Expression join2Criteria = qualifyCriteria(nestedTables, tableJoin.getCriteria());
					rightTable = appendJoin(rightTable, new SqlIdentifier(newRightTable.getDatabase(), newRightTable.getSchema(),
							newRightTable.getName(), newRightTable.getAlias(), null, newRightTable.getNestedTable(),
							newRightTable.getSubQuery(), newRightTable.getTableExpression()), tableJoin.getJoinType(), join2Criteria);
				}
				// Only the first FROM entry is replaced with the rebuilt chain.
				tables.set(0, rightTable);

				ExpressionList<ColumnRef> newOrderBy = resolveOrderByRefs(orderBy, nestedTables);
				ExpressionList<AbstractValue> newGroupBy = resolveGroupByRefs(groupByList, nestedTables);
				Expression newHaving = qualifyCriteria(nestedTables, criteria);
				Expression newWhere = qualifyCriteria(nestedTables, criteria2);

				groupedQuery.setSelectColumns(selectColumns);
				groupedQuery.setHaving(newHaving);
				groupedQuery.setOrderBy(newOrderBy);
				groupedQuery.setGroupBy(newGroupBy, groupedQuery.isWithRollup());
				groupedQuery.setTables(tables);
				groupedQuery.setWhere(newWhere);
				return groupedQuery;
			}

			return statement;
		}

		return statement;
	}

	// turns IN/EXISTS sub-queries of the criteria into joins
	private static void convertSubQueryCriteria(ExpressionList<QualifiedObject> selectColumns, SqlIdentifier[] fromTables,
			Expression[] withFilters, JoinType joinType) throws Exception {
		// Three cases. A bare sub-query criterion is joined with its own WHERE as ON criteria and
		// removed from WHERE. An AND or OR node has both sides converted and is rebuilt from what
		// remains. A comparison whose right side is a sub-query, such as x IN (SELECT y FROM t
		// WHERE ...), becomes a join on x against t.y, and the sub-query's WHERE replaces the
		// comparison. Other criteria stay unchanged.
		Expression criteria = withFilters[0];
		if (!(criteria instanceof ProtocolRecord) && !(criteria instanceof BinaryExpression2)) {
			if (criteria instanceof WrapperValue) {
				AbstractSelectQuery subQuery = ((WrapperValue) criteria).getQuery();
				ExpressionList<SqlIdentifier> joinedTables = new ExpressionList<SqlIdentifier>();
				SqlIdentifier tableRef = fromTables[0];
				joinedTables.add(new SqlIdentifier(tableRef.getName()));
				joinedTables.add(new SqlIdentifier(subQuery.getFromTable().getName()));
				boolean canSplit = QueryUtils.satisfiesAllPairs(subQuery.getWhere(), joinedTables);
				// The sub-query must have no aggregates, no GROUP BY and a single plain table, and
				// its WHERE must relate the outer and inner tables per
				// QueryUtils.satisfiesAllPairs; otherwise the rule fails as unsupported.
				if (!(!containsAggregate(subQuery.getSelectColumns()) && subQuery.getGroupBy().size() == 0
						&& isPlainTable(subQuery.getFromTable()) && canSplit)) {
					throwUnsupported(criteriaSubQueryStep, subQuery);
				}

				// The inner table is joined to the end of the outer chain with the sub-query's
				// WHERE as the join criteria.
				fromTables[0] = appendJoin(tableRef, subQuery.getFromTable(), joinType, subQuery.getWhere());
				withFilters[0] = null;
			} else if (criteria instanceof LogicalExpression2) {
				LogicalExpression2 logicalOp = (LogicalExpression2) criteria;
				Expression[] leftFilter = { (Expression) logicalOp.getLeft() };
				Expression[] rightFilter = { (Expression) logicalOp.getRight() };
				convertSubQueryCriteria(selectColumns, fromTables, leftFilter, joinType);
				convertSubQueryCriteria(selectColumns, fromTables, rightFilter, joinType);
				// Like splitCriteria, an operand that was fully turned into a join drops out and
				// the other operand remains alone.
				if (leftFilter[0] != null && rightFilter[0] != null) {
					withFilters[0] = new LogicalExpression2(leftFilter[0], logicalOp.getOperator(), rightFilter[0]);
				} else if (leftFilter[0] != null) {
					withFilters[0] = leftFilter[0];
				} else if (rightFilter[0] != null) {
					withFilters[0] = rightFilter[0];
				} else {
					withFilters[0] = null;
				}
			}
		} else {
			SqlIdentifier tableRef = fromTables[0];
			BinaryExpression2 comparison = (BinaryExpression2) criteria;
			if (comparison.getRight() instanceof WrapperValue) {
				AbstractSelectQuery subQuery = ((WrapperValue) comparison.getRight()).getQuery();
				// The same shape rules apply here, without the pairwise WHERE check.
				if (!(!containsAggregate(subQuery.getSelectColumns()) && subQuery.getGroupBy().size() == 0
						&& isPlainTable(subQuery.getFromTable()))) {
					throwUnsupported(criteriaSubQueryStep, subQuery);
				}

				// When both tables have the same alias, they are told apart by suffixes: two
				// tables aliased t become t1 (outer) and t2 (inner).
				String outerAlias = tableRef.getAlias();
				String innerAlias = subQuery.getFromTable().getAlias();
				if (outerAlias.equals(innerAlias)) {
					outerAlias = outerAlias + "1";
					innerAlias = innerAlias + "2";
				}

				SqlIdentifier innerTable = new SqlIdentifier(subQuery.getFromTable().getDatabase(), subQuery.getFromTable().getSchema(),
						subQuery.getFromTable().getName(), innerAlias);
				// Alias-only identifiers are used as name and alias so that qualifying against a
				// single-entry list assigns every unqualified column to that table.
				SqlIdentifier outerAliasTable = new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), outerAlias, outerAlias);
				ExpressionList<SqlIdentifier> outerTables = new ExpressionList<SqlIdentifier>();
				outerTables.add(outerAliasTable);
				SqlIdentifier innerAliasTable = new SqlIdentifier(innerTable.getDatabase(), tableRef.getSchema(), innerAlias, innerAlias);
				ExpressionList<SqlIdentifier> innerTables = new ExpressionList<SqlIdentifier>();
				innerTables.add(innerAliasTable);
				// The join condition keeps the comparison's operator and custom operator, with the
				// outer column on the left and the sub-query's first select column on the right.
				BinaryExpression2 joinCondition = new BinaryExpression2(qualifyColumn(outerTables, (QualifiedObject) comparison.getLeft()),
						comparison.getOperator(), comparison.getCustomOperator(),
						qualifyColumn(innerTables, (QualifiedObject) subQuery.getSelectColumns().get(0)));
				Constraint tableJoin = new Constraint(joinType, innerTable, joinCondition);
				fromTables[0] = new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(), outerAlias, tableJoin,
						tableRef.getNestedTable(), tableRef.getSubQuery(), tableRef.getTableExpression());
				// The slot held only this comparison, so the sub-query's WHERE, qualified with the
				// inner alias, takes its place; other conditions are kept by the AND/OR branch
				// above.
				withFilters[0] = qualifyCriteria(innerTables, subQuery.getWhere());
				qualifySelectColumns(outerTables, selectColumns);
			}
		}
	}

	/**
	 * Writes the qualified form of each select column back into the same list.
	 */
	private static void qualifySelectColumns(ExpressionList<SqlIdentifier> tables, ExpressionList<QualifiedObject> selectColumns) throws Exception {
		for (int index = 0; index < selectColumns.size(); index++) {
			selectColumns.set(index, qualifyColumn(tables, selectColumns.get(index)));
		}
	}

	/**
	 * Returns a copy of the criteria with unqualified columns qualified against the tables.
	 * Sub-query criteria, and kinds not listed, come back as the same object. Comparison operands
	 * that are already qualified are kept, while the target of a ProtocolRecord is always passed
	 * to qualifyColumn.
	 */
	private static Expression qualifyCriteria(ExpressionList<SqlIdentifier> tables, Expression joinCriteria) throws Exception {
		Expression joinCriteriaClone = joinCriteria;
		if (joinCriteria instanceof ProtocolRecord) {
			ProtocolRecord joinCondition = (ProtocolRecord) joinCriteria;
			QualifiedObject target = qualifyColumn(tables, (QualifiedObject) joinCondition.getTarget());
			joinCriteriaClone = new ProtocolRecord(target, joinCondition.getFirstOperand(), joinCondition.getSecondOperand(),
					joinCondition.getOperator());
		} else if (!(joinCriteria instanceof WrapperValue)) {
			if (joinCriteria instanceof NegatedExpression) {
				NegatedExpression negation = (NegatedExpression) joinCriteria;
				joinCriteriaClone = new NegatedExpression(qualifyCriteria(tables, (Expression) negation.getOperand()));
			} else if (joinCriteria instanceof LogicalExpression2) {
				LogicalExpression2 logicalOp = (LogicalExpression2) joinCriteria;
				AbstractValue leftExpression = logicalOp.getLeft();
				AbstractValue rightExpression = logicalOp.getRight();

				if (leftExpression instanceof Expression)
					leftExpression = qualifyCriteria(tables, (Expression) leftExpression);
				if (rightExpression instanceof Expression)
					rightExpression = qualifyCriteria(tables, (Expression) rightExpression);

				joinCriteriaClone = new LogicalExpression2(leftExpression, logicalOp.getOperator(), rightExpression);
			} else if (joinCriteria instanceof BinaryExpression2) {
				BinaryExpression2 joinCondition = (BinaryExpression2) joinCriteria;
				AbstractValue leftExpression = joinCondition.getLeft();
				AbstractValue rightExpression = joinCondition.getRight();

				if (leftExpression instanceof QualifiedObject) {
					QualifiedObject leftColumn = (QualifiedObject) leftExpression;
					if (leftColumn.getTable() == null) {
						leftExpression = qualifyColumn(tables, leftColumn);
					}
				}

				if (rightExpression instanceof QualifiedObject) {
					QualifiedObject rightColumn = (QualifiedObject) rightExpression;
					if (rightColumn.getTable() == null) {
						rightExpression = qualifyColumn(tables, rightColumn);
					}
				}

				joinCriteriaClone = new BinaryExpression2(leftExpression, joinCondition.getOperator(), joinCondition.getCustomOperator(),
						rightExpression);
			}
		}

		return joinCriteriaClone;
	}

	/**
	 * An unqualified ColumnRef2 or wildcard gets the table found by findTableForColumn and keeps
	 * its alias; when no table is found it stays as it is. A function has its arguments qualified
	 * in place in its own argument list, so every holder of that function sees the change. A
	 * ValueHolder is rebuilt with both sides qualified; other kinds are returned unchanged.
	 */
	private static QualifiedObject qualifyColumn(ExpressionList<SqlIdentifier> tables, QualifiedObject columnRef) throws Exception {
		QualifiedObject columnRefClone = columnRef;
		if (columnRef instanceof ColumnRef2) {
			if (null == columnRef.getTable()) {
				SqlIdentifier tableRefClone = findTableForColumn(columnRef, tables);
				if (tableRefClone != null) {
					if (columnRef instanceof WildcardName) {
						columnRefClone = new WildcardName(tableRefClone);
					} else {
						ColumnRef2 columnRef2 = (ColumnRef2) columnRef;
						columnRefClone = columnRef2.hasAlias() ? new ColumnRef2(tableRefClone, columnRef2.getName(), columnRef2.getAlias())
								: new ColumnRef2(tableRefClone, columnRef2.getName());
					}
				}
			}
		} else if (columnRef instanceof FunctionCall2) {
			FunctionCall2 aggregateFunction = (FunctionCall2) columnRef;
			for (int index = 0; index < aggregateFunction.getArguments().size(); index++) {
				AbstractValue columnParam = aggregateFunction.getArguments().get(index);
				if (columnParam instanceof QualifiedObject) {
					aggregateFunction.getArguments().set(index, qualifyColumn(tables, (QualifiedObject) columnParam));
				}
			}
		} else if (columnRef instanceof ValueHolder) {
			ValueHolder exprNode = (ValueHolder) columnRef;
			BinaryExpr exprClause = exprNode.getExpression();
			AbstractValue leftExpr = exprClause.getLeft();
			AbstractValue rightExpr = exprClause.getRight();

			if (leftExpr instanceof QualifiedObject)
				leftExpr = qualifyColumn(tables, (QualifiedObject) leftExpr);
			if (rightExpr instanceof QualifiedObject)
				rightExpr = qualifyColumn(tables, (QualifiedObject) rightExpr);

			columnRefClone = new ValueHolder(exprNode.getAlias(), new BinaryExpr(exprClause.getOperator(), leftExpr, rightExpr));
		}

		return columnRefClone;
	}

	/**
	 * Decides whether a derived table's query can be folded into the outer query. The inner query
	 * must be a GroupedQuery with at most one FROM entry and no DISTINCT, and at least one side
	 * must be free of joins. An aggregating inner query needs an outer query without joins or
	 * WHERE other than a sub-query; aggregation on both sides is refused. An inner LIMIT is
	 * refused when the outer query selects * or aggregates.
	 */
	private static boolean canMergeQuery(AbstractSelectQuery statement, AbstractSelectQuery innerQuery) {
		boolean isGrouped = innerQuery instanceof GroupedQuery;
		boolean noOuterCriteria = statement.getWhere() == null || statement.getWhere() instanceof WrapperValue;
		boolean innerNotJoined = !containsJoins(innerQuery);
		boolean outerNotJoined = !statement.getFromTable().hasJoin();
		boolean oneSideNotJoined = innerNotJoined || outerNotJoined;
		boolean outerPlain = !containsAggregate(statement.getSelectColumns()) && 0 == statement.getGroupBy().size();
		boolean innerPlain = !containsAggregate(innerQuery.getSelectColumns()) && 0 == innerQuery.getGroupBy().size();
		boolean aggregationAllowed = false;
		boolean singleTable = true;
		// Example: SELECT * FROM (SELECT a FROM t LIMIT 5) x is refused because the outer wildcard
		// would see the limited rows differently once merged.
		boolean limitConflict = innerQuery.getLimit() != null && (statement.hasWildcard() || !outerPlain);
		boolean innerDistinct = innerQuery.isDistinct();
		if (innerQuery instanceof GroupedQuery) {
			singleTable = ((GroupedQuery) innerQuery).getTables().size() <= 1;
		}

		if (outerPlain && innerPlain) {
			aggregationAllowed = true;
		} else if (outerPlain) {
			if (outerNotJoined && noOuterCriteria) {
				aggregationAllowed = true;
			}
		} else if (innerPlain) {
			aggregationAllowed = true;
		}

		return isGrouped && oneSideNotJoined && aggregationAllowed && singleTable && !limitConflict && !innerDistinct;
	}

	/**
	 * A tableless query becomes a new GroupedQuery that keeps only the select columns. Otherwise
	 * an aggregate other than SUM, COUNT and COUNT_BIG whose first argument is a constant is
	 * replaced by that constant under the function's alias: MAX(1) AS m becomes 1 AS m. SUM and
	 * COUNT are kept because with a constant argument their value depends on the number of rows.
	 */
	private static AbstractSelectQuery convertConstantColumns(AbstractSelectQuery statement) throws Exception {
		if (QueryUtils.isTableless(statement)) {
			GroupedQuery groupedQuery = new GroupedQuery(null);
			groupedQuery.setSelectColumns(statement.getSelectColumns());
			return groupedQuery;
		}

		ExpressionList<QualifiedObject> selectColumns = statement.getSelectColumns();
		for (int index = 0; index < selectColumns.size(); index++) {
			QualifiedObject querySelectColumn = selectColumns.get(index);
			if (querySelectColumn instanceof FunctionCall2) {
				FunctionCall2 aggregateFunction = (FunctionCall2) querySelectColumn;
				String aggregateFunctionName = aggregateFunction.getName();
				boolean isPreserved = StringUtil.isSameName("SUM", StringUtil.unquote(aggregateFunctionName))
						|| StringUtil.isSameName("COUNT", StringUtil.unquote(aggregateFunctionName))
						|| StringUtil.isSameName("COUNT_BIG", StringUtil.unquote(aggregateFunctionName));

				// an aggregate over a constant is replaced by the constant
				if (!isPreserved && FunctionRegistry.isAggregate(aggregateFunctionName)
						&& aggregateFunction.getArguments().get(0) instanceof ResourceBinding) {
					selectColumns.set(index,
							new ReferenceNode(aggregateFunction.getAlias(), (ResourceBinding) aggregateFunction.getArguments().get(0)));
				}
			}
		}

		return statement;
	}

	/**
	 * Merges the derived FROM table into the outer query when canMergeQuery allows it, and fails
	 * as unsupported otherwise. Then, when the first joined table holds a derived table whose
	 * query has no joins and it is not a nested join, the joined derived tables are merged by
	 * mergeJoinedTables; any other derived table in that position fails as unsupported.
	 */
	private static AbstractSelectQuery inlineTableExpr(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			GroupedQuery groupedQuery = (GroupedQuery) statement;
			if (containsSubQuery(statement.getFromTable())) {
				if (statement.getFromTable().isSubQuery()) {
					if (canMergeQuery(statement, statement.getFromTable().getSubQuery())) {
						// mergeFromTable returns the statement it was given, so groupedQuery and
						// statement stay the same object after this call.
						groupedQuery = mergeFromTable((GroupedQuery) statement, statement.getFromTable());
					} else {
						throwUnsupported(tableExprWithQueryStep, statement);
					}
				}

				if (containsJoins(statement) && containsSubQuery(statement.getFromTable().getJoin().getTable())) {
					SqlIdentifier rightTable = statement.getFromTable().getJoin().getTable();
					if (!containsJoins(rightTable.getSubQuery()) && !rightTable.isNestedJoin()) {
						SqlIdentifier leftTable = groupedQuery.getFromTable();
						groupedQuery = mergeJoinedTables(groupedQuery, new SqlIdentifier[] { leftTable });
					} else {
						throwUnsupported(tableExprWithQueryStep, statement);
					}
				}
			}

			return groupedQuery;
		}

		return statement;
	}

	/**
	 * True when the table, its nested table (recursively) or any table along its join chain
	 * (recursively) is a derived table; a null table gives false.
	 */
	private static boolean containsSubQuery(SqlIdentifier tableRef) throws Exception {
		boolean containsQuery = false;

		if (null == tableRef)
			return containsQuery;

		if (tableRef.getSubQuery() != null) {
			containsQuery = true;
		} else if (tableRef.getNestedTable() != null) {
			containsQuery = containsSubQuery(tableRef.getNestedTable());
		}

		if (!containsQuery) {
			SqlIdentifier joinedTable;
			for (Constraint tableJoin = tableRef.getJoin(); tableJoin != null; tableJoin = joinedTable.getJoin()) {
				joinedTable = tableJoin.getTable();
				if (containsSubQuery(joinedTable)) {
					return true;
				}
			}
		}

		return containsQuery;
	}

	/**
	 * True as soon as one FROM entry contains a derived table anywhere in its chain.
	 */
	private static boolean containsSubQueryTable(ExpressionList<SqlIdentifier> tables) throws Exception {
		boolean containsSubQueryTable = false;
		for (SqlIdentifier tableRef : tables) {
			if (containsSubQuery(tableRef)) {
				containsSubQueryTable = true;
				break;
			}
		}

		return containsSubQueryTable;
	}

	private static AbstractSelectQuery checkFromSubQuery(AbstractSelectQuery statement) throws Exception {
		if (statement instanceof GroupedQuery) {
			if (containsSubQuery(statement.getFromTable())) {
				return statement;
			}
			return statement;
		}

		return statement;
	}

	// the smaller of two constant limits
	private static AbstractValue minLimit(AbstractValue limit, AbstractValue innerLimit) throws Exception {
		// The inner limit wins only when it is a constant and the outer one is not, or when both
		// are constants and the inner is smaller. Values read as integers with -1 as the default.
		// Examples: outer 10, inner 5 gives 5; no outer limit, inner 5 gives 5; an inner limit
		// that is not a constant keeps the outer one.
		AbstractValue result = limit;
		if (innerLimit instanceof ResourceBinding) {
			if (limit instanceof ResourceBinding) {
				int outerValue = limit.getValue().asInt(-1);
				if (innerLimit.getValue().asInt(-1) < outerValue) {
					result = innerLimit;
				}
			} else {
				result = innerLimit;
			}
		}

		return result;
	}

	/**
	 * Returns plain tables as they are. A nested join gets its nested table resolved recursively;
	 * a table with a join gets its join criteria re-pointed with resolveCriteriaTableRefs and its
	 * joined table resolved recursively. Changed parts are rebuilt as copies, so the input chain
	 * is not changed.
	 */
	private static SqlIdentifier resolveTableRefs(SqlIdentifier tableRef, ExpressionList<SqlIdentifier> tables) throws Exception {
		SqlIdentifier tableRefClone = tableRef;
		if (!isPlainTable(tableRef)) {
			if (tableRef.isNestedJoin()) {
				SqlIdentifier nestedTable = resolveTableRefs(tableRef.getNestedTable(), tables);
				tableRef = new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(), tableRef.getAlias(),
						tableRef.getJoin(), nestedTable, tableRef.getSubQuery(), tableRef.getTableExpression());
				tableRefClone = tableRef;
			}

			if (tableRef.hasJoin()) {
				Constraint tableJoin = tableRef.getJoin();
				Expression joinCriteria = resolveCriteriaTableRefs(tableJoin.getCriteria(), tables);
				SqlIdentifier rightTable = resolveTableRefs(tableJoin.getTable(), tables);
				Constraint newJoin = new Constraint(tableJoin.getJoinType(), rightTable, joinCriteria, tableJoin.getUsingColumns(),
						tableJoin.getJoinHint());
				tableRefClone = new SqlIdentifier(tableRef.getDatabase(), tableRef.getSchema(), tableRef.getName(), tableRef.getAlias(),
						newJoin, tableRef.getNestedTable(), tableRef.getSubQuery(), tableRef.getTableExpression());
			}
		}

		return tableRefClone;
	}

	// merges a derived table of the FROM clause into the outer query
	private static GroupedQuery mergeFromTable(GroupedQuery statement, SqlIdentifier mergedTable) throws Exception {
		// Folds the derived table into the outer statement. The inner query is itself merged and
		// its table aliases resolved; the outer select list is rewritten to the inner expressions.
		// WHERE, HAVING, GROUP BY and ORDER BY are combined with the inner query's, and LIMIT
		// takes the smaller constant. Finally the FROM table is replaced by the inner FROM. When
		// the inner query cannot be merged, the statement is returned untouched.
		ExpressionList<QualifiedObject> selectColumns = statement.getSelectColumns();
		Expression criteria2 = statement.getHaving();
		Expression criteria = statement.getWhere();
		ExpressionList<ColumnRef> orderBy = statement.getOrderBy();
		ExpressionList<AbstractValue> groupByList = statement.getGroupBy();
		statement.isForUpdate();
		AbstractValue limit = statement.getLimit();
		AbstractValue offset = statement.getOffset();
		statement.getHints();
		SqlIdentifier t1 = statement.getFromTable();

		AbstractSelectQuery t2 = mergedTable.getSubQuery();
		AbstractSelectQuery t3 = t2;
		if (QueryUtils.isTableless(t2)) {
			// A tableless inner query gets a placeholder FROM table so the steps below that read
			// its FROM table find one; such queries skip the canMergeQuery check.
			if (null == t2.getFromTable()) {
				t2.setFromTable(new SqlIdentifier("NO_TABLE_QUERY_TABLE"));
			}
		} else {
			try {
				t3 = inlineTableExpr(t2);
			} catch (Exception error) {
				// the inner query is merged as it is
			}

			// The check runs again on the inner query as it is after its own merge, which can
			// differ from the check the caller made.
			if (!canMergeQuery(statement, t3)) {
				return statement;
			}
		}

		AbstractSelectQuery resolvedQuery = resolveTableAliases(t3);
		ExpressionList<QualifiedObject> selectColumns2 = resolvedQuery.getSelectColumns();

		SqlIdentifier newTableRef = mergedTable;
		// When alias resolution returned a different query, a new derived-table identifier carries
		// it under the original name and alias.
		if (t2 != resolvedQuery) {
			newTableRef = new SqlIdentifier(resolvedQuery, mergedTable.getName(), mergedTable.getAlias());
		}

		ExpressionList<QualifiedObject> newSelectColumns = replaceColumnsFromTable(selectColumns, newTableRef);

		// When the inner query has joins, TableAliasBinder re-binds the outer statement's columns
		// through the inner select list, keyed by the unquoted derived alias. The lists are read
		// back afterwards because the binder works on the statement itself.
		if (hasJoins(resolvedQuery)) {
			Hashtable<String, ExpressionList<QualifiedObject>> tableReferences = new Hashtable<String, ExpressionList<QualifiedObject>>();
			tableReferences.put(StringUtil.unquote(newTableRef.getAlias()), selectColumns2);

			TableAliasBinder aliasResolver = new TableAliasBinder(tableReferences);
			statement.setSelectColumns(newSelectColumns);
			aliasResolver.bind(new SqlStatement(null, statement, CommandType.SELECT));
			newSelectColumns = statement.getSelectColumns();
			criteria = statement.getWhere();
			criteria2 = statement.getHaving();
			orderBy = statement.getOrderBy();
			groupByList = statement.getGroupBy();
		}

		// An inner query without joins that has WHERE, ORDER BY or GROUP BY is rewritten by
		// CriteriaRewriter against an identifier that carries the outer FROM alias as both name
		// and alias.
		if ((resolvedQuery.getWhere() != null || resolvedQuery.getOrderBy().size() > 0 || resolvedQuery.getGroupBy().size() > 0)
				&& !containsJoins(resolvedQuery)) {
			new CriteriaRewriter(new SqlIdentifier(t1.getAlias(), t1.getAlias()))
					.rewrite(new SqlStatement(null, resolvedQuery, CommandType.SELECT));
		}

		// The inner select columns, rewritten for the outer alias, are the targets that outer
		// column references are resolved to.
		ExpressionList<QualifiedObject> assignedReferences = getInnerColumns(newTableRef);
		// WHERE becomes outer WHERE, with columns replaced, AND inner WHERE; HAVING becomes a
		// clone of the outer HAVING AND inner HAVING, either alone when the other is null.
		Expression newWhere = combineCriteria(replaceCriteriaColumns(criteria, assignedReferences), resolvedQuery.getWhere());
		Expression newHaving = appendCriteria(criteria2, ((GroupedQuery) resolvedQuery).getHaving());

		for (int index = 0; index < orderBy.size(); index++) {
			ColumnRef querySortColumn = orderBy.get(index);
			AbstractValue queryExpression = querySortColumn.getExpression();
			if (queryExpression instanceof ColumnRef2) {
				QualifiedObject sortColumn = resolveColumn((QualifiedObject) queryExpression, assignedReferences);
				// Entries are replaced only when resolveColumn returned a different object.
				if (sortColumn != queryExpression) {
					orderBy.set(index, new ColumnRef(sortColumn, querySortColumn.getDirection(), querySortColumn.getNullsPosition(),
							querySortColumn.getCollation()));
				}
			}
		}
		// The inner ORDER BY entries are appended after the outer ones: outer ORDER BY a with
		// inner ORDER BY b gives a, b.
		ExpressionList<ColumnRef> newOrderBy = mergeOrderBy(orderBy, resolvedQuery.getOrderBy(), newTableRef);

		for (int index = 0; index < groupByList.size(); index++) {
			AbstractValue groupByItem = groupByList.get(index);
			if (groupByItem instanceof ColumnRef2) {
				QualifiedObject groupByItemClone = resolveColumn((QualifiedObject) groupByItem, assignedReferences);
				if (groupByItemClone != groupByItem) {
					groupByList.set(index, groupByItemClone);
				}
			}
		}
		ExpressionList<AbstractValue> newGroupBy = appendGroupBy(groupByList, resolvedQuery.getGroupBy());

		// OFFSET stays the outer one; only LIMIT is combined.
		AbstractValue newLimit = minLimit(limit, resolvedQuery.getLimit());

		// An inner query with several FROM entries takes over the FROM list; this is refused when
		// the outer FROM table has joins.
		if (QueryUtils.hasMultipleSources(resolvedQuery)) {
			if (t1.hasJoin()) {
				throwUnsupported("resolveMainTableWithQuery", statement);
			}

			ExpressionList<SqlIdentifier> nestedTables = ((GroupedQuery) resolvedQuery).getTables();
			statement.setSelectColumns(newSelectColumns);
			statement.setHaving(newHaving);
			statement.setWhere(newWhere);
			statement.setOrderBy(newOrderBy);
			statement.setGroupBy(newGroupBy, statement.isWithRollup());
			statement.setTables(nestedTables);
			return statement;
		}

		SqlIdentifier joinedChain = t1;
		// Only when the outer FROM table's name starts with NESTED_QUERY is it replaced by the
		// inner FROM table; any other FROM chain is kept as it is.
		if (t1.getName().startsWith("NESTED_QUERY")) {
			SqlIdentifier t11 = resolvedQuery.getFromTable();
			if (t1.getJoin() == null) {
				// Without an outer join, the inner table is taken with its own joins, under the
				// inner alias when those joins exist and under the outer alias otherwise.
				String tableAlias = hasJoins(resolvedQuery) ? t11.getAlias() : t1.getAlias();
				joinedChain = new SqlIdentifier(t11.getDatabase(), t11.getSchema(), t11.getName(), tableAlias, t11.getJoin(),
						t11.getNestedTable(), t11.getSubQuery(), t1.getTableExpression());
			} else {
				Constraint joinClause = t1.getJoin();
				// With an outer join, the inner table name is used under the outer alias and the
				// outer join is kept, its criteria rewritten to the inner columns.
				Expression joinClauseCriteria = replaceCriteriaColumns(joinClause.getCriteria(), assignedReferences);
				if (joinClauseCriteria != joinClause.getCriteria()) {
					joinClause = new Constraint(joinClause.getJoinType(), joinClause.getTable(), joinClauseCriteria,
							joinClause.getUsingColumns(), joinClause.getJoinHint());
				}

				joinedChain = new SqlIdentifier(t11.getDatabase(), t11.getSchema(), t11.getName(), t1.getAlias(), joinClause,
						t1.getNestedTable(), null, t1.getTableExpression());
			}
		}

		statement.setSelectColumns(newSelectColumns);
		statement.setHaving(newHaving);
		statement.setWhere(newWhere);
		statement.setOrderBy(newOrderBy);
		statement.setGroupBy(newGroupBy, statement.isWithRollup());
		statement.setFromTable(joinedChain);
		statement.setLimit(newLimit);
		statement.setOffset(offset);
		return statement;
	}

	/**
	 * Each derived table in the join chain is merged when that is allowed and it has no WHERE, and
	 * otherwise this fails as unsupported. A plain joined table is appended to the chain built so
	 * far.
	 */
	private static GroupedQuery mergeJoinedTables(GroupedQuery statement, SqlIdentifier[] finalTableRef) throws Exception {
		// finalTableRef is a one-element in-out slot: it brings in the start of the chain and
		// takes back the rebuilt chain, which also becomes the statement's FROM table.
		SqlIdentifier t1 = finalTableRef[0];
		Constraint joinClause = t1.getJoin();
		// The first table is copied without its join or nesting; each joined table is then
		// appended to this copy in order.
		SqlIdentifier joinedChain = new SqlIdentifier(t1.getDatabase(), t1.getSchema(), t1.getName(), t1.getAlias(), null, null,
				t1.getSubQuery(), t1.getTableExpression());
		SqlIdentifier t2;
		for (; joinClause != null; joinClause = t2.getJoin()) {
			t2 = joinClause.getTable();
			if (t2.isSubQuery()) {
				AbstractSelectQuery mergedTable = t2.getSubQuery();
				boolean noCriteria = null == mergedTable.getWhere();
				if (canMergeQuery(statement, mergedTable) && noCriteria) {
					// Merging updates the outer select list and criteria, while the joined table
					// becomes a plain table under the derived alias with its join criteria
					// rewritten to the inner columns.
					statement = mergeFromTable(statement, t2);
					SqlIdentifier mergedRef = new SqlIdentifier(t2.getDatabase(), t2.getSchema(), mergedTable.getName(), t2.getAlias());
					ExpressionList<QualifiedObject> assignedReferences = getInnerColumns(t2);
					Expression joinCriteria = replaceCriteriaColumns(joinClause.getCriteria(), assignedReferences);
					joinedChain = appendJoin(joinedChain, mergedRef, joinClause.getJoinType(), joinCriteria);
				} else {
					throwUnsupported(tableExprWithQueryStep, statement);
				}
			} else {
				joinedChain = appendJoin(joinedChain, new SqlIdentifier(t2.getDatabase(), t2.getSchema(), t2.getName(), t2.getAlias(), null,
						t2.getNestedTable(), t2.getSubQuery(), t2.getTableExpression()), joinClause.getJoinType(), joinClause.getCriteria());
			}
		}

		finalTableRef[0] = joinedChain;
		statement.setFromTable(finalTableRef[0]);

		return statement;
	}

	/**
	 * Appends each inner sort entry to the outer list in place, rewriting its expression with
	 * ContextRewriter when process reports a change, and keeping direction, nulls position and
	 * collation. The outer list is returned, so outer entries stay first.
	 */
	private static ExpressionList<ColumnRef> mergeOrderBy(ExpressionList<ColumnRef> innerColumnRefs,
			ExpressionList<ColumnRef> sortColumns, SqlIdentifier tableRef) throws Exception {
		SqlIdentifier innerTableRef = new SqlIdentifier(tableRef.getSubQuery().getFromTable().getAlias(), tableRef.getAlias());

		for (int index = 0; index < sortColumns.size(); index++) {
			ColumnRef querySortColumn = sortColumns.get(index);
			ExpressionProcessor columnScanner = new ContextRewriter(innerTableRef);
			if (columnScanner.process(querySortColumn.getExpression())) {
				AbstractValue queryExpression = columnScanner.getResult();
				querySortColumn = new ColumnRef(queryExpression, querySortColumn.getDirection(), querySortColumn.getNullsPosition(),
						querySortColumn.getCollation());
			}
			innerColumnRefs.add(querySortColumn);
		}

		return innerColumnRefs;
	}

	/**
	 * Appends the inner GROUP BY items to the outer list in place and returns that same list.
	 */
	private static ExpressionList<AbstractValue> appendGroupBy(ExpressionList<AbstractValue> criteriaList,
			ExpressionList<AbstractValue> innerCriteria) throws Exception {
		for (AbstractValue queryExpression : innerCriteria) {
			criteriaList.add(queryExpression);
		}

		return criteriaList;
	}

	/**
	 * The select list is changed in place and returned, so callers receive the same list they
	 * passed.
	 */
	private static ExpressionList<QualifiedObject> resolveSelectTableRefs(ExpressionList<QualifiedObject> selectColumns,
			ExpressionList<SqlIdentifier> tables) throws Exception {
		ExpressionList<QualifiedObject> result = selectColumns;
		for (int index = 0; index < selectColumns.size(); index++) {
			selectColumns.set(index, resolveColumnTable(selectColumns.get(index), tables));
		}

		return result;
	}

	/**
	 * Only QualifiedObject items are re-pointed; other GROUP BY items stay in place.
	 */
	private static ExpressionList<AbstractValue> resolveGroupByTableRefs(ExpressionList<AbstractValue> groupByList,
			ExpressionList<SqlIdentifier> tables) throws Exception {
		ExpressionList<AbstractValue> result = groupByList;
		for (int index = 0; index < groupByList.size(); index++) {
			AbstractValue groupByItem = groupByList.get(index);
			if (groupByItem instanceof QualifiedObject) {
				groupByList.set(index, resolveColumnTable((QualifiedObject) groupByItem, tables));
			}
		}

		return result;
	}

	/**
	 * Column sort expressions get new ColumnRef wrappers with the same direction, nulls position
	 * and collation; other sort expressions stay.
	 */
	private static ExpressionList<ColumnRef> resolveOrderByTableRefs(ExpressionList<ColumnRef> orderBy,
			ExpressionList<SqlIdentifier> tables) throws Exception {
		ExpressionList<ColumnRef> result = orderBy;
		for (int index = 0; index < orderBy.size(); index++) {
			ColumnRef querySortColumn = orderBy.get(index);
			if (querySortColumn.getExpression() instanceof QualifiedObject) {
				QualifiedObject sortColumn = resolveColumnTable((QualifiedObject) querySortColumn.getExpression(), tables);
				orderBy.set(index, new ColumnRef(sortColumn, querySortColumn.getDirection(), querySortColumn.getNullsPosition(),
						querySortColumn.getCollation()));
			}
		}

		return result;
	}

	/**
	 * Returns a copy of the criteria with column tables re-pointed by resolveColumnTable.
	 * Sub-query criteria and a ProtocolRecord whose target is not a column come back as the same
	 * object.
	 */
	private static Expression resolveCriteriaTableRefs(Expression criteria, ExpressionList<SqlIdentifier> tables) throws Exception {
		Expression result = criteria;
		if (criteria instanceof LogicalExpression2) {
			LogicalExpression2 logicalOp = (LogicalExpression2) criteria;
			AbstractValue left = logicalOp.getLeft();
			AbstractValue right = logicalOp.getRight();
			if (left instanceof Expression) {
				left = resolveCriteriaTableRefs((Expression) left, tables);
			}
			if (right instanceof Expression) {
				right = resolveCriteriaTableRefs((Expression) right, tables);
			}
			result = new LogicalExpression2(left, logicalOp.getOperator(), right);
		} else if (criteria instanceof WrapperValue) {
			// sub-query criteria keep their own references
		} else if (criteria instanceof NegatedExpression) {
			Expression operand = resolveCriteriaTableRefs((Expression) ((NegatedExpression) criteria).getOperand(), tables);
			result = new NegatedExpression(operand);
		} else if (criteria instanceof ProtocolRecord) {
			ProtocolRecord condition = (ProtocolRecord) criteria;
			AbstractValue target = condition.getTarget();
			if (target instanceof QualifiedObject) {
				QualifiedObject resolvedTarget = resolveColumnTable((QualifiedObject) target, tables);
				result = new ProtocolRecord(resolvedTarget, condition.getFirstOperand(), condition.getSecondOperand(), condition.getOperator());
			}
		} else if (criteria instanceof BinaryExpression2) {
			BinaryExpression2 comparison = (BinaryExpression2) criteria;
			AbstractValue left = comparison.getLeft();
			AbstractValue right = comparison.getRight();
			if (left instanceof QualifiedObject) {
				left = resolveColumnTable((QualifiedObject) left, tables);
			}
			if (right instanceof QualifiedObject) {
				right = resolveColumnTable((QualifiedObject) right, tables);
			}
			result = new BinaryExpression2(left, comparison.getOperator(), comparison.getCustomOperator(), right);
		}

		return result;
	}

	/**
	 * Returns criteria with each column operand of a comparison replaced through resolveColumn.
	 * Logical, negated and comparison nodes are always rebuilt, so a caller's identity test sees a
	 * new object for them even when nothing was replaced. Null, sub-query and ProtocolRecord
	 * criteria come back as the same object.
	 */
	private static Expression replaceCriteriaColumns(Expression criteria, ExpressionList<QualifiedObject> columns) throws Exception {
		Expression result = criteria;
		if (criteria instanceof LogicalExpression2) {
			LogicalExpression2 logicalOp = (LogicalExpression2) criteria;
			AbstractValue left = logicalOp.getLeft();
			AbstractValue right = logicalOp.getRight();
			if (left instanceof Expression) {
				left = replaceCriteriaColumns((Expression) left, columns);
			}
			if (right instanceof Expression) {
				right = replaceCriteriaColumns((Expression) right, columns);
			}
			result = new LogicalExpression2(left, logicalOp.getOperator(), right);
		} else if (criteria instanceof WrapperValue) {
			// sub-query criteria stay unchanged
		} else if (criteria instanceof NegatedExpression) {
			Expression operand = replaceCriteriaColumns((Expression) ((NegatedExpression) criteria).getOperand(), columns);
			result = new NegatedExpression(operand);
		} else if (criteria instanceof ProtocolRecord) {
			// stays unchanged
		} else if (criteria instanceof BinaryExpression2) {
			BinaryExpression2 comparison = (BinaryExpression2) criteria;
			AbstractValue left = comparison.getLeft();
			AbstractValue right = comparison.getRight();
			if (left instanceof QualifiedObject) {
				left = resolveColumn((QualifiedObject) left, columns);
			}
			if (right instanceof QualifiedObject) {
				right = resolveColumn((QualifiedObject) right, columns);
			}
			result = new BinaryExpression2(left, comparison.getOperator(), comparison.getCustomOperator(), right);
		}

		return result;
	}

	private static boolean hasJoins(AbstractSelectQuery statement) {
		// True only for a non-null statement with at least one join.
		return statement != null && statement.getJoins().size() > 0;
	}

	/**
	 * Lists the derived query's column references, each rewritten by ContextRewriter against an
	 * identifier holding the inner FROM alias as name and the derived alias as alias. When the
	 * inner query selects a wildcard, or the rewriter yields null, the column is kept as it is.
	 */
	private static ExpressionList<QualifiedObject> getInnerColumns(SqlIdentifier tableRef) throws Exception {
		ExpressionList<QualifiedObject> innerColumns = new ExpressionList<QualifiedObject>();
		for (QualifiedObject innerColumn : tableRef.getSubQuery().getColumnRefs()) {
			QualifiedObject column = innerColumn;
			if (!tableRef.getSubQuery().hasWildcard()) {
				SqlIdentifier aliasTable = new SqlIdentifier(tableRef.getSubQuery().getFromTable().getAlias(), tableRef.getAlias());
				ExpressionProcessor columnScanner = new ContextRewriter(aliasTable);
				columnScanner.process(innerColumn);
				QualifiedObject rewritten = (QualifiedObject) columnScanner.getResult();
				if (rewritten != null) {
					column = rewritten;
				}
			}
			innerColumns.add(column);
		}

		return innerColumns;
	}

	/**
	 * Joins the two criteria with AND, outer first; with only one present, that one is returned,
	 * and with neither, null.
	 */
	private static Expression combineCriteria(Expression criteria, Expression innerCriteria) throws Exception {
		Expression result = criteria;
		if (criteria != null && innerCriteria != null) {
			result = new LogicalExpression2(criteria, LogicalOp.And, innerCriteria);
		} else if (criteria != null) {
			result = criteria;
		} else if (innerCriteria != null) {
			result = innerCriteria;
		}

		return result;
	}

	/**
	 * Like combineCriteria, but the outer criteria are cloned before the AND is built.
	 */
	private static Expression appendCriteria(Expression criteria, Expression innerCriteria) throws Exception {
		Expression result = criteria;
		if (innerCriteria != null) {
			if (criteria != null) {
				result = new LogicalExpression2((AbstractValue) criteria.clone(), LogicalOp.And, innerCriteria);
			} else {
				result = innerCriteria;
			}
		}

		return result;
	}

	// replaces columns of the derived table by the inner query's expressions
	private static ExpressionList<QualifiedObject> replaceColumnsFromTable(ExpressionList<QualifiedObject> selectColumns,
			SqlIdentifier tableRef) throws Exception {
		ExpressionList<QualifiedObject> result = new ExpressionList<QualifiedObject>();
		for (int index = 0; index < selectColumns.size(); index++) {
			QualifiedObject querySelectColumn = selectColumns.get(index);
			ExpressionList<QualifiedObject> innerColumns = new ExpressionList<QualifiedObject>();
			boolean matched = false;
			if (querySelectColumn.getTable() != null) {
				if (StringUtil.isSameAlias(StringUtil.unquote(querySelectColumn.getTable().getAlias()), tableRef.getAlias())) {
					innerColumns = tableRef.getSubQuery().getSelectColumns();
					matched = true;
				}
			} else {
				innerColumns = tableRef.getSubQuery().getSelectColumns();
				matched = true;
			}

			if (matched) {
				if (querySelectColumn instanceof WildcardName) {
					for (QualifiedObject innerColumn : innerColumns) {
						if (innerColumn instanceof FunctionCall2) {
							result.add(innerColumn);
							continue;
						}

						ExpressionList<QualifiedObject> singleColumn = new ExpressionList<QualifiedObject>();
						singleColumn.add(innerColumn);
						SqlIdentifier columnTable;
						// An unqualified inner column is placed under the inner FROM table's name
						// and alias.
						if (innerColumn.getTable() != null) {
							columnTable = innerColumn.getTable();
						} else {
							SqlIdentifier innerFrom = tableRef.getSubQuery().getFromTable();
							columnTable = new SqlIdentifier(innerFrom.getName(), innerFrom.getAlias());
						}

						// A query with just this one column makes ContextRewriter expand the
						// wildcard to that column alone.
						GroupedQuery singleColumnQuery = new GroupedQuery(singleColumn, null, null, new ExpressionList<ColumnRef>(),
								new ExpressionList<AbstractValue>(), false, columnTable, new ExpressionList<ResourceBinding>(), false, null,
								null, false, null);
						SqlIdentifier singleColumnTable = new SqlIdentifier(null, null, tableRef.getName(), tableRef.getAlias(), null, null,
								singleColumnQuery, null);
						ContextRewriter qualifier = new ContextRewriter(singleColumnTable);
						qualifier.process(querySelectColumn);
						result.add((QualifiedObject) qualifier.getResult());
					}
				} else {
					ContextRewriter qualifier = new ContextRewriter(tableRef);
					qualifier.process(querySelectColumn);
					result.add((QualifiedObject) qualifier.getResult());
				}
			} else {
				result.add(querySelectColumn);
			}
		}

		return result;
	}

	/**
	 * True only for a table that is not a derived table, not a nested join and carries no join.
	 */
	private static boolean isPlainTable(SqlIdentifier tableRef) {
		return !tableRef.isSubQuery() && !tableRef.isNestedJoin() && !tableRef.hasJoin();
	}

	/**
	 * A qualified ColumnRef2 or wildcard is rebuilt on the table findTableForColumn finds, keeping
	 * its alias, whenever that is not the very object it already refers to. Function arguments
	 * that are columns are re-pointed in place in the function's own list, and a ValueHolder is
	 * rebuilt from both sides. Unqualified columns and other kinds are returned unchanged.
	 */
	private static QualifiedObject resolveColumnTable(QualifiedObject column, ExpressionList<SqlIdentifier> tables) throws Exception {
		QualifiedObject result = column;
		if (column instanceof ColumnRef2 && column.getTable() != null) {
			SqlIdentifier currentTable = column.getTable();
			SqlIdentifier resolvedTable = findTableForColumn(column, tables);
			if (resolvedTable != null && resolvedTable != currentTable) {
				if (column instanceof WildcardName) {
					result = new WildcardName(resolvedTable);
				} else {
					result = column.hasAlias() ? new ColumnRef2(resolvedTable, column.getName(), column.getAlias())
							: new ColumnRef2(resolvedTable, column.getName());
				}
			}
		} else if (column instanceof FunctionCall2) {
			FunctionCall2 function = (FunctionCall2) column;
			for (int index = 0; index < function.getArguments().size(); index++) {
				AbstractValue argument = function.getArguments().get(index);
				if (argument instanceof ColumnRef2) {
					function.getArguments().set(index, resolveColumnTable((QualifiedObject) argument, tables));
				}
			}
		} else if (column instanceof ValueHolder) {
			ValueHolder exprNode = (ValueHolder) column;
			BinaryExpr exprClause = exprNode.getExpression();
			AbstractValue leftExpr = exprClause.getLeft();
			AbstractValue rightExpr = exprClause.getRight();
			if (leftExpr instanceof QualifiedObject) {
				leftExpr = resolveColumnTable((QualifiedObject) leftExpr, tables);
			}
			if (rightExpr instanceof QualifiedObject) {
				rightExpr = resolveColumnTable((QualifiedObject) rightExpr, tables);
			}
			result = new ValueHolder(exprNode.getAlias(), new BinaryExpr(exprClause.getOperator(), leftExpr, rightExpr));
		}

		return result;
	}

	/**
	 * A statement qualifies for the rules only with at least one select column and a FROM table.
	 */
	private static boolean hasFrom(AbstractStatement statement) {
		boolean hasFrom = true;
		if (statement.getSelectColumns().size() == 0) {
			hasFrom = false;
		}
		if (statement.getFromTable() == null) {
			hasFrom = false;
		}
		return hasFrom;
	}

	private static boolean containsJoins(AbstractSelectQuery statement) {
		return statement != null && statement.getJoins().size() > 0;
	}

	/**
	 * True as soon as one select column is an aggregate per isAggregateExpression; an empty list
	 * gives false.
	 */
	private static boolean containsAggregate(ExpressionList<QualifiedObject> selectColumns) {
		boolean containsAggregate = false;

		for (QualifiedObject querySelectColumn : selectColumns) {
			if (isAggregateExpression(querySelectColumn)) {
				containsAggregate = true;
				break;
			}
		}

		return containsAggregate;
	}

	/**
	 * A function that is not an aggregate counts as one when any argument, at any depth, is an
	 * aggregate, so ROUND(SUM(x)) is true. An aggregate over exactly one constant argument is not
	 * counted, so MAX(5) is false while MAX(x) is true. Anything that is not a function call is
	 * false.
	 */
	protected static boolean isAggregateExpression(AbstractValue value) {
		boolean isAggregate = false;
		if (value instanceof FunctionCall2) {
			FunctionCall2 function = (FunctionCall2) value;
			ExpressionList<AbstractValue> arguments = function.getArguments();
			if (!FunctionRegistry.isAggregate(function.getName())) {
				for (AbstractValue argument : arguments) {
					if (isAggregateExpression(argument)) {
						return true;
					}
				}
				return isAggregate;
			}

			// an aggregate over a single constant does not count
			boolean constantArgument = 1 == arguments.size() && arguments.get(0) instanceof ResourceBinding;
			if (!constantArgument) {
				isAggregate = true;
			}
		}

		return isAggregate;
	}

	/**
	 * Single-value form of the aggregate test, used where one expression rather than a select list
	 * is checked.
	 */
	protected static boolean containsAggregate(AbstractValue value) { return isAggregateExpression(value); }

	/**
	 * Always throws. The statement is rendered to SQL with the builder of its own dialect, or the
	 * default builder when it has none, and the result fills the message; errorCode names the step
	 * that could not proceed.
	 */
	private static void throwUnsupported(String errorCode, AbstractStatement statement) throws Exception {
		SqlBuilder queryRenderer;
		if (null != statement.getDialect()) {
			queryRenderer = SqlBuilder.forDialect(statement.getDialect());
		} else {
			queryRenderer = SqlBuilder.create();
		}

		throw ErrorFactory.create(errorCode, "Normalization is not supported for the SQL statement '{0}'.",
				new Object[] { queryRenderer.render(statement) });
	}

	/**
	 * Builds the rule list in a fixed order. At most one implicit join rule is chosen, comma
	 * taking priority over natural, cross and inner, so setting cross and inner gives only
	 * ImplicitCrossJoin. The other rules follow in a set order: joins become explicit chains
	 * first, derived tables merge next, then DISTINCT and criteria rewrites run, and alias fixes
	 * and table alias resolution come last.
	 */
	private static ArrayList<NormalizationRule> collectJoinRules(NormalizationOptions options) {
		ArrayList<NormalizationRule> rules = new ArrayList<NormalizationRule>();

		if (options.isImplicitCommaJoin()) {
			rules.add(NormalizationRule.ImplicitCommaJoin);
		} else if (options.isImplicitNaturalJoin()) {
			rules.add(NormalizationRule.ImplicitNaturalJoin);
		} else if (options.isImplicitCrossJoin()) {
			rules.add(NormalizationRule.ImplicitCrossJoin);
		} else if (options.isImplicitInnerJoin()) {
			rules.add(NormalizationRule.ImplicitInnerJoin);
		}

		if (options.isAppendNestedQueryTableName()) {
			rules.add(NormalizationRule.AppendNestedQueryTableName);
		}

		if (options.isRightJoin()) {
			rules.add(NormalizationRule.RightJoin);
		}

		if (options.isNestedJoin()) {
			rules.add(NormalizationRule.NestedJoin);
		}

		if (options.isEquiInnerJoin()) {
			rules.add(NormalizationRule.EquiInnerJoin);
		}

		if (options.isTableExprWithQuery()) {
			rules.add(NormalizationRule.TableExprWithQuery);
		}

		if (options.isConstantColumn()) {
			rules.add(NormalizationRule.ConstantColumn);
		}

		if (options.isDistinct()) {
			rules.add(NormalizationRule.Distinct);
		}

		if (options.isCountDistinct()) {
			rules.add(NormalizationRule.Count_Distinct);
		}

		if (options.isCriteriaInJoin()) {
			rules.add(NormalizationRule.CriteriaInJoin);
		}

		if (options.isCriteriaWithSubQuery()) {
			rules.add(NormalizationRule.CriteriaWithSubQuery);
		}

		if (options.isSemiAntiJoin()) {
			rules.add(NormalizationRule.SemiAntiJoin);
		}

		if (options.isPredictTrue()) {
			rules.add(NormalizationRule.PredictTrue);
		}

		if (options.isCriteriaWithNot()) {
			rules.add(NormalizationRule.CriteriaWithNot);
		}

		if (options.isCriteria()) {
			rules.add(NormalizationRule.Criteria);
		}

		if (options.isMinimizeCriteria()) {
			rules.add(NormalizationRule.MinimizeCriteria);
		}

		if (options.isFormulaAlias()) {
			rules.add(NormalizationRule.FormulaAlias);
		}

		if (options.isFixUniqueAlias()) {
			rules.add(NormalizationRule.FixUniqueAlias);
		}

		if (options.isOperationExpression()) {
			rules.add(NormalizationRule.OperationExpression);
		}

		if (options.isResolveTableAlias()) {
			rules.add(NormalizationRule.ResolveTableAlias);
		}

		return rules;
	}
}
