/*
 * Implements a LOG function over string arguments, returning the result as a string. The first
 * argument is parsed as a double, and an optional second argument gives the base, which defaults
 * to e. describe returns the function's metadata markup.
 */
package LanneTro;

public class LogFunction extends FunctionBase implements FunctionDescriptor {
    @Override
    public String describe() {
        return "<rsb:info title='LOG ( float_expression [, base ] )' desc='Returns the natural logarithm of the specified float expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression.' required='true' /><input name='base' desc='The optional integer argument that sets the base for the logarithm.'/><output desc='The natural logarithm.' xs:type='double'/></rsb:info>";
    }
    
    @Override
    public String evaluate(final String[] array) throws FunctionException {
        // An empty argument array is rejected before any parsing. An argument beyond the second is
        // ignored.
        if (array.length < 1) {
            throw ErrorFactory2.create("LOG", "At least one parameter is required.", new Object[0]);
        }
        // A one-slot out-parameter for tryParseDouble. It is reused for the base once the value
        // has been copied into n.
        final double[] array2 = new double[1];
        if (!NumberUtils.tryParseDouble(array[0], array2)) {
            NumberUtils.throwCastToNumber("LOG", array[0]);
        }
        final double n = array2[0];
        double e = 2.718281828459045;
        if (array.length > 1) {
            if (!NumberUtils.tryParseDouble(array[1], array2)) {
                NumberUtils.throwCastToNumber("LOG", array[1]);
            }
            e = array2[0];
        }
        // Change of base: ln(n)/ln(base). For "8","2" this gives about 3. With no base, dividing
        // by ln(e) leaves the natural logarithm.
        return "" + Math.log(n) / Math.log(e);
    }
}
