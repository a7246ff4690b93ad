package LanneTro;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One DES pass over a 64-bit block held as two little-endian 32-bit words. The key schedule
 * array keeps the 8 key bytes in its first two words, in the same order.
 */
class WordMixer {

  /** Keeps the 8 key bytes at offset in the first two words of the schedule. */
  static void unpack(byte[] key, int offset, int[] schedule) {
    for (int j = 0; j < 2; ++j) {
      int n = offset + j * 4;
      schedule[j] = (0xff & key[n]) | (0xff & key[n + 1]) << 8 | (0xff & key[n + 2]) << 16 | (0xff & key[n + 3]) << 24;
    }
  }

  static void encrypt(int[] words, int[] schedule) {
    crypt(words, schedule, Cipher.ENCRYPT_MODE);
  }

  static void decrypt(int[] words, int[] schedule) {
    crypt(words, schedule, Cipher.DECRYPT_MODE);
  }

  /** Encrypts the first 8 bytes of block in place. */
  static void encryptBlock(byte[] block, int[] schedule) {
    cryptBytes(block, schedule, Cipher.ENCRYPT_MODE);
  }

  /** Decrypts the first 8 bytes of block in place. */
  static void decryptBlock(byte[] block, int[] schedule) {
    cryptBytes(block, schedule, Cipher.DECRYPT_MODE);
  }

  private static void cryptBytes(byte[] block, int[] schedule, int mode) {
    int[] words = new int[2];
    unpack(block, 0, words);
    crypt(words, schedule, mode);
    System.arraycopy(toBytes(words), 0, block, 0, 8);
  }

  private static void crypt(int[] words, int[] schedule, int mode) {
    byte[] out;
    try {
      Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
      des.init(mode, new SecretKeySpec(toBytes(schedule), "DES"));
      out = des.doFinal(toBytes(words));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    unpack(out, 0, words);
  }

  private static byte[] toBytes(int[] words) {
    byte[] b = new byte[8];
    for (int j = 0; j < 2; ++j) {
      b[j * 4] = (byte) words[j];
      b[j * 4 + 1] = (byte) (words[j] >>> 8);
      b[j * 4 + 2] = (byte) (words[j] >>> 16);
      b[j * 4 + 3] = (byte) (words[j] >>> 24);
    }
    return b;
  }
}
