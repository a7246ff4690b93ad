/*
 * Parses infix expressions into a tree of evaluator nodes using two stacks and operator
 * precedence, then formats the tree's result. parse pushes constants onto one stack and operator
 * codes onto another. applyOperator folds operands into UnaryExpression or BinaryNode nodes
 * whenever an incoming operator, a closing paren or the end of input forces a reduction. The
 * returned root records the code of the last operator applied, which evaluate uses to print
 * comparison and logical results as true or false. Subclasses supply evaluateTokens and getIndex,
 * and flag bit 1 selects text results.
 */
package LanneTro;

import java.util.Stack;

/**
 * Abstract base class for expression tree nodes
 *
 *
 */
public abstract class ExpressionEvaluator
{
    /** An invalid expression */
    public static final String ERROR_TEXT = "#Error!";

    /**
     * Paren codes sit below PREC_LEVEL_1, so every reduction loop stops when it reaches one.
     */
    public static final int PAREN_OPEN = 1;
    public static final int PAREN_CLOSE = 2;
    // Operators have precedence levels; a lower level binds its
    // operands before higher ones.
    // The operators that have the same level are left associative:
    // they group from left to right in the sense that 1+2+3 as
    // a tree looks like 1 2 + 3 +. The exceptions are
    // the unary operators.
    public static final int PREC_LEVEL_1 = 10;
    public static final int NEGATE = 11; // right associative
    public static final int LOGICAL_NOT = 12; // right associative
    public static final int BITWISE_NOT = 13; // right associative

    public static final int PREC_LEVEL_2 = 20;
    public static final int POWER = 21;

    public static final int PREC_LEVEL_3 = 30;
    public static final int MULTIPLY = 31;
    public static final int DIVIDE = 32;
    public static final int MODULO = 33;
    public static final int INT_DIVIDE = 34;

    public static final int PREC_LEVEL_4 = 40;
    public static final int ADD = 41;
    public static final int SUBTRACT = 42;

    public static final int PREC_LEVEL_5 = 50;
    public static final int LESS_THAN = 51;
    public static final int LESS_EQUAL = 52;
    public static final int GREATER_EQUAL = 53;
    public static final int GREATER_THAN = 54;

    public static final int PREC_LEVEL_6 = 60;
    public static final int EQUAL = 61;
    public static final int NOT_EQUAL = 62;
    public static final int REGEX_MATCH = 63;
    public static final int PATTERN_MATCH = 64;

    public static final int PREC_LEVEL_7 = 70;
    public static final int BIT_AND = 71;

    public static final int PREC_LEVEL_8 = 80;
    public static final int BIT_XOR = 81;

    public static final int PREC_LEVEL_9 = 90;
    public static final int BIT_OR = 91;

    public static final int PREC_LEVEL_10 = 100;
    public static final int LOGICAL_AND = 101;

    public static final int PREC_LEVEL_11 = 110;
    public static final int LOGICAL_OR = 111;

    public static final int PREC_LEVEL_12 = 120;

    // Some other constants
    public static final int MAX_PRECEDENCE = 100000;
    public static final int ZERO = 0;
    public static final int ONE = 1;

    /**
     * Holds the code of the operator applied last during parsing, or -1 when none was; parse sets
     * it on the root and evaluate reads it to pick true/false output.
     */
    int errorIndex = -1;
    /**
     * The bit value 1 asks for text results; see isTextResult.
     */
    protected int flags = 0;

    protected ExpressionEvaluator(int flags)
    {
        this.flags = flags;
    }

    /**
     *  Parses an expression to an operation tree
     *
     *  @param expression the expression
     *  @return an ExpressionEvaluator for evaluating the expression
     *  @throws EvalException if the parsing fails.
     */
    public static final ExpressionEvaluator parse(String expression)
    throws EvalException
    {
        return parse(expression, 0);
    }

