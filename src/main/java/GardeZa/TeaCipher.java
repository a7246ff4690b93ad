/*
 * An 8-byte block cipher whose key is expanded once into a 32-int schedule; nextBlock passes each
 * block and that schedule to IntKeyCipher.
 */
package GardeZa;

class TeaCipher extends CipherStreamBase {
    private int[] keySchedule = new int[32];

    TeaCipher(byte[] keyBytes, byte[] iv, int mode, int padding) {
        super(iv, 8, 8, mode, padding);
        IntKeyCipher.expandKey(keyBytes, 0, keySchedule);
        finished = true;
        closed = true;
    }

    @Override
    protected void nextBlock() throws Exception {
        IntKeyCipher.process(block, keySchedule);
    }
}
