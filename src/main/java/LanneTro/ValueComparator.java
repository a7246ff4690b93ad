package LanneTro;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

/**
 * Compares two evaluated values under a comparison operator. Numbers compare by value, dates by
 * time, booleans and other values by their text; LIKE matches the pattern without regard to case.
 * A null operand makes every ordering false; IS and = hold for two nulls, IS NOT and <> for one.
 */
class ValueComparator
{
    public boolean compare(Object left, Object right, ComparisonOperator op) throws FunctionException
    {
        switch (op)
        {
            case EQUAL:
            case IS:
                if (left == null || right == null)
                    return left == null && right == null;
                return order(left, right) == 0;
            case NOT_EQUAL:
            case IS_NOT:
                if (left == null || right == null)
                    return !(left == null && right == null);
                return order(left, right) != 0;
            case BIGGER:
                return left != null && right != null && order(left, right) > 0;
            case BIGGER_EQUAL:
                return left != null && right != null && order(left, right) >= 0;
            case SMALLER:
                return left != null && right != null && order(left, right) < 0;
            case SMALLER_EQUAL:
                return left != null && right != null && order(left, right) <= 0;
            case LIKE:
                return left != null && right != null
                        && WildcardMatcher.matchIgnoreCase(left.toString(), StringUtil.likeToGlob(right.toString()));
            case CONTAINS:
                return left != null && right != null && left.toString().contains(right.toString());
            case IN:
                return left != null && contains(right, left);
            case NOT_IN:
                return left != null && right != null && !contains(right, left);
            default:
                throw new FunctionException("", "The comparison operator " + op + " is not supported here.");
        }
    }

    /** True when the list (an array or a collection, or a single value) holds a value equal to the item. */
    private boolean contains(Object list, Object item) throws FunctionException
    {
        if (list == null)
            return false;
        if (list instanceof Object[])
        {
            for (Object o : (Object[]) list)
                if (o != null && order(item, o) == 0)
                    return true;
            return false;
        }
        if (list instanceof Collection)
        {
            for (Object o : (Collection<?>) list)
                if (o != null && order(item, o) == 0)
                    return true;
            return false;
        }
        return order(item, list) == 0;
    }

    private int order(Object left, Object right) throws FunctionException
    {
        if (left instanceof Date && right instanceof Date)
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        BigDecimal l = toNumber(left);
        BigDecimal r = toNumber(right);
        if (l != null && r != null && (left instanceof Number || right instanceof Number))
            return l.compareTo(r);
        if (left instanceof Boolean || right instanceof Boolean)
            return Boolean.valueOf(left.toString()).compareTo(Boolean.valueOf(right.toString()));
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal toNumber(Object value)
    {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Number)
            return new BigDecimal(value.toString());
        try
        {
            return new BigDecimal(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
