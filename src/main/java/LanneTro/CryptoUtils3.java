/*
 * Static helpers in front of a default crypto provider. They look up symmetric ciphers, digests,
 * MACs, random generators and asymmetric engines by name, and forward key, IV, padding and size
 * settings to those objects. Signing, verification and public-key encryption go to an RSA, DSA or
 * elliptic-curve engine chosen by the runtime type of the key; each call gets its engine from
 * CryptoProvider2.getDefaultProvider() and configures it before use. The rest checks key sizes
 * against ranges, searches a range for a probable prime in a residue class, and encodes and parses
 * DER (r, s) signature pairs by hand.
 */
package LanneTro;

import java.math.BigInteger;
import java.util.Random;

public class CryptoUtils3
{
  /**
   * Matches cipher names such as des, 3des or tripledes (optionally with -ede), aes with an
   * optional 128/192/256 suffix, rijndael, blowfish, twofish, rc4, arcfour, chacha20 and the tea
   * family, each with an optional -cbc or -ecb suffix; group 1 holds the base name that
   * getSymmetricCipher passes on.
   */
  private static PatternMatcher cipherPattern = new PatternMatcher("((?:3|triple)?des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20-poly1305|chacha20|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);
  
  public static void setKeyLength(SymmetricAlgorithm cipher, int length)
    throws CryptoException2
  {
    cipher.setKeyLength(length);
  }
  
  public static void setIvLength(SymmetricAlgorithm cipher, int length)
  {
    cipher.setIvLength(length);
  }
  
  /**
   * AbstractStage instances are called through the setKey that type declares; every other cipher
   * gets the SymmetricAlgorithm call.
   */
  public static void setKey(SymmetricAlgorithm cipher, byte[] key)
    throws CryptoException2
  {
    if ((cipher instanceof AbstractStage)) {
      ((AbstractStage)cipher).setKey(key);
    } else {
      cipher.setKey(key);
    }
  }
  
  public static void setIv(SymmetricAlgorithm cipher, byte[] iv)
    throws CryptoException2
  {
    if ((cipher instanceof AbstractStage)) {
      ((AbstractStage)cipher).setIv(iv);
    } else {
      cipher.setIv(iv);
    }
  }
  
  public static void setPadding(SymmetricAlgorithm cipher, int padding)
    throws CryptoException2
  {
    cipher.setPadding(padding);
  }

  // The CMS decryptor's name for setPadding: 2 is PKCS#7 padding.
  public static void setMode(SymmetricAlgorithm cipher, int padding) throws CryptoException2 { setPadding(cipher, padding); }
  
  public static int getIvLength(SymmetricAlgorithm cipher)
    throws CryptoException2
  {
    return cipher.getIvLength();
  }
  
  public static int getBlockSize(SymmetricAlgorithm cipher)
  {
    return cipher.getBlockSize();
  }
  
  public static int getBlockSize(BlockTransform2 transform)
  {
    return transform.getBlockSize();
  }
  
  public static void setPrimeBits(CursorBase algorithm, int bits)
    throws CryptoException2
  {
    algorithm.setIndex(bits);
  }
  
  public static int getPrimeBits(CursorBase algorithm)
    throws CryptoException2
  {
    return algorithm.getIndex();
  }
  
  /**
   * Checks the engine type in a fixed order (RSA, DSA, ElGamal, elliptic curve) and returns what
   * that engine's key call yields, with includePrivate passed through; any other CursorBase throws
   * CryptoException2.
   */
  public static Object getKeyParams(CursorBase algorithm, boolean includePrivate)
    throws CryptoException2
  {
    if ((algorithm instanceof RsaAlgorithm)) {
      return ((RsaAlgorithm)algorithm).generateKey(includePrivate);
    }
    if ((algorithm instanceof DsaSigner)) {
      return ((DsaSigner)algorithm).getCredentials(includePrivate);
    }
    if ((algorithm instanceof ElGamalAlgorithm)) {
      return ((ElGamalAlgorithm)algorithm).getKeyParams(includePrivate);
    }
    if ((algorithm instanceof EcEngine)) {
      return ((EcEngine)algorithm).getPublicKeyParams(includePrivate);
    }
    throw new CryptoException2("Invalid asymmetric algorithm");
  }
  
  public static int getMacSize(Engine2 mac)
  {
    return mac.getBlockSize();
  }
  
  public static int getDigestSize(Digest digest)
  {
    return digest.getDigestSize();
  }
  
  public static int getHashSize(Digest digest) { return getDigestSize(digest); }
  
  /**
   * Maps a digest name to its output size in bits, e.g. sha256 to 256 and md5 to 128; any name
   * other than the six listed returns -1 rather than throwing.
   */
  public static int digestLength(String algorithm)
  {
    if (ByteUtils.textEquals(algorithm, "sha1")) {
      return 160;
    }
    if (ByteUtils.textEquals(algorithm, "sha256")) {
      return 256;
    }
    if (ByteUtils.textEquals(algorithm, "sha224")) {
      return 224;
    }
    if (ByteUtils.textEquals(algorithm, "sha384")) {
      return 384;
    }
    if (ByteUtils.textEquals(algorithm, "sha512")) {
      return 512;
    }
    if (ByteUtils.textEquals(algorithm, "md5")) {
      return 128;
    }
    return -1;
  }
  
  public static byte[] getDigestValue(Digest digest)
  {
    return digest.getOutput();
  }
  
  public static byte[] getHash(Digest digest) { return getDigestValue(digest); }
  
  public static void setSeed(ByteArrayHolder holder, byte[] seed)
    throws CryptoException2
  {
    holder.setBytes(seed);
  }
  
  /**
   * Only the group 1 text reaches the provider, so the key-size and mode suffixes in a name like
   * aes256-cbc are not passed on; a name the pattern rejects throws with the name in the message.
   */
  public static SymmetricAlgorithm getSymmetricCipher(String name)
    throws CryptoException2
  {
    RegexMatcherCursor matcher = cipherPattern.match(name);
    if (matcher.hasMatch()) {
      return CryptoProvider2.getDefaultProvider().getKeyAgreement(matcher.group(1));
    }
    throw new CryptoException2("Symmetric algorithm \"" + name + "\" is not supported.");
  }

  public static SymmetricAlgorithm getCipher(String name) throws CryptoException2 { return getSymmetricCipher(name); }
  
  public static ByteSink5 getSecureRandom(String name)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getKeyPairGenerator(name);
  }
  
