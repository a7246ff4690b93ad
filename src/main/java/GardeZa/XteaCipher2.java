package GardeZa;

/**
 * XTEA block cipher implementation.
 */
public class XteaCipher2 {

  /**
   * Reads int from byte array starting at specified offset, in big-endian manner
   *
   * @return int
   */
  private static int readIntBigEndian(byte[] data, int offset) {
    // Masking undoes sign extension of negative bytes.
    return ((int) data[offset] << 24) & 0xFF000000 |
      ((int) data[offset + 1] << 16) & 0x00FF0000 |
      ((int) data[offset + 2] << 8) & 0x0000FF00 |
      (int) data[offset + 3] & 0x000000FF;
  }

  /**
   * Writes int to byte array in big-endian manner starting at specified offset
   */
  private static void writeIntBigEndian(int value, byte[] data, int offset) {
    data[offset] = (byte) (value >>> 24);
    data[offset + 1] = (byte) (value >>> 16);
    data[offset + 2] = (byte) (value >>> 8);
    data[offset + 3] = (byte) (value);
  }

  /**
   * Converts key in byte array from big-endian to int array
   *
   * @param data key bytes
   * @param key  receives the four key words
   */
  static void loadKey(byte[] data, int[] key) {
    for (int i = 0; i < 4; i++) {
      key[i] = readIntBigEndian(data, i * 4);
    }
  }

  /**
   * Encryption of single 8-byte block
   *
   * @param data block, encrypted in place
   * @param key  four key words
   * @param N    number of rounds
   * @param type round function variant
   */
  static void encipher(byte[] data, int[] key, int N, int type) {
    int yInt;
    int zInt;
    /* Local variables */
    int sum = 0, delta = 0x9e3779b9;
    /* Read input data as big-endian ints */
    yInt = readIntBigEndian(data, 0);
    zInt = readIntBigEndian(data, 4);
    /* Encipher block N times */
    if (type == 0) {
      for (int i = 0; i < N; i++) {
        // Java precedence gives ^ lower priority than +, so this evaluates (z<<4) ^ ((z>>>5)+z) ^
        // (sum+key), which differs from the parenthesised variant in the else branch.
        yInt += zInt << 4 ^ (zInt >>> 5) + zInt ^ sum + key[sum & 3];
        sum += delta;
        zInt += yInt << 4 ^ (yInt >>> 5) + yInt ^ sum + key[(sum >>> 11) & 3];
      }
    }
    else {
      for (int i = 0; i < N; i++) {
        yInt += (((zInt << 4) ^ zInt >>> 5) + zInt) ^ sum + key[sum & 3];
        sum += delta;
        zInt += (((yInt << 4) ^ yInt >>> 5) + yInt) ^ sum + (key[sum >>> 11 & 3]);
      }
    }
    /* Write the resulting data back to the array */
    writeIntBigEndian(yInt, data, 0);
    writeIntBigEndian(zInt, data, 4);
  }

  /**
   * Decryption of single 8-byte block
   *
   * @param data block, decrypted in place
   * @param key  four key words
   * @param N    number of rounds
   * @param type round function variant
   */
  static void decipher(byte[] data, int[] key, int N, int type) {
    int yInt;
    int zInt;
    /* Local variables */
    int sum, delta = 0x9e3779b9;
    if (N == 0x20) {
      // This is delta * 32 wrapped to 32 bits, the same result as the general formula.
      sum = 0xC6EF3720;
    }
    else {
      sum = delta * N;
    }
    /* Read input data as big-endian ints */
    yInt = readIntBigEndian(data, 0);
    zInt = readIntBigEndian(data, 4);
    /* Decipher the block N times */
    if (type == 0) {
      // Each branch reverses the matching encipher branch step for step, so type and N must equal
      // the values used to encrypt.
      for (int i = 0; i < N; i++) {
        zInt -= yInt << 4 ^ (yInt >>> 5) + yInt ^ sum + (key[(sum >>> 11) & 3]);
        sum -= delta;
        yInt -= zInt << 4 ^ (zInt >>> 5) + zInt ^ sum + key[sum & 3];
      }
    }
    else {
      for (int i = 0; i < N; i++) {
        zInt -= ((yInt << 4) ^ yInt >>> 5) + yInt ^ sum + (key[(sum >>> 11) & 3]);
        sum -= delta;
        yInt -= ((zInt << 4) ^ zInt >>> 5) + zInt ^ sum + key[sum & 3];
      }
    }
    /* Write the resulting data back to the array */
    writeIntBigEndian(yInt, data, 0);
    writeIntBigEndian(zInt, data, 4);
  }
}
