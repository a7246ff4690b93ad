package LanneTro;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

// Negotiated TLS session state and the key operations used during the handshake
public class KeyBase2
{
   // Configuration
   public boolean isClient = true;
   /**
    * When true, the write direction is keyed for the client side even in server role, as
    * activateCipher and activateReadCipher swap read and write by isClient.
    */
   public boolean sendSwapped = false;

   // Negotiated parameters
   public short version;
   public short cipherSuite;
   public byte[] clientRandom;
   public byte[] serverRandom;
   public byte[] masterSecret;
   public byte[] sessionId;

   // Certificates
   public CertificateInfo3 localCertificate = null;
   /**
    * copyFrom carries this over; computePrfOutput treats any value other than 1 or 2 as MD5 plus
    * SHA-1, while hashHandshakeMessages throws for it.
    */
   public int hashAlgorithm = 0;  // 0=MD5SHA1, 1=SHA256, 2=SHA384
   public CertificateInfo3 peerCertificate;
   /**
    * Only meaningful while hasCachedKey is true; extractRsaPublicKey then returns it for any RSA
    * certificate.
    */
   private AttributeBag cachedPrivateKey;
   private boolean hasCachedKey = false;

   public KeyExchange3 signer;

   // Cipher states
   public CipherState readState = new CipherState();
   public CipherState writeState = new CipherState();

   public byte[] keyBlock;
   public byte[] clientMacKey;
   public byte[] serverMacKey;
   public byte[] clientIv;
   public byte[] serverIv;

   public byte[] verifyData;

   /**
    * Signature scheme code for the peer's signature; verifySignatureWithCert and client-side
    * CertificateVerify hashing read it.
    */
   public int hashIndex;
   public byte[] handshakeHash;
   /**
    * Signature scheme code for local signing under the TLS 1.3 handshake.
    */
   public int localSignatureScheme;

   public boolean extendedMasterSecret;

   public int compressionMethod;

   public byte[] pskIdentity;

   // Version Predicates (bool helpers)

   // Check if version is exactly 0x0300 (SSL 3.0)
   public boolean isTls10()
   {
      // Only 0x0300 matches, so this is true for SSL 3.0 and false for every TLS version.
      return version == 0x0300;
   }

   // Check if version is 0x0301 or later
   public boolean isTls10OrLater()
   {
      return version >= 0x0301;
   }

   // Check if version is 0x0302 or later
   public boolean isTls11OrLater()
   {
      return version >= 0x0302;
   }

   // Check if version is exactly 0x0303
   public boolean isTls12()
   {
      return version == 0x0303;
   }

   // Check if version uses the TLS 1.3 handshake protocol
   public boolean usesTls13Handshake()
   {
      return isTls13Version(version);
   }

   // Get the cipher parameters based on read or write direction
   public TlsCipherSuite getCipherParams(boolean isWriteDir)
   {
      return isWriteDir ? writeState.cipherSuite : readState.cipherSuite;
   }

   // Check if write cipher state is active (key set)
   public boolean isWriteActive()
   {
      return writeState.isActive();
   }

   // Check if read cipher state is active (key set)
   public boolean isReadActive()
   {
      return readState.isActive();
   }

   // Set an RSA key that is returned instead of the certificate's public key
   public void setCachedPrivateKey(AttributeBag privKey)
   {
      cachedPrivateKey = privKey;
      hasCachedKey = true;
   }

