/*
 * Adapts the XteaCipher2 routines to ModeEngine with 8-byte blocks: the constructor loads the key
 * bytes into four ints and stores the rounds and the second mode value, and processBlock runs each
 * block through XteaCipher2.
 */
package GardeZa;

class BlockCipherStream2 extends ModeEngine {
    private int[] key = new int[4];
    private int rounds = 32;
    private int mode2 = 0;

    BlockCipherStream2(
        byte[] key,
        byte[] iv,
        int align,
        int padding,
        int rounds,
        int mode) {
        super(iv, 8, 8, align, padding);
        XteaCipher2.loadKey(key, this.key);
        this.rounds = rounds;
        this.mode2 = mode;
        finalised = true;
        closed = true;
    }

    @Override
    protected void processBlock() throws Exception {
        // Inherited modes 3 and 4 encipher inputBuffer, and every other mode deciphers it.
        if (mode == 4 || mode == 3)
            XteaCipher2.encipher(inputBuffer, key, rounds, mode2);
        else
            XteaCipher2.decipher(inputBuffer, key, rounds, mode2);
    }
}
