/*
 * TEA encryption and decryption of one 8-byte block in place, with the block and the 16-byte key
 * read as big-endian 32-bit words. loadKey must fill a four-int key before either block call, and
 * both sides must use the same round count.
 */
package GardeZa;

/**
 * Implementation of the TEA block cipher.
 */

public class TeaCipher2 {
    private static int readInt(byte key[], int pos) {
        // The masks drop the sign extension of each byte, so bytes 01 02 03 04 give 0x01020304,
        // and a leading 0x80 byte stays in the top bits only.
        return ( (key[pos] << 24) & 0xff000000) |
            ( (key[pos + 1] << 16) & 0x00ff0000) |
            ( (key[pos + 2] << 8) & 0x0000ff00) |
            (key[pos + 3] & 0x000000ff);
    }

    private static void writeInt(int value, byte buf[], int pos) {
        buf[pos] = (byte)(value >>> 24);
        buf[pos + 1] = (byte)(value >>> 16);
        buf[pos + 2] = (byte)(value >>> 8);
        buf[pos + 3] = (byte)(value);
    }

    static void loadKey(byte key[], int internalKey[]) {
        for (int i = 0; i < 4; i++) {
            internalKey[i] = readInt(key, i * 4);
        }
    }

    static void encryptBlock(byte dataSection[], int internalKey[], int rounds) {
        int delta = 0x9e3779b9;
        int sum = 0;
        int y = readInt(dataSection, 0);
        int z = readInt(dataSection, 4);

        for (int i = 0; i < rounds; i++) {
            sum += delta;
            y += ( (z << 4) + internalKey[0]) ^ (z + sum) ^
                ( (z >>> 5) + internalKey[1]);
            z += ( (y << 4) + internalKey[2]) ^ (y + sum) ^
                ( (y >>> 5) + internalKey[3]);
        }
        writeInt(y, dataSection, 0);
        writeInt(z, dataSection, 4);
    }

    static void decryptBlock(byte pp[], int internalKey[], int rounds) {
        int delta = 0x9e3779b9;
        int z = 0;
        int y = 0;
        int sum = 0;
        // 0xc6ef3720 equals delta times 32 in 32-bit arithmetic, the same value the else branch
        // computes, so sum starts where encryption left it.
        if (rounds == 32) {
            sum = 0xc6ef3720;
        }
        else {
            sum = delta * rounds;
        }

        int i;

        y = readInt(pp, 0);
        z = readInt(pp, 4);
        // Rounds run in reverse: z is updated before y, and sum steps down by delta after each
        // round.
        for (i = 0; i < rounds; i++) {
            z -= ( (y << 4) + internalKey[2]) ^ (y + sum) ^
                ( (y >>> 5) + internalKey[3]);
            y -= ( (z << 4) + internalKey[0]) ^ (z + sum) ^
                ( (z >>> 5) + internalKey[1]);
            sum -= delta;
        }

        writeInt(y, pp, 0);
        writeInt(z, pp, 4);
    }

}
