/*
 * Rewrites parsed query trees by overriding the QueryVisitor hooks for conditions, table
 * references, projections and expressions. An expression that holds a ColumnIdentifier or
 * BinaryExpression2 node goes to a fresh ExpressionFlattener and is replaced by its result.
 * Conditions are rebuilt so that only the affected comparison sides are flattened. A new
 * SpecialNodeRewriter handles each nested subquery. Projections also turn IF calls into CASE and
 * move NEGATE out of single-argument aggregates.
 */
package GardeZa;

class SpecialNodeRewriter extends QueryVisitor {

	/**
	 * True for ColumnIdentifier or BinaryExpression2 nodes, found through function arguments and
	 * boolean conditions. Null arguments are skipped.
	 */
	private static boolean containsSpecialNode(AbstractItem node) {
		boolean containsSpecialNode = false;

		if (node instanceof ColumnIdentifier) {
			containsSpecialNode = true;
		} else if (node instanceof BinaryExpression2) {
			containsSpecialNode = true;
		} else if (node instanceof FunctionSymbol) {
			FunctionSymbol e = (FunctionSymbol) node;

			for (AbstractItem expr : e.getArguments()) {
				if (expr == null)
					continue;

				// The flag is overwritten for each argument, so the break below is what keeps a
				// found node from being lost to a later argument.
				containsSpecialNode = containsSpecialNode(expr);

				if (containsSpecialNode)
					break;
			}
		} else if (node instanceof BaseExpression) {
			containsSpecialNode = containsSpecialExpr((BaseExpression) node);
		}

		return containsSpecialNode;
	}

	/**
	 * Only comparisons and logical expressions are searched; every other BaseExpression reports
	 * false.
	 */
	private static boolean containsSpecialExpr(BaseExpression expr) {
		boolean containsSpecialNode = false;

		if (expr instanceof ComparisonExpression) {
			ComparisonExpression e = (ComparisonExpression) expr;
			AbstractItem left = e.getLeft(), right = e.getRight();
			containsSpecialNode = containsSpecialNode(left) || containsSpecialNode(right);
		} else if (expr instanceof LogicalExpression) {
			LogicalExpression e = (LogicalExpression) expr;
			// Only sides that are BaseExpressions are searched; other operands report false.
			containsSpecialNode = e.getLeft() instanceof BaseExpression && containsSpecialExpr((BaseExpression) e.getLeft());

			if (!containsSpecialNode) {
				containsSpecialNode = e.getRight() instanceof BaseExpression && containsSpecialExpr((BaseExpression) e.getRight());
			}
		}

		return containsSpecialNode;
	}

	/**
	 * Returns a rebuilt node for comparisons and logical expressions, and the input itself for any
	 * other type.
	 */
	private static BaseExpression rewriteSpecialExpr(BaseExpression expr) throws Exception {
		BaseExpression newExpr = expr;

		if (expr instanceof ComparisonExpression) {
			ComparisonExpression e = (ComparisonExpression) expr;
			AbstractItem left = e.getLeft();

			if (containsSpecialNode(left)) {
				// Each side gets its own ExpressionFlattener, whose result replaces just that
				// side.
				ExpressionFlattener xrw = new ExpressionFlattener();
				xrw.flatten(left);
				left = xrw.getResult();
			}

			AbstractItem right = e.getRight();

			if (containsSpecialNode(right)) {
				ExpressionFlattener xrw = new ExpressionFlattener();
				xrw.flatten(right);
				right = xrw.getResult();
			}

			// A new comparison is built even when only one side changed; the operator and escape
			// are kept.
			newExpr = new ComparisonExpression(left, e.getOperator(), e.getEscape(), right);
		} else if (expr instanceof LogicalExpression) {
			LogicalExpression e = (LogicalExpression) expr;
			AbstractItem left = e.getLeft();

			if (left instanceof BaseExpression) {
				// Only branches that hold a special node are rewritten; the others keep their
				// original objects inside the new LogicalExpression.
				if (containsSpecialExpr((BaseExpression) left)) {
					left = rewriteSpecialExpr((BaseExpression) left);
				}
			}

			AbstractItem right = e.getRight();

			if (right instanceof BaseExpression) {
				if (containsSpecialExpr((BaseExpression) right)) {
					right = rewriteSpecialExpr((BaseExpression) right);
				}
			}

			newExpr = new LogicalExpression(left, e.getOperator(), right);
		}

		return newExpr;
	}

	@Override
	protected BaseExpression rewriteCondition(BaseExpression expr) throws Exception {
		if (containsSpecialExpr(expr)) {
			expr = rewriteSpecialExpr(expr);
		}

		return expr;
	}

