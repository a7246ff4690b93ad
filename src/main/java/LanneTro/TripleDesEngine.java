/*
 * Encrypts 8-byte blocks with three key schedules unpacked from consecutive 8-byte key slices; a
 * 24-byte key fills the third schedule from bytes 16 to 23, and any other length reuses the first
 * schedule as the third. processBlock hands workingBlock and all three schedules to
 * BlockCipher3.encryptBlock.
 */
package LanneTro;

class TripleDesEngine extends BlockCipherMode {

    private int[] schedule1 = new int[32];
    private int[] schedule2 = new int[32];
    private int[] schedule3 = new int[32];

    TripleDesEngine(byte[] key, byte[] iv, int alg, int cm) {
        super(iv, 8, 8, alg, cm);

        WordMixer.unpack(key, 0, this.schedule1);
        WordMixer.unpack(key, 8, this.schedule2);

        if (key.length == 24) {
            this.schedule3 = new int[32];
            WordMixer.unpack(key, 16, this.schedule3);
        } else
            this.schedule3 = this.schedule1;

        this.started = true;
        this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        BlockCipher3.encryptBlock(this.workingBlock, this.schedule1, this.schedule2, this.schedule3);
    }
}
