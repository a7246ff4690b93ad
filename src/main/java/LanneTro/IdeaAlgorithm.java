package LanneTro;

/**
 * IDEA: a 128-bit key with 64-bit blocks and IV; and its primitives: key expansion, inverse key
 * expansion and the block transform, with 52 subkeys of 16 bits.
 */
public class IdeaAlgorithm extends AbstractStage {

	public IdeaAlgorithm() {
		legalKeySizes = new Entry[] { new Entry(128, 128, 0) };
		legalBlockSizes = new Entry[] { new Entry(64, 64, 0) };
		blockSize = 64;
		ivSize = 64;
		keySize = 128;
		cipherMode = 1;
		paddingMode = 1;
	}

	public void initKey() throws CryptoException3 {
		setKey(CryptoUtils3.randomBytes(keySize / 8));
	}

	public void initIv() throws CryptoException3 {
		setIv(CryptoUtils3.randomBytes(ivSize / 8));
	}

	public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
		return new IdeaCipher(key, iv, cipherMode, paddingMode);
	}

	public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
		return new IdeaCipher2(key, iv, cipherMode, paddingMode);
	}

	// reads a big-endian 16-bit value
	private static short readShort(byte[] in, int offset) {
		// The low byte is masked so that its sign bit does not spread over the high byte.
		return (short) (((in[offset] << 8) & 0xFF00) | (in[offset + 1] & 0xFF));
	}

	// writes a big-endian 16-bit value
	private static void writeShort(short value, byte[] out, int outOffset) {
		out[outOffset] = (byte) (value >>> 8);
		out[outOffset + 1] = (byte) value;
	}

	/**
	 * Expands the key into the encryption subkeys.
	 *
	 * @param key the raw key
	 * @param expandedKey receives the subkeys
	 */
	static void expandKey(byte[] key, short[] expandedKey) {
		int i, k;

		// A key of 16 bytes supplies the first 8 subkeys directly. Every further subkey is derived
		// from subkeys already filled in, so a shorter expandedKey than key.length / 2 leaves part
		// of the key unread.
		for (k = 0; k < expandedKey.length; k++) {
			if (k < key.length / 2) {
				expandedKey[k] = readShort(key, k * 2);
			} else {
				// later subkeys are built from the bits of two earlier subkeys
				i = ((k + 1) % 8 != 0) ? (k - 7) : (k - 15);
				// Each later subkey takes the low 7 bits of one earlier subkey shifted up by 9 and
				// the high 9 bits of another shifted down by 7. With 8 raw subkeys per group, the
				// index offsets wrap at group ends, hence the two cases.
				expandedKey[k] = (short) (((expandedKey[i] & 0xFFFF) << 9) | ((expandedKey[((k + 2) % 8 < 2) ? (k - 14) : (k - 6)] & 0xFFFF) >>> 7));
				expandedKey[k] &= 0xFFFF;
			}
		}
	}

	/**
	 * Derives the decryption subkeys from the raw key.
	 *
	 * @param key the raw key
	 * @param decryptionKey receives the 52 decryption subkeys
	 */
	static void expandInverseKey(byte[] key, short[] decryptionKey) {
		// IDEA uses 52 subkeys: 8 rounds of 6 plus 4 for the output transform.
		short[] expandedKey = new short[52];
		int j, k;
		expandKey(key, expandedKey);
		j = 0;
		// The first four encryption subkeys become the last four decryption subkeys, with
		// multiplications inverted mod 65537 and additions negated mod 65536.
		decryptionKey[48] = invMod(expandedKey[j++]);
		decryptionKey[49] = (short) (-expandedKey[j++] & 0xFFFF);
		decryptionKey[50] = (short) (-expandedKey[j++] & 0xFFFF);
		decryptionKey[51] = invMod(expandedKey[j++]);
		// the rounds are filled in reverse order, six subkeys each
		for (k = 42; k >= 0; k -= 6) {
			decryptionKey[k + 4] = expandedKey[j++];
			decryptionKey[k + 5] = expandedKey[j++];
			decryptionKey[k] = invMod(expandedKey[j++]);

			// The additive subkeys swap places in every round except the last, where the block
			// halves are not swapped. Hence the two branches.
			if (k > 0) {
				decryptionKey[k + 2] = (short) (-expandedKey[j++] & 0xFFFF);
				decryptionKey[k + 1] = (short) (-expandedKey[j++] & 0xFFFF);
			} else {
				decryptionKey[1] = (short) (-expandedKey[j++] & 0xFFFF);
				decryptionKey[2] = (short) (-expandedKey[j++] & 0xFFFF);
			}
			decryptionKey[k + 3] = invMod(expandedKey[j++]);
		}
	}

	/**
	 * Transforms one 8-byte block in place.
	 *
	 * @param block the block to transform
	 * @param key the subkeys to use
	 */
	static void transformBlock(byte[] block, short[] key) {
		short x1, x2, x3, x4, t2, t1, ik, r, y1, y2, y3, y4;

		x1 = readShort(block, 0);
		x2 = readShort(block, 2);
		x3 = readShort(block, 4);
		x4 = readShort(block, 6);
		ik = 0;
		// Eight full rounds consume key[0..47]; the output transform below uses key[48..51].
		r = 8;
		do {
			y1 = mulMod(x1, key[ik++]);
			y2 = (short) ((x2 + key[ik++]) & 0xFFFF);
			y3 = (short) ((x3 + key[ik++]) & 0xFFFF);
			y4 = mulMod(x4, key[ik++]);
			t2 = (short) (y1 ^ y3);
			t2 = mulMod(t2, key[ik++]);
			t1 = (short) (y2 ^ y4);
			t1 = (short) ((t1 + t2) & 0xFFFF);
			t1 = mulMod(t1, key[ik++]);
			t2 = (short) ((t2 + t1) & 0xFFFF);
			x1 = (short) (y1 ^ t1);
			x4 = (short) (y4 ^ t2);
			t2 = (short) (t2 ^ y2);
			x2 = (short) (y3 ^ t1);
			x3 = t2;
		} while (--r > 0);
		x1 = mulMod(x1, key[ik++]);
		x3 = (short) (x3 + key[ik++]);
		x3 &= 0xFFFF;
		x2 = (short) (x2 + key[ik++]);
		x2 &= 0xFFFF;
		x4 = mulMod(x4, key[ik]);

		writeShort(x1, block, 0);
		// This undoes the swap of x2 and x3 made in the last round, as the output transform
		// expects.
		writeShort(x3, block, 2); // x3 <--> x2 swapped!
		writeShort(x2, block, 4);
		writeShort(x4, block, 6);
	}

	static void processBlock(byte[] block, short[] key) { transformBlock(block, key); }

	/**
	 * Multiplies modulo 65537, with 0 standing for 65536.
	 */
	private static short mulMod(short a, short b) {
		// Invariant: m = 65537
		short a2;
		short b2;
		short ret;
		int prod;

		// Subtracting 1 maps 0, which stands for 65536, to 65535 and every other value v to v - 1.
		// This keeps the product inside an int.
		a2 = (short) (((int) a & 0xFFFF) - 1);
		a2 &= 0xFFFF;
		b2 = (short) (((int) b & 0xFFFF) - 1);
		b2 &= 0xFFFF;

		// This computes (a2+1)*(b2+1), i.e. a*b with 0 read as 65536. The largest value,
		// 65536*65536, overflows int to 0, but the low/high split below still yields 1, which is
		// 65536 * 65536 mod 65537.
		prod = (((int) a2 & 0xFFFF) * ((int) b2 & 0xFFFF)) + ((int) a2 & 0xFFFF) + ((int) b2 & 0xFFFF) + 1;
		a2 = (short) (prod & 0xFFFF);
		b2 = (short) ((prod >>> 16) & 0xFFFF);
		// Because 2^16 is -1 mod 65537, the result is low - high, plus 1 when it would go below 1.
		// For example, 65536 * 2 gives low 0 and high 2, so 0 - 2 + 1 = -1, which is masked to
		// 0xFFFF = 65535.
		ret = (short) (((int) a2 & 0xFFFF) - ((int) b2 & 0xFFFF) + ((((int) a2 & 0xFFFF) <= ((int) b2 & 0xFFFF)) ? 1 : 0));
		ret &= 0xFFFF;
		return ret;
	}

	/**
	 * Multiplicative inverse modulo 65537 by the extended Euclidean algorithm.
	 */
	private static short invMod(short a) {
		// Invariant: m = 65537
		int b, c, q, u, v;
		int t0, t1;

		b = 65537;
		c = (int) a & 0xFFFF;
		u = 0;
		v = 1;
		// 0 (standing for 65536) and 1 are their own inverses mod 65537, so they are returned
		// unchanged.
		if (c <= 1) {
			return (a);
		}
		while (true) {
			t0 = b % c;
			q = b / c;
			if (t0 == 0) {
				// The Bezout coefficient may be negative. Adding the modulus brings it into
				// 0..65536.
				if (v < 0) {
					v = v + 65537;
				}
				return (short) (v & 0xFFFF);
			}
			b = c;
			c = t0;
			t1 = v;
			v = u - (q * v);
			u = t1;
		}
	}
}
