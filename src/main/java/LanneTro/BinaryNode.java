package LanneTro;

import java.util.regex.Pattern;

/**
 * Applies a binary operator to two operand nodes. The parser pops the right operand first, so
 * first is the right-hand and second the left-hand operand: "a - b" computes second - first.
 */
class BinaryNode extends ExpressionEvaluator
{
    private int op; // operator token
    private ExpressionEvaluator first;
    private ExpressionEvaluator second;

    public BinaryNode(int oper, ExpressionEvaluator first, ExpressionEvaluator second, int pos)
    {
        super(pos);
        op = oper;
        this.first = first;
        this.second = second;
    }

    @Override
    protected Object evaluateTokens(String[] tokens)
        throws EvalException
    {
        Object v1 = first.evaluateTokens(tokens);
        Object v2 = second.evaluateTokens(tokens);
        // If either side is not numeric, both sides are compared as text (numbers formatted first),
        // but only when text results are allowed.
        if (!isNumeric(v1) || !isNumeric(v2))
        {
            if (!isTextResult())
                return "#Error!";
            String s1 = isNumeric(v1) ? StringUtil.formatNumber(toDouble(v1)) : v1.toString();
            String s2 = isNumeric(v2) ? StringUtil.formatNumber(toDouble(v2)) : v2.toString();
            return evaluateStrings(s1, s2);
        }
        return evaluateNumbers(toDouble(v1), toDouble(v2));
    }

    private Object evaluateStrings(String s1, String s2)
    {
        switch (op)
        {
        case ADD : return s2 + s1;
        case LESS_THAN : return s2.compareTo(s1) < 0 ? 1 : 0;
        case LESS_EQUAL : return s2.compareTo(s1) <= 0 ? 1 : 0;
        case GREATER_EQUAL : return s2.compareTo(s1) >= 0 ? 1 : 0;
        case GREATER_THAN : return s2.compareTo(s1) > 0 ? 1 : 0;
        case EQUAL : return s2.equals(s1) ? 1 : 0;
        case NOT_EQUAL : return s2.equals(s1) ? 0 : 1;
        case REGEX_MATCH : return WildcardMatcher.matchGlob(s2, s1) ? 1 : 0;
        case PATTERN_MATCH : return Pattern.compile(s1).matcher(s2).find() ? 1 : 0;
        case LOGICAL_AND :
            // Text that is no boolean counts as true when it is not empty.
            try
            {
                return StringUtil.parseBoolean(s2, false) && StringUtil.parseBoolean(s1, false) ? 1 : 0;
            }
            catch (Exception e)
            {
                return !StringUtil.isNullOrEmpty(s2) && !StringUtil.isNullOrEmpty(s1) ? 1 : 0;
            }
        case LOGICAL_OR :
            try
            {
                return StringUtil.parseBoolean(s2, false) || StringUtil.parseBoolean(s1, false) ? 1 : 0;
            }
            catch (Exception e)
            {
                return !StringUtil.isNullOrEmpty(s2) || !StringUtil.isNullOrEmpty(s1) ? 1 : 0;
            }
        default :
            return "#Error!";
        }
    }

    private Object evaluateNumbers(double d1, double d2)
    {
        switch (op)
        {
        case POWER : return Math.pow(d2, d1);
        case MULTIPLY : return d2 * d1;
        case DIVIDE : return d2 / d1;
        case MODULO : return d2 % d1;
        case INT_DIVIDE : return (int) (d2 / d1);
        case ADD : return d2 + d1;
        case SUBTRACT : return d2 - d1;
        case LESS_THAN : return d2 < d1 ? 1 : 0;
        case LESS_EQUAL : return d2 <= d1 ? 1 : 0;
        case GREATER_EQUAL : return d2 >= d1 ? 1 : 0;
        case GREATER_THAN : return d2 > d1 ? 1 : 0;
        case EQUAL : return d2 == d1 ? 1 : 0;
        case NOT_EQUAL : return d2 != d1 ? 1 : 0;
        // bit operators work on the operands truncated to int
        case BIT_AND : return (int) d2 & (int) d1;
        case BIT_XOR : return (int) d2 ^ (int) d1;
        case BIT_OR : return (int) d2 | (int) d1;
        // only values above zero count as true
        case LOGICAL_AND : return d2 > 0.0 && d1 > 0.0 ? 1 : 0;
        case LOGICAL_OR : return d2 > 0.0 || d1 > 0.0 ? 1 : 0;
        default :
            return "#Error!";
        }
    }

    @Override
    public int getIndex()
    {
        // the expression ends where its right operand ends
        return first.getIndex();
    }
}