    /**
     *  Parses an expression to an operation tree
     *
     *  @param expression the expression
     *  @return an ExpressionEvaluator for evaluating the expression
     *  @throws EvalException if the parsing fails.
     */
    public static final ExpressionEvaluator parse(String expression, int flags)
    throws EvalException
    {
        // An empty expression gives null rather than a tree.
        if (StringUtil.isEmpty(expression))
        {
            return null;
        }

        // precedence keeps the last operator code seen, even across constants, so toOperatorCode
        // can tell subtraction from negation.
        int precedence = MAX_PRECEDENCE;
        // Tracks the last operator applied at a closing paren or at the end of input; it becomes
        // the root's errorIndex.
        int lastPrecedence = -1;
        // Holds the previous token type (1 operator, 2 numeric constant, 3 string), or -1 before
        // the first token.
        int lastOperator = -1;
        int nodeType;

        Stack nodes = new Stack();
        Stack operators = new Stack();
        // MAX_PRECEDENCE sits at the bottom as a sentinel. It is above every target level, so no
        // operator-driven reduction pops past it, and the final drain stops there.
        operators.push( Integer.valueOf( MAX_PRECEDENCE ) );
        ExpressionTokenizer st = new ExpressionTokenizer( expression, flags );

        try
        {
            String ns;
            while ( ! StringUtil.isEmpty(ns = st.nextToken()) )
            {
                nodeType = st.getTokenType();

                switch ( nodeType )
                {
                    case 1:// operator
                        precedence = toOperatorCode( ns, lastOperator,
                            precedence );

                        if ( precedence > PREC_LEVEL_1 )
                        {
                            // Reduce the stacked operators of a lower level and of
                            // the same level, so that equal levels group to the left.
                            //
                            int targetLevel = (precedence / 10) * 10 + 10;
                            // Unary operators reduce nothing, so they stay
                            // right associative.
                            targetLevel = (targetLevel == PREC_LEVEL_2) ? PREC_LEVEL_1 : targetLevel;

                            // Check if we can reduce here.
                            int lPrec;
                            // The first code that fails the test is pushed back below the new
                            // operator. Unary codes 11 to 13 are above PREC_LEVEL_1, so a binary
                            // operator applies a pending unary first: -2**2 becomes (-2)**2.
                            while ( (lPrec = popInt( operators )) < targetLevel &&
                                lPrec > PREC_LEVEL_1 )
                            {
                                applyOperator( nodes, lPrec, flags );
                            }

                            operators.push( Integer.valueOf( lPrec ) );
                            operators.push( Integer.valueOf( precedence ) );
                        }
                        else if ( precedence == PAREN_OPEN )
                        {
                            operators.push( Integer.valueOf( precedence ) );
                        }
                        else if ( precedence == PAREN_CLOSE )
                        {
                            // Readily reduce down to the nearest
                            // open paren
                            int lPrec = popInt( operators );

                            while ( lPrec > PREC_LEVEL_1 )
                            {
                                lastPrecedence = lPrec;
                                applyOperator( nodes, lPrec, flags );
                                lPrec = popInt( operators );
                            }
                        }

                        break;
                    case 2:// constant push it
                        // Each constant node records the tokenizer position.
                        nodes.push( new NumericConstant( st.getPosition(), ns, flags ) );
                        break;
                    case 3:// string constant
                        nodes.push( new ConstantString( st.getPosition(), ns, flags ) );
                        break;
                    default:
                        throw new EvalException( st.getPosition(), "Unknown token: "
                        + ns + "." );
                }
                // Recorded after the token, so the next minus can see whether a numeric constant
                // came before it.
                lastOperator = st.getTokenType();
            }

            int lPrec;
            // Drains all remaining operators down to the sentinel; the last one applied is the
            // root.
            while ( (lPrec = popInt( operators )) < MAX_PRECEDENCE )
            {
                lastPrecedence = lPrec;
                applyOperator( nodes, lPrec, flags );
            }

        }
        catch (EvalException e)
        {
            // Errors raised without a position, such as those from applyOperator or
            // toOperatorCode, take the current tokenizer position.
            if ( e.getPosition() == -1 )
            {
                e.setPosition( st.getPosition() );
            }
            throw e;
        }
        catch (Exception ex_all)
        {
            // Any other exception is wrapped with its message and the current position.
            throw new EvalException( st.getPosition(), StringUtil.getMessage( ex_all ) );
        }

        // Anything other than exactly one node means leftover or missing operands; for example,
        // two constants with no operator between them leave two nodes.
        if ( nodes.size() != 1 )
        {
            throw new EvalException( -1, "Invalid expression" );
        }

        ExpressionEvaluator rc = (ExpressionEvaluator)nodes.pop();

        // For 1<2+3 the drain applies + and then <, leaving errorIndex at 51; a bare constant
        // leaves it at -1.
        rc.errorIndex = lastPrecedence;
        return rc;
    }

