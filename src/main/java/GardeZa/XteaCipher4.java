package GardeZa;

/**
 * The class provides a method for XXTEA encryption and a method for decryption.
 */
public class XteaCipher4 extends BlockSpec {
    private static int bytes2int(byte[] v, int i) {
        // Reads 4 bytes big-endian; masking clears the sign bits that promotion from byte would
        // spread.
        return (v[i] << 24 & 0xff000000) | (v[i + 1] << 16 & 0x00ff0000) |
        (v[i + 2] << 8 & 0x0000ff00) | (v[i + 3] & 0x000000ff);
    }

    private static void int2bytes(int val, byte[] v, int i) {
        v[i] = (byte) (val >>> 24);
        v[i + 1] = (byte) (val >>> 16);
        v[i + 2] = (byte) (val >>> 8);
        v[i + 3] = (byte) val;
    }

    static void loadKey(byte[] key, int[] keyws) {
        for (int seq = 0; seq < 4; seq++) {
            // The key must hold at least 16 bytes; it is read as four big-endian words.
            keyws[seq] = bytes2int(key, seq * 4);
        }
    }

    /**
     * Encrypts data in place according to XXTEA.
     *
     * @param  v  Data to be encrypted.
     * @param  keyws  Encryption key.  keyws[0-3].
     */
    static void encrypt(byte[] v, int[] keyws) {
        // Trailing bytes past a multiple of 4 are ignored. Fewer than 8 bytes is rejected, as
        // XXTEA needs at least two words.
        int n = v.length >>> 2;
        if (n < 2) {
            throw new IllegalArgumentException("XXTEA needs at least 8 bytes of data");
        }
        // Short blocks get more rounds, e.g. n 2 gives 32 and n 8 gives 12.
        int rounds = 6 + (52 / n);
        int sum = 0;
        int y;
        int z;
        int p;

        int DELTA = 0x9e3779b9;

        int[] intV = new int[n];

        for (p = 0; p < intV.length; p++) {
            intV[p] = bytes2int(v, p * 4);
        }

        z = intV[n - 1];

        while (0 < rounds--) {
            sum += DELTA;

            int e = (sum >>> 2) & 3;

            for (p = 0; p < (n - 1); p++) {
                y = intV[p + 1];
                intV[p] += (((z >>> 5) ^ (y << 2)) +
                    ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) +
                    (keyws[(p & 3) ^ e] ^ z));
                z = intV[p];
            }

            y = intV[0];
            intV[n - 1] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^
                ((sum ^ y) + (keyws[(p & 3) ^ e] ^ z));
            z = intV[n - 1];
        }

        for (p = 0; p < n; p++) {
            int2bytes(intV[p], v, (p * 4));
        }
    }

    /**
     * Decrypts data in place according to XXTEA.
     *
     * @param  v  Data to be decrypted.
     * @param  keyws  Encryption key.  keyws[0-3].
     */
    static void decrypt(byte[] v, int[] keyws) {
        int n = v.length >>> 2;
        int rounds = 6 + (52 / n);
        int sum;
        int y;
        int z;
        int p;

        int DELTA = 0x9e3779b9;

        // Starts at the sum reached after the last encryption round; the int overflow wraps the
        // same way in both directions.
        sum = rounds * DELTA;

        int[] intV = new int[n];

        for (p = 0; p < intV.length; p++) {
            intV[p] = bytes2int(v, p * 4);
        }

        y = intV[0];

        // Runs until sum is back to 0, which takes exactly rounds passes because DELTA is odd.
        while (sum != 0) {
            int e = (sum >>> 2) & 3;

            for (p = n - 1; p > 0; p--) {
                z = intV[p - 1];
                intV[p] -= (((z >>> 5) ^ (y << 2)) +
                    ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) +
                    (keyws[(p & 3) ^ e] ^ z));
                y = intV[p];
            }

            z = intV[n - 1];
            intV[0] -= (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^
                ((sum ^ y) + (keyws[(p & 3) ^ e] ^ z));
            y = intV[0];
            sum -= DELTA;
        }

        for (p = 0; p < n; p++) {
            int2bytes(intV[p], v, p * 4);
        }
    }
}
