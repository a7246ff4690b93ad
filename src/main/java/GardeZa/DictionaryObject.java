/*
 * A data node of the Dictionary kind that is tied to a context node. Cloning goes through a
 * private no-argument constructor and then copyFrom, so the clone keeps this runtime type.
 */
package GardeZa;

class DictionaryObject extends DataNode
{
    protected DictionaryObject(Object arg, DataNode context)
    {
        super(arg, DataNode.Kind.Dictionary);
        setContext(context);
    }

    @Override
    public DataNode clone()
    {
        DictionaryObject result = new DictionaryObject();
        result.copyFrom(this);
        return result;
    }

    private DictionaryObject()
    {
    }
}
