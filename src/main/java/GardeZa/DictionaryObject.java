package GardeZa;

/**
 * Value of kind Dictionary that carries a parent context.
 */
class DictionaryObject extends DataValue
{
    protected DictionaryObject(Object arg, DataValue context)
    {
        super(arg, DataValue.Kind.Dictionary);
        setContext(context);
    }

    @Override
    public DataValue clone()
    {
        // The private constructor leaves the fields empty until copyFrom fills them.
        DictionaryObject result = new DictionaryObject();
        result.copyFrom(this);
        return result;
    }

    private DictionaryObject()
    {
    }
}
