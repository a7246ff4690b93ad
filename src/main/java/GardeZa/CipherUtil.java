/*
 * Static helpers around cipher, digest, random and signature objects obtained from
 * CryptoProvider2. Factory methods resolve an algorithm name through getProvider(), or through
 * createProvider(flag) when a mode flag is given. Signing, verification and public-key encryption
 * choose an engine from the runtime class of the key object. The rest converts BigInteger bytes,
 * checks key sizes against size ranges, runs a BlockTransform2 over streams, and searches for
 * primes in an arithmetic progression. The only shared state is the compiled algorithm-name
 * pattern.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Random;

public class CipherUtil {


  public static int shiftRightUnsigned(int a, int n) {
    return a >>> n;
  }

  public static long shiftRightUnsignedLong(long a, int n) {
    return a >>> n;
  }

  public static void setBlockSize(BlockCipher2 c, int i) {
    c.setMode(i);
  }

  /**
   Gets or sets the size of a block to be processed into a plaintext (decrypted) or ciphertext (encrypted) block of data.
   */
  public static int getBlockSize(BlockCipher2 c) {
    return c.getMode();
  }

  public static void setRoundCount(BlockCipher2 c, int i) {
    c.setPadding(i);
  }

  public static int getRoundCount(BlockCipher2 c) {
    return c.getPadding();
  }

  /**
   Gets or sets the key to use for the symmetric algorithm in binary format.
   */
  public static void setKeyBytes(BlockCipher2 c, byte[] value) throws ValidationException {
    if (c instanceof BlockCipher2) {
      c.setKey(value);
    }
    else {
      c.setKey(value);
    }
  }

  public static byte[] getIvBytes(BlockCipher2 c) {
    return c.getKey();
  }

  public static void setIvBytes(BlockCipher2 c, byte[] value) throws CryptoException3 {
    if (c instanceof BlockCipher2) {
      c.setIv(value);
    }
    else {
      c.setIv(value);
    }
  }

  public static byte[] getOutputBytes(BlockCipher2 c) throws ValidationException {
    return c.getIv();
  }

  public static void setPaddingMode(BlockCipher2 c, int value) throws CryptoException3 {
    c.setKeySize(value);
  }

  public static int getPaddingMode(BlockCipher2 c) throws ValidationException {
    return c.getKeySize();
  }

  public static int getFeedbackMode(BlockCipher2 c) {
    return c.getBlockSize();
  }

  public static int getFeedbackSize(BlockCipher2 c) {
    return c.getKeyBits();
  }

  public static void setSignatureSize(AsymmetricAlgorithm algorithm, int i) throws ValidationException {
    algorithm.setKeySize(i);
  }

  public static int getSignatureSize(AsymmetricAlgorithm algorithm) throws ValidationException {
    return algorithm.getKeySize();
  }

  public static int getBlockLength(BlockTransform2 transform) {
    return transform.getOutputSize();
  }

  public static int getOutputLength(BlockTransform2 transform) {
    return transform.getBlockSize();
  }

  public static int getKeySize(HashAlgorithm digest) {
    return digest.getDigestLength();
  }

  public static byte[] getKeyBytes(HashAlgorithm digest) {
    return digest.getDigestValue();
  }

  public static void setEncodedKey(BinaryValue4 k, byte[] salt) throws CryptoException3 {
    k.setKey(salt);
  }

  public static byte[] getEncodedKey(BinaryValue4 k) throws ValidationException {
    return k.getKey();
  }

  /**
   * Compares names ignoring case, so "AES" and "aes" count as the same algorithm.
   */
  public static boolean isSameAlgorithm(String algorithm, String name) {
    return algorithm.equalsIgnoreCase(name);
  }

  /**
   * Accepts a base name, optionally followed by a key size, a suffix and a -cbc or -ecb mode. Only
   * group 1, the base name, reaches the provider, so a name such as aes256-cbc asks for aes. The
   * lookbehind ties 128 to aes, while 192 and 256 may follow any base name.
   */
  private static RegexUtil algorithmPattern = new RegexUtil("((?:3|triple)?des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);

  public static BlockCipher2 createSymmetricCipher(String algorithm) throws CryptoException3 {
    RegexMatch rm = algorithmPattern.matcher(algorithm);
    if (rm.matches()) return CryptoProvider2.getProvider().createSymmetricAlgorithm(rm.group(1));
    throw new ValidationException("Symmetric algorithm \"" + algorithm + "\" is not supported.");
  }

  public static BlockCipher2 createSymmetricCipherWithMode(String algorithm, boolean ecb) throws CryptoException3 {
    RegexMatch rm = algorithmPattern.matcher(algorithm);
    // Same name check, but the cipher comes from a provider built by createProvider(ecb) instead
    // of getProvider().
    if (rm.matches()) return CryptoProvider2.createProvider(ecb).createSymmetricAlgorithm(rm.group(1));
    throw new ValidationException("Symmetric algorithm \"" + algorithm + "\" is not supported.");
  }

  public static RandomGenerator createHash(String hashName) throws CryptoException3 {
    return CryptoProvider2.getProvider().createRandomGenerator(hashName);
  }

  public static RandomGenerator createHashOrNull(String hashName) {
    RandomGenerator hash = null;
    // Any CryptoException3 is swallowed and null is returned, so callers must expect null.
    try { hash = CryptoProvider2.getProvider().createRandomGenerator(hashName); } catch (CryptoException3 ex) {}
    return hash;
  }

  public static HashAlgorithm createKeyAlgorithm(String algorithm) throws CryptoException3 {
    return CryptoProvider2.getProvider().createHashAlgorithm(algorithm);
  }

  public static HashAlgorithm createKeyGenerator(String algorithm) throws CryptoException3 {
    return CryptoProvider2.getProvider().createHashAlgorithmAlias(algorithm);
  }

  public static BinaryValue4 createAsymmetricCipher(String algorithm) throws CryptoException3 {
    return CryptoProvider2.getProvider().createKeyedHashAlgorithm(algorithm);
  }

  public static BinaryValue4 createAsymmetricCipherWithMode(String algorithm, boolean ecb) throws CryptoException3 {
    return CryptoProvider2.createProvider(ecb).createKeyedHashAlgorithm(algorithm);
  }

  public static AsymmetricAlgorithm createSignatureAlgorithm(String algorithm) throws CryptoException3 {
    return CryptoProvider2.getProvider().createAsymmetricAlgorithm(algorithm);
  }

  public static byte[] transformRange(String hashName, byte[] data, int start, int length) throws CryptoException3 {
    // Creates a new HashAlgorithm on every call and digests only data[start, start + length).
    return createKeyAlgorithm(hashName).digest(data, start, length);
  }

  public static byte[] transform(String hashName, byte[] data) throws CryptoException3 {
    return transformRange(hashName, data, 0, data.length);
  }

  public static byte[] randomBytes(int length) {
    byte[] salt = new byte[length];
    fillRandomRange(salt, 0, length);
    return salt;
  }

  public static byte[] randomBytesFrom(RandomGenerator random, int length) {
    byte[] salt = new byte[length];
    fillRandomRangeFrom(random, salt, 0, length);
    return salt;
  }

  public static void fillRandom(byte[] salt) {
    fillRandomRange(salt, 0, salt.length);
  }

  public static void fillRandomFrom(RandomGenerator random, byte[] salt) {
    fillRandomRangeFrom(random, salt, 0, salt.length);
  }

  public static void fillRandomRange(byte[] salt, int start, int length) {
    // Each call asks the provider for a fresh "RNG" generator through createHashOrNull.
    fillRandomRangeFrom(createHashOrNull("RNG"), salt, start, length);
  }

  public static void fillRandomRangeFrom(RandomGenerator random, byte[] salt, int start, int length) {
    // The count is clamped to the space left after start, e.g. a 16-byte array with start 10 and
    // length 8 fills only 6 bytes.
    length = Math.min(length, salt.length - start);
    // Bytes are generated into a temporary array and copied, so bytes outside the clamped range
    // keep their values.
    byte[] rand = new byte[length];
    random.fillBytes(rand);
    System.arraycopy(rand, 0, salt, start, length);
  }

  public static byte[] signData(Object key, byte[] data, String algorithm) throws CryptoException3 {
    HashAlgorithm digest = createKeyAlgorithm(algorithm);
    // The data is hashed here, so the signer receives the digest together with the algorithm name
    // as its type.
    data = digest.digest(data);
    return signDataDefault(key, data, algorithm);
  }

  public static byte[] signDataDefault(Object key, byte[] data, String dataType) throws CryptoException3 {
    return signDataWithFlag(key, data, dataType, false);
  }

  public static byte[] signDataWithFlag(Object key, byte[] data, String dataType, boolean ecb) throws CryptoException3 {
    // The type string is passed again as dsaType, and -1 is passed as hashSize.
    return signDataFull(key, data, dataType, ecb, dataType, -1);
  }

  public static byte[] signDataFull(Object key, byte[] data, String dataType, boolean ecb, String dsaType, int hashSize) throws CryptoException3 {
    // The engine is chosen from the key's class: EncryptedKeyParts uses the "RSA" engine,
    // DsaParams the "DSA" one and EccKeyParams the "ECC" one, each loaded with the key before
    // signing.
    if (key instanceof EncryptedKeyParts) {
      RsaEngine key1 = (RsaEngine)createSignatureAlgorithm("RSA");
      key1.setKey((EncryptedKeyParts)key);
      return key1.sign(data, dataType, ecb, dsaType, hashSize);
    }
    else if (key instanceof DsaParams) {
      DsaSignature key2 = (DsaSignature)createSignatureAlgorithm("DSA");
      key2.importKey((DsaParams)key);
      return key2.signHash(data, dataType);
    }
    else if (key instanceof EccKeyParams) {
      TableMetadataBase key3 = (TableMetadataBase)createSignatureAlgorithm("ECC");
      key3.setKey((EccKeyParams)key);
      return key3.signHash(data);
    }
    else {
      // Any other key class is refused, and the message shows the key's toString.
      throw new ValidationException("Cannot use \"" + key.toString() + "\" algorithm for data signing.");
    }
  }

  public static boolean verifySignature(Object key, byte[] hash, byte[] data, String algorithm) {
    try {
      // Hashing mirrors signData, and any CryptoException3 thrown while hashing or verifying
      // becomes false instead of propagating.
      HashAlgorithm digest = createKeyAlgorithm(algorithm);
      data = digest.digest(data);
      return verifySignatureDefault(key, hash, data, algorithm);
    }
    catch (CryptoException3 ex) {
      return false;
    }
  }

  public static boolean verifySignatureDefault(Object key, byte[] hash, byte[] data, String hashType) {
    return verifySignatureFull(key, hash, data, hashType, false, hashType, -1);
  }

  public static boolean verifySignatureFull(Object key, byte[] hash, byte[] data, String dataType, boolean ecb, String dsaType, int hashSize) {
    try {
      if (key instanceof EncryptedKeyParts) {
        RsaEngine key1 = (RsaEngine)createSignatureAlgorithm("RSA");
        key1.setKey((EncryptedKeyParts)key);
        return key1.verify(data, dataType, hash, ecb, dsaType, hashSize);
      }
      else if (key instanceof EccKeyParams) {
        TableMetadataBase key3 = (TableMetadataBase)createSignatureAlgorithm("ECC");
        key3.setKey((EccKeyParams)key);
        return key3.verifyHash(data, hash);
      }
      else {
        // Verification has no rejecting branch: any key that is neither EncryptedKeyParts nor
        // EccKeyParams takes the DSA path and is cast to DsaParams.
        DsaSignature key2 = (DsaSignature)createSignatureAlgorithm("DSA");
        key2.importKey((DsaParams)key);
        return key2.verifyHash(data, dataType, hash);
      }
    }
    catch (CryptoException3 ex) {
      return false;
    }
  }

  public static byte[] encryptWithKey(Object key, byte[] data, boolean ecb) throws CryptoException3 {
    String name = "UNKNOWN";
    if (key instanceof EncryptedKeyParts) {
      RsaEngine key1 = (RsaEngine)createSignatureAlgorithm("RSA");
      key1.setKey((EncryptedKeyParts)key);
      return key1.encrypt(data, ecb);
    }
    // Only EncryptedKeyParts keys can encrypt. DsaParams only changes the name shown in the error,
    // and every other key gets "UNKNOWN".
    if (key instanceof DsaParams) name = "DSA";
    throw new ValidationException("Algorithm \"" + name + "\" cannot be used to for public-key data encryption.");
  }

  public static byte[] decryptWithKey(Object key, byte[] data, boolean ecb) throws CryptoException3 {
    String name = "UNKNOWN";
    if (key instanceof EncryptedKeyParts) {
      RsaEngine key1 = (RsaEngine)createSignatureAlgorithm("RSA");
      key1.setKey((EncryptedKeyParts)key);
      return key1.decrypt(data, ecb);
    }
    // As in encryptWithKey, only EncryptedKeyParts keys are accepted, and the name in the message
    // is chosen the same way.
    if (key instanceof DsaParams) name = "DSA";
    throw new ValidationException("Algorithm \"" + name + "\" cannot be used to for public-key data decryption.");
  }

  public static byte[] toUnsignedBytes(BigInteger b) {
    // toByteArray is two's complement and may lead with a sign byte, e.g. 255 gives [0x00, 0xFF],
    // which becomes [0xFF].
    return stripLeadingZero(b.toByteArray());
  }

  public static byte[] stripLeadingZero(byte[] data) {
    // At most one leading zero byte is removed, so zero's [0x00] becomes an empty array.
    if (data[0] == 0) {
      byte[] newData = new byte[data.length - 1];
      System.arraycopy(data, 1, newData, 0, newData.length);
      data = newData;
    }
    return data;
  }

  public static byte[] toSignedBytes(BigInteger b) {
    return addLeadingZero(b.toByteArray());
  }

  public static byte[] addLeadingZero(byte[] data) {
    // A set top bit would read as negative, so 0x00 is prepended, e.g. [0x80] becomes [0x00,
    // 0x80]. Arrays whose first byte is not negative are returned as they are.
    if (data[0] < 0) {
      byte[] newData = new byte[data.length + 1];
      System.arraycopy(data, 0, newData, 1, data.length);
      newData[0] = 0x00;
      data = newData;
    }
    return data;
  }

  public static int getKeySizeLow(DsaParamCache key) {
    return key.getMin();
  }

  public static int getKeySizeHigh(DsaParamCache key) {
    return key.getMax();
  }

  public static int getKeySizeStep(DsaParamCache key) {
    return key.getStep();
  }

  public static boolean isValidKeySize(DsaParamCache[] specs, int bitLength) {
    int i = 0;
    while (i < specs.length) {
      DsaParamCache spec = specs[i];
      // A size passes if it lies within any spec's bounds and sits a whole number of steps above
      // low; a step of 0 allows only low itself. For example, with low 512, high 1024 and step 64,
      // 576 passes but 600 fails.
      if (bitLength >= CipherUtil.getKeySizeLow(spec) && bitLength <= CipherUtil.getKeySizeHigh(spec) && (CipherUtil.getKeySizeStep(spec) == 0 ? bitLength == CipherUtil.getKeySizeLow(spec) : (bitLength - CipherUtil.getKeySizeLow(spec)) % CipherUtil.getKeySizeStep(spec) == 0)) return true;
      i++;
    }
    return false;
  }

  public static void throwInvalidKeySize(DsaParamCache[] specs) throws ValidationException {
    int min = 0;
    int max = 0;
    int step = 0;
    for (int i = 0; i < specs.length; i++) {
      DsaParamCache spec = specs[i];
      // Zero marks min and max as unset, so the message spans the smallest low and the largest
      // high over all specs.
      if (min == 0 || getKeySizeLow(spec) < min) min = getKeySizeLow(spec);
      if (max == 0 || getKeySizeHigh(spec) > max) max = getKeySizeHigh(spec);
      // The step shown is taken from the first spec whose step is nonzero.
      if (step == 0) step = getKeySizeStep(spec);
    }
    // Always throws, and with an empty array the message reports zeros.
    throw new ValidationException("Invalid key size: must be a multiple of " + step + " bits between " + min + " and " + max + ".");
  }

  // Transforms the input block by block; the last block is held back and passed to the final transform.
  public static int processStream(BlockTransform2 v, InputStream i, OutputStream o) throws Exception {
    // The read buffer holds 1000 blocks, and block keeps the held-back tail between reads.
    int blockSize = getOutputLength(v);
    byte[] buffer = new byte[blockSize * 1000];
    byte[] block = new byte[blockSize];
    // first turns true after the first successful read and marks that a tail is waiting in block.
    boolean first = false;
    int rollover = 0;
    int offset = 0;
    int blockOffset = 0;
    int processedSize = 0;
    int rolloverSize = block.length;
    int len;
    // offset counts unprocessed bytes kept at the front of buffer from the previous pass, so each
    // read appends after them.
    while ((len = i.read(buffer, offset, buffer.length - offset)) > 0) {
      len += offset;
      offset = 0;
      if (first) {
        // A partial tail is first topped up from the new data. If the new data only fills that
        // tail, the loop reads again without transforming anything.
        if (rolloverSize < blockSize) {
          int bufferSize = Math.min(len, blockSize - rolloverSize);
          System.arraycopy(buffer, 0, block, rolloverSize, bufferSize);
          len -= bufferSize;
          rolloverSize += bufferSize;
          if (len == 0) continue;
          offset = bufferSize;
        }
        // More input has arrived, so the previous tail is not the last block and is transformed
        // and written now.
        int processedBlock = v.transformBlock(block, 0, rolloverSize, block, 0);
        o.write(block, 0, processedBlock);
        blockOffset = 0;
        processedSize += processedBlock;
      }
      else {
        first = true;
      }
      // The new tail is the remainder after whole blocks, or one full block when nothing remains.
      // With blockSize 16, a 40-byte read holds back 8 bytes and transforms 32, and a 32-byte read
      // holds back 16 and transforms 16.
      rolloverSize = len % blockSize;
      if (rolloverSize == 0) rolloverSize = Math.min(len, block.length);
      System.arraycopy(buffer, offset + len - rolloverSize, block, 0, rolloverSize);
      int usedSize = len - rolloverSize;
      int processedBlock = v.transformBlock(buffer, offset, usedSize, buffer, 0);
      o.write(buffer, 0, processedBlock);
      // The last usedSize - processedBlock bytes of the used range move to the front of buffer,
      // and offset records their count for the next read.
      System.arraycopy(buffer, offset + usedSize - processedBlock, buffer, 0, usedSize - processedBlock);
      offset = usedSize - processedBlock;
      processedSize += processedBlock;
    }
    // Empty input never sets first, so no final transform runs and 0 is returned.
    if (first) {
      // The held tail, 1 to blockSize bytes long, always goes through processBytes last.
      byte[] finalBlock = v.processBytes(block, 0, rolloverSize);
      o.write(finalBlock, 0, finalBlock.length);
      processedSize += finalBlock.length;
    }
    // The total counts every byte written to o.
    return processedSize;
  }

  private static BigInteger findPrimeInRange(BigInteger lo, BigInteger hi, BigInteger delta, BigInteger step) throws ValidationException {
    BigInteger g = delta.gcd(step);
    BigInteger two = BigInteger.valueOf(2);
    if (!g.equals(BigInteger.ONE)) {
      // If delta and step share a factor g above 1, every candidate delta + k*step is a multiple
      // of g. Only g itself is offered then, and only when it lies in [lo, hi].
      if (lo.compareTo(g) <= 0 && g.compareTo(hi) <= 0) return g;
      return null;
    }
    else if (step.testBit(0)) {
      BigInteger v = BigInteger.ONE;
      // With an odd step, the candidates are limited to odd values by doubling the step. For
      // example, delta 4 and step 3 give (1 - 4) mod 2 = 1, so v = 3 + 4 = 7 with step 6, yielding
      // 7, 13, 19 and so on.
      v = v.subtract(delta).mod(two).multiply(step).add(delta);
      return findPrimeInRange(lo, hi, v, step.multiply(two));
    }
    // d is the smallest value not below lo that is congruent to delta modulo step. For example, lo
    // 10, delta 7 and step 6 give (7 - 10) mod 6 = 3, so d = 13.
    BigInteger d = delta.subtract(lo).mod(step).add(lo);
    if (d.compareTo(hi) == 1) return null;
    PrimeStepIterator iterator = new PrimeStepIterator(d, hi, step);
    for (d = iterator.next(); d != null; d = iterator.next()) {
      // isProbablePrime(20) wrongly accepts a composite with probability at most 2^-20.
      if (d.isProbablePrime(20)) return d;
    }
    return null;
  }

  public static BigInteger generatePrimeInRange(BigInteger lo, BigInteger hi, BigInteger delta, BigInteger step, Random random) throws ValidationException {
    BigInteger prime;
    int count = 0;
    do {
      count++;
      // On the 16th attempt, a full search from lo settles whether any candidate exists at all,
      // and returns null if none does. If a second search from the found prime returns null, that
      // prime is returned; otherwise random tries continue.
      if (count == 16) {
        BigInteger largestPrime = findPrimeInRange(lo, hi, delta, step);
        if (largestPrime == null) return null;
        BigInteger badSeed = findPrimeInRange(largestPrime, hi, delta, step);
        if (badSeed == null) return largestPrime;
      }
      BigInteger range = hi.subtract(lo);
      BigInteger rdelta;
      do {
        // Random values with range's bit length are redrawn until they are no larger than range,
        // which makes the seed uniform over [lo, hi].
        rdelta = new BigInteger(range.bitLength(), random);
      } while (rdelta.compareTo(range) > 0);
      BigInteger seed = rdelta.add(lo);
      // The search window reaches step times hi's bit length above the seed and is capped at hi.
      // For example, step 2 with a 1024-bit hi gives a window 2048 wide.
      BigInteger endRange = seed.add(step.multiply(BigInteger.valueOf(hi.bitLength())));
      if (endRange.compareTo(hi) > 0) endRange = hi;
      prime = findPrimeInRange(seed, endRange, delta, step);
    }
    while (prime == null);
    return prime;
  }

  // Checks that the data starts like a DER SEQUENCE holding two INTEGERs.
  public static boolean isDerSequence(byte[] data) {
    if (data == null || data.length < 6) return false;
    int offset = 0;
    if (data[offset++] != 0x30) return false;
    // Only one-byte lengths are read, and the outer length plus one may not exceed the array size.
    if (offset + (data[offset++] & 0xff) > data.length) return false;
    if (data[offset++] != 0x02) return false;
    // Skips the first INTEGER's length byte and its content.
    offset += (data[offset] & 0xff) + 1;
    if (offset >= data.length) return false;
    if (data[offset++] != 0x02) return false;
    // For 30 06 02 01 05 02 01 07, the second tag sits at index 5, and 6 + 1 < 8, so the method
    // returns true.
    return offset < data.length && offset + (data[offset] & 0xff) < data.length;
  }

}
