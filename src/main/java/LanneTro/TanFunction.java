/*
 * Script function that returns the tangent of its first argument as a decimal string, with the
 * argument read as a double in radians. describe supplies its help metadata.
 */
package LanneTro;

public class TanFunction extends FunctionBase implements Function4
{

    public TanFunction()
    {
    }

    @Override
    public String describe()
    {
        return "<rsb:info title='TAN ( float_expression )' desc='Returns the tangent of the input expression.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The expression of type float.' required='true' /><output desc='The tangent of the input expression.' xs:type='double'/></rsb:info>";
    }

    @Override
    public String evaluate(String args[])
        throws FunctionException
    {
        // Extra arguments are ignored; only a missing first argument is an error.
        if(args.length < 1)
            throw ErrorFactory4.create("TAN", "You must set one parameter.", new Object[0]);
        double out[] = new double[1];
        // On success tryParseDouble fills out[0]; otherwise the text goes to throwCastToNumber for
        // the error.
        if(!NumberUtils.tryParseDouble(args[0], out))
            NumberUtils.throwCastToNumber("TAN", args[0]);
        // Concatenation gives Java's double text, so an input of "0" returns "0.0".
        return "" + Math.tan(out[0]);
    }
}
