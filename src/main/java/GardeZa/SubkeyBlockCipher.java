package GardeZa;

/**
 * A Wrapper for subkey block ciphers
 */
class SubkeyBlockCipher extends CipherBlockMode
{
    private int []subkeys = new int[40];
    private int []sBox = new int[1024];

    /**
     * The key is expanded once, here. Later blocks reuse subkeys and sBox without scheduling
     * again.
     */
    SubkeyBlockCipher(byte []keyBytes, byte []iv, int mode, int padding)
    {
        super(iv, 16, 16, mode, padding);
        SubkeyCipherCore.expandKey(keyBytes, subkeys, sBox);
        // These flags mark the cipher usable at once, since the key schedule is already built.
        finalized = true;
        padded = true;
    }
    
    @Override
    protected void processBlock() throws Exception
    {
        // Directions 3 and 4 run the cipher backwards.
        if (mode == 4 || mode == 3)
        {
            SubkeyCipherCore.decryptBlock(workBlock, subkeys, sBox);
        }
        else
        {
            SubkeyCipherCore.encryptBlock(workBlock, subkeys, sBox);
        }
    }
}
