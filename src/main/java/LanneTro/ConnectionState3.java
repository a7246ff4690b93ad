package LanneTro;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * The state of one TLS connection (pending or active) as SslEngine negotiates it: version,
 * randoms, secrets, the read and write cipher states, certificates and TLS 1.3 traffic keys.
 */
class ConnectionState3
{
    public boolean isClient = true;
    public short version;
    public short clientVersion;
    public byte[] clientRandom;
    public byte[] serverRandom;
    public byte[] sessionId;
    public byte[] masterSecret;
    public KeyCertificate localCertificate;
    public KeyCertificate peerCertificate;
    /** 0 = MD5 plus SHA-1, 1 = SHA-256, 2 = SHA-384 */
    public int prfHashType = 0;
    private RsaKey3 rsaKeyPair;
    private boolean rsaKeyPairSet = false;
    public KeyExchange2 keyExchange;
    public CryptoState readState = new CryptoState();
    public CryptoState writeState = new CryptoState();
    public int ourSignatureScheme;
    public int peerSignatureScheme;
    public boolean helloRetried;
    public int retryGroup;
    public byte[] cookie;
    public boolean certificateRequested;
    public byte[] certRequestContext;
    public byte[] psk;
    public byte[] clientTrafficKey;
    public byte[] serverTrafficKey;
    public byte[] clientTrafficIv;
    public byte[] serverTrafficIv;
    public byte[] exporterSecret;

    public boolean isSsl3() { return version == 768; }
    public boolean isTls() { return version >= 769; }
    public boolean usesExplicitIv() { return version >= 770; }
    public boolean isTls12() { return version == 771; }
    public boolean isTls13() { return isTls13Version(version); }
    public CipherSuite getFinishedCipher(boolean write) { return write ? writeState.cipher : readState.cipher; }
    public boolean isWriteEncrypted() { return writeState.isFinished(); }
    public boolean isReadEncrypted() { return readState.isFinished(); }
    public void setRsaKeyPair(RsaKey3 keyPair) { rsaKeyPair = keyPair; rsaKeyPairSet = true; }

    public int getKeyExchangeStrength()
    {
        if (needsTempRsaKey())
            return 512;
        try {
            RsaKey3 key = isClient ? rsaPublicKey(peerCertificate) : rsaPrivateKey(localCertificate);
            return new BigInteger(1, key.modulus).bitLength();
        } catch (Exception e) {}
        return 0;
    }

    public void setClientKeys(byte[] key, byte[] iv) throws CryptoException3 {
        if (isClient) writeState.cipher.initKeys(key, iv);
        else readState.cipher.initKeys(key, iv);
    }

    public void setServerKeys(byte[] key, byte[] iv) throws CryptoException3 {
        if (isClient) readState.cipher.initKeys(key, iv);
        else writeState.cipher.initKeys(key, iv);
    }

    public void setMacKeys(byte[] clientMacKey, byte[] serverMacKey) throws CryptoException3 {
        if (isClient) {
            readState.cipher.setKey(serverMacKey);
            writeState.cipher.setKey(clientMacKey);
        } else {
            readState.cipher.setKey(clientMacKey);
            writeState.cipher.setKey(serverMacKey);
        }
    }

    public void setIvs(byte[] clientIv, byte[] serverIv) {
        if (isClient) {
            readState.cipher.setIv(serverIv);
            writeState.cipher.setIv(clientIv);
        } else {
            readState.cipher.setIv(clientIv);
            writeState.cipher.setIv(serverIv);
        }
    }

    public static boolean isTls13Version(short version)
    {
        return version == 772
            || version == 32530
            || version == 32531
            || version == 32532
            || version == 32533
            || version == 32534
            || version == 32535;
    }

    /** True for TLS 1.2 and every TLS 1.3 version, which use the suite's own PRF hash. */
    public static boolean isTls12Variant(short version) { return version == 771 || isTls13Version(version); }

    public static boolean isBeforeDraft(short version, int draftExclusive) { return isTls13Version(version) && version < draftExclusive; }

    public static boolean isAtLeastDraft(short version, int draftMinimum) { return isTls13Version(version) && version >= draftMinimum; }

    public void initHandshakeDigests()
    {
        prfHashType = readState.cipher.getRecordFlag(version);
    }

    public byte[] hashHandshake(byte[] messages) throws CryptoException3 {
        switch (prfHashType)
        {
            case 0:
                return DigestFactory.createLegacy("MD5SHA1").digest(messages);
            case 1:
                return DigestFactory.create("SHA256").digest(messages);
            case 2:
                return DigestFactory.create("SHA384").digest(messages);
        }
        throw new PacketException(276, "Unsupported TLS version.");
    }

