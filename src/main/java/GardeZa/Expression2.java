package GardeZa;

import java.util.Stack;

/**
 * A node of a parsed calculator expression ("1+2*3", "'a' == 'b'", "@p1 > 2"). parse builds the
 * tree with the operator precedence below; evaluate computes it with the given arguments (@p1 is
 * the first) and gives the result as text: a number, "true"/"false" for a comparison or logical
 * operator at the root, or the string itself when flag bit 1 lets strings through.
 */
public abstract class Expression2
{
    /** The value of a node that cannot be computed. */
    public static final String ERROR_TEXT = "#Error!";

    public static final int PAREN_OPEN = 1;
    public static final int PAREN_CLOSE = 2;
    // Operators have precedence levels; a lower level binds its operands before higher ones.
    // Operators of the same level group from left to right, except the unary ones.
    public static final int PREC_LEVEL_1 = 10;
    public static final int NEGATE = 11;
    public static final int LOGICAL_NOT = 12;
    public static final int BITWISE_NOT = 13;

    public static final int PREC_LEVEL_2 = 20;
    public static final int POWER = 21;

    public static final int MULTIPLY = 31;
    public static final int DIVIDE = 32;
    public static final int MODULO = 33;
    public static final int INT_DIVIDE = 34;

    public static final int ADD = 41;
    public static final int SUBTRACT = 42;

    public static final int LESS_THAN = 51;
    public static final int LESS_EQUAL = 52;
    public static final int GREATER_EQUAL = 53;
    public static final int GREATER_THAN = 54;

    public static final int EQUAL = 61;
    public static final int NOT_EQUAL = 62;
    public static final int REGEX_MATCH = 63;
    public static final int PATTERN_MATCH = 64;

    public static final int BIT_AND = 71;
    public static final int BIT_XOR = 81;
    public static final int BIT_OR = 91;
    public static final int LOGICAL_AND = 101;
    public static final int LOGICAL_OR = 111;

    /** Bottom of the operator stack. */
    public static final int MAX_PRECEDENCE = 100000;

    /** The operator at the root of the tree, -1 for a single value. */
    int rootOperator = -1;
    protected int flags = 0;

    protected Expression2(int flags)
    {
        this.flags = flags;
    }

    public static final Expression2 parse(String expression) throws CodedException
    {
        return parse(expression, 0);
    }

    /**
     * Parses the expression to a tree; flag bit 1 allows quoted strings. Empty text gives null.
     * A failure carries the 1-based position reached as its error code.
     */
    public static final Expression2 parse(String expression, int flags) throws CodedException
    {
        if (StringUtil.isEmpty(expression))
        {
            return null;
        }

        int precedence = MAX_PRECEDENCE;
        int lastPrecedence = -1;
        int lastTokenType = -1;

        Stack<Expression2> nodes = new Stack<Expression2>();
        Stack<Integer> operators = new Stack<Integer>();
        // The sentinel at the bottom stops the final reduction without emptying the stack.
        operators.push(Integer.valueOf(MAX_PRECEDENCE));
        ExpressionTokenizer st = new ExpressionTokenizer(expression, flags);

        try
        {
            String ns;
            while (!StringUtil.isEmpty(ns = st.nextToken()))
            {
                switch (st.getTokenType())
                {
                    case ExpressionTokenizer.OPERATOR:
                        precedence = toOperatorCode(ns, lastTokenType, precedence);

                        if (precedence > PREC_LEVEL_1)
                        {
                            // Reduce the stacked operators of a lower level and of the same level,
                            // so that equal levels group to the left; unary operators reduce
                            // nothing and stay right associative.
                            int targetLevel = (precedence / 10) * 10 + 10;
                            targetLevel = (targetLevel == PREC_LEVEL_2) ? PREC_LEVEL_1 : targetLevel;

                            int lPrec;
                            while ((lPrec = operators.pop().intValue()) < targetLevel && lPrec > PREC_LEVEL_1)
                            {
                                applyOperator(nodes, lPrec, flags);
                            }
                            operators.push(Integer.valueOf(lPrec));
                            operators.push(Integer.valueOf(precedence));
                        }
                        else if (precedence == PAREN_OPEN)
                        {
                            operators.push(Integer.valueOf(precedence));
                        }
                        else if (precedence == PAREN_CLOSE)
                        {
                            // Reduce down to the nearest open paren, which is dropped.
                            int lPrec = operators.pop().intValue();
                            while (lPrec > PREC_LEVEL_1)
                            {
                                lastPrecedence = lPrec;
                                applyOperator(nodes, lPrec, flags);
                                lPrec = operators.pop().intValue();
                            }
                        }
                        break;
                    case ExpressionTokenizer.LITERAL:
                        nodes.push(new ParameterDoubleConverter(st.getPosition(), ns, flags));
                        break;
                    case ExpressionTokenizer.STRING:
                        nodes.push(new StringConstantExpression(st.getPosition(), ns, flags));
                        break;
                    default:
                        throw new CodedException(st.getPosition(), "Unknown token: " + ns + ".");
                }
                // Kept so that the next minus can tell a value before it from an operator.
                lastTokenType = st.getTokenType();
            }

            int lPrec;
            // Every operator still stacked is reduced; the last one applied is the root.
            while ((lPrec = operators.pop().intValue()) < MAX_PRECEDENCE)
            {
                lastPrecedence = lPrec;
                applyOperator(nodes, lPrec, flags);
            }
        }
        catch (CodedException e)
        {
            if (e.getErrorCode() == -1)
            {
                e.setErrorCode(st.getPosition());
            }
            throw e;
        }
        catch (Exception ex)
        {
            throw new CodedException(st.getPosition(), StringUtil.getMessage(ex));
        }

        // Leftover or missing operands, as in "1 2", leave more or fewer than one node.
        if (nodes.size() != 1)
        {
            throw new CodedException(-1, "Invalid expression");
        }

        Expression2 rc = nodes.pop();
        rc.rootOperator = lastPrecedence;
        return rc;
    }

