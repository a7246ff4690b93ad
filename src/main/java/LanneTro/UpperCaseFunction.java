/*
 * Implements UPPER: after the argument count is checked, a null argument yields null, and any
 * other value is converted to text and upper-cased.
 */
package LanneTro;

public class UpperCaseFunction extends AbstractFunction {

    public UpperCaseFunction() {
        super("UPPER", 12, 1, 1);
    }

    @Override
    public Object evaluate(Object[] values) throws Exception {
        checkArgCount(values);

        if (values[0] == null)
            return null;

        return sharedRegistry.toText(values[0], "").toUpperCase();
    }
}
