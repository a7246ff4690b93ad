/*
 * MOD function that returns the remainder of two operands, or null when either operand is null.
 */
package GardeZa;

public class ModOperator extends FunctionBase {
    public ModOperator() {
        super("MOD", 4, 2, 2);
    }

    @Override
    public Object evaluate(Object[] params) throws Exception {
        validateParams(params);
        if (params[0] == null || params[1] == null) {
            return null;
        }
        // Gives a double remainder when either operand is a Double and an int remainder otherwise.
        // % keeps the dividend's sign, so -7 MOD 3 gives -1.
        if ((params[0] instanceof Double) || (params[1] instanceof Double)) {
            return Convert.toDouble(params[0], 0.0d) % Convert.toDouble(params[1], 0.0d);
        }
        return Convert.toInteger(params[0], 0) % Convert.toInteger(params[1], 0);
    }
}
