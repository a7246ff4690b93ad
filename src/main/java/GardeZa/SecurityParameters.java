/*
 * Holds the negotiated state of one TLS or SSL connection: version, cipher suite, randoms,
 * certificates, derived keys and two per-direction cipher contexts. The version helpers choose the
 * hash, PRF and Finished labels. hashAlgorithm (0, 1 or 2, for MD5SHA1, SHA256 or SHA384) drives
 * the verify hashes, the PRF and signatures. Key exchange encrypts the premaster with
 * localCertificate and decrypts and signs with peerCertificate, reading RSA values from JDK key
 * interfaces into EncryptedKeyParts. selectHashAlgorithm needs clientWriteState's cipher to be set
 * first. A 512-bit temporary RSA key is generated once and shared by all instances.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Contains various parameters of a TLS connection
 */
public class SecurityParameters {

  /**
   * isClient decides which side's keys, labels and certificate roles the methods below use.
   */
  public boolean isClient = true;
  public boolean isServer = false;
  /**
   * Two-byte wire version that the is* helpers compare, for example 0x0300 for SSL 3.0 and 0x0304
   * for TLS 1.3.
   */
  public short protocolVersion;
  public short cipherSuite;
  public byte[] clientRandom;
  public byte[] serverRandom;
  public byte[] masterSecret;
  public byte[] sessionId;

	public SecurityParams localCertificate=null;
	public int hashAlgorithm = 0;    /* hash algorithm for verify messages */

	public SecurityParams peerCertificate;
	/**
	 * Once setRsaParams has run, getPublicKeyParams returns these for any RSA certificate instead
	 * of reading that certificate's key.
	 */
	private EncryptedKeyParts rsaParams;
	private boolean rsaParamsSet = false;
	public DhKeyAgreement session;
	
	public CipherContext2 clientWriteState = new CipherContext2();
	public CipherContext2 serverWriteState = new CipherContext2();
	public byte[] keyBlock;
	public byte[] clientWriteMacKey;
	public byte[] serverWriteMacKey;
	public byte[] clientWriteKey;
	public byte[] serverWriteKey;
	public byte[] clientWriteIv;
	public int prfHashIndex;
	public byte[] serverWriteIv;
	public int prfVersion;
	
	public boolean isSessionResumed;	
	public int cipherMode;
	public byte[] pskIdentity;
	
	/**
	 * Created lazily under rsaLock by generateTemporaryRsaKey and shared by all instances.
	 */
	private static EncryptedKeyParts cachedRsaKey;
	private static Object rsaLock = new Object();
	private static boolean rsaKeyReady = false;
	
	public boolean isSsl3() {
		return (protocolVersion == 0x0300);
	}
	
	public boolean isTls10OrLater() {
		return protocolVersion >= 0x0301;
	}

	public boolean isTls11OrLater() {
		return protocolVersion >= 0x0302;
	}

	public boolean isTls12() {
		return protocolVersion == 0x0303;
	}

	public boolean isTls13() {
		return isTls13Version(protocolVersion);
	}

	/**
	 * true returns serverWriteState's cipher and false returns clientWriteState's, whatever
	 * isClient is.
	 */
	public CipherSuite getCipherState(boolean write) {
		return write ? serverWriteState.cipher : clientWriteState.cipher;
	}

	public boolean isServerCipherReady() {
		return serverWriteState.isFinished();
	}

	public boolean isClientCipherReady() {
		return clientWriteState.isFinished();
	}

	public void setRsaParams(EncryptedKeyParts rsaParams) {
		this.rsaParams = rsaParams;
		rsaParamsSet = true;
	}

	/**
	 * Returns the RSA modulus bit length (or 512 when a temporary export key is used)
	 */
	public int getKeyBitLength() {
		// A DH key agreement, when present, gives the size. Otherwise, export ciphers for which
		// isLargeRsaKey holds report 512, and everything else reads the RSA modulus. Any failure
		// while reading gives 0.
		if (session != null) {
			return session.getKeyBits();
		}

		if (isLargeRsaKey()) {
			return 512;
		}

		try {
			EncryptedKeyParts keyParams = isClient? getPublicKeyParams(localCertificate) : getPrivateKeyParams(peerCertificate);
			// the key size is the modulus length.
			return new BigInteger(1, keyParams.modulus).bitLength();
		} catch (Exception e) {
			// Ignore
		}

		return 0;
	}
	
