/*
 * Encrypts and decrypts 8-byte blocks in place with an XTEA-style round, using a 16-byte key
 * loaded as four big-endian ints. decipherBlock runs the encipher rounds backwards, so it restores
 * a block only when it is given the same key words, round count and mode.
 */
package GardeZa;

public class XteaCipher8 extends BlockCipherBase4 {
	private static int readBigEndianInt(byte[] src, int offset) {
		// Each byte is masked after shifting because Java sign-extends bytes. For example, 0x80 at
		// offset+1 shifts to 0xFF800000, and the mask cuts this to 0x00800000.
		int x = src[offset] << 24 & 0xFF000000
				| src[(offset + 1)] << 16 & 0xFF0000
				| src[(offset + 2)] << 8 & 0xFF00
				| src[(offset + 3)] & 0xFF;
		return x;
	}

	private static void writeBigEndianInt(int value, byte[] dest, int offset) {
		dest[offset] = ((byte) (value >>> 24));
		dest[(offset + 1)] = ((byte) (value >>> 16));
		dest[(offset + 2)] = ((byte) (value >>> 8));
		dest[(offset + 3)] = ((byte) value);
	}

	static void loadKey(byte[] key, int[] kd) {
		for (int i = 0; i < 4; i++) {
			kd[i] = readBigEndianInt(key, i * 4);
		}
	}

	// mode 0 groups the shift terms differently from the standard XTEA round
	static void encipherBlock(byte[] block, int[] k, int rounds, int modes) {
		int y = 0;
		int delta = -1640531527;
		int sum = 0;

		y = readBigEndianInt(block, 0);
		int z = readBigEndianInt(block, 4);
		int i;
		if (modes == 0) {
			for (i = 0; i < rounds; i++) {
				y += ((z << 4 ^ (z >>> 5) + z) ^ sum + k[(sum & 0x3)]);
				sum += delta;
				z += ((y << 4 ^ (y >>> 5) + y) ^ sum + k[(sum >>> 11 & 0x3)]);
			}

		} else {
			for (i = 0; i < rounds; i++) {
				y += ((z << 4 ^ z >>> 5) + z ^ sum + k[(sum & 0x3)]);
				sum += delta;
				z += ((y << 4 ^ y >>> 5) + y ^ sum + k[(sum >>> 11 & 0x3)]);
			}
		}

		writeBigEndianInt(y, block, 0);
		writeBigEndianInt(z, block, 4);
	}

	static void decipherBlock(byte[] block, int[] k, int rounds, int modes) {
		int delta = -1640531527;

		// For 32 rounds this constant equals delta * 32 wrapped to 32 bits, which matches the
		// general formula. It is the sum that the encipher loop ends on.
		int sum = rounds == 32 ? -957401312 : delta * rounds;

		int y = readBigEndianInt(block, 0);
		int z = readBigEndianInt(block, 4);
		int i;
		if (modes == 0) {
			for (i = 0; i < rounds; i++) {
				z -= ((y << 4 ^ (y >>> 5) + y) ^ sum + k[(sum >>> 11 & 0x3)]);
				sum -= delta;
				y -= ((z << 4 ^ (z >>> 5) + z) ^ sum + k[(sum & 0x3)]);
			}

		} else {
			for (i = 0; i < rounds; i++) {
				z -= ((y << 4 ^ y >>> 5) + y ^ sum + k[(sum >>> 11 & 0x3)]);
				sum -= delta;
				y -= ((z << 4 ^ z >>> 5) + z ^ sum + k[(sum & 0x3)]);
			}
		}

		writeBigEndianInt(y, block, 0);
		writeBigEndianInt(z, block, 4);
	}
}
