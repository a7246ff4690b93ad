/*
 * Implements FLOOR over one argument. A null argument returns null; anything else is converted to
 * a double, floored, and returned through Convert.toNumber, so -2.5 gives -3.
 */
package GardeZa;

public class FloorFunction extends FunctionBase
{
    public FloorFunction()
    {
        super("FLOOR", 4, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception
    {
        checkArguments(args);

        if ( args[0] == null )
            return null;

        double d = Convert.toDouble(args[0], 0.0);

        return Convert.toNumber(Double.valueOf(Math.floor(d)), 0);
    }
}