	public void installWriteKeys(byte[] write_key, byte[] write_iv) throws CryptoException3 {
		// On a client the write keys go to serverWriteState; a server uses clientWriteState.
		// installReadKeys, installKeyBlock and installMacKeys pick the contexts the same
		// role-dependent way.
		if (isClient) {
			serverWriteState.initialize(write_key, write_iv);
		} else {
			clientWriteState.initialize(write_key, write_iv);
		}
	}

	public void installReadKeys(byte[] read_key, byte[] read_iv) throws CryptoException3 {
		if (isClient) {
			clientWriteState.initialize(read_key, read_iv);
		} else {
			serverWriteState.initialize(read_key, read_iv);
		}
	}

	public void installKeyBlock(byte[] client_keyblock, byte[] server_keyblock) throws CryptoException3 {
		// Swap server and client keyblock, the read and write parts are swapped
		if (isClient) {
			clientWriteState.update(server_keyblock);
			serverWriteState.update(client_keyblock);
		} else {
			clientWriteState.update(client_keyblock);
			serverWriteState.update(server_keyblock);
		}
	}
	
	public void installMacKeys(byte[] client_mac, byte[] server_mac) throws CryptoException3 {
		// Swap server and client keys, the read and write keys are swapped
		if (isClient) {
			clientWriteState.process(server_mac);
			serverWriteState.process(client_mac);
		} else {
			clientWriteState.process(client_mac);
			serverWriteState.process(server_mac);
		}
	}

	//TLS13
	public static boolean isTls13Version(int version) {
		// 0x0304 and each of the listed 0x7F12 to 0x7F17 values count as TLS 1.3. The Below and
		// Above helpers add a strict comparison with cutoff only for these values.
		return version == 0x0304       // TLS 1.3
				|| version == 0x7F12
				|| version == 0x7F13
				|| version == 0x7F14
				|| version == 0x7F15
				|| version == 0x7F16
				|| version == 0x7F17;
	}
	public static boolean isTls13VersionBelow(int version, int cutoff) {
		return isTls13Version(version) && version < cutoff;
	}
	public static boolean isTls13VersionAbove(int version, int cutoff) {
		return isTls13Version(version) && version > cutoff;
	}
	
	public void selectHashAlgorithm() {
		
		// Takes whatever index the cipher's getIvLengthFor returns for this version;
		// computeVerifyHash, computePrf and signHash read that index as 0, 1 or 2.
		hashAlgorithm = clientWriteState.cipher.getIvLengthFor(protocolVersion);
	}

	/**
	 * Compute the hash for verify messages
	 * 
	 * @param handshakes
	 *          the collected handshake messages and header fields
	 * @return the hash value
	 */
	public byte[] computeVerifyHash(byte[] handshakes) throws CryptoException3 {
		// Any other value raises ProtocolException 276.
		switch (hashAlgorithm) {
		case 0: // MD5 and SHA1
			return CryptoFactory.createDigest("MD5SHA1").digest(handshakes);
		case 1: // SHA256
			return CryptoFactory.createDigest("SHA256").digest(handshakes);
		case 2: // SHA384
			return CryptoFactory.createDigest("SHA384").digest(handshakes);
		default:
			throw new ProtocolException(276, "Unsupported TLS version.");
		}
	}

