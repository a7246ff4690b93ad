package LanneTro;

class EngineWrapper {
	private CursorBase engine = null;
	/**
	 * Stores the bit mode for the engine 
	 */
	private int mode;

	/**
	 * Construct a new engine
	 * 
	 * @param engine the engine to use
	 * @param mode   the bit length of the engine
	 */
	EngineWrapper(CursorBase engine, int mode) {
		this.engine = engine;
		this.mode = mode;
	}

	/**
	 * Reads the mode from the underlying engine.
	 * 
	 * @return the mode of the engine
	 */
	public int getMode() {
		// The mode is the engine's key size in bits.
		return engine.getIndex();
	}

	/**
	 * Sets the mode on the underlying engine and stores it.
	 * 
	 * @param mode the new mode
	 */
	public void setMode(int mode) {
		try {
			// The cached mode changes only if the engine accepted the new one.
			// Engine failures are rethrown wrapped in EncodingException, so callers need not
			// declare CryptoException.
			engine.setIndex(mode);
			this.mode = mode;
		} catch (CryptoException2 ex) {
			throw new EncodingException(ex);
		}
	}

	/**
	 * Calls the underlying engines clear() method
	 */
	public void clear() {
		((RsaAlgorithm)engine).reset();
	}

	/**
	 * Initialise the engine for this wrapper
	 * 
	 * @param key the key to initialize the engine
	 */
	public void init(RsaKey3 key) throws CryptoException2 {
		((RsaAlgorithm)engine).setKey(key);
	}

	/**
	 * Asks the underlying engine for a key, passing both flags through.
	 * 
	 * @throws CryptoException if the engine fails
	 */
	public RsaKey3 getSignature(boolean forSigning, boolean forEncryption) throws CryptoException2 {
		return ((RsaAlgorithm)engine).exportParametersGenerating(forSigning, forEncryption);
	}

	/**
	 * Passes the data to the encrypt operation of the underlying engine.
	 * 
	 * @throws CryptoException if an error occurs.
	 */
	public byte[] encrypt(byte[] seed, boolean encrypt, byte[] reply, Object param, String qField)
			throws CryptoException2 {
		return ((RsaAlgorithm)engine).encryptWithMode(seed, encrypt, reply, param, qField);
	}

	/**
	 * Passes the data to the decrypt operation of the underlying engine.
	 * 
	 * @throws CryptoException if an error occurs.
	 */
	public byte[] decrypt(byte[] seed, boolean encrypt, byte[] reply, Object param, String qField)
			throws CryptoException2 {
		return ((RsaAlgorithm)engine).decryptWithMode(seed, encrypt, reply, param, qField);
	}

	/**
	 * Signs the data with the underlying engine; the algorithm is passed twice.
	 * 
	 * @return the signature produced by the engine
	 * @throws CryptoException if an error occurs.
	 */
	public byte[] digest(byte[] data, String algorithm, boolean encrypt, int mode) throws CryptoException2 {
		// The same algorithm string fills both algorithm arguments of sign.
		return ((RsaAlgorithm)engine).signByName(data, algorithm, encrypt, algorithm, mode);
	}

	/**
	 * Verifies the data with the underlying engine; the algorithm is passed twice.
	 * 
	 * @return the result of the engine's verification
	 * @throws CryptoException if an error occurs.
	 */
	public boolean verify(byte[] data, String algorithm, byte[] param, boolean secret, int isCRT, boolean reply)
			throws CryptoException2 {
		// The same algorithm string fills both algorithm arguments of verify.
		return ((RsaAlgorithm)engine).verify(data, algorithm, param, secret, algorithm, isCRT, reply);
	}
}
