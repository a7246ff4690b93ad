/*
 * Runs Twofish on 16-byte blocks: the key expands once into 40 subkeys and 1024 S-box words, and
 * each working block is encrypted in place.
 */
package LanneTro;

class TwofishCipher extends BlockCipherBase {

    private int[] subkeys = new int[40];
    private int[] sBoxes = new int[1024];

    TwofishCipher(byte[] key, byte[] iv, int mode, int paddingOption) {
        super(iv, 16, 16, mode, paddingOption);
        TwofishAlgorithm.expandKey(key, subkeys, sBoxes);
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        TwofishAlgorithm.encryptBlock(workingBlock, subkeys, sBoxes);
    }
}
