/*
 * A 64-bit block cipher whose key is expanded once, at construction, into a 32-word schedule.
 * processBlock then runs each block through the engine with that schedule.
 */
package GardeZa;

class KeyScheduledCipher extends BlockCipher6
{
    private int[] keySchedule = new int[32];
    
    KeyScheduledCipher(final byte[] key, final byte[] iv, final int modeCode, final int paddingCode) {
        super(iv, 8, 8, modeCode, paddingCode);
        super.engine.expandKey(key, 0, this.keySchedule);
        // Key and IV count as set from construction on.
        super.keySet = true;
        super.ivSet = true;
    }
    
    @Override
    protected void processBlock() throws Exception {
        // Modes 3 and 4 use the engine's encryption step, and every other mode decrypts.
        if (super.mode != 4 && super.mode != 3) {
            super.engine.decryptBlock(super.block, this.keySchedule);
        }
        else {
            super.engine.encryptBlock(super.block, this.keySchedule);
        }
    }
}
