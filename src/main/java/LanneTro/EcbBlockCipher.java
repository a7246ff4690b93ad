/*
 * Block cipher whose key is expanded once in the constructor into round keys and four 256-entry
 * tables, which processBlock then applies to each working block.
 */
package LanneTro;

class EcbBlockCipher extends BlockCipherBase
{
    EcbBlockCipher(byte[] key, byte[] iv, int blockSize, int paddingType)
    {
        super(iv, 8, 8, blockSize, paddingType);

        XorUtil.expandKey(key, roundKeys, sBox1, sBox2, sBox3, sBox4);

        started = true;
        finished = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        XorUtil.transformBlock(workingBlock, roundKeys, sBox1, sBox2, sBox3, sBox4);
    }

    private int[] roundKeys = new int[18], sBox1 = new int[256],
        sBox2 = new int[256], sBox3 = new int[256], sBox4 = new int[256];
}
