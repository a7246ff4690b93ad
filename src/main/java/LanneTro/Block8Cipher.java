package LanneTro;

/**
 * 8-byte block cipher mode over DesAlgorithm with a 32-entry key schedule.
 */
class Block8Cipher extends AbstractCipherMode {
    private int[] sched;
    Block8Cipher(byte[] key, byte[] iv, int operation, int padding) {
        super(iv,8,8,operation,padding);
        sched = new int[32];
        DesAlgorithm.expandKey(key, 0, sched);
        usePadding = true;
        useCts = true;
    }
    @Override
    protected void processBlock() throws Exception {
        // Modes 3 and 4 encrypt; every other mode value decrypts.
        if (mode!=4&&mode!=3)
            DesAlgorithm.decryptBlock(data, sched);
        else
            DesAlgorithm.encryptBlock(data, sched);

    }
}