    /**
     * Computes the expression with the given arguments (null for none).
     */
    public String evaluate(String[] args) throws CodedException
    {
        Object value = resolveParameter(args);

        if (value.equals(ERROR_TEXT))
        {
            throw new CodedException(getPosition(), "Unable to evaluate the expr. Index: " + getPosition() + ".");
        }
        else if (supportsStrings() && !isNumeric(value))
        {
            return value.toString();
        }
        else
        {
            double number = toDouble(value);
            // A number is printed as true or false only when the root operator is a comparison or
            // logical one; 3>2 gives true, not 1.
            if (isNumeric(value) &&
                (rootOperator == LESS_THAN || rootOperator == LESS_EQUAL ||
                rootOperator == GREATER_EQUAL || rootOperator == GREATER_THAN ||
                rootOperator == EQUAL || rootOperator == NOT_EQUAL ||
                rootOperator == LOGICAL_AND || rootOperator == LOGICAL_OR ||
                rootOperator == LOGICAL_NOT || rootOperator == REGEX_MATCH ||
                rootOperator == PATTERN_MATCH))
            {
                return number > 0 ? "true" : "false";
            }
            return StringUtil.formatNumber(number);
        }
    }

    /**
     * The value of this node with the given arguments: a Double or Integer, a String, or
     * ERROR_TEXT.
     */
    protected abstract Object resolveParameter(String[] args) throws CodedException;

    /**
     * The position of the node in the text, reported with an evaluation error. Nodes name it
     * differently: each name hands on to the next, so a node overrides one of them.
     */
    public int getPosition() { return getEndPosition(); }

    public int getEndPosition() { return getMaxArgumentIndex(); }

    public int getMaxArgumentIndex() { return getPosition(); }

    /** Flag bit 1 lets string values through instead of making them an error. */
    protected boolean supportsStrings()
    {
        return (flags & 1) == 1;
    }

    protected static boolean isNumeric(Object o)
    {
        return (o instanceof Double || o instanceof Integer);
    }

    protected static boolean isNumber(Object o) { return isNumeric(o); }

    /**
     * Non-numeric objects, strings among them, give NaN.
     */
    protected static double toDouble(Object o)
    {
        double result = Double.NaN;
        if (o instanceof Double)
        {
            result = ((Double) o).doubleValue();
        }
        else if (o instanceof Integer)
        {
            result = ((Integer) o).doubleValue();
        }
        return result;
    }

    protected static double toNumber(Object o) { return toDouble(o); }

    // The code of an operator token. A minus after a value or a closing paren subtracts; anywhere
    // else it negates, so -1--1 parses as (-1)-(-1).
    private static int toOperatorCode(String operator, int lastTokenType, int lastPrecedence) throws CodedException
    {
        if (operator.equals("(")) return PAREN_OPEN;
        if (operator.equals(")")) return PAREN_CLOSE;
        if (operator.equals("-"))
            return (lastTokenType == ExpressionTokenizer.LITERAL || lastPrecedence == PAREN_CLOSE) ? SUBTRACT : NEGATE;
        if (operator.equals("!")) return LOGICAL_NOT;
        if (operator.equals("~")) return BITWISE_NOT;
        if (operator.equals("**")) return POWER;
        if (operator.equals("*")) return MULTIPLY;
        if (operator.equals("/")) return DIVIDE;
        if (operator.equals("%")) return MODULO;
        if (operator.equals("\\")) return INT_DIVIDE;
        if (operator.equals("+")) return ADD;
        if (operator.equals("<")) return LESS_THAN;
        if (operator.equals("<=")) return LESS_EQUAL;
        if (operator.equals(">=")) return GREATER_EQUAL;
        if (operator.equals(">")) return GREATER_THAN;
        if (operator.equals("==")) return EQUAL;
        if (operator.equals("!=")) return NOT_EQUAL;
        if (operator.equals("=~")) return REGEX_MATCH;
        if (operator.equals("=#")) return PATTERN_MATCH;
        if (operator.equals("&")) return BIT_AND;
        if (operator.equals("^")) return BIT_XOR;
        if (operator.equals("|")) return BIT_OR;
        if (operator.equals("&&")) return LOGICAL_AND;
        if (operator.equals("||")) return LOGICAL_OR;
        throw new CodedException(-1, "Cannot parse operator: " + operator + ".");
    }

    /**
     * Pops one operand for a unary operator, or two for a binary one; the first one popped is the
     * right operand.
     */
    private static void applyOperator(Stack<Expression2> nodes, int operator, int flags) throws CodedException
    {
        if (nodes.size() < 1)
        {
            throw new CodedException(-1, "Missing operands for operator " + operator + ".");
        }
        Expression2 right = nodes.pop();

        if (operator == NEGATE || operator == LOGICAL_NOT || operator == BITWISE_NOT)
        {
            nodes.push(new UnaryOperatorExpression(operator, right, flags));
        }
        else
        {
            if (nodes.size() < 1)
            {
                throw new CodedException(-1, "Missing operands for operator " + operator + ".");
            }
            Expression2 left = nodes.pop();
            // BinaryExpression takes the right-hand operand first, as popped.
            nodes.push(new BinaryExpression(operator, right, left, flags));
        }
    }
}