   // Get the key size in bits
   public int getKeyBitLength()
   {
      // If we have a key exchange algorithm, use its key size
      if (signer != null)
      {
         // A set signer overrides any certificate, so the RSA checks below are skipped.
         return signer.getKeySize();
      }

      // RSA export
      if (hasLargeRsaKey())
      {
         // Reached whenever hasLargeRsaKey is true, since the shared export key used then is
         // always 512 bits.
         return 512;
      }

      // regular RSA — extract from local certificate (client) or peer certificate (server)
      try
      {
         AttributeBag rsaParams;
         if (isClient)
         {
            rsaParams = extractRsaPublicKey(localCertificate);
         }
         else
         {
            // Server role reads the private key, so a peerCertificate without an RSA private key
            // falls into the catch and yields 0.
            rsaParams = extractRsaPrivateKey(peerCertificate);
         }

         // The modulus is the RSA key size
         BigInteger modulus = new BigInteger(1, rsaParams.modulus);
         return modulus.bitLength();
      }
      catch (Exception ex)
      {
         // Any failure, including a null certificate or a non-RSA key, reports 0 bits instead of
         // throwing.
         return 0;
      }
   }

   // Cipher Setup

   // Configure cipher states for write direction (based on local role)
   public void activateCipher(byte[] writeKey, byte[] writeIv) throws ProcessingException
   {
      if (isClient)
      {
         // In server role the keys land in readState, so callers pass keys for the
         // client-to-server direction here.
         writeState.setKeys(writeKey, writeIv);
      }
      else
      {
         readState.setKeys(writeKey, writeIv);
      }
   }

   // Configure cipher states for read direction (opposite of write)
   public void activateReadCipher(byte[] readKey, byte[] readIv) throws ProcessingException
   {
      if (isClient)
      {
         readState.setKeys(readKey, readIv);
      }
      else
      {
         writeState.setKeys(readKey, readIv);
      }
   }

   // Set MAC keys (client reads server MAC, writes client MAC)
   public void applyMacKeys(byte[] clientMac, byte[] serverMac) throws ProcessingException
   {
      if (isClient)
      {
         // Each side reads with the other side's MAC key, so swapping these breaks record
         // verification in both directions.
         readState.setMacKey(serverMac);
         writeState.setMacKey(clientMac);
      }
      else
      {
         readState.setMacKey(clientMac);
         writeState.setMacKey(serverMac);
      }
   }

   // Set IV keys (client reads server IV, writes client IV)
   public void applyIvKeys(byte[] clientIv, byte[] serverIv) throws ProcessingException
   {
      if (isClient)
      {
         readState.setIv(serverIv);
         writeState.setIv(clientIv);
      }
      else
      {
         readState.setIv(clientIv);
         writeState.setIv(serverIv);
      }
   }

   // TLS 1.3 Version Checks

   // Check if a protocol version number is 0x0304 (TLS 1.3) or one of 0x7F12-0x7F17
   public static boolean isTls13Version(int ver)
   {
      // 0x7F12 to 0x7F17 are accepted alongside 0x0304; isTls13VersionBefore and After compare the
      // raw numbers, so 0x0304 sorts below all of them.
      return ver == 0x0304 ||
             ver == 0x7F12 ||
             ver == 0x7F13 ||
             ver == 0x7F14 ||
             ver == 0x7F15 ||
             ver == 0x7F16 ||
             ver == 0x7F17;
   }

   // Check if a version is a TLS 1.3 version whose value is strictly before a given max
   public static boolean isTls13VersionBefore(int ver, int maxVersion)
   {
      return isTls13Version(ver) && ver < maxVersion;
   }

   // Check if a version is a TLS 1.3 version whose value is strictly after a given min
   public static boolean isTls13VersionAfter(int ver, int minVersion)
   {
      return isTls13Version(ver) && ver > minVersion;
   }

   // CipherSuite Hash Selection

   // Select the hash algorithm based on the cipher suite
   public void selectHashAlgorithm()
   {
      // The result is stored as the 0, 1 or 2 selector read by hashHandshakeMessages and
      // computePrfOutput.
      hashAlgorithm = readState.cipherSuite.getRecordLimit(version);
   }

   // Hash Computation for Finished Message

