package LanneTro;

/**
 * Holds RSA key parameters and converts them to and from
 * <code>RsaKey3</code> instances and binary, PEM or XML text.
 */

public class RsaKeyParams4 extends CertificateBase {
	/**
	 * Creates an empty instance.
	 */
	public RsaKeyParams4() {
		// After reset every parameter is empty and the type is 0, PKCS#1 PEM.
		reset();
		this.keyType = 0;
	}

	/**
	 * Creates a public key with the given parameters.
	 */
	public RsaKeyParams4(byte[] n, byte[] e) {
		// this() clears everything first, so the private parameters stay empty.
		this();
		this.modulus.set(n);
		this.exponent.set(e);
	}

	/**
	 * Creates a private key with the given parameters.
	 */
	public RsaKeyParams4(byte[] n, byte[] d, byte[] p, byte[] q, byte[] dp,
			byte[] dq) {
		this();
		this.modulus.set(n);
		this.privateExponent.set(d);
		this.primeP.set(p);
		this.primeQ.set(q);
		this.exponentP.set(dp);
		this.exponentQ.set(dq);
	}

	/**
	 * Returns the public key e parameter.
	 * 
	 */
	public byte[] getExponent() {
		return bytesOf(exponent);
	}

	/**
	 * Sets the public key e parameter.
	 * 
	 * @param e
	 *            The corresponding parameter
	 */
	public void setExponent(byte[] e) {
		// A null or empty array clears the parameter. Every setter below behaves the same way.
		storeBytes(exponent, e, 0, e == null ? 0 : e.length);
	}

	/**
	 * Returns the public/private key n parameter.
	 * 
	 */
	public byte[] getModulus() {
		return bytesOf(modulus);
	}

	/**
	 * Sets the public/private key n parameter.
	 * 
	 * @param n
	 *            The corresponding parameter
	 */
	public void setModulus(byte[] n) {
		storeBytes(modulus, n, 0, n == null ? 0 : n.length);
	}

	/**
	 * Returns the private key prime P parameter.
	 * 
	 */
	public byte[] getPrimeP() {
		return bytesOf(primeP);
	}

	/**
	 * Sets the private key prime P parameter.
	 * 
	 * @param p
	 *            The corresponding parameter
	 */
	public void setPrimeP(byte[] p) {
		storeBytes(primeP, p, 0, p == null ? 0 : p.length);
	}

	/**
	 * Returns the private key prime Q parameter.
	 * 
	 */
	public byte[] getPrimeQ() {
		return bytesOf(primeQ);
	}

	/**
	 * Sets the private key prime Q parameter.
	 * 
	 * @param q
	 *            The corresponding parameter
	 */
	public void setPrimeQ(byte[] q) {
		storeBytes(primeQ, q, 0, q == null ? 0 : q.length);
	}

	/**
	 * Returns the private key dp parameter.
	 * 
	 */
	public byte[] getExponentP() {
		return bytesOf(exponentP);
	}

	/**
	 * Sets the private key exponent p (dp) parameter.
	 * 
	 * @param dp
	 *            The corresponding parameter
	 */
	public void setExponentP(byte[] dp) {
		storeBytes(exponentP, dp, 0, dp == null ? 0 : dp.length);
	}

	/**
	 * Returns the private key dq parameter.
	 * 
	 */
	public byte[] getExponentQ() {
		return bytesOf(exponentQ);
	}

	/**
	 * Sets the private key exponent q (dq) parameter.
	 * 
	 * @param dq
	 *            The corresponding parameter
	 */
	public void setExponentQ(byte[] dq) {
		storeBytes(exponentQ, dq, 0, dq == null ? 0 : dq.length);
	}

	/**
	 * Returns the private key coefficient parameter.
	 * 
	 */
	public byte[] getCoefficient() {
		return bytesOf(coefficient);
	}

	/**
	 * Sets the private key coefficient parameter.
	 * 
	 * @param coefficient
	 *            The corresponding parameter
	 */
	public void setCoefficient(byte[] coefficient) {
		storeBytes(this.coefficient, coefficient, 0,
				coefficient == null ? 0 : coefficient.length);
	}

	/**
	 * Returns the private key exponent (d) parameter.
	 */
	public byte[] getPrivateExponent() {
		return bytesOf(privateExponent);
	}

