package GardeZa;

/**
 * Twofish decrypting transform on 16-byte blocks; the key is expanded once, here.
 */
class SubkeyBlockDecipher extends CipherBlockMode
{
    private int[] subkeys = new int[40];
    private int[] sBox = new int[1024];

    SubkeyBlockDecipher(byte[] keyBytes, byte[] iv, int mode, int padding)
    {
        super(iv, 16, 16, mode, padding);
        SubkeyCipherCore.expandKey(keyBytes, subkeys, sBox);
        padded = true;
        finalized = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        // Modes 3 and 4 encrypt the block; every other mode decrypts it.
        if (mode == 4 || mode == 3)
        {
            SubkeyCipherCore.encryptBlock(workBlock, subkeys, sBox);
        }
        else
        {
            SubkeyCipherCore.decryptBlock(workBlock, subkeys, sBox);
        }
    }
}
