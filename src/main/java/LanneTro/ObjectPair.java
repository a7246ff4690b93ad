package LanneTro;

public class ObjectPair extends CipherStream3
{

    public ObjectPair(Object obj1, Object obj2)
    {
        // The third argument is always 0 for a pair.
        super(obj1, obj2, 0);
    }
}