   // Hash the handshake messages with the algorithm selected by hashAlgorithm
   public byte[] hashHandshakeMessages(byte[] handshakes) throws ProcessingException
   {
      switch (hashAlgorithm)
      {
         case 0: // MD5 + SHA-1
            // MD5SHA1 is taken from the MAC engine factory while the SHA variants use the digest
            // factory; this order of cases matches the hashAlgorithm codes.
            return CryptoUtils.getMacEngine("MD5SHA1").digest(handshakes);
         case 1: // SHA-256
            return CryptoUtils.getDigestEngine("SHA256").digest(handshakes);
         case 2: // SHA-384
            return CryptoUtils.getDigestEngine("SHA384").digest(handshakes);
         default:
            throw new ConfigException(276, "Unsupported TLS version.");
      }
   }

   // Compute the CertificateVerify hash for TLS 1.3
   public byte[] computeCertificateVerifyHash(byte[] transcriptHash, boolean fromServer) throws ProcessingException
   {
      // The transcript hash is hashed again here before going into the signed content.
      byte[] hash = hashHandshakeMessages(transcriptHash);

      // Build the signed content
      ByteArrayBuffer2 signedContent = new ByteArrayBuffer2();
      // 64 bytes of 0x20
      for (int i = 0; i < 64; i++)
      {
         // The content is 64 spaces, the context string, a zero byte, then the hash, so e.g. a
         // 32-byte hash gives 64 + context + 1 + 32 bytes.
         signedContent.writeByte((byte)0x20);
      }
      // Context string
      if (isClient)
      {
         if (fromServer)
         {
            // In client role the context labels follow fromServer inverted compared with server
            // role; both branches must change together.
            signedContent.writeBytes(TlsUtils.clientCertificateVerifyContext);
         }
         else
         {
            signedContent.writeBytes(TlsUtils.serverCertificateVerifyContext);
         }
      }
      else
      {
         // server mode
         if (fromServer)
         {
            signedContent.writeBytes(TlsUtils.serverCertificateVerifyContext);
         }
         else
         {
            signedContent.writeBytes(TlsUtils.clientCertificateVerifyContext);
         }
      }
      // Separator byte
      signedContent.writeByte((byte)0x00);
      // Hash of the transcript
      signedContent.writeBytes(hash);

      // Hash the content with the hash of the signature scheme
      String hashAlg;
      if (fromServer)
      {
         // Server-sent content uses localSignatureScheme and client-sent content uses hashIndex to choose
         // the digest.
         hashAlg = TlsUtils.signatureSchemeHash(localSignatureScheme);
      }
      else
      {
         hashAlg = TlsUtils.signatureSchemeHash(hashIndex);
      }

      return CryptoUtils.getDigestEngine(hashAlg).digest(signedContent.toByteArray());
   }

   // Select the label for the given direction and the local role
   public byte[] getFinishedLabel(boolean beforeEncrypt)
   {
      // For SSL 3.0 the short labels are used; the TLS finished labels otherwise. The false branch
      // gives the peer's label for checking its Finished.
      if (beforeEncrypt)
      {
         if (isTls10())
         {
            return isClient ? TlsUtils.clientLabel : TlsUtils.serverLabel;
         }
         return isClient ? TlsUtils.clientFinished : TlsUtils.serverFinished;
      }
      else
      {
         if (isTls10())
         {
            return isClient ? TlsUtils.serverLabel : TlsUtils.clientLabel;
         }
         return isClient ? TlsUtils.serverFinished : TlsUtils.clientFinished;
      }
   }

   // Create a session entry from the client and server randoms
   public SessionKey createRandomBlock()
   {
      return new SessionKey(clientRandom, serverRandom);
   }

