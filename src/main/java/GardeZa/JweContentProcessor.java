/*
 * Encrypts and decrypts JWE payloads with a content encryption key, using the iv, cipherText and
 * authTag buffers of a JweComponents. Both directions validate inputs, serialize the header as
 * additional authenticated data, then choose AES-GCM (12-byte IV, 128-bit tag) or AES-CBC with an
 * HMAC tag from the header; any other algorithm throws code 103. Compression with DEF happens
 * before encryption and decompression after decryption. For CBC-HMAC the key is split in half: the
 * first half keys the HMAC, the second the AES cipher.
 */
package GardeZa;

/**
 * The JweContentProcessor class encrypts and decrypts JWE content with a content encryption key.
 */
class JweContentProcessor extends JweAlgorithm {

	/**
	 * Encrypts the given data using the given CEK.
	 * 
	 * @param cek        The content encryption key to encrypt with.
	 * @param clearText  The data to encrypt.
	 * @param components The JWE components to write the encrypted result to.
	 */
	public void encrypt(byte[] cek, byte[] clearText, JweComponents components)
	{
		// With encrypt set to true, only the CEK length is checked, since the output buffers are
		// about to be written.
		validateParameters(cek, components, true);

		// Process compression, if needed.
		byte[] data = clearText;
		String compression = components.header.getCompressionAlgorithm();
		if (!TextUtil.isEmpty(compression))
			data = compress(compression, clearText);

		// Prepare the AAD data.
		Buffer aad = new Buffer();
		applyHeaders(components.header, aad);

		// Process encryption.
		components.iv.clear();
		if (components.header.isAesGcm()) {
			RandomBytes.fill(components.iv, 12);
			CipherEngine2 cipher = new CipherEngine2(this, this);
			cipher.setAlgorithm(6);
			cipher.setKey(cek);
			cipher.setIv(components.iv.toByteArray());
			cipher.setAad(aad.toByteArray());
			cipher.setTagLength(128);
			cipher.setInput(data);
			cipher.process();
			components.cipherText.set(cipher.getOutput());
			components.authTag.set(cipher.getTag());
		} else if (components.header.isAesCbcHmac()) {
			RandomBytes.fill(components.iv, 16);
			encryptAesCbcHmac(cek, data, aad, components);
		} else
			throw new CryptoException4(103, "Unsupported encryption algorithm.");
	}

	/**
	 * Decrypts the given data using the given CEK.
	 * 
	 * @param cek        The content encryption key to decrypt with.
	 * @param components The JWE components containing the encrypted data.
	 * 
	 * @return The decrypted (clear text) data.
	 */
	public byte[] decrypt(byte[] cek, JweComponents components)
	{
		byte[] decryptedData;
		Buffer aad = new Buffer();

		validateParameters(cek, components, false);

		// Prepare the AAD data.
		applyHeaders(components.header, aad);

		// Process decryption.
		if (components.header.isAesGcm())
			try {
				CipherEngine2 cipher = new CipherEngine2(this, this);
				cipher.setAlgorithm(6);
				cipher.setKey(cek);
				cipher.setIv(components.iv.toByteArray());
				cipher.setAad(aad.toByteArray());
				cipher.setTag(components.authTag.toByteArray());
				cipher.setInput(components.cipherText.toByteArray());
				// Tag verification happens here; any failure is rethrown as code 115 with the
				// cause's message.
				cipher.processAndVerify();
				decryptedData = cipher.getOutput();
			} catch (Exception e) {
				throw new CryptoException4(115, "Error decrypting: " + CryptoException4.messageOf(e));
			} else if (components.header.isAesCbcHmac())
				decryptedData = decryptAesCbcHmac(cek, components.iv.toByteArray(), components.cipherText.toByteArray(),
						aad, components.authTag.toByteArray());
			else
				throw new CryptoException4(103, "Unsupported decryption algorithm.");

		// Process decompression, if needed.
		String compression = components.header.getCompressionAlgorithm();
		byte[] clearText = decryptedData;
		// Decompression runs only for a non-empty compression value.
		if (compression.length() > 0)
			clearText = decompress(compression, decryptedData);
		return clearText;
	}