	/**
	 * Digests 64 padding bytes, the sender label, a zero delimiter and the handshake
	 * verify hash.
	 * 
	 * @param handshakes
	 *          the collected handshake messages and header fields
	 * @param isServer
	 *          selects the sender label and the hash used for the digest
	 * @return the hash value
	 */
	public byte[] computeFinishedVerify(byte[] handshakes, boolean isServer) throws CryptoException3 {
		// Calculate the hash value for the handshake messages
		byte[] verify = computeVerifyHash(handshakes);

		// The digest input is 64 bytes of 0x20, a side label, one zero byte and then the verify
		// hash. With a 32-byte SHA256 hash, for example, that is 64 + label + 1 + 32 bytes.
		ByteStream io = new ByteStream();
		for (int i = 0; i < 64; i++) {
			io.writeByte((byte) 0x20);
		}
		// The client label is used when isClient and isServer are equal, and the server label when
		// they differ.
		if (this.isClient) {
			if (isServer) {
				io.writeBytes(TlsConstants.LABEL_CLIENT_CERTIFICATE_VERIFY);
			} else {
				io.writeBytes(TlsConstants.LABEL_SERVER_CERTIFICATE_VERIFY);
			}
		} else {
			if (isServer) {
				io.writeBytes(TlsConstants.LABEL_SERVER_CERTIFICATE_VERIFY);
			} else {
				io.writeBytes(TlsConstants.LABEL_CLIENT_CERTIFICATE_VERIFY);
			}
		}
		// Add a delimiter
		io.writeByte((byte) 0x00);

		// Add the handshake verify hash
		io.writeBytes(verify);

		// The outer digest name comes from prfVersion when isServer is true and from prfHashIndex
		// otherwise, both mapped by TlsConstants.getSignatureHashName.
		String algName = TlsConstants.getSignatureHashName(isServer ? prfVersion : prfHashIndex);
		return CryptoFactory.createDigest(algName).digest(io.toByteArray());
	}

	/**
	 * Return the Finished label for the given side
	 * 
	 * @param isServer
	 *          TRUE if this is the servers "Finished" and FALSE if the clients
	 */

	public byte[] getFinishedLabel(boolean isServer) {
		// SSL 3.0 uses the sender constants and later versions the Finished labels. The server
		// variant is returned when isServer equals isClient, and the client variant otherwise.
		if (isServer) {
			if (isSsl3()) {
				// SSL 3.0
				return isClient ? TlsConstants.SSL3_SENDER_SERVER : TlsConstants.SSL3_SENDER_CLIENT;
			} else {
				return isClient ? TlsConstants.LABEL_SERVER_FINISHED : TlsConstants.LABEL_CLIENT_FINISHED;
			}
		} else {
			if (isSsl3()) {
				// SSL 3.0
				return isClient ? TlsConstants.SSL3_SENDER_CLIENT : TlsConstants.SSL3_SENDER_SERVER;
			} else {
				return isClient ? TlsConstants.LABEL_CLIENT_FINISHED : TlsConstants.LABEL_SERVER_FINISHED;
			}
		}
	}

	/**
	 * Make a key parameter object from the client and server random values.
	 */
	public SessionToken createKeyParams() {
		return new SessionToken(this.clientRandom, this.serverRandom);
	}


	/**
	 * Copies session-level values by reference, so arrays and certificates are shared with the
	 * source. Cipher states, derived keys, isClient, the prf fields and session keep their current
	 * values.
	 */
	public void copyFrom(SecurityParameters security) {
		this.masterSecret = security.masterSecret;
		this.cipherSuite = security.cipherSuite;

		this.isServer = security.isServer;
		this.serverRandom = security.serverRandom;
		this.rsaParams = security.rsaParams;
		this.rsaParamsSet = security.rsaParamsSet;
		this.peerCertificate = security.peerCertificate;
		this.localCertificate = security.localCertificate;
		this.protocolVersion = security.protocolVersion;
		this.sessionId = security.sessionId;

		this.clientRandom = security.clientRandom;
		this.hashAlgorithm = security.hashAlgorithm;
	}

