/*
 * Applies one prefix operator to the value its operand evaluates to from the same tokens,
 * returning a number or an error string.
 */
package LanneTro;

class UnaryExpression extends ExpressionEvaluator
{
    private int op; // operator token
    private ExpressionEvaluator operand;

    public UnaryExpression(int oper, ExpressionEvaluator expr, int pos)
    {
        super(pos);
        op = oper;
        operand = expr;
    }

    @Override
    protected Object evaluateTokens(String[] tokens)
        throws EvalException
    {
        Object value = operand.evaluateTokens(tokens);
        if (isNumeric(value))
        {
            double d1 = toDouble(value);
            // 11: negate, 12: logical not, 13: bitwise not.
            switch(op)
            {
            case 11 : return 0.0 - d1;
            // Any value above zero gives 0, anything else gives 1; for example, -3.0 gives 1.
            case 12 : return d1 > 0.0 ? 0 : 1;
            case 13 :
                // Truncates toward zero first, so 5.7 becomes 5 and then -6.
                return ~(int) d1;
            default :
                break;
            }
        }
        // Reached for non-numeric operands and for unknown operator codes.
        return "#Error!";
    }

    @Override
    public int getIndex()
    {
        return operand.getIndex();
    }
}
