package LanneTro;

/**
 * 
 * Rewrites arithmetic expressions within a query to be in functional form.
 * 
 */

class ExpressionRewriter extends ExpressionProcessor {
    /**
     * Should rewrite binary expressions into functional notation
     */
    @Override
    protected AbstractValue rewriteExpression(AbstractValue expr) throws Exception {
        if (expr instanceof BinaryExpr) {
            BinaryExpr expr2;
            AbstractValue left, right;
            ExpressionList args = new ExpressionList();

            expr2 = (BinaryExpr) expr;
            left = expr2.getLeft();
            right = expr2.getRight();

            // Example: a+b becomes EXPR('+', a, b), with operands rewritten recursively.
            args.add(new ResourceBinding(DataType2.STRING, expr2.getOperatorSymbol()));
            args.add(rewriteExpression(left));
            args.add(rewriteExpression(right));

            return new FunctionCall2("EXPR", args);
        }

        return super.rewriteExpression(expr);
    }

    @Override
    protected QualifiedObject rewriteRef(ValueHolder column) throws Exception {
        FunctionCall2 call;

        // The column source is a BinaryExpr.
        call = (FunctionCall2) rewriteExpression(column.getSource());

        if (column.hasQualifier())
            return new FunctionCall2(call.getName(), column.getQualifier(), call.getArgs(), call.getAlias());

        return new FunctionCall2(call.getName(), column.getAlias(), call.getArgs());
    }

    /**
     * Special case is an EXPR() call whose single argument is an arithmetic
     * expression. In that case the arguments of the rewritten expression are
     * used directly as the arguments of the call
     */
    @Override
    protected QualifiedObject rewriteCall(FunctionCall2 call) throws Exception {
        if (FunctionUtil.isSameText("EXPR", call.getName())
                && call.getArgs().size() == 1 && call.getArgs().get(0) instanceof BinaryExpr) {
            // we have a single argument that is a binary expression
            FunctionCall2 tmp = (FunctionCall2) rewriteExpression((Expression) call.getArgs()
                    .get(0));

            // The qualifier and alias of the outer call are kept; only its arguments are replaced.
            return new FunctionCall2(call.getName(), call.getQualifier(), tmp.getArgs(), call.getAlias());
        }

        return super.rewriteCall(call);
    }
}
