package LanneTro;

/**
 * The "isnull" function takes two arguments.  If the first is null
 * or an empty value then the second is returned as the result.  A
 * value is empty if it is null or is the empty string.  If the first
 * is not empty then the first is returned.
 */
public class IsNullFunction extends AbstractFunction {
    public IsNullFunction() {
        // Takes exactly two arguments, as the minimum and maximum of 2 require.
        super("ISNULL", -1, 2, 2);
    }

    public Object evaluate(Object[] arguments) throws Exception {
        //
        // Make sure the arguments are good
        //
        checkArgCount(arguments);

        if (arguments[0] != null) {
            // Emptiness is tested on the string form of the value, while the original object is
            // returned. A value that converts to "" counts as empty.
            if (sharedRegistry.toText(arguments[0], (String) null).length() > 0)
                return arguments[0];
            else
                return arguments[1];
        } else {
            return arguments[1];
        }
    }
}
