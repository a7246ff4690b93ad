package LanneTro;

import java.math.BigInteger;
import java.util.Random;

public class CryptoUtils3
{
  /**
   * Group 1 captures the algorithm name alone; key size and mode suffixes are matched but not
   * passed on.
   */
  private static PatternMatcher cipherPattern = new PatternMatcher("((?:3|triple)?des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20-poly1305|chacha20|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);
  
  public static void setKeyLength(SymmetricAlgorithm paramSymmetricAlgorithm, int paramInt)
    throws CryptoException2
  {
    paramSymmetricAlgorithm.setKeyLength(paramInt);
  }
  
  public static void setIvLength(SymmetricAlgorithm paramSymmetricAlgorithm, int paramInt)
  {
    paramSymmetricAlgorithm.setIvLength(paramInt);
  }
  
  public static void setKey(SymmetricAlgorithm paramSymmetricAlgorithm, byte[] paramArrayOfByte)
    throws CryptoException2
  {
    if ((paramSymmetricAlgorithm instanceof AbstractStage)) {
      ((AbstractStage)paramSymmetricAlgorithm).setKey(paramArrayOfByte);
    } else {
      paramSymmetricAlgorithm.setKey(paramArrayOfByte);
    }
  }
  
  public static void setIv(SymmetricAlgorithm paramSymmetricAlgorithm, byte[] paramArrayOfByte)
    throws CryptoException2
  {
    if ((paramSymmetricAlgorithm instanceof AbstractStage)) {
      ((AbstractStage)paramSymmetricAlgorithm).setIv(paramArrayOfByte);
    } else {
      paramSymmetricAlgorithm.setIv(paramArrayOfByte);
    }
  }
  
  public static void setPadding(SymmetricAlgorithm paramSymmetricAlgorithm, int paramInt)
    throws CryptoException2
  {
    paramSymmetricAlgorithm.setPadding(paramInt);
  }

  // The CMS decryptor's name for setPadding: 2 is PKCS#7 padding.
  public static void setMode(SymmetricAlgorithm paramSymmetricAlgorithm, int paramInt) throws CryptoException2 { setPadding(paramSymmetricAlgorithm, paramInt); }
  
  public static int getIvLength(SymmetricAlgorithm paramSymmetricAlgorithm)
    throws CryptoException2
  {
    return paramSymmetricAlgorithm.getIvLength();
  }
  
  public static int getBlockSize(SymmetricAlgorithm paramSymmetricAlgorithm)
  {
    return paramSymmetricAlgorithm.getBlockSize();
  }
  
  public static int getBlockSize(BlockTransform2 paramBlockTransform2)
  {
    return paramBlockTransform2.getBlockSize();
  }
  
  public static void setPrimeBits(CursorBase paramCursorBase, int paramInt)
    throws CryptoException2
  {
    paramCursorBase.setIndex(paramInt);
  }
  
  public static int getPrimeBits(CursorBase paramCursorBase)
    throws CryptoException2
  {
    return paramCursorBase.getIndex();
  }
  
  public static Object getKeyParams(CursorBase paramCursorBase, boolean paramBoolean)
    throws CryptoException2
  {
    if ((paramCursorBase instanceof RsaAlgorithm)) {
      return ((RsaAlgorithm)paramCursorBase).generateKey(paramBoolean);
    }
    if ((paramCursorBase instanceof DsaSigner)) {
      return ((DsaSigner)paramCursorBase).getCredentials(paramBoolean);
    }
    if ((paramCursorBase instanceof ElGamalAlgorithm)) {
      return ((ElGamalAlgorithm)paramCursorBase).getKeyParams(paramBoolean);
    }
    if ((paramCursorBase instanceof EcEngine)) {
      return ((EcEngine)paramCursorBase).getPublicKeyParams(paramBoolean);
    }
    throw new CryptoException2("Invalid asymmetric algorithm");
  }
  
  public static int getMacSize(Engine2 paramEngine2)
  {
    return paramEngine2.getBlockSize();
  }
  
  public static int getDigestSize(Digest paramDigest)
  {
    return paramDigest.getDigestSize();
  }
  
  public static int getHashSize(Digest paramDigest) { return getDigestSize(paramDigest); }
  
  public static int digestLength(String paramString)
  {
    if (ByteUtils.textEquals(paramString, "sha1")) {
      return 160;
    }
    if (ByteUtils.textEquals(paramString, "sha256")) {
      return 256;
    }
    if (ByteUtils.textEquals(paramString, "sha224")) {
      return 224;
    }
    if (ByteUtils.textEquals(paramString, "sha384")) {
      return 384;
    }
    if (ByteUtils.textEquals(paramString, "sha512")) {
      return 512;
    }
    if (ByteUtils.textEquals(paramString, "md5")) {
      return 128;
    }
    return -1;
  }
  
  public static byte[] getDigestValue(Digest paramDigest)
  {
    return paramDigest.getOutput();
  }
  
  public static byte[] getHash(Digest paramDigest) { return getDigestValue(paramDigest); }
  
  public static void setSeed(ByteArrayHolder paramByteArrayHolder, byte[] paramArrayOfByte)
    throws CryptoException2
  {
    paramByteArrayHolder.setBytes(paramArrayOfByte);
  }
  
  public static SymmetricAlgorithm getSymmetricCipher(String paramString)
    throws CryptoException2
  {
    RegexMatcherCursor localMatcherCursor = cipherPattern.match(paramString);
    if (localMatcherCursor.hasMatch()) {
      // Only the base algorithm name reaches the provider.
      return CryptoProvider2.getDefaultProvider().getKeyAgreement(localMatcherCursor.group(1));
    }
    throw new CryptoException2("Symmetric algorithm \"" + paramString + "\" is not supported.");
  }

  public static SymmetricAlgorithm getCipher(String paramString) throws CryptoException2 { return getSymmetricCipher(paramString); }
  
  public static ByteSink5 getSecureRandom(String paramString)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getKeyPairGenerator(paramString);
  }
  