   // Copy the session parameters from another instance
   public void copyFrom(KeyBase2 from)
   {
      // Only session-resumption fields are copied; cipher states, key material, signer and
      // isClient stay as they are. Arrays are shared, not cloned.
      masterSecret = from.masterSecret;
      cipherSuite = from.cipherSuite;
      sendSwapped = from.sendSwapped;
      serverRandom = from.serverRandom;
      cachedPrivateKey = from.cachedPrivateKey;
      hasCachedKey = from.hasCachedKey;
      peerCertificate = from.peerCertificate;
      localCertificate = from.localCertificate;
      version = from.version;
      sessionId = from.sessionId;
      clientRandom = from.clientRandom;
      hashAlgorithm = from.hashAlgorithm;
   }

   // For export cipher suites: true unless the peer certificate's RSA key is at most 512 bits
   public boolean hasLargeRsaKey()
   {
      // Non-export suites always return false, so the shared export key is never used for them.
      if (readState.cipherSuite.isExport())
      {
         if (peerCertificate != null)
         {
            try
            {
               AttributeBag privKey = extractRsaPrivateKey(peerCertificate);
               BigInteger modulus = new BigInteger(1, privKey.modulus);
               return modulus.bitLength() > 512;
            }
            catch (ProcessingException ex)
            {
               // A failed key extraction counts as a large key, which sends callers to the shared
               // 512-bit key.
               return true;
            }
         }
         // Export suite without a peer certificate also counts as large.
         return true;
      }
      return false;
   }

   // Shared 512-bit RSA key, created on first use
   private static AttributeBag sharedRsaKey;
   private static Object rsaKeyLock = new Object();
   private static boolean rsaKeyReady = false;

   // Get or create the shared 512-bit RSA key
   public static AttributeBag getOrCreateSharedRsaKey() throws ProcessingException
   {
      // Double-checked creation under rsaKeyLock so the 512-bit key is generated once per process;
      // rsaKeyReady is set only after sharedRsaKey is assigned.
      if (!rsaKeyReady)
      {
         synchronized (rsaKeyLock)
         {
            if (!rsaKeyReady)
            {
               Connector kpg = (Connector)CryptoUtils.getAsymmetricEngine("RSA");
               CryptoUtils.setAsymKeySize(kpg, 512);
               sharedRsaKey = kpg.open(true);
               rsaKeyReady = true;
            }
         }
      }
      return sharedRsaKey;
   }

   // Compute key derivation output using the version-appropriate PRF
   public byte[] computeKeyDerivation(byte[] secret, byte[] label, byte[] seed, int size) throws Exception
   {
      // Prefix the seed with the label when one is given
      byte[] combinedSeed = seed;
      // An empty label leaves the seed unchanged; a null label throws here.
      if (label.length > 0)
      {
         combinedSeed = TlsUtils.concat(label, seed);
      }

      return computePrfOutput(secret, combinedSeed, size);
   }

   // Compute the PRF output for the negotiated version and hash algorithm
   public byte[] computePrfOutput(byte[] secret, byte[] seed, int size) throws Exception
   {
      // The version check comes first, so SSL 3.0 uses its own derivation whatever hashAlgorithm
      // holds.
      if (isTls10())
      {
         // Version 0x0300
         return Hkdf.deriveSsl3(secret, seed, size);
      }
      else if (hashAlgorithm == 1)
      {
         // SHA-256
         return Hkdf.deriveSha256(secret, seed, size);
      }
      else if (hashAlgorithm == 2)
      {
         // SHA-384
         return Hkdf.deriveSha384(secret, seed, size);
      }
      else
      {
         // MD5 + SHA-1
         return Hkdf.deriveMd5Sha1(secret, seed, size);
      }
   }

   // RSA Key Exchange

