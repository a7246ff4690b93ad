/*
 * Runs elliptic-curve key generation, signing, verification, encryption, decryption and secret
 * derivation through an EcEngine built by CoreUtil.newInstance("ecdsa"). Callers set keys, curve,
 * hash index, input and algorithm values through setters or through the string keys handled by
 * getConfigProperty, then call an operation method. Signing and verification first run
 * prepareInput, which digests the input from a caller stream, a file or a byte array into
 * inputBuf. The key-preparation helpers then load the chosen key into the engine and move the
 * engine's curve to match it. Results stay in the instance's buffers until resetState clears them.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class EcOperation extends MimeConstants {
	/**
	 * Replaced with a fresh instance when the UseFIPSCompliantAPI setting changes, so any keys or
	 * curve loaded into the old engine are lost.
	 */
	private EcEngine engine;
	private EccKeyParams2 senderKey = new EccKeyParams2();
	private EccKeyParams2 signerKey = new EccKeyParams2();
	private EccKeyParams2 recipientKey = new EccKeyParams2();
	private TextBuffer3 signatureBuf = new TextBuffer3();
	private TextBuffer3 inputBuf = new TextBuffer3();
	private TextBuffer3 outputBuf = new TextBuffer3();
	private int hashId;
	private int operation;
	private boolean prehashed;
	private StatusListener3 progressListener = null;
	/**
	 * A stream set here takes precedence over the file and byte-array inputs; it is closed after
	 * processing only when closeAfterProcessing is true.
	 */
	protected InputStream inputStream = null;
	private TextBuffer3 inputFileBuf = new TextBuffer3();
	private TextBuffer3 inputDataBuf = new TextBuffer3();
	private TextBuffer3 encryptedOutBuf = new TextBuffer3();
	/**
	 * Expected input size used for progress percentages: 0 when the size is unknown, -1 when
	 * reading it failed.
	 */
	private long totalLength;
	private long processedLength;
	private CertificateRecord senderCert = null;
	private CertificateRecord signerCert = null;
	/**
	 * True when closeInputStream may close inputStream: for streams this class opened, or for
	 * caller streams when closeAfterProcessing is set.
	 */
	private boolean ownsStream = false;
	private boolean closeAfterProcessing = true;
	private TextBuffer3 prependSecret = new TextBuffer3();
	private TextBuffer3 appendSecret = new TextBuffer3();
	private TextBuffer3 hmacKeyBuf = new TextBuffer3();
	private TextBuffer3 tlsLabel = new TextBuffer3();
	private TextBuffer3 tlsSeed = new TextBuffer3();
	private TextBuffer3 curveNameBuf = new TextBuffer3();
	/**
	 * Remembered key size that applyCurveSettings reapplies after the engine's keys have been
	 * cleared.
	 */
	private int keySizeBits;
	private TextBuffer3 cngKeyNameBuf = new TextBuffer3();
	private TextBuffer3 algorithmIdBuf = new TextBuffer3();
	private TextBuffer3 partyUInfoBuf = new TextBuffer3();
	private TextBuffer3 partyVInfoBuf = new TextBuffer3();
	private TextBuffer3 suppPubInfoBuf = new TextBuffer3();
	private TextBuffer3 suppPrivInfoBuf = new TextBuffer3();
	private TextBuffer3 kdfOptionalInfoBuf = new TextBuffer3();
	private TextBuffer3 hmacOptionalInfoBuf = new TextBuffer3();
	private TextBuffer3 ivBuf = new TextBuffer3();
	private int eciesHashAlg;
	private int eciesHmacAlg;
	private int eciesSymAlg;
	private int eciesKdfType;
	private boolean plainEcdsaSignature;

	/**
	 * The listener is kept only if it is a StatusListener3; any other object is ignored. The
	 * engine must exist before resetState runs, because resetState calls engine.clearKeys.
	 */
	public EcOperation(Object listener, Object settings) {
		super(settings);
		if (listener instanceof StatusListener3)
			progressListener = (StatusListener3) listener;
		appendSecret.clear();
		prependSecret.clear();
		hmacKeyBuf.clear();
		tlsSeed.clear();
		tlsLabel.clear();
		curveNameBuf.clear();
		algorithmIdBuf.clear();
		partyUInfoBuf.clear();
		partyVInfoBuf.clear();
		suppPubInfoBuf.clear();
		suppPrivInfoBuf.clear();
		keySizeBits = 0;
		plainEcdsaSignature = true;

		engine = createEngine();
		resetState();
	}

	public byte[] getSignature() {
		return signatureBuf.getBytes();
	}

	public void setSignature(byte[] value) {
		signatureBuf.setBytes(value);
	}

	public byte[] getOutput() {
		return outputBuf.getBytes();
	}

	public void setHashId(int value) {
		hashId = value;
	}

	public void setInputData(byte[] value) {
		inputBuf.clear();
		inputDataBuf.setBytes(value);
	}

	/**
	 * Writes the last encryptData or decryptData result into the caller's buffer as hex text.
	 */
	public void copyEncryptedOutput(TextBuffer3 value) {
		value.clear();
		CoreUtil.hexEncodeTo(encryptedOutBuf.getBytes(), encryptedOutBuf.length(), value);
	}

	public void setCurveIndex(int value) {
		engine.setCurveType(value);
	}

	public int getCurveIndex() {
		return engine.getCurveType();
	}

	public void setPrehashed(boolean value) {
		prehashed = value;
	}

	public void setOperation(int value) {
		operation = value;
	}

	/**
	 * The value is hex-decoded only when its first two characters are hex digits; otherwise the
	 * text itself becomes the key bytes.
	 */
	public void setHmacKey(String value) {
		setBufferFromHex(value, hmacKeyBuf);
	}

	public String getHmacKey() {
		TextBuffer3 target = new TextBuffer3();
		CoreUtil.hexEncodeTo(hmacKeyBuf.getBytes(), hmacKeyBuf.length(), target);
		return target.getString();
	}

	/**
	 * When the value starts with two hex digits, clears the engine, reapplies the curve settings
	 * and imports the decoded bytes as a key. Either way it then reads the engine's current key
	 * parameters into signerKey and recipientKey.
	 */
	public void setSignatureHex(String value) {
		TextBuffer3 buffer = new TextBuffer3();
		buffer.setString(value);

		if (buffer.length() >= 2 && CoreUtil.isHexDigit(buffer.charAt(0)) && CoreUtil.isHexDigit(buffer.charAt(1))) {
			buffer.clear();
			CoreUtil.hexDecodeTo(value, buffer);
			engine.clearKeys();
			applyCurveSettings();
			engine.importCngKey(buffer.getBytes());
		}

		try {
			CryptoParams params = engine.getPublicKeyParams(true);
			// senderKey receives the parameters only when they carry a non-empty salt.
			if (params.salt != null && params.salt.length > 0)
				senderKey.copyFrom(params);
			signerKey.copyFrom(params);
			recipientKey.copyFrom(params);
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}
	}

	/**
	 * Exports the engine's key as bytes, caches the hex form in cngKeyNameBuf and returns it.
	 */
	public String getCngKeyName(boolean mustBePrivate, boolean forDistribution) {
		TextBuffer3 target = new TextBuffer3();
		cngKeyNameBuf.clear();
		target.setBytes(engine.exportCngKey(mustBePrivate, forDistribution));
		CoreUtil.hexEncodeTo(target.getBytes(), target.length(), cngKeyNameBuf);
		return cngKeyNameBuf.getString();
	}

	public void setTlsSeed(String value) {
		setBufferFromHex(value, tlsSeed);
	}

	/**
	 * Maps curve index 0, 1 and 2 to 256, 384 and 521 bits; any other index gives 0.
	 */
	public int getKeySize() {
		if (getCurveIndex() == 0)
			return 256;
		if (getCurveIndex() == 1)
			return 384;
		if (getCurveIndex() == 2)
			return 521;
		return 0;
	}

	/**
	 * Both 520 and 521 select curve index 2, and any other size throws error 108. Clearing
	 * curveNameBuf afterwards keeps applyCurveSettings from overriding this size with a curve name
	 * set earlier.
	 */
	public void setKeySize(int value) {
		if (value == 256)
			setCurveIndex(0);
		else if (value == 384)
			setCurveIndex(1);
		else if (value == 521 || value == 520)
			setCurveIndex(2);
		else
			throw new PgpException(108, "Invalid key Size.");
		curveNameBuf.clear();
	}

	public void setAlgorithmId(byte[] value) {
		algorithmIdBuf.setBytes(value);
	}

	public void setAlgorithmIdHex(String value) {
		setBufferFromHex(value, algorithmIdBuf);
	}

	public void setPartyUInfo(byte[] value) {
		partyUInfoBuf.setBytes(value);
	}

	public void setPartyUInfoHex(String value) {
		setBufferFromHex(value, partyUInfoBuf);
	}

	public void setPartyVInfo(byte[] value) {
		partyVInfoBuf.setBytes(value);
	}

	public void setPartyVInfoHex(String value) {
		setBufferFromHex(value, partyVInfoBuf);
	}

	public void setSuppPubInfo(byte[] value) {
		suppPubInfoBuf.setBytes(value);
	}

	public void setSuppPubInfoHex(String value) {
		setBufferFromHex(value, suppPubInfoBuf);
	}

	public void setSuppPrivInfo(byte[] value) {
		suppPrivInfoBuf.setBytes(value);
	}

	public void setSuppPrivInfoHex(String value) {
		setBufferFromHex(value, suppPrivInfoBuf);
	}

	public void setKdfOptionalInfoHex(String value) {
		setBufferFromHex(value, kdfOptionalInfoBuf);
	}

	public void setHmacOptionalInfoHex(String value) {
		setBufferFromHex(value, hmacOptionalInfoBuf);
	}

	public void setIvHex(String value) {
		setBufferFromHex(value, ivBuf);
	}

	public void setEciesHmacAlg(int value) {
		eciesHmacAlg = value;
	}

	public int getEciesHmacAlg() {
		return eciesHmacAlg;
	}

	public void setEciesHashAlg(int value) {
		eciesHashAlg = value;
	}

	public int getEciesHashAlg() {
		return eciesHashAlg;
	}

	public void setEciesSymAlg(int value) {
		eciesSymAlg = value;
	}

	public int getEciesSymAlg() {
		return eciesSymAlg;
	}

	public void setEciesKdfType(int value) {
		eciesKdfType = value;
	}

	public int getEciesKdfType() {
		return eciesKdfType;
	}

	public EccKeyParams2 getSenderKey() {
		return senderKey;
	}

	public void setSenderKey(EccKeyParams2 key) {
		senderKey = key;
	}

	public void setSignerKey(EccKeyParams2 key) {
		signerKey = key;
	}

	public void setRecipientKey(EccKeyParams2 key) {
		recipientKey = key;
	}

	/**
	 * Passing true always throws error 702, so the engine only ever receives false here.
	 */
	public void setInternalSecurityApi(boolean value) {
		if (value) {
			throw new PgpException(702, "The 'UsePlatformSecurityAPI' functionality "
					+ "is unavailable in current platform.");
		}

		engine.setUseCng(value);
	}

	/**
	 * A valueless entry is a query and returns the current value as text, while an entry with a
	 * value updates state and returns "". Valueless Encrypt and Decrypt entries run those
	 * operations, and getHexOutputMessage returns the hex result. Keys not matched here go to the
	 * superclass.
	 */
	@Override
	protected String getConfigProperty(ConfigEntry4 entry) throws PgpException {
		if (entry.matchesKey("CloseInputStreamAfterProcessing")) {
			if (entry.isValueless())
				return "" + closeAfterProcessing;
			closeAfterProcessing = entry.asBoolean();
		} else if (entry.matchesKey("Curve")) {
			if (entry.isValueless())
				return "" + getCurveName();
			curveNameBuf.setString(entry.getValueText());
			setCurveByName(curveNameBuf.getString());
		} else if (entry.matchesKey("KeySize")) {
			if (entry.isValueless())
				return "" + getKeySize();
			keySizeBits = entry.asInt();
			setKeySize(keySizeBits);
		} else if (entry.matchesKey("PrependSecret")) {
			if (entry.isValueless())
				return "" + prependSecret.getString();
			prependSecret.setString(entry.getValueText());
		} else if (entry.matchesKey("AppendSecret")) {
			if (entry.isValueless())
				return "" + appendSecret.getString();
			appendSecret.setString(entry.getValueText());
		} else if (entry.matchesKey("TLSLabel")) {
			if (entry.isValueless())
				return "" + tlsLabel.getString();
			tlsLabel.setString(entry.getValueText());
		} else if (entry.matchesKey("HMACKey")) {
			if (entry.isValueless())
				return "" + getHmacKey();
			setHmacKey(entry.getValue());
		} else if (entry.matchesKey("TLSSeed") && !entry.isValueless())
			setTlsSeed(entry.getValue());
		else if (entry.matchesKey("HMACKey") && !entry.isValueless())
			setHmacKey(entry.getValue());
		else if (entry.matchesKey("CNGECDSAKey")) {
			if (entry.isValueless())
				return "" + getCngKeyName(false, false);
			setSignatureHex(entry.getValue());
		} else if (entry.matchesKey("CNGECDHKey")) {
			if (entry.isValueless())
				return "" + getCngKeyName(false, true);
			setSignatureHex(entry.getValue());
		} else if (entry.matchesKey("UseFIPSCompliantAPI")) {
			if (entry.isValueless())
				return super.getConfigProperty(entry);
			// The superclass handles the flag and the engine is rebuilt only when the requested
			// value differs from the current one.
			if (useFipsCompliantApi != entry.asBoolean()) {
				super.getConfigProperty(entry);
				engine = createEngine();
			}
		} else if (entry.matchesKey("AlgorithmID") && !entry.isValueless())
			setAlgorithmIdHex(entry.getValue());
		else if (entry.matchesKey("PartyUInfo") && !entry.isValueless())
			setPartyUInfoHex(entry.getValue());
		else if (entry.matchesKey("PartyVInfo") && !entry.isValueless())
			setPartyVInfoHex(entry.getValue());
		else if (entry.matchesKey("SuppPubInfo") && !entry.isValueless())
			setSuppPubInfoHex(entry.getValue());
		else if (entry.matchesKey("SuppPrivInfo") && !entry.isValueless())
			setSuppPrivInfoHex(entry.getValue());
		else if (entry.matchesKey("UseInternalSecurityAPI")) {
			if (entry.isValueless())
				return "" + forceAlgorithm;
			// The setting is inverted, so UseInternalSecurityAPI=false reaches
			// setInternalSecurityApi(true) and throws error 702.
			setInternalSecurityApi(!entry.asBoolean());
			super.getConfigProperty(entry);
		} else if (entry.matchesKey("usePlainECDSASignature"))
			if (entry.isValueless())
				return "" + plainEcdsaSignature;
			else
				plainEcdsaSignature = entry.asBoolean();
		else if (entry.isValueless() && entry.matchesKey("Encrypt"))
			encryptData();
		else if (entry.isValueless() && entry.matchesKey("Decrypt"))
			decryptData();
		else if (entry.isValueless() && entry.matchesKey("getHexOutputMessage")) {
			TextBuffer3 target = new TextBuffer3();
			copyEncryptedOutput(target);
			return target.getString();
		} else if (!entry.isValueless() && entry.matchesKey("KDFOptionalInfo"))
			setKdfOptionalInfoHex(entry.getValue());
		else if (!entry.isValueless() && entry.matchesKey("HMACOptionalInfo"))
			setHmacOptionalInfoHex(entry.getValue());
		else if (!entry.isValueless() && entry.matchesKey("IV"))
			setIvHex(entry.getValue());
		else if (!entry.isValueless() && entry.matchesKey("BCCompatible"))
			engine.setUseMac(entry.asBoolean());
		else if (entry.matchesKey("ECIESHMACAlg"))
			if (entry.isValueless())
				return "" + getEciesHmacAlg();
			else
				setEciesHmacAlg(entry.asInt());
		else if (entry.matchesKey("ECIESHashAlg"))
			if (entry.isValueless())
				return "" + getEciesHashAlg();
			else
				setEciesHashAlg(entry.asInt());
		else if (entry.matchesKey("ECIESSymAlg"))
			if (entry.isValueless())
				return "" + getEciesSymAlg();
			else
				setEciesSymAlg(entry.asInt());
		else if (entry.matchesKey("ECIESKDFType"))
			if (entry.isValueless())
				return "" + getEciesKdfType();
			else
				setEciesKdfType(entry.asInt());
		else
			return super.getConfigProperty(entry);

		return "";
	}

	/**
	 * Clears the engine's keys and reapplies the stored curve name or size before reading the
	 * engine's parameters into senderKey, so the result uses the configured curve.
	 */
	public void generateSignature() {
		engine.clearKeys();
		applyCurveSettings();

		try {
			CryptoParams params = engine.getPublicKeyParams(true);
			senderKey.copyFrom(params);
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}
	}

	public void signData() {
		prepareInput();
		signInternal();
	}

	public boolean verifySignature() {
		prepareInput();
		return verifyInternal();
	}

	public void encryptData() {
		encryptInternal();
	}

	public void decryptData() {
		decryptInternal();
	}

	/**
	 * Loads the sender key into the engine. The recipient's Y coordinate, secret and curve type
	 * travel in the iv, tag and iterations fields of params.
	 */
	public void deriveKeyData() throws PgpException {
		checkFipsAllowed(false);
		CryptoParams params = new CryptoParams();
		prepareSenderKey();

		if (recipientKey.isEmpty()) {
			throw new PgpException(102, "No recipientKey specified.");
		}

		params.iv = recipientKey.getCoordY();
		params.tag = recipientKey.getSecret();
		params.iterations = recipientKey.getCurveType();
		byte[] value;
		// Any operation other than 12 or 13 uses PrependSecret and AppendSecret in place of the
		// TLS label and seed, together with the HMAC key.
		try {
			// operation 13 derives from the AlgorithmID/PartyInfo/SuppInfo values, 12 from the TLS label and seed
			if (operation == 13)
				value = engine.deriveSecret(params, algorithmIdBuf.getBytes(), partyUInfoBuf.getBytes(),
						partyVInfoBuf.getBytes(), suppPubInfoBuf.getBytes(), suppPrivInfoBuf.getBytes());
			else
				value = engine.deriveSecret(params, operation,
						operation == 12 ? tlsLabel.getBytes() : prependSecret.getBytes(),
						operation == 12 ? tlsSeed.getBytes() : appendSecret.getBytes(), hmacKeyBuf.getBytes());
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}

		outputBuf.setBytes(value);
	}

	/**
	 * Any failure during conversion is reported as error 121, whatever its cause.
	 */
	public static CryptoParams getKeyFromCertificate(CertificateRecord cert) {
		try {
			return (CryptoParams) CertUtil.toEcKeyHolder(cert);
		}

		catch (Exception ex) {
			throw new PgpException(121, "The specified certificate is not suitable for this operation.");
		}
	}

	/**
	 * Restores the defaults: operation 1, and hashId 2, which hashNameFor maps to SHA256. A
	 * caller-supplied stream is closed only if ownsStream is set.
	 */
	protected void resetState() throws PgpException {
		engine.clearKeys();
		senderKey.clear();
		signerKey.clear();
		recipientKey.clear();
		inputBuf.clear();
		signatureBuf.clear();
		outputBuf.clear();
		inputDataBuf.clear();
		inputFileBuf.clear();
		closeInputStream();
		inputStream = null;
		operation = 1;
		hashId = 2;
		totalLength = 0L;
		processedLength = 0L;
		prehashed = false;
		eciesSymAlg = 0;
		eciesHmacAlg = 0;
		eciesHashAlg = 0;
		eciesKdfType = 0;
	}

	/**
	 * A certificate is used only when senderKey is empty; its curve type arrives in
	 * params.iterations. Otherwise senderKey's own values and curve type are loaded. keySizeBits
	 * then tracks the curve the engine ended up with.
	 */
	private void prepareSenderKey() {
		boolean hasSenderCert = senderCert != null;
		if (!hasSenderCert && senderKey.isComplete()) {
			throw new PgpException(102, "No Key specified.");
		}

		CryptoParams params = new CryptoParams();
		if (hasSenderCert && senderKey.isEmpty()) {
			params = getKeyFromCertificate(senderCert);
			setCurveIndex(params.iterations);
		} else {
			senderKey.copyTo(params);
			setCurveIndex(senderKey.getCurveType());
		}

		try {
			engine.setPublicKeyParams(params);
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}

		keySizeBits = getKeySize();
	}

	/**
	 * Encryption uses recipientKey; otherwise the signer certificate is used when signerKey is
	 * empty, else signerKey itself. In both cases the engine curve is set from the key before it
	 * is loaded.
	 */
	private void prepareKeys(boolean forEncryption) {
		boolean hasSignerCert;
		hasSignerCert = signerCert != null;
		if (forEncryption && recipientKey.isEmpty()) {
			throw new PgpException(102, "No RecipientKey specified.");
		}

		if (!forEncryption && !hasSignerCert && signerKey.isEmpty()) {
			throw new PgpException(102, "No SignerKey specified.");
		}

		CryptoParams params = new CryptoParams();
		if (forEncryption) {
			recipientKey.copyTo(params);
			setCurveIndex(recipientKey.getCurveType());
		} else if (hasSignerCert && signerKey.isEmpty()) {
			params = getKeyFromCertificate(signerCert);
			setCurveIndex(params.iterations);
		} else {
			signerKey.copyTo(params);
			setCurveIndex(signerKey.getCurveType());
		}

		try {
			engine.setPublicKeyParams(params);
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}

		keySizeBits = getKeySize();
	}

	/**
	 * When any input source is set, the digest of that source replaces inputBuf. When prehashed is
	 * set, the digest is stored as hex so that signInternal and verifyInternal can hex-decode it
	 * back. Without a source, inputBuf must already hold a value, or error 113 is thrown.
	 */
	private void prepareInput() {
		if (inputFileBuf.length() > 0 || inputDataBuf.length() > 0 || inputStream != null) {
			processStream(inputBuf);
			if (prehashed) {
				TextBuffer3 buffer = new TextBuffer3();
				CoreUtil.hexEncodeTo(inputBuf.getBytes(), inputBuf.length(), buffer);
				inputBuf.setBytes(buffer.getBytes(), buffer.length());
			}
		} else if (inputBuf.length() <= 0) {
			throw new PgpException(113, "Input data or HashValue must be specified.");
		}
	}

	/**
	 * Chooses the caller's stream first, then the named file, then the byte array. A 1000-byte
	 * array gives totalLength 1000 through available().
	 */
	private void openInputStream() {
		totalLength = 0L;
		processedLength = 0L;
		ownsStream = false;
		boolean hasFile = false;
		if (inputStream == null) {
			ownsStream = true;
			if (inputFileBuf.length() > 0) {
				hasFile = true;
				try {
					inputStream = new FileInputStream(inputFileBuf.getString());
				}
				catch (FileNotFoundException ex) {
					throw new PgpException(305, "An I/O exception has occurred: " + PgpException.messageOf(ex));
				}
			} else {
				inputStream = new ByteArrayInputStream(inputDataBuf.getBytes());
			}
		} else {
			ownsStream = closeAfterProcessing;
		}

		try {
			if (hasFile) {
				totalLength = CoreUtil.fileLength(inputFileBuf.getString());
			} else {
				totalLength = inputStream.available();
			}
		}
		catch (IOException ex) {
			// A size that cannot be read disables percentages but does not stop processing.
			totalLength = -1L;
		}
	}

	/**
	 * An IOException from close is reported as error 304.
	 */
	private void closeInputStream() {
		try {
			if (ownsStream && inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		}

		catch (IOException ex) {
			throw new PgpException(304, "Error writing data.");
		}
	}

	/**
	 * Digests the input with the algorithm chosen by hashId and writes the final digest into
	 * result; the stream is closed in the finally block even when reading fails.
	 */
	private void processStream(TextBuffer3 result) {
		String algorithmName = hashNameFor(hashId);
		// Reads in 0x40000-byte (262144-byte) chunks.
		byte[] buffer = new byte[0x40000];
		int read = 0;
		openInputStream();
		try {
			Digest digest = CryptoUtils3.getDigest(algorithmName);
			do {
				read = inputStream.read(buffer);
				if (read > 0) {
					CoreUtil.updateDigest(digest, buffer, read, false, result);
				}
				// The final -1 from read also reaches updateProgress, which ignores values of zero
				// or less.
				updateProgress(read);
			}
			while (read > 0);

			// A final zero-length call with the last flag true completes the digest into result.
			CoreUtil.updateDigest(digest, EMPTY_BYTES, 0, true, result);
		}
		catch (IOException ex) {
			throw new PgpException(104, "An I/O exception has occurred: " + PgpException.messageOf(ex));
		}
		catch (CryptoException2 ex) {
			throw new PgpException(106, PgpException.messageOf(ex));
		}
		finally {
			closeInputStream();
		}
	}

	private void signInternal() {
		TextBuffer3 temp3 = new TextBuffer3();
		signatureBuf.clear();
		prepareSenderKey();
		// plainEcdsaSignature, true by default, chooses the signature format the engine produces.
		engine.setBigEndian(plainEcdsaSignature);

		// In prehashed mode inputBuf holds hex text, so it is decoded here and the signature is
		// stored as hex; otherwise raw bytes go in and come out.
		if (prehashed) {
			CoreUtil.hexDecodeTo(inputBuf.getString(), temp3);
		} else {
			temp3.setBytes(inputBuf.getBytes(), inputBuf.length());
		}

		try {
			if (prehashed) {
				TextBuffer3 reserved = new TextBuffer3();
				reserved.setBytes(engine.signPrehashed(temp3.getBytes()));
				CoreUtil.hexEncodeTo(reserved.getBytes(), reserved.length(), signatureBuf);
			} else {
				signatureBuf.setBytes(engine.signPrehashed(temp3.getBytes()));
			}
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}
	}

	private boolean verifyInternal() {
		TextBuffer3 temp3 = new TextBuffer3();
		TextBuffer3 sigBuffer = new TextBuffer3();
		prepareKeys(false);
		// Checked after prepareKeys, so a missing key (102) is reported before a missing signature
		// (124).
		if (signatureBuf.length() <= 0) {
			throw new PgpException(124, "HashSignature must be specified.");
		}
		if (prehashed) {
			CoreUtil.hexDecodeTo(inputBuf.getString(), temp3);
			CoreUtil.hexDecodeTo(signatureBuf.getString(), sigBuffer);
		} else {
			temp3.setBytes(inputBuf.getBytes(), inputBuf.length());
			sigBuffer.setBytes(signatureBuf.getBytes(), signatureBuf.length());
		}

		try {
			return engine.verifyPrehashed(temp3.getBytes(), sigBuffer.getBytes());
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}
	}

	/**
	 * Encrypts only the byte-array input; file and stream inputs are not read. Every engine
	 * setting is pushed again on each call, so changes made between calls take effect.
	 */
	private void encryptInternal() {
		checkFipsAllowed(false);
		if (recipientKey.isEmpty()) {
			throw new PgpException(102, "No recipientKey specified.");
		}
		CryptoParams params = new CryptoParams();
		recipientKey.copyTo(params);
		byte[] value;
		try {
			engine.setPublicKeyParams(params);
			// The ECIES values default to 0 after resetState.
			engine.setHmacAlgorithm(eciesHmacAlg);
			engine.setEncryptionAlgorithm(eciesSymAlg);
			engine.setHashAlgorithm(eciesHashAlg);
			engine.setKdfType(eciesKdfType);
			engine.setKdfInfo(kdfOptionalInfoBuf.getBytes());
			engine.setMacData(hmacOptionalInfoBuf.getBytes());
			engine.setIvData(ivBuf.getBytes());
			value = engine.encryptData(inputDataBuf.getBytes());
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}

		// Read the result back through copyEncryptedOutput or getHexOutputMessage.
		encryptedOutBuf.setBytes(value);
	}

	private void decryptInternal() {
		checkFipsAllowed(false);
		// Decryption uses the sender key, not the recipient key, and the result overwrites the
		// same buffer that encryption fills.
		prepareSenderKey();
		byte []value;
		try {
			engine.setHmacAlgorithm(eciesHmacAlg);
			engine.setEncryptionAlgorithm(eciesSymAlg);
			engine.setHashAlgorithm(eciesHashAlg);
			engine.setKdfType(eciesKdfType);
			engine.setKdfInfo(kdfOptionalInfoBuf.getBytes());
			engine.setMacData(hmacOptionalInfoBuf.getBytes());
			engine.setIvData(ivBuf.getBytes());
			value = engine.decryptData(inputDataBuf.getBytes());
		}
		catch (CryptoException2 ex) {
			throw new PgpException(ex);
		}
		encryptedOutBuf.setBytes(value);
	}

	/**
	 * Indices 0 to 9 name a digest; any other index yields "", which is passed on to
	 * CryptoUtils3.getDigest unchanged.
	 */
	private String hashNameFor(int index) {
		switch (index) {
		case 0:
			return "SHA1";
		case 1:
			return "SHA224";
		case 2:
			return "SHA256";
		case 3:
			return "SHA384";
		case 4:
			return "SHA512";
		case 5:
			return "MD2";
		case 6:
			return "MD4";
		case 7:
			return "MD5";
		case 8:
			return "MD5SHA1";
		case 9:
			return "RIPEMD160";
		default:
			return "";
		}
	}

	/**
	 * The name is applied first and sets keySizeBits to the matching size, so the size step then
	 * selects the same curve. With no name, the size alone decides.
	 */
	private void applyCurveSettings() {
		if (curveNameBuf.length() > 0) {
			setCurveByName(curveNameBuf.getString());
		}
		if (keySizeBits > 0) {
			setKeySize(keySizeBits);
		}
	}

	/**
	 * A null or empty name leaves the curve unchanged. Only the three names below are accepted;
	 * any other throws error 120.
	 */
	private void setCurveByName(String value) {
		if (value == null || measureLength(value) <= 0) {
			return;
		}

		TextBuffer3 temp3 = new TextBuffer3();
		temp3.setString(value);
		if (temp3.equalsText("secp256r1")) {
			setCurveIndex(0);
			keySizeBits = 256;
		} else if (temp3.equalsText("secp384r1")) {
			setCurveIndex(1);
			keySizeBits = 384;
		} else if (temp3.equalsText("secp521r1")) {
			setCurveIndex(2);
			keySizeBits = 521;
		} else {
			throw new PgpException(120, "Invalid curve.");
		}
	}

	private String getCurveName() {
		int curve = getCurveIndex();
		if (curve == 0) {
			return "secp256r1";
		}
		if (curve == 1) {
			return "secp384r1";
		}
		if (curve == 2) {
			return "secp521r1";
		}
		return "";
	}

	/**
	 * Only the first two characters are tested: "0a1b" becomes the two bytes 0x0a and 0x1b, while
	 * "zz01" stays as its text bytes.
	 */
	private void setBufferFromHex(String value, TextBuffer3 buffer) {
		buffer.setString(value);
		if (buffer.length() >= 2 && CoreUtil.isHexDigit(buffer.charAt(0)) && CoreUtil.isHexDigit(buffer.charAt(1))) {
			buffer.clear();
			CoreUtil.hexDecodeTo(value, buffer);
		}
	}

	/**
	 * Every caller passes false, so the operations that call this throw error 101 whenever FIPS
	 * mode is on.
	 */
	private void checkFipsAllowed(boolean allowInFips) {
		if (!allowInFips && useFipsCompliantApi) {
			throw new PgpException(101, "This operation is not supported in FIPS compliance mode.");
		}
	}

	private static EcEngine createEngine() {
		return (EcEngine) CoreUtil.newInstance("ecdsa");
	}

	/**
	 * With totalLength 262144 and 131072 bytes processed, percent is 13107200 / 262144 = 50. The
	 * percentage is capped at 100 when a stream yields more than available() reported, and it is
	 * -1 when totalLength is 0 or less.
	 */
	public void updateProgress(long delta) {
		if (delta <= 0) {
			return;
		}

		processedLength += delta;
		int percent = -1;
		if (totalLength > 0) {
			percent = (int) (processedLength * 100L / totalLength);
			if (percent > 100) {
				percent = 100;
			}
		}
		notifyProgress(processedLength, percent);

	}

	/**
	 * Messages are dropped when no StatusListener3 was given to the constructor.
	 */
	@Override
	public void logEvent(int level, String value) {
		if (progressListener != null) {
			progressListener.report(level, value);
		}

	}

	public void notifyProgress(long processedBytes, int percent) {
		if (progressListener != null)
			progressListener.progress(processedBytes, percent);

	}

}