    public String evaluate( String keys[] )
    throws EvalException
    {
        Object eValue = evaluateTokens( keys );

        // ERROR_TEXT from the tree means evaluation failed; getIndex supplies the number shown in
        // the message.
        if ( eValue.equals( ERROR_TEXT ) )
        {
            throw new EvalException( getIndex(), "Unable to evaluate the expr. Index: " +
                getIndex() + "." );
        }
        else if ( isTextResult() && !isNumeric( eValue ) )
        {
            // In text mode, non-numeric results come back as their string form.
            return eValue.toString();
        }
        else
        {
            // A numeric result of a comparison or logical operator is
            // returned as "true" or "false".
            double value = toDouble( eValue );

            // Only a numeric result under a root comparison or logical operator prints as a
            // boolean, true when the value is above 0. For example, 1<2 prints true, while
            // arithmetic and bitwise roots print numbers.
            if ( isNumeric( eValue ) &&
                (errorIndex == LESS_THAN || errorIndex == LESS_EQUAL ||
                errorIndex == GREATER_EQUAL || errorIndex == GREATER_THAN ||
                errorIndex == EQUAL || errorIndex == NOT_EQUAL ||
                errorIndex == LOGICAL_AND || errorIndex == LOGICAL_OR ||
                errorIndex == LOGICAL_NOT || errorIndex == REGEX_MATCH ||
                errorIndex == PATTERN_MATCH) )
            {
                return value > 0 ? "true" : "false";
            }

            return StringUtil.formatNumber( value );
        }
    }

    public abstract int getIndex();

    /**
     * Each node type computes its value here; evaluate treats Double and Integer as numbers and
     * anything else as text.
     */
    protected abstract Object evaluateTokens( String s[] )
    throws EvalException;

    protected boolean isTextResult()
    {
        return (flags & 1) == 1;
    }

    private static int popInt( Stack s )
    {
        // Operator codes are stored boxed; a pop on an empty stack throws EmptyStackException,
        // which parse wraps as an EvalException.
        return ((Integer)s.pop()).intValue();
    }

    // Convert a string representing an operator, prefix operator
    // or postfix operator to its ordinal number.
    private static int toOperatorCode( String operator, int lastOperator, int lastPrecedence )
    throws EvalException
    {
        // lastPrecedence here is the code of the previous operator token, which may lie several
        // tokens back.
        if ( operator.equals( "(" ) )
        {
            return PAREN_OPEN;
        }
        if ( operator.equals( ")" ) )
        {
            return PAREN_CLOSE;
        }

        // A leading minus, with lastOperator at -1, negates. In -1--1 the three minuses read as
        // negate, subtract, negate.
        if ( operator.equals( "-" ) )
        {
            // A minus after a constant token (type 2) or a closing paren subtracts
            return (lastOperator == 2 || lastPrecedence == PAREN_CLOSE) ?
                SUBTRACT : NEGATE;
        }
        if ( operator.equals( "!" ) )
        {
            return LOGICAL_NOT;
        }
        if ( operator.equals( "~" ) )
        {
            return BITWISE_NOT;
        }
        if ( operator.equals( "**" ) )
        {
            return POWER;
        }
        if ( operator.equals( "*" ) )
        {
            return MULTIPLY;
        }
        if ( operator.equals( "/" ) )
        {
            return DIVIDE;
        }
        if ( operator.equals( "%" ) )
        {
            return MODULO;
        }
        if ( operator.equals( "\\" ) )
        {
            return INT_DIVIDE;
        }
        if ( operator.equals( "+" ) )
        {
            return ADD;
        }
        if ( operator.equals( "<" ) )
        {
            return LESS_THAN;
        }
        if ( operator.equals( "<=" ) )
        {
            return LESS_EQUAL;
        }
        if ( operator.equals( ">=" ) )
        {
            return GREATER_EQUAL;
        }
        if ( operator.equals( ">" ) )
        {
            return GREATER_THAN;
        }
        if ( operator.equals( "==" ) )
        {
            return EQUAL;
        }
        if ( operator.equals( "!=" ) )
        {
            return NOT_EQUAL;
        }
        if ( operator.equals( "=~" ) )
        {
            return REGEX_MATCH;
        }
        if ( operator.equals( "=#" ) )
        {
            return PATTERN_MATCH;
        }
        if ( operator.equals( "&" ) )
        {
            return BIT_AND;
        }
        if ( operator.equals( "^" ) )
        {
            return BIT_XOR;
        }
        if ( operator.equals( "|" ) )
        {
            return BIT_OR;
        }
        if ( operator.equals( "&&" ) )
        {
            return LOGICAL_AND;
        }
        if ( operator.equals( "||" ) )
        {
            return LOGICAL_OR;
        }
        // An operator token not listed here fails with position -1, which parse later fills in.
        throw new EvalException( -1, "Cannot parse operator: " + operator +
            "." );
    }

