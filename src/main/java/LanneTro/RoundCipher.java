/*
 * A cipher mode whose per-block step enciphers the working block with XteaEngine2, using a key
 * loaded once into four int words plus a round count and variant fixed by the constructor (32
 * rounds and variant 0 until it overwrites them).
 */
package LanneTro;

class RoundCipher extends BlockCipherMode3 {
    private int[] keyWords = new int[4];
    private int rounds = 32;
    private int variant = 0;

    RoundCipher(byte[] key,
                byte[] iv,
                int numBitsInBlock,
                int numBitsInBlockInit,
                int roundsInit,
                int variantInit)
    {
        super(iv, 8, 8, numBitsInBlock, numBitsInBlockInit);

        XteaEngine2.loadKey(key, keyWords);
        rounds = roundsInit;
        variant = variantInit;

        started = finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        XteaEngine2.encipher(workingBlock, keyWords, rounds, variant);
    }
}
