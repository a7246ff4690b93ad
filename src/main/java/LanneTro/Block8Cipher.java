/*
 * Runs WordMixer over blocks of size 8: the key is unpacked once into a 32-int schedule, and each
 * block is encrypted when mode is 3 or 4, otherwise decrypted.
 */
package LanneTro;

class Block8Cipher extends BlockCipherMode3 {
    private int[] sched;
    Block8Cipher(byte[] key, byte[] iv, int operation, int padding) {
        super(iv,8,8,operation,padding);
        sched = new int[32];
        WordMixer.unpack(key, 0, sched);
        started = true;
        finished = true;
    }
    @Override
    protected void processBlock() throws Exception {
        if (mode!=4&&mode!=3)
            WordMixer.decryptBlock(workingBlock, sched);
        else
            WordMixer.encryptBlock(workingBlock, sched);

    }
}
