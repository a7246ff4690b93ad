/*
 * Evaluates expressions for a function named EXPR in two forms. With three arguments it applies an
 * operator symbol to two operands, and otherwise it parses and evaluates the first argument as an
 * expression string. Parse failures are reported with the expression and a caret under the failing
 * position.
 */
package LanneTro;

public class ExpressionFunction extends AbstractFunction {

    public ExpressionFunction() {
        super("EXPR", -99, 1, 3);
    }

    public static ArithmeticOperator toOperator(String operator) throws Exception {
        // Only the six symbols ||, +, -, *, / and % are accepted, compared exactly; anything else,
        // including the empty string used for a null operator, raises a syntax error.
        if (operator.equals("||")) return ArithmeticOperator.CONCAT;
        else if (operator.equals("+")) return ArithmeticOperator.PLUS;
        else if (operator.equals("-")) return ArithmeticOperator.MINUS;
        else if (operator.equals("*")) return ArithmeticOperator.MULTIPLY;
        else if (operator.equals("/")) return ArithmeticOperator.DIVIDE;
        else if (operator.equals("%")) return ArithmeticOperator.MODULUS;
        else
            throw ErrorMessages.createError("Function",
                ErrorMessages.format("Invalid expression syntax {0}.",
                    new Object[]{operator}), new Object[0]);
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArgCount(args);
        if (args.length == 3) {
            ArithmeticOperator operator = toOperator(args[0] != null ? (args[0] + "") : "");
            ColumnValue e1, e2;
            // Operands are passed as strings, or as a typed NULL when missing; a NULL outcome is
            // returned as Java null.
            if (args[1] == null) e1 = new ColumnValue(DataType2.NULL, null);
            else e1 = new ColumnValue(DataType2.STRING, args[1] + "");
            if (args[2] == null) e2 = new ColumnValue(DataType2.NULL, null);
            else e2 = new ColumnValue(DataType2.STRING, args[2] + "");
            ColumnValue result = new BinaryExpr(operator,
                new ResourceBinding(e1),
                new ResourceBinding(e2)).getType();
            if (result.getType() == DataType2.NULL) {
                return null;
            }

            return result.getValue();
        } else {
            // Any other argument count uses only the first argument: an empty string is returned
            // as is without parsing, and a non-string value is returned unchanged.
            if (args[0] instanceof String) {
                String argStr = (String) args[0];
                if (StringUtil.isEmpty(argStr)) return argStr;
                try {
                    return ExpressionEvaluator.parse(argStr).evaluate(null);
                } catch (EvalException ex) {
                    // show the expression with a caret under the failing position
                    String err = "";
                    if (ex.getPosition() > 0) {
                        err += StringUtil.lineSeparator + argStr + StringUtil.lineSeparator;
                        // Example: a failure at position 4 yields three spaces then ^, placing the
                        // caret under the fourth character; position 0 or less gives no marker.
                        for (int i = 0; i < ex.getPosition() - 1; i++) {
                            err += " ";
                        }
                        err += "^";
                    }

                    throw ErrorMessages.createError("Function",
                        ErrorMessages.format("Invalid expression syntax {0}.",
                            new Object[]{err}), new Object[0]);
                }
            }

            return args[0];
        }
    }
}
