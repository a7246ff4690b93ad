/*
 * Query rewriter that finds condition trees containing ValueHolder or BinaryExpr nodes and passes
 * those parts through ExpressionRewriter. It also turns IF calls into CASE and moves NEGATE
 * outside aggregates. containsConditional and containsConditionalNode recurse through values and
 * expressions to detect such nodes, and wrapConditionals rebuilds only the branches that need it.
 * Changed nodes come back as new instances, so callers such as rewriteTableRef detect a change by
 * comparing references.
 */
package LanneTro;

class LogicalOperator extends QueryRewriter {

    /**
     * Returns true on the first ValueHolder or BinaryExpr reached. Function calls are searched
     * argument by argument, skipping null arguments and stopping at the first hit.
     */
    private static boolean containsConditional(AbstractValue item) {

        boolean found = false;

        if (item instanceof ValueHolder) {
            found = true;
        } else if (item instanceof BinaryExpr) {
            found = true;
        } else if (item instanceof FunctionCall2) {
            for (AbstractValue argument : ((FunctionCall2) item).getArguments()) {

                if (argument == null) {
                    continue;
                }

                found = containsConditional(argument);
                if (found) {
                    break;
                }
            }
        } else if (item instanceof Expression) {
            found = containsConditionalNode((Expression) item);
        }

        return found;
    }

    private static boolean containsConditionalNode(Expression item) {

        boolean found = false;

        // For a comparison both operand values are searched. For a logical node only sides that
        // are themselves Expression nodes are followed, so other value types there are not
        // inspected.
        if (item instanceof BinaryExpression2) {
            BinaryExpression2 result = (BinaryExpression2) item;
            AbstractValue left = result.getLeft();
            AbstractValue right = result.getRight();

            found = containsConditional(left) || containsConditional(right);
        } else if (item instanceof LogicalExpression2) {
            LogicalExpression2 result2 = (LogicalExpression2) item;

            found = result2.getLeft() instanceof Expression && containsConditionalNode((Expression) result2.getLeft());
            if (!found) {
                found = result2.getRight() instanceof Expression && containsConditionalNode((Expression) result2.getRight());
            }
        }

        return found;
    }

    private static Expression wrapConditionals(Expression item) throws Exception {
        // Nodes of any other type come back as the same object.
        Expression result = item;

        if (item instanceof BinaryExpression2) {
            BinaryExpression2 result2 = (BinaryExpression2) item;
            AbstractValue left = result2.getLeft();

            // Each side holding such a node is replaced by ExpressionRewriter's result, and the
            // other sides are reused. The new node carries the original operator, flags and
            // options.
            if (containsConditional(left)) {
                ExpressionRewriter rewriter = new ExpressionRewriter();
                rewriter.process(left);
                left = rewriter.getResult();
            }

            AbstractValue right = result2.getRight();
            if (containsConditional(right)) {
                ExpressionRewriter rewriter = new ExpressionRewriter();

                rewriter.process(right);
                right = rewriter.getResult();
            }

            result = new BinaryExpression2(left, result2.getOperator(), result2.getOperatorFlags(), right, result2.getOptions());
        } else if (item instanceof LogicalExpression2) {
            LogicalExpression2 result3 = (LogicalExpression2) item;
            AbstractValue left = result3.getLeft();

            if (left instanceof Expression && containsConditionalNode((Expression) left)) {
                left = wrapConditionals((Expression) left);
            }

            AbstractValue right = result3.getRight();
            if (right instanceof Expression && containsConditionalNode((Expression) right)) {
                right = wrapConditionals((Expression) right);
            }

            result = new LogicalExpression2(left, result3.getOperator(), right);
        }

        return result;
    }

    @Override
    protected Expression rewriteCondition(Expression item) throws Exception {
        // When nothing matches, the rebuild is skipped and the same instance is returned, so an
        // unchanged condition keeps its identity.
        if(containsConditionalNode(item)) {
            item = wrapConditionals(item);
        }
        return item;
    }