    /**
     * Hashes the TLS 1.3 certificate-verify content: 64 spaces, the context label, a zero byte
     * and the hash of the messages.
     */
    public byte[] hashForCertificateVerify(byte[] messages, boolean ownSignature) throws Exception {
        byte[] inner = hashHandshake(messages);
        PacketBuffer b = new PacketBuffer();
        for (int q = 0; q < 64; q++)
            b.writeByteValue(0x20);
        if (isClient == ownSignature)
            b.writeBytes(TlsUtils.clientCertificateVerifyContext);
        else
            b.writeBytes(TlsUtils.serverCertificateVerifyContext);
        b.writeByteValue(0);
        b.writeBytes(inner);
        return DigestFactory.create(TlsUtils.signatureSchemeHash(ownSignature ? ourSignatureScheme : peerSignatureScheme)).digest(b.toByteArray());
    }

    public byte[] getFinishedLabel(boolean ownFinished) {
        boolean clientLabel = ownFinished == isClient;
        if (isSsl3())
            return clientLabel ? TlsUtils.clientLabel : TlsUtils.serverLabel;
        return clientLabel ? TlsUtils.clientFinished : TlsUtils.serverFinished;
    }

    public SessionKey createSessionInfo() { return new SessionKey(sessionId, masterSecret); }

    public void copyFrom(ConnectionState3 other)
    {
        serverRandom = other.serverRandom;
        rsaKeyPair = other.rsaKeyPair;
        rsaKeyPairSet = other.rsaKeyPairSet;
        localCertificate = other.localCertificate;
        peerCertificate = other.peerCertificate;
        version = other.version;
        masterSecret = other.masterSecret;
        sessionId = other.sessionId;
        clientRandom = other.clientRandom;
        prfHashType = other.prfHashType;
    }

    public boolean needsTempRsaKey()
    {
        if (readState.cipher.isExport())
        {
            // Export suites need the temporary 512-bit key when the certificate key is larger.
            if (localCertificate != null)
            {
                try {
                    RsaKey3 priv = rsaPrivateKey(localCertificate);
                    return new BigInteger(1, priv.modulus).bitLength() > 512;
                } catch (PacketException e) {}
            }
            return true;
        }
        return false;
    }

    private static RsaKey3 tempRsaKey;
    private static final Object tempRsaLock = new Object();

    public static RsaKey3 generateRsaKeyPair() throws CryptoException2
    {
        synchronized (tempRsaLock)
        {
            if (tempRsaKey == null)
            {
                AsymmetricAlgorithm gen = DigestFactory.createAsymmetric("RSA");
                DigestFactory.setAsymmetricParam(gen, 512);
                tempRsaKey = (RsaKey3) DigestFactory.getAsymmetricValue(gen, true);
            }
            return tempRsaKey;
        }
    }

    public byte[] prf(byte[] secret, byte[] label, byte[] seed, int length) throws Exception {
        if (label.length > 0)
            seed = TlsUtils.concat(label, seed);
        return derive(secret, seed, length);
    }

    public byte[] derive(byte[] secret, byte[] seed, int length) throws Exception {
        if (isSsl3())
            return Hkdf.deriveSsl3(secret, seed, length);
        if (prfHashType == 1)
            return Hkdf.deriveSha256(secret, seed, length);
        if (prfHashType == 2)
            return Hkdf.deriveSha384(secret, seed, length);
        return Hkdf.deriveMd5Sha1(secret, seed, length);
    }

    public void encryptPreMasterSecret(byte[] preMaster, PacketBuffer os) throws Exception {
        if (peerCertificate.getKeyType() != 1)
            throw new PacketException(278, "Public Key Encryption only supported with RSA certificates");
        byte[] enc = DigestFactory.encryptPublic(rsaPublicKey(peerCertificate), preMaster, false);
        if (isTls())
            os.writeShortValue(enc.length);
        os.writeBytes(enc);
    }

    public byte[] decryptPreMasterSecret(byte[] data) throws Exception {
        if (localCertificate.getKeyType() != 1)
            throw new PacketException(278, "Public Key Encryption only supported with RSA certificates");
        RsaKey3 key = needsTempRsaKey() ? generateRsaKeyPair() : rsaPrivateKey(localCertificate);
        return stripLeadingZero(DigestFactory.decryptPublic(key, data, false));
    }

    /** Verifies a signature made with the peer certificate's key. */
    public boolean verifySignature(byte[] data, byte[] signature, String hashName) throws Exception {
        int type = peerCertificate.getKeyType();
        if (type == 1)
            return DigestFactory.verifyDataFlagged(rsaPublicKey(peerCertificate), signature, data, hashName, isRsaPssScheme(peerSignatureScheme), hashName, -1);
        if (type == 3)
            return DigestFactory.verifyDataDefault(CertUtils.getKeyInfo(peerCertificate), signature, data, hashName);
        return DigestFactory.verifyDataDefault(dsaPublicKey(peerCertificate), signature, data, hashName);
    }