	/**
	 * Sets the private key exponent (d) parameter.
	 * 
	 * @param d
	 *            The corresponding parameter
	 */
	public void setPrivateExponent(byte[] d) {
		storeBytes(privateExponent, d, 0, d == null ? 0 : d.length);
	}

	/**
	 * Returns the key type.
	 * 
	 */
	public int getKeyType() {
		return keyType;
	}

	/**
	 * Sets the key type.
	 * 
	 * @param keyType
	 *            The key type
	 */
	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	/**
	 * Returns the key without its private parameters, in the format selected
	 * by the key type, or an empty string if no parameter is set.
	 * 
	 */
	public String exportPublicKey() {
		if (isEmpty()) {
			return "";
		} else {
			publicKeyBuffer.clear();
			// Any type other than 0 and 2 falls through to XML, not only 1.
			if (keyType == 0) {  // 0=PEM (PKCS#1)
				this.writeBlob(false, publicKeyBuffer);
			}
			else if (keyType == 2) {  // 2=PEM (PKCS#8)
				this.writePkcs8Key(false, publicKeyBuffer);
			}
			else {   // 1=XML
				writeXml(false, publicKeyBuffer);
			}
			return publicKeyBuffer.toText();
		}
	}

	/**
	 * Loads the public key parameters from the given text.
	 * 
	 * @param contents
	 *            The contents to load from.
	 */
	public void importPublicKey(String contents) {
		// Null or empty text is ignored and the current parameters stay as they are.
		if (contents == null || contents.length() <= 0)
			return;

		// Text without a recognised public header or RSAKeyValue tag fails with error 122 before
		// any parsing.
		validateKey(contents, false);

		// Non-PEM text is read as RSAKeyValue XML.
		if (CodecUtil.isNotPem(contents)) {
			this.loadKeyData(contents, false);
		}
		else {
			loadKeyBlob(contents, false);
		}
	}

	/**
	 * Returns the key with its private parameters, in the format selected by
	 * the key type, or an empty string if the private parameters are missing.
	 * 
	 */
	public String exportPrivateKey() {
		// isPublicOnly is also true for an empty key, so that case returns "" too.
		if (isPublicOnly()) {
			return "";
		} else {
			privateKeyBuffer.clear();
			if (keyType == 0) {  // 0=PEM (PKCS#1)
				this.writeBlob(true, privateKeyBuffer);
			}
			else if (keyType == 2) {  // 2=PEM (PKCS#8)
				this.writePkcs8Key(true, privateKeyBuffer);
			}
			else {   // 1 = XML
				writeXml(true, privateKeyBuffer);
			}
			return privateKeyBuffer.toText();
		}
	}

	/**
	 * Loads the key parameters, including the private ones, from the given text.
	 * 
	 * @param contents
	 *            The contents to load from.
	 */
	public void importPrivateKey(String contents) {
		if (contents == null || contents.length() <= 0)
			return;

		// Private import also needs an RSA or generic PRIVATE header, or XML that contains a D
		// element.
		validateKey(contents, true);

		if (CodecUtil.isNotPem(contents)) {
			this.loadKeyData(contents, true);
		}
		else {
			loadKeyBlob(contents, true);
		}
	}

	/**
	 * Populates the key parameters from another key instance.
	 */
	public void loadFrom(RsaKey3 key) {
		loadFrom(key, true);
	}
	
	/**
	 * Populates the key parameters from another key instance.
	 */
	public void loadFrom(RsaKey3 key, boolean includePrivate) {
		// Null fields in the key clear the matching parameter. With includePrivate false, the
		// private parameters are left untouched, not cleared.
		this.setExponent(key.publicExponent);
		this.setModulus(key.modulus);

		if (includePrivate) {
			this.setPrivateExponent(key.privateExponent);
			this.setPrimeQ(key.primeQ);
			this.setPrimeP(key.primeP);
			this.setExponentP(key.exponentP);
			this.setExponentQ(key.exponentQ);
			this.setCoefficient(key.coefficient);
		}
		
	}

	/**
	 * Populates the specified key from this instance.
	 * 
	 * @param key
	 *            The key to populate
	 */
	public void storeTo(RsaKey3 key) {
		storeTo(key, true);
	}

