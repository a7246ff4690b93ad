/*
 * Encrypts and decrypts a byte block in place with XXTEA. The block is read as big-endian 32-bit
 * words, mixed over 6 + 52 / n rounds with a 128-bit key held as four ints, and written back.
 * toIntKey turns a 16-byte key into that form. decipher undoes encipher by running the rounds
 * backwards, with the running sum counted down to zero.
 */
package LanneTro;

public class XteaEngine extends AesCipherFactory2 {

    public XteaEngine() {
    }

    /**
     * Big-endian: the byte at index is the most significant. The masks stop sign extension of
     * negative bytes from spilling into higher bits.
     */
    private static int readInt(byte[] buffer, int index) {
        return ((buffer[index] << 24) & 0xff000000) | ((buffer[index + 1] << 16) & 0xff0000)
                | ((buffer[index + 2] << 8) & 0xff00) | (buffer[index + 3] & 0xff);
    }

    /**
     * Big-endian inverse of readInt; each cast keeps only the low 8 bits of the shifted value.
     */
    private static void writeInt(int num, byte[] buffer, int index) {
        buffer[index] = (byte)(num >>> 24);
        buffer[index + 1] = (byte)(num >>> 16);
        buffer[index + 2] = (byte)(num >>> 8);
        buffer[index + 3] = (byte)num;
    }

    /**
     * Reads the first 16 bytes of key into kb[0] to kb[3], so key needs at least 16 bytes and kb
     * at least 4 slots.
     */
    static void toIntKey(byte[] key, int[] kb) {
        for (int i = 0; i < 4; i++) {
            kb[i] = readInt(key, i * 4);
        }
    }

    static void encipher(byte[] block, int[] kb) {
        int mask = -1640531527;
        int shifter = 0;
        // key is the word count n, and bytes past the last full word are left untouched. Rounds
        // are 52 / n + 6, giving 32 for an 8-byte block and 19 for 16 bytes; a block under 4 bytes
        // makes n zero and the division throws ArithmeticException.
        int key = block.length >>> 2;
        int count = 52 / key + 6;

        int[] words = new int[key];
        for (int i = 0; i < words.length; i++) {
            words[i] = readInt(block, i * 4);
        }
        int sum2 = 0;
        int index = 0;
        // lvar starts as the last word, so the first word is mixed with its wrap-around left
        // neighbour.
        int lvar = words[key - 1];
        int keyIndex = 0;

        for (int round = 0; round < count; round++) {
            shifter += mask;
            // Bits 2 and 3 of the running sum choose which key word each position uses this round.
            keyIndex = shifter >>> 2 & 3;
            index = 0;

            for (; index < key - 1; index++) {
                int rvar = words[index + 1];
                words[index]  +=  ((lvar >>> 5 ^ rvar << 2) + (rvar >>> 3 ^ lvar << 4) ^ (shifter ^ rvar)
                                                          + (kb[index & 3 ^ keyIndex] ^ lvar));
                lvar = words[index];
            }

            // The last word wraps around and mixes with the first; index equals key - 1 here,
            // which picks its key word.
            int rvar = words[0];
            words[key - 1] += ((lvar >>> 5 ^ rvar << 2) + (rvar >>> 3 ^ lvar << 4) ^ (shifter ^ rvar) 
                                                     + (kb[index & 3 ^ keyIndex] ^ lvar));

            lvar = words[key - 1];
        }

        for (int i = 0; i < key; i++) {
            writeInt(words[i], block, i * 4);
        }
    }

    static void decipher(byte[] block, int[] kb) {
        int mask = -1640531527;
        int key = block.length >>> 2;
        int count = 52 / key + 6;
        // Starts at the sum encipher ends with, mask times count, and subtracts mask each round,
        // so with int wrap-around the loop runs exactly count times before reaching zero.
        int shifter = mask * count;

        int[] sum = new int[key];
        for (int i = 0; i < sum.length; i++) {
            sum[i] = readInt(block, i * 4);
        }
        int index = 0;
        int rvar = sum[0];
        int lvar = rvar;
        int keyIndex = 0;

        for (; shifter != 0; shifter -= mask) {
            keyIndex = shifter >>> 2 & 3;

            // Words are undone from last to second. rvar holds the already restored right
            // neighbour and lvar the still mixed left one, the same values encipher used.
            for (index = key - 1; index > 0; index--) {
                lvar = sum[index - 1];
                sum[index] -= ((lvar >>> 5 ^ rvar << 2) + (rvar >>> 3 ^ lvar << 4) ^ (shifter ^ rvar)
                        + (kb[index & 3 ^ keyIndex] ^ lvar));
                rvar = sum[index];
            }

            lvar = sum[key - 1];
            // index is 0 after the inner loop, so the first word uses key word 0 ^ keyIndex, as in
            // encipher's first step.
            sum[0] -= ((lvar >>> 5 ^ rvar << 2) + (rvar >>> 3 ^ lvar << 4) ^ (shifter ^ rvar) + (kb[index & 3 ^ keyIndex]
                    ^ lvar));

            rvar = sum[0];
        }

        for (int i = 0; i < key; i++) {
            writeInt(sum[i], block, i * 4);
        }
    }
}