   // Encrypt data with the RSA public key of localCertificate and write it to the buffer
   public void encryptRsaToBuffer(byte[] data, PacketBuffer3 writer) throws Exception
   {
      CertificateInfo3 serverCert = localCertificate;
      // Key type code 1 is RSA; any other code throws below.
      if (serverCert.getKeyTypeCode() == 1)
      {
         // Get RSA public key
         AttributeBag publicKey = extractRsaPublicKey(serverCert);

         byte[] cipherText = CryptoUtils.encryptData(publicKey, data, false);

         // Write the ciphertext, length-prefixed from version 0x0301 on
         int len = cipherText.length;
         // SSL 3.0 writes the bare ciphertext; later versions add a two-byte length prefix.
         if (isTls10OrLater())
         {
            writer.writeShort(len);
         }
         // With len equal to the full length the range starts at 0, so the whole ciphertext is
         // written.
         writer.writeBytesRange(cipherText, cipherText.length - len, len);
      }
      else
      {
         throw new ConfigException(278, "Public Key Encryption only supported with RSA certificates");
      }
   }

   // Decrypt data with the RSA private key of peerCertificate (or the shared export key)
   public byte[] decryptRsaMessage(byte[] cipherText) throws Exception
   {
      CertificateInfo3 serverCert = peerCertificate;
      if (serverCert.getKeyTypeCode() == 1)
      {
         AttributeBag privateKey;
         // Export suites with a key over 512 bits decrypt with the shared key instead of the
         // certificate's key.
         if (hasLargeRsaKey())
         {
            privateKey = getOrCreateSharedRsaKey();
         }
         else
         {
            privateKey = extractRsaPrivateKey(serverCert);
         }

         byte[] decrypted = CryptoUtils.decryptData(privateKey, cipherText, false);

         // Strip a leading zero byte
         return stripLeadingZero(decrypted);
      }
      else
      {
         throw new ConfigException(278, "Public Key Encryption only supported with RSA certificates");
      }
   }

   // Signature Verification and Generation

   // Verify a signature using the local certificate's public key
   public boolean verifySignature(byte[] clientRandom, byte[] signatureValue, String alg) throws Exception
   {
      CertificateInfo3 serverCert = localCertificate;
      return verifySignatureWithCert(serverCert, clientRandom, signatureValue, alg);
   }

   // Verify a signature using a specific certificate's public key
   public boolean verifySignatureWithCert(CertificateInfo3 cert, byte[] clientRandom, byte[] signatureValue, String alg) throws Exception
   {
      boolean rsaSalt = false;

      // Code 1 is RSA and 3 is EC; every other code is handled as DSA, which throws unless the
      // code is 2.
      if (cert.getKeyTypeCode() == 1)
      {
         // Extract the RSA public key
         AttributeBag rootKey = extractRsaPublicKey(cert);

         // PSS padding depends on the signature scheme in hashIndex
         int sigHash = hashIndex;
         // PSS applies only under the TLS 1.3 handshake and only for schemes 0x0804 to 0x0806.
         rsaSalt = isRsaPssScheme(sigHash);

         return CryptoUtils.verifyData(rootKey, signatureValue, clientRandom, alg, rsaSalt, alg, -1);
      }
      else if (cert.getKeyTypeCode() == 3)
      {
         // Extract EC key from the certificate
         CryptoParams2 eccKey = getKeyFromCertificate(cert);
         return CryptoUtils.verifyData2(eccKey, signatureValue, clientRandom, alg);
      }
      else
      {
         // DSA key
         DsaKeyData2 dsaParams = extractDsaPublicKey(cert);
         return CryptoUtils.verifyData2(dsaParams, signatureValue, clientRandom, alg);
      }
   }

