/*
 * Performs RSA encryption, decryption, signing and verification with a key held in eight
 * BigInteger fields. It pads messages with OAEP or PKCS#1 v1.5 type 2 for encryption, and with PSS
 * or PKCS#1 v1.5 type 1 (an optional DigestInfo prefix before the hash) for signatures. The public
 * entry points only pick a padding routine. Each routine builds or checks the encoded block and
 * calls applyPublic or applyPrivate for the modular exponentiation. A key comes from
 * importKeyParameters, or open creates one through generateKeyPair when no modulus is set. The
 * inherited length field holds the modulus size in bits and sets both the applyPublic output width
 * and the size of generated keys.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RsaEngine2 extends Connector {
  /**
   * oaepEncode and oaepDecode pick one of these tables by HLEN when no label is given, and fall
   * back to emptySha1Digest when a label is given without a hash algorithm.
   */
  private static final byte[] emptySha1Digest = new byte[] {(byte)0xda,0x39,(byte)0xa3,(byte)0xee,0x5e,0x6b,0x4b,0x0d,0x32,0x55,(byte)0xbf,(byte)0xef,(byte)0x95,0x60,0x18,(byte)0x90,(byte)0xaf,(byte)0xd8,0x07,0x09};
  private static final byte[] emptySha224Digest = new byte[] {(byte)0xd1,0x4a,0x02,(byte)0x8c,0x2a,0x3a,0x2b,(byte)0xc9,0x47,0x61,0x02,(byte)0xbb,0x28,(byte)0x82,0x34,(byte)0xc4,0x15,(byte)0xa2,(byte)0xb0,0x1f,(byte)0x82,(byte)0x8e,(byte)0xa6,0x2a,(byte)0xc5,(byte)0xb3,(byte)0xe4,0x2f};
  private static final byte[] emptySha256Digest = new byte[] {(byte)0xe3,(byte)0xb0,(byte)0xc4,0x42,(byte)0x98,(byte)0xfc,0x1c,0x14,(byte)0x9a,(byte)0xfb,(byte)0xf4,(byte)0xc8,(byte)0x99,0x6f,(byte)0xb9,0x24,0x27,(byte)0xae,0x41,(byte)0xe4,0x64,(byte)0x9b,(byte)0x93,0x4c,(byte)0xa4,(byte)0x95,(byte)0x99,0x1b,0x78,0x52,(byte)0xb8,0x55};
  private static final byte[] emptySha384Digest = new byte[] {0x38,(byte)0xb0,0x60,(byte)0xa7,0x51,(byte)0xac,(byte)0x96,0x38,0x4c,(byte)0xd9,0x32,0x7e,(byte)0xb1,(byte)0xb1,(byte)0xe3,0x6a,0x21,(byte)0xfd,(byte)0xb7,0x11,0x14,(byte)0xbe,0x07,0x43,0x4c,0x0c,(byte)0xc7,(byte)0xbf,0x63,(byte)0xf6,(byte)0xe1,(byte)0xda,0x27,0x4e,(byte)0xde,(byte)0xbf,(byte)0xe7,0x6f,0x65,(byte)0xfb,(byte)0xd5,0x1a,(byte)0xd2,(byte)0xf1,0x48,(byte)0x98,(byte)0xb9,0x5b};
  private static final byte[] emptySha512Digest = new byte[] {(byte)0xcf,(byte)0x83,(byte)0xe1,0x35,0x7e,(byte)0xef,(byte)0xb8,(byte)0xbd,(byte)0xf1,0x54,0x28,0x50,(byte)0xd6,0x6d,(byte)0x80,0x07,(byte)0xd6,0x20,(byte)0xe4,0x05,0x0b,0x57,0x15,(byte)0xdc,(byte)0x83,(byte)0xf4,(byte)0xa9,0x21,(byte)0xd3,0x6c,(byte)0xe9,(byte)0xce,0x47,(byte)0xd0,(byte)0xd1,0x3c,0x5d,(byte)0x85,(byte)0xf2,(byte)0xb0,(byte)0xff,(byte)0x83,0x18,(byte)0xd2,(byte)0x87,0x7e,(byte)0xec,0x2f,0x63,(byte)0xb9,0x31,(byte)0xbd,0x47,0x41,0x7a,(byte)0x81,(byte)0xa5,0x38,0x32,0x7a,(byte)0xf9,0x27,(byte)0xda,0x3e};
  /**
   * digestPrefix returns these tables. verifyPkcs1 and verifyPkcs1Encode read the last byte of
   * each one as the required hash length in bytes.
   */
  private static final byte[] md2Prefix = new byte[] {(byte)0x30,(byte)0x20,(byte)0x30,(byte)0x0c,(byte)0x06,(byte)0x08,(byte)0x2a,(byte)0x86,(byte)0x48,(byte)0x86,(byte)0xf7,(byte)0x0d,(byte)0x02,(byte)0x02,(byte)0x05,(byte)0x00,(byte)0x04,(byte)0x10};
  private static final byte[] md5Prefix = new byte[] {(byte)0x30,(byte)0x20,(byte)0x30,(byte)0x0c,(byte)0x06,(byte)0x08,(byte)0x2a,(byte)0x86,(byte)0x48,(byte)0x86,(byte)0xf7,(byte)0x0d,(byte)0x02,(byte)0x05,(byte)0x05,(byte)0x00,(byte)0x04,(byte)0x10};
  private static final byte[] sha1Prefix = new byte[] {(byte)0x30,(byte)0x21,(byte)0x30,(byte)0x09,(byte)0x06,(byte)0x05,(byte)0x2b,(byte)0x0e,(byte)0x03,(byte)0x02,(byte)0x1a,(byte)0x05,(byte)0x00,(byte)0x04,(byte)0x14};
  private static final byte[] sha256Prefix = new byte[] {(byte)0x30,(byte)0x31,(byte)0x30,(byte)0x0d,(byte)0x06,(byte)0x09,(byte)0x60,(byte)0x86,(byte)0x48,(byte)0x01,(byte)0x65,(byte)0x03,(byte)0x04,(byte)0x02,(byte)0x01,(byte)0x05,(byte)0x00,(byte)0x04,(byte)0x20};
  private static final byte[] sha384Prefix = new byte[] {(byte)0x30,(byte)0x41,(byte)0x30,(byte)0x0d,(byte)0x06,(byte)0x09,(byte)0x60,(byte)0x86,(byte)0x48,(byte)0x01,(byte)0x65,(byte)0x03,(byte)0x04,(byte)0x02,(byte)0x02,(byte)0x05,(byte)0x00,(byte)0x04,(byte)0x30};
  private static final byte[] sha512Prefix = new byte[] {(byte)0x30,(byte)0x51,(byte)0x30,(byte)0x0d,(byte)0x06,(byte)0x09,(byte)0x60,(byte)0x86,(byte)0x48,(byte)0x01,(byte)0x65,(byte)0x03,(byte)0x04,(byte)0x02,(byte)0x03,(byte)0x05,(byte)0x00,(byte)0x04,(byte)0x40};
  private static final byte[] sha224Prefix = new byte[] {(byte)0x30,(byte)0x2d,(byte)0x30,(byte)0x0d,(byte)0x06,(byte)0x09,(byte)0x60,(byte)0x86,(byte)0x48,(byte)0x01,(byte)0x65,(byte)0x03,(byte)0x04,(byte)0x02,(byte)0x04,(byte)0x05,(byte)0x00,(byte)0x04,(byte)0x1c};
  private static final byte[] ripemd160Prefix = new byte[] {(byte)0x30,(byte)0x21,(byte)0x30,(byte)0x09,(byte)0x06,(byte)0x05,(byte)0x2b,(byte)0x24,(byte)0x03,(byte)0x02,(byte)0x01,(byte)0x05,(byte)0x00,(byte)0x04,(byte)0x14};
  /**
   * The signing and verifying code compares this single-byte table by reference, not by content,
   * to choose the branch that puts no prefix before the hash. Its byte still serves as the
   * expected hash length.
   */
  private static final byte[] md5Sha1Prefix = new byte[] {(byte)0x24};
  /**
   * signDigest passes this as the prefix. Because its length is zero, verifyPkcs1Encode skips the
   * hash-size check.
   */
  private static final byte[] emptyBytes = new byte[0];

  /**
   * The name is matched without regard to case, and null falls back to the SHA1 prefix. Both
   * RIPEMD160 spellings give the same table, and any name not listed throws.
   */
  private static byte[] digestPrefix(String hash) throws ProcessingException {
    if (hash != null) {
      hash = hash.toUpperCase();
    }

    if (hash == null || hash.equals("SHA1")) {
      return sha1Prefix;
    }
    if (hash.equals("MD5")) {
      return md5Prefix;
    }
    if (hash.equals("MD2")) {
      return md2Prefix;
    }
    if (hash.equals("SHA256")) {
      return sha256Prefix;
    }
    if (hash.equals("SHA384")) {
      return sha384Prefix;
    }
    if (hash.equals("SHA512")) {
      return sha512Prefix;
    }
    if (hash.equals("SHA224")) {
      return sha224Prefix;
    }
    if (hash.equals("RIPEMD160") || hash.equals("RIPEMD-160")) {
      return ripemd160Prefix;
    }
    if (hash.equals("MD5SHA1")) {
      return md5Sha1Prefix;
    }

    throw new ProcessingException("Unsupported hash.");
  }

  /**
   * Set only by the constructor. In this class its only effect is to enable the modulus-size check
   * in importKeyParameters.
   */
  private boolean blinding = false;
  /**
   * A String is resolved through CryptoUtils.getDigestEngine and a HashAlgorithm is used as given.
   * Null throws NullParameterException, and any other type throws the unchecked
   * IllegalArgumentException rather than ProcessingException.
   */
  private static HashAlgorithm toDigest(Object halg)
    throws ProcessingException
  {
    if (halg == null) {
      throw new NullParameterException("halg");
    }
    HashAlgorithm HA = null;
    if (halg instanceof String) {
      HA = CryptoUtils.getDigestEngine((String)halg);
    }
    else if (halg instanceof HashAlgorithm) {
      HA = (HashAlgorithm)halg;
    }
    else {
      throw new IllegalArgumentException("RSA requires a hash.");
    }
    return HA;
  }


  /**
   * Any of these may be null. applyPrivate uses the CRT group (primeP, primeQ, the two prime
   * exponents, crtCoefficient) when all five are set, and otherwise falls back to privateExponent
   * with modulus.
   */
  private BigInteger modulus = null;
  private BigInteger publicExponent = null;
  private BigInteger privateExponent = null;
  private BigInteger primeP = null;
  private BigInteger primeQ = null;
  private BigInteger crtCoefficient = null;
  private BigInteger primeExponentP = null;
  private BigInteger primeExponentQ = null;

  public RsaEngine2() {
    this(false);
  }
  /**
   * entries and length are inherited fields. length starts at 1024, which is the key size
   * generateKeyPair uses when open is called before any import.
   */
  public RsaEngine2(boolean blinding) {
    this.blinding = blinding;
    entries = new Entry[] {
        new Entry(384, 4096, 8)
    };
    length = 1024;
  }

  /**
   * Computes rgb^e mod n. The result is left-padded with zeros to length/8 bytes, so callers get a
   * fixed-width block when length matches the modulus.
   */
  private byte[] applyPublic(byte[] rgb) throws ProcessingException {
    if (modulus == null || publicExponent == null) {
      throw new ProcessingException("RSA parameters not set (public key data missing).");
    }
    // Sign argument 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80 or
    // above is not taken as negative.
    BigInteger b = new BigInteger(1, rgb);
    b = b.modPow(publicExponent, modulus);
    rgb = CryptoUtils.toUnsignedBytes(b);
    // For example, with length 1024 a 126-byte result is copied into the last 126 of 128 bytes,
    // leaving two leading zeros. A longer result is returned as it is.
    if (rgb.length < length / 8) {
      byte[] copy = new byte[length / 8];
      ArrayUtil.copy(rgb, 0, copy, copy.length - rgb.length, rgb.length);
      return copy;
    }
    return rgb;
  }

  /**
   * Computes rgb^d mod n, by the CRT route when all five CRT values are set. The leading zero that
   * BigInteger adds as a sign byte is removed, so the result can be shorter than the modulus, and
   * every caller pads it or realigns it.
   */
  private byte[] applyPrivate(byte[] rgb) throws ProcessingException {
    if ( (privateExponent == null || modulus == null) &&
        (primeP == null || primeQ == null || crtCoefficient == null)) {
      throw new ProcessingException(
          "RSA parameters not set (private key data missing).");
    }
    BigInteger b = new BigInteger(1, rgb);
    byte[] result = null;
    // CRT path when the prime factors and their exponents are known
    if (primeExponentP != null && primeExponentQ != null && primeP != null &&
        primeQ != null && crtCoefficient != null) {
      // Garner recombination: s and m are the residues mod p and mod q, and h=(s-m)*qInv mod p.
      // For example, with p=11, q=3 and qInv=4, the residues s=8 and m=2 give h=6*4 mod 11=2, so
      // the result is 2+3*2=8. BigInteger.mod never returns a negative value, so s<m is handled.
      BigInteger s = b.modPow(primeExponentP, primeP);
      BigInteger m = b.modPow(primeExponentQ, primeQ);

      BigInteger h = s.subtract(m).multiply(crtCoefficient).mod(primeP);
      result = m.add(primeQ.multiply(h)).toByteArray();
    }
    else if (privateExponent != null && modulus != null) {
      b = b.modPow(privateExponent, modulus);
      result = b.toByteArray();
    }
    else {
      throw new ProcessingException(
          "RSA parameters not set (private key data missing).");
    }

    // toByteArray adds one zero byte only when the top bit is set, so at most one byte is dropped.
    // An input of zero yields an empty array here.
    if (result[0] == 0) {
      byte[] patched = new byte[result.length - 1];
      System.arraycopy(result, 1, patched, 0, patched.length);
      result = patched;
    }
    return result;
  }

  /**
   * Reverses oaepEncode: the private operation, then seed and data-block unmasking, then a
   * label-digest and separator check. It returns the bytes after the 0x01 separator.
   */
  byte[] oaepDecode(byte[] rgb, byte[] label,
                    Object halg, String mgf1HashAlg) throws ProcessingException {
    if (rgb == null) {
      throw new NullParameterException("rgb");
    }
    if (modulus == null) {
      throw new ProcessingException("RSA parameters not set.");
    }

    // Without halg, HLEN stays at 20 and the empty-label table is emptySha1Digest.
    int HLEN = 20;
    HashAlgorithm hash = null;
    if (halg != null) {
      hash = toDigest(halg);
      HLEN = CryptoUtils.getParamSize(hash) / 8;
    }

    // k is the modulus size in bytes, rounded up. For example, a 1024-bit modulus gives k=128,
    // which is at least 2*20+2 for the default HLEN.
    int k = (modulus.bitLength() + 7) / 8;
    if (k < 2 * HLEN + 2) {
      throw new ProcessingException("RSA key too short.");
    }

    byte[] em = applyPrivate(rgb);
    // applyPrivate drops leading zeros, so em is usually shorter than k. It is realigned to the
    // right end of a k-byte buffer, and em[0] becomes the expected zero byte.
    if (em.length > k) {
      throw new ProcessingException("Invalid cipher text length.");
    }

    byte[] actualEM = new byte[k];
    System.arraycopy(em, 0, actualEM, k - em.length, em.length);
    em = actualEM;


    Kdf2Generator mgf1 = new Kdf2Generator();
    // Exceptions from setHashName are ignored, and decoding goes on with the generator as it was
    // constructed.
    if (! Util.isEmpty(mgf1HashAlg)) {
      try {
        mgf1.setHashName(mgf1HashAlg);
      } catch (Exception ex) {
      }
    }

    // maskedDB is everything after the leading byte and the HLEN-byte masked seed. With k=128 and
    // HLEN=20 that is 107 bytes.
    byte[] maskedDB = new byte[k - HLEN - 1];
    System.arraycopy(em, HLEN + 1, maskedDB, 0, k - HLEN - 1);
    // Despite the variable names, dbMask is the HLEN-byte mask derived from maskedDB that unmasks
    // the seed, and the XOR result is kept in seedMask. db is then the mask from that seed, and it
    // unmasks maskedDB in place.
    byte[] dbMask = mgf1.generateKey(maskedDB, HLEN);

    byte[] seedMask = new byte[HLEN];
    for (int i = 0; i < HLEN; i++) {
      seedMask[i] = (byte) (em[i + 1] ^ dbMask[i]);
    }
    byte[] db = mgf1.generateKey(seedMask, maskedDB.length);

    for (int i = 0; i < maskedDB.length; i++) {
      maskedDB[i] ^= db[i];
    }

    // e collects every failure condition (a nonzero first byte, a label-digest mismatch, a missing
    // 0x01), so all three share one check and one exception.
    int e = em[0];

    byte[] labelDigest = null;
    // This must give the same label digest as oaepEncode, or the label comparison below fails.
    if (label != null && label.length > 0) {
      if (hash != null) {
        labelDigest = hash.digest(label);
      }
      else {
        labelDigest = emptySha1Digest;
      }
    }
    else {
      if (HLEN == 20) {
        labelDigest = emptySha1Digest;
      }
      else if (HLEN == 28) {
        labelDigest = emptySha224Digest;
      }
      else if (HLEN == 32) {
        labelDigest = emptySha256Digest;
      }
      else if (HLEN == 48) {
        labelDigest = emptySha384Digest;
      }
      else if (HLEN == 64) {
        labelDigest = emptySha512Digest;
      }
      else {
        labelDigest = emptySha1Digest;
      }
    }

    for (int i = 0; i < HLEN; i++) {
      e |= (maskedDB[i] ^ labelDigest[i]);
    }

    // Skips the zero padding after the label digest. The bound k-HLEN-2 stops at the last index of
    // maskedDB, so the scan cannot run past the array.
    int MPos = HLEN;
    while (MPos < k - HLEN - 2 && maskedDB[MPos] == 0) {
      MPos++;
    }

    // A nonzero e here sets the error even if only the separator is wrong. The exception text
    // mentions length whatever the cause.
    e |= maskedDB[MPos] ^ 1;
    if (e != 0) {
      throw new ProcessingException("Invalid cipher text length.");
    }

    MPos++;

    // For example, with k=128, HLEN=20 and a 10-byte message, the separator sits at index 96 of
    // the 107-byte block, MPos becomes 97, and 10 bytes are returned.
    byte[] message = new byte[maskedDB.length - MPos];
    System.arraycopy(maskedDB, MPos, message, 0, maskedDB.length - MPos);

    return message;
  }

  /**
   * Removes PKCS#1 v1.5 encryption padding after the private operation and returns the bytes that
   * follow the first zero byte found after the block type.
   */
  byte[] unpadPkcs1(byte[] rgb) throws ProcessingException {
    if (rgb == null) {
      throw new NullParameterException("rgb");
    }
    if (modulus == null) {
      throw new ProcessingException("RSA parameters not set.");
    }

    int k = (modulus.bitLength() + 7) / 8;
    if (k < 11) {
      throw new ProcessingException("RSA key too short to decrypt message.");
    }

    byte[] em = applyPrivate(rgb);
    if (em.length > k) {
      throw new ProcessingException("Invalid cipher text length.");
    }

    // block type byte of the padding; must be 2 or less
    int BT = 0;

    // applyPrivate strips the leading zero of the block, so em[0] here is the block-type byte, not
    // the zero that precedes it.
    BT = em[0] & 0xFF;

    if (BT > 2) {
      throw new ProcessingException("Invalid cipher text. The data may not have " +
                                    "been encrypted with the public key " +
                                    "corresponding to the specified private " +
                                    "key data.");
    }

    // padding string must be at least 8 bytes long and end in a zero byte
    int i = 1;
    // Looks for the zero separator from index 1. If none is found the block is rejected.
    while (i < em.length && em[i] != 0) {
      i++;
    }
    if (i >= em.length) {
      throw new ProcessingException("Invalid cipher text. The data may not have " +
                                    "been encrypted with the public key " +
                                    "corresponding to the specified private " +
                                    "key data.");
    }
    // A separator at an index below 9 means fewer than eight padding bytes (indices 1 to 8), and
    // such a block is rejected.
    if (i < 9) {
      throw new ProcessingException("Invalid cipher text. The data may not have " +
                                    "been encrypted with the public key " +
                                    "corresponding to the specified private " +
                                    "key data.");
    }

    // For example, with em of 127 bytes and the separator at index 110, the message is the 16
    // bytes from index 111.
    byte[] message = new byte[em.length - i - 1];
    System.arraycopy(em, i + 1, message, 0, message.length);

    return message;
  }

  /**
   * fOAEP selects OAEP and uses label, hash and mgf1HashAlg. Otherwise PKCS#1 v1.5 is used and
   * those three arguments are ignored.
   */
  public byte[] decrypt(byte[] rgb, boolean fOAEP, byte[] label, Object hash,
                        String mgf1HashAlg) throws ProcessingException {
    return fOAEP ? oaepDecode(rgb, label, hash, mgf1HashAlg) : unpadPkcs1(rgb);
  }


  /**
   * Builds the OAEP block 0 || maskedSeed || maskedDB and returns it after applyPublic. The digest
   * of H_SEED (or a table chosen by HLEN) leads the data block. label, when given, is copied into
   * the padding area.
   */
  byte[] oaepEncode(byte[] rgb, byte[] label, ByteTransform rg, byte[] H_SEED,
                    Object halg, String mgf1HashAlg) throws ProcessingException {
    if (rgb == null) {
      throw new NullParameterException("rgb");
    }
    if (modulus == null) {
      throw new ProcessingException("RSA parameters not set.");
    }
    int HLEN = 20;
    HashAlgorithm hash = null;
    if (halg != null) {
      hash = toDigest(halg);
      HLEN = CryptoUtils.getParamSize(hash) / 8;
    }
    int k = (modulus.bitLength() + 7) / 8;
    // The room needed is the label digest, the seed, the leading byte and the separator. For
    // example, k=128 and HLEN=20 allow at most 86 message bytes.
    if (rgb.length > k - 2 * HLEN - 2) {
      throw new ProcessingException("Message too long.");
    }

    byte[] db = new byte[k - HLEN - 1];
    byte[] labelDigest = null;
    // This choice must match the one in oaepDecode, since the decoder compares the first HLEN
    // bytes of the block with the same digest.
    if (H_SEED != null && H_SEED.length > 0) {
      if (hash != null) {
        labelDigest = hash.digest(H_SEED);
      }
      else {
        labelDigest = emptySha1Digest;
      }
    }
    else {
      if (HLEN == 20) {
        labelDigest = emptySha1Digest;
      }
      else if (HLEN == 28) {
        labelDigest = emptySha224Digest;
      }
      else if (HLEN == 32) {
        labelDigest = emptySha256Digest;
      }
      else if (HLEN == 48) {
        labelDigest = emptySha384Digest;
      }
      else if (HLEN == 64) {
        labelDigest = emptySha512Digest;
      }
      else {
        labelDigest = emptySha1Digest;
      }
    }

    System.arraycopy(labelDigest, 0, db, 0, labelDigest.length);

    int offset = HLEN;
    // For example, k=128, HLEN=20 and a 10-byte message give padLength=76. Up to that many label
    // bytes are written from offset HLEN, and any remainder stays zero.
    int padLength = k - rgb.length - (2 * HLEN) - 2;
    if (padLength > 0) {
      if (label != null) {
        if (label.length <= padLength) {
          System.arraycopy(label, 0, db, offset, label.length);
        }
        else {
          System.arraycopy(label, 0, db, offset, padLength);
        }
      }
    }

    // The 0x01 separator goes at HLEN+padLength (96 in the example above). The pre-increment then
    // places the message right after it, at 97 to 106 of the 107-byte block.
    db[offset += padLength] = 0x01;
    System.arraycopy(rgb, 0, db, ++offset, rgb.length);

    Kdf2Generator mgf1 = new Kdf2Generator();
    if (! Util.isEmpty(mgf1HashAlg)) {
      try {
        mgf1.setHashName(mgf1HashAlg);
      } catch (Exception ex) {
      }
    }

    // The seed is HLEN fresh random bytes from rg, so encrypting the same message twice gives
    // different blocks.
    byte[] seed = CryptoUtils.generateRandomBytes(rg, HLEN);

    // Masking order matters: the data block is masked from the seed first, then the seed is masked
    // from the already masked block. oaepDecode undoes these steps in reverse.
    byte[] dbMask = mgf1.generateKey(seed, db.length);
    for (int i = 0; i < db.length; i++) {
      db[i] ^= dbMask[i];
    }
    byte[] seedMask = mgf1.generateKey(db, HLEN);
    for (int i = 0; i < HLEN; i++) {
      seed[i] ^= seedMask[i];
    }

    // em[0] stays zero, which keeps the block numerically below the modulus.
    byte[] em = new byte[k];
    System.arraycopy(seed, 0, em, 1, HLEN);
    System.arraycopy(db, 0, em, 1 + HLEN, db.length);

    return applyPublic(em);
  }


  /**
   * Builds 00 02 || nonzero random padding || 00 || message, k bytes in all, and applies the
   * public key.
   */
  byte[] pkcs1Encode(byte[] rgb, ByteTransform rg) throws
    ProcessingException {
    if (rgb == null) {
      throw new NullParameterException("rgb");
    }
    if (modulus == null) {
      throw new ProcessingException("RSA parameters not set.");
    }
    int k = (modulus.bitLength() + 7) / 8;
    // Eleven bytes are reserved: the two header bytes, the separator and at least eight padding
    // bytes.
    if (rgb.length > k - 11) {
      throw new ProcessingException("Message too long.");
    }
    byte[] em = new byte[k];
    em[1] = 2;
    // Padding occupies indices 2 to k-rgb.length-2. Random zero bytes in that range become 1, so
    // the only zero after the header is the separator at k-rgb.length-1, which is never filled.
    CryptoUtils.fillRandom(em, 2, k - rgb.length - 3);
    for (int i = 2; i < k - rgb.length - 1; i++) {
      if (em[i] == 0) {
        em[i] = 1;
      }
    }
    // For example, k=128 and a 16-byte message give padding at 2..110, the separator at 111 and
    // the message at 112..127.
    System.arraycopy(rgb, 0, em, k - rgb.length, rgb.length);
    return applyPublic(em);
  }

  /**
   * On the OAEP path opts goes into the H_SEED slot and is hashed as the label, while the label
   * argument is null, so the padding area stays zero.
   */
  public byte[] encrypt(byte[] data, boolean OEAP, byte[] opts, Object halg, String mgf1HashAlg)
                  throws ProcessingException
  {
    return OEAP ? oaepEncode(data, null, new SecureRandomGenerator(), opts, halg,
                             mgf1HashAlg) :
        pkcs1Encode(data, new SecureRandomGenerator());
  }

  /**
   * Exports the key as byte arrays, and creates a new key pair first if no modulus is set. The
   * private fields are exported only when privateKey is true.
   */
  @Override
  public AttributeBag open(boolean privateKey) throws ProcessingException {
    if (modulus == null) {
      generateKeyPair();
    }
    AttributeBag xinfo = new AttributeBag();
    // BigInteger.toByteArray keeps a leading zero sign byte when the top bit of the modulus is
    // set, unlike the fields encoded through CryptoUtils.toUnsignedBytes.
    xinfo.modulus = modulus.toByteArray();
    xinfo.publicExponent = CryptoUtils.toUnsignedBytes(publicExponent);
    if (privateKey) {
      xinfo.primeP = CryptoUtils.toUnsignedBytes(primeP);
      xinfo.primeQ = CryptoUtils.toUnsignedBytes(primeQ);
      xinfo.primeExponentP = CryptoUtils.toUnsignedBytes(primeExponentP);
      xinfo.primeExponentQ = CryptoUtils.toUnsignedBytes(primeExponentQ);
      xinfo.crtCoefficient = CryptoUtils.toUnsignedBytes(crtCoefficient);
      xinfo.privateExponent = CryptoUtils.toUnsignedBytes(privateExponent);
    }
    return xinfo;
  }

  /**
   * Every check runs before reset(), so a rejected bag leaves the current key in place. After
   * reset only the fields present in xinfo are set, and missing CRT values are derived where the
   * needed inputs exist.
   */
  public void importKeyParameters(AttributeBag xinfo) throws ProcessingException {
    BigInteger exp = null;
    BigInteger priv = null;
    BigInteger mod = null;
    if (xinfo.modulus == null) {
      throw new ProcessingException("Missing RSA parameter: Modulus.");
    }
    mod = new BigInteger(1, xinfo.modulus);
    if (mod.equals(BigInteger.ZERO)) {
      throw new ProcessingException("Invalid RSA parameter: Modulus cannot be zero.");
    }
    // A public-only key (exponent without D) and a private-only key (D without exponent) are both
    // accepted.
    if (xinfo.publicExponent == null && xinfo.privateExponent == null) {
      throw new ProcessingException(
          "Missing RSA parameters: Public or Private exponent must be present.");
    }
    if (xinfo.publicExponent != null) {
      exp = new BigInteger(1, xinfo.publicExponent);
      if (exp.equals(BigInteger.ZERO)) {
        throw new ProcessingException("Invalid RSA parameter: Exponent cannot be zero.");
      }
    }
    if (xinfo.privateExponent != null) {
      priv = new BigInteger(1, xinfo.privateExponent);
      if (priv.equals(BigInteger.ZERO)) {
        throw new ProcessingException("Invalid RSA paramete: D cannot be zero.");
      }
    }
    // The modulus size is checked against entries only when blinding is true.
    if (blinding && !CryptoUtils.isValidKeySize(entries, mod.bitLength())) {
      CryptoUtils.throwInvalidKeySize(entries);
    }

    // length follows the imported modulus, and this fixes the width of applyPublic output from
    // then on.
    length = mod.bitLength();
    reset();
    modulus = mod;
    publicExponent = exp;
    privateExponent = priv;
    if (xinfo.primeP != null && xinfo.primeP.length > 0) {
      primeP = new BigInteger(1, xinfo.primeP);
    }
    if (xinfo.primeQ != null && xinfo.primeQ.length > 0) {
      primeQ = new BigInteger(1, xinfo.primeQ);
    }
    if (xinfo.primeExponentP != null && xinfo.primeExponentP.length > 0) {
      primeExponentP = new BigInteger(1, xinfo.primeExponentP);
    }
    else if (privateExponent != null && primeP != null) {
      // dP = d mod (p-1) is derived only when it is absent and both d and p are known. dQ below
      // follows the same rule with q.
      primeExponentP = privateExponent.mod(primeP.subtract(BigInteger.ONE));
    }
    if (xinfo.primeExponentQ != null && xinfo.primeExponentQ.length > 0) {
      primeExponentQ = new BigInteger(1, xinfo.primeExponentQ);
    }
    else if (privateExponent != null && primeQ != null) {
      primeExponentQ = privateExponent.mod(primeQ.subtract(BigInteger.ONE));
    }
    if (xinfo.crtCoefficient != null && xinfo.crtCoefficient.length > 0) {
      crtCoefficient = new BigInteger(1, xinfo.crtCoefficient);
    }
    else if (primeP != null && primeQ != null) {
      // qInv = q^-1 mod p, the orientation the CRT step in applyPrivate expects.
      // BigInteger.modInverse throws ArithmeticException if q has no inverse mod p.
      crtCoefficient = primeQ.modInverse(primeP);

    }
  }


  // prefix is the byte string of the prefix
  // rgbHash is the byte string of the hash
  private byte[] verifyPkcs1Encode(byte[] rgbHash, byte[] prefix) throws
      ProcessingException {
    // Builds the PKCS#1 v1.5 signature block 00 01 FF..FF 00 prefix hash and applies the private
    // key. The result is left-padded to k bytes.
    if (rgbHash == null) {
      throw new NullParameterException("rgbHash");
    }
    // With an empty prefix this size check is skipped and any hash length is accepted.
    if (! (prefix.length <= 0 || rgbHash.length == prefix[prefix.length - 1])) {
      throw new ProcessingException("Hash size invalid.");
    }
    if (modulus == null) {
      throw new ProcessingException("RSA parameters not set.");
    }
    int k = (modulus.bitLength() + 7) / 8;
    // For example, a 19-byte prefix and a 32-byte hash need k of at least 62.
    if (k < prefix.length + rgbHash.length + 11) {
      throw new ProcessingException("RSA key too short to sign message.");
    }
    byte[] em = new byte[k];
    em[1] = 1;
    if (prefix != md5Sha1Prefix) {
      // i is where the prefix starts. FF fills indices 2 to i-2, and em[i-1] keeps its zero as the
      // separator. With k=128, a 19-byte prefix and a 32-byte hash: FF at 2..75, zero at 76,
      // prefix at 77..95, hash at 96..127.
      int i = k - prefix.length - rgbHash.length;
      for (int j = 2; j < i - 1; ++j) {
        em[j] = (byte) 0xFF;
      }
      System.arraycopy(prefix, 0, em, i, prefix.length);
      System.arraycopy(rgbHash, 0, em, i + prefix.length, rgbHash.length);
    }
    else {
      // This branch writes no prefix. FF fills indices 2 to k-hashLength-2, the next byte stays
      // zero, and the hash starts at i+3, which is k minus the hash length.
      int i = k - rgbHash.length - 3;
      for (int j = 2; j < i + 2; ++j) {
        em[j] = (byte) 0xFF;
      }
      System.arraycopy(rgbHash, 0, em, i + 3, rgbHash.length);
    }
    // applyPrivate can return fewer than k bytes, and signatures are expected at exactly k bytes.
    return leftPad(applyPrivate(em), k);
  }

  /**
   * Returns arr itself when it already has k or more bytes. Otherwise it returns a zero-filled
   * copy with arr right-aligned.
   */
  private byte[] leftPad(byte[] arr, int k) {
    if (arr.length < k) {
      byte[] copy = new byte[k];
      System.arraycopy(arr, 0, copy, k - arr.length, arr.length);
      arr = copy;
    }
    return arr;
  }

  /**
   * Signs with PSS: encodes to modulus.bitLength()-1 bits, applies the private key and left-pads
   * to k bytes.
   */
  private byte[] pssEncode(byte[] rgbHash, Object halg, String mgf1HashAlg,
                           int sLen, ByteTransform rg) throws ProcessingException {
    if (mgf1HashAlg == null || mgf1HashAlg.length() == 0) {
      throw new NullParameterException("mgf1HashAlg");
    }
    if (rgbHash == null) {
      throw new NullParameterException("rgbHash");
    }
    if (modulus == null) {
      throw new ProcessingException("RSA parameters not set.");
    }
    int k = (modulus.bitLength() + 7) / 8;
    // For example, a 1025-bit modulus gives k=129 but an encoded block of 128 bytes, so the
    // padding is needed even before applyPrivate drops any zeros.
    return leftPad(applyPrivate(pssEncodeCore(rgbHash, halg, mgf1HashAlg,
                                              modulus.bitLength() - 1, sLen, rg)),
                   k);
  }

  /**
   * Builds maskedDB || H || 0xBC, where bt is the encoded bit length and H is the hash over eight
   * zeros, rgbHash and a random salt.
   */
  private byte[] pssEncodeCore(byte[] rgbHash, Object halg, String mgf1HashAlg,
                               int bt, int sLen, ByteTransform rg) throws
      ProcessingException {
    HashAlgorithm hash = toDigest(halg);

    // emLen is bt rounded up to whole bytes. For example, bt=1023 gives 128.
    int emLen = (bt + 7) / 8;
    // A negative sLen means a salt as long as the digest of halg.
    if (sLen < 0) {
      sLen = CryptoUtils.getParamSize(hash) / 8;
    }
    // For example, emLen=128 and a 32-byte hash leave room for a salt of up to 94 bytes.
    if (emLen < rgbHash.length + sLen + 2) {
      throw new ProcessingException("RSA key too short to sign message.");
    }
    byte[] salt = new byte[0];
    if (sLen > 0) {
      salt = CryptoUtils.generateRandomBytes(rg, sLen);
    }

    byte[] mPrimeHash = new byte[rgbHash.length];
    byte[] eightZeros = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0};

    // H = Hash(eight zero bytes || mHash || salt)
    hash.processInto(eightZeros, 0, eightZeros.length, mPrimeHash, 0);
    hash.processInto(rgbHash, 0, rgbHash.length, mPrimeHash, 0);
    hash.process(salt, 0, salt.length);
    mPrimeHash = hash.getDigest();

    // The block is emLen bytes only when the digest of halg is as long as rgbHash, because dbLen
    // is based on rgbHash.length while H is the digest output.
    int dbLen = emLen - rgbHash.length - 1;

    Kdf2Generator mgf1 = new Kdf2Generator();
    try {
      mgf1.setHashName(mgf1HashAlg);
    } catch (Exception ex) {
    }

    // The mask comes from H. pssVerifyCore derives the same mask from the H it reads out of the
    // signature.
    byte[] dbMask = mgf1.generateKey(mPrimeHash, dbLen);
    byte[] db = new byte[dbLen];
    // The data block is zeros, then 0x01, then the salt in its last sLen bytes.
    db[dbLen - sLen - 1] = 1;

    System.arraycopy(salt, 0, db, dbLen - sLen, sLen);

    for (int i = 0; i < dbLen; ++i) {
      db[i] ^= dbMask[i];
    }

    // Clears the bits of the first byte above the encoded bit length. For example, a 1024-bit
    // modulus gives nBits=7 and a mask of 0x7F, so the block stays below the modulus. When nBits
    // is 0 no bits are cleared.
    int nBits = modulus.bitLength() - 1 & 7;
    if (nBits > 0) {
      db[0] &= (byte) (0xFF >> 8 - nBits);
    }

    byte[] em = new byte[db.length + mPrimeHash.length + 1];
    System.arraycopy(db, 0, em, 0, db.length);
    System.arraycopy(mPrimeHash, 0, em, db.length, mPrimeHash.length);
    em[em.length - 1] = (byte) 0xBC;
    return em;
  }

  /**
   * OEAP selects PSS and is passed halg as the hash object. Otherwise the DigestInfo prefix for
   * halg is used with PKCS#1 v1.5. rgbData must be a digest of the length that prefix expects.
   */
  public byte[] sign(byte[] rgbData, String halg, boolean OEAP, String mgf1Alg, int sLen)
                  throws ProcessingException
  {
    return OEAP ? pssEncode(rgbData, halg, mgf1Alg, sLen, new SecureRandomGenerator()) :
        verifyPkcs1Encode(rgbData, digestPrefix(halg));
  }

  /**
   * On the PKCS#1 path the empty prefix puts the raw hash directly after the zero separator, with
   * no hash-length check.
   */
  public byte[] signDigest(byte[] hash, boolean OEAP, String mgf1Alg, int sLen)
                  throws ProcessingException
  {
    return OEAP ? pssEncode(hash, emptyBytes, mgf1Alg, sLen, new SecureRandomGenerator()) :
        verifyPkcs1Encode(hash, emptyBytes);
  }

  /**
   * Checks a PSS signature. The signature must be exactly k bytes, and it is opened with the
   * public key and padded back to k bytes before decoding.
   */
  private boolean verifyPss(byte[] rgbHash, Object hash, String mgf1HashAlg,
                            byte[] rgbSignature, int sLen) throws
      ProcessingException {
    if (rgbHash == null) {
      throw new NullParameterException("rgbHash");
    }
    if (rgbSignature == null) {
      throw new NullParameterException("rgbSignature");
    }
    if (mgf1HashAlg == null || mgf1HashAlg.length() == 0) {
      throw new NullParameterException("mgf1HashAlg");
    }
    if (modulus == null) {
      throw new ProcessingException("RSA parameters not set.");
    }
    int k = (modulus.bitLength() + 7) / 8;
    // A wrong length gives an exception here, while a malformed encoding in pssVerifyCore gives
    // false.
    if (rgbSignature.length != k) {
      throw new ProcessingException("Invalid signature.");
    }
    return pssVerifyCore(rgbHash, leftPad(applyPublic(rgbSignature), k),
                         hash, mgf1HashAlg, modulus.bitLength() - 1, sLen);
  }


  /**
   * Decodes a PSS block and recomputes H from the recovered salt. It returns false on any mismatch
   * rather than throwing. hLen is taken from rgbHash, not from the digest.
   */
  private boolean pssVerifyCore(byte[] rgbHash, byte[] rgbSignature,
                                Object halg, String mgf1HashAlg, int bt,
                                int sLen) throws ProcessingException {
    HashAlgorithm hash = toDigest(halg);
    int hLen = rgbHash.length;
    int emLen = (bt + 7) / 8;
    if (sLen < 0) {
      sLen = CryptoUtils.getParamSize(hash) / 8;
    }
    if (emLen < rgbHash.length + sLen + 2) {
      return false;
    }
    // The trailing byte must be 0xBC, the value pssEncodeCore writes.
    if (rgbSignature[rgbSignature.length - 1] != (byte) 0xBC) {
      return false;
    }

    int nbits = modulus.bitLength();
    int bits = nbits - 1 & 7;

    // The shift binds tighter than &, so this tests the first byte against 0xFF << bits. For
    // example, bits=7 rejects a first byte with its top bit set, and bits=0 rejects any nonzero
    // first byte.
    if ((rgbSignature[0] & 0xFF << bits) != 0) {
      return false;
    }
    int dbLen = emLen - hLen - 1;
    byte[] maskedDb = new byte[dbLen];
    byte[] h = new byte[hLen];

    System.arraycopy(rgbSignature, 0, maskedDb, 0, maskedDb.length);
    System.arraycopy(rgbSignature, maskedDb.length, h, 0, hLen);


    Kdf2Generator mgf1 = new Kdf2Generator();
    try {
      mgf1.setHashName(mgf1HashAlg);
    } catch (Exception ex) {
    }

    // Unmasks the data block with the mask derived from the H stored after maskedDB, as in
    // pssEncodeCore.
    byte[] dbMask = mgf1.generateKey(h, dbLen);
    byte[] db = new byte[dbLen];

    for (int i = 0; i < dbLen; ++i) {
      db[i] = (byte) (maskedDb[i] ^ dbMask[i]);
    }

    // Clears the same top bits that pssEncodeCore cleared, so the leading zeros compare correctly.
    if (bits > 0) {
      db[0] &= (byte) (0xFF >> 8 - bits);
    }

    int zeroLength = 0;

    // The scan stops at dbLen-1, so a block of all zeros leaves zeroLength on the last byte, and
    // the 0x01 check then fails.
    while (db[zeroLength] == 0 && zeroLength < dbLen - 1) {
      ++zeroLength;
    }

    // zeroLength moves past the 0x01, so dbLen-zeroLength is the salt length. For example,
    // dbLen=95 with the 0x01 at index 62 leaves 32 bytes.
    if (db[zeroLength++] != (byte) 1) {
      return false;
    }
    // The salt length is enforced only when sLen is positive. With sLen of 0 an empty salt is
    // used, whatever bytes follow the 0x01.
    if (sLen > 0 && dbLen - zeroLength != sLen) {
      return false;
    }

    // The salt is read from the end of the block, which matches where pssEncodeCore writes it.
    byte[] salt = new byte[sLen];
    System.arraycopy(db, dbLen - sLen, salt, 0, sLen);

    byte[] eightZeros = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0};

    byte[] mPrimeHash = new byte[hLen];
    hash.reset();
    hash.processInto(eightZeros, 0, eightZeros.length, mPrimeHash, 0);
    hash.processInto(rgbHash, 0, rgbHash.length, mPrimeHash, 0);
    hash.process(salt, 0, salt.length);
    mPrimeHash = hash.getDigest();

    // Compares over h.length bytes, which is rgbHash.length, so a digest longer than rgbHash is
    // checked only on its first hLen bytes.
    for (int i = 0; i < h.length; ++i) {
      if (h[i] != mPrimeHash[i]) {
        return false;
      }
    }
    return true;
  }


  // the zero separator and the DigestInfo prefix are checked for every signature
  private boolean verifyPkcs1(byte[] rgbHash, byte[] OIDprefix,
                              byte[] rgbSignature, boolean newSig) throws
      ProcessingException {
    // Opens the signature with the public key and checks that the block is 00 01 FF..FF 00 prefix
    // hash. It returns false on the first mismatch and throws only for bad arguments or a key that
    // is too short.
    if (rgbHash == null) {
      throw new NullParameterException("rgbHash");
    }
    if (rgbSignature == null) {
      throw new NullParameterException("rgbSignature");
    }
    // The last byte of the prefix gives the hash length expected. For example, a 32-byte hash
    // passes only with a prefix ending in that length.
    if (rgbHash.length != (int) OIDprefix[OIDprefix.length - 1]) {
      throw new ProcessingException("Invalid hash size.");
    }
    if (modulus == null) {
      throw new ProcessingException("RSA parameters not set.");
    }
    int k = (modulus.bitLength() + 7) / 8;
    if (k < OIDprefix.length + rgbHash.length + 11) {
      throw new ProcessingException("RSA key too short to decrypt message.");
    }
    // Padding to k bytes restores the leading zero that applyPrivate and applyPublic drop, so
    // em[0] can be checked.
    byte[] em = leftPad(applyPublic(rgbSignature), k);
    if (em[0] != 0 || em[1] != 1) {
      return false;
    }
    else {
      // i is one byte before the prefix. For example, k=128, a 19-byte prefix and a 32-byte hash
      // give i=76: FF is required at 2..75, zero at 76, the prefix at 77..95 and the hash at
      // 96..127.
      int i = k - OIDprefix.length - rgbHash.length - 1;
      for (int j = 2; j < i; ++j) {
        if (em[j] != (byte) 0xFF) {
          return false;
        }
      }
      // For the single-byte marker, i sits one byte before the zero separator. That byte must be
      // FF and the next one zero, so the hash lines up at k minus its length, as verifyPkcs1Encode
      // writes it.
      if (OIDprefix == md5Sha1Prefix) {
        if (em[i++] != (byte) 0xFF) {
          return false;
        }
        if (em[i++] != 0) {
          return false;
        }
      }
      else {
        if (em[i++] != 0) {
          return false;
        }
        for (int j = 0; j < OIDprefix.length; ++j) {
          if (OIDprefix[j] != em[i + j]) {
            return false;
          }
        }
        i += OIDprefix.length;
      }
      // The final loop checks that the hash fills the block up to byte k-1.
      for (int j = 0; j < rgbHash.length; ++j) {
        if (em[i] != rgbHash[j]) {
          return false;
        }
        ++i;
      }
      return true;
    }
  }

  /**
   * Dispatches to PSS when OEAP is true, and otherwise to PKCS#1 v1.5 with the prefix for halg.
   */
  public boolean verify(byte[] rgbHash, String halg, byte[] rgbSig, boolean OEAP,
                        String mgf1Alg, int sLen, boolean newSig) throws
      ProcessingException {
    return OEAP ? verifyPss(rgbHash, halg, mgf1Alg, rgbSig, sLen) :
        verifyPkcs1(rgbHash, digestPrefix(halg), rgbSig, newSig);
  }

  /**
   * Clears only the key values. length and blinding keep their current values.
   */
  public void reset() {
    modulus = null;
    publicExponent = null;
    privateExponent = null;
    primeP = null;
    primeQ = null;
    crtCoefficient = null;
    primeExponentP = null;
    primeExponentQ = null;
  }

  /**
   * Repeats until it finds primes whose product has exactly length bits and whose private exponent
   * fills length/8 bytes, then fills all eight key fields.
   */
  private void generateKeyPair() throws ProcessingException {
    publicExponent = new BigInteger("65537");
    SecureRandom rng = new SecureRandom();
    while (true) {
      // Each prime has length/2 bits and certainty 100. For example, with length 1024 the product
      // of two 512-bit primes has 1023 or 1024 bits, and only 1024 is accepted.
      primeP = new BigInteger(length / 2, 100, rng);
      primeQ = new BigInteger(length / 2, 100, rng);
      // Ordering so that primeP is at least primeQ keeps crtCoefficient = q^-1 mod p, the
      // orientation that applyPrivate expects.
      if (primeP.compareTo(primeQ) < 0) {
        BigInteger tmp = primeP;
        primeP = primeQ;
        primeQ = tmp;
      }
      modulus = primeP.multiply(primeQ);
      if (modulus.bitLength() == length) {
        BigInteger p1 = primeP.subtract(BigInteger.ONE);
        BigInteger q1 = primeQ.subtract(BigInteger.ONE);
        BigInteger phi = p1.multiply(q1);
        // modInverse throws ArithmeticException when 65537 shares a factor with p-1 or q-1. That
        // exception leaves the method rather than causing another attempt.
        privateExponent = publicExponent.modInverse(phi);
        // e^-1 mod (p-1) equals d mod (p-1), the same value that importKeyParameters derives.
        primeExponentP = publicExponent.modInverse(p1);
        primeExponentQ = publicExponent.modInverse(q1);
        crtCoefficient = primeQ.modInverse(primeP);
        // A private exponent shorter than length/8 bytes also causes new primes to be drawn.
        if ( (privateExponent.bitLength() + 7) / 8 == length / 8) {
          break;
        }
      }
    }
  }
}
