package LanneTro;

/**
 * An OpenPGP string-to-key specifier that decodes, encodes and describes itself, and derives a key
 * from a passphrase.
 */
public class S2kSpecifier {

	// 0 = simple, 1 = salted, 3 = iterated and salted
	private int s2kType;
	private int hashAlgorithm;
	private int count;
	private TextBuffer3 salt = new TextBuffer3();
	private TextBuffer3 text = new TextBuffer3();

	/**
	 * Defaults: iterated and salted, hash 2, count byte 96, and 8 fresh random salt bytes.
	 */
	public S2kSpecifier() {
		s2kType = 3;
		hashAlgorithm = 2;
		count = 96;
		salt.clear();
		PgpUtil.appendRandom(salt, 8);
	}

	/**
	 * Returns the number of bytes consumed: 2 for type 0, 10 for type 1, 11 for type 3.
	 */
	public int decode(byte[] data, int pos) throws PgpException {
		if (data == null || data.length <= pos) throw new PgpException(105, PgpUtil.errorMessage(105));
		int len = 1;
		s2kType = data[pos++] & 0xFF;
		if (s2kType >= 0) {
			len++;
			hashAlgorithm = data[pos++] & 0xFF;
		}
		if (s2kType >= 1) {
			len += 8;
			salt.clear();
			PgpUtil.appendBytes(salt, data, pos, 8);
			pos += 8;
		}
		if (s2kType == 3) {
			len++;
			count = data[pos] & 0xFF;
		}
		return len;
	}

	/**
	 * Writes the fields in the order decode reads them: type, hash, salt, count.
	 */
	public void encode(TextBuffer3 out) throws PgpException {
		out.append((byte) (s2kType & 0xFF));
		if (s2kType >= 0) {
			out.append((byte) (hashAlgorithm & 0xFF));
		}
		if (s2kType >= 1) {
			out.append(salt.getData(), salt.length());
		}
		if (s2kType == 3) {
			out.append((byte) (count & 0xFF));
		}
	}

	/**
	 * Appends to key the first keySizeInBits bits (in whole bytes) derived from the passphrase.
	 */
	public void deriveKey(TextBuffer3 key, String passphrase, int keySizeInBits) throws CryptoException2 {
		TextBuffer3 temp = new TextBuffer3();
		if (s2kType >= 1) {
			temp.append(salt);
		}
		PgpUtil.writeString(temp, passphrase);
		byte[] input = temp.getData();
		TextBuffer3 kb = new TextBuffer3();
		Digest hash;
		// Each pass gives one digest; pass i hashes i zero bytes first, so the digests differ
		// until there are enough key bits.
		for (int i = 0; kb.length() * 8 < keySizeInBits; i++) {
			byte[] prefix = new byte[i];
			hash = PgpUtil.createDigest(hashAlgorithm);
			PgpUtil.updateDigest(hash, prefix, prefix.length);
			PgpUtil.updateDigest(hash, input, input.length);
			if (s2kType == 3) {
				// The count byte encodes a byte total: (16 + low 4 bits) shifted left by (high 4
				// bits + 6); the salt and passphrase already hashed count towards it.
				int bytes = ((16 + (count & 15)) << ((count >> 4) + 6)) - input.length;
				while (bytes > 0) {
					// The last chunk is cut short so that exactly the encoded total is hashed.
					PgpUtil.updateDigest(hash, input, input.length > bytes ? bytes : input.length);
					bytes -= input.length;
				}
			}
			PgpUtil.updateDigestFinal(hash, new byte[0], 0);
			PgpUtil.appendDigest(hash, kb);
		}
		key.append(kb.getData(), (keySizeInBits + 7) / 8);
	}

	@Override
	public String toString() {
		text.clear();
		text.append("Type: ");
		if (s2kType == 0) {
			text.append("Simple S2K");
		} else if (s2kType == 1) {
			text.append("Salted S2K");
		} else if (s2kType == 3) {
			text.append("Iterated and Salted S2K");
		} else {
			return "Unknown S2K!!!";
		}
		if (s2kType >= 0) {
			text.append(", Hash: ");
			text.append(PgpUtil.hashAlgorithmName(hashAlgorithm));
		}
		if (s2kType >= 1) {
			text.append(", Salt: ");
			PgpUtil.appendHex(salt.getData(), salt.length(), text);
		}
		if (s2kType == 3) {
			text.append(", Count: ");
			text.append(count);
			text.append(", real is: ");
			text.append((16 + (count & 15)) << ((count >> 4) + 6));
		}
		return text.asString();
	}
}
