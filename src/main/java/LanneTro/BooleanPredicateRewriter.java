/*
 * Walks an expression tree and wraps each operand of a logical or negated expression that is not
 * itself an Expression in an IS comparison against a boolean TRUE constant. rewriteExpression
 * sends Expression values to rewrite and hands everything else to the parent processor. rewrite
 * recurses into nested operands and builds a new node only when an operand changed, so an
 * untouched subtree comes back as the same object.
 */
package LanneTro;

/**
 * Rewrites bare boolean operands of logical and negated expressions in the
 * form "value IS TRUE".
 *
 */
class BooleanPredicateRewriter extends ExpressionProcessor
{
    /**
     * The workhorse method actually performing all transformations.
     *
     * @param e Any Expression.
     *
     * @return Either <code>e</code>, or a new Expression with its bare
     * operands in the form "value IS TRUE".
     */
    @Override
    protected AbstractValue rewriteExpression( AbstractValue item ) throws Exception
    {
        return ( item instanceof Expression ) ? rewrite( (Expression) item ) : super.rewriteExpression( item );
    }

    protected Expression rewrite( Expression e ) throws Exception
    {
        if( e instanceof LogicalExpression2 )
        {
            LogicalExpression2 bop = (LogicalExpression2) e;

            Expression left = null;

            Expression right = null;

            AbstractValue itoL = bop.getLeft();

            if( itoL instanceof Expression )
            {
                left = rewrite( (Expression) itoL );
            }
            else
            {

                // A bare value such as a column becomes "value IS TRUE", so the new left side
                // never equals the original operand.
                left = booleanInclude( itoL );

            }

            AbstractValue itoR = bop.getRight();

            if( itoR instanceof Expression )
            {

                right = rewrite( (Expression) itoR );
            }
            else
            {

                right = booleanInclude( itoR );
            }

            // This is an identity comparison. Because a bare operand is always wrapped, any
            // logical expression with a bare side is rebuilt, while one whose sides both come back
            // unchanged is returned as is.
            if( left != bop.getLeft() || right != bop.getRight() )
            {

                return new LogicalExpression2( left, bop.getOperator(), right );
            }

            return e;
        }

        if( e instanceof NegatedExpression )
        {
            NegatedExpression negation = (NegatedExpression) e;

            AbstractValue itoNegated = negation.getOperand();

            // A bare negated operand is always wrapped, so NOT x becomes NOT (x IS TRUE).
            if( !( itoNegated instanceof Expression ) )
            {

                Expression newValue = booleanInclude( itoNegated );

                return new NegatedExpression( newValue );
            }

            Expression rewrittenNegated = rewrite( (Expression) itoNegated );

            if( rewrittenNegated != itoNegated )
            {
                return new NegatedExpression( rewrittenNegated );
            }

            return e;
        }

        // Other expression kinds go to the parent processor, and its result is cast back to
        // Expression.
        return (Expression) super.rewriteExpression( e );
    }

    private Expression booleanInclude( AbstractValue itoBoolean )
    {
        // The right side is a resource binding around a BOOLEAN column value of "TRUE".
        return new BinaryExpression2( itoBoolean, ComparisonOperator.IS, "PREDICT TRUE", new ResourceBinding( new ColumnValue( DataType2.BOOLEAN, "TRUE" ) ) );

    }

}
