/*
 * Provides a CEILING function: describe returns its metadata markup, and evaluate parses the first
 * argument as a double and returns the text of NumberUtils.ceil applied to it.
 */
package LanneTro;

public class CeilingFunction extends FunctionBase implements FunctionDescriptor
{
    @Override
    public String describe()
    {
        return "<rsb:info title='CEILING ( numeric_expression )' desc='Returns the smallest integer greater than or equal to the specified numeric expression.'>" +
                 "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
                 "<input name='numeric_expression' desc='The expression of an indeterminate numeric data type except for the bit data type.' required='true' />" +
                 "<output desc='The smallest integer greater than or equal to the specified numeric expression.' xs:type='int'/>" +
               "</rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws FunctionException
    {
        // Only args[0] is used; any further arguments are ignored.
        if (args.length < 1)
        {
            throw ErrorFactory2.create("CEILING", "At least one parameter is required.");
        }

        double[] value = new double[1];

        // A false result from tryParseDouble sends the raw argument text to throwCastToNumber for
        // the error.
        if (!NumberUtils.tryParseDouble(args[0], value))
        {
            NumberUtils.throwCastToNumber("CEILING", args[0]);
        }

        return "" + NumberUtils.ceil(value[0]);
    }
}