    // The inverse of the above function
    private static String toOperatorSymbol( int operator )
    throws EvalException
    {
        // Used only to name the operator in error messages; any other code throws.
        switch ( operator )
        {
            case PAREN_OPEN:
                return "(";

            case PAREN_CLOSE:
                return ")";

            case NEGATE:
                return "-";

            case LOGICAL_NOT:
                return "!";

            case BITWISE_NOT:
                return "~";

            case POWER:
                return "**";

            case MULTIPLY:
                return "*";

            case DIVIDE:
                return "/";

            case MODULO:
                return "%";

            case INT_DIVIDE:
                return "\\";

            case ADD:
                return "+";

            case SUBTRACT:
                return "-";

            case LESS_THAN:
                return "<";

            case LESS_EQUAL:
                return "<=";

            case GREATER_EQUAL:
                return ">=";

            case GREATER_THAN:
                return ">";

            case EQUAL:
                return "==";

            case NOT_EQUAL:
                return "!=";

            case REGEX_MATCH:
                return "=~";

            case PATTERN_MATCH:
                return "=#";

            case BIT_AND:
                return "&";

            case BIT_XOR:
                return "^";

            case BIT_OR:
                return "|";

            case LOGICAL_AND:
                return "&&";

            case LOGICAL_OR:
                return "||";

            default:
                throw new EvalException( -1, "Unknown operator index." );
        }
    }

    /**
     * Replaces the top one or two nodes with one node for the operator.
     */
    private static void applyOperator( Stack in_nodes, int operator, int flags )
    throws EvalException
    {
        ExpressionEvaluator node1, node2;

        if ( in_nodes.size() < 1 )
        {
            throw new EvalException( -1, "Missing operands for " + toOperatorSymbol( operator ) +
                "." );
        }

        // The top node is the right operand, since it was pushed last.
        node1 = (ExpressionEvaluator)in_nodes.pop();

        // Unary operator
        if ( operator == NEGATE || operator == LOGICAL_NOT ||
            operator == BITWISE_NOT )
        {
            in_nodes.push( new UnaryExpression( operator, node1, flags ) );
        }
        else
        {
            // Not a unary
            if ( in_nodes.size() < 1 )
            {
                throw new EvalException( -1, "Missing operands for " + toOperatorSymbol( operator ) +
                    "." );
            }
            node2 = (ExpressionEvaluator)in_nodes.pop();

            // BinaryNode gets the right operand first and the left second: for 5-3, node1 is 3 and
            // node2 is 5.
            in_nodes.push( new BinaryNode( operator, node1, node2, flags ) );
        }
    }

    protected static boolean isNumeric( Object o )
    {
        // Only Double and Integer count as numbers; any other type, including a numeric-looking
        // string, is text.
        return (o instanceof Double || o instanceof Integer);
    }