    @Override
    protected SqlIdentifier rewriteTableRef(SqlIdentifier table) throws Exception {
        boolean modified = false;

        AbstractSelectQuery subquery = table.getSubquery();
        SqlIdentifier join = table.getParent();
        Constraint filter = table.getFunction();

        if(subquery != null) {
            // The subquery is rewritten by a fresh rewriter that reports change through its
            // boolean result; the same subquery object is then reused.
            modified = new LogicalOperator().rewrite(new SqlStatement(subquery));
        }

        if(join != null) {
            // Joined and filtered tables are rewritten recursively and count as changed only when
            // a different instance comes back.
            SqlIdentifier cloned = rewriteTableRef(join);
            if(cloned != join) {
                join = cloned;
                modified = true;
            }
        }

        if(filter != null) {
            SqlIdentifier left = rewriteTableRef(filter.getTable());
            if(left != filter.getTable()) {
                filter = new Constraint(filter.getType(), left, filter.getCondition(), filter.getHint(), filter.getOptions());
                modified = true;
            }
        }

        // A new identifier is built only when something changed, which keeps the caller's
        // reference comparison meaningful.
        if(modified) {
            return new SqlIdentifier(table.getSchema(), table.getTable(), table.getColumn(), table.getAlias(), filter, join, subquery, table.getSource());
        }

        return table;
    }

    @Override
    protected QualifiedObject rewriteExpression(QualifiedObject condition) throws Exception {

        if(containsConditional(condition)) {
            ExpressionRewriter rewriter = new ExpressionRewriter();
            rewriter.process(condition);
            return (QualifiedObject) rewriter.getResult();
        } else if(condition instanceof FunctionCall2 && StringUtil.equalsIgnoreCase("IF", condition.getName())) {
            FunctionCall2 func = (FunctionCall2) condition;
            ExpressionList arguments = new ExpressionList<>();

            // IF becomes CASE with a null first argument followed by IF's own arguments, so IF(c,
            // a, b) turns into CASE(null, c, a, b).
            arguments.add(null);

            for(AbstractValue argument : func.getArguments()) {
                arguments.add(argument);
            }

            return new FunctionCall2("CASE", func.getQualifier(), arguments);
        } else {
            // An aggregate other than COUNT over a NEGATE call is rewritten to NEGATE of the aggregate; MIN and MAX
            // swap because negation reverses order.
            if(QueryNormalizer.containsAggregate(condition)) {
                // The cast relies on every condition that QueryNormalizer reports as an aggregate
                // being a FunctionCall2.
                FunctionCall2 func = (FunctionCall2) condition;
                if(1 == func.getArguments().size() && func.getArguments().get(0) instanceof FunctionCall2) {
                    FunctionCall2 root = (FunctionCall2) func.getArguments().get(0);
                    if(StringUtil.equalsIgnoreCase("NEGATE", root.getName()) && !StringUtil.equalsIgnoreCase("COUNT", func.getName())) {
                        // MIN(NEGATE(x)) becomes NEGATE(MAX(x)), and SUM(NEGATE(x)) becomes
                        // NEGATE(SUM(x)). root's first argument is set to the aggregate, and
                        // root's argument list is passed to the returned NEGATE call.
                        AbstractValue item = root.getArguments().get(0);

                        if(StringUtil.equalsIgnoreCase("MIN", func.getName())) {
                            func = new FunctionCall2("MAX", func.getQualifier(), func.getArguments());
                            func.getArguments().set(0, item);
                        } else if(StringUtil.equalsIgnoreCase("MAX", func.getName())) {
                            func = new FunctionCall2("MIN", func.getQualifier(), func.getArguments());
                            func.getArguments().set(0, item);
                        } else {
                            func.getArguments().set(0, item);
                        }

                        root.getArguments().set(0, func);
                        return new FunctionCall2("NEGATE", func.getQualifier(), root.getArguments());
                    }

                    // Single-argument aggregates over any other call fall to the base rewrite.
                    // Other aggregate shapes and non-aggregates are returned unchanged.
                    return super.rewriteExpression(condition);
                }
            }

            return condition;
        }
    }

    @Override
    protected AbstractValue rewriteItem(AbstractValue item) throws Exception {
        // Items containing such nodes go through ExpressionRewriter whole; the rest get the base
        // handling.
        if(containsConditional(item)) {
            ExpressionRewriter rewriter = new ExpressionRewriter();
            rewriter.process(item);
            return rewriter.getResult();
        }

        return super.rewriteItem(item);
    }
}
