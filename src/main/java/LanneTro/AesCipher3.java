/*
 * Runs a 16-byte block mode whose per-block step calls TwofishAlgorithm with round keys and S-box
 * tables expanded once from the key in the constructor.
 */
package LanneTro;

class AesCipher3 extends BlockCipherMode3
{
    private int[] roundKeys = new int[40];
    private int[] sBoxTables = new int[1024];

    AesCipher3(byte[] key, byte[] iv, int mode, int padding)
    {
        super(iv, 16, 16, mode, padding);
        TwofishAlgorithm.expandKey(key, roundKeys, sBoxTables);
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        // Modes 3 and 4 run the encrypt routine on the working block; every other mode value runs
        // decrypt.
        if (mode != 4 && mode != 3) {
            TwofishAlgorithm.decryptBlock(workingBlock, roundKeys, sBoxTables);
        } else {
            TwofishAlgorithm.encryptBlock(workingBlock, roundKeys, sBoxTables);
        }

    }
}