    protected static double toDouble( Object o )
    {
        // Anything that is not a Double or an Integer converts to NaN.
        double result = Double.NaN;

        if ( o instanceof Double )
        {
            result = ((Double)o).doubleValue();
        }
        else if ( o instanceof Integer )
        {
            result = ((Integer)o).doubleValue();
        }

        return result;
    }

    //
    //  Test cases
    //
    public static void runSelfTests( String[] args )
    {
        // Each case parses, evaluates with null keys and prints Passed, or Failed with the
        // expected and actual values; flags 1 marks the text-mode cases.
        runTest( "12+34+56+78+90", "270" );
        runTest( "-15*2+3*(1+2)", "-21" );
        // Equal levels group to the left: -1*4 is -4, /5 is -0.8, %13 stays -0.8, minus 8 is -8.8,
        // times 9 is -79.2, and plus 1 gives -78.2.
        runTest( "1+((2-3)*4/5%(6+7)-8)*9", "-78.2" );
        runTest( "-1--1", "0" );
        // Floating point error ;) :
        runTest( "1.1+2.2-3.3*4.4/5.5%6.6", "0.6600000000000001" );
        // & binds before ^, which binds before |: ~1 is -2, 2&3 is 2, 2^4 is 6, and -2|6 is -2.
        runTest( "~1|2&3^4", "-2" );
        runTest( "true || true && false", "true" );
        runTest( "1>=2 || 3!=4 && 5<=5", "true" );
        runTest( "1+2-3* 4/5 >=6<=7", "true" );
        // Long expression... and results true.
        runTest( "1+2-3* 4/5 >=6<=7>8 <9&&10||11& 12|13**14%15^(16+17)", "true" );
        runTest( "!!!!true+~~~~~2", "-2" );
        // ** binds tighter than *, so 3**3 is 27 and times 2 gives 54.
        runTest( "3**3*2", "54" );
        //
        // Text tests
        //
        runTest( "\"a 1 2 3 \\\" 4 5 6\" + 123 + 'b'", "a 1 2 3 \" 4 5 6123b",
            1 );
        runTest( "\"a\"=='b'", "false", 1 );
        runTest( "\"a\"!='b'", "true", 1 );
        runTest( "\"a b c\">'b'", "false", 1 );
        runTest( "\"a b c\">='b'", "false", 1 );
        runTest( "\"a b c\"<'b'", "true", 1 );
        runTest( "\"a b c\"<='b'", "true", 1 );
        runTest( "\"a 1 2 3 \\\" 4 5 6\"=='a 1 2 3 \" 4 5 6'", "true",
            1 );
        runTest( "\"a 1 2 3 \\\" 4 5 6\"!='a 1 2 3 \" 4 5 6'", "false",
            1 );
        runTest( "\"a b c\"<='b' && \"a\"!='b'", "true",
            1 );
        runTest( "\"a\"=='b' || \"a b c\"<='b' && \"a\"!='b'", "true",
            1 );
        runTest( "'a 1\\[2\\]3\\\\4 a' == ('a ' + '1\\[2\\]3\\\\4' + ' a')", "true",
            1 );

        runTest( "'Salesforce Data Provider' =~ '*Salesforce*'", "true",
            1 );
        runTest( "'Salesforce Data Provider' =~ '*Sales?orce*'", "true",
            1 );
        runTest( "'Salesforce Data Provider' =~ '*Sales?orce?'", "false",
            1 );
        runTest( "'Salesforce Data Provider' =# '.?Salesforce.?'", "true",
            1 );
        runTest( "'Salesforce Data Provider' =# '.+Salesforce.?'", "false",
            1 );
    }

    private static void runTest( String input, String comparison )
    {
        runTest( input, comparison, 0 );
    }

    private static void runTest( String input, String comparison, int flags )
    {
        try
        {
            String result = parse( input, flags ).evaluate( null );

            if ( result.equals( comparison ) )
            {
                System.out.println( "Passed..." );
            }
            else
            {
                System.out.println( "Failed:[calc:" + input + ", expected:" +
                    comparison + ", result:" + result + "]..." );
            }
        }
        catch (EvalException e)
        {
            System.out.println( "Failed:" + StringUtil.getMessage( e ) );
        }
    }
}
