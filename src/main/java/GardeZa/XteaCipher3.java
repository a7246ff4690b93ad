/*
 * Implements the XTEA block cipher on one 8-byte block, in place. readKey turns 16 key bytes into
 * four big-endian ints. encipher and decipher read the block as two big-endian ints, run the given
 * number of rounds and write the result back into the same array. decipher starts from the sum
 * that encipher ends with and undoes the rounds in reverse, so both calls must use the same key,
 * round count and variant.
 */
package GardeZa;

public class XteaCipher3
{
    /**
     * Reads raw block content to integer.
     */
    private static int readInt(byte[] k, int offset)
    {
        // Each byte is masked because Java bytes are signed: 0x80 sign-extends to 0xFFFFFF80, and
        // the mask keeps only 0x80 in its slot.
        return (k[offset] << 24) & (255 << 24) |
               (k[offset + 1] << 16) & (255 << 16) |
               (k[offset + 2] << 8) & (255 << 8) |
               k[offset + 3] & 255;
    }

    /**
     * Write raw block content from input int.
     */
    private static void writeInt(int l, byte[] s, int offset)
    {
        s[offset] = (byte) (l >>> 24);
        s[offset + 1] = (byte) (l >>> 16);
        s[offset + 2] = (byte) (l >>> 8);
        s[offset + 3] = (byte) (l);
    }

    /**
     * Reads source raw block into key int[].
     */
    static void readKey(byte[] s, int[] k)
    {
        // s must hold at least 16 bytes and k at least 4 slots.
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(s, i * 4);
        }
    }

    static void encipher(byte[] sbox, int[] key, int rounds, int variant)
    {
        // XTEA delta constant.
        int delta = 0x9e3779b9;
        int sum = 0;

        // Only the first 8 bytes of sbox are read and overwritten.
        int pos0 = readInt(sbox, 0);
        int pos1 = readInt(sbox, 4);

        // Variant 0 adds pos1 to the right shift before XOR-ing with the left shift; any other
        // variant XORs the two shifts first and then adds pos1, which is the standard XTEA mixing.
        if (variant == 0) {
            for (int b = 0; b < rounds; b++) {
                // The first half-round picks the key word from the low two bits of sum, and the
                // second half-round from bits 11 and 12 after sum has advanced.
                pos0 += (pos1 << 4 ^ (pos1 >>> 5) + pos1) ^ (sum + key[sum & 3]);
                sum += delta;
                pos1 += (pos0 << 4 ^ (pos0 >>> 5) + pos0) ^ (sum + key[(sum >>> 11) & 3]);
            }
        }
        else {
            for (int b = 0; b < rounds; b++) {
                pos0 += (pos1 << 4 ^ pos1 >>> 5) + pos1 ^ (sum + key[sum & 3]);
                sum += delta;
                pos1 += (pos0 << 4 ^ pos0 >>> 5) + pos0 ^ (sum + key[(sum >>> 11) & 3]);
            }
        }

        // Write data.
        writeInt(pos0, sbox, 0);
        writeInt(pos1, sbox, 4);
    }

    static void decipher(byte[] sbox, int[] key, int rounds, int variant)
    {
        int delta = 0x9e3779b9;
        // 0xc6ef3720 is delta * 32 truncated to 32 bits, the same value the other branch computes,
        // because int overflow wraps exactly as encipher's repeated additions do.
        int sum = rounds == 32 ? 0xc6ef3720 : delta * rounds;

        int pos0 = readInt(sbox, 0);
        int pos1 = readInt(sbox, 4);

        if (variant == 0) {
            for (int b = 0; b < rounds; b++) {
                // Undoes pos1 first and then pos0, subtracting in the reverse order of encipher,
                // with sum stepped back in between.
                pos1 -= (pos0 << 4 ^ (pos0 >>> 5) + pos0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= delta;
                pos0 -= (pos1 << 4 ^ (pos1 >>> 5) + pos1) ^ (sum + key[sum & 3]);
            }
        }
        else {
            for (int b = 0; b < rounds; b++) {
                pos1 -= (pos0 << 4 ^ pos0 >>> 5) + pos0 ^ (sum + key[(sum >>> 11) & 3]);
                sum -= delta;
                pos0 -= (pos1 << 4 ^ pos1 >>> 5) + pos1 ^ (sum + key[sum & 3]);
            }
        }

        // Write decoded data.
        writeInt(pos0, sbox, 0);
        writeInt(pos1, sbox, 4);
    }
}
