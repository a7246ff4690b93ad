/*
 * Implements the SQL DEGREES function: one parameter, parsed as a double in radians, is returned
 * in degrees as text.
 */
package LanneTro;

public class X509Certificate2 extends FunctionBase implements FunctionDescriptor {
    @Override
    public String describe() {
        return "<rsb:info title='DEGREES ( numeric_expression )' desc='Returns the angle in degrees for the angle specified in radians.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='numeric_expression' desc='The angle in radians, an expression of an indeterminate numeric data type except for the bit data type.' required='true' /><output desc='The angle in degrees for the angle specified in radians.' xs:type='double'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] parameters) throws FunctionException {
        // Exactly one parameter is required; none or several both fail.
        if (parameters.length != 1) {
            throw ErrorFactory2.create("DEGREES", "You must set one parameter.");
        }

        double[] num = new double[1];
        if (!NumberUtils.tryParseDouble(parameters[0], num)) {
            // Unparseable input goes to NumberUtils.throwCastToNumber.
            NumberUtils.throwCastToNumber("DEGREES", parameters[0]);
        }

        // The result text is Java's default double-to-String form of the converted value.
        return NumberUtils.toDegrees(num[0]) + "";
    }
}
