/*
 * Holds the negotiated state of one TLS connection (version, suite, randoms, secrets, certificates
 * and a read/write CipherState pair) and derives the handshake values that depend on it. Version
 * predicates choose the label, hash and key-derivation path. prfAlgorithm, either the default or
 * the value set by computePrf, picks the handshake hash and the routine used by computeMacWithKey.
 * The key setters send each half of the key material to readCipher or writeCipher according to
 * isClient, so isClient must be set before they run. RSA and DSA parameters are copied from the
 * certificates as unsigned big-endian byte arrays for the CryptoUtils2 sign, verify, encrypt and
 * decrypt calls.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class TlsSecurityParameters
{
    /**
     * Role flag read by the cipher setters, getKeySize, getFinishedLabel and the verify-data
     * context choice. isServer is never read by any method here, and copyFrom copies isServer but
     * not isClient.
     */
    public boolean isClient = true;
    public boolean isServer = false;

    public short protocolVersion;
    public short cipherSuite;

    public byte[] clientRandom;
    public byte[] serverRandom;
    public byte[] masterSecret;
    public byte[] sessionId;

    public KeyCertificate2 peerCertificate = null;
    /**
     * Starts at the MD5+SHA1 code 0. computePrf may overwrite it, and computeHandshakeHash,
     * computeMacWithKey and computeCertificateVerifyHash branch on it.
     */
    public int prfAlgorithm = PRF_MD5SHA1;

    public KeyCertificate2 localCertificate;
    /**
     * Once setPublicKeyParams has run, getRsaPublicKeyParams returns this object for any RSA
     * certificate instead of reading the certificate's key. The flag decides this, not a null
     * check.
     */
    private RsaKey3	rsaKeyParams;
    private boolean rsaKeyParamsSet = false;

    public DiffieHellman diffieHellman;

    /**
     * Both states are created eagerly, so isServerReady and isClientReady can call isStarted
     * without null checks on the states themselves.
     */
    public CipherState readCipher = new CipherState();
    public CipherState writeCipher = new CipherState();

    public byte[] keyBlock;

    public byte[] clientMacKey;
    public byte[] serverMacKey;

    public byte[] clientIv;
    public byte[] serverIv;

    public byte[] preMaster;

    public int defaultSignatureHash;
    public byte[] sessionTicket;
	/**
	 * Used in place of defaultSignatureHash when computeFinishedVerifyData gets isCertificate
	 * true, and by computeCertificateVerifyHash for versions accepted by isTlsProtocol.
	 */
	public int alternateSignatureHash;

    public boolean extendedMasterSecret;

    public int maxFragmentLength;

    // TLS 1.3 handshake: key share, the version the client offered, HelloRetryRequest,
    // certificate request, pre-shared key, traffic keys and IVs, exporter secret
    public DiffieHellman keyExchange;
    public short clientVersion;
    public boolean helloRetried;
    public int retryGroup;
    public boolean certificateRequested;
    public byte[] certRequestContext;
    public byte[] psk;
    public byte[] clientTrafficKey;
    public byte[] serverTrafficKey;
    public byte[] clientTrafficIv;
    public byte[] serverTrafficIv;
    public byte[] exportSecret;

	/**
	 * Exact match, whereas the two isAtLeast checks are ordered comparisons. So 771 satisfies
	 * isAtLeastTls10, isAtLeastTls11 and isTls12, while 768 satisfies only this one.
	 */
	public boolean isSsl3()
    {
        return this.protocolVersion == 768;
    }

    public boolean isAtLeastTls10()
    {
        return this.protocolVersion >= 769;
    }

    public boolean isAtLeastTls11()
    {
        return this.protocolVersion >= 770;
    }

    public boolean isTls12()
    {
        return this.protocolVersion == 771;
    }

    /**
     * True only for the versions listed in isTls13Version. computeCertificateVerifyHash uses this
     * result to switch to the signature-scheme hash and the size comparison.
     */
    public boolean isTlsProtocol()
    {
		return isTls13Version(this.protocolVersion);
	}


    public TlsCipherSuite getCipherFor(boolean readCipher)
    {
		if (readCipher)
			return writeCipher.cipher;
		return this.readCipher.cipher;
	}

    /**
     * Server readiness is read from writeCipher and client readiness from readCipher, whatever the
     * value of isClient.
     */
    public boolean isServerReady()
    {
		return writeCipher.isStarted();
	}

    public boolean isClientReady()
    {
		return readCipher.isStarted();
	}

    public void setPublicKeyParams(RsaKey3 rsaparams)
    {
		this.rsaKeyParams = rsaparams;
		rsaKeyParamsSet = true;
	}


    /**
	 * Returns the key size in bits, or 0 when it can't be determined.
	 */
    public int getKeySize()
    {
		// Checks run in order. A Diffie-Hellman object wins. Next, an export suite whose local key
		// is over 512 bits or unreadable reports 512. Last comes the RSA modulus of the peer
		// certificate on a client, or of the local certificate on a server.
		if (diffieHellman != null)
		{
            return diffieHellman.getBitLength();
		}

		if (isLargeKey())
			return 512;

		try
		{
			RsaKey3 obj;
			if (isClient)
				obj = getRsaPublicKeyParams(peerCertificate);
			else
				obj = getRsaPrivateKeyParams(localCertificate);

			// Signum 1 reads the bytes as unsigned, so a 256-byte modulus with its top bit set
			// gives 2048 rather than a negative value.
			BigInteger bi = new BigInteger(1, obj.modulus);
			return bi.bitLength();
		}
		catch (Exception ex)
		{
            // A null or non-RSA certificate, or any other failure while reading the RSA
            // parameters, yields 0.
            return 0;
		}
	}


    /**
     * On a client the key and IV go to writeCipher, on a server to readCipher. initWriteCipher
     * does the reverse, so calling both fills both states on either side.
     */
    public void initReadCipher(byte[] key, byte[] iv) throws ProcessingException
    {
        if (isClient)
			writeCipher.setKeyAndIv(key, iv);
		else
			readCipher.setKeyAndIv(key, iv);
	}


    public void initWriteCipher(byte[] key, byte[] iv) throws ProcessingException
    {
        if (isClient)
			readCipher.setKeyAndIv(key, iv);
		else
			writeCipher.setKeyAndIv(key, iv);
	}


    /**
     * keyBlockPart1 goes to the client's writeCipher and the server's readCipher, and part2 to the
     * other two. Both ends therefore pair the same half with the same direction of traffic.
     */
    public void setKeyMaterial(
			byte[] keyBlockPart1,
			byte[] keyBlockPart2) throws ProcessingException
    {
        if (isClient)
		{
			readCipher.processUpdate(keyBlockPart2);
			writeCipher.processUpdate(keyBlockPart1);
		}
		else
		{
			readCipher.processUpdate(keyBlockPart1);
			writeCipher.processUpdate(keyBlockPart2);
		}
	}


    /**
     * keyBlockForServer feeds the client's writeCipher and the server's readCipher, and
     * keyBlockForClient the opposite pair, using the same direction pairing as setKeyMaterial.
     */
    public void setKeyMaterialBoth(
			byte[] keyBlockForServer,
			byte[] keyBlockForClient) throws QueryException
    {
        if (isClient)
		{
			readCipher.setAad(keyBlockForClient);
			writeCipher.setAad(keyBlockForServer);
		}
		else
		{
			readCipher.setAad(keyBlockForServer);
			writeCipher.setAad(keyBlockForClient);
		}
	}


    /**
     * Accepts 772 and exactly four other listed values. Everything else, including 771, returns
     * false.
     */
    public static boolean isTls13Version(short version)
    {
        return version == 772 ||
			version == 32530 ||
			version == 32531 ||
			version == 32532 ||
			version == 32533;
	}


    /**
     * Overwrites prfAlgorithm with whatever readCipher's suite returns for the current version, so
     * readCipher.cipher and protocolVersion must be set first. computeHandshakeHash only accepts a
     * result of 0, 1 or 2.
     */
    public void computePrf()
    {
        prfAlgorithm = readCipher.cipher.getRecordLimit(protocolVersion);
    }

    public byte[] computeHandshakeHash(byte[] handshake) throws QueryException
    {
        byte[] handshakeHash;
        switch (prfAlgorithm)
        {
            // Code 0 obtains MD5SHA1 through createMac, while codes 1 and 2 are plain digests. Any
            // other code raises ServiceException 276.
            case PRF_MD5SHA1:
                handshakeHash = CryptoUtils2.createMac("MD5SHA1").digest(handshake);
                break;
            case PRF_SHA256:
                handshakeHash = CryptoUtils2.createHash("SHA256").digest(handshake);
                break;
            case PRF_SHA384:
                handshakeHash = CryptoUtils2.createHash("SHA384").digest(handshake);
                break;
            default:
                throw new ServiceException(276, "Unsupported TLS version.");
        }
        return handshakeHash;
    }

    public byte[] computeFinishedVerifyData(byte[] allHandshakes2, boolean isCertificate) throws QueryException, ProcessingException
    {
        // Builds 64 bytes of 0x20, a context string, one zero byte and the handshake hash, then
        // digests the whole buffer. The client context is used when isClient equals isCertificate,
        // and the server context otherwise.
        byte[] handshakeHash = computeHandshakeHash(allHandshakes2);

        ByteBuffer3 buffer = new ByteBuffer3();
        for (int i = 0; i < 64; i++)
        {
            buffer.append((byte)0x20);
        }

        if (isClient)
        {
            if (isCertificate)
            {
                buffer.appendBytes((TlsUtils.clientCertificateVerifyContext));
            }
            else
            {
                buffer.appendBytes((TlsUtils.serverCertificateVerifyContext));
            }
        }
        else
        {
            if (isCertificate)
            {
                buffer.appendBytes((TlsUtils.serverCertificateVerifyContext));
            }
            else
            {
                buffer.appendBytes((TlsUtils.clientCertificateVerifyContext));
            }
        }

        // The zero byte ends the context, so for an n-byte context and a 32-byte SHA256 hash the
        // buffer holds 64 + n + 1 + 32 bytes.
        buffer.append((byte)0);
        buffer.appendBytes((handshakeHash));

        // TlsUtils.signatureSchemeHash turns the scheme number into a hash name for createHash, so
        // the final digest can differ from the handshake hash above.
        int algo = defaultSignatureHash;
        if (isCertificate)
            algo = alternateSignatureHash;
        String hashName = TlsUtils.signatureSchemeHash(algo);
        Digest3 hasher = CryptoUtils2.createHash(hashName);
        return hasher.digest(buffer.toByteArray());
    }

    public byte[] getFinishedLabel(boolean forClient)
    {
        // Returns the client label when forClient equals isClient and the server label otherwise.
        // Version 768 uses clientLabel/serverLabel, and every other version uses
        // clientFinished/serverFinished. Example: a server with forClient true gets
        // serverFinished.
        if (forClient)
        {
            if (isSsl3())
            {
                if (isClient)
                    return TlsUtils.clientLabel;
                else
                    return TlsUtils.serverLabel;
            }
            else
            {
                if (isClient)
                    return TlsUtils.clientFinished;
                return TlsUtils.serverFinished;
            }
        }
        else
        {
            if (isSsl3())
            {
                if (isClient)
                    return TlsUtils.serverLabel;
                else
                    return TlsUtils.clientLabel;
            }
            else
            {
                if (isClient)
                    return TlsUtils.serverFinished;
                return TlsUtils.clientFinished;
            }
        }
    }


    /**
     * Creates a SessionKey from the client and server randoms.
     * @return SessionKey object
     */
    public SessionKey getSecurityParams()
    {
        return new SessionKey(clientRandom, serverRandom);
    }

    /**
     * Creates the session entry kept for resumption: session id and master secret.
     */
    public SessionKey createSession()
    {
        return new SessionKey(sessionId, masterSecret);
    }


    /**
     * Copies the session data from other parameters.
     * @param otherParams other TlsParameters
     */
    public void copyFrom(TlsSecurityParameters otherParams)
    {
        // Fields are assigned by reference, so byte arrays such as masterSecret are shared with
        // otherParams. isClient, the cipher states, key block, traffic keys and Diffie-Hellman
        // objects are left untouched.
        masterSecret = otherParams.masterSecret;
        cipherSuite = otherParams.cipherSuite;
        isServer = otherParams.isServer;
        serverRandom = otherParams.serverRandom;
        rsaKeyParams = otherParams.rsaKeyParams;
        rsaKeyParamsSet = otherParams.rsaKeyParamsSet;
        localCertificate = otherParams.localCertificate;
        peerCertificate = otherParams.peerCertificate;
        protocolVersion = otherParams.protocolVersion;
        sessionId = otherParams.sessionId;
        clientRandom = otherParams.clientRandom;
        prfAlgorithm = otherParams.prfAlgorithm;
    }


    /**
     * computeCertificateVerifyHash compares prfAlgorithm against the literals 1 and 2 directly, so
     * these three codes must keep their values.
     */
    private static final int PRF_MD5SHA1 = 0;

    private static final int PRF_SHA256 = 1;

    private static final int PRF_SHA384 = 2;

    public boolean isLargeKey()
    {
        // Only export suites can return true, and readCipher.cipher must be set. A missing local
        // certificate or a QueryException gives true; otherwise a 1024-bit modulus gives true and
        // a 512-bit one false.
        if (readCipher.cipher.isExport())
        {
            if (localCertificate != null)
            {
                try
                {
                    RsaKey3 obj = getRsaPrivateKeyParams(localCertificate);
                    BigInteger bi = new BigInteger(1, obj.modulus);
                    return bi.bitLength() > 512;
                }
                catch (QueryException ex)
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    public static RsaKey3 getDefaultRsaKey() throws QueryException
    {
        // Generates one 512-bit RSA key for the whole process, shared by every instance. The flag
        // is tested again inside the lock so that two threads passing the first test together
        // still generate a single key.
        if (!defaultKeyGenerated)
        {
            synchronized (defaultKeyLock)
            {
                if (!defaultKeyGenerated)
                {
                    RsaCipher kp = (RsaCipher)CryptoUtils2.createAeadCipher("RSA");
                    CryptoUtils2.initKeyGen(kp, 512);
                    defaultRsaKey = kp.getKey(true);
                    defaultKeyGenerated = true;
                }
            }
        }
        return defaultRsaKey;
    }


    private static RsaKey3 defaultRsaKey;
    private static Object defaultKeyLock = new Object();
    private static boolean defaultKeyGenerated = false;


    public byte[] computeMac(byte[] secret0, byte[] label, byte[] extraData,
			int length) throws Exception
    {
        byte[] seed;
        byte[] secret = secret0;

        // An empty label leaves extraData as the seed unchanged. Otherwise TlsUtils.concat joins
        // label and extraData before the derivation.
        if (label.length > 0)
        {
            seed = TlsUtils.concat(label, extraData);
        }
        else
        {
            seed = extraData;
        }

        return computeMacWithKey(secret, seed, length);
	}


    public byte[] computeMacWithKey(byte[] secret, byte[] extraData,
			int length) throws Exception
    {
        byte[] result;

        // The 768 check comes first, so that version ignores prfAlgorithm. After it, codes 1 and 2
        // select the SHA-256 and SHA-384 routines, and any other code, including 0, uses the
        // MD5+SHA1 routine.
        if (isSsl3())
        {
            result = Hkdf.deriveSsl3(secret, extraData, length);
        }
        else if (prfAlgorithm == PRF_SHA256)
        {
            result = Hkdf.deriveSha256(secret, extraData, length);
        }
        else if (prfAlgorithm == PRF_SHA384)
        {
            result = Hkdf.deriveSha384(secret, extraData, length);
        }
        else
        {
            result = Hkdf.deriveMd5Sha1(secret, extraData, length);
        }

        return result;
	}


    public void encryptPreMaster(byte[] wrappedData, SshBuffer out) throws Exception
    {
        // Only key type 1, read as RSA parameters, is accepted; any other type raises
        // ServiceException 278. peerCertificate must be non-null.
        if (this.peerCertificate.getKeyType() == 1)
        {
			RsaKey3 obj = getRsaPublicKeyParams(this.peerCertificate);
			byte[] cbytes = CryptoUtils2.encryptWithKey(obj, wrappedData, false);

            int len = cbytes.length;

            // From 769 upward a length field precedes the ciphertext, while version 768 writes the
            // ciphertext bare.
            if (this.isAtLeastTls10())
				out.writeLength(len);

            // len equals cbytes.length, so the offset is always 0 and the whole ciphertext is
            // written. For example, a 256-byte result writes bytes 0 to 255.
            out.writeBytes(cbytes, cbytes.length-len, len);

        }
        else
		{
            throw new ServiceException(278, "Public Key Encryption only supported with " +
					"RSA certificates");
        }
	}


    public byte[] decryptPreMaster(byte[] b) throws Exception
    {
        if (this.localCertificate.getKeyType() == 1)
        {
            RsaKey3 obj;
            // Mirrors isLargeKey: an export suite with a large or unreadable local key decrypts
            // with the shared 512-bit default key instead of the certificate key.
            if (isLargeKey())
                obj = TlsSecurityParameters.getDefaultRsaKey();
            else
                obj = getRsaPrivateKeyParams(this.localCertificate);

            byte[] res = CryptoUtils2.decryptWithKey(obj, b, false);
            // The decrypted bytes lose at most one leading zero through stripLeadingZero.
            return stripLeadingZero(res);
		}
        else
        {
            throw new ServiceException(278, "Public Key Encryption only supported with " +
					"RSA certificates");
        }
    }

    /**
     * Verifies a signature against the local certificate's public key.
     * @param result the signed data
     * @param signature the signature
     * @param hashName the hash algorithm name
     * @return true for a valid signature, false otherwise
     */
    public boolean verifySignature(byte[] result, byte[] signature, String hashName) throws Exception
    {
        // Verifies against peerCertificate, which must be set.
        return verifySignatureWith(this.peerCertificate, result, signature, hashName);
    }

    public boolean verifySignatureWith(KeyCertificate2 certificate, byte[] result, byte[] signature, String hashName) throws Exception
    {
        boolean verified;
        // Key type 1 takes the RSA path. Every other type goes to getDsaPublicKeyParams, which
        // throws ServiceException 278 unless the type is 2 and a public key exists.
        if (certificate.getKeyType() == 1)
        {
            verified = CryptoUtils2.verifyDigest(
                    getRsaPublicKeyParams(certificate), signature, result, hashName);
        }
        else
        {
            verified = CryptoUtils2.verifyDigest(
                    getDsaPublicKeyParams(certificate), signature, result, hashName);
        }

        return verified;
    }

    public byte[] computeCertificateVerifyHash(byte[] allHandshakes) throws QueryException, ProcessingException
    {
        // prfAlgorithm 1 gives SHA256, 2 gives SHA384, and anything else MD5SHA1. Only the RSA
        // branch uses this name; the DSA branch always signs with SHA1.
        String hashName = "MD5SHA1";

        if (prfAlgorithm == 1)
        {
            hashName = "SHA256";
        }

        if (prfAlgorithm == 2)
        {
            hashName = "SHA384";
        }

        byte[] signature;

        KeyCertificate2 cert = this.localCertificate;
        if (cert.getKeyType() == 1)
        {
            // A regular RSA key
            RsaKey3 rsakeys = getRsaPrivateKeyParams(cert);

            // Byte length of the modulus after toUnsignedBytes dropped any sign byte, for example
            // 256 for a 2048-bit key.
            int keySize = rsakeys.modulus.length;
			if (isTlsProtocol())
            {
                // For isTlsProtocol versions the hash comes from alternateSignatureHash, replacing
                // the prfAlgorithm choice above.
                int algo = alternateSignatureHash;
                hashName = TlsUtils.signatureSchemeHash(algo);
			}
            signature = CryptoUtils2.signDigest(rsakeys, allHandshakes, hashName);

			if (isTlsProtocol())
			{
				// Keep a signature of full key size; pad a shorter one instead of stripping
                if (signature.length == keySize) {
					return signature;
                }
                else if (signature.length < keySize)
				{
					// A signature shorter than keySize goes through addLeadingZero. A longer one
					// falls through and is returned as produced.
					return CryptoUtils2.addLeadingZero(signature);
				}
            }

			return signature;
		}
        else
        {
            DsaKeyData2 dsaParams = getDsaPrivateKeyParams(this.localCertificate);

            signature = CryptoUtils2.signDigest(dsaParams, allHandshakes, "SHA1");

            // The first 20 bytes of the raw signature are taken as r and the rest as s, so a
            // 40-byte result splits into two 20-byte halves.
            int rlen = 20;
            byte[] bytesR = new byte[rlen];
            byte[] bytesS = new byte[signature.length - bytesR.length];
            System.arraycopy(signature, 0, bytesR, 0, bytesR.length);
            System.arraycopy(signature, bytesR.length, bytesS, 0, bytesS.length);

            // Encode r and s as a sequence of two integers
            FieldWriter sig = new FieldWriter();
            sig.setSequenceTag();

            // Each half is written under tag 2, r before s.
            sig.writeTaggedBytes(bytesR, 2);
            sig.writeTaggedBytes(bytesS, 2);
            signature = sig.getEncoded();

            return signature;
        }
    }

    public static byte[] stripLeadingZero(byte[] sig)
    {
        // Removes at most one leading zero byte and otherwise returns the same array; for example,
        // 00 00 7F becomes 00 7F. The array needs at least one byte because sig[0] is read
        // unconditionally.
        if (sig[0] == 0)
        {
            byte[] sig2 = new byte[sig.length - 1];
            System.arraycopy(sig, 1, sig2, 0, sig2.length);
            return sig2;
        }
        return sig;
    }

    private RsaKey3 getRsaPrivateKeyParams(KeyCertificate2 componentKey) throws
			ServiceException, QueryException
    {
        // A null certificate raises ServiceException 278, and a non-RSA private key fails the
        // cast. The public exponent and CRT fields are filled only for an RSAPrivateCrtKey.
        if (componentKey == null)
            throw new ServiceException(278,
                    "Have no Certificate to get private keys from");

        RsaKey3 rsaParams = new RsaKey3();
        RSAPrivateKey pk = (RSAPrivateKey)componentKey.getPrivateKey();
        rsaParams.modulus = toUnsignedBytes(pk.getModulus());
        rsaParams.privateExponent = toUnsignedBytes(pk.getPrivateExponent());

        if (pk instanceof RSAPrivateCrtKey)
        {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey)pk;
            rsaParams.publicExponent = toUnsignedBytes(crt.getPublicExponent());
            rsaParams.primeP = toUnsignedBytes(crt.getPrimeP());
            rsaParams.primeQ = toUnsignedBytes(crt.getPrimeQ());
            rsaParams.exponentP = toUnsignedBytes(
                    crt.getPrimeExponentP());
            rsaParams.exponentQ = toUnsignedBytes(
                    crt.getPrimeExponentQ());
            rsaParams.coefficient = toUnsignedBytes(
                    crt.getCrtCoefficient());
        }


        return rsaParams;
    }

    private RsaKey3 getRsaPublicKeyParams(KeyCertificate2 keyCert) throws ServiceException
    {
        // The type check runs before the rsaKeyParams override, so even the override needs an RSA
        // certificate. A null public key returns an RsaKey3 whose modulus and exponent are not set
        // here.
        if (keyCert == null || keyCert.getKeyType() != 1)
            throw new ServiceException(278,
                    "No RSA Public Key Available");

        if (rsaKeyParamsSet)
        {
            return rsaKeyParams;
        }

        RSAPublicKey pk = (RSAPublicKey)keyCert.getPublicKey();
        RsaKey3 rsaParams = new RsaKey3();

        if (pk != null)
        {
            rsaParams.modulus = toUnsignedBytes(pk.getModulus());
            rsaParams.publicExponent = toUnsignedBytes(pk.getPublicExponent());
        }
        return rsaParams;
    }

    private DsaKeyData2 getDsaPrivateKeyParams(KeyCertificate2 componentKey)
    {
        if (componentKey == null)
            throw new ServiceException(278,
                    "Have no Certificate to get private keys from");

        DSAPrivateKey pk = (DSAPrivateKey)componentKey.getPrivateKey();
        DsaKeyData2 dsaParams = new DsaKeyData2();

        DSAParams params = null;
        // A null private key or null params leave the matching fields unset instead of failing. A
        // non-DSA private key fails the cast.
        if (pk != null)
        {
            dsaParams.x = toUnsignedBytes(pk.getX());
            params = pk.getParams();
        }

        if (params != null)
        {
            dsaParams.p = toUnsignedBytes(params.getP());
            dsaParams.g = toUnsignedBytes(params.getG());
            dsaParams.q = toUnsignedBytes(params.getQ());
        }

        return dsaParams;
    }

    private DsaKeyData2 getDsaPublicKeyParams(KeyCertificate2 keyCert)
    {
        if (keyCert == null ||
				keyCert.getKeyType() != 2)
            throw new ServiceException(278,
                    "No DSA Public Key Available");

        DSAPublicKey pk = (DSAPublicKey)keyCert.getPublicKey();
        DsaKeyData2 dsaParams = null;

        // A missing public key raises the same ServiceException 278 as a wrong key type, so a
        // returned object is never null.
        if (pk != null)
        {
            dsaParams = new DsaKeyData2();
            DSAParams params = null;
            if (pk != null)
            {
                dsaParams.y = toUnsignedBytes(pk.getY());
                params = pk.getParams();
            }
            if (params != null)
            {
                dsaParams.p =
                    toUnsignedBytes(params.getP());
                dsaParams.g =
                    toUnsignedBytes(params.getG());
                dsaParams.q =
                    toUnsignedBytes(params.getQ());
            }
        }
        else
        {
            throw new ServiceException(278,
                    "No DSA Public Key Available");
        }

        return dsaParams;
    }

    private byte[] toUnsignedBytes(BigInteger bi)
    {
        if (bi == null)
            return null;
        // Re-reads the two's-complement bytes as an unsigned magnitude and then drops the sign
        // byte BigInteger adds when the top bit is set. Example: 128 encodes as 00 80 and comes
        // out as the single byte 80.
        BigInteger bi2 = new BigInteger(1, bi.toByteArray());
        return stripLeadingZero(bi2.toByteArray());
    }
}