	/**
	 * Decryption additionally requires a non-empty IV, cipher text and tag, and an encrypted key
	 * unless the header is direct (where it must be absent) or marks it optional. Both directions
	 * reject a CEK whose length differs from the header key size, e.g. a 16-byte CEK under a
	 * 32-byte header size gives code 101.
	 */
	private void validateParameters(byte[] cek, JweComponents components, boolean encrypt)
	{
		if (!encrypt) {
			if (components.header.isDirect()) {
				if (components.encryptedKey.length() > 0)
					throw new CryptoException4(101,
							"Error validating JWE parameters. The encrypted key should not be present when using direct encryption.");
			} else if (!components.header.isEncryptedKeyOptional() && components.encryptedKey.length() <= 0)
				throw new CryptoException4(101, "Error validating JWE parameters. The encrypted key is not present.");

			if (components.iv.length() <= 0)
				throw new CryptoException4(101, "Error validating JWE parameters. The IV is not present.");

			if (components.cipherText.length() <= 0)
				throw new CryptoException4(101, "Error validating JWE parameters. The cipher text is not present.");

			if (components.authTag.length() <= 0)
				throw new CryptoException4(101,
						"Error validating JWE parameters. The authentication tag is not present.");
		}

		if (cek == null || components.header.getKeySize() != cek.length)
			throw new CryptoException4(101,
					"Invalid Content Encryption Key (CEK). The size of the key is incorrect or missing.");

	}

	/**
	 * The serialized header is the whole AAD, so any change to header serialization changes the
	 * tag.
	 */
	private static void applyHeaders(JweHeader2 header, Buffer aad)
	{
		header.serializeTo(aad);
	}

	private static void encryptAesCbcHmac(byte[] cek, byte[] clearText, Buffer aad, JweComponents components)
	{
		int keyLen = cek == null ? 0 : cek.length;
		if (keyLen != 32 && keyLen != 48 && keyLen != 64)
			throw new CryptoException4(106, "Invalid key size.");

		byte[] iv = components.iv.toByteArray();
		byte[] aadLength = new byte[8];
		// The AAD length is written in bits as a 64-bit big-endian value, e.g. 100 bytes becomes
		// 800.
		writeLongBigEndian(aad.length() * 8, aadLength, 0);

		byte[] hmacKey = firstHalf(cek);
		byte[] aesKey = secondHalf(cek);

		CipherEngine2 cipher = new CipherEngine2(null, new Object());
		cipher.setPadding(0);
		cipher.setAlgorithm(0);
		cipher.setIv(iv);
		cipher.setKey(aesKey);
		cipher.setInput(clearText);
		cipher.process();
		byte[] cipherText = cipher.getOutput();

		// The tag is half the key: 32, 48 or 64 key bytes give 16, 24 or 32 tag bytes.
		int tagLen = keyLen / 2;
		byte[] authTag = computeAuthTag(hmacKey, aad.toByteArray(), iv, cipherText, aadLength, tagLen);

		components.authTag.set(authTag, tagLen);
		components.cipherText.set(cipherText);
	}

