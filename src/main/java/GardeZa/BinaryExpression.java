/*
 * Evaluates a two-operand expression node: both child nodes are resolved against the same value
 * array, then an integer operator code picks a numeric or a string operation. When both results
 * are numeric the numeric table runs. Otherwise, if string support is on, numbers are formatted as
 * text and the string table runs; if it is off, the result is the text #Error!. Both tables put
 * the value of the right field first, so subtraction with right 10 and left 3 gives 7. Comparisons
 * and logical operators return 1 or 0, and an unknown code yields #Error!.
 */
package GardeZa;

import java.util.regex.Pattern;

class BinaryExpression extends Expression2 {
    private int operator;
    private Expression2 left;
    private Expression2 right;

    public BinaryExpression(int op, Expression2 left, Expression2 right, int pos) {
        super(pos);
        this.left = left;
        this.right = right;
        this.operator = op;
    }

    @Override
    protected Object resolveParameter(String[] values) throws CodedException {
        Object leftVal = left.resolveParameter(values);
        Object rightVal = right.resolveParameter(values);
        if (!isNumeric(leftVal) || !isNumeric(rightVal)) {
            if (!supportsStrings()) {
                return "#Error!";
            } else {
                // A numeric operand next to a string is turned into text with
                // StringUtil.formatNumber, so both sides go through the string table.
                String leftStr = isNumeric(leftVal) ? StringUtil.formatNumber(toDouble(leftVal)) : leftVal.toString();
                String rightStr = isNumeric(rightVal) ? StringUtil.formatNumber(toDouble(rightVal)) : rightVal.toString();
                return this.evaluateStrings(leftStr, rightStr);
            }
        } else {
            return this.evaluateNumbers(toDouble(leftVal), toDouble(rightVal));
        }
    }

    private Object evaluateStrings(String val1, String val2) {
        switch(this.operator) {
        case 41:
            return val2 + val1;
        case 51:
            return val2.compareTo(val1) < 0 ? 1 : 0;
        case 52:
            return val2.compareTo(val1) <= 0 ? 1 : 0;
        case 53:
            return val2.compareTo(val1) >= 0 ? 1 : 0;
        case 54:
            return val2.compareTo(val1) > 0 ? 1 : 0;
        case 61:
            return val2.equals(val1) ? 1 : 0;
        case 62:
            return val2.equals(val1) ? 0 : 1;
        case 63:
            return (WildcardMatch.matchPattern(val2, val1)) ? 1 : 0;
        case 64:
            // The left field's value is compiled as a regular expression and searched for anywhere
            // in the right field's value; an invalid pattern makes Pattern.compile throw.
            return (Pattern.compile(val1).matcher(val2).find()) ? 1 : 0;
        case 101:
            // If parsing either side as a boolean throws, the operands are instead judged by
            // whether both are non-empty.
            try {
                return StringUtil.parseBoolean(val2, false) && StringUtil.parseBoolean(val1, false) ? 1 : 0;
            } catch (Exception e) {
                return !StringUtil.isNullOrEmpty(val2) && !StringUtil.isNullOrEmpty(val1) ? 1 : 0;
            }
        case 111:
            try {
                return !StringUtil.parseBoolean(val2, false) && !StringUtil.parseBoolean(val1, false) ? 0 : 1;
            } catch (Exception e) {
                return StringUtil.isNullOrEmpty(val2) && StringUtil.isNullOrEmpty(val1) ? 0 : 1;
            }
        default:
            return "#Error!";
        }
    }

    private Object evaluateNumbers(double val1, double val2) {
        switch(this.operator) {
        case 21:
            return Math.pow(val2, val1);
        case 31:
            return val2 * val1;
        case 32:
            return val2 / val1;
        case 33:
            return val2 % val1;
        case 34:
            // Truncates toward zero: right 7 and left 2 give 3, right -7 and left 2 give -3.
            return (int)(val2 / val1);
        case 41:
            return val2 + val1;
        case 42:
            return val2 - val1;
        case 51:
            return val2 < val1 ? 1 : 0;
        case 52:
            return val2 <= val1 ? 1 : 0;
        case 53:
            return val2 >= val1 ? 1 : 0;
        case 54:
            return val2 > val1 ? 1 : 0;
        case 61:
            return val2 == val1 ? 1 : 0;
        case 62:
            return val2 != val1 ? 1 : 0;
        case 71:
            return (int)val2 & (int)val1;
        case 81:
            return (int)val2 ^ (int)val1;
        case 91:
            return (int)val2 | (int)val1;
        case 101:
            // A number counts as true only when it is greater than zero, so -1 and 0 are both
            // false.
            return val2 > 0.0D && val1 > 0.0D ? 1 : 0;
        case 111:
            return !(val2 > 0.0D) && !(val1 > 0.0D) ? 0 : 1;
        default:
            return "#Error!";
        }
    }

    @Override
    public int getEndPosition() {
        // The expression ends where its right operand ends; the field left holds the right-hand
        // operand.
        return this.left.getEndPosition();
    }
}