	/**
	 * Does the server have a key larger than 512 bit for exchange. A server will generate
	 * a temp key of 512 for export cipher suites.
	 */
	public boolean isLargeRsaKey() {
		// Non-export ciphers always give false. For export ciphers the result is true unless the
		// peer's private modulus is 512 bits or less; a missing peer certificate or a
		// CryptoException3 while reading the key also gives true.
		if (clientWriteState.cipher.isExport()) {
			if (peerCertificate != null) {
				try {
					EncryptedKeyParts keyParams = getPrivateKeyParams(peerCertificate);
					// the key size is the modulus length.
					return new BigInteger(1, keyParams.modulus).bitLength() > 512;
				} catch (CryptoException3 e) {
					// Ignore
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The second check inside the lock means generation happens at most once, so later calls from
	 * any instance return the same 512-bit key.
	 */
	public static EncryptedKeyParts generateTemporaryRsaKey() throws CryptoException3 {
		if (!rsaKeyReady) {
			synchronized (rsaLock) {
				if (!rsaKeyReady) {
					ResultProvider kpg = (ResultProvider) BinaryCodec.getAsymmetricCipher("RSA");
					CryptoFactory.initKeyGenerator(kpg, 512);
					cachedRsaKey = kpg.openStream(true);
					rsaKeyReady = true;
				}
			}
		}
		return cachedRsaKey;
	}

	/**
	 * Mixes the salt into the message when one is given, then applies the PRF.
	 * 
	 * @throws Exception
	 */
	public byte[] computeMacWithSalt(byte[] secret, byte[] salt, byte[] message, int algorithm) throws Exception {

		byte[] toMac = message;
		// An empty salt leaves the message unchanged; a null salt throws NullPointerException.
		if (salt.length > 0) {
			toMac = TlsConstants.concat(salt, message);
		}

		return computePrf(secret, toMac, algorithm);
	}

	public byte[] computePrf(byte[] secret, byte[] seed, int algorithm) throws Exception {

		// SSL 3.0 comes first. Otherwise hashAlgorithm 1 or 2 selects the SHA-256 or SHA-384 PRF,
		// and every other value, including 0, selects the MD5/SHA-1 PRF.
		if (isSsl3()) {
			return PrfFunctions.ssl3Prf(secret, seed, algorithm);
		}
		if (hashAlgorithm == 1) { // SHA-256
			return PrfFunctions.prfSha256(secret, seed, algorithm);
		} else if (hashAlgorithm == 2) { // SHA-384
			return PrfFunctions.prfSha384(secret, seed, algorithm);
		} else {
			return PrfFunctions.prfMd5Sha1(secret, seed, algorithm);
		}
	}


	public void encryptPremaster(byte[] preMasterSecret, ByteStream securityParameters) throws Exception {
		EncryptedKeyParts pubKey = null;
		byte[] buffer = null;

		SecurityParams cert = localCertificate;
		// Only algorithm code 1 is accepted; its RSA public parameters encrypt the premaster.
		switch (cert.getAlgorithmCode()) {
		case 1:
			pubKey = getPublicKeyParams(cert);
			break;
		default:
			throw new ProtocolException(278,
					"Public Key Encryption only supported with RSA certificates");
		}

		// Encrypt the private data using the public key
		buffer = CryptoUtils3.encryptData(pubKey, preMasterSecret, false);

		// Need to calculate the buffer size
		int bufferSize = buffer.length;

		// Write out the length for version >= TLS 1.0
		if (this.isTls10OrLater()) {
			securityParameters.writeUInt16(bufferSize);
		}

		securityParameters.writeBytes(buffer, buffer.length - bufferSize, bufferSize);
	}

	public byte[] decryptPremaster( byte[] encryptedPreMaster) throws Exception {

		EncryptedKeyParts key = null;
		byte[] dataBytes = null;

		// Do the decryption
		SecurityParams cert = this.peerCertificate;
		switch (cert.getAlgorithmCode()) {
		case 1:
			// When isLargeRsaKey holds, the shared temporary key replaces the certificate's
			// private key.
			key = isLargeRsaKey() ? generateTemporaryRsaKey() : getPrivateKeyParams(cert);
			break;
		default:
			throw new ProtocolException(278,
					"Public Key Encryption only supported with RSA certificates");
		}

		// Decrypt the data using the private key
		dataBytes = CryptoUtils3.decryptData(key, encryptedPreMaster, false);
		// One leading zero byte is removed; for example, a 49-byte result starting with 0x00
		// becomes 48 bytes.
		return stripLeadingZero(dataBytes);
	}


	public boolean verifySignature(byte[] hash, byte[] signatureBytes, String hashName) throws Exception {
		return verifySignatureWith(localCertificate, hash, signatureBytes, hashName);
	}

	public boolean verifySignatureWith(SecurityParams certificate, byte[] hash, byte[] signatureBytes, String hashName)
			throws Exception {
		// Code 1 verifies with RSA parameters and code 3 with the EcKeyFields from getDsaSigner.
		// Every other code uses DSA public parameters, which accept only code 2.
		if (certificate.getAlgorithmCode() == 1) {
			return CryptoUtils3.verifyWithOptions(
					getPublicKeyParams(certificate),
					signatureBytes, 
					hash, 
					hashName, 
					isEcdsaSignatureScheme(prfHashIndex), 
							hashName, 
							-1);
		} else if (certificate.getAlgorithmCode() == 3) {
			return CryptoUtils3.verifyWithDefaults(getDsaSigner(certificate), signatureBytes, hash, hashName);
		} else {
			return CryptoUtils3.verifyWithDefaults(getDsaPublicParams(certificate), signatureBytes, hash, hashName);
		}
	}
	
	public byte[] signHash(byte[] signatureBytes) throws CryptoException3 {

		SecurityParams cert = this.peerCertificate;
		// Signs with peerCertificate's key. The hash name follows hashAlgorithm (1 gives SHA256, 2
		// gives SHA384, anything else MD5SHA1), and under TLS 1.3 the prfVersion mapping replaces
		// it.
		if (cert.getAlgorithmCode() == 1) {
			String hashNameToUse = "MD5SHA1";
			if (hashAlgorithm == 1) {
				hashNameToUse = "SHA256";
			}
			if (hashAlgorithm == 2) {
				hashNameToUse = "SHA384";
			}
			// Private Key signature
			EncryptedKeyParts key = getPrivateKeyParams(cert);
			if (isTls13()) {
				hashNameToUse = TlsConstants.getSignatureHashName(prfVersion);
			}
			return CryptoUtils3.signWithFlag(key, signatureBytes, hashNameToUse, this.isEcdsaSignatureScheme(prfVersion));
		} else if (cert.getAlgorithmCode() == 3) {
			// Private Key signature
			String hashNameToUse = "MD5SHA1";
			if (hashAlgorithm == 1) {
				hashNameToUse = "SHA256";
			}
			if (hashAlgorithm == 2) {
				hashNameToUse = "SHA384";
			}
			if (isTls13()) {
				hashNameToUse = TlsConstants.getSignatureHashName(prfVersion);
			}
			return CryptoUtils3.signWithOptions(getDsaSigner(cert), signatureBytes, hashNameToUse, false, null, 0, true);
		} else {
			// Other codes sign with DSA and SHA1. The raw signature is split into a 20-byte r and
			// the remaining bytes as s, so a 40-byte signature gives 20 and 20, and both are
			// DER-encoded as INTEGER (tag 2) values inside a sequence.
			byte[] dsaSig =  CryptoUtils3.signWithDefaults(getDsaPrivateParams(cert), signatureBytes, "SHA1");
			/* convert the DSA signature to an ASN.1 sequence of r and s */
			byte[] r = new byte[0x14], s = new byte[dsaSig.length - r.length];
			System.arraycopy(dsaSig, 0, r, 0, r.length);
			System.arraycopy(dsaSig, r.length, s, 0, s.length);
			DerBuffer b = new DerBuffer();
			b.setSequenceTag();
			b.writeBytesWithTagValue(r, 2);
			b.writeBytesWithTagValue(s, 2);
			return b.getEncodedBytes();
		}
	}
	
	// -------------------  RSA/DSA Private/Public Key Parameter methods  ---------------
	


	/** Strips a single leading zero byte. */
	public static byte[] stripLeadingZero(byte[] sourceData) {
		// Only one zero byte is removed; an empty array throws ArrayIndexOutOfBoundsException.
		if (sourceData[0] == (byte) 0x00) {
			byte[] smaller = new byte[sourceData.length - 1];
			System.arraycopy(sourceData, 1, smaller, 0, smaller.length);
			return smaller;
		} else {
			return sourceData;
		}
	}

	private EncryptedKeyParts getPrivateKeyParams(SecurityParams cert) throws ProtocolException, CryptoException3 {
		if (cert == null) {
			throw new ProtocolException(278, "Have no Certificate to get private keys from");
		}

		EncryptedKeyParts key = new EncryptedKeyParts();

		// The cast requires an RSA private key; any other key type throws ClassCastException.
		RSAPrivateKey privateKey = (RSAPrivateKey) cert.getPrivateKey();

		// Need the modulus and private exponent
		key.modulus = toUnsignedBytes(privateKey.getModulus());
		key.privateExponent = toUnsignedBytes(privateKey.getPrivateExponent());

		// CRT keys also provide the public exponent and CRT values
		if (privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey keyTyped = (RSAPrivateCrtKey) privateKey;
			key.publicExponent = toUnsignedBytes(keyTyped.getPublicExponent());
			key.prime1 = toUnsignedBytes(keyTyped.getPrimeP());
			key.prime2 = toUnsignedBytes(keyTyped.getPrimeQ());
			key.exponent1 = toUnsignedBytes(keyTyped.getPrimeExponentP());
			key.exponent2 = toUnsignedBytes(keyTyped.getPrimeExponentQ());
			key.coefficient = toUnsignedBytes(keyTyped.getCrtCoefficient());
		}

		return key;
	}

	private EncryptedKeyParts getPublicKeyParams(SecurityParams cert) throws ProtocolException {
		if (cert == null || cert.getAlgorithmCode() != 1) {
			throw new ProtocolException(278, "No RSA Public Key Available");
		} else if (rsaParamsSet) {
			return rsaParams;
		} else {
			RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();

			EncryptedKeyParts key = new EncryptedKeyParts();
			// A null public key gives an EncryptedKeyParts with no fields set instead of an error.
			if (publicKey != null) {
				// Need the modulus and public exponent
				key.modulus = toUnsignedBytes(publicKey.getModulus());
				key.publicExponent = toUnsignedBytes(publicKey.getPublicExponent());
			}

			return key;
		}
	}

	private DsaParams getDsaPrivateParams(SecurityParams cert) {
		if (cert == null) {
			throw new ProtocolException(278, "Have no Certificate to get private keys from");
		}

		DSAPrivateKey privateKey = (DSAPrivateKey) cert.getPrivateKey();

		DsaParams key = new DsaParams();

		DSAParams keyParams = null;

		// A missing private key or missing domain parameters leave the matching fields unset.
		if (privateKey != null) {
			key.x = toUnsignedBytes(privateKey.getX());
			keyParams = privateKey.getParams();
		}

		if (keyParams != null) {
			key.p = toUnsignedBytes(keyParams.getP());
			key.g = toUnsignedBytes(keyParams.getG());
			key.q = toUnsignedBytes(keyParams.getQ());
		}
		return key;
	}

	private DsaParams getDsaPublicParams(SecurityParams cert) {
		if (cert == null || cert.getAlgorithmCode() != 2) {
			throw new ProtocolException(278, "No DSA Public Key Available");
		} else {
			DSAPublicKey publicKey = (DSAPublicKey) cert.getPublicKey();

			if (publicKey == null) {
				throw new ProtocolException(278, "No DSA Public Key Available");
			}

			DsaParams key = new DsaParams();
			DSAParams keyParams = null;

			if (publicKey != null) {
				key.y = toUnsignedBytes(publicKey.getY());
				keyParams = publicKey.getParams();
			}

			if (keyParams != null) {
				key.p = toUnsignedBytes(keyParams.getP());
				key.g = toUnsignedBytes(keyParams.getG());
				key.q = toUnsignedBytes(keyParams.getQ());
			}
			return key;
		}
	}

	private EcKeyFields getDsaSigner(SecurityParams cert) {
		return (EcKeyFields) CertUtil2.exportEcKeyObject(cert);
	}

	private byte[] toUnsignedBytes(BigInteger number) {
		if (number == null) {
			return null;
		}
		// Re-reading the value as unsigned and stripping one zero drops the sign byte that
		// BigInteger adds; for example, 255 encodes as 00 FF and comes back as the single byte FF.
		return SecurityParameters.stripLeadingZero(new BigInteger(1, number.toByteArray()).toByteArray());
	}
	
	  private boolean isEcdsaSignatureScheme(int usingScheme) {
		    // True only under TLS 1.3 and only for the three listed scheme values.
		    return isTls13() && (usingScheme == 0x0804 || usingScheme == 0x0805 || usingScheme == 0x0806);
		  }

}
