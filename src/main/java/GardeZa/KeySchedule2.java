package GardeZa;

/**
 * The Rijndael cipher with blocks of 16, 24 or 32 bytes and keys of 16, 24 or 32 bytes. The key
 * schedules are words of 4 bytes, most significant byte first; a schedule holds at most 120 words.
 * The S-boxes are computed when the class loads.
 */
class KeySchedule2 {
	/** The block size in bytes when none is given. */
	public static final int DEFAULT_BLOCK_SIZE = 16;

	private static final byte[] S_BOX = new byte[256];
	private static final byte[] INV_S_BOX = new byte[256];

	static {
		// The S-box is the multiplicative inverse in GF(2^8) followed by the affine transform.
		int p = 1, q = 1;
		do {
			p = p ^ ((p << 1) & 0xff) ^ (((p & 0x80) != 0) ? 0x1b : 0);
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q &= 0xff;
			if ((q & 0x80) != 0) q ^= 0x09;
			int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4) ^ 0x63;
			S_BOX[p] = (byte) x;
			INV_S_BOX[x] = (byte) p;
		} while (p != 1);
		S_BOX[0] = 0x63;
		INV_S_BOX[0x63] = 0;
	}

	private static int rotl8(int x, int shift) {
		return ((x << shift) | (x >>> (8 - shift))) & 0xff;
	}

	private static int mul(int a, int b) {
		int r = 0;
		while (b != 0) {
			if ((b & 1) != 0) r ^= a;
			a = ((a << 1) ^ (((a & 0x80) != 0) ? 0x1b : 0)) & 0xff;
			b >>>= 1;
		}
		return r;
	}

	private static int subWord(int w) {
		return ((S_BOX[(w >>> 24) & 0xff] & 0xff) << 24) | ((S_BOX[(w >>> 16) & 0xff] & 0xff) << 16)
				| ((S_BOX[(w >>> 8) & 0xff] & 0xff) << 8) | (S_BOX[w & 0xff] & 0xff);
	}

	/**
	 * Fills the decryption schedule decKeys and the encryption schedule encKeys for the key and the
	 * block size in bytes, and returns the number of rounds.
	 */
	public static int expandKey(byte[] key, int blockSize, int[] decKeys, int[] encKeys) {
		int nk = key.length / 4;
		int nb = blockSize / 4;
		int rounds = Math.max(nk, nb) + 6;
		int total = nb * (rounds + 1);
		for (int i = 0; i < nk; i++) {
			encKeys[i] = ((key[4 * i] & 0xff) << 24) | ((key[4 * i + 1] & 0xff) << 16)
					| ((key[4 * i + 2] & 0xff) << 8) | (key[4 * i + 3] & 0xff);
		}
		int rcon = 1;
		for (int i = nk; i < total; i++) {
			int temp = encKeys[i - 1];
			if (i % nk == 0) {
				temp = subWord((temp << 8) | (temp >>> 24)) ^ (rcon << 24);
				rcon = mul(rcon, 2);
			} else if (nk > 6 && i % nk == 4) {
				temp = subWord(temp);
			}
			encKeys[i] = encKeys[i - nk] ^ temp;
		}
		// The decryption schedule holds the same round keys in reverse round order.
		for (int r = 0; r <= rounds; r++) {
			System.arraycopy(encKeys, (rounds - r) * nb, decKeys, r * nb, nb);
		}
		return rounds;
	}

	private static void addRoundKey(byte[] block, int[] keys, int round, int nb) {
		for (int c = 0; c < nb; c++) {
			int k = keys[round * nb + c];
			block[4 * c] ^= (byte) (k >>> 24);
			block[4 * c + 1] ^= (byte) (k >>> 16);
			block[4 * c + 2] ^= (byte) (k >>> 8);
			block[4 * c + 3] ^= (byte) k;
		}
	}

	/** The row shifts: 1, 2, 3 for blocks of 4 and 6 words, 1, 3, 4 for blocks of 8 words. */
	private static void shiftRows(byte[] block, int nb, boolean inverse) {
		byte[] row = new byte[nb];
		for (int r = 1; r < 4; r++) {
			int shift = (nb == 8 && r > 1) ? r + 1 : r;
			for (int c = 0; c < nb; c++) {
				int from = inverse ? (c - shift + nb) % nb : (c + shift) % nb;
				row[c] = block[4 * from + r];
			}
			for (int c = 0; c < nb; c++) {
				block[4 * c + r] = row[c];
			}
		}
	}

	private static void mixColumns(byte[] block, int nb, boolean inverse) {
		for (int c = 0; c < nb; c++) {
			int a0 = block[4 * c] & 0xff, a1 = block[4 * c + 1] & 0xff;
			int a2 = block[4 * c + 2] & 0xff, a3 = block[4 * c + 3] & 0xff;
			if (inverse) {
				block[4 * c] = (byte) (mul(a0, 14) ^ mul(a1, 11) ^ mul(a2, 13) ^ mul(a3, 9));
				block[4 * c + 1] = (byte) (mul(a0, 9) ^ mul(a1, 14) ^ mul(a2, 11) ^ mul(a3, 13));
				block[4 * c + 2] = (byte) (mul(a0, 13) ^ mul(a1, 9) ^ mul(a2, 14) ^ mul(a3, 11));
				block[4 * c + 3] = (byte) (mul(a0, 11) ^ mul(a1, 13) ^ mul(a2, 9) ^ mul(a3, 14));
			} else {
				block[4 * c] = (byte) (mul(a0, 2) ^ mul(a1, 3) ^ a2 ^ a3);
				block[4 * c + 1] = (byte) (a0 ^ mul(a1, 2) ^ mul(a2, 3) ^ a3);
				block[4 * c + 2] = (byte) (a0 ^ a1 ^ mul(a2, 2) ^ mul(a3, 3));
				block[4 * c + 3] = (byte) (mul(a0, 3) ^ a1 ^ a2 ^ mul(a3, 2));
			}
		}
	}

	private static void subBytes(byte[] block, int length, byte[] box) {
		for (int i = 0; i < length; i++) {
			block[i] = box[block[i] & 0xff];
		}
	}

	/** Encrypts the first blockSize bytes of block in place with the encryption schedule. */
	public static void encryptBlock(byte[] block, int[] encKeys, int rounds, int blockSize) {
		int nb = blockSize / 4;
		addRoundKey(block, encKeys, 0, nb);
		for (int round = 1; round <= rounds; round++) {
			subBytes(block, blockSize, S_BOX);
			shiftRows(block, nb, false);
			if (round < rounds) {
				mixColumns(block, nb, false);
			}
			addRoundKey(block, encKeys, round, nb);
		}
	}

	/** Decrypts the first blockSize bytes of block in place with the decryption schedule. */
	public static void decryptBlock(byte[] block, int[] decKeys, int rounds, int blockSize) {
		int nb = blockSize / 4;
		addRoundKey(block, decKeys, 0, nb);
		for (int round = 1; round <= rounds; round++) {
			shiftRows(block, nb, true);
			subBytes(block, blockSize, INV_S_BOX);
			addRoundKey(block, decKeys, round, nb);
			if (round < rounds) {
				mixColumns(block, nb, true);
			}
		}
	}

	/** The one-way pass of the decrypting stream: decryptBlock with the schedule it keeps. */
	public static void processBlock(byte[] block, int[] decKeys, int rounds, int blockSize) { decryptBlock(block, decKeys, rounds, blockSize); }
}