	/**
	 * Populates the specified key from this instance.
	 * 
	 * @param key
	 *            The key to populate
	 */
	public void storeTo(RsaKey3 key, boolean includePrivate) {
		// Only non-empty parameters overwrite fields in key; the others keep whatever key already
		// held.
		if (exponent.length() > 0)
			key.publicExponent = getExponent();
		if (modulus.length() > 0)
			key.modulus = getModulus();
		if (includePrivate) {
			if (privateExponent.length() > 0)
				key.privateExponent = getPrivateExponent();
			if (primeQ.length() > 0)
				key.primeQ = getPrimeQ();
			if (primeP.length() > 0)
				key.primeP = getPrimeP();
			if (exponentP.length() > 0)
				key.exponentP = getExponentP();
			if (exponentQ.length() > 0)
				key.exponentQ = getExponentQ();
			if (coefficient.length() > 0)
				key.coefficient = getCoefficient();
		}
		CertUtil.normalizeRsaKey(key);
	}

	/**
	 * Clears all key parameters and output buffers.
	 */
	public void reset() {
		exponent.clear();
		modulus.clear();
		primeQ.clear();
		primeP.clear();
		exponentP.clear();
		exponentQ.clear();
		coefficient.clear();
		privateExponent.clear();
		
		publicKeyBuffer.clear();
		privateKeyBuffer.clear();
	}

