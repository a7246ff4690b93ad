/*
 * Wraps and unwraps key material with AES in six passes over 64-bit blocks, the first block
 * carrying an eight-byte integrity value. wrap and unwrap use the class's fixed default IV, while
 * the WithIv variants take a caller IV, which must be eight bytes; an empty or null IV falls back
 * to the default. Input length must be at least 16 and a multiple of 8, else ProcessingException.
 */
package LanneTro;

public class KeyWrap {
  private static final byte[] DEFAULT_IV = {
      (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
      (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6
  };

  /**
   * Stores val as 8 big-endian bytes at offset, e.g. 1 gives seven zero bytes then 01; used to XOR
   * the step counter into the first block.
   */
  private static void writeLongBigEndian(long val, byte[] data, int offset) {
    int i = 7;
    while (i >= 0) {
      data[offset + i] = (byte) (val & 0xff);
      val = val >>> 8;
      i--;
    }
  }

  public byte[] wrap(byte[] wrapKey, byte[] key, int offset, int length) throws
      Exception {
    return wrapWithIv(wrapKey, null, key, offset, length);
  }

  public byte[] wrapWithIv(byte[] wrapKey, byte[] iv, byte[] key, int offset,
                           int length) throws Exception {

    if (iv == null || iv.length == 0) {
      iv = DEFAULT_IV;
    }
    if (length < 16 || length % 8 != 0 || iv.length != 8) {
      throw new ProcessingException("Invalid length.");
    }

    AesKeyEngine aes = new AesKeyEngine();
    aes.setMode(1);
    aes.setPadding(2);
    aes.setKey(wrapKey);

    BlockTransform cipher = aes.createEncryptor();
    byte[] output = new byte[length + 8]; //{iv, key}
    byte[] data = new byte[16];

    int n = length / 8;

    System.arraycopy(iv, 0, output, 0, 8);
    System.arraycopy(key, offset, output, 8, length);

    // Each step encrypts the first block A together with block i, sets A to the first half XOR
    // counter t = n * j + i, and stores the second half as block i; e.g. with n = 2, t runs from 1
    // to 12.
    for (int j = 0; j <= 5; j++) {
      for (int i = 1; i <= n; i++) {
        System.arraycopy(output, 0, data, 0, 8);
        System.arraycopy(output, i * 8, data, 8, 8);

        cipher.processInto(data, 0, data.length, data, 0);

        writeLongBigEndian( (i + n * j), output, 0);
        for (int k = 0; k < 8; k++) {
          output[k] ^= data[k];
        }

        System.arraycopy(data, 8, output, i * 8, 8);
      }

    }
    return output;

  }

  public byte[] unwrap(byte[] wrapKey, byte[] key, int offset, int length) throws
      Exception {
    return unwrapWithIv(wrapKey, null, key, offset, length);
  }

  /**
   * Runs the wrap steps backwards, t from 6n down to 1 with n = length / 8 - 1 key blocks; the
   * recovered first block must match the IV byte for byte, else ProcessingException.
   */
  public byte[] unwrapWithIv(byte[] wrapKey, byte[] iv, byte[] key, int offset,
                             int length) throws Exception {

    if (iv == null || iv.length == 0) {
      iv = DEFAULT_IV;
    }
    if (length < 16 || length % 8 != 0 || iv.length != 8) {
      throw new ProcessingException("Invalid length.");
    }

    AesKeyEngine aes = new AesKeyEngine();
    aes.setMode(1);
    aes.setPadding(2);
    aes.setKey(wrapKey);

    BlockTransform cipher = aes.createDecryptor();
    byte[] output = new byte[length - 8];
    byte[] a = new byte[8];
    byte[] data = new byte[16];
    int n = length / 8 - 1;

    System.arraycopy(key, offset, a, 0, 8);
    System.arraycopy(key, offset + 8, output, 0, output.length);

    for (int j = 5; j >= 0; j--) {
      for (int i = n; i > 0; i--) {
        // Undoes one wrap step: A XOR t is decrypted together with block i to give the previous A
        // and block.
        writeLongBigEndian( (i + n * j), data, 0);
        for (int k = 0; k < 8; k++) {
          data[k] ^= a[k];
        }
        System.arraycopy(output, (i - 1) * 8, data, 8, 8);
        cipher.processInto(data, 0, data.length, data, 0);
        System.arraycopy(data, 0, a, 0, 8);
        System.arraycopy(data, 8, output, (i - 1) * 8, 8);
      }
    }
    for (int k = 0; k < 8; k++) {
      if (iv[k] != a[k]) {
        throw new ProcessingException("Integrity check failed.");
      }
    }
    return output;
  }

}
