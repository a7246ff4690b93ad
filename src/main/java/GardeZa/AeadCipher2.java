package GardeZa;

// Base for the AEAD ciphers (AES-GCM, ChaCha20-Poly1305).
public abstract class AeadCipher2 extends BlockCipher2 {
	// User-specified IV.
	protected byte[] iv = new byte[0];

	// Additional auth data.
	private byte[] aad = new byte[0];

	// Tag length.
	private int tagLength;

	// Supported tag lengths for this algorithm.
	protected KeySizeRange[] tagLengths = null;

	// Sets the additional authentication data (AAD) to be used.
	public void setAad(byte[] aad) {
		// Copy the data, as this might otherwise change later.
		this.aad = aad.clone();
	}

	// Sets the initialization vector (IV) to be used.
	public void setIv(byte[] iv) throws CryptoException {
		// Keeps the caller's array itself; unlike the AAD and nonce, the IV is not copied, so
		// later changes to that array are seen here.
		this.iv = iv;
	}

	// Gets the tag length.
	public int getTagLength() {
		return tagLength;
	}

	// Sets the tag length.
	public void setTagLength(int tagLength) throws CryptoException {
		// The length must appear in one of the subclass's tagLengths ranges, so tagLengths has to
		// be set before this is called.
		if (!isValidTagLength(tagLength))
			throw new CryptoException("Tag length is not valid.");

		this.tagLength = tagLength;
	}

	// Sets the nonce.
	@Override
	public void setNonce(byte[] nonce) {
		// Copy the data, as this might otherwise change later.
		this.nonce = nonce.clone();
	}

	// Sets the nonce if its length is valid for the algorithm.
	public boolean trySetNonce(byte[] nonce) {
		// Lengths are checked in bits: a 12-byte nonce is passed as 96. The base checkLength
		// accepts any length.
		if (!checkLength(nonce.length * 8))
			return false;

		// Copy the data, as this might otherwise change later.
		this.nonce = nonce.clone();
		return true;
	}

	// Creates an encryptor using the specified parameters.
	public abstract BytesHolder createEncryptor(byte[] key, byte[] iv, byte[] aad)
			throws CryptoException3;

	public abstract BytesHolder createDecryptor(byte[] key, byte[] iv, byte[] aad,
			byte[] iv2) throws CryptoException3;

	// Encrypts with the current key, nonce and AAD, generating a key if none
	// is set.
	@Override
	public BytesHolder getEncryptor() throws CryptoException3 {
		// A key is generated on first encryption when none is set; decryption does no such thing
		// and uses the key as it is.
		if (key == null)
			generateKey();

		return encryptWith(key, nonce, aad);
	}

	// Decrypts with the current key, nonce and AAD.
	@Override
	public BytesHolder getDecryptor() throws CryptoException3 {
		return decryptWith(key, nonce, aad);
	}

	// Encrypts with the specified key and nonce and the current AAD.
	@Override
	public BytesHolder createEncryptor(byte[] key, byte[] nonce) throws CryptoException3 {
		return createEncryptor(key, nonce, aad);
	}

	// Decrypts with the specified key and nonce and the current AAD and IV.
	@Override
	public BytesHolder createDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
		// The stored IV always goes as the fourth argument, separate from the nonce passed in.
		return createDecryptor(key, iv, aad, this.iv);
	}

	// Encrypts with the specified key, nonce and AAD.
	public BytesHolder encryptWith(byte[] key, byte[] iv, byte[] aad)
			throws CryptoException3 {
		return createEncryptor(key, iv, aad);
	}

	// Decrypts with the specified key, nonce and AAD and the current IV.
	public BytesHolder decryptWith(byte[] key, byte[] iv, byte[] aad)
			throws CryptoException3 {
		return createDecryptor(key, iv, aad, this.iv);
	}

	// Gets the default AEAD cipher (AES-GCM).
	public static AeadCipher2 getDefault() throws CryptoException {
		return fromName("AES-GCM");
	}

	// Gets an AEAD cipher for the specified algorithm name.
	public static AeadCipher2 fromName(String algorithm) throws CryptoException {
		// get the algorithm id
		int id = idFromName(algorithm);
		return fromId(id);
	}

	// Gets an AEAD cipher for the specified algorithm id.
	public static AeadCipher2 fromId(int id) throws CryptoException {
		AeadCipher2 aead = null;

		// These ids match idFromName: 0 is AES-GCM and 1 is ChaCha20-Poly1305.
		if (id == 0) {
			aead = new AesGcmCipher();
		} else if (id == 1) {
			aead = new ChaCha20Poly1305();
		} else
			throw new CryptoException(
					"Cryptographic algorithmId " + id + " is not supported.");

		return aead;
	}

	// Returns true if the specified tag length is valid.
	// NOTE: Some AEAD ciphers support a range of tag lengths, so we test against
	// these here.
	private boolean isValidTagLength(int tagLength) {
		// check for valid tag length
		for (int i = 0; i < tagLengths.length; i++) {
			KeySizeRange spec = tagLengths[i];

			// Walks every allowed length: min 96, max 128, step 8 accepts 96, 104, 112, 120 and
			// 128. The step must be positive for the loop to end.
			for (int len = spec.getMin(); len <= spec.getMax(); len += spec
					.getStep())
				if (len == tagLength)
					return true;
		}

		return false;
	}

	// Checks if the specified length in bits is valid for the algorithm.
	// NOTE: This method should be overridden for any algorithm that supports a
	// limited
	// key/IV sizes, since it always returns true.
	protected boolean checkLength(int length) {
		return true;
	}

	// Returns the algorithm id from the algorithm name.
	public static int idFromName(String algorithm) throws CryptoException {
		// Upper-casing makes names case-insensitive, so "aes-gcm" gives id 0.
		algorithm = algorithm.toUpperCase();
		if ("AES-GCM".equals(algorithm))
			return 0;
		else if ("CHACHA20-POLY1305".equals(algorithm))
			return 1;

		throw new CryptoException(
				"Cryptographic algorithm " + algorithm + " is not supported.");
	}
}
