/*
 * Implements UPPER for one argument: null stays null, anything else becomes upper-case text
 * through Convert.asText.
 */
package GardeZa;

public class UpperFunction extends FunctionBase {
    public UpperFunction() {
        super("UPPER", 12, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArguments(args);

        if (args[0] == null)
            return null;

        return Convert.asText(args[0], "").toUpperCase();
    }
}