	/**
	 * Padding, tag-length and tag-value failures only clear the success flag, so every check runs
	 * and all failures end in the same exception.
	 */
	private static byte[] decryptAesCbcHmac(byte[] cek, byte[] iv, byte[] cipherText, Buffer aad, byte[] tag)
	{
		boolean success = true;

		int keyLen = cek == null ? 0 : cek.length;
		if (keyLen != 32 && keyLen != 48 && keyLen != 64)
			throw new CryptoException4(106, "Invalid key size.");

		byte[] hmacKey = firstHalf(cek);
		byte[] aesKey = secondHalf(cek);
		byte[] aadLength = new byte[8];
		writeLongBigEndian(aad.length() * 8, aadLength, 0);

		CipherEngine2 cipher = new CipherEngine2(null, new Object());
		cipher.setPadding(0);
		cipher.setAlgorithm(0);
		cipher.setIv(iv);
		cipher.setKey(aesKey);
		cipher.setInput(cipherText);
		try {
			cipher.processAndVerify();
		} catch (CryptoException4 e) {
			success = false;
		}

		int tagLen = keyLen / 2;
		// A tag of the wrong length still runs the comparison loop; positions past the end of a
		// shorter tag count as mismatches.
		if (tag.length != tagLen)
			success = false;

		byte[] authTag = computeAuthTag(hmacKey, aad.toByteArray(), iv, cipherText, aadLength, tagLen);
		// Every position up to tagLen is compared with no early exit; a shorter supplied tag fails
		// at the missing positions.
		for (int i = 0; i < tagLen; ++i)
			if (i >= tag.length || authTag[i] != tag[i])
				success = false;

		if (!success)
			throw new CryptoException4(115, "Error decrypting: Invalid cipher or tag.");

		// Output is returned only after the padding and tag checks all passed.
		return cipher.getOutput();
	}

	/**
	 * For a 32-byte CEK this copies bytes 0 to 15, the HMAC key.
	 */
	private static byte[] firstHalf(byte[] x)
	{
		byte[] result = new byte[x.length / 2];
		System.arraycopy(x, 0, result, 0, result.length);
		return result;
	}

	/**
	 * For a 32-byte CEK this copies bytes 16 to 31, the AES key.
	 */
	private static byte[] secondHalf(byte[] x)
	{
		byte[] result = new byte[x.length / 2];
		System.arraycopy(x, x.length / 2, result, 0, result.length);
		return result;
	}

	/**
	 * Feeds AAD, IV, cipher text and the AAD bit length in that order; the final call with true
	 * returns the digest. Tag lengths other than 16 or 24, including 32, select the third
	 * algorithm.
	 */
	private static byte[] computeAuthTag(byte[] hmacKey, byte[] aad, byte[] iv, byte[] cipherText, byte[] aadLength,
			int tagLen)
	{
		AesCbcCipher cipher = new AesCbcCipher(null, new Object());
		// The HMAC algorithm depends on the tag length.
		if (tagLen == 16)
			cipher.setAlgorithm(13);
		else if (tagLen == 24)
			cipher.setAlgorithm(14);
		else
			cipher.setAlgorithm(15);
		cipher.setPadding(false);
		cipher.setKey(hmacKey);
		cipher.process(aad, false);
		cipher.process(iv, false);
		cipher.process(cipherText, false);
		return cipher.process(aadLength, true);
	}

	/**
	 * Only DEF is accepted; the compressed bytes are read back through getHash.
	 */
	private static byte[] compress(String alg, byte[] clearText)
	{
		if (!alg.equals("DEF"))
			throw new CryptoException4(102, "Unsupported compression algorithm.");

		DeflateStreamCodec codec = new DeflateStreamCodec(null, new Object());
		codec.setMode(DeflateStreamCodec.MODE_PLAIN);
		codec.setInput(clearText);
		codec.encodeAll();
		return codec.getHash();
	}

	/**
	 * Codec failures are rewrapped as code 102 so callers see one compression error code.
	 */
	private static byte[] decompress(String alg, byte[] compressedText)
	{
		if (!alg.equals("DEF"))
			throw new CryptoException4(102, "Unsupported compression algorithm.");

		try {
			DeflateStreamCodec codec = new DeflateStreamCodec(null, new Object());
			codec.setMode(DeflateStreamCodec.MODE_PLAIN);
			codec.setInput(compressedText);
			codec.decodeAll();
			return codec.getHash();
		} catch (CryptoException4 e) {
			throw new CryptoException4(102, "Cannot decompress plain text: " + e.getMessage());
		}
	}

	/**
	 * Writes from index+7 down to index, lowest byte last; 800 gives 0x03 at index+6, 0x20 at
	 * index+7 and zeros elsewhere.
	 */
	private static void writeLongBigEndian(long v, byte[] data, int index)
	{
		for (int i = 7; i >= 0; --i) {
			data[index + i] = (byte) (v & 0xff);
			v >>>= 8;
		}
	}

}
