/*
 * ElGamal public-key encryption over BigInteger values, with the key held in the fields p, g, y
 * and x. A key comes either from initWithKey (also reached through importKey) or from
 * generateKeys, which createKeyParameters runs when g is still null; reset clears all four fields,
 * so the next request generates a new key. encryptBlock pads the message into a PKCS#1 type 2
 * style block and returns the pair g^k and m * y^k mod p. decryptBlock divides out alpha^x and
 * strips that padding. Decryption needs x, while encryption needs only p, g and y.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ElGamalAlgorithm extends CursorBase
{
  private BigInteger p = null;

  private BigInteger g = null;

  private BigInteger y = null;

  private BigInteger x = null;

  private boolean strictKeySizes = false;

  public ElGamalAlgorithm()
  {
    this(false);
  }

  public ElGamalAlgorithm(boolean strictKeySizes) {
    this.strictKeySizes = strictKeySizes;
    // Key sizes are checked against this single entry only when strictKeySizes is set; generation
    // defaults to 1024 bits.
    this.legalKeySizes = new Entry[] { new Entry(512, 4096, 64) };

    this.keySizeValue = 1024;
  }

  public byte[] decrypt(byte[][] input)
    throws CryptoException2
  {
    return decryptBlock(input);
  }

  public byte[][] encrypt(byte[] input)
    throws CryptoException2
  {
    return encryptBlock(input);
  }

  public ElGamalKey2 createKeyParameters(boolean includePrivate)
    throws CryptoException2
  {
    if (this.g == null) {
      generateKeys(true);
    }

    ElGamalKey2 params = new ElGamalKey2();
    params.p = ArrayUtils.toUnsignedBytes(this.p);
    params.g = ArrayUtils.toUnsignedBytes(this.g);
    params.y = ArrayUtils.toUnsignedBytes(this.y);

    if (includePrivate) {
      params.x = ArrayUtils.toUnsignedBytes(this.x);
    }
    return params;
  }

  public ElGamalKey2 createKeyParameters(boolean includePrivate, boolean skipGeneration)
    throws CryptoException2
  {
    // Without skipGeneration, a missing key is generated with the smaller order size taken from
    // privateExponentBits.
    if ((this.g == null) && (!skipGeneration)) {
      generateKeys(false);
    }
    return createKeyParameters(includePrivate);
  }

  public void initWithKey(ElGamalKey2 params) throws CryptoException3 {
    Object unused = null;
    BigInteger modulus;
    // p must be present with nonzero low 32 bits, and g and y must be present; x is optional, so a
    // public-only key can encrypt but decryptBlock refuses it.
    if ((params.p == null) || ((modulus = new BigInteger(1, params.p)).intValue() == 0) || (params.g == null) || (params.y == null))
    {
      throw new CryptoException3("Specified ElGamal parameters are invalid.");
    }

    if ((this.strictKeySizes) && (!ArrayUtils.isValidKeySize(this.legalKeySizes, modulus.bitLength())))
    {
      ArrayUtils.throwInvalidKeySize(this.legalKeySizes);
    }

    // keySizeValue follows the imported modulus, which encryptBlock then uses to size its
    // ephemeral value.
    this.keySizeValue = modulus.bitLength();

    this.p = modulus;

    this.g = new BigInteger(1, params.g);

    if (params.y != null) {
      this.y = new BigInteger(1, params.y);
    }

    if (params.x != null)
      this.x = new BigInteger(1, params.x);
  }

  public String getAlgorithmName()
  {
    return null;
  }

  public String getAlgorithmUri()
  {
    return "http://www.w3.org/2000/09/xmldsig#elgamal";
  }

  private byte[] decryptBlock(byte[][] input) throws CryptoException2 {
    if (input == null) {
      throw new NullParameterException2("rgb");
    }
    if (input.length != 2) {
      throw new CryptoException2("Invlid ElGamal data.");
    }
    if (this.g == null) {
      throw new CryptoException2("ElGamal parameters not set.");
    }
    if (this.x == null) {
      throw new CryptoException2("Cannot decrypt without a private key.");
    }

    // size is p's length in whole bytes, so a 1024-bit p gives 128.
    int size = (this.p.bitLength() + 7) / 8;
    BigInteger alpha = new BigInteger(1, input[0]);
    BigInteger beta = new BigInteger(1, input[1]);

    // For prime p, alpha^(p-1-x) equals alpha^-x mod p, so this computes beta / alpha^x mod p,
    // which is the padded message. toByteArray drops the padding's leading zero byte, so a
    // well-formed block starts with the 2 marker at index 0.
    byte[] block = alpha.modPow(this.p.subtract(BigInteger.ONE).subtract(this.x), this.p).multiply(beta).mod(this.p).toByteArray();

    if (block.length > size) {
      throw new CryptoException2("Invalid cipher text length.");
    }
    if (block[0] > 2) {
      throw new CryptoException2("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
    }

    // The scan starts after the marker. A delimiter at index 9 or later means at least 8 nonzero
    // padding bytes at indexes 1 to delimiter - 1, the minimum encryptBlock writes for the longest
    // allowed message.
    int delimiter = 1;
    while ((delimiter < block.length) && (block[delimiter] != 0)) delimiter++;

    if (delimiter < 9) {
      throw new CryptoException2("Inadequate amount of padding in encrypted message.");
    }

    if (delimiter == block.length) {
      throw new CryptoException2("No delimiter between padding and encrypted data found.");
    }

    byte[] result = new byte[block.length - delimiter - 1];
    System.arraycopy(block, delimiter + 1, result, 0, result.length);
    return result;
  }

  public byte[][] encryptBlock(byte[] input)
    throws CryptoException2
  {
    if (input == null) {
      throw new NullParameterException2("rgb");
    }
    if (this.g == null) {
      throw new CryptoException2("ElGamal parameters not set.");
    }

    int size = (this.p.bitLength() + 7) / 8;

    // Eleven bytes are reserved: a leading zero, the 2 marker, at least 8 random padding bytes and
    // a zero delimiter. A 128-byte block therefore takes at most 117 message bytes.
    if (input.length > size - 11) {
      throw new CryptoException2("Message too long.");
    }
    byte[] block = new byte[size];

    block[1] = 2;

    ArrayUtils.fillRandom(block, 2, size - input.length - 3);
    // Zero bytes among the padding at indexes 2 to size - input.length - 2 become 1, so the first
    // zero after the marker is the delimiter at size - input.length - 1, which is what
    // decryptBlock searches for.
    for (int index = 2; index < size - input.length - 1; index++) {
      if (block[index] == 0) {
        block[index] = 1;
      }
    }

    System.arraycopy(input, 0, block, size - input.length, input.length);

    BigInteger message = new BigInteger(1, block);
    BigInteger ephemeral = new BigInteger(1, ArrayUtils.randomBytes(this.keySizeValue - 1));

    // A draw above p - 1 is replaced by one fresh draw.
    if (ephemeral.compareTo(this.p.subtract(BigInteger.ONE)) > 0) {
      ephemeral = new BigInteger(1, ArrayUtils.randomBytes(this.keySizeValue - 1));
    }
    byte[][] result = new byte[2][];
    // Both results are signed toByteArray output, so either may be one byte longer than size;
    // decryptBlock reads them back as unsigned.
    result[0] = this.g.modPow(ephemeral, this.p).toByteArray();
    result[1] = message.multiply(this.y.modPow(ephemeral, this.p)).mod(this.p).toByteArray();

    return result;
  }

  public void importKey(ElGamalKey2 params) throws CryptoException3 { initWithKey(params); }

  public ElGamalKey2 generateKey(boolean includePrivate, boolean skipGeneration) throws CryptoException2 { return createKeyParameters(includePrivate, skipGeneration); }

  public ElGamalKey2 getKeyParams(boolean includePrivate) throws CryptoException2 { return createKeyParameters(includePrivate); }

  public byte[] decryptBlocks(byte[][] input) throws CryptoException2 { return decrypt(input); }

  public void reset()
  {
    this.p = null;
    this.g = null;
    this.y = null;
    this.x = null;
  }

  private void generateKeys(boolean fullExponent) throws CryptoException2 {
    Random random = new SecureRandom();
    // With fullExponent, the order has keySizeValue - 1 bits, which forces k to exactly 1 and
    // makes p the safe prime 2 * order + 1. Otherwise the order takes its size from
    // privateExponentBits, for example 165 bits for a 1024-bit key, leaving 859 bits for k.
    int bits = this.keySizeValue - 1;

    if (!fullExponent) {
      bits = privateExponentBits(this.keySizeValue);
    }

    BigInteger order;

    // p = 2k * order + 1 with keySizeValue bits, so that the order divides p - 1.
    do {
      order = new BigInteger(bits, 100, random);
      BigInteger k = new BigInteger(this.keySizeValue - bits, random).setBit(this.keySizeValue - bits - 1);
      this.p = order.multiply(k).shiftLeft(1).add(BigInteger.ONE);
    } while ((this.p.bitLength() != this.keySizeValue) || !this.p.isProbablePrime(100));

    BigInteger squared;
    BigInteger powered;
    do {
      // g is drawn at half the key size and redrawn while g^2 or g^order mod p reads as 1 through
      // intValue.
      this.g = new BigInteger(this.keySizeValue / 2, random);
      squared = this.g.modPow(BigInteger.valueOf(2), this.p);
      powered = this.g.modPow(order, this.p);
    }while ((squared.intValue() == 1) || (powered.intValue() == 1));

    do {
      // x is redrawn until it is below p - 1; y = g^x mod p then becomes the public value.
      this.x = new BigInteger(this.keySizeValue, random);
    }while (this.x.compareTo(this.p.subtract(BigInteger.ONE)) >= 0);

    this.y = this.g.modPow(this.x, this.p);
  }

  /**
   * Maps the key size in bits to an order size by bands. Sizes above 5120 bits fall through to
   * keySizeBits / 8 + 200, so 6144 gives 968.
   */
  private int privateExponentBits(int keySizeBits) {
    if (keySizeBits <= 512) {
      return 119;
    }
    if (keySizeBits <= 768) {
      return 145;
    }
    if (keySizeBits <= 1024) {
      return 165;
    }
    if (keySizeBits <= 1280) {
      return 183;
    }
    if (keySizeBits <= 1536) {
      return 198;
    }
    if (keySizeBits <= 1792) {
      return 212;
    }
    if (keySizeBits <= 2048) {
      return 225;
    }
    if (keySizeBits <= 2304) {
      return 237;
    }
    if (keySizeBits <= 2560) {
      return 249;
    }
    if (keySizeBits <= 2816) {
      return 249;
    }
    if (keySizeBits <= 3072) {
      return 259;
    }
    if (keySizeBits <= 3328) {
      return 269;
    }
    if (keySizeBits <= 3584) {
      return 279;
    }
    if (keySizeBits <= 3840) {
      return 288;
    }
    if (keySizeBits <= 4096) {
      return 296;
    }
    if (keySizeBits <= 4352) {
      return 305;
    }
    if (keySizeBits <= 4608) {
      return 313;
    }
    if (keySizeBits <= 4864) {
      return 320;
    }
    if (keySizeBits <= 5120) {
      return 328;
    }
    if (keySizeBits <= 2560) {
      return 335;
    }
    return keySizeBits / 8 + 200;
  }
}
