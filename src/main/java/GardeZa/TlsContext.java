/*
 * Holds the state of one TLS connection, including version, cipher suite, randoms, secrets,
 * certificates and the read and write cipher states, and derives handshake values from it. Version
 * predicates and hashAlgorithm decide which PRF, verify hash, signature hash and Finished label
 * are used. The key setters route client and server material into readState or writeState
 * according to isServer. Private helpers turn the JCA RSA and DSA keys, and an EC form, held in a
 * KeyContainer into the parameter objects that the sign, verify and RSA premaster methods pass to
 * CryptoUtils3. One 512-bit RSA key is generated lazily and shared by all instances.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class TlsContext
{
    /**
     * Decides which EngineHolder receives each side's keys and which label getFinishedLabel and
     * computeFinishedHash pick.
     */
    public boolean isServer = true;
    public boolean resumed = false;
    public short protocolVersion;
    public short cipherSuite;
    public byte[] clientRandom;
    public byte[] serverRandom;
    public byte[] verifyData;
    public byte[] prfSeed;
    public KeyContainer peerCertificate = null;
    public int hashAlgorithm = 0;
    public KeyContainer localCertificate;
    public DhKeyAgreement rsaKeyInfo;
    /**
     * Once setRsaParams has run, extractRsaPublic returns these parameters instead of the
     * certificate's key. This affects premaster encryption and RSA signature checks.
     */
    private EncryptedKeyParts rsaParams;
    private boolean rsaParamsSet = false;
    public EngineHolder readState = new EngineHolder();
    public EngineHolder writeState = new EngineHolder();
    public byte[] sessionKeys;
    public byte[] sessionId;
    public byte[] preMasterSecret;
    public byte[] masterSecret;
    public byte[] sessionTicket;
    public byte[] handshakeMessages;
    public int signatureScheme;
    public byte[] handshakeHash;
    public int peerSignatureScheme;
    public boolean handshakeDone;
    public int negotiatedGroup;
    public byte[] keyBlock;
    public DhKeyAgreement keyExchange;
    public short clientVersion;
    public boolean helloRetried;
    public int retryGroup;
    public boolean certificateRequested;
    public byte[] certificateRequestContext;
    public byte[] preSharedKey;
    public byte[] clientTrafficKey;
    public byte[] serverTrafficKey;
    public byte[] clientTrafficIv;
    public byte[] serverTrafficIv;
    public byte[] exporterSecret;

    /**
     * The ordered predicates compare protocolVersion numerically, so a value accepted by
     * isTls13Version, such as 772, also satisfies isAtLeastTls11 and isAtLeastTls12.
     */
    public boolean isTls10() { return protocolVersion == 768; }
    public boolean isAtLeastTls11() { return protocolVersion >= 769; }
    public boolean isAtLeastTls12() { return protocolVersion >= 770; }
    public boolean isTls12() { return protocolVersion == 771; }
    public boolean usesTls13() { return isTls13Version(protocolVersion); }
    public CipherSuite getCipherSpec(boolean write) { return write?writeState.cipher:readState.cipher; }
    /**
     * A direction counts as encrypted once its EngineHolder reports isFinished.
     */
    public boolean isWriteEncrypted() { return writeState.isFinished(); }
    public boolean isReadEncrypted() { return readState.isFinished(); }
    public void setRsaParams(EncryptedKeyParts params) { rsaParams = params; rsaParamsSet = true; }
        /**
         * Checks sources in order: the key agreement's own bit count, then 512 when the temporary
         * export key is used, then the modulus bit length of the local private key on a server or
         * the peer public key on a client. Any exception gives 0.
         */
        public int getRsaKeyBits()
    {
        if(rsaKeyInfo!=null)
            return rsaKeyInfo.getKeyBits();

        if(needsLargeRsaKey())
            return 512;

        try{
            EncryptedKeyParts pubKey = isServer?extractRsaPrivate(localCertificate):extractRsaPublic(peerCertificate);
            return new BigInteger(1,pubKey.modulus).bitLength();
        }catch(Exception e){}
        return 0;
    }

    public void setReadKeys(byte[] key, byte[] iv) throws CryptoException3 {
        // A server puts this pair into writeState and a client into readState. setWriteKeys does
        // the opposite, so the two calls must not be swapped.
        if(isServer) writeState.updateWithNonce(key,iv);
        else readState.updateWithNonce(key,iv);
    }
    public void setWriteKeys(byte[] key, byte[] iv) throws CryptoException3 {
        if(isServer) readState.updateWithNonce(key,iv);
        else writeState.updateWithNonce(key,iv);
    }

    /**
     * A server gives server_write_key to readState and client_write_key to writeState, and a
     * client does the reverse. setInitVectors routes IVs the same way, so keys and IVs land in the
     * same holder.
     */
    public void setKeyMaterial(byte[] client_write_key, byte[] server_write_key) throws CryptoException3 {
        if(isServer) {
            readState.update(server_write_key);
            writeState.update(client_write_key);
        } else {
            readState.update(client_write_key);
            writeState.update(server_write_key);
        }
    }
    public void setInitVectors(byte[] client_write_iv, byte[] server_write_iv) throws ConfigException {
        if(isServer) {
            readState.absorb(server_write_iv);
            writeState.absorb(client_write_iv);
        } else {
            readState.absorb(client_write_iv);
            writeState.absorb(server_write_iv);
        }
    }
    /**
     * Accepts 772 and the six consecutive values 32530 to 32535. isSupportedVersion applies the
     * same test.
     */
    public static boolean isTls13Version(int version)
    {
        return version==772
            || version==32530
            || version==32531
            || version==32532
            || version==32533
            || version==32534
            || version==32535;
    }
    public static boolean isSupportedVersion(int version) { return isTls13Version(version); }
    /**
     * Both bounds are strict. For example, isTls13VersionBefore(32532, 32533) is true,
     * isTls13VersionBefore(32533, 32533) is false, and 772 counts as before 32533 because it is
     * numerically smaller.
     */
    public static boolean isTls13VersionBefore(int version, int version2_exclude) { return isTls13Version(version)&&(version<version2_exclude); }
    public static boolean isTls13VersionAfter(int version, int version2_min) { return isTls13Version(version)&&(version>version2_min); }
    /**
     * Reads the hash type from the read-side cipher for the current version, so protocolVersion
     * and readState.cipher must be set first. computeVerifyHash, computePrf and generateSignature
     * all depend on the result.
     */
    public void updateHashVersion()
    {
        hashAlgorithm = readState.cipher.getCipherTypeFor(protocolVersion);
    }
    public byte[] computeVerifyHash(byte[] messages) throws CryptoException3 {
        // 0 selects the combined MD5SHA1 digest, 1 SHA256 and 2 SHA384. Any other value raises
        // ApiException 276.
        switch(hashAlgorithm)
        {
            case 0:
                return CryptoUtils3.createKeyAgreement("MD5SHA1").digest(messages);
            case 1:
                return CryptoUtils3.createMac("SHA256").digest(messages);

            case 2:
                return CryptoUtils3.createMac("SHA384").digest(messages);
        }
        throw new ApiException(276,"Unsupported TLS version.");
    }

    /**
     * Hashes the certificate-verify content: 64 spaces, a context label,
     * a zero byte and the hash of the messages.
     *
     * @param messages The messages to get the hash for
     */

    public byte[] computeFinishedHash(byte[] messages,boolean atClient) throws CryptoException3 {
        byte[] inner = computeVerifyHash(messages);
        ByteArrayBuilder b = new ByteArrayBuilder();
        for(int q=0;q<64;q++)
            b.appendByte((byte)0x20);
        // On a server, atClient picks the client label. On a client it picks the server label, so
        // the label always names the side being verified.
        if(isServer)
        {
            if(atClient)
                b.appendBytes2(TlsConstants.LABEL_CLIENT_CERTIFICATE_VERIFY);
            else
                b.appendBytes2(TlsConstants.LABEL_SERVER_CERTIFICATE_VERIFY);
        }
        else
        {
            if(atClient)
                b.appendBytes2(TlsConstants.LABEL_SERVER_CERTIFICATE_VERIFY);
            else
                b.appendBytes2(TlsConstants.LABEL_CLIENT_CERTIFICATE_VERIFY);
        }
        b.appendByte((byte)0x00);
        b.appendBytes2(inner);
        // When atClient is true, the outer hash comes from peerSignatureScheme, otherwise from
        // signatureScheme.
        byte[] proof = CryptoUtils3.createMac(
            TlsConstants.getSignatureHashName(
                atClient?peerSignatureScheme:signatureScheme
            )
        ).digest(b.toBytes());
        return proof;
    }

    /**
     * finishedAtClient true yields the peer's label (the client's on a server, the server's on a
     * client), and false yields this side's own label. When isTls10 holds, the SSL3 sender
     * constants replace the TLS labels.
     */
    public byte[] getFinishedLabel(boolean finishedAtClient) {
        if(finishedAtClient) {
            if(isTls10()) {
                return isServer ? TlsConstants.SSL3_SENDER_CLIENT : TlsConstants.SSL3_SENDER_SERVER;
            } else {
                return isServer ? TlsConstants.LABEL_CLIENT_FINISHED : TlsConstants.LABEL_SERVER_FINISHED;
            }
        } else {
            if(isTls10()) {
                return isServer ? TlsConstants.SSL3_SENDER_SERVER : TlsConstants.SSL3_SENDER_CLIENT;
            } else {
                return isServer ? TlsConstants.LABEL_SERVER_FINISHED : TlsConstants.LABEL_CLIENT_FINISHED;
            }
        }
    }
    public SessionEntry createSession() { return new SessionEntry(sessionId, masterSecret); }
    public SessionToken getParams() { return new SessionToken(clientRandom,serverRandom); }

    /**
     * Copies only the resumable session fields, and arrays are assigned by reference, so both
     * contexts share them. isServer, the cipher states, sessionId and the other handshake fields
     * keep this context's values.
     */
    public void copyFrom(TlsContext other)
    {
        verifyData = other.verifyData;
        cipherSuite = other.cipherSuite;
        resumed = other.resumed;
        serverRandom = other.serverRandom;
        rsaParams = other.rsaParams;
        rsaParamsSet = other.rsaParamsSet;
        localCertificate = other.localCertificate;
        peerCertificate = other.peerCertificate;
        protocolVersion = other.protocolVersion;
        masterSecret = other.masterSecret;
        clientRandom = other.clientRandom;
        hashAlgorithm = other.hashAlgorithm;
    }
    /**
     * Applies only when the read cipher is export-grade. It returns true for a local RSA modulus
     * over 512 bits, so 1024 bits gives true and 512 bits gives false. It also returns true when
     * there is no local certificate or the key cannot be read.
     */
    public boolean needsLargeRsaKey()
    {
        if(readState.cipher.isExportGrade())
        {
            // Export ciphers need the temporary 512-bit key when the certificate key is larger than 512 bits.
            if(localCertificate!=null)
            {
                try{
                    EncryptedKeyParts priv = extractRsaPrivate(localCertificate);
                    BigInteger pubKey = new BigInteger(1,priv.modulus);
                    return pubKey.bitLength()>512;
                }catch(ConfigException e){}
            }
            return true; // Use the temporary key if the key size can't be checked
        }
        return false;
    }
    private static EncryptedKeyParts exportRsaKey;
    private static Object exportRsaLock = new Object();
    private static boolean exportRsaReady = false;
    /**
     * The second check inside the lock stops two threads from both generating a key. If generation
     * throws, exportRsaReady stays false and the next call tries again.
     */
    public static EncryptedKeyParts getExportRsaKey() throws CryptoException3
    {
        if(!exportRsaReady)
        {
            synchronized(exportRsaLock)
            {
                if(!exportRsaReady)
                {
                    RsaEngine gen = (RsaEngine)CryptoUtils3.createKeyPairGenerator("RSA");
                    CryptoUtils3.setSecurityLevel(gen,512);
                    exportRsaKey = gen.generateKey(true);
                    exportRsaReady = true;
                }
            }
        }
        return exportRsaKey;
    }

    /**
     * A non-empty label is joined with random through TlsConstants.concat before the PRF, while an
     * empty label leaves the seed as random alone.
     */
    public byte[] encryptWithLabel(byte[] key, byte[] label, byte[] random, int length) throws Exception {
        byte[] seed = random;

        if(label.length>0) {
            seed = TlsConstants.concat(label, random);
        }
        byte[] out = computePrf(key,seed,length);
        return out;
    }

    /**
     * When isTls10 holds, the SSL3 function is used regardless of hashAlgorithm. Otherwise 1
     * selects SHA-256 and 2 SHA-384, and every other value, including 0, falls back to MD5/SHA-1
     * instead of throwing.
     */
    public byte[] computePrf(byte[] key, byte[] seed, int length) throws Exception {

        byte[] out;

        if (isTls10()) {
            out = PrfFunctions.ssl3(key, seed, length);
        } else {
            if (hashAlgorithm == 1) {
                out = PrfFunctions.sha256(key, seed, length);
            } else if(hashAlgorithm == 2) {
                out = PrfFunctions.sha384(key, seed, length);
            } else {
                out = PrfFunctions.md5Sha1(key, seed, length);
            }
        }

        return out;
    }
    /**
     * Only key type 1 is accepted. The ciphertext gets a two-byte length prefix only when
     * protocolVersion is at least 769. Because sz equals enc.length, the offset is 0 and the whole
     * ciphertext is written.
     */
    public void writeEncryptedPremaster(byte[] preMaster, PacketBuffer os) throws Exception {
        KeyContainer data = peerCertificate;
        if(data.getKeyType()==1)
        {
            byte[] enc = CryptoUtils3.encryptData(extractRsaPublic(data),preMaster,false);
            int sz = enc.length;
            if(isAtLeastTls11())
                os.writeUInt16(sz);
            os.writeBytes(enc,enc.length-sz,sz);
        }else
            throw new ApiException(278,"Public Key Encryption only supported with RSA certificates");
    }
    public byte[] decryptPremaster(byte[] data) throws Exception {
        KeyContainer cont = localCertificate;
        if(cont.getKeyType()==1)
        {
            // The temporary 512-bit key is used whenever needsLargeRsaKey holds, which matches the
            // key advertised for export-grade suites. The decrypted block then has one leading
            // zero byte removed.
            EncryptedKeyParts prms = needsLargeRsaKey()?getExportRsaKey():extractRsaPrivate(cont);
            return stripLeadingZero(CryptoUtils3.decryptData(prms,data,false));
        }else
            throw new ApiException(278,"Public Key Encryption only supported with RSA certificates");
    }

    /**
     * Verifies a signature with the peer certificate's public key.
     *
     * @param signature  The signature
     * @param challenge  The data against which the signature is verified
     * @param signer     The hash or signature algorithm name
     * @return true, iif the signature was successfully verified,
     *         false otherwise
     * @throws Exception in case of an error with the crypto
     */

    public boolean verifySignature(byte[] signature, byte[] challenge, String signer) throws Exception {
        return verifySignatureWith(peerCertificate,signature,challenge,signer);
    }
    /**
     * The parameter shadows the field of the same name, which is why verifySignature passes the
     * field explicitly. Type 1 is checked as RSA, with PSS chosen from this side's
     * signatureScheme, and type 3 as EC. Every other type goes to extractDsaPublic, which throws
     * ApiException 278 unless the type is 2.
     */
    public boolean verifySignatureWith(KeyContainer peerCertificate, byte[] signature, byte[] challenge, String signer) throws Exception {
        if(peerCertificate.getKeyType()==1)
        {
            return CryptoUtils3.verifyWithOptions(extractRsaPublic(peerCertificate),challenge,signature,signer,isRsaPssScheme(signatureScheme),signer,-1);
        }
        else if(peerCertificate.getKeyType()==3)
        {
            return CryptoUtils3.verifyWithDefaults(extractEcPublic(peerCertificate),challenge,signature,signer);
        }
        else
        {
            DsaParams data = extractDsaPublic(peerCertificate);
            return CryptoUtils3.verifyWithDefaults(data, challenge, signature, signer);
        }
    }

    /**
     * Signs the given data with the local certificate's private key.
     *
     * @param toSign           data to be signed
     * @return signature
     */
    public byte[] generateSignature(byte[] toSign) throws CryptoException3
    {
        KeyContainer localCert = localCertificate;
        if(localCert.getKeyType()==1)
        {
            // The hash name follows hashAlgorithm and defaults to MD5SHA1. Under TLS 1.3 it is
            // replaced by the hash of peerSignatureScheme, which also decides the PSS flag.
            String signer = "MD5SHA1";
            if(hashAlgorithm==1) signer= "SHA256";
            if(hashAlgorithm==2) signer= "SHA384";

            EncryptedKeyParts priv = extractRsaPrivate(localCert);
            if(usesTls13())
                signer = TlsConstants.getSignatureHashName(peerSignatureScheme);

            byte[] result = CryptoUtils3.signWithFlag(priv,toSign,signer,isRsaPssScheme(peerSignatureScheme));
            return result;
        }
        else if(localCert.getKeyType()==3)
        {
            String signer = "MD5SHA1";
            if(hashAlgorithm==1) signer= "SHA256";
            if(hashAlgorithm==2) signer= "SHA384";
            if(usesTls13())
                signer = TlsConstants.getSignatureHashName(peerSignatureScheme);

            byte[] result = CryptoUtils3.signWithOptions(extractEcPublic(localCert),toSign,signer,false,null,0,true);
            return result;
        }
        // Key types other than 1 and 3 are signed as DSA with SHA1. The raw output is split after
        // 20 bytes, so a 40-byte signature gives 20-byte r and s.
        byte[] sig = CryptoUtils3.signWithDefaults(extractDsaPrivate(localCert),toSign,"SHA1");
        byte[] r = new byte[20];
        byte[] s = new byte[sig.length-r.length];
        System.arraycopy(sig,0,r,0,r.length);
        System.arraycopy(sig,r.length,s,0,s.length);
        {
            // DER sequence of the two integers r and s
            BerCodec tmp = new BerCodec();
            tmp.beginSequence();
            tmp.writeOctetString(r,2);
            tmp.writeOctetString(s,2);
            return tmp.toBytes();
        }
    }

    /**
     * Removes one leading zero byte at most: {0,0,5} becomes {0,5}. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] stripLeadingZero(byte[] data)
    {
        if(data[0]==0)
        {
            byte[] tmp = new byte[data.length-1];
            System.arraycopy(data,1,tmp,0,tmp.length);
            return tmp;
        }
        return data;
    }

    private EncryptedKeyParts extractRsaPrivate(KeyContainer cert) throws ApiException, ConfigException
    {
        if(cert==null)
            throw new ApiException(278,"Have no Certificate to get private keys from");

        EncryptedKeyParts priv = new EncryptedKeyParts();
        // The private key is cast to RSAPrivateKey. The CRT fields are filled only when it is an
        // RSAPrivateCrtKey, and stay unset otherwise.
        RSAPrivateKey pk = (RSAPrivateKey)cert.getPrivateKey();
        priv.modulus = toUnsignedBytes(pk.getModulus());
        priv.privateExponent = toUnsignedBytes(pk.getPrivateExponent());
        if(pk instanceof RSAPrivateCrtKey) {
            priv.publicExponent = toUnsignedBytes(((RSAPrivateCrtKey) pk).getPublicExponent());
            priv.prime1 = toUnsignedBytes(((RSAPrivateCrtKey) pk).getPrimeP());
            priv.prime2 = toUnsignedBytes(((RSAPrivateCrtKey) pk).getPrimeQ());
            priv.exponent1 = toUnsignedBytes(((RSAPrivateCrtKey) pk).getPrimeExponentP());
            priv.exponent2 = toUnsignedBytes(((RSAPrivateCrtKey) pk).getPrimeExponentQ());
            priv.coefficient = toUnsignedBytes(((RSAPrivateCrtKey) pk).getCrtCoefficient());
        }
        return priv;
    }

    private EncryptedKeyParts extractRsaPublic(KeyContainer cert) throws ApiException {
        if(cert==null || cert.getKeyType() != 1)
            throw new ApiException(278,"No RSA Public Key Available");
        // The override is returned only after the key-type check, so the certificate must still
        // report RSA.
        if(rsaParamsSet) return rsaParams;

        RSAPublicKey pk = (RSAPublicKey)cert.getPublicKey();
        EncryptedKeyParts pub = new EncryptedKeyParts();
        // A null public key yields parameters with no modulus or exponent set.
        if(pk!=null) {
            pub.modulus = toUnsignedBytes(pk.getModulus());
            pub.publicExponent = toUnsignedBytes(pk.getPublicExponent());
        }
        return pub;
    }


    /**
     * Performs no key-type check. A null private key leaves every field unset.
     */
    private DsaParams extractDsaPrivate(KeyContainer cert) {
        if(cert==null)
            throw new ApiException(278,"Have no Certificate to get private keys from");

        DSAPrivateKey pk = (DSAPrivateKey)cert.getPrivateKey();
        DsaParams priv = new DsaParams();
        DSAParams params = null;
        if(pk!=null)
        {
            priv.x = toUnsignedBytes(pk.getX());
            params = pk.getParams();
        }
        if(params!=null)
        {
            priv.p = toUnsignedBytes(params.getP());
            priv.g = toUnsignedBytes(params.getG());
            priv.q = toUnsignedBytes(params.getQ());
        }

        return priv;
    }
    private DsaParams extractDsaPublic(KeyContainer cert) {
        if(cert == null || cert.getKeyType() != 2)
            throw new ApiException(278,"No DSA Public Key Available");

        DSAPublicKey pk = (DSAPublicKey)cert.getPublicKey();
        if(pk==null)
            throw new ApiException(278,"No DSA Public Key Available");

        DsaParams pub = new DsaParams();
        DSAParams params = null;
        if(pk!=null)
        {
            pub.y = toUnsignedBytes(pk.getY());
            params = pk.getParams();
        }
        if(params!=null)
        {
            pub.p = toUnsignedBytes(params.getP());
            pub.g = toUnsignedBytes(params.getG());
            pub.q = toUnsignedBytes(params.getQ());
        }
        return pub;
    }

    private SecurityParameters2 extractEcPublic(KeyContainer cert)
    {
        return (SecurityParameters2)KeyCertUtil.toEcKey(cert);
    }

    /**
     * toByteArray is two's complement and may carry a sign byte. Rebuilding with signum 1 and
     * stripping one zero gives the unsigned magnitude: 128 becomes {0x00,0x80} and then {0x80},
     * and 0 becomes an empty array. Null gives null.
     */
    private byte[] toUnsignedBytes(BigInteger value)
    {
        if(value==null) return null;
        return stripLeadingZero(new BigInteger(1,value.toByteArray()).toByteArray());
    }
    /**
     * True only when usesTls13 holds and the scheme is one of the three listed codes.
     */
    private boolean isRsaPssScheme(int preferredSigScheme) {
        return this.usesTls13() && (preferredSigScheme == 0x0804
                || preferredSigScheme == 0x0805
                || preferredSigScheme == 0x0806);
    }
}
