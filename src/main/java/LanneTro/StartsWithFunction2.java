/*
 * A case-insensitive STARTSWITH expression function that returns 1 or 0.
 */
package LanneTro;

public class StartsWithFunction2 extends AbstractFunction {
    public StartsWithFunction2() {
        super("STARTSWITH", 4, 2, 2);
    }

    @Override
    public Object evaluate(Object[] parameterValues) throws Exception {
        checkArgCount(parameterValues);
        // A null value yields 0, and a match yields 1 or 0. Callers therefore always see
        // Integer results.
        if (parameterValues[0] == null) {
            return 0;
        }
        if (parameterValues[1] == null) {
            throw ErrorMessages.createError("Function", ErrorMessages.localize("The parameter is not a valid value."), new Object[0]);
        }
        // Both strings are upper-cased before comparing. "Hello" with prefix "he" gives 1, and an
        // empty prefix always gives 1.
        String value = sharedRegistry.asString(parameterValues[0], "").toUpperCase();
        String prefix = sharedRegistry.asString(parameterValues[1], "").toUpperCase();
        return value.startsWith(prefix) ? 1 : 0;
    }
}
