/*
 * Evaluates the EXPR function in one of three ways, chosen by the argument count and the type of
 * the first argument. With three arguments, the first is an operator symbol and the other two are
 * operands, applied through a single BinaryExpression2. With a String first argument, that text is
 * parsed as a whole expression and evaluated. Any other first argument is returned unchanged.
 */
package GardeZa;

public class ExpressionFunction extends FunctionBase {
    public ExpressionFunction() {
        super("EXPR", -99, 1, 3);
    }

    /**
     * Only these six exact symbols are accepted, and the match is case- and space-sensitive.
     * Anything else throws, with the symbol placed in the message.
     */
    public static Operator toOperator(String symbol) throws Exception {
        if (symbol.equals("||"))
            return Operator.CONCAT;
        else if (symbol.equals("+"))
            return Operator.PLUS;
        else if (symbol.equals("-"))
            return Operator.MINUS;
        else if (symbol.equals("*"))
            return Operator.MULTIPLY;
        else if (symbol.equals("/"))
            return Operator.DIVIDE;
        else if (symbol.equals("%"))
            return Operator.MODULUS;
        else
            throw ErrorMessages.error("Function",
                    ErrorMessages.format("Invalid expression syntax {0}.", new Object[]{symbol}), new Object[0]);
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {

        checkArgs(args);

        if (args.length == 3 || args[0] instanceof String) {
            if (args.length == 3) {
                // A null symbol becomes the empty string, which toOperator then rejects.
                Operator op = toOperator(args[0] != null? args[0]+"":"");
                // Non-null operands are always passed on as STRING values, and null becomes a
                // NULL-typed value.
                TypedValue lhs = (args[1] == null)? new TypedValue(DataType.NULL, null) : new TypedValue(DataType.STRING, args[1]+"");
                TypedValue rhs = (args[2] == null)? new TypedValue(DataType.NULL, null) : new TypedValue(DataType.STRING, args[2]+"");
                TypedValue result = new BinaryExpression2(op, new CellReference(lhs), new CellReference(rhs)).getType();
                // A NULL-typed result maps back to a Java null.
                if(result.getDataType() == DataType.NULL)
                    return null;
                return result.getValue();
            }
            String identifier = (String)args[0];
            // Blank text is returned as it is, without being parsed.
            if(StringUtil2.isBlank(identifier))
                return identifier;
            try {
                return Expression2.parse(identifier).evaluate(null);
            }
            catch(CodedException e) {
                String message = "";
                // A positive error code is treated as a 1-based column. For example, code 4 writes
                // three spaces and then the caret, so the caret sits under the fourth character.
                if(e.getErrorCode() > 0) {
                    // Show the expression with a caret under the error position
                    message += StringUtil2.NEWLINE + identifier + StringUtil2.NEWLINE;
                    for(int ix = 0; ix < e.getErrorCode() - 1; ix ++)
                        message += " ";
                    message += "^";
                }
                throw ErrorMessages.error("Function",
                        ErrorMessages.format("Invalid expression syntax {0}.", new Object[]{message}), new Object[0]);
            }
        }
        // A non-String first argument, such as an Integer, is returned as it is.
        return args[0];
    }
}
