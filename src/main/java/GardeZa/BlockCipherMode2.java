/*
 * Plugs BlockTransform into ModeEngine: the key is expanded into round keys once at construction,
 * and every processBlock call runs BlockTransform over inputBuffer with those keys.
 */
package GardeZa;

class BlockCipherMode2
    extends ModeEngine
{
    private int[] roundKeys;

    BlockCipherMode2(byte[] key, byte[] initializationVector, int inputSize, int paddingMode)
    {
        super(initializationVector, 8, 8, inputSize, paddingMode);
        roundKeys = BlockTransform.expandKey(key);
        finalised = true;
        closed = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        BlockTransform.processBlock(inputBuffer, roundKeys);
    }
}
