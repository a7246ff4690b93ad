/*
 * Stream cipher whose nextBlock encrypts the shared block buffer in place with a four-word key
 * schedule loaded from the key; the IV length sets the block size.
 */
package GardeZa;

class CbcCipher extends CipherStreamBase {
    private int[] keySchedule = new int[4];

    CbcCipher( byte[] key, byte[] iv, int offset, int length) {
        super( iv, iv.length, iv.length, offset, length);
        XteaCipher4.loadKey( key, this.keySchedule);
        this.finished = true;
        this.closed = true;
    }

    @Override
    protected void nextBlock() throws Exception {
        XteaCipher4.encrypt(this.block, this.keySchedule);
    }
}
