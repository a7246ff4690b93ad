/*
 * MIN function, built with the name "MIN" and -99 for the base class. invoke gives the first
 * argument, or null when none is passed, and isAggregate reports false.
 */
package LanneTro;

class MinFunction extends CountedFunction
{
    public MinFunction()
    {
        super("MIN", -99);
    }

    @Override
    public Object invoke(Object[] args) throws Exception
    {
        Object result = null;
        if (args != null &&
            args.length > 0) {
            result = args[0];

        }
        return result;
    }

    @Override
    public boolean isAggregate()
    {
        return false;
    }
}
