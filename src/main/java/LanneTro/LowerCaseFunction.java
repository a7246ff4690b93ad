/*
 * Implements LOWER: a null argument yields null; otherwise the value is turned into text by the
 * shared registry and lower-cased.
 */
package LanneTro;

public class LowerCaseFunction extends AbstractFunction {
    public LowerCaseFunction() {
        super("LOWER", 12, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArgCount(args);
        if (args[0] == null) {
            return null;
        }

        String value = sharedRegistry.asString(args[0], "");
        return value.toLowerCase();
    }
}