  // Returns null when the provider has no such generator
  public static ByteSink5 tryGetRandom(String name)
  {
    ByteSink5 random = null;
    try
    {
      random = CryptoProvider2.getDefaultProvider().getKeyPairGenerator(name);
    }
    catch (CryptoException2 e) {}
    return random;
  }
  
  public static Digest getDigest(String name)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getCipher(name);
  }
  
  public static Digest createDigest(String name) throws CryptoException2 { return getDigest(name); }
  
  public static Digest getMac(String name)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getMac(name);
  }
  
  public static CursorBase getAsymmetric(String name)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getDigest(name);
  }
  
  /**
   * Looks the digest up by name on every call, then hashes data from offset for length bytes in
   * one step.
   */
  public static byte[] digest(String algorithm, byte[] data, int offset, int length)
    throws CryptoException2
  {
    return getDigest(algorithm).hash(data, offset, length);
  }
  
  public static byte[] digest(String algorithm, byte[] data)
    throws CryptoException2
  {
    // A null data array raises NullPointerException here, before any provider lookup.
    return digest(algorithm, data, 0, data.length);
  }
  
  public static ByteArrayHolder getSignatureHolder(String name)
    throws CryptoException2
  {
    return CryptoProvider2.getDefaultProvider().getSignature(name);
  }
  
  public static byte[] randomBytes(int length)
  {
    byte[] bytes = new byte[length];
    fillRandom(bytes, 0, length);
    return bytes;
  }
  
  public static byte[] randomBytes(ByteSink5 random, int length)
  {
    byte[] bytes = new byte[length];
    fillRandom(random, bytes, 0, length);
    return bytes;
  }
  
  public static void fillRandom(byte[] buffer)
  {
    fillRandom(buffer, 0, buffer.length);
  }
  
  public static void fillRandom(ByteSink5 random, byte[] buffer)
  {
    fillRandom(random, buffer, 0, buffer.length);
  }
  
  /**
   * Uses the provider's generator named RNG; if it has none, tryGetRandom yields null and the
   * write in the four-argument overload raises NullPointerException.
   */
  public static void fillRandom(byte[] buffer, int offset, int count)
  {
    fillRandom(tryGetRandom("RNG"), buffer, offset, count);
  }
  
  public static void fillRandom(ByteSink5 random, byte[] buffer, int offset, int count)
  {
    // Clamps count to the room left after offset, e.g. a 10-byte buffer with offset 4 and count 8
    // gets only 6 bytes; a negative result makes the allocation below throw.
    count = Math.min(count, buffer.length - offset);
    
    // The generator is handed a scratch array of exactly count bytes, whose contents are then
    // copied into buffer at offset.
    byte[] bytes = new byte[count];
    
    random.writeLine(bytes);
    
    System.arraycopy(bytes, 0, buffer, offset, count);
  }
  
  /**
   * For any key other than an Edwards-curve key with an empty hash name, the whole message is
   * first hashed with the named digest and only that hash goes to signDefault, so hashName must
   * name a digest the provider knows.
   */
  public static byte[] sign(Object key, byte[] data, String hashName)
    throws CryptoException2
  {
    // Edwards-curve keys without a hash algorithm are signed directly
    if (((key instanceof CryptoParams)) && (EcEngine.isEdwardsCurve((CryptoParams)key)) && (ByteUtils.isEmptyText(hashName)))
    {
      EcEngine ec = (EcEngine)getAsymmetric("EdDSA");
      // Prehash mode is off because data here is the message itself, not a digest.
      ec.setPrehashMode(false);
      ec.setUseCng(false);
      ec.setPublicKeyParams((CryptoParams)key);
      
      return ec.signHash(data);
    }
    return signDefault(key, getDigest(hashName).hash(data), hashName);
  }
  
  public static byte[] signDefault(Object key, byte[] hashValue, String hashName)
    throws CryptoException2
  {
    return sign(key, hashValue, hashName, false);
  }
  
  public static byte[] sign(Object key, byte[] hashValue, String hashName, boolean usePss)
    throws CryptoException2
  {
    // Defaults: the MGF hash equals the signing hash, salt length -1, no DER output, and
    // withPrefix true, so RSA signs by hash name.
    return sign(key, hashValue, hashName, usePss, hashName, -1, false, true);
  }
  
  /**
   * Dispatches on key type: RsaKey3 goes to RSA, DsaKey3 to DSA, and CryptoParams to EdDSA for
   * Edwards curves or ECDSA otherwise. Any other key throws, and a null key raises
   * NullPointerException from key.toString() in the message.
   */
  public static byte[] sign(Object key, byte[] hashValue, String hashName, boolean usePss, String mgfHashName, int saltLength, boolean derFormat, boolean withPrefix)
    throws CryptoException2
  {
    if ((key instanceof RsaKey3))
    {
      RsaAlgorithm rsa = (RsaAlgorithm)getAsymmetric("RSA");
      rsa.setKey((RsaKey3)key);
      // withPrefix selects signByName, which receives hashName, over signWithMode, which is not
      // given it.
      if (withPrefix) {
        return rsa.signByName(hashValue, hashName, usePss, mgfHashName, saltLength);
      }
      return rsa.signWithMode(hashValue, usePss, mgfHashName, saltLength);
    }
    if ((key instanceof DsaKey3))
    {
      DsaSigner dsa = (DsaSigner)getAsymmetric("DSA");
      dsa.importParameters((DsaKey3)key);
      // derFormat switches DSA to signature format 1; without it the engine's own format stays.
      if (derFormat) {
        dsa.setSignatureFormat(1);
      }
      return dsa.signWithAlgorithm(hashValue, hashName);
    }
    if ((key instanceof CryptoParams))
    {
      EcEngine ec;
      if (EcEngine.isEdwardsCurve((CryptoParams)key))
      {
        ec = (EcEngine)getAsymmetric("EdDSA");
        // The input here is already a hash, so EdDSA runs in prehash mode, unlike the raw-message
        // path in the four-argument sign.
        ec.setPrehashMode(true);
      }
      else
      {
        ec = (EcEngine)getAsymmetric("ECDSA");
      }
      ec.setPublicKeyParams((CryptoParams)key);
      // On the EC path derFormat only calls setBigEndian(false); without it the engine's default
      // is left.
      if (derFormat) {
        ec.setBigEndian(false);
      }
      return ec.signPrehashed(hashValue);
    }
    throw new CryptoException2("Cannot use \"" + key.toString() + "\" algorithm for data signing.");
  }
  
  /**
   * Mirrors the four-argument sign: Edwards keys with an empty hash name verify the raw message,
   * and all others hash data first. Any CryptoException2, such as an unknown hash name, becomes
   * false instead of propagating.
   */
  public static boolean verify(Object key, byte[] signature, byte[] data, String hashName)
  {
    try
    {
      if (((key instanceof CryptoParams)) && (EcEngine.isEdwardsCurve((CryptoParams)key)) && (ByteUtils.isEmptyText(hashName)))
      {
        EcEngine ec = (EcEngine)getAsymmetric("EdDSA");
        ec.setPrehashMode(false);
        ec.setUseCng(false);
        ec.setPublicKeyParams((CryptoParams)key);
        
        return ec.verifySignature(data, signature);
      }
      return verifyDefault(key, signature, getDigest(hashName).hash(data), hashName);
    }
    catch (CryptoException2 e) {}
    return false;
  }
  
  public static boolean verifyDefault(Object key, byte[] signature, byte[] hashValue, String hashName)
  {
    // Uses the same defaults as signDefault apart from output format: the MGF hash equals
    // hashName, salt length -1, and the prefix is checked.
    return verify(key, signature, hashValue, hashName, false, hashName, -1, true);
  }
  
  /**
   * Anything that is neither RsaKey3 nor CryptoParams takes the DSA path and is cast to DsaKey3;
   * only CryptoException2 is turned into false.
   */
  public static boolean verify(Object key, byte[] signature, byte[] hashValue, String hashName, boolean usePss, String mgfHashName, int saltLength, boolean checkPrefix)
  {
    try
    {
      if ((key instanceof RsaKey3))
      {
        RsaAlgorithm rsa = (RsaAlgorithm)getAsymmetric("RSA");
        rsa.setKey((RsaKey3)key);
        return rsa.verify(hashValue, hashName, signature, usePss, mgfHashName, saltLength, checkPrefix);
      }
      if ((key instanceof CryptoParams))
      {
        EcEngine ec;
        if (EcEngine.isEdwardsCurve((CryptoParams)key))
        {
          ec = (EcEngine)getAsymmetric("EdDSA");
          ec.setPrehashMode(true);
        }
        else
        {
          ec = (EcEngine)getAsymmetric("ECDSA");
        }
        ec.setPublicKeyParams((CryptoParams)key);
        return ec.verifyPrehashed(hashValue, signature);
      }
      DsaSigner dsa = (DsaSigner)getAsymmetric("DSA");
      dsa.importParameters((DsaKey3)key);
      return dsa.verifyWithAlgorithm(hashValue, hashName, signature);
    }
    catch (CryptoException2 e) {}
    return false;
  }
  
  /**
   * Only RsaKey3 keys can encrypt; useOaep, label, hash algorithm and MGF hash go straight to the
   * RSA engine. DSA keys throw with DSA in the message and all other types with UNKNOWN.
   */
  public static byte[] encrypt(Object key, byte[] data, boolean useOaep, byte[] label, Object hashAlgorithm, String mgfHashName)
    throws CryptoException2
  {
    String str = "UNKNOWN";
    if ((key instanceof RsaKey3))
    {
      RsaAlgorithm rsa = (RsaAlgorithm)getAsymmetric("RSA");
      rsa.setKey((RsaKey3)key);
      return rsa.encryptWithMode(data, useOaep, label, hashAlgorithm, mgfHashName);
    }
    if ((key instanceof DsaKey3)) {
      str = "DSA";
    }
    throw new CryptoException2("Algorithm \"" + str + "\" cannot be used to for public-key data encryption.");
  }
  
  public static byte[] decrypt(Object key, byte[] data, boolean useOaep, byte[] label, Object hashAlgorithm, String mgfHashName)
    throws CryptoException2
  {
    String str = "UNKNOWN";
    if ((key instanceof RsaKey3))
    {
      RsaAlgorithm rsa = (RsaAlgorithm)getAsymmetric("RSA");
      rsa.setKey((RsaKey3)key);
      return rsa.decryptWithMode(data, useOaep, label, hashAlgorithm, mgfHashName);
    }
    if ((key instanceof DsaKey3)) {
      str = "DSA";
    }
    throw new CryptoException2("Algorithm \"" + str + "\" cannot be used to for public-key data decryption.");
  }

  /**
   * Same as decrypt, with the hash algorithm typed as a String.
   */
  public static byte[] decryptKey(Object key, byte[] data, boolean useOaep, byte[] label, String hashAlgorithm, String mgfHashName)
    throws CryptoException2
  {
    return decrypt(key, data, useOaep, label, hashAlgorithm, mgfHashName);
  }
  
  /**
   * BigInteger.toByteArray is two's-complement and adds a 0x00 byte when a positive value's top
   * bit is set; stripping it leaves the unsigned magnitude, e.g. 255 gives {0x00, 0xFF} and then
   * {0xFF}.
   */
  public static byte[] toUnsignedBytes(BigInteger value)
  {
    return stripLeadingZero(value.toByteArray());
  }
  
  /**
   * Drops at most one leading zero byte; {0} becomes an empty array and an empty input throws
   * ArrayIndexOutOfBoundsException.
   */
  public static byte[] stripLeadingZero(byte[] bytes)
  {
    if (bytes[0] == 0)
    {
      byte[] stripped = new byte[bytes.length - 1];
      
      System.arraycopy(bytes, 1, stripped, 0, stripped.length);
      
      bytes = stripped;
    }
    return bytes;
  }
  
  public static int getMinSize(Entry range)
  {
    return range.getMin();
  }
  
  public static int getMaxSize(Entry range)
  {
    return range.getMax();
  }
  
  public static int getStep(Entry range)
  {
    return range.getStep();
  }
  
  /**
   * A size passes if any range holds it on that range's step grid, and step 0 allows only the
   * minimum. Example: min 128, max 256, step 64 accepts 192 since (192-128)%64 is 0, but rejects
   * 160. An empty array returns false.
   */
  public static boolean isValidSize(Entry[] ranges, int size)
  {
    for (int i = 0; i < ranges.length; i++)
    {
      Entry range = ranges[i];
      if ((size >= getMinSize(range)) && (size <= getMaxSize(range)) && (getStep(range) == 0 ? size == getMinSize(range) : (size - getMinSize(range)) % getStep(range) == 0)) {
        return true;
      }
    }
    return false;
  }
  
  // Always throws, describing the allowed key sizes
  public static void checkKeySizes(Entry[] ranges)
    throws CryptoException2
  {
    // i, j and k collect the smallest minimum, the largest maximum and the first non-zero step; 0
    // means unset, so a minimum of 0 can be replaced by a later range's. Example: ranges 64..128
    // step 8 and 256..512 step 64 give "multiple of 8 bits between 64 and 512".
    int i = 0;
    int j = 0;
    int k = 0;
    for (int m = 0; m < ranges.length; m++)
    {
      Entry range = ranges[m];
      if ((i == 0) || (getMinSize(range) < i)) {
        i = getMinSize(range);
      }
      if ((j == 0) || (getMaxSize(range) > j)) {
        j = getMaxSize(range);
      }
      if (k == 0) {
        k = getStep(range);
      }
    }
    throw new CryptoException2("Invalid key size: must be a multiple of " + k + " bits between " + i + " and " + j + ".");
  }
  
  // Searches [lower, upper] for a probable prime congruent to residue modulo modulus
  private static BigInteger solveCongruence(BigInteger lower, BigInteger upper, BigInteger residue, BigInteger modulus)
    throws CryptoException2
  {
    // If residue and modulus share a factor g, every member of the class is a multiple of g, so g
    // is the only possible prime; it is returned with no primality test, and only if it lies
    // within [lower, upper].
    BigInteger gcd = residue.gcd(modulus);
    BigInteger two = BigInteger.valueOf(2L);
    if (!gcd.equals(BigInteger.ONE)) {
      return (lower.compareTo(gcd) <= 0) && (gcd.compareTo(upper) <= 0) ? gcd : null;
    }
    // An odd modulus is doubled and the residue moved to the odd member of its class, so
    // candidates step by an even amount and stay odd. Example: residue 4, modulus 5 gives (1-4)
    // mod 2 = 1, so residue 9 and modulus 10.
    if (modulus.testBit(0))
    {
      residue = BigInteger.ONE.subtract(residue).mod(two).multiply(modulus).add(residue);
      modulus = modulus.multiply(two);
      
      return solveCongruence(lower, upper, residue, modulus);
    }
    // Smallest member of the class at or above lower: ((residue - lower) mod modulus) + lower.
    // Example: residue 9, modulus 10, lower 100 gives (-91 mod 10) + 100 = 109.
    BigInteger candidate = residue.subtract(lower);
    candidate = candidate.mod(modulus);
    candidate = candidate.add(lower);
    if (candidate.compareTo(upper) == 1) {
      return null;
    }
    // The sieve yields values from candidate up to upper with step modulus; each is tested with
    // isProbablePrime(20), which bounds the chance that a composite passes at 2^-20.
    PrimeSieveRange sieve = new PrimeSieveRange(candidate, upper, modulus);
    
    candidate = sieve.next();
    while (candidate != null)
    {
      if (candidate.isProbablePrime(20)) {
        return candidate;
      }
      candidate = sieve.next();
    }
    return null;
  }
  
  /**
   * Each pass picks a uniform start in [lower, upper] and searches a window from there, clipped to
   * upper, returning the first prime found; passes repeat without limit.
   */
  public static BigInteger findRandomRoot(BigInteger lower, BigInteger upper, BigInteger residue, BigInteger modulus, Random random)
    throws CryptoException2
  {
    int i = 0;
    for (;;)
    {
      i++;
      // After 15 random attempts, try a deterministic search over the whole range once
      if (i == 16)
      {
        // The full-range search runs only on the 16th pass. If it finds no prime, the method
        // returns null; if it finds one, it searches again from that prime to upper. Only a null
        // second result returns the first prime; otherwise random passes resume.
        BigInteger prime = solveCongruence(lower, upper, residue, modulus);
        if (prime != null)
        {
          BigInteger next = solveCongruence(prime, upper, residue, modulus);
          if (next == null) {
            return prime;
          }
        }
        else
        {
          return null;
        }
      }
      BigInteger range = upper.subtract(lower);
      BigInteger candidate;
      do
      {
        // new BigInteger(bits, random) is uniform over [0, 2^bits); values above range are drawn
        // again, which gives a uniform offset in [0, range].
        candidate = new BigInteger(range.bitLength(), random);
      } while (candidate.compareTo(range) > 0);
      candidate = candidate.add(lower);
      // The window spans modulus times the bit length of upper, e.g. 5120 for modulus 10 and a
      // 512-bit upper.
      BigInteger end = candidate.add(modulus.multiply(BigInteger.valueOf(upper.bitLength())));
      if (end.compareTo(upper) > 0) {
        end = upper;
      }
      candidate = solveCongruence(candidate, end, residue, modulus);
      if (candidate != null) {
        return candidate;
      }
    }
  }
  
  // Parses a DER SEQUENCE of two INTEGERs (r, s)
  public static boolean parseDerPair(byte[] der, SignatureValues signature)
  {
    // Fewer than 6 bytes cannot hold a SEQUENCE with two empty INTEGERs, so they are rejected;
    // null counts as length 0.
    int i = der == null ? 0 : der.length;
    if (i < 6) {
      return false;
    }
    int j = 0;
    // 48 is 0x30, the DER SEQUENCE tag; the 2 checked below is the INTEGER tag.
    if (der[(j++)] != 48) {
      return false;
    }
    int k = der[(j++)] & 0xFF;
    // Long-form length: the low 7 bits give how many length bytes follow, at most 4, read
    // big-endian; e.g. 0x81 0x88 means one length byte and a length of 136.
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
        int i3 = der[(j++)] & 0xFF;
        k = k << 8 | i3;
      }
    }
    // The sequence length is only checked to fit the buffer, and each INTEGER length is then taken
    // from a single byte.
    if (j + k > i) {
      return false;
    }
    if (der[(j++)] != 2) {
      return false;
    }
    int n = der[(j++)] & 0xFF;
    if (j + n > i) {
      return false;
    }
    // r and s are copied as written, including any leading 0x00 sign byte.
    signature.r = new byte[n];
    System.arraycopy(der, j, signature.r, 0, n);
    
    j += n;
    if (j >= i) {
      return false;
    }
    if (der[(j++)] != 2) {
      return false;
    }
    if (j >= i) {
      return false;
    }
    int i1 = der[(j++)] & 0xFF;
    if (j + i1 > i) {
      return false;
    }
    signature.s = new byte[i1];
    System.arraycopy(der, j, signature.s, 0, i1);
    return true;
  }
  
  /**
   * Turns a big-endian magnitude into a DER INTEGER body. A leading byte with its top bit set gets
   * a 0x00 prefix to stay positive, e.g. {0x80, 0x01} becomes {0x00, 0x80, 0x01}. One redundant
   * leading zero is dropped only when the array is longer than 2 bytes and the next byte's top bit
   * is clear.
   */
  public static byte[] encodeInteger(byte[] value)
  {
    byte[] result = value;
    int i = value.length;
    boolean needsPadding = (value.length > 1) && ((value[0] & 0xFF) >= 128);
    if (needsPadding)
    {
      byte[] padded = new byte[i + 1];
      System.arraycopy(value, 0, padded, 1, i);
      
      return padded;
    }
    boolean hasRedundantZero = (value.length > 2) && (value[0] == 0) && ((value[1] & 0xFF) < 128);
    if (hasRedundantZero)
    {
      result = new byte[i - 1];
      System.arraycopy(value, 1, result, 0, result.length);
    }
    return result;
  }
  
  /**
   * Builds SEQUENCE { INTEGER r, INTEGER s }, where j is both bodies plus 4 bytes for the two tag
   * and length pairs. Example: unpadded 32-byte r and s give j = 68, so the output starts 0x30
   * 0x44 and is 70 bytes long.
   */
  public static byte[] encodeSignature(byte[] r, byte[] s)
  {
    int i = 0;
    byte[] encodedR = encodeInteger(r);
    byte[] encodedS = encodeInteger(s);
    int j = encodedR.length + encodedS.length + 4;
    byte[] sequence;
    // A content length with bit 0x80 set uses the long form 0x81 plus one length byte, hence the
    // extra slot; e.g. two 65-byte bodies give j = 134, written as 0x30 0x81 0x86.
    if ((j & 0x80) > 0)
    {
      sequence = new byte[j + 3];
      sequence[(i++)] = 48;
      sequence[(i++)] = -127;
    }
    else
    {
      sequence = new byte[j + 2];
      sequence[(i++)] = 48;
    }
    sequence[(i++)] = ((byte)(j & 0xFF));
    
    sequence[(i++)] = 2;
    // Each INTEGER length is written as one short-form byte, so each body must stay under 128
    // bytes.
    sequence[(i++)] = ((byte)(encodedR.length & 0xFF));
    
    System.arraycopy(encodedR, 0, sequence, i, encodedR.length);
    
    i += encodedR.length;
    
    sequence[(i++)] = 2;
    sequence[(i++)] = ((byte)(encodedS.length & 0xFF));
    
    System.arraycopy(encodedS, 0, sequence, i, encodedS.length);
    
    return sequence;
  }
}
