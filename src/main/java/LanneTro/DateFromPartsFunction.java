/*
 * Implements a date function that takes exactly the year, month and day parts, converts each to an
 * int and wraps them in a new Context3. A null part is rejected with an error before any
 * conversion.
 */
package LanneTro;

public class DateFromPartsFunction extends AbstractFunction {

    public DateFromPartsFunction() {
        super("DATEFROMPARTS", 91, 3, 3);
    }

    @Override
    public Object evaluate(Object[] params) throws Exception {
        checkArgCount(params);

        // All three parts must be present; a null part stops evaluation here instead of becoming 0
        // like an unconvertible value does.
        if (params[0] == null || params[1] == null || params[2] == null) {
            throw ErrorMessages.createError("Function",
                    ErrorMessages.format("The parameter is not a valid value."),
                    new Object[0]);
        }

        // A value that does not convert becomes 0 and is passed on to Context3 unchecked.
        int year = sharedRegistry.toInt(params[0], 0);
        int month = sharedRegistry.toInt(params[1], 0);
        int day = sharedRegistry.toInt(params[2], 0);

        return new Context3(year, month, day);
    }
}
