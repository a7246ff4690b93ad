/*
 * Decrypts one block at a time with round keys expanded once in the constructor; processBlock runs
 * decryptBlock over the inherited workingBlock in place.
 */
package LanneTro;

class BlockDecoder extends BlockCipherMode3
{
    private int[] roundKeys = new int[120];
    private int keySize = RijndaelAlgorithm.DEFAULT_OFFSET;
    private int rounds = 10;

    BlockDecoder(byte[] key, byte[] iv, int offset, int length, int keySize)
    {
        super(iv, keySize, keySize, offset, length);
        this.keySize = keySize;
        // expandKey fills roundKeys and returns the round count, which replaces the default of 10;
        // the second 120-int array is passed fresh and not kept.
        rounds = RijndaelAlgorithm.expandKey(key, keySize, roundKeys, new int[120]);
        started = true;
        finished = true;
    }

    protected void processBlock() throws Exception
    {
        RijndaelAlgorithm.decryptBlock(workingBlock, roundKeys, rounds, keySize);
    }
}
