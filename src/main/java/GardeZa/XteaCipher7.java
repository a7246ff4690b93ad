package GardeZa;

/**
 * This class implements the Tiny Encryption Algorithm, a block cipher that encrypts 64 bit blocks (plaintext) to 64
 * bit blocks (ciphertext) with a 128 bit (16 byte) key.
 */
public class XteaCipher7 {

    /**
     * Each byte is masked after shifting, so a sign-extended byte cannot set bits outside its own
     * position.
     */
    private static int readBigEndianInt(byte[] b, int x) {
        // Combine four bytes, most significant first.
        return ((b[x] << 24) & 0xFF000000) | ((b[x + 1] << 16) & 0x00ff0000) | ((b[x + 2] << 8) & 0x0000ff00)
                | (b[x + 3] & 0x000000ff);
    }

    private static void writeBigEndianInt(int i, byte[] b, int x) {
        // Write the four bytes, most significant first.
        b[x] = (byte) (i >>> 24);
        b[x + 1] = (byte) (i >>> 16);
        b[x + 2] = (byte) (i >>> 8);
        b[x + 3] = (byte) (i);
    }

    // Converts the big endian byte array into the key array
    static void bytesToKey(byte[] in, int[] k) {
        for (int x = 0; x < 4; x++) {
            k[x] = readBigEndianInt(in, x * 4);
        }
    }

    /**
     * Encrypts the 8 byte block v in place with the key k, using the given number of rounds.
     */
    static void encipher(byte[] v, int[] k, int rounds) {
        // Both halves of the block change in every round; encrypting and decrypting must use the
        // same number of rounds.
        int sum = 0, delta = 0x9e3779b9;

        int y = readBigEndianInt(v, 0);
        int z = readBigEndianInt(v, 4);

        for (int x = 0; x < rounds; x++) {
            sum += delta;
            y += ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
            z += ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
        }

        writeBigEndianInt(y, v, 0);
        writeBigEndianInt(z, v, 4);
    }

    /**
     * Decrypts the 8 byte block v in place with the key k, using the given number of rounds.
     */
    static void decipher(byte[] v, int[] k, int rounds) {
        // The start sum is delta times rounds; for 32 rounds this is 0xC6EF3720, and for other
        // counts int overflow wraps the product the same way.
        int sum = (rounds == 32 ? 0xC6EF3720 : 0x9e3779b9 * rounds), delta = 0x9e3779b9;

        int y = readBigEndianInt(v, 0);
        int z = readBigEndianInt(v, 4);

        for (int x = 0; x < rounds; x++) {
            // Each round undoes an encipher round in reverse order: z first, then y, with sum
            // stepping back down.
            z -= ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
            y -= ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
            sum -= delta;
        }

        writeBigEndianInt(y, v, 0);
        writeBigEndianInt(z, v, 4);
    }
}
