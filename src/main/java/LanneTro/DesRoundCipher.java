/*
 * Transforms one 8-byte block in place with three key schedules: encrypting runs desEncrypt,
 * desDecrypt, desEncrypt, and decrypting runs the inverse calls in reverse schedule order.
 */
package LanneTro;

public class DesRoundCipher extends AesCipher2
{
    // Encrypt-decrypt-encrypt with the three key schedules.
    static void encryptBlock(byte[] data, int[] keySchedule1, int[] keySchedule2, int[] keySchedule3)
    {
        int[] block = new int[2];

        // Packs bytes 0-7 little-endian into two ints, so bytes 01 02 03 04 give 0x04030201. The
        // masks drop sign extension: byte 0x80 shifted by 8 is 0xFFFF8000, which masks to 0x8000.
        // Only the first 8 bytes are used, so data needs at least 8.
        for (int i = 0, l = 0; l<2; l++)
            block[l] = (data[i++] & 0xFF) |
                                    ((data[i++] << 8) & 0xFF00) |
                                    ((data[i++] << 16) & 0xFF0000) |
                                    ((data[i++] << 24) & 0xFFFFFF00);

        ByteIntUtil.desEncrypt(block, keySchedule1);
        ByteIntUtil.desDecrypt(block, keySchedule2);
        ByteIntUtil.desEncrypt(block, keySchedule3);

        // Unpacks in the same little-endian order, overwriting the input bytes.
        for (int i = 0, l = 0; l<2; l++)
        {
            data[i++] = (byte) block[l];
            data[i++] = (byte) (block[l]>>>8);
            data[i++] = (byte) (block[l]>>>16);
            data[i++] = (byte) (block[l]>>>24);
        }
    }

    // Reverses encryptBlock.
    static void decryptBlock(byte[] data, int[] keySchedule1, int[] keySchedule2, int[] keySchedule3)
    {
        int[] block = new int[2];

        for (int i = 0, l = 0; l<2; l++)
            block[l] = (data[i++] & 0xFF) |
                                    ((data[i++] << 8) & 0xFF00) |
                                    ((data[i++] << 16) & 0xFF0000) |
                                    ((data[i++] << 24) & 0xFFFFFF00);

        // Schedules run 3, 2, 1 with each step inverted, which undoes encryptBlock.
        ByteIntUtil.desDecrypt(block, keySchedule3);
        ByteIntUtil.desEncrypt(block, keySchedule2);
        ByteIntUtil.desDecrypt(block, keySchedule1);

        for (int i = 0, l = 0; l<2; l++)
        {
            data[i++] = (byte) block[l];
            data[i++] = (byte) (block[l]>>>8);
            data[i++] = (byte) (block[l]>>>16);
            data[i++] = (byte) (block[l]>>>24);
        }
    }
}
