package GardeZa;

/**
 * A mode with an 8-byte block whose round keys are expanded once from the key.
 */
class BlockCipherMode2
    extends BlockCipherBase
{
    private int[] roundKeys;

    BlockCipherMode2(byte[] key, byte[] initializationVector, int inputSize, int paddingMode)
    {
        super(initializationVector, 8, 8, inputSize, paddingMode);
        roundKeys = BlockTransform.expandKey(key);
        // Key and IV are marked set because the constructor supplies both.
        keySet = true;
        ivSet = true;
    }

    @Override
    protected void applyKey()
        throws Exception
    {
        BlockTransform.processBlock(block, roundKeys);
    }
}
