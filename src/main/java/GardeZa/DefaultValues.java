/*
 * Block-cipher mode whose per-block step runs XteaCipher4 on workBlock with four key words loaded
 * once from keyBytes in the constructor; modes 3 and 4 encrypt, and any other mode decrypts.
 */
package GardeZa;

class DefaultValues extends CipherBlockMode {
    private int[] keyWords = new int[4];

    DefaultValues(byte[] keyBytes, byte[] iv, int offset, int length) {
        super(iv, iv.length, iv.length, offset, length);
        XteaCipher4.loadKey(keyBytes, keyWords);
        this.finalized = true;
        this.padded = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if (this.mode == 4 || this.mode == 3) {
            XteaCipher4.encrypt(this.workBlock, keyWords);
        } else {
            XteaCipher4.decrypt(this.workBlock, keyWords);
        }
    }
}
