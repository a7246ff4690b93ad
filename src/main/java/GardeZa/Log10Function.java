/*
 * Returns the base-10 logarithm of its one argument, or null for a null argument. As with
 * Math.log10, zero gives negative infinity and a negative value gives NaN.
 */
package GardeZa;

// ****************************************************************
// Log10Function
// Log10 function.
// ****************************************************************

public class Log10Function extends FunctionBase {
    public Log10Function() {
        super("LOG10", 8, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArgs(args);

        if (args[0] == null) return null;

        // Convert parameters

        double dValue1 = Convert.toDouble(args[0], 1.0);

        // Perform calculation

        return Math.log10(dValue1);
    }
}
