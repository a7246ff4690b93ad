/*
 * A cipher mode whose per-block step runs BlockCipher3.encryptBlock on the working block. It uses
 * three key schedules unpacked from the key at byte offsets 0, 8 and 16. Only a 24-byte key
 * supplies a distinct third schedule.
 */
package LanneTro;

class KeyedCipherEngine extends BlockCipherMode4 {

    private int[] keyA = new int[32];
    private int[] keyB = new int[32];
    private int[] keyC = new int[32];

    KeyedCipherEngine(byte[] key, byte[] iv, int mode, int padding) {
        super(iv, 8,
                8, mode, padding);
        WordMixer.unpack(key, 0, keyA);
        WordMixer.unpack(key, 8, keyB);
        // a 16-byte key reuses the first part as the third one
        if (key.length == 24) {
            keyC = new int[32];
            WordMixer.unpack(key, 16, keyC);
        } else {
            keyC = keyA;
        }

        // The constructor sets both flags itself, with no separate init call.
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        BlockCipher3.encryptBlock(workingBlock, keyA, keyB, keyC);
    }
}