    /** Signs the given data with the local certificate's private key. */
    public byte[] sign(byte[] data) throws Exception
    {
        int type = localCertificate.getKeyType();
        String hashName = "MD5SHA1";
        if (prfHashType == 1) hashName = "SHA256";
        if (prfHashType == 2) hashName = "SHA384";
        if (isTls13())
            hashName = TlsUtils.signatureSchemeHash(ourSignatureScheme);
        if (type == 1)
            return DigestFactory.signDataFlagged(rsaPrivateKey(localCertificate), data, hashName, isRsaPssScheme(ourSignatureScheme));
        if (type == 3)
            return DigestFactory.signDataDefault(CertUtils.getKeyInfo(localCertificate), data, hashName);
        byte[] sig = DigestFactory.signDataDefault(dsaPrivateKey(localCertificate), data, "SHA1");
        byte[] r = new byte[20];
        byte[] s = new byte[sig.length - r.length];
        System.arraycopy(sig, 0, r, 0, r.length);
        System.arraycopy(sig, r.length, s, 0, s.length);
        // DER sequence of the two integers r and s
        return DigestFactory.encodeDerSignature(r, s);
    }

    public static byte[] stripLeadingZero(byte[] data)
    {
        if (data[0] == 0)
        {
            byte[] tmp = new byte[data.length - 1];
            System.arraycopy(data, 1, tmp, 0, tmp.length);
            return tmp;
        }
        return data;
    }

    private RsaKey3 rsaPrivateKey(KeyCertificate cert)
    {
        if (cert == null)
            throw new PacketException(278, "Have no Certificate to get private keys from");
        RsaKey3 priv = new RsaKey3();
        RSAPrivateKey pk = (RSAPrivateKey) cert.getPrivateKey();
        priv.modulus = toUnsignedBytes(pk.getModulus());
        priv.privateExponent = toUnsignedBytes(pk.getPrivateExponent());
        if (pk instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) pk;
            priv.publicExponent = toUnsignedBytes(crt.getPublicExponent());
            priv.primeP = toUnsignedBytes(crt.getPrimeP());
            priv.primeQ = toUnsignedBytes(crt.getPrimeQ());
            priv.exponentP = toUnsignedBytes(crt.getPrimeExponentP());
            priv.exponentQ = toUnsignedBytes(crt.getPrimeExponentQ());
            priv.coefficient = toUnsignedBytes(crt.getCrtCoefficient());
        }
        return priv;
    }

    private RsaKey3 rsaPublicKey(KeyCertificate cert)
    {
        if (cert == null || cert.getKeyType() != 1)
            throw new PacketException(278, "No RSA Public Key Available");
        if (rsaKeyPairSet)
            return rsaKeyPair;
        RSAPublicKey pk = (RSAPublicKey) cert.getPublicKey();
        RsaKey3 pub = new RsaKey3();
        if (pk != null) {
            pub.modulus = toUnsignedBytes(pk.getModulus());
            pub.publicExponent = toUnsignedBytes(pk.getPublicExponent());
        }
        return pub;
    }

    private DsaKeyData2 dsaPrivateKey(KeyCertificate cert)
    {
        if (cert == null)
            throw new PacketException(278, "Have no Certificate to get private keys from");
        DSAPrivateKey pk = (DSAPrivateKey) cert.getPrivateKey();
        DsaKeyData2 priv = new DsaKeyData2();
        DSAParams params = null;
        if (pk != null) {
            priv.x = toUnsignedBytes(pk.getX());
            params = pk.getParams();
        }
        if (params != null) {
            priv.p = toUnsignedBytes(params.getP());
            priv.g = toUnsignedBytes(params.getG());
            priv.q = toUnsignedBytes(params.getQ());
        }
        return priv;
    }

    private DsaKeyData2 dsaPublicKey(KeyCertificate cert)
    {
        if (cert == null || cert.getKeyType() != 2)
            throw new PacketException(278, "No DSA Public Key Available");
        DSAPublicKey pk = (DSAPublicKey) cert.getPublicKey();
        if (pk == null)
            throw new PacketException(278, "No DSA Public Key Available");
        DsaKeyData2 pub = new DsaKeyData2();
        pub.y = toUnsignedBytes(pk.getY());
        DSAParams params = pk.getParams();
        if (params != null) {
            pub.p = toUnsignedBytes(params.getP());
            pub.g = toUnsignedBytes(params.getG());
            pub.q = toUnsignedBytes(params.getQ());
        }
        return pub;
    }

    private static byte[] toUnsignedBytes(BigInteger value)
    {
        if (value == null) return null;
        return stripLeadingZero(new BigInteger(1, value.toByteArray()).toByteArray());
    }

    private boolean isRsaPssScheme(int scheme) {
        return isTls13() && (scheme == 0x0804 || scheme == 0x0805 || scheme == 0x0806);
    }
}
