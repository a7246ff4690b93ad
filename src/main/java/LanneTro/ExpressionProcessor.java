package LanneTro;

/**
 * Rewrites one expression tree and keeps the rewritten tree as its result. Subclasses change the
 * kinds of node they care about; every other node is kept, and a node is rebuilt only when one of
 * its parts has changed.
 */
abstract class ExpressionProcessor {
    private AbstractValue result;

    /**
     * Rewrites the item; the rewritten item is then read with getResult.
     *
     * @return true when the rewritten item is not the given one.
     */
    public boolean process(AbstractValue item) throws Exception {
        result = rewriteExpression(item);
        return result != item;
    }

    public AbstractValue getResult() {
        return result;
    }

    protected AbstractValue rewriteExpression(AbstractValue item) throws Exception {
        if (item instanceof ValueHolder) {
            return rewriteRef((ValueHolder) item);
        } else if (item instanceof FunctionCall2) {
            return rewriteCall((FunctionCall2) item);
        } else if (item instanceof BinaryExpr) {
            BinaryExpr be = (BinaryExpr) item;
            AbstractValue left = rewriteExpression(be.getLeft());
            AbstractValue right = rewriteExpression(be.getRight());
            // A BinaryExpr holds only expressions, so an operand rewritten into another kind of
            // value leaves the node as it was.
            if (((left != be.getLeft()) || (right != be.getRight()))
                    && (left instanceof Expression) && (right instanceof Expression)) {
                return new BinaryExpr(be.getOperator(), (Expression) left, (Expression) right);
            }
        }
        return item;
    }

    /**
     * The wrapped expression is rewritten; the item keeps its name.
     */
    protected QualifiedObject rewriteRef(ValueHolder column) throws Exception {
        AbstractValue expression = rewriteExpression(column.getSource());
        if ((expression != column.getSource()) && (expression instanceof BinaryExpr)) {
            if (column.hasDistinctAlias()) {
                return new ValueHolder(column.getAlias(), (BinaryExpr) expression);
            }
            return new ValueHolder((BinaryExpr) expression);
        }
        return column;
    }

    /**
     * The arguments are rewritten; the call keeps its qualifier and alias.
     */
    protected QualifiedObject rewriteCall(FunctionCall2 call) throws Exception {
        ExpressionList<AbstractValue> arguments = new ExpressionList<AbstractValue>();
        boolean changed = false;
        for (AbstractValue argument : call.getArgs()) {
            AbstractValue newArgument = rewriteExpression(argument);
            if (newArgument != argument) {
                changed = true;
            }
            arguments.add(newArgument);
        }
        if (changed) {
            return new FunctionCall2(call.getName(), call.getQualifier(), arguments, call.getAlias());
        }
        return call;
    }
}