	@Override
	protected TableRef rewriteTableRef(TableRef tableRef) throws Exception {
		// A TableRef is rebuilt only when the subquery, the parent chain or the joined reference
		// reports a change. An unchanged reference therefore returns the same object, and callers
		// compare by identity.
		AbstractRowSource subQuery = tableRef.getNestedRef();
		TableRef parentTableRef = tableRef.getParent();
		JoinRef joiner = tableRef.getRowSource();

		boolean subQueryRewritten = false;

		if (subQuery != null) {
			SpecialNodeRewriter xrw = new SpecialNodeRewriter();
			// The boolean from rewriteStatement marks a change; the same subQuery object is passed
			// on to the rebuilt TableRef.
			subQueryRewritten = xrw.rewriteStatement(new SqlText(subQuery));
		}

		if (parentTableRef != null) {
			TableRef rewrittenParentTableRef = rewriteTableRef(parentTableRef);

			if (rewrittenParentTableRef != parentTableRef) {
				parentTableRef = rewrittenParentTableRef;
				subQueryRewritten = true;
			}
		}

		if (joiner != null) {
			TableRef right = rewriteTableRef(joiner.getTableRef());

			if (right != joiner.getTableRef()) {
				// The join type, condition, using list and flags are carried over; only the joined
				// reference changes.
				joiner = new JoinRef(joiner.getJoinType(), right, joiner.getCondition(), joiner.getUsing(), joiner.getFlags());
				subQueryRewritten = true;
			}
		}

		if (subQueryRewritten) {
			tableRef = new TableRef(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getName(), tableRef.getAlias(),
					joiner, parentTableRef, subQuery, tableRef.getOwner());
		}

		return tableRef;
	}

	@Override
	protected NamedEntity rewriteProjection(NamedEntity expr) throws Exception {
		// Flattening runs first, so an expression with a special node never reaches the IF or
		// aggregate rewrites.
		if (containsSpecialNode(expr)) {
			ExpressionFlattener xlat = new ExpressionFlattener();
			xlat.flatten(expr);
			return (NamedEntity) xlat.getResult();
		}

		if (expr instanceof FunctionSymbol && StringUtil2.equalsIgnoreCase("IF", expr.getPrimaryName())) {
			// IF(...) becomes CASE with a null leading operand
			FunctionSymbol call = (FunctionSymbol) expr;
			CloneableList args = new CloneableList();
			// The null fills the CASE operand slot, so IF(c, a, b) becomes CASE(null, c, a, b).
			args.add(null);

			for (AbstractItem arg : call.getArguments()) {
				args.add(arg);
			}

			return new FunctionSymbol("CASE", call.getPosition(), args);
		}

		// Handles AGG(NEGATE(x)) as NEGATE(AGG'(x)), because min(-x) = -max(x). Other aggregates
		// keep their name; COUNT is left as it is, since the count of -x is the count of x.
		if (QueryNormalizer.isAggregate(expr)) {
			FunctionSymbol call = (FunctionSymbol) expr;

			// Only single-argument aggregates whose argument is a function call are examined.
			if (1 == call.getArguments().size()) {
				if (call.getArguments().get(0) instanceof FunctionSymbol) {
					FunctionSymbol arg = (FunctionSymbol) call.getArguments().get(0);

					if (StringUtil2.equalsIgnoreCase("NEGATE", arg.getPrimaryName()) && !StringUtil2.equalsIgnoreCase("COUNT", call.getPrimaryName())) {
						// pull NEGATE out of the aggregate, swapping MIN and MAX
						AbstractItem expr_ = arg.getArguments().get(0);

						if (StringUtil2.equalsIgnoreCase("MIN", call.getPrimaryName())) {
							call = new FunctionSymbol("MAX", call.getPosition(), call.getArguments());
							call.getArguments().set(0, expr_);
						} else if (StringUtil2.equalsIgnoreCase("MAX", call.getPrimaryName())) {
							call = new FunctionSymbol("MIN", call.getPosition(), call.getArguments());
							call.getArguments().set(0, expr_);
						} else {
							call.getArguments().set(0, expr_);
						}

						// The NEGATE node's argument list now holds the aggregate, so
						// MIN(NEGATE(x)) becomes NEGATE(MAX(x)). An aggregate other than MIN or
						// MAX keeps its own name around x.
						arg.getArguments().set(0, call);
						return new FunctionSymbol("NEGATE", call.getPosition(), arg.getArguments());
					} else {
						return super.rewriteProjection(expr);
					}
				}
			}
		}

		// Non-aggregates, and aggregates with another argument count or a non-function argument,
		// are returned unchanged without calling the superclass.
		return expr;
	}

	@Override
	protected AbstractItem rewriteExpression(AbstractItem expr) throws Exception {
		// Expressions without a special node fall through to the superclass rewrite.
		if (containsSpecialNode(expr)) {
			ExpressionFlattener xrw = new ExpressionFlattener();
			xrw.flatten(expr);
			return xrw.getResult();
		}

		return super.rewriteExpression(expr);
	}

}
