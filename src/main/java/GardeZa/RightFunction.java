package GardeZa;

/**
 * Returns the rightmost characters of a string.
 *
 */
public class RightFunction extends FunctionBase {
    /**
     * Creates a new instance of the RightFunction class.
     */
    public RightFunction() {
        super("RIGHT", 12, 2, 2);
    }

    /**
     * Evaluates this function and returns the result.
     *
     * @param args The list of arguments.
     *
     * @return The result of the evaluated function.
     *
     * @throws Exception If there is an error.
     */
    @Override
    public Object evaluate(Object[] args) throws Exception {
        // checkArguments runs before any argument is read.
        checkArguments(args);
        if (args[0] == null) {
            // A null string gives null rather than an error.
            return null;
        }
        String s = Convert.asString(args[0], (String) null);
        int len = -1;
        int n = Convert.asInt(args[1], 0);
        if (n < 0) {
            throw ErrorMessages.create("Function",
                    ErrorMessages.get(
                        "You must provide a positive number for the characters to count."),
            new Object[] {
                    });
        }
        // When n is bigger than the length the whole string is returned; for example RIGHT("abc",
        // 5) gives "abc".
        return s.substring(Math.max(0, s.length() - n),
                s.length());
    }
}
