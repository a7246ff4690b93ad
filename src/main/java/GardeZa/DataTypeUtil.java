/*
 * Transforms one 8-byte block in place with three key schedules in sequence: the bytes are read as
 * two little-endian 32-bit words, passed through IntKeyCipher three times, and written back in the
 * same byte order. decryptBlock takes its arrays in the same positions as encryptBlock and applies
 * the opposite operation of each step in reverse order.
 */
package GardeZa;

public class DataTypeUtil extends BlowfishFactory {
    static void encryptBlock(byte[] data, int[] pBox, int[] style, int[] algorithm) {
        int[] words = new int[2];
        int pos = 0;
        for (int i = 0; i < 2; i++) {
            // Shifted bytes are sign-extended, so each is masked to its own 8 bits; bytes 01 02 03
            // 04 give 0x04030201. Only data[0..7] are read and written.
            words[i] = data[pos++] & 0xFF | data[pos++] << 8 & 0xFF00 | data[pos++] << 16 & 0xFF0000 | data[pos++] << 24 & 0xFF000000;
        }
        // Encrypt with the first schedule, decrypt with the second, encrypt with the third.
        IntKeyCipher.encrypt(words, pBox);
        IntKeyCipher.decrypt(words, style);
        IntKeyCipher.encrypt(words, algorithm);
        int outPos = 0;
        for (int i = 0; i < 2; i++) {
            data[outPos++] = (byte)words[i];
            data[outPos++] = (byte)(words[i] >>> 8);
            data[outPos++] = (byte)(words[i] >>> 16);
            data[outPos++] = (byte)(words[i] >>> 24);
        }
    }

    static void decryptBlock(byte[] data, int[] pBox, int[] backward, int[] forward) {
        int[] words = new int[2];
        int pos = 0;
        for (int i = 0; i < 2; i++) {
            words[i] = data[pos++] & 0xFF | data[pos++] << 8 & 0xFF00 | data[pos++] << 16 & 0xFF0000 | data[pos++] << 24 & 0xFF000000;
        }
        // Reverse order of encryptBlock: decrypt with the fourth argument, encrypt with the third,
        // decrypt with the second.
        IntKeyCipher.decrypt(words, forward);
        IntKeyCipher.encrypt(words, backward);
        IntKeyCipher.decrypt(words, pBox);
        int outPos = 0;
        for (int i = 0; i < 2; i++) {
            data[outPos++] = (byte)words[i];
            data[outPos++] = (byte)(words[i] >>> 8);
            data[outPos++] = (byte)(words[i] >>> 16);
            data[outPos++] = (byte)(words[i] >>> 24);
        }
    }
}