	/**
	 * Returns true if no key parameter is set.
	 */
	public boolean isEmpty() {
		if ((modulus.length() <= 0 && exponent.length() <= 0
				&& primeQ.length() <= 0 && primeP.length() <= 0
				&& exponentP.length() <= 0 && exponentQ.length() <= 0
				&& coefficient.length() <= 0 && privateExponent.length() <= 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false if the key is set and has the private exponent or all of
	 * the prime and prime exponent parameters; returns true otherwise.
	 */
	public boolean isPublicOnly() {
		// A private exponent alone is enough. Without it, both primes and both prime exponents are
		// needed; the coefficient is never required.
		if (!isEmpty()
				&& (privateExponent.length() > 0 || (primeQ.length() > 0
						&& primeP.length() > 0 && exponentP.length() > 0 && exponentQ
						.length() > 0))) {
			// Private key parameters are set
			return false;
		} else {
			return true;
		}
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone would share the buffer objects, so each one is replaced with a fresh copy.
		// Later changes to one instance then never reach the other.
		RsaKeyParams4 copy = (RsaKeyParams4) super.clone();
		copy.publicKeyBuffer = copyBuffer(publicKeyBuffer);
		copy.privateKeyBuffer = copyBuffer(privateKeyBuffer);
		copy.exponent = copyBuffer(exponent);
		copy.modulus = copyBuffer(modulus);
		copy.primeQ = copyBuffer(primeQ);
		copy.primeP = copyBuffer(primeP);
		copy.exponentP = copyBuffer(exponentP);
		copy.exponentQ = copyBuffer(exponentQ);
		copy.coefficient = copyBuffer(coefficient);
		copy.privateExponent = copyBuffer(privateExponent);
		return copy;
	}

	private static TextBuffer3 copyBuffer(TextBuffer3 source) {
		TextBuffer3 target = new TextBuffer3();
		if (source.length() > 0) {
			target.set(source.toBytes());
		}
		return target;
	}

	
	
	private byte[] bytesOf(TextBuffer3 store) {
		return store.toBytes();
	}

	private void storeBytes(TextBuffer3 store, byte[] buffer, int startIndex,
			int length) {
		// A null buffer or a length of zero or less clears the parameter instead of failing. A
		// range past the array end fails with error 105; for example, start 0 and length 5 on a
		// 4-byte array.
		if (buffer == null || length <= 0) {
			store.clear();
			return;
		} else if (startIndex + length > buffer.length) {
			throw new PgpException(105,
					"RSA key parameters incorrect.");
		}
		store.set(ByteUtils.slice(buffer, startIndex, length));
	}

	
	
	private void writeBlob(boolean includePrivate, TextBuffer3 store) {
		// Populate RsaKey from parameters
		RsaKey3 key = new RsaKey3();
		storeTo(key, includePrivate);

		// Encode as PKCS#1 PEM
		writeParams(key, store);
	}

	private void loadKeyBlob(String contents, boolean includePrivate) {
		TextBuffer3 code = new TextBuffer3();
		// This buffer is used only for the emptiness check; parsing uses the original string.
		code.set(contents);
		if (code.length() <= 0)
			return;

		// Parse the key bin format into RSAKey and store in the key params
		RsaKey3 key = parseKey(contents);
		loadFrom(key, includePrivate);
	}
	
	
	
	
	
	/**
	 * Encodes the key parameters as RSAKeyValue XML.
	 */
	public void writeXml(boolean includePrivate, TextBuffer3 store) {
		// Exports check isEmpty first, so this error 102 is reached only by direct callers.
		if (isEmpty()) {
			throw new PgpException(102,
					"No Key specified.");
		}

		// Populate RsaKey from parameters
		RsaKey3 key = new RsaKey3();
		storeTo(key, includePrivate);

		store.set(CertUtil.rsaToXml(key, includePrivate));
	}

	/**
	 * Decodes the key from text that is not PEM (RSAKeyValue XML).
	 */
	public void loadKeyData(String codeData, boolean includePrivate) {
		// Parse the XML text into RsaKey and store in the key params
		loadFrom((RsaKey3) CertUtil.toRsaKeyHolder(new CertificateRecord(
				17, codeData, "", "*")), includePrivate);
	}

	
	private void writePkcs8Key(boolean includePrivate, TextBuffer3 store) {
		// Populate RsaKey from parameters
		RsaKey3 key = new RsaKey3();
		storeTo(key, includePrivate);

		// Encode as PKCS#8 PEM
		store.set(CertUtil.toPkcs8Rsa(key));
	}
	

	
	
	
	// Checks that the text looks like a key of the expected kind.
	private void validateKey(String key, boolean includePrivate) {
		TextBuffer3 csb = new TextBuffer3();
		csb.set(key);
		// The text is normalized before the header checks below.
		csb.normalize();

		boolean ok = false;
		if (includePrivate) {
			final String privKey1 = "-----BEGIN RSA PRIVATE";
			final String privKey2 = "-----BEGIN PRIVATE";
			final String privKey3 = "<RSAKeyValue>";

			ok = (csb.contains(privKey1) || csb.contains(privKey2));
			if (!ok && csb.contains(privKey3)) {
				// The D element must appear after position 0, which holds when RSAKeyValue comes
				// first.
				ok = csb.indexOf("<D>") > 0 || csb.indexOf("<d>") > 0;
			}
		}
		else {
			final String pubKey1 = "-----BEGIN RSA";
			final String pubKey2 = "-----BEGIN PUBLIC";
			final String pubKey3 = "<RSAKeyValue>";

			// "-----BEGIN RSA" also matches an RSA private key header, so such text passes the
			// public check.
			ok = csb.contains(pubKey1) || csb.contains(pubKey2) || csb.contains(pubKey3);
		}
		
		if (!ok) {
			throw new PgpException(122, "The specified key is invalid.");
		}
		
	}

	
	
	/**
	 * Appends the PKCS#1 PEM encoding of the key to the result.
	 * 
	 * @param key
	 *            The key to encode
	 * @param result
	 *            The buffer to append to
	 */
	public static void writeParams(RsaKey3 key, TextBuffer3 result) {
		// This appends and does not replace. The export methods clear their buffer before calling
		// here.
		result.append(CertUtil.toPemRsa(key));
	}

	/**
	 * Decodes a key from its PKCS#1 PEM text.
	 * 
	 * @param str
	 *            The encoded key
	 */
	public static RsaKey3 parseKey(String str) {
		return (RsaKey3) CertUtil.toRsaKeyHolder(new CertificateRecord(
				7, str, "", "*"));
	}

	
	private TextBuffer3 publicKeyBuffer = new TextBuffer3();
	private TextBuffer3 privateKeyBuffer = new TextBuffer3();
	
	private TextBuffer3 exponent = new TextBuffer3();
	private TextBuffer3 modulus = new TextBuffer3();
	private TextBuffer3 primeQ = new TextBuffer3();
	private TextBuffer3 primeP = new TextBuffer3();
	private TextBuffer3 exponentP = new TextBuffer3();
	private TextBuffer3 exponentQ = new TextBuffer3();
	private TextBuffer3 coefficient = new TextBuffer3();
	private TextBuffer3 privateExponent = new TextBuffer3();
	private int keyType;  // 0=PEM (PKCS#1), 1=XML, 2=PEM (PKCS#8)

}
