/*
 * Static helpers over the crypto engine layer. They map cipher, hash, MAC, random and public-key
 * names to objects from CryptoEngineFactory, forward getters and setters to those objects, and
 * route signing, verification and RSA encryption by the runtime class of the key. Symmetric names
 * are checked against one shared pattern before the factory sees the captured base name, and
 * random filling asks for an "RNG" generator per call unless one is passed in. The rest covers
 * BigInteger byte conversions, key-size checks against min/max/step ranges, block-wise streaming
 * through a StreamCodec, a randomized prime search and a shape check for DER pairs of integers.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Random;

public class CryptoUtils2 {
   /**
    * Group 1 captures the base algorithm name, e.g. "aes" from "aes256-cbc"; the key-size, -ede
    * and -cbc or -ecb suffixes must fit the pattern, but only group 1 reaches the factory.
    */
   private static PatternMatcher SYMMETRIC_NAME_PATTERN = new PatternMatcher("((?:3|triple)?des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);

   /**
    * Shifts in zeros from the left, so -1 shifted by 28 gives 15, where >> would keep the sign and
    * give -1.
    */
   public static int unsignedShiftRightInt(int x, int bits) {
      return x >>> bits;
   }

   /**
    * The long form behaves the same way: -1L shifted by 60 gives 15.
    */
   public static long unsignedShiftRightLong(long x, int bits) {
      return x >>> bits;
   }

   /**
    * Each accessor from here on forwards to one call on the wrapped object; block size maps to
    * setMode and getMode, and IV size maps to setPadding and getPadding.
    */
   public static void setBlockSize(SymmetricCipher crypt, int size) {
      crypt.setMode(size);
   }

   public static int getBlockSize(SymmetricCipher crypt) {
      return crypt.getMode();
   }

   public static void setIvSize(SymmetricCipher crypt, int size) {
      crypt.setPadding(size);
   }

   public static int getIvSize(SymmetricCipher crypt) {
      return crypt.getPadding();
   }

   /**
    * The cast makes the compiler resolve setKey against the methods BaseSslHandler2 declares; any
    * other cipher uses the SymmetricCipher method.
    */
   public static void setKey(SymmetricCipher crypt, byte[] key) throws QueryException {
      if (crypt instanceof BaseSslHandler2) {
         ((BaseSslHandler2)crypt).setKey(key);
      } else {
         crypt.setKey(key);
      }

   }

   public static byte[] getKeyBytes(SymmetricCipher crypt) {
      return crypt.getKey();
   }

   /**
    * Same dispatch as setKey, applied to the IV.
    */
   public static void setIv(SymmetricCipher crypt, byte[] IV) throws QueryException {
      if (crypt instanceof BaseSslHandler2) {
         ((BaseSslHandler2)crypt).setIv(IV);
      } else {
         crypt.setIv(IV);
      }

   }

   public static byte[] getIvBytes(SymmetricCipher crypt) throws QueryException {
      return crypt.getIv();
   }

   /**
    * Rounds are stored and read through the cipher's key-size accessors.
    */
   public static void setRounds(SymmetricCipher crypt, int size) throws QueryException {
      crypt.setKeySize(size);
   }

   public static int getRounds(SymmetricCipher crypt) throws QueryException {
      return crypt.getKeySize();
   }

   /**
    * Mode is read from getBlockSize and padding from getFeedbackSize.
    */
   public static int getMode(SymmetricCipher crypt) {
      return crypt.getBlockSize();
   }

   public static int getPadding(SymmetricCipher crypt) {
      return crypt.getFeedbackSize();
   }

   /**
    * Only the message of CryptoException2 survives; the original exception is not attached as a
    * cause.
    */
   public static void setTagLength(AsymmetricAlgorithm crypt, int tagLength) throws QueryException {
      try {
         crypt.setKeySize(tagLength);
      } catch (CryptoException2 e) {
         throw new QueryException(e.getMessage());
      }
   }

   /**
    * The RSA cipher's key size is set through setTagLength, so a CryptoException2 also surfaces as
    * QueryException here.
    */
   public static void initKeyGen(RsaCipher crypt, int tagLength) throws QueryException { setTagLength(crypt, tagLength); }

   public static int getTagLength(AsymmetricAlgorithm crypt) throws QueryException {
      return crypt.getKeySize();
   }

   public static int getInputBlockSize(StreamCodec crypt) {
      return crypt.getBlockSize();
   }

   /**
    * Output block size is taken from getInputSize, while input block size comes from getBlockSize.
    */
   public static int getOutputBlockSize(StreamCodec crypt) {
      return crypt.getInputSize();
   }

   public static int getDigestLength(Digest3 hash) {
      return hash.getHashSize();
   }

   public static byte[] getDigestBytes(Digest3 hash) {
      return hash.getHashValue();
   }

   /**
    * These aliases return the same values as getDigestLength and getDigestBytes.
    */
   public static int hashSizeBits(Digest3 hash) { return getDigestLength(hash); }

   public static byte[] hashValue(Digest3 hash) { return getDigestBytes(hash); }

   public static byte[] digestOf(Digest3 hash) { return getDigestBytes(hash); }

   public static void updateHash(DnEntry hmac, byte[] data) throws QueryException {
      hmac.update(data);
   }

   public static byte[] finishHash(DnEntry hmac) throws QueryException {
      return hmac.doFinal();
   }

   /**
    * Compares ignoring case; a null a throws NullPointerException, a null b gives false.
    */
   public static boolean namesEqual(String a, String b) {
      return a.equalsIgnoreCase(b);
   }

   /**
    * Only the captured base name reaches the default factory, so "aes256-cbc" and "aes" both lead
    * to createSymmetricCipher("aes"); a name the pattern rejects throws before the factory is
    * consulted.
    */
   public static SymmetricCipher createSymmetricCipher(String name) throws QueryException {
      PatternMatch m = SYMMETRIC_NAME_PATTERN.match(name);
      if (m.isMatch()) {
         CryptoEngineFactory c = CryptoEngineFactory.getDefault();
         return c.createSymmetricCipher(m.group(1));
      } else {
         throw new QueryException("Symmetric algorithm \"" + name + "\" is not supported.");
      }
   }

   /**
    * Same parsing as createSymmetricCipher, but the factory comes from getInstance(encryption)
    * instead of getDefault.
    */
   public static SymmetricCipher createSymmetricCipherForMode(String name, boolean encryption) throws QueryException {
      PatternMatch m = SYMMETRIC_NAME_PATTERN.match(name);
      if (m.isMatch()) {
         CryptoEngineFactory provider = CryptoEngineFactory.getInstance(encryption);
         return provider.createSymmetricCipher(m.group(1));
      } else {
         throw new QueryException("Symmetric algorithm \"" + name + "\" is not supported.");
      }
   }

   public static RandomGenerator createRandomGenerator(String algorithm) throws QueryException {
      CryptoEngineFactory c = CryptoEngineFactory.getDefault();
      return c.createRandomGenerator(algorithm);
   }

   /**
    * Returns null instead of throwing when the factory raises QueryException.
    */
   public static RandomGenerator tryCreateRandomGenerator(String algorithm) {
      RandomGenerator rand = null;

      try {
         CryptoEngineFactory c = CryptoEngineFactory.getDefault();
         rand = c.createRandomGenerator(algorithm);
      } catch (QueryException ignored) {
      }

      return rand;
   }

   public static Digest3 createHash(String algorithm) throws QueryException {
      CryptoEngineFactory c = CryptoEngineFactory.getDefault();
      return c.createDigest(algorithm);
   }

   public static Digest3 createMac(String algorithm) throws QueryException {
      CryptoEngineFactory c = CryptoEngineFactory.getDefault();
      return c.createMac(algorithm);
   }

   public static byte[] computeHashRange(String algorithm, byte[] input, int offset, int len) throws QueryException {
      Digest3 hash = createHash(algorithm);
      return hash.digestRange(input, offset, len);
   }

   /**
    * Passes offset 0 and input.length so the whole array is hashed.
    */
   public static byte[] computeHash(String algorithm, byte[] input) throws QueryException {
      return computeHashRange(algorithm, input, 0, input.length);
   }

   public static DnEntry createHmac(String algorithm) throws QueryException {
      CryptoEngineFactory c = CryptoEngineFactory.getDefault();
      return c.createParameterizedDigest(algorithm);
   }

   /**
    * Like createHmac, but the factory is chosen by getInstance(forSigning).
    */
   public static DnEntry createRsaEngine(String algorithm, boolean forSigning) throws QueryException {
      CryptoEngineFactory c = CryptoEngineFactory.getInstance(forSigning);
      return c.createParameterizedDigest(algorithm);
   }

   /**
    * Callers below cast the result to RsaEngine3, DsaSha1Signature or EccEngine according to the
    * name they pass: "RSA", "DSA" or "ECC".
    */
   public static AsymmetricAlgorithm createAeadCipher(String algorithm) throws QueryException {
      CryptoEngineFactory c = CryptoEngineFactory.getDefault();
      return c.createBodyCodec(algorithm);
   }

   public static byte[] randomBytes(int count) {
      byte[] result = new byte[count];
      fillRandomRange(result, 0, count);
      return result;
   }

   public static byte[] randomBytes(RandomGenerator rand, int count) {
      byte[] result = new byte[count];
      fillRandomRange(rand, result, 0, count);
      return result;
   }

   public static void fillRandom(byte[] output) {
      fillRandomRange(output, 0, output.length);
   }

   public static void fillRandom(RandomGenerator rand, byte[] output) {
      fillRandomRange(rand, output, 0, output.length);
   }

   /**
    * Requests an "RNG" generator from the default factory on every call instead of reusing one.
    */
   public static void fillRandomRange(byte[] output, int offset, int count) {
      RandomGenerator rand = tryCreateRandomGenerator("RNG");
      fillRandomRange(rand, output, offset, count);
   }

   public static void fillRandomRange(RandomGenerator rand, byte[] output, int offset, int count) {
      // count is clamped to the room left after offset: length 10, offset 8, count 5 writes only 2
      // bytes. An offset past the end makes count negative, and the allocation below throws
      // NegativeArraySizeException.
      count = Math.min(count, output.length - offset);
      // Random bytes go to a temporary array of exactly count bytes and are then copied into
      // place, so output outside the range is untouched.
      byte[] buffer = new byte[count];
      rand.nextBytes(buffer);
      System.arraycopy(buffer, 0, output, offset, count);
   }

   public static byte[] signMessage(Object key, byte[] data, String algorithm) throws QueryException {
      // The same algorithm name picks the hash here and is passed on to signDigest for the engine.
      Digest3 hash = createHash(algorithm);
      byte[] digest = hash.digest(data);
      return signDigest(key, digest, algorithm);
   }

   public static byte[] signDigest(Object key, byte[] data, String algorithm) throws QueryException {
      return signDigestWithFlag(key, data, algorithm, false);
   }

   public static byte[] signDigestWithFlag(Object key, byte[] data, String algorithm, boolean noHash) throws QueryException {
      // mgfName is set to the algorithm name and saltSize to -1.
      return signDigestFull(key, data, algorithm, noHash, algorithm, -1);
   }

   public static byte[] signDigestFull(Object key, byte[] data, String algorithm, boolean noHash, String mgfName, int saltSize) throws QueryException {
      // The key's runtime class picks the engine: RsaKey3 goes to RSA with every option,
      // DsaKeyData2 to DSA with only data and algorithm, and CipherParams4 to ECC with data alone.
      if (key instanceof RsaKey3) {
         RsaEngine3 rsa = (RsaEngine3)createAeadCipher("RSA");
         rsa.setKey((RsaKey3)key);
         return rsa.sign(data, algorithm, noHash, mgfName, saltSize);
      } else if (key instanceof DsaKeyData2) {
         DsaSha1Signature dsa = (DsaSha1Signature)createAeadCipher("DSA");
         dsa.setParameters((DsaKeyData2)key);
         return dsa.signWithDigest(data, algorithm);
      } else if (key instanceof CipherParams4) {
         EccEngine ecc = (EccEngine)createAeadCipher("ECC");
         ecc.setParameters((CipherParams4)key);
         return ecc.signHash(data);
      } else {
         // Any other key type throws; because the message calls key.toString(), a null key throws
         // NullPointerException here instead.
         throw new QueryException("Cannot use \"" + key.toString() + "\" algorithm for data signing.");
      }
   }

   public static boolean verifyMessage(Object key, byte[] data, byte[] sig, String algorithm) {
      try {
         // A QueryException from createHash yields false rather than propagating.
         Digest3 hash = createHash(algorithm);
         byte[] digest = hash.digest(sig);
         return verifyDigest(key, data, digest, algorithm);
      } catch (QueryException e) {
         return false;
      }
   }

   public static boolean verifyDigest(Object key, byte[] data, byte[] sig, String algorithm) {
      // Same defaults as signDigest: noHash false, mgfName equal to algorithm, saltSize -1.
      return verifyDigestFull(key, data, sig, algorithm, false, algorithm, -1);
   }

   public static boolean verifyDigestFull(Object key, byte[] data, byte[] sig, String algorithm, boolean noHash, String mgfName, int saltSize) {
      try {
         // RSA is tested first, then ECC, and DSA takes every remaining key.
         if (key instanceof RsaKey3) {
            RsaEngine3 rsa = (RsaEngine3)createAeadCipher("RSA");
            rsa.setKey((RsaKey3)key);
            return rsa.verify(sig, algorithm, data, noHash, mgfName, saltSize);
         } else if (key instanceof CipherParams4) {
            EccEngine ecc = (EccEngine)createAeadCipher("ECC");
            ecc.setParameters((CipherParams4)key);
            return ecc.verifyHash(sig, data);
         } else {
            // Any key that is neither RSA nor ECC is cast to DsaKeyData2; a wrong type throws
            // ClassCastException, which the QueryException catch does not handle.
            DsaSha1Signature dsa = (DsaSha1Signature)createAeadCipher("DSA");
            dsa.setParameters((DsaKeyData2)key);
            return dsa.verifyWithDigest(sig, algorithm, data);
         }
      } catch (QueryException e) {
         // Engine creation or verification failing with QueryException is reported as false.
         return false;
      }
   }

   public static byte[] encryptWithKey(Object key, byte[] data, boolean forEncryption) throws QueryException {
      String algorithm = "UNKNOWN";
      // Only RsaKey3 is accepted, and forEncryption goes to the engine unchanged; other keys
      // throw, with "DSA" in the message for DsaKeyData2 and "UNKNOWN" for the rest.
      if (key instanceof RsaKey3) {
         RsaEngine3 rsa = (RsaEngine3)createAeadCipher("RSA");
         rsa.setKey((RsaKey3)key);
         return rsa.encrypt(data, forEncryption);
      } else {
         if (key instanceof DsaKeyData2) {
            algorithm = "DSA";
         }

         throw new QueryException("Algorithm \"" + algorithm + "\" cannot be used to for public-key data encryption.");
      }
   }

   public static byte[] decryptWithKey(Object key, byte[] data, boolean forEncryption) throws QueryException {
      String algorithm = "UNKNOWN";
      // Mirrors encryptWithKey, calling rsa.decrypt under the same key rules.
      if (key instanceof RsaKey3) {
         RsaEngine3 rsa = (RsaEngine3)createAeadCipher("RSA");
         rsa.setKey((RsaKey3)key);
         return rsa.decrypt(data, forEncryption);
      } else {
         if (key instanceof DsaKeyData2) {
            algorithm = "DSA";
         }

         throw new QueryException("Algorithm \"" + algorithm + "\" cannot be used to for public-key data decryption.");
      }
   }

   public static byte[] toUnsignedBytes(BigInteger data) {
      // toByteArray is two's complement and adds a zero sign byte when the top bit of the
      // magnitude is set; stripping it leaves the magnitude, e.g. 255 gives {0x00, 0xFF} and then
      // {0xFF}, and zero gives an empty array.
      byte[] ret = data.toByteArray();
      return stripLeadingZero(ret);
   }

   public static byte[] stripLeadingZero(byte[] data) {
      // Removes at most one leading zero byte; an empty array throws
      // ArrayIndexOutOfBoundsException at data[0].
      if (data[0] == 0) {
         byte[] buf = new byte[data.length - 1];
         System.arraycopy(data, 1, buf, 0, buf.length);
         data = buf;
      }

      return data;
   }

   public static byte[] toSignedBytes(BigInteger data) {
      byte[] ret = data.toByteArray();
      return addLeadingZero(ret);
   }

   public static byte[] addLeadingZero(byte[] data) {
      // A first byte with its high bit set would read as negative, so a zero byte is prepended:
      // {0x80} becomes {0x00, 0x80}.
      if (data[0] < 0) {
         byte[] buf = new byte[data.length + 1];
         System.arraycopy(data, 0, buf, 1, data.length);
         buf[0] = 0;
         data = buf;
      }

      return data;
   }

   /**
    * Min, max and step of a key-size range come from getMinSize, getMaxSize and getSkipSize.
    */
   public static int getMinKeySize(Entry block) {
      return block.getMinSize();
   }

   public static int getMaxKeySize(Entry block) {
      return block.getMaxSize();
   }

   public static int getKeySizeStep(Entry block) {
      return block.getSkipSize();
   }

   public static boolean isValidKeySize(Entry[] blocks, int size) {
      // The size passes if any single range accepts it; an empty array gives false.
      for(int i = 0; i < blocks.length; ++i) {
         Entry block = blocks[i];
         // Size must lie in [min, max] and be a whole number of steps from min, e.g. min 128, step
         // 64 accepts 192 but not 160. A zero step accepts min alone.
         if (size >= getMinKeySize(block) && size <= getMaxKeySize(block) && (getKeySizeStep(block) == 0 ? size == getMinKeySize(block) : (size - getMinKeySize(block)) % getKeySizeStep(block) == 0)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Always throws. Over all ranges it reports the smallest min and largest max, with a zero value
    * counted as unset, and the first nonzero step in array order. For example, ranges 40-128 step
    * 8 and 128-256 step 64 report step 8 between 40 and 256; an empty array reports 0 for all
    * three.
    */
   public static void throwInvalidKeySize(Entry[] blocks) throws QueryException {
      int min = 0;
      int max = 0;
      int best = 0;

      for(int i = 0; i < blocks.length; ++i) {
         Entry block = blocks[i];
         if (min == 0 || getMinKeySize(block) < min) {
            min = getMinKeySize(block);
         }

         if (max == 0 || getMaxKeySize(block) > max) {
            max = getMaxKeySize(block);
         }

         if (best == 0) {
            best = getKeySizeStep(block);
         }
      }

      throw new QueryException("Invalid key size: must be a multiple of " + best + " bits between " + min + " and " + max + ".");
   }

   // The tail of each read is held back in outbuf so that the last block goes through transformAll.
   public static int processStream(StreamCodec crypt, InputStream strIn, OutputStream strOut) throws Exception {
      // inbuf holds 1000 output blocks per read and outbuf exactly one, e.g. a block size of 16
      // gives 16000 and 16 bytes.
      int blockSize = getOutputBlockSize(crypt);
      int reading = 0;
      int keep = 0;
      int max_count = 1000 * blockSize;
      byte[] inbuf = new byte[max_count];
      byte[] outbuf = new byte[blockSize];
      // first stays 1 until a read returns data, so an empty stream skips transformAll and returns
      // 0.
      int first = 1;
      int total_processed = 0;
      // q counts bytes left at the front of inbuf that the last transform did not consume; the
      // next read appends after them.
      int q = 0;

      int inlen;
      while((inlen = strIn.read(inbuf, q, inbuf.length - q)) > 0) {
         inlen += q;
         q = 0;
         int outlen;
         if (first != 0) {
            first = 0;
         } else {
            // On later reads the held-back tail is first topped up to a full block from the new
            // data; if that uses up all new data, the loop reads again before transforming
            // anything.
            if (keep < outbuf.length) {
               q = Math.min(inlen, outbuf.length - keep);
               System.arraycopy(inbuf, 0, outbuf, keep, q);
               inlen -= q;
               keep += q;
               if (inlen == 0) {
                  continue;
               }
            }

            // A full held-back block is now known not to be the last, so it goes through transform
            // rather than transformAll.
            outlen = crypt.transform(outbuf, 0, keep, outbuf, 0);
            strOut.write(outbuf, 0, outlen);
            total_processed += outlen;
            keep = 0;
         }

         // The held-back tail is the remainder after whole blocks, or one whole block when the
         // length divides evenly, so a nonempty tail is left for transformAll; e.g. with block
         // size 16, 40 bytes keep 8 and transform 32, while 32 bytes keep 16 and transform 16.
         keep = inlen % blockSize;
         if (keep == 0) {
            keep = Math.min(inlen, outbuf.length);
         }

         System.arraycopy(inbuf, q + inlen - keep, outbuf, 0, keep);
         inlen = inlen - keep;
         // transform works in place on inbuf, and only the outlen bytes it returned are written.
         outlen = crypt.transform(inbuf, q, inlen, inbuf, 0);
         strOut.write(inbuf, 0, outlen);
         total_processed += outlen;
         System.arraycopy(inbuf, q + inlen - outlen, inbuf, 0, inlen - outlen);
         q = inlen - outlen;
      }

      // Runs only if some read returned data; the held-back tail is finished here.
      if (first == 0) {
         byte[] outdata = crypt.transformAll(outbuf, 0, keep);
         strOut.write(outdata, 0, outdata.length);
         total_processed += outdata.length;
      }

      // The total counts bytes written to strOut, which may differ from the bytes read.
      return total_processed;
   }

   /**
    * Looks for a probable prime in [min, max] congruent to residue modulo modulus. If gcd(residue,
    * modulus) is g > 1, it returns g when g lies in range and null otherwise. An odd modulus is
    * doubled after residue is moved to an odd member of its class, so only odd numbers remain:
    * residue 4, modulus 3 becomes residue 7, modulus 6. Otherwise the start is the least value >=
    * min in the class, e.g. min 100 gives 103. PrimeSieveRange then supplies candidates up to max
    * until one passes isProbablePrime(20).
    */
   private static BigInteger findPrimeCandidate(BigInteger min, BigInteger max, BigInteger residue, BigInteger modulus) throws QueryException {
      BigInteger m = residue.gcd(modulus);
      BigInteger two = BigInteger.valueOf(2L);
      BigInteger c;
      if (!m.equals(BigInteger.ONE)) {
         c = null;
         if (min.compareTo(m) <= 0 && m.compareTo(max) <= 0) {
            c = m;
         }

         return c;
      } else if (modulus.testBit(0)) {
         BigInteger newmod = modulus.multiply(two);
         c = BigInteger.ONE.subtract(residue).mod(two).multiply(modulus);
         residue = residue.add(c);
         return findPrimeCandidate(min, max, residue, newmod);
      } else {
         BigInteger start = residue.subtract(min).mod(modulus).add(min);
         if (start.compareTo(max) == 1) {
            return null;
         } else {
            PrimeSieveRange sieve = new PrimeSieveRange(start, max, modulus);

            do {
               if ((c = sieve.next()) == null) {
                  return null;
               }
            } while(!c.isProbablePrime(20));

            return c;
         }
      }
   }

   /**
    * Picks random starting points in [min, max] and searches a window above each with
    * findPrimeCandidate, passing factor as its residue and residue as its modulus, until a
    * candidate is found. rnd supplies all the randomness for the starts, so a seeded Random
    * repeats the same sequence of starts.
    */
   public static BigInteger generatePrime(BigInteger min, BigInteger max, BigInteger factor, BigInteger residue, Random rnd) throws QueryException {
      BigInteger p = null;
      int tries = 0;

      do {
         ++tries;
         // On the sixteenth pass only, the whole range is searched. Finding nothing returns null,
         // and a candidate c is returned only if a second search from c to max finds nothing;
         // otherwise random passes continue.
         if (tries == 16) {
            BigInteger c = findPrimeCandidate(min, max, factor, residue);
            if (c == null) {
               return null;
            }

            if (findPrimeCandidate(c, max, factor, residue) == null) {
               return c;
            }
         }

         // Draws range.bitLength() random bits and redraws while the value exceeds range, giving a
         // uniform start in [min, max].
         BigInteger range = max.subtract(min);

         BigInteger rand;
         do {
            rand = new BigInteger(range.bitLength(), rnd);
         } while(rand.compareTo(range) > 0);

         BigInteger cur = rand.add(min);
         // The window reaches residue times the bit length of max past the start, capped at max;
         // e.g. max 2000 and residue 6 give 6 * 11 = 66.
         BigInteger cmax = cur.add(residue.multiply(BigInteger.valueOf((long)max.bitLength())));
         if (cmax.compareTo(max) > 0) {
            cmax = max;
         }

         p = findPrimeCandidate(cur, cmax, factor, residue);
      } while(p == null);

      return p;
   }

   // Checks for a DER SEQUENCE header followed by two INTEGER elements.
   public static boolean isDerSequence(byte[] data) {
      // Inputs shorter than 6 bytes are rejected, and each length is read as a single byte. The
      // SEQUENCE length only has to stay within the array, the first INTEGER is skipped by its
      // length, and the second INTEGER's content must fit inside the array. E.g. 30 06 02 01 05 02
      // 01 07 passes: the second INTEGER's tag is at index 5, its length byte at 6 reads 1, and 6
      // + 1 < 8.
      if (data != null && data.length >= 6) {
         int len = 0;
         if (data[len++] != 48) {
            return false;
         } else if (len + (data[len++] & 255) > data.length) {
            return false;
         } else if (data[len++] != 2) {
            return false;
         } else {
            len += (data[len] & 255) + 1;
            if (len >= data.length) {
               return false;
            } else if (data[len++] != 2) {
               return false;
            } else {
               return len < data.length && len + (data[len] & 255) < data.length;
            }
         }
      } else {
         return false;
      }
   }
}
