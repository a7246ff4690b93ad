/*
 * Implements XXTEA over byte arrays. encipher and decipher read the data as big-endian 32-bit
 * words, mix them in place with a key given as four ints from loadKey, and write the words back
 * big-endian. decipher replays the rounds of encipher in reverse, so both need the same key and
 * data length.
 */
package LanneTro;

public class XteaCipher4 extends CipherSpec2
{
    /**
     * The masks undo sign extension: a byte 0xFF at index+1 shifts to 0xFFFF0000, and & 0xFF0000
     * keeps only 0x00FF0000.
     */
    private static int readBigEndianInt(final byte[] key, final int index) {
        return (key[index] << 24 & 0xFF000000) | (key[index + 1] << 16 & 0xFF0000) | (key[index + 2] << 8 & 0xFF00) | (key[index + 3] & 0xFF);
    }

    /**
     * The unsigned shifts and the byte casts keep the low 8 bits of each quarter, most significant
     * first.
     */
    private static void writeBigEndianInt(final int integer, final byte[] keybytes, final int index) {
        keybytes[index] = (byte)(integer >>> 24);
        keybytes[index + 1] = (byte)(integer >>> 16);
        keybytes[index + 2] = (byte)(integer >>> 8);
        keybytes[index + 3] = (byte)integer;
    }

    /**
     * Reads the first 16 bytes of txtkey as four big-endian words; txtkey needs at least 16 bytes
     * and intkey at least 4 slots.
     */
    static void loadKey(final byte[] txtkey, final int[] intkey) {
        for (int i = 0; i < 4; ++i) {
            intkey[i] = readBigEndianInt(txtkey, i * 4);
        }
    }

    // Block TEA (XXTEA) encryption of the whole buffer in place
    static void encipher(final byte[] data, final int[] intkey) {
        // Trailing bytes past a multiple of 4 are neither read nor written. Fewer than 8 bytes is
        // rejected, as XXTEA needs at least two words.
        final int numwords = data.length >>> 2;
        if (numwords < 2) {
            throw new IllegalArgumentException("XXTEA needs at least 8 bytes of data");
        }
        // Fewer words get more rounds: 2 words take 52/2 + 6 = 32 rounds, and 13 words take 10.
        int numrounds = 52 / numwords + 6;
        final int delta = -1640531527;
        int e = 0;
        final int[] plain = new int[numwords];
        for (int i = 0; i < plain.length; ++i) {
            plain[i] = readBigEndianInt(data, i * 4);
        }
        int i = 0;
        int z = plain[numwords - 1];
        for (int sum = 0; numrounds > 0; --numrounds) {
            // Int addition wraps modulo 2^32, as the mixing expects.
            sum += delta;
            // e takes bits 2 and 3 of sum; xored with the low bits of the word index, it picks
            // which key word each step uses.
            e = (sum >>> 2 & 0x3);
            int p = 0;
            while (p < numwords - 1) {
                final int y = plain[p + 1];
                z = (plain[p] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (intkey[(p & 0x3) ^ e] ^ z)));
                ++p;
            }
            // The last word uses plain[0] as its right neighbour, which closes the ring; p equals
            // numwords - 1 here.
            final int y = plain[0];
            z = (plain[numwords - 1] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (intkey[(p & 0x3) ^ e] ^ z)));
        }
        for (i = 0; i < numwords; ++i) {
            writeBigEndianInt(plain[i], data, i * 4);
        }
    }

    // Block TEA (XXTEA) decryption of the whole buffer in place
    static void decipher(final byte[] data, final int[] intkey) {
        final int numwords = data.length >>> 2;
        final int numrounds = 52 / numwords + 6;
        final int delta = -1640531527;
        int e = 0;
        // sum starts at delta times the round count, with int wrapping. Because delta is odd, no
        // multiple of it by 1 to numrounds is 0 mod 2^32, so the loop runs exactly numrounds times
        // before sum returns to 0.
        int sum = delta * numrounds;
        final int[] c = new int[numwords];
        for (int i = 0; i < c.length; ++i) {
            c[i] = readBigEndianInt(data, i * 4);
        }
        int i = 0;
        int y = c[0];
        while (sum != 0) {
            e = (sum >>> 2 & 0x3);
            int q = numwords - 1;
            // Words are undone from the last down to the second, then word 0 with c[numwords-1] as
            // its left neighbour, mirroring encipher.
            while (q > 0) {
                final int z = c[q - 1];
                y = (c[q] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (intkey[(q & 0x3) ^ e] ^ z)));
                --q;
            }
            final int z = c[numwords - 1];
            y = (c[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (intkey[(q & 0x3) ^ e] ^ z)));
            sum -= delta;
        }
        for (i = 0; i < numwords; ++i) {
            writeBigEndianInt(c[i], data, i * 4);
        }
    }
}
