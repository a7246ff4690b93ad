/*
 * Transforms the first 8 bytes of an array in place: encryptBlock and decryptBlock each unpack
 * them into two little-endian 32-bit words, run three WordMixer passes and write the words back
 * into the same bytes. decryptBlock mirrors encryptBlock by running decrypt, encrypt, decrypt with
 * keys3, keys2, keys1.
 */
package LanneTro;

/**
 * <p>Processes a 64-bit block, held as two little-endian 32-bit words, in three
 * keyed passes: encrypt-decrypt-encrypt one way, decrypt-encrypt-decrypt the other.</p>
 */
public class BlockCipher3 extends AesKeyProvider {
  static void encryptBlock(byte[] inputByte, int[] keys1, int[] keys2, int[] keys3) {
    int[] words = new int[2];
    int n = 0;
    for (int j = 0; j < words.length; ++j) {

      // The masks strip sign extension from the byte-to-int cast, and since << binds tighter than
      // &, each byte is shifted before masking; for example, byte 0x80 becomes 0xFFFFFF80 as an
      // int, and 0xff keeps only 0x80.
      words[j] =
          (0xff & (int) inputByte[n++] | 0xff00 & (int) inputByte[n++] << 8 | 0xff0000 & (int) inputByte[n++] << 16 | 0xff000000 & (int) inputByte
              [n++] << 24);
    }

    WordMixer.encrypt(words, keys1);
    WordMixer.decrypt(words, keys2);
    WordMixer.encrypt(words, keys3);

    n = 0;
    for (int j = 0; j < words.length; ++j) {

      // Casting to byte keeps the low 8 bits, and >>> shifts in zeros, so each word goes back
      // least significant byte first.
      inputByte[n++] = (byte) words[j];
      inputByte[n++] = (byte) (words[j] >>> 8);
      inputByte[n++] = (byte) (words[j] >>> 16);
      inputByte[n++] = (byte) (words[j] >>> 24);

    }
  }

  static void decryptBlock(byte[] inputByte, int[] keys1, int[] keys2, int[] keys3) {
    int[] words = new int[2];

    int n = 0;

    for (int j = 0; j < words.length; ++j) {

      words[j] =
          (0xff & (int) inputByte[n++] | 0xff00 & (int) inputByte[n++] << 8 | 0xff0000 & (int) inputByte[n++] << 16 | 0xff000000 & (int) inputByte
              [n++] << 24);
    }

    // The keys run in reverse order and each pass is the opposite of encryptBlock's pass at the
    // same key.
    WordMixer.decrypt(words, keys3);
    WordMixer.encrypt(words, keys2);
    WordMixer.decrypt(words, keys1);

    n = 0;
    for (int j = 0; j < words.length; ++j) {
      inputByte[n++] = (byte) words[j];
      inputByte[n++] = (byte) (words[j] >>> 8);
      inputByte[n++] = (byte) (words[j] >>> 16);
      inputByte[n++] = (byte) (words[j] >>> 24);
    }
  }
}
