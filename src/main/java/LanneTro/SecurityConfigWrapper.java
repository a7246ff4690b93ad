package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class SecurityConfigWrapper.
 */
public class SecurityConfigWrapper implements SecurityOptions {

	/** The Constant ALG_HS256. */
	public static final int ALG_HS256 = 0;

	/** The Constant ALG_HS384. */
	public static final int ALG_HS384 = 1;

	/** The Constant ALG_HS512. */
	public static final int ALG_HS512 = 2;

	/** The Constant ALG_RS256. */
	public static final int ALG_RS256 = 3;

	/** The Constant ALG_RS384. */
	public static final int ALG_RS384 = 4;

	/** The Constant ALG_RS512. */
	public static final int ALG_RS512 = 5;

	/** The Constant ALG_ES256. */
	public static final int ALG_ES256 = 6;

	/** The Constant ALG_ES384. */
	public static final int ALG_ES384 = 7;

	/** The Constant ALG_ES512. */
	public static final int ALG_ES512 = 8;

	/** The Constant ALG_PS256. */
	public static final int ALG_PS256 = 9;

	/** The Constant ALG_PS384. */
	public static final int ALG_PS384 = 10;

	/** The Constant ALG_PS512. */
	public static final int ALG_PS512 = 11;

	/** The Constant ALG_NONE. */
	public static final int ALG_NONE = 12;

	/** The delegate. */
	private JwsTask delegate = null;

	/** The listener. */
	private ErrorSink3 listener = null;

	/**
	 * Instantiates a new securityJwt config wrapper.
	 */
	public SecurityConfigWrapper() {
		// Creates the wrapper without a listener, so the log methods do nothing until setListener
		// is called.
		this(null);
	}

	/**
	 * Instantiates a new securityJwt config wrapper.
	 *
	 * @param listener the listener
	 */
	public SecurityConfigWrapper(ErrorSink3 listener) {
		this.listener = listener;

		// Gives the delegate its defaults: algorithm 0 (HS256), empty strings and empty byte
		// arrays.
		try {
			delegate = new JwsTask(this, this);
			// The flag is held true only while the defaults are written. It is cleared after the
			// try block, so it is reset even when a setter throws.
			delegate.initializing = true;

			delegate.setStrict(false);

			delegate.setAlgorithmId(0);

			delegate.setInputFile("");

			delegate.setContent(new byte[0]);

			delegate.setKey(new byte[0]);

			delegate.setAlgorithmName("");

			delegate.setOutputFile("");

			delegate.setOverwrite(false);
		} catch (EncodingException ex) {
		}
		delegate.initializing = false;
	}

	/**
	 * Sets the listener.
	 *
	 * @param listener the new listener
	 */
	public void setListener(ErrorSink3 listener) {
		this.listener = listener;
	}

	/**
	 * Gets the algorithm id.
	 *
	 * @return the algorithm id
	 */
	public int getAlgorithmId() {
		return delegate.getAlgorithmId();
	}

