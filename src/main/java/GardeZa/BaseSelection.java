/*
 * Abstract holder of an array of KeySpec2 slots and a current index; setIndex checks the index
 * against the slots with BinaryCodec before storing it.
 */
package GardeZa;

public abstract class BaseSelection
{
    protected KeySpec2[] slots;
    protected int index;

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index) throws CryptoException
    {
        if (!BinaryCodec.isValidKeySize(slots, index))
        {
            BinaryCodec.throwInvalidKeySize(slots);
        }

        this.index = index;
    }
}
