package LanneTro;

/*
The COUNT function; each invocation yields 1.
*/

class CountFunction2 extends CountedFunction
{
    /*
    ctor
    */
    public CountFunction2()
    {
        super("COUNT", 4);
    }

    /*
    Invokes this function and returns a result
    */
    @Override
    public Object invoke(Object[] arguments) throws Exception
    {
        // Returns 1 for every call regardless of arguments; counting relies on the caller summing
        // these results.
        return 1;
    }

    /*
    Gets whether this function is an aggregate and will be executed differently
    from normal scalare functions.
    */
    @Override
    public boolean isAggregate()
    {
        // Reported as non-aggregate, so it is executed like a scalar function per row.
        return false;
    }
}
