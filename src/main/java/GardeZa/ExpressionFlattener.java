/*
 * Turns binary expressions into EXPR function calls whose arguments are the operator symbol as a
 * string followed by the two rewritten operands, recursing into both sides. Select items built
 * from a binary expression, and EXPR calls wrapping a single binary expression, are rebuilt in the
 * same form, keeping their names and return types.
 */
package GardeZa;

// Rewrites binary expressions into EXPR function calls holding the operator and both operands.
class ExpressionFlattener extends RewriterBase
{
    @Override
    protected AbstractItem rewriteExpression(AbstractItem pExpression) throws Exception
    {
        if (pExpression instanceof BinaryExpression2)
        {
            BinaryExpression2 binaryExpression = (BinaryExpression2) pExpression;
            AbstractItem left = binaryExpression.getLeft();
            AbstractItem right = binaryExpression.getRight();

            CloneableList args = new CloneableList();
            // Example: a + b * c becomes EXPR('+', a, EXPR('*', b, c)).
            args.add(new CellReference(DataType.STRING, binaryExpression.getSymbol()));
            args.add(rewriteExpression(left));
            args.add(rewriteExpression(right));

            return new FunctionSymbol("EXPR", args);
        }

        return super.rewriteExpression(pExpression);
    }

    @Override
    protected NamedEntity rewriteSelectItem(ColumnIdentifier pColumnIdentifier) throws Exception
    {
        // Requires the item's super type to be a BinaryExpression2; any other type fails the cast
        // with a ClassCastException.
        FunctionSymbol func = (FunctionSymbol) rewriteExpression((BinaryExpression2) pColumnIdentifier.getSuperType());

        if (pColumnIdentifier.hasDistinctNames())
        {
            return new FunctionSymbol(func.getPrimaryName(), pColumnIdentifier.getAlternateName(), func.getArguments(), func.getReturnType());
        }

        return new FunctionSymbol(func.getPrimaryName(), func.getArguments(), func.getReturnType());
    }

    @Override
    protected NamedEntity rewriteFunctionCall(FunctionSymbol pFunctionCall) throws Exception
    {
        if (StringUtil.textEquals("EXPR", pFunctionCall.getPrimaryName()) && pFunctionCall.getArguments().size() == 1 && pFunctionCall.getArguments().get(0) instanceof BinaryExpression2)
        {
            // EXPR(a - b) becomes EXPR('-', a, b): the flattened call's arguments replace the
            // single original argument.
            FunctionSymbol func = (FunctionSymbol) rewriteExpression(pFunctionCall.getArguments().get(0));

            return new FunctionSymbol(pFunctionCall.getPrimaryName(), pFunctionCall.getAlternateName(), func.getArguments(), pFunctionCall.getReturnType());
        }

        return super.rewriteFunctionCall(pFunctionCall);
    }
}