	/**
	 * Gets the algorithm.
	 *
	 * @return the algorithm
	 */
	public String getAlgorithm() {
		try {
			int val = getAlgorithmId();
			// The ids run from 0 to 12 and match the ALG_ constants. Any other value is reported
			// as an invalid enum.
			switch (val) {
			case ALG_HS256:
				return "HS256";
			case ALG_HS384:
				return "HS384";
			case ALG_HS512:
				return "HS512";
			case ALG_RS256:
				return "RS256";
			case ALG_RS384:
				return "RS384";
			case ALG_RS512:
				return "RS512";
			case ALG_ES256:
				return "ES256";
			case ALG_ES384:
				return "ES384";
			case ALG_ES512:
				return "ES512";
			case ALG_PS256:
				return "PS256";
			case ALG_PS384:
				return "PS384";
			case ALG_PS512:
				return "PS512";
			case ALG_NONE:
				return "NONE";
			}
			throw new EncodingException("The Enum value \'" + val
					+ "\' is invalid.");
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the algorithm id.
	 *
	 * @param algorithmId the new algorithm id
	 */
	public void setAlgorithmId(int algorithmId) {
		try {
			delegate.setAlgorithmId(algorithmId);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the algorithm.
	 *
	 * @param algorithm the new algorithm
	 */
	public void setAlgorithm(String algorithm) {
		try {
			// Names are matched without regard to case, so "hs256" selects ALG_HS256. A null name
			// or an unknown name throws.
			if (algorithm == null) {
				throw new EncodingException(
						"The Enum string value can\'t be null.");
			} else if (algorithm.equalsIgnoreCase("HS256")) {
				setAlgorithmId(ALG_HS256);
			} else if (algorithm.equalsIgnoreCase("HS384")) {
				setAlgorithmId(ALG_HS384);
			} else if (algorithm.equalsIgnoreCase("HS512")) {
				setAlgorithmId(ALG_HS512);
			} else if (algorithm.equalsIgnoreCase("RS256")) {
				setAlgorithmId(ALG_RS256);
			} else if (algorithm.equalsIgnoreCase("RS384")) {
				setAlgorithmId(ALG_RS384);
			} else if (algorithm.equalsIgnoreCase("RS512")) {
				setAlgorithmId(ALG_RS512);
			} else if (algorithm.equalsIgnoreCase("ES256")) {
				setAlgorithmId(ALG_ES256);
			} else if (algorithm.equalsIgnoreCase("ES384")) {
				setAlgorithmId(ALG_ES384);
			} else if (algorithm.equalsIgnoreCase("ES512")) {
				setAlgorithmId(ALG_ES512);
			} else if (algorithm.equalsIgnoreCase("PS256")) {
				setAlgorithmId(ALG_PS256);
			} else if (algorithm.equalsIgnoreCase("PS384")) {
				setAlgorithmId(ALG_PS384);
			} else if (algorithm.equalsIgnoreCase("PS512")) {
				setAlgorithmId(ALG_PS512);
			} else if (algorithm.equalsIgnoreCase("NONE")) {
				setAlgorithmId(ALG_NONE);
			} else {
				throw new EncodingException("The Enum string value \'"
						+ algorithm + "\' is invalid.");
			}
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Clear key.
	 */
	public void clearKey() {
		try {
			// Passing null removes the key. resetKey, by contrast, installs an empty CertificateRecord.
			delegate.setCertificate((CertificateRecord) null);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Reset key.
	 */
	public void resetKey() {
		try {
			delegate.setCertificate(new CertificateRecord());
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key flag.
	 *
	 * @param value the new key flag
	 */
	public void setKeyFlag(boolean value) {
		try {
			delegate.setCertificate(new CertificateRecord(value));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the password.
	 *
	 * @param value the new password
	 */
	public void setPassword(String value) {
		try {
			delegate.setCertificate(new CertificateRecord(value));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the password flagged.
	 *
	 * @param value       the value
	 * @param publicFlag2 the public flag2
	 */
	public void setPasswordFlagged(String value, boolean publicFlag2) {
		try {
			delegate.setCertificate(new CertificateRecord(value, publicFlag2));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key bytes.
	 *
	 * @param value the new key bytes
	 */
	public void setKeyBytes(byte[] value) {
		try {
			// The array is cloned, so later changes by the caller do not reach the stored key. A
			// null array is passed through as null. The other byte[] setters follow the same rule.
			delegate.setCertificate(new CertificateRecord(
					value != null ? value.clone() : null));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key bytes flagged.
	 *
	 * @param value       the value
	 * @param publicFlag2 the public flag2
	 */
	public void setKeyBytesFlagged(byte[] value, boolean publicFlag2) {
		try {
			delegate.setCertificate(new CertificateRecord(
					value != null ? value.clone() : null, publicFlag2));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key source.
	 *
	 * @param keyType     the key type
	 * @param alias       the alias
	 * @param password    the password
	 * @param algorithmId the algorithm id
	 */
	public void setKeySource(int keyType, String alias, String password,
			String algorithmId) {
		try {
			delegate.setCertificate(new CertificateRecord(keyType, alias, password,
					algorithmId));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key source flagged.
	 *
	 * @param keyType     the key type
	 * @param alias       the alias
	 * @param password    the password
	 * @param algorithmId the algorithm id
	 * @param publicFlag2 the public flag2
	 */
	public void setKeySourceFlagged(int keyType, String alias, String password,
			String algorithmId, boolean publicFlag2) {
		try {
			delegate.setCertificate(new CertificateRecord(keyType, alias, password,
					algorithmId, publicFlag2));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key source bytes.
	 *
	 * @param keyType     the key type
	 * @param alias       the alias
	 * @param algorithmId the algorithm id
	 * @param password    the password
	 */
	public void setKeySourceBytes(int keyType, String alias,
			String algorithmId, byte[] password) {
		try {
			delegate.setCertificate(new CertificateRecord(keyType, alias,
					algorithmId, password != null ? password.clone()
							: null));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key source bytes flagged.
	 *
	 * @param keyType     the key type
	 * @param alias       the alias
	 * @param algorithmId the algorithm id
	 * @param password    the password
	 * @param publicFlag2 the public flag2
	 */
	public void setKeySourceBytesFlagged(int keyType, String alias,
			String algorithmId, byte[] password, boolean publicFlag2) {
		try {
			delegate.setCertificate(new CertificateRecord(keyType, alias,
					algorithmId, password != null ? password.clone()
							: null, publicFlag2));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key stream source.
	 *
	 * @param keyType     the key type
	 * @param source      the source
	 * @param algorithmId the algorithm id
	 * @param password    the password
	 */
	public void setKeyStreamSource(int keyType, byte[] source,
			String algorithmId, String password) {
		try {
			// Only the byte arrays are cloned; the strings are passed as they are.
			delegate.setCertificate(new CertificateRecord(keyType, (source != null ? (byte[]) source
					.clone() : null), algorithmId, password));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key stream source flagged.
	 *
	 * @param keyType     the key type
	 * @param source      the source
	 * @param algorithmId the algorithm id
	 * @param password    the password
	 * @param publicFlag2 the public flag2
	 */
	public void setKeyStreamSourceFlagged(int keyType, byte[] source,
			String algorithmId, String password, boolean publicFlag2) {
		try {
			delegate.setCertificate(new CertificateRecord(keyType, (source != null ? (byte[]) source
					.clone() : null), algorithmId, password, publicFlag2));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key stream source bytes.
	 *
	 * @param keyType     the key type
	 * @param source      the source
	 * @param algorithmId the algorithm id
	 * @param password    the password
	 */
	public void setKeyStreamSourceBytes(int keyType, byte[] source,
			String algorithmId, byte[] password) {
		try {
			delegate.setCertificate(new CertificateRecord(keyType, (source != null ? (byte[]) source
					.clone() : null), algorithmId, (password != null ? (byte[]) password
					.clone() : null)));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the key stream source bytes flagged.
	 *
	 * @param keyType     the key type
	 * @param source      the source
	 * @param algorithmId the algorithm id
	 * @param password    the password
	 * @param publicFlag2 the public flag2
	 */
	public void setKeyStreamSourceBytesFlagged(int keyType, byte[] source,
			String algorithmId, byte[] password, boolean publicFlag2) {
		try {
			delegate.setCertificate(new CertificateRecord(keyType, (source != null ? (byte[]) source
					.clone() : null), algorithmId, (password != null ? (byte[]) password
					.clone() : null), publicFlag2));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the key text.
	 *
	 * @return the key text
	 */
	public String getKeyText() {
		// Every getter below reads from the certificate the delegate currently holds, so each
		// result reflects the most recent set*Key* call.
		return delegate.getCertificate().getSubjectDn();
	}

	/**
	 * Gets the key bytes.
	 *
	 * @return the key bytes
	 */
	public byte[] getKeyBytes() {
		return delegate.getCertificate().getEncoded();
	}

	/**
	 * Sets the data bytes.
	 *
	 * @param value the new data bytes
	 */
	public void setDataBytes(byte[] value) {
		try {
			delegate.getCertificate().setCertData(
					value != null ? value.clone() : null);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the data range.
	 *
	 * @param buffer the buffer
	 * @param offset the offset
	 * @param count  the count
	 */
	public void setDataRange(byte[] buffer, int offset, int count) {
		try {
			// Only count bytes starting at offset are stored; the caller's buffer is not kept.
			delegate.getCertificate().setCertData(
					AbstractKey.copyRange(buffer, offset, count));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the data string.
	 *
	 * @param value the new data string
	 */
	public void setDataString(String value) {
		try {
			// Unlike setRawText, this uses the platform default charset rather than the delegate's
			// encoding. A null value throws NullPointerException, which is not wrapped.
			delegate.getCertificate().setCertData(value.getBytes());
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the data text.
	 *
	 * @return the data text
	 */
	public String getDataText() {
		return delegate.getCertificate().getSerialNumber();
	}

	/**
	 * Gets the certificate name.
	 *
	 * @return the certificate name
	 */
	public String getCertificateName() {
		return delegate.getCertificate().getExtendedKeyUsage();
	}

	/**
	 * Sets the alias.
	 *
	 * @param value the new alias
	 */
	public void setAlias(String value) {
		try {
			delegate.getCertificate().setExtendedKeyUsage(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the issuer.
	 *
	 * @return the issuer
	 */
	public String getIssuer() {
		return delegate.getCertificate().getMd5Fingerprint();
	}

	/**
	 * Gets the subject name.
	 *
	 * @return the subject name
	 */
	public String getSubjectName() {
		return delegate.getCertificate().getSignatureAlgorithm();
	}

	/**
	 * Gets the thumbprint.
	 *
	 * @return the thumbprint
	 */
	public String getThumbprint() {
		return delegate.getCertificate().getPassword();
	}

	/**
	 * Sets the subject name.
	 *
	 * @param value the new subject name
	 */
	public void setSubjectName(String value) {
		try {
			delegate.getCertificate().setPassword(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the request data.
	 *
	 * @return the request data
	 */
	public String getRequestData() {
		return delegate.getCertificate().getPrivateKeyEncoded();
	}

	/**
	 * Checks if is key present.
	 *
	 * @return true, if is key present
	 */
	public boolean isKeyPresent() {
		return delegate.getCertificate().hasPrivateKey();
	}

	/**
	 * Gets the owner.
	 *
	 * @return the owner
	 */
	public String getOwner() {
		return delegate.getCertificate().getKeyAlias();
	}

	/**
	 * Gets the contact.
	 *
	 * @return the contact
	 */
	public String getContact() {
		return delegate.getCertificate().getPublicKeyEncoded();
	}

	/**
	 * Gets the policy.
	 *
	 * @return the policy
	 */
	public String getPolicy() {
		return delegate.getCertificate().getKeyAlgorithm();
	}

	/**
	 * Sets the policy.
	 *
	 * @param value the new policy
	 */
	public void setPolicy(String value) {
		try {
			delegate.getCertificate().setKeyAlgorithm(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the key length.
	 *
	 * @return the key length
	 */
	public int getKeyLength() {
		return delegate.getCertificate().getKeySize();
	}

	/**
	 * Gets the key usage.
	 *
	 * @return the key usage
	 */
	public String getKeyUsage() {
		return delegate.getCertificate().getKeyFormat();
	}

	/**
	 * Gets the extensions.
	 *
	 * @return the extensions
	 */
	public String getExtensions() {
		return delegate.getCertificate().getKeyEncoding();
	}

	/**
	 * Gets the signature.
	 *
	 * @return the signature
	 */
	public byte[] getSignature() {
		return delegate.getCertificate().getStoreData();
	}

	/**
	 * Sets the signature.
	 *
	 * @param value the new signature
	 */
	public void setSignature(byte[] value) {
		try {
			delegate.getCertificate().setStoreData(
					value != null ? value.clone() : null);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the signature range.
	 *
	 * @param buffer the buffer
	 * @param offset the offset
	 * @param count  the count
	 */
	public void setSignatureRange(byte[] buffer, int offset, int count) {
		try {
			delegate.getCertificate().setStoreData(
					AbstractKey.copyRange(buffer, offset, count));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the signature string.
	 *
	 * @param value the new signature string
	 */
	public void setSignatureString(String value) {
		try {
			delegate.getCertificate().setStoreData(value.getBytes());
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the signature text.
	 *
	 * @return the signature text
	 */
	public String getSignatureText() {
		return delegate.getCertificate().getAlias();
	}

	/**
	 * Sets the signature encoding.
	 *
	 * @param value the new signature encoding
	 */
	public void setSignatureEncoding(String value) {
		try {
			delegate.getCertificate().setAlias(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the format code.
	 *
	 * @return the format code
	 */
	public int getFormatCode() {
		return delegate.getCertificate().getStoreType();
	}

	/**
	 * Gets the format name.
	 *
	 * @return the format name
	 */
	public String getFormatName() {
		try {
			int val = getFormatCode();
			// The codes run from 0 to 17 and match setFormatName exactly. Any other code throws.
			switch (val) {
			case 0:
				return "USER";
			case 1:
				return "MACHINE";
			case 2:
				return "PFXFILE";
			case 3:
				return "PFXBLOB";
			case 4:
				return "JKSFILE";
			case 5:
				return "JKSBLOB";
			case 6:
				return "PEMKEY_FILE";
			case 7:
				return "PEMKEY_BLOB";
			case 8:
				return "PUBLIC_KEY_FILE";
			case 9:
				return "PUBLIC_KEY_BLOB";
			case 10:
				return "SSHPUBLIC_KEY_BLOB";
			case 11:
				return "P7BFILE";
			case 12:
				return "P7BBLOB";
			case 13:
				return "SSHPUBLIC_KEY_FILE";
			case 14:
				return "PPKFILE";
			case 15:
				return "PPKBLOB";
			case 16:
				return "XMLFILE";
			case 17:
				return "XMLBLOB";
			}
			throw new EncodingException("The Enum value \'" + val
					+ "\' is invalid.");
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the format code.
	 *
	 * @param formatCode the new format code
	 */
	public void setFormatCode(int formatCode) {
		try {
			delegate.getCertificate().setStoreType(formatCode);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the format name.
	 *
	 * @param formatName the new format name
	 */
	public void setFormatName(String formatName) {
		try {
			// Names are matched without regard to case and mapped to the same codes that
			// getFormatName returns.
			if (formatName == null) {
				throw new EncodingException(
						"The Enum string value can\'t be null.");
			} else if (formatName.equalsIgnoreCase("USER")) {
				setFormatCode(0);
			} else if (formatName.equalsIgnoreCase("MACHINE")) {
				setFormatCode(1);
			} else if (formatName.equalsIgnoreCase("PFXFILE")) {
				setFormatCode(2);
			} else if (formatName.equalsIgnoreCase("PFXBLOB")) {
				setFormatCode(3);
			} else if (formatName.equalsIgnoreCase("JKSFILE")) {
				setFormatCode(4);
			} else if (formatName.equalsIgnoreCase("JKSBLOB")) {
				setFormatCode(5);
			} else if (formatName.equalsIgnoreCase("PEMKEY_FILE")) {
				setFormatCode(6);
			} else if (formatName.equalsIgnoreCase("PEMKEY_BLOB")) {
				setFormatCode(7);
			} else if (formatName.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
				setFormatCode(8);
			} else if (formatName.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
				setFormatCode(9);
			} else if (formatName.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
				setFormatCode(10);
			} else if (formatName.equalsIgnoreCase("P7BFILE")) {
				setFormatCode(11);
			} else if (formatName.equalsIgnoreCase("P7BBLOB")) {
				setFormatCode(12);
			} else if (formatName.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
				setFormatCode(13);
			} else if (formatName.equalsIgnoreCase("PPKFILE")) {
				setFormatCode(14);
			} else if (formatName.equalsIgnoreCase("PPKBLOB")) {
				setFormatCode(15);
			} else if (formatName.equalsIgnoreCase("XMLFILE")) {
				setFormatCode(16);
			} else if (formatName.equalsIgnoreCase("XMLBLOB")) {
				setFormatCode(17);
			} else {
				throw new EncodingException("The Enum string value \'"
						+ formatName + "\' is invalid.");
			}
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the hash name.
	 *
	 * @return the hash name
	 */
	public String getHashName() {
		return delegate.getCertificate().getCertAlias();
	}

	/**
	 * Sets the hash name.
	 *
	 * @param value the new hash name
	 */
	public void setHashName(String value) {
		try {
			delegate.getCertificate().setCertAlias(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the hash.
	 *
	 * @return the hash
	 */
	public String getHash() {
		return delegate.getCertificate().getSubjectAltNames();
	}

	/**
	 * Gets the encoded key.
	 *
	 * @return the encoded key
	 */
	public String getEncodedKey() {
		return delegate.getCertificate().getSha1Digest();
	}

	/**
	 * Gets the encoded public key.
	 *
	 * @return the encoded public key
	 */
	public String getEncodedPublicKey() {
		return delegate.getCertificate().getSha256Digest();
	}

	/**
	 * Gets the encoded private key.
	 *
	 * @return the encoded private key
	 */
	public String getEncodedPrivateKey() {
		return delegate.getCertificate().getSha512Digest();
	}

	/**
	 * Gets the encoded certificate.
	 *
	 * @return the encoded certificate
	 */
	public String getEncodedCertificate() {
		return delegate.getCertificate().getKeyUsageString();
	}

	/**
	 * Sets the encoded key.
	 *
	 * @param value the new encoded key
	 */
	public void setEncodedKey(String value) {
		try {
			delegate.getCertificate().setKeyUsageString(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the key index.
	 *
	 * @return the key index
	 */
	public int getKeyIndex() {
		return delegate.getCertificate().getKeyUsageBits();
	}

	/**
	 * Sets the key index.
	 *
	 * @param keyIndex the new key index
	 */
	public void setKeyIndex(int keyIndex) {
		try {
			delegate.getCertificate().setKeyUsageBits(keyIndex);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the key password.
	 *
	 * @return the key password
	 */
	public String getKeyPassword() {
		return delegate.getCertificate().getSubjectAltNameText();
	}

	/**
	 * Removes the attribute.
	 *
	 * @param index the index
	 */
	public void removeAttribute(int index) {
		// The index must be within 0 to getAttributeCount()-1. Otherwise Vector throws
		// ArrayIndexOutOfBoundsException, which is not wrapped.
		delegate.getHeaders().removeElementAt(index);
	}

	/**
	 * Clear attributes.
	 */
	public void clearAttributes() {
		delegate.getHeaders().clear();
	}

	/**
	 * Add empty attribute.
	 */
	public void addEmptyAttribute() {
		delegate.getHeaders().add(new KeyValuePair());
	}

	/**
	 * Adds the attribute.
	 *
	 * @param name  the name
	 * @param value the value
	 */
	public void addAttribute(String name, String value) {
		delegate.getHeaders().add(new KeyValuePair(name, value));
	}

	/**
	 * Adds the typed attribute.
	 *
	 * @param name  the name
	 * @param value the value
	 * @param flags the flags
	 */
	public void addTypedAttribute(String name, String value, int flags) {
		delegate.getHeaders().add(new KeyValuePair(name, value, flags));
	}

	/**
	 * Gets the attribute count.
	 *
	 * @return the attribute count
	 */
	public int getAttributeCount() {
		return delegate.getHeaders().size();
	}

	/**
	 * Gets the attribute flag.
	 *
	 * @param index the index
	 * @return the attribute flag
	 */
	public int getAttributeFlag(int index) {
		// The same index range applies to every indexed attribute accessor below.
		return ((KeyValuePair) delegate.getHeaders().elementAt(index)).getKind();
	}

	/**
	 * Sets the attribute flag.
	 *
	 * @param index     the index
	 * @param typeFlags the type flags
	 */
	public void setAttributeFlag(int index, int typeFlags) {
		try {
			((KeyValuePair) delegate.getHeaders().elementAt(index))
					.setKind(typeFlags);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the attribute name.
	 *
	 * @param index the index
	 * @return the attribute name
	 */
	public String getAttributeName(int index) {
		return ((KeyValuePair) delegate.getHeaders().elementAt(index)).getKey();
	}

	/**
	 * Sets the attribute name.
	 *
	 * @param index the index
	 * @param name  the name
	 */
	public void setAttributeName(int index, String name) {
		try {
			((KeyValuePair) delegate.getHeaders().elementAt(index)).setKey(name);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the attribute value.
	 *
	 * @param index the index
	 * @return the attribute value
	 */
	public String getAttributeValue(int index) {
		return ((KeyValuePair) delegate.getHeaders().elementAt(index)).getValue();
	}

	/**
	 * Sets the attribute value.
	 *
	 * @param index the index
	 * @param value the value
	 */
	public void setAttributeValue(int index, String value) {
		try {
			((KeyValuePair) delegate.getHeaders().elementAt(index))
					.setValue(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the raw password.
	 *
	 * @return the raw password
	 */
	public String getRawPassword() {
		return delegate.getInputFile();
	}

	/**
	 * Sets the raw password.
	 *
	 * @param value the new raw password
	 */
	public void setRawPassword(String value) {
		try {
			delegate.setInputFile(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the raw bytes.
	 *
	 * @return the raw bytes
	 */
	public byte[] getRawBytes() {
		return delegate.getContent();
	}

	/**
	 * Sets the raw bytes.
	 *
	 * @param value the new raw bytes
	 */
	public void setRawBytes(byte[] value) {
		try {
			delegate.setContent(value != null ? value.clone() : null);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the raw range.
	 *
	 * @param buffer the buffer
	 * @param offset the offset
	 * @param count  the count
	 */
	public void setRawRange(byte[] buffer, int offset, int count) {
		try {
			delegate.setContent(AbstractKey.copyRange(buffer, offset, count));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the raw text.
	 *
	 * @param value the new raw text
	 */
	public void setRawText(String value) {
		try {
			// Text is converted to bytes with the delegate's current encoding, so changing the
			// encoding first changes the bytes that are stored.
			delegate.setContent(ByteUtils.encode(value, delegate.getEncoding()));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the public bytes.
	 *
	 * @return the public bytes
	 */
	public byte[] getPublicBytes() {
		return delegate.getKey();
	}

	/**
	 * Sets the public bytes.
	 *
	 * @param value the new public bytes
	 */
	public void setPublicBytes(byte[] value) {
		try {
			delegate.setKey(value != null ? value.clone() : null);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the public range.
	 *
	 * @param buffer the buffer
	 * @param offset the offset
	 * @param count  the count
	 */
	public void setPublicRange(byte[] buffer, int offset, int count) {
		try {
			delegate.setKey(AbstractKey.copyRange(buffer, offset, count));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the public text.
	 *
	 * @param value the new public text
	 */
	public void setPublicText(String value) {
		try {
			delegate.setKey(ByteUtils.encode(value, delegate.getEncoding()));
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the public text.
	 *
	 * @return the public text
	 */
	public String getPublicText() {
		return delegate.getAlgorithmName();
	}

	/**
	 * Sets the header.
	 *
	 * @param value the new header
	 */
	public void setHeader(String value) {
		try {
			delegate.setAlgorithmName(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the header.
	 *
	 * @return the header
	 */
	public String getHeader() {
		return delegate.getOutputFile();
	}

	/**
	 * Sets the footer.
	 *
	 * @param value the new footer
	 */
	public void setFooter(String value) {
		try {
			delegate.setOutputFile(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Gets the footer bytes.
	 *
	 * @return the footer bytes
	 */
	public byte[] getFooterBytes() {
		return delegate.getOutput();
	}

	/**
	 * Checks if is flag set.
	 *
	 * @return true, if is flag set
	 */
	public boolean isFlagSet() {
		return delegate.isOverwrite();
	}

	/**
	 * Sets the flag set.
	 *
	 * @param value the new flag set
	 */
	public void setFlagSet(boolean value) {
		try {
			delegate.setOverwrite(value);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sets the entry.
	 *
	 * @param theKey     the the key
	 * @param theValue   the the value
	 * @param theAppType the the app type
	 */
	public void setEntry(String theKey, String theValue, int theAppType) {
		try {
			delegate.addHeader(theKey, theValue, theAppType);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Lookup value.
	 *
	 * @param theKey the the key
	 * @return the string
	 */
	public String lookupValue(String theKey) {
		try {
			return delegate.getProperty(theKey);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Reset.
	 */
	public void reset() {
		try {
			// This calls the delegate's parse, not its reset.
			delegate.parse();
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Flush.
	 */
	public void flush() {
		try {
			// This calls the delegate's reset.
			delegate.reset();
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Read from.
	 *
	 * @param stream the stream
	 */
	public void readFrom(InputStream stream) {
		try {
			delegate.setInputStream(stream);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Write to.
	 *
	 * @param stream the stream
	 */
	public void writeTo(OutputStream stream) {
		try {
			delegate.setOutputStream(stream);
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Sign.
	 */
	public void sign() {
		try {
			delegate.sign();
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Close.
	 */
	public void close() {
		try {
			// This runs verification on the delegate; it does not release anything. Use dispose
			// for that.
			delegate.verify();
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Dispose.
	 */
	public void dispose() {
		try {
			// This is the only method that checks delegate for null.
			if (delegate != null) {
				delegate.close();
			}
		} catch (EncodingException ex) {
			throw new WrappedRuntimeException(ex);
		}
	}

	/**
	 * Forwards an error to the listener, if one is set.
	 *
	 * @param code    the code
	 * @param warning the warning
	 */
	public void logCode(int code, String warning) {
		// With no listener set, the code and message are dropped.
		if (listener != null) {
			listener.onError(code, warning);
		}
	}

	/**
	 * Forwards a warning to the listener, if one is set.
	 *
	 * @param routine       the routine
	 * @param warning       the warning
	 * @param warningNumber the warning number
	 */
	public void logAt(String routine, String warning, int warningNumber) {
		if (listener != null) {
			listener.onWarning(routine, warning, warningNumber);
		}
	}

	/**
	 * Forwards a message to the listener, if one is set.
	 *
	 * @param routine the routine
	 * @param warning the warning
	 */
	public void logInfo(String routine, String warning) {
		if (listener != null) {
			listener.onInfo(routine, warning);
		}
	}
}
