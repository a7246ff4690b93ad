/*
 * Implements the AES block cipher with 32-bit lookup tables. A static initializer builds the
 * S-box, its inverse, the round constants and the combined round tables once, and every later call
 * only reads them. expandKey turns a 16-, 24- or 32-byte key into an encryption schedule (w) and a
 * matching decryption schedule (rK), and returns the round count: 10, 12 or 14. encryptBlock then
 * transforms one 16-byte block in place using w, and decryptBlock does the same using rK; each
 * takes the round count expandKey returned.
 */
package LanneTro;

public class AesCipherCore {
    private static int[] sbox = new int[256];
    private static int[] te0 = new int[256];
    private static int[] te1 = new int[256];
    private static int[] te2 = new int[256];
    private static int[] te3 = new int[256];
    private static int[] invSbox = new int[256];
    private static int[] td0 = new int[256];
    private static int[] td1 = new int[256];
    private static int[] td2 = new int[256];
    private static int[] td3 = new int[256];
    private static int[] rcon = new int[10];
    private static int[] invMix0 = new int[256];
    private static int[] invMix1 = new int[256];
    private static int[] invMix2 = new int[256];
    private static int[] invMix3 = new int[256];

    static {
        // power and log tables over GF(2^8)
        int[] pPow = new int[256];
        int[] pLog = new int[256];
        int i = 0;
        int p = 1;
        while (i < 256) {
            pPow[i] = p;
            pLog[p] = i;
            i++;
            p ^= xtime(p);
        }
        i = 0;
        int n = 1;
        while (i < 10) {
            // Round constants sit in the top byte and double with reduction each step: 0x01, 0x02,
            // ... 0x80, then rcon[8] is 0x1b and rcon[9] is 0x36.
            rcon[i] = n << 24;
            i++;
            n = xtime(n);
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly.
        sbox[0] = 0x63;
        invSbox[0x63] = 0;
        for (int x = 1; x < 256; x++) {
            // q is the inverse of x, computed as 3^(255 - log x). The lines after it XOR q with
            // its left rotations by 1 to 4 bits and with 0x63. For x = 1, q = 1, and
            // 1^2^4^8^16^0x63 = 0x7c.
            int q = pPow[255 - pLog[x]];
            int y = (q << 1 | q >>> 7) & 0xff;
            int z = q ^ y;
            y = (y << 1 | y >>> 7) & 0xff;
            z ^= y;
            y = (y << 1 | y >>> 7) & 0xff;
            z ^= y ^ ((y << 1 | y >>> 7) & 0xff ^ 0x63);
            sbox[x] = z;
            invSbox[z] = x;
        }
        for (int x = 0; x < 256; x++) {
            int z = sbox[x];
            int y = xtime(z);
            // te0 packs the mixed S-box output as the bytes 2s, s, s, 3s from high to low, where y
            // = 2s and z ^ y = 3s. te1 to te3 are the same word rotated right by 8, 16 and 24
            // bits, so each byte position of the state has its own table.
            te0[x] = z ^ y ^ z << 8 ^ z << 16 ^ y << 24;
            te1[x] = rotr8(te0[x]);
            te2[x] = rotr8(te1[x]);
            te3[x] = rotr8(te2[x]);
            int v = invSbox[x];
            // td0 packs the inverse S-box output multiplied by 14, 9, 13 and 11, from high byte to
            // low byte.
            td0[x] = gtrl(11, v, pPow, pLog) ^ gtrl(13, v, pPow, pLog) << 8 ^ gtrl(9, v, pPow, pLog) << 16
                    ^ gtrl(14, v, pPow, pLog) << 24;
            td1[x] = rotr8(td0[x]);
            td2[x] = rotr8(td1[x]);
            td3[x] = rotr8(td2[x]);
        }
        for (int j = 0; j < 256; j++) {
            // Indexing td through sbox cancels the inverse S-box built into td. The invMix tables
            // therefore apply only the inverse column mixing to a byte, which is what expandKey
            // needs for round keys.
            invMix0[j] = td0[sbox[j]];
            invMix1[j] = td1[sbox[j]];
            invMix2[j] = td2[sbox[j]];
            invMix3[j] = td3[sbox[j]];
        }
    }

    private static int rotr8(int w) {
        // Rotates a 32-bit word right by 8 bits: 0x11223344 becomes 0x44112233.
        return w << 24 | w >>> 8;
    }

    private static int xtime(int p) {
        // Multiplies by 2 in GF(2^8) and reduces with 0x1b when the high bit is set, so 0x80 gives
        // 0x1b.
        return (p << 1 & 0xff) ^ ((p & 0x80) != 0 ? 0x1b : 0);
    }

    private static int gtrl(int p, int q, int[] pPow, int[] pLog) {
        // Multiplies p and q by adding their logarithms modulo 255. A zero operand returns 0
        // directly, because 0 has no logarithm.
        return p != 0 && q != 0 ? pPow[(pLog[p] + pLog[q]) % 255] : 0;
    }

    private static int readInt(byte[] b, int off) {
        // Reads four bytes big-endian. The masks undo Java's sign extension of bytes, so ff 00 00
        // 01 gives 0xff000001.
        return b[off] << 24 & 0xff000000 | b[off + 1] << 16 & 0xff0000 | b[off + 2] << 8 & 0xff00 | b[off + 3] & 0xff;
    }

    // Fills w with the encryption schedule and rK with the decryption schedule; returns the round count
    static int expandKey(byte[] K, int[] w, int[] rK) {
        int n = 0;
        int nK = 0;
        // The key length in bits picks the round count. K must be 16, 24 or 32 bytes. w must hold
        // at least 44, 54 or 64 words, because the loops fill whole iterations past the 4*(r+1)
        // words that are used. rK needs 4*(r+1) words.
        int l = K.length * 8;
        int r = 10;
        switch (l) {
            case 128:
                r = 10;
                break;
            case 192:
                r = 12;
                break;
            case 256:
                r = 14;
                break;
            default:
                break;
        }
        // l >>> 5 is the number of key words: 4, 6 or 8.
        for (int p = 0; p < l >>> 5; p++) {
            w[p] = readInt(K, p * 4);
        }
        switch (l) {
            case 128: {
                int i = 0;
                n = 0;
                while (i < 10) {
                    // Each iteration fills one key length of words. The first word of each group
                    // applies RotWord, SubWord and the round constant to the previous word; the
                    // sbox lookups read its bytes in rotated order.
                    w[n + 4] = w[n] ^ rcon[i] ^ sbox[w[n + 3] >>> 16 & 0xff] << 24
                            ^ sbox[w[n + 3] >>> 8 & 0xff] << 16 ^ sbox[w[n + 3] & 0xff] << 8
                            ^ sbox[w[n + 3] >>> 24 & 0xff];
                    w[n + 5] = w[n + 1] ^ w[n + 4];
                    w[n + 6] = w[n + 2] ^ w[n + 5];
                    w[n + 7] = w[n + 3] ^ w[n + 6];
                    i++;
                    n += 4;
                }
                break;
            }
            case 192: {
                int i = 0;
                n = 0;
                while (i < 8) {
                    w[n + 6] = w[n] ^ rcon[i] ^ sbox[w[n + 5] >>> 16 & 0xff] << 24
                            ^ sbox[w[n + 5] >>> 8 & 0xff] << 16 ^ sbox[w[n + 5] & 0xff] << 8
                            ^ sbox[w[n + 5] >>> 24 & 0xff];
                    w[n + 7] = w[n + 1] ^ w[n + 6];
                    w[n + 8] = w[n + 2] ^ w[n + 7];
                    w[n + 9] = w[n + 3] ^ w[n + 8];
                    w[n + 10] = w[n + 4] ^ w[n + 9];
                    w[n + 11] = w[n + 5] ^ w[n + 10];
                    i++;
                    n += 6;
                }
                break;
            }
            case 256: {
                int i = 0;
                while (i < 7) {
                    w[n + 8] = w[n] ^ rcon[i] ^ sbox[w[n + 7] >>> 16 & 0xff] << 24
                            ^ sbox[w[n + 7] >>> 8 & 0xff] << 16 ^ sbox[w[n + 7] & 0xff] << 8
                            ^ sbox[w[n + 7] >>> 24 & 0xff];
                    w[n + 9] = w[n + 1] ^ w[n + 8];
                    w[n + 10] = w[n + 2] ^ w[n + 9];
                    w[n + 11] = w[n + 3] ^ w[n + 10];
                    // For 256-bit keys the middle word of each group only goes through SubWord,
                    // with no rotation and no round constant.
                    w[n + 12] = w[n + 4] ^ sbox[w[n + 11] >>> 24 & 0xff] << 24
                            ^ sbox[w[n + 11] >>> 16 & 0xff] << 16 ^ sbox[w[n + 11] >>> 8 & 0xff] << 8
                            ^ sbox[w[n + 11] & 0xff];
                    w[n + 13] = w[n + 5] ^ w[n + 12];
                    w[n + 14] = w[n + 6] ^ w[n + 13];
                    w[n + 15] = w[n + 7] ^ w[n + 14];
                    i++;
                    n += 8;
                }
                break;
            }
            default:
                break;
        }
        // decryption schedule: round keys in reverse order, inner ones passed through InvMixColumns
        rK[nK++] = w[n++];
        rK[nK++] = w[n++];
        rK[nK++] = w[n++];
        rK[nK++] = w[n++];
        for (int i = 1; i < r; i++) {
            n -= 8;
            rK[nK++] = invMix0[w[n] >>> 24 & 0xff] ^ invMix1[w[n] >>> 16 & 0xff] ^ invMix2[w[n] >>> 8 & 0xff] ^ invMix3[w[n] & 0xff];
            n++;
            rK[nK++] = invMix0[w[n] >>> 24 & 0xff] ^ invMix1[w[n] >>> 16 & 0xff] ^ invMix2[w[n] >>> 8 & 0xff] ^ invMix3[w[n] & 0xff];
            n++;
            rK[nK++] = invMix0[w[n] >>> 24 & 0xff] ^ invMix1[w[n] >>> 16 & 0xff] ^ invMix2[w[n] >>> 8 & 0xff] ^ invMix3[w[n] & 0xff];
            n++;
            rK[nK++] = invMix0[w[n] >>> 24 & 0xff] ^ invMix1[w[n] >>> 16 & 0xff] ^ invMix2[w[n] >>> 8 & 0xff] ^ invMix3[w[n] & 0xff];
            n++;
        }
        // Round key 0 ends the decryption schedule unmixed, just as the final round key starts it.
        n -= 8;
        rK[nK++] = w[n++];
        rK[nK++] = w[n++];
        rK[nK++] = w[n++];
        rK[nK++] = w[n++];
        return r;
    }

    static void encryptBlock(byte[] w, int[] rK, int r) {
        // s holds the state as four big-endian column words. The first loop applies the initial
        // round key rK[0..3]. w must be at least 16 bytes long.
        int[] s = new int[4];
        int[] t = new int[4];
        int[] a;
        int i = 0;
        int r2 = 0;
        for (int p = 0; p < 4; p++) {
            s[p] = rK[i++] ^ (w[r2++] << 24 & 0xff000000 | w[r2++] << 16 & 0xff0000 | w[r2++] << 8 & 0xff00
                    | w[r2++] & 0xff);
        }
        // Each of the r-1 middle rounds takes byte 0 of column c, byte 1 of c+1, byte 2 of c+2 and
        // byte 3 of c+3; this is the row shift. The te tables add the byte substitution and the
        // column mixing. Swapping s and t avoids allocating new arrays.
        for (int p = 1; p < r; p++) {
            t[0] = rK[i++] ^ te0[s[0] >>> 24 & 0xff] ^ te1[s[1] >>> 16 & 0xff] ^ te2[s[2] >>> 8 & 0xff] ^ te3[s[3] & 0xff];
            t[1] = rK[i++] ^ te0[s[1] >>> 24 & 0xff] ^ te1[s[2] >>> 16 & 0xff] ^ te2[s[3] >>> 8 & 0xff] ^ te3[s[0] & 0xff];
            t[2] = rK[i++] ^ te0[s[2] >>> 24 & 0xff] ^ te1[s[3] >>> 16 & 0xff] ^ te2[s[0] >>> 8 & 0xff] ^ te3[s[1] & 0xff];
            t[3] = rK[i++] ^ te0[s[3] >>> 24 & 0xff] ^ te1[s[0] >>> 16 & 0xff] ^ te2[s[1] >>> 8 & 0xff] ^ te3[s[2] & 0xff];
            a = t;
            t = s;
            s = a;
        }
        // The last round has no column mixing, so plain S-box bytes are shifted into place instead
        // of te lookups. After this round i equals 4*(r+1).
        t[0] = rK[i++] ^ sbox[s[0] >>> 24 & 0xff] << 24 ^ sbox[s[1] >>> 16 & 0xff] << 16 ^ sbox[s[2] >>> 8 & 0xff] << 8
                ^ sbox[s[3] & 0xff];
        t[1] = rK[i++] ^ sbox[s[1] >>> 24 & 0xff] << 24 ^ sbox[s[2] >>> 16 & 0xff] << 16 ^ sbox[s[3] >>> 8 & 0xff] << 8
                ^ sbox[s[0] & 0xff];
        t[2] = rK[i++] ^ sbox[s[2] >>> 24 & 0xff] << 24 ^ sbox[s[3] >>> 16 & 0xff] << 16 ^ sbox[s[0] >>> 8 & 0xff] << 8
                ^ sbox[s[1] & 0xff];
        t[3] = rK[i++] ^ sbox[s[3] >>> 24 & 0xff] << 24 ^ sbox[s[0] >>> 16 & 0xff] << 16 ^ sbox[s[1] >>> 8 & 0xff] << 8
                ^ sbox[s[2] & 0xff];
        int r3 = 0;
        // Writes the result back over the input block in big-endian order.
        for (int p = 0; p < 4; p++) {
            w[r3++] = (byte) (t[p] >>> 24);
            w[r3++] = (byte) (t[p] >>> 16);
            w[r3++] = (byte) (t[p] >>> 8);
            w[r3++] = (byte) t[p];
        }
    }

    static void decryptBlock(byte[] w, int[] rK, int r) {
        int[] s = new int[4];
        int[] t = new int[4];
        int[] a;
        int i = 0;
        int r2 = 0;
        for (int p = 0; p < 4; p++) {
            s[p] = rK[i++] ^ (w[r2++] << 24 & 0xff000000 | w[r2++] << 16 & 0xff0000 | w[r2++] << 8 & 0xff00
                    | w[r2++] & 0xff);
        }
        for (int p = 1; p < r; p++) {
            // Decryption reads from columns c, c-1, c-2 and c-3 (the inverse shift), which is why
            // s[3] feeds td1. It only gives correct output with the rK from expandKey, whose inner
            // keys were already passed through invMix.
            t[0] = rK[i++] ^ td0[s[0] >>> 24 & 0xff] ^ td1[s[3] >>> 16 & 0xff] ^ td2[s[2] >>> 8 & 0xff] ^ td3[s[1] & 0xff];
            t[1] = rK[i++] ^ td0[s[1] >>> 24 & 0xff] ^ td1[s[0] >>> 16 & 0xff] ^ td2[s[3] >>> 8 & 0xff] ^ td3[s[2] & 0xff];
            t[2] = rK[i++] ^ td0[s[2] >>> 24 & 0xff] ^ td1[s[1] >>> 16 & 0xff] ^ td2[s[0] >>> 8 & 0xff] ^ td3[s[3] & 0xff];
            t[3] = rK[i++] ^ td0[s[3] >>> 24 & 0xff] ^ td1[s[2] >>> 16 & 0xff] ^ td2[s[1] >>> 8 & 0xff] ^ td3[s[0] & 0xff];
            a = t;
            t = s;
            s = a;
        }
        // The final round applies the inverse S-box and the last key with no column mixing.
        t[0] = rK[i++] ^ invSbox[s[0] >>> 24 & 0xff] << 24 ^ invSbox[s[3] >>> 16 & 0xff] << 16
                ^ invSbox[s[2] >>> 8 & 0xff] << 8 ^ invSbox[s[1] & 0xff];
        t[1] = rK[i++] ^ invSbox[s[1] >>> 24 & 0xff] << 24 ^ invSbox[s[0] >>> 16 & 0xff] << 16
                ^ invSbox[s[3] >>> 8 & 0xff] << 8 ^ invSbox[s[2] & 0xff];
        t[2] = rK[i++] ^ invSbox[s[2] >>> 24 & 0xff] << 24 ^ invSbox[s[1] >>> 16 & 0xff] << 16
                ^ invSbox[s[0] >>> 8 & 0xff] << 8 ^ invSbox[s[3] & 0xff];
        t[3] = rK[i++] ^ invSbox[s[3] >>> 24 & 0xff] << 24 ^ invSbox[s[2] >>> 16 & 0xff] << 16
                ^ invSbox[s[1] >>> 8 & 0xff] << 8 ^ invSbox[s[0] & 0xff];
        int r3 = 0;
        for (int p = 0; p < 4; p++) {
            w[r3++] = (byte) (t[p] >>> 24);
            w[r3++] = (byte) (t[p] >>> 16);
            w[r3++] = (byte) (t[p] >>> 8);
            w[r3++] = (byte) t[p];
        }
    }
}