   // Sign data with the private key of peerCertificate
   public byte[] signWithPrivateKey(byte[] clientRandom) throws ProcessingException
   {
      CertificateInfo3 serverCert = peerCertificate;

      if (serverCert.getKeyTypeCode() == 1)
      {
         // Determine hash algorithm for signing
         String signAlg = "MD5SHA1";
         // Before TLS 1.3 the signing hash follows hashAlgorithm; 0 or any other value keeps
         // MD5SHA1.
         if (hashAlgorithm == 1)
            signAlg = "SHA256";
         if (hashAlgorithm == 2)
            signAlg = "SHA384";

         // Extract private key
         AttributeBag rootKey = extractRsaPrivateKey(serverCert);

         // TLS 1.3 takes the hash and the padding from the signature scheme
         boolean rsaSalt = false;
         if (usesTls13Handshake())
         {
            // Under TLS 1.3 the scheme in localSignatureScheme replaces both the hash and the padding
            // choice.
            signAlg = TlsUtils.signatureSchemeHash(localSignatureScheme);
            rsaSalt = isRsaPssScheme(localSignatureScheme);
         }

         // Sign the data
         return CryptoUtils.signData(rootKey, clientRandom, signAlg, rsaSalt);
      }
      else if (serverCert.getKeyTypeCode() == 3)
      {
         // Determine hash algorithm
         String signAlg = "MD5SHA1";
         if (hashAlgorithm == 1)
            signAlg = "SHA256";
         if (hashAlgorithm == 2)
            signAlg = "SHA384";

         // TLS 1.3 uses the signature scheme hash
         boolean tls13 = usesTls13Handshake();
         if (tls13)
         {
            signAlg = TlsUtils.signatureSchemeHash(localSignatureScheme);
         }

         CryptoParams2 eccKey = getKeyFromCertificate(serverCert);
         return CryptoUtils.signData(eccKey, clientRandom, signAlg, false, null, 0, true);
      }
      else
      {
         // DSA
         DsaKeyData2 dsaParams = extractDsaPrivateKey(serverCert);
         byte[] signature = CryptoUtils.signDataWithDefault(dsaParams, clientRandom, "SHA1");

         // Split the signature into r (first 20 bytes) and s (the rest)
         // and encode them as a DER SEQUENCE of two INTEGERs
         byte[] rData = new byte[20];
         // Assumes the raw signature is r in 20 bytes followed by s; a signature shorter than 20
         // bytes throws here.
         byte[] sData = new byte[signature.length - rData.length];
         System.arraycopy(signature, 0, rData, 0, rData.length);
         System.arraycopy(signature, rData.length, sData, 0, sData.length);

         DerWriter3 tag = new DerWriter3();
         tag.setSequenceTag();
         // Tag 2 is the DER INTEGER tag.
         tag.writeBytesWithTag(rData, 2); // r
         tag.writeBytesWithTag(sData, 2); // s

         return tag.toBytes();
      }
   }

   // Utility: strip a leading 0 byte
   public static byte[] stripLeadingZero(byte[] val)
   {
      // Removes at most one zero byte; a zero-length array throws.
      if (val[0] == 0)
      {
         byte[] b = new byte[val.length - 1];
         System.arraycopy(val, 1, b, 0, b.length);
         return b;
      }
      return val;
   }

   private AttributeBag extractRsaPrivateKey(CertificateInfo3 type) throws ConfigException, ProcessingException
   {
      if (type == null)
         throw new ConfigException(278, "Have no Certificate to get private keys from");
      AttributeBag returnKey = new AttributeBag();

      // The cast throws ClassCastException for a non-RSA private key, and a null key throws on
      // getModulus.
      RSAPrivateKey pk = (RSAPrivateKey)(type.getPrivateKey());
      returnKey.modulus = toUnsignedBytes(pk.getModulus());

      returnKey.privateExponent = toUnsignedBytes(pk.getPrivateExponent());
      // CRT parts are filled only when the key provides them; otherwise they stay unset.
      if (pk instanceof RSAPrivateCrtKey)
      {
         RSAPrivateCrtKey crt = (RSAPrivateCrtKey)pk;
         returnKey.publicExponent = toUnsignedBytes(crt.getPublicExponent());
         returnKey.primeP = toUnsignedBytes(crt.getPrimeP());
         returnKey.primeQ = toUnsignedBytes(crt.getPrimeQ());
         returnKey.primeExponentP = toUnsignedBytes(crt.getPrimeExponentP());
         returnKey.primeExponentQ = toUnsignedBytes(crt.getPrimeExponentQ());
         returnKey.crtCoefficient = toUnsignedBytes(crt.getCrtCoefficient());
      }
      return returnKey;
   }