  // Returns null when the provider has no such generator
  public static ByteSink5 tryGetRandom(String paramString)
  {
    ByteSink5 localObject = null;
    try
    {
      localObject = CryptoProvider2.getDefaultProvider().getKeyPairGenerator(paramString);
    }
    catch (CryptoException2 localCryptoException2) {}
    return localObject;
  }
  
  public static Digest getDigest(String paramString)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getCipher(paramString);
  }
  
  public static Digest createDigest(String paramString) throws CryptoException2 { return getDigest(paramString); }
  
  public static Digest getMac(String paramString)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getMac(paramString);
  }
  
  public static CursorBase getAsymmetric(String paramString)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getDigest(paramString);
  }
  
  public static byte[] digest(String paramString, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws CryptoException2
  {
    return getDigest(paramString).hash(paramArrayOfByte, paramInt1, paramInt2);
  }
  
  public static byte[] digest(String paramString, byte[] paramArrayOfByte)
    throws CryptoException2
  {
    return digest(paramString, paramArrayOfByte, 0, paramArrayOfByte.length);
  }
  
  public static ByteArrayHolder getSignatureHolder(String paramString)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getSignature(paramString);
  }
  
  public static byte[] randomBytes(int paramInt)
  {
    byte[] arrayOfByte = new byte[paramInt];
    fillRandom(arrayOfByte, 0, paramInt);
    return arrayOfByte;
  }
  
  public static byte[] randomBytes(ByteSink5 paramByteSink5, int paramInt)
  {
    byte[] arrayOfByte = new byte[paramInt];
    fillRandom(paramByteSink5, arrayOfByte, 0, paramInt);
    return arrayOfByte;
  }
  
  public static void fillRandom(byte[] paramArrayOfByte)
  {
    fillRandom(paramArrayOfByte, 0, paramArrayOfByte.length);
  }
  
  public static void fillRandom(ByteSink5 paramByteSink5, byte[] paramArrayOfByte)
  {
    fillRandom(paramByteSink5, paramArrayOfByte, 0, paramArrayOfByte.length);
  }
  
  public static void fillRandom(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // Uses the generator registered as "RNG"; if it is missing, the null source makes the fill
    // fail.
    fillRandom(tryGetRandom("RNG"), paramArrayOfByte, paramInt1, paramInt2);
  }
  
  public static void fillRandom(ByteSink5 paramByteSink5, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // The count is clamped to the space left after the offset, e.g. 10 requested at offset 28 of
    // 32 becomes 4.
    paramInt2 = Math.min(paramInt2, paramArrayOfByte.length - paramInt1);
    
    byte[] arrayOfByte = new byte[paramInt2];
    
    paramByteSink5.writeLine(arrayOfByte);
    
    System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramInt1, paramInt2);
  }
  
  public static byte[] sign(Object paramObject, byte[] paramArrayOfByte, String paramString)
    throws CryptoException2
  {
    // Edwards-curve keys without a hash algorithm are signed directly
    if (((paramObject instanceof CryptoParams)) && (EcEngine.isEdwardsCurve((CryptoParams)paramObject)) && (ByteUtils.isEmptyText(paramString)))
    {
      EcEngine localEcEngine = (EcEngine)getAsymmetric("EdDSA");
      localEcEngine.setPrehashMode(false);
      localEcEngine.setUseCng(false);
      localEcEngine.setPublicKeyParams((CryptoParams)paramObject);
      
      return localEcEngine.signHash(paramArrayOfByte);
    }
    return signDefault(paramObject, getDigest(paramString).hash(paramArrayOfByte), paramString);
  }
  
  public static byte[] signDefault(Object paramObject, byte[] paramArrayOfByte, String paramString)
    throws CryptoException2
  {
    return sign(paramObject, paramArrayOfByte, paramString, false);
  }
  
  public static byte[] sign(Object paramObject, byte[] paramArrayOfByte, String paramString, boolean paramBoolean)
    throws CryptoException2
  {
    return sign(paramObject, paramArrayOfByte, paramString, paramBoolean, paramString, -1, false, true);
  }
  
  public static byte[] sign(Object paramObject, byte[] paramArrayOfByte, String paramString1, boolean paramBoolean1, String paramString2, int paramInt, boolean paramBoolean2, boolean paramBoolean3)
    throws CryptoException2
  {
    if ((paramObject instanceof RsaKey3))
    {
      RsaAlgorithm localRsaAlgorithm = (RsaAlgorithm)getAsymmetric("RSA");
      localRsaAlgorithm.setKey((RsaKey3)paramObject);
      if (paramBoolean3) {
        return localRsaAlgorithm.signByName(paramArrayOfByte, paramString1, paramBoolean1, paramString2, paramInt);
      }
      return localRsaAlgorithm.signWithMode(paramArrayOfByte, paramBoolean1, paramString2, paramInt);
    }
    if ((paramObject instanceof DsaKey3))
    {
      DsaSigner localDsaSigner = (DsaSigner)getAsymmetric("DSA");
      localDsaSigner.importParameters((DsaKey3)paramObject);
      // Asks the DSA signer for its alternate signature format.
      if (paramBoolean2) {
        localDsaSigner.setSignatureFormat(1);
      }
      return localDsaSigner.signWithAlgorithm(paramArrayOfByte, paramString1);
    }
    if ((paramObject instanceof CryptoParams))
    {
      EcEngine localEcEngine;
      if (EcEngine.isEdwardsCurve((CryptoParams)paramObject))
      {
        localEcEngine = (EcEngine)getAsymmetric("EdDSA");
        localEcEngine.setPrehashMode(true);
      }
      else
      {
        localEcEngine = (EcEngine)getAsymmetric("ECDSA");
      }
      localEcEngine.setPublicKeyParams((CryptoParams)paramObject);
      // Asks the engine for little-endian output.
      if (paramBoolean2) {
        localEcEngine.setBigEndian(false);
      }
      return localEcEngine.signPrehashed(paramArrayOfByte);
    }
    throw new CryptoException2("Cannot use \"" + paramObject.toString() + "\" algorithm for data signing.");
  }
  
  public static boolean verify(Object paramObject, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, String paramString)
  {
    try
    {
      if (((paramObject instanceof CryptoParams)) && (EcEngine.isEdwardsCurve((CryptoParams)paramObject)) && (ByteUtils.isEmptyText(paramString)))
      {
        EcEngine localEcEngine = (EcEngine)getAsymmetric("EdDSA");
        localEcEngine.setPrehashMode(false);
        localEcEngine.setUseCng(false);
        localEcEngine.setPublicKeyParams((CryptoParams)paramObject);
        
        return localEcEngine.verifySignature(paramArrayOfByte2, paramArrayOfByte1);
      }
      // The Edwards-only direct check applies only when no hash name is given; otherwise the data
      // is hashed before verifying.
      return verifyDefault(paramObject, paramArrayOfByte1, getDigest(paramString).hash(paramArrayOfByte2), paramString);
    }
    catch (CryptoException2 localCryptoException2) {}
    return false;
  }
  
  public static boolean verifyDefault(Object paramObject, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, String paramString)
  {
    return verify(paramObject, paramArrayOfByte1, paramArrayOfByte2, paramString, false, paramString, -1, true);
  }
  
  public static boolean verify(Object paramObject, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, String paramString1, boolean paramBoolean1, String paramString2, int paramInt, boolean paramBoolean2)
  {
    try
    {
      if ((paramObject instanceof RsaKey3))
      {
        RsaAlgorithm localRsaAlgorithm = (RsaAlgorithm)getAsymmetric("RSA");
        localRsaAlgorithm.setKey((RsaKey3)paramObject);
        return localRsaAlgorithm.verify(paramArrayOfByte2, paramString1, paramArrayOfByte1, paramBoolean1, paramString2, paramInt, paramBoolean2);
      }
      if ((paramObject instanceof CryptoParams))
      {
        EcEngine localEcEngine;
        if (EcEngine.isEdwardsCurve((CryptoParams)paramObject))
        {
          localEcEngine = (EcEngine)getAsymmetric("EdDSA");
          localEcEngine.setPrehashMode(true);
        }
        else
        {
          localEcEngine = (EcEngine)getAsymmetric("ECDSA");
        }
        localEcEngine.setPublicKeyParams((CryptoParams)paramObject);
        return localEcEngine.verifyPrehashed(paramArrayOfByte2, paramArrayOfByte1);
      }
      // Anything that is neither RSA nor EC params is cast as a DSA key.
      DsaSigner localDsaSigner = (DsaSigner)getAsymmetric("DSA");
      localDsaSigner.importParameters((DsaKey3)paramObject);
      return localDsaSigner.verifyWithAlgorithm(paramArrayOfByte2, paramString1, paramArrayOfByte1);
    }
    catch (CryptoException2 localCryptoException2) {}
    return false;
  }
  
  public static byte[] encrypt(Object paramObject1, byte[] paramArrayOfByte1, boolean paramBoolean1, byte[] paramArrayOfByte2, Object paramObject2, String paramString)
    throws CryptoException2
  {
    String str = "UNKNOWN";
    if ((paramObject1 instanceof RsaKey3))
    {
      RsaAlgorithm localRsaAlgorithm = (RsaAlgorithm)getAsymmetric("RSA");
      localRsaAlgorithm.setKey((RsaKey3)paramObject1);
      return localRsaAlgorithm.encryptWithMode(paramArrayOfByte1, paramBoolean1, paramArrayOfByte2, paramObject2, paramString);
    }
    if ((paramObject1 instanceof DsaKey3)) {
      str = "DSA";
    }
    // Only RSA keys support encryption; every other key type throws.
    throw new CryptoException2("Algorithm \"" + str + "\" cannot be used to for public-key data encryption.");
  }
  
  public static byte[] decrypt(Object paramObject1, byte[] paramArrayOfByte1, boolean paramBoolean1, byte[] paramArrayOfByte2, Object paramObject2, String paramString)
    throws CryptoException2
  {
    String str = "UNKNOWN";
    if ((paramObject1 instanceof RsaKey3))
    {
      RsaAlgorithm localRsaAlgorithm = (RsaAlgorithm)getAsymmetric("RSA");
      localRsaAlgorithm.setKey((RsaKey3)paramObject1);
      return localRsaAlgorithm.decryptWithMode(paramArrayOfByte1, paramBoolean1, paramArrayOfByte2, paramObject2, paramString);
    }
    if ((paramObject1 instanceof DsaKey3)) {
      str = "DSA";
    }
    throw new CryptoException2("Algorithm \"" + str + "\" cannot be used to for public-key data decryption.");
  }

  public static byte[] decryptKey(Object paramObject, byte[] paramArrayOfByte1, boolean paramBoolean, byte[] paramArrayOfByte2, String paramString1, String paramString2)
    throws CryptoException2
  {
    return decrypt(paramObject, paramArrayOfByte1, paramBoolean, paramArrayOfByte2, paramString1, paramString2);
  }
  
  public static byte[] toUnsignedBytes(BigInteger paramBigInteger)
  {
    // toByteArray adds a leading zero byte when the top bit is set; it is removed to give the
    // unsigned form.
    return stripLeadingZero(paramBigInteger.toByteArray());
  }
  
  public static byte[] stripLeadingZero(byte[] paramArrayOfByte)
  {
    // At most one leading zero byte is dropped.
    if (paramArrayOfByte[0] == 0)
    {
      byte[] arrayOfByte = new byte[paramArrayOfByte.length - 1];
      
      System.arraycopy(paramArrayOfByte, 1, arrayOfByte, 0, arrayOfByte.length);
      
      paramArrayOfByte = arrayOfByte;
    }
    return paramArrayOfByte;
  }
  
  public static int getMinSize(Entry paramKeySizeRange)
  {
    return paramKeySizeRange.getMin();
  }
  
  public static int getMaxSize(Entry paramKeySizeRange)
  {
    return paramKeySizeRange.getMax();
  }
  
  public static int getStep(Entry paramKeySizeRange)
  {
    return paramKeySizeRange.getStep();
  }
  
  public static boolean isValidSize(Entry[] paramArrayOfKeySizeRange, int paramInt)
  {
    for (int i = 0; i < paramArrayOfKeySizeRange.length; i++)
    {
      Entry localKeySizeRange = paramArrayOfKeySizeRange[i];
      // A size fits a range when it lies in [min, max] and is a whole number of steps above min,
      // e.g. 1536 in 1024..4096 step 512.
      if ((paramInt >= getMinSize(localKeySizeRange)) && (paramInt <= getMaxSize(localKeySizeRange)) && (getStep(localKeySizeRange) == 0 ? paramInt == getMinSize(localKeySizeRange) : (paramInt - getMinSize(localKeySizeRange)) % getStep(localKeySizeRange) == 0)) {
        return true;
      }
    }
    return false;
  }
  
  // Always throws, describing the allowed key sizes
  public static void checkKeySizes(Entry[] paramArrayOfKeySizeRange)
    throws CryptoException2
  {
    int i = 0;
    int j = 0;
    int k = 0;
    // Reports the lowest minimum and highest maximum across all ranges, but the step of the first
    // range only.
    for (int m = 0; m < paramArrayOfKeySizeRange.length; m++)
    {
      Entry localKeySizeRange = paramArrayOfKeySizeRange[m];
      if ((i == 0) || (getMinSize(localKeySizeRange) < i)) {
        i = getMinSize(localKeySizeRange);
      }
      if ((j == 0) || (getMaxSize(localKeySizeRange) > j)) {
        j = getMaxSize(localKeySizeRange);
      }
      if (k == 0) {
        k = getStep(localKeySizeRange);
      }
    }
    throw new CryptoException2("Invalid key size: must be a multiple of " + k + " bits between " + i + " and " + j + ".");
  }
  
  // Searches [lower, upper] for a probable prime congruent to residue modulo modulus
  private static BigInteger solveCongruence(BigInteger paramBigInteger1, BigInteger paramBigInteger2, BigInteger paramBigInteger3, BigInteger paramBigInteger4)
    throws CryptoException2
  {
    BigInteger localBigInteger2 = paramBigInteger3.gcd(paramBigInteger4);
    BigInteger localBigInteger3 = BigInteger.valueOf(2L);
    // A residue sharing a factor with the modulus gives no prime except possibly that common
    // factor itself, returned only if it falls within range.
    if (!localBigInteger2.equals(BigInteger.ONE)) {
      return (paramBigInteger1.compareTo(localBigInteger2) <= 0) && (localBigInteger2.compareTo(paramBigInteger2) <= 0) ? localBigInteger2 : null;
    }
    // An odd modulus is doubled and the residue made odd, so that candidates skip even numbers.
    if (paramBigInteger4.testBit(0))
    {
      paramBigInteger3 = BigInteger.ONE.subtract(paramBigInteger3).mod(localBigInteger3).multiply(paramBigInteger4).add(paramBigInteger3);
      paramBigInteger4 = paramBigInteger4.multiply(localBigInteger3);
      
      return solveCongruence(paramBigInteger1, paramBigInteger2, paramBigInteger3, paramBigInteger4);
    }
    // Moves to the smallest value not below lower that matches the residue modulo the modulus.
    BigInteger localBigInteger1 = paramBigInteger3.subtract(paramBigInteger1);
    localBigInteger1 = localBigInteger1.mod(paramBigInteger4);
    localBigInteger1 = localBigInteger1.add(paramBigInteger1);
    if (localBigInteger1.compareTo(paramBigInteger2) == 1) {
      return null;
    }
    PrimeSieveRange localPrimeSearcher = new PrimeSieveRange(localBigInteger1, paramBigInteger2, paramBigInteger4);
    
    localBigInteger1 = localPrimeSearcher.next();
    while (localBigInteger1 != null)
    {
      // Each candidate is tested with certainty 20.
      if (localBigInteger1.isProbablePrime(20)) {
        return localBigInteger1;
      }
      localBigInteger1 = localPrimeSearcher.next();
    }
    return null;
  }
  
  public static BigInteger findRandomRoot(BigInteger paramBigInteger1, BigInteger paramBigInteger2, BigInteger paramBigInteger3, BigInteger paramBigInteger4, Random paramRandom)
    throws CryptoException2
  {
    int i = 0;
    for (;;)
    {
      i++;
      // After 15 random attempts, try a deterministic search over the whole range once
      if (i == 16)
      {
        BigInteger localBigInteger2 = solveCongruence(paramBigInteger1, paramBigInteger2, paramBigInteger3, paramBigInteger4);
        if (localBigInteger2 != null)
        {
          BigInteger localBigInteger4 = solveCongruence(localBigInteger2, paramBigInteger2, paramBigInteger3, paramBigInteger4);
          if (localBigInteger4 == null) {
            return localBigInteger2;
          }
        }
        else
        {
          return null;
        }
      }
      BigInteger localObject = paramBigInteger2.subtract(paramBigInteger1);
      BigInteger localBigInteger1;
      do
      {
        // Rejection sampling gives a uniform offset in [0, upper-lower].
        localBigInteger1 = new BigInteger(localObject.bitLength(), paramRandom);
      } while (localBigInteger1.compareTo(localObject) > 0);
      localBigInteger1 = localBigInteger1.add(paramBigInteger1);
      // Each random attempt searches a window of modulus times upper's bit length above the random
      // start, capped at upper.
      BigInteger localBigInteger3 = localBigInteger1.add(paramBigInteger4.multiply(BigInteger.valueOf(paramBigInteger2.bitLength())));
      if (localBigInteger3.compareTo(paramBigInteger2) > 0) {
        localBigInteger3 = paramBigInteger2;
      }
      localBigInteger1 = solveCongruence(localBigInteger1, localBigInteger3, paramBigInteger3, paramBigInteger4);
      if (localBigInteger1 != null) {
        return localBigInteger1;
      }
    }
  }
  
  // Parses a DER SEQUENCE of two INTEGERs (r, s)
  public static boolean parseDerPair(byte[] paramArrayOfByte, SignatureValues paramDerSignature)
  {
    int i = paramArrayOfByte == null ? 0 : paramArrayOfByte.length;
    // Six bytes is the smallest pair: a SEQUENCE header plus two one-byte INTEGERs with their
    // headers.
    if (i < 6) {
      return false;
    }
    int j = 0;
    if (paramArrayOfByte[(j++)] != 48) {
      return false;
    }
    int k = paramArrayOfByte[(j++)] & 0xFF;
    // Long-form length: the low seven bits give the number of length bytes that follow, with at
    // most four accepted.
    if ((k & 0x80) > 0)
    {
      int m = k & 0xFFFFFF7F;
      if (m > 4) {
        return false;
      }
      k = 0;
      for (int i2 = 0; i2 < m; i2++)
      {
        if (j >= i) {
          return false;
        }
        int i3 = paramArrayOfByte[(j++)] & 0xFF;
        k = k << 8 | i3;
      }
    }
    // The stated content length must fit inside the input.
    if (j + k > i) {
      return false;
    }
    if (paramArrayOfByte[(j++)] != 2) {
      return false;
    }
    int n = paramArrayOfByte[(j++)] & 0xFF;
    if (j + n > i) {
      return false;
    }
    paramDerSignature.r = new byte[n];
    System.arraycopy(paramArrayOfByte, j, paramDerSignature.r, 0, n);
    
    j += n;
    if (j >= i) {
      return false;
    }
    if (paramArrayOfByte[(j++)] != 2) {
      return false;
    }
    if (j >= i) {
      return false;
    }
    int i1 = paramArrayOfByte[(j++)] & 0xFF;
    if (j + i1 > i) {
      return false;
    }
    paramDerSignature.s = new byte[i1];
    System.arraycopy(paramArrayOfByte, j, paramDerSignature.s, 0, i1);
    return true;
  }
  
  public static byte[] encodeInteger(byte[] paramArrayOfByte)
  {
    byte[] arrayOfByte1 = paramArrayOfByte;
    int i = paramArrayOfByte.length;
    // A value with its top bit set gets a zero byte prepended so that it stays positive; a single
    // byte is left as it is.
    boolean bool1 = (paramArrayOfByte.length > 1) && ((paramArrayOfByte[0] & 0xFF) >= 128);
    if (bool1)
    {
      byte[] arrayOfByte2 = new byte[i + 1];
      System.arraycopy(paramArrayOfByte, 0, arrayOfByte2, 1, i);
      
      return arrayOfByte2;
    }
    // A redundant leading zero, one not needed to keep the sign, is removed.
    boolean bool2 = (paramArrayOfByte.length > 2) && (paramArrayOfByte[0] == 0) && ((paramArrayOfByte[1] & 0xFF) < 128);
    if (bool2)
    {
      arrayOfByte1 = new byte[i - 1];
      System.arraycopy(paramArrayOfByte, 1, arrayOfByte1, 0, arrayOfByte1.length);
    }
    return arrayOfByte1;
  }
  
  public static byte[] encodeSignature(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    int i = 0;
    byte[] arrayOfByte1 = encodeInteger(paramArrayOfByte1);
    byte[] arrayOfByte2 = encodeInteger(paramArrayOfByte2);
    // The 4 counts the tag and length byte of each INTEGER.
    int j = arrayOfByte1.length + arrayOfByte2.length + 4;
    byte[] arrayOfByte3;
    // Content of 128 or more needs the long length form with one length byte (0x81), e.g. 70 + 70
    // + 4 = 144 bytes.
    if ((j & 0x80) > 0)
    {
      arrayOfByte3 = new byte[j + 3];
      arrayOfByte3[(i++)] = 48;
      arrayOfByte3[(i++)] = -127;
    }
    else
    {
      arrayOfByte3 = new byte[j + 2];
      arrayOfByte3[(i++)] = 48;
    }
    arrayOfByte3[(i++)] = ((byte)(j & 0xFF));
    
    arrayOfByte3[(i++)] = 2;
    arrayOfByte3[(i++)] = ((byte)(arrayOfByte1.length & 0xFF));
    
    System.arraycopy(arrayOfByte1, 0, arrayOfByte3, i, arrayOfByte1.length);
    
    i += arrayOfByte1.length;
    
    arrayOfByte3[(i++)] = 2;
    arrayOfByte3[(i++)] = ((byte)(arrayOfByte2.length & 0xFF));
    
    System.arraycopy(arrayOfByte2, 0, arrayOfByte3, i, arrayOfByte2.length);
    
    return arrayOfByte3;
  }
}
