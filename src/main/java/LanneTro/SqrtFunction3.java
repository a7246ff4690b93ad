/*
 * SQL-style SQRT function: it parses its first parameter as a double and returns the square root
 * as a string. The describe text documents the signature for the function catalogue.
 */
package LanneTro;

public class SqrtFunction3 extends FunctionBase implements FunctionDescriptor {
    @Override
    public String describe() {
        return "<rsb:info title='SQRT ( float_expression )' desc='Returns the square root of the specified float value.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><input name='float_expression' desc='The expression of type float.' required='true' /><output desc='The square root of the specified float expression.' xs:type='double'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] parameters) throws FunctionException {
        // An empty parameter array is an error; extra parameters are ignored.
        if (parameters.length < 1) {
            throw ErrorFactory2.create("SQRT", "You must set one parameter.", new Object[0]);
        }
        double[] val = new double[1];
        if (!NumberUtils.tryParseDouble(parameters[0], val)) {
            // A first parameter that is not a number is reported through
            // NumberUtils.throwCastToNumber.
            NumberUtils.throwCastToNumber("SQRT", parameters[0]);
        }
        // Java's double formatting is used, so "4" gives "2.0" and a negative input gives "NaN".
        return "" + Math.sqrt(val[0]);
    }
}
