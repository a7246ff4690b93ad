package GardeZa;

class IntKeyBlockStream extends CipherStream2 {
    /**
     * Filled once in the constructor from the key; 32 entries.
     */
    private int[] keySchedule = new int[32];

    IntKeyBlockStream(byte[] vK, byte[] vIV, int pnMode, int pnBlockSize) {
        super(vIV, 8, 8, pnMode, pnBlockSize);

        IntKeyCipher.expandKey(vK, 0, keySchedule);

        usePadding = true;
        singleBlock = true;
    }

    @Override
    protected void processBlock() throws Exception {
        // Modes 3 and 4 decrypt; every other mode encrypts.
        if (mode == 4 ||
                mode == 3) {
            IntKeyCipher.decryptBlock(block, keySchedule);
        } else {
            IntKeyCipher.encryptBlock(block, keySchedule);
        }
    }
}