   private AttributeBag extractRsaPublicKey(CertificateInfo3 type) throws ConfigException
   {
      if (type == null || type.getKeyTypeCode() != 1)
         throw new ConfigException(278, "No RSA Public Key Available");

      // The cached key is returned for every RSA certificate, ignoring the certificate passed in.
      if (hasCachedKey)
         return cachedPrivateKey;

      RSAPublicKey pk = (RSAPublicKey)(type.getPublicKey());
      AttributeBag returnKey = new AttributeBag();
      // A certificate without a public key yields an empty AttributeBag rather than an error.
      if (pk != null)
      {
         returnKey.modulus = toUnsignedBytes(pk.getModulus());
         returnKey.publicExponent = toUnsignedBytes(pk.getPublicExponent());
      }

      return returnKey;
   }

   private DsaKeyData2 extractDsaPrivateKey(CertificateInfo3 type)
   {
      if (type == null)
         throw new ConfigException(278, "Have no Certificate to get private keys from");

      // Fields stay unset when the certificate has no private key or no DSA parameters.
      DSAPrivateKey rsaPK = (DSAPrivateKey)(type.getPrivateKey());
      DsaKeyData2 returnKey = new DsaKeyData2();
      DSAParams rsaParams = null;
      if (rsaPK != null)
      {
         returnKey.x = toUnsignedBytes(rsaPK.getX());
         rsaParams = rsaPK.getParams();
      }
      if (rsaParams != null)
      {
         returnKey.p = toUnsignedBytes(rsaParams.getP());
         returnKey.g = toUnsignedBytes(rsaParams.getG());
         returnKey.q = toUnsignedBytes(rsaParams.getQ());
      }
      return returnKey;
   }

   private DsaKeyData2 extractDsaPublicKey(CertificateInfo3 type)
   {
      if (type == null || type.getKeyTypeCode() != 2)
         throw new ConfigException(278, "No DSA Public Key Available");

      // Code 2 is DSA; a null public key throws below.
      DSAPublicKey rsaPK = (DSAPublicKey)(type.getPublicKey());
      if (rsaPK != null)
      {
         DsaKeyData2 returnKey = new DsaKeyData2();
         DSAParams rsaParams = null;
         if (rsaPK != null)
         {
            returnKey.y = toUnsignedBytes(rsaPK.getY());
            rsaParams = rsaPK.getParams();
         }
         if (rsaParams != null)
         {
            returnKey.p = toUnsignedBytes(rsaParams.getP());
            returnKey.g = toUnsignedBytes(rsaParams.getG());
            returnKey.q = toUnsignedBytes(rsaParams.getQ());
         }
         return returnKey;
      }
      throw new ConfigException(278, "No DSA Public Key Available");
   }

   // Extract the EC key from the certificate
   private CryptoParams2 getKeyFromCertificate(CertificateInfo3 cert)
   {
      return (CryptoParams2)CertificateKeyUtil.extractEcKey(cert);
   }

   private byte[] toUnsignedBytes(BigInteger bi)
   {
      if (bi == null)
         return null;

      // The BigInteger is re-read as unsigned and its sign byte dropped, e.g. 255 encodes as 00 FF
      // and is returned as FF.
      return stripLeadingZero((new BigInteger(1, bi.toByteArray())).toByteArray());
   }

   // Determine if a signature scheme is one of 0x0804, 0x0805, 0x0806 under TLS 1.3
   private boolean isRsaPssScheme(int signatureHash)
   {
      if (usesTls13Handshake())
      {
         return signatureHash == 0x0804 || signatureHash == 0x0805 || signatureHash == 0x0806;
      }
      return false;
   }
}
