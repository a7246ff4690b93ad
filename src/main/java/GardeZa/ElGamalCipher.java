/*
 * Performs ElGamal encryption with PKCS#1-style type-2 padding. A message is padded into one block
 * the size of the modulus and encrypted into the pair (g^k mod p, m·y^k mod p), and decryption
 * reverses both steps. The prime, generator, public and private values are shared state set by
 * importKeys or generateKeys. exportKeys generates keys when no generator exists, encryptBlock and
 * decryptBlock throw until that state is present, and clearKeys drops it.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Implements ElGamal encryption
 */
public class ElGamalCipher extends AsymmetricAlgorithm
{

  private BigInteger prime = null;
  private BigInteger generator = null;
  private BigInteger publicValue = null;
  private BigInteger privateKey = null;
  private boolean validateParams = false;

  /**
   *  Creates the ElGamal encryption utility class without parameter validation.
   */
  public ElGamalCipher() {
    this(false);
  }

  /**
   *  Constructor for the ElGamal object
   *
   * @param  validateParams  whether the key size of imported parameters is checked
   */
  public ElGamalCipher(boolean validateParams) {
    super();
    this.validateParams = validateParams;
    // Only one key-size range is accepted, and importKeys checks against it only when
    // validateParams is set.
    this.parameters = new DsaParamCache[] {
      new DsaParamCache(512, 4096, 64),
    };
    keySize = 1024;
  }


  public byte[] decrypt(byte[][] encryptedData) throws CryptoException
  {
    return decryptBlock(encryptedData);
  }

  public byte[][] encrypt(byte[] data) throws CryptoException
  {
    return encryptBlock(data);
  }

  public KeyParameters exportKeys(boolean includePrivate) throws CryptoException
  {
    // Exporting before any keys exist generates a fresh set with q one bit shorter than keySize.
    if (generator == null)
      generateKeys(true);
    KeyParameters keys = new KeyParameters();
    keys.modulus = CryptoFactory.toBytes(prime);
    keys.generator = CryptoFactory.toBytes(generator);
    keys.publicValue = CryptoFactory.toBytes(publicValue);
    if (includePrivate)
      keys.privateValue = CryptoFactory.toBytes(privateKey);
    return keys;
  }

  public KeyParameters exportKeysGenerating(boolean includePrivate, boolean generate) throws CryptoException
  {
    if (generator == null && !generate)
      generateKeys(false);
    return exportKeys(includePrivate);
  }

  public void importKeys(KeyParameters keys) throws CryptoException
  {
    BigInteger pme = null;
    if (keys.modulus == null || (pme = new BigInteger(1, keys.modulus)).intValue() == 0 || keys.generator == null || keys.publicValue == null)
    {
      throw new CryptoException("Specified ElGamal parameters are invalid.");
    }
    // With validation on, a modulus length outside the accepted range throws before any state
    // changes; otherwise keySize takes the modulus bit length.
    if (validateParams && !BinaryCodec.isValidKeySize(parameters, pme.bitLength()))
    {
      BinaryCodec.throwInvalidKeySize(parameters);
    }
    keySize = pme.bitLength();

    this.prime = pme;
    this.generator = new BigInteger(1, keys.generator);
    if (keys.publicValue != null)
      this.publicValue = new BigInteger(1, keys.publicValue);
    if (keys.privateValue != null)
      this.privateKey = new BigInteger(1, keys.privateValue);
  }

  @Override
  public String getAlgorithmName()
  {
    return null;
  }

  @Override
  public String getKeyFormat()
  {
    return "http://www.w3.org/2000/09/xmldsig#elgamal";
  }

  /**
   *  Decrypts the specified cipher text using the private key of this object.
   *
   * @param  encryptedData    the two parts of the cipher text
   * @return                  The decrypted message.
   * @exception  CryptoException  if the parameters, the private key or the
   *      cipher text are not valid
   */
  private byte[] decryptBlock(byte[][] encryptedData) throws CryptoException
  {
    if (encryptedData == null)
      throw new NullArgumentException("rgb");

    if (encryptedData.length != 2)
      throw new CryptoException("Invlid ElGamal data.");

    if (generator == null)
      throw new CryptoException("ElGamal parameters not set.");

    if (privateKey == null)
      throw new CryptoException("Cannot decrypt without a private key.");

    // The modulus length in bytes, rounded up: 1024 bits gives 128, and 1025 bits gives 129.
    int bytesNeeded = (prime.bitLength() + 7) / 8;
    BigInteger num1 = new BigInteger(1, encryptedData[0]);
    BigInteger num2 = new BigInteger(1, encryptedData[1]);

    // By Fermat's little theorem a^(p-1-x) equals a^-x mod p, so multiplying by the second part
    // cancels y^k and leaves the padded message.
    BigInteger decryptExponet = (prime.subtract(BigInteger.ONE)).subtract(privateKey);

		byte[] pre = num1.modPow(decryptExponet, prime).multiply(num2).mod(prime).toByteArray();

    if (pre.length > bytesNeeded)
      throw new CryptoException("Invalid cipher text length.");

    // toByteArray drops the block's leading zero byte, so a well-formed result starts with the
    // type byte 2.
    if (pre[0] > 2)
    {
      throw new CryptoException("Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
    }
    // Scans from index 1 for the zero delimiter; stopping at index 9 or beyond means there were at
    // least eight nonzero padding bytes.
    int checkSum = 1;
    while (checkSum < pre.length)
    {
      if (pre[checkSum] == 0)
        break;
      checkSum++;
    }
    if (checkSum < 9)
      throw new CryptoException("Inadequate amount of padding in encrypted message.");
    if (checkSum == pre.length)
      throw new CryptoException("No delimiter between padding and encrypted data found.");

    // The message is whatever follows the delimiter: with a 127-byte result whose delimiter sits
    // at index 26, 100 bytes are returned.
    byte[] ret = new byte[pre.length - checkSum - 1];
    System.arraycopy(pre, checkSum + 1, ret, 0, ret.length);

    return ret;
  }

  /**
   *  Encrypts the specified byte array using the public key of this object.
   *
   * @param  message          The text to be encrypted.
   * @return                  The two parts of the encrypted message.
   * @exception  CryptoException  if the parameters are not set or the message
   *      is too long
   */
  public byte[][] encryptBlock(byte[] message) throws CryptoException
  {
    if (message == null)
      throw new NullArgumentException("rgb");

    if (generator == null)
      throw new CryptoException("ElGamal parameters not set.");

    int bytesNeeded = (prime.bitLength() + 7) / 8;
    // Eleven bytes are reserved for the two header bytes, the delimiter and at least eight padding
    // bytes, so a 128-byte modulus allows at most 117 message bytes.
    if (message.length > bytesNeeded - 11)
      throw new CryptoException("Message too long.");

    // Byte 0 stays zero, which keeps the padded number below the modulus, and byte 1 marks the
    // block type.
    byte[] pre = new byte[bytesNeeded];
    pre[1] = 2;

    // Fill with random bytes.
    BinaryCodec.fillRandomRange(pre, 2, bytesNeeded - message.length - 3);

    int i = 2;
    // Zero padding bytes are turned into 1, so the only zero after byte 1 is the delimiter. For a
    // 128-byte block and a 100-byte message, the padding covers indices 2 to 26, the delimiter is
    // index 27, and the message starts at 28.
    while (i < bytesNeeded - message.length - 1)
    {
      if (pre[i] == 0)
        pre[i] = 1;
      i++;
    }

    System.arraycopy(message, 0, pre, bytesNeeded - message.length, message.length);
    BigInteger num = new BigInteger(1, pre);
    BigInteger k = new BigInteger(1, BinaryCodec.randomBytes(keySize - 1));
    if (k.compareTo(prime.subtract(BigInteger.ONE)) > 0)
      k = new BigInteger(1, BinaryCodec.randomBytes(keySize - 1));

    byte[][] num2 = new byte[2][];
    // The first part is g^k mod p and the second is the padded message times y^k mod p; both are
    // returned as signed big-endian bytes.
    num2[0] = generator.modPow(k, prime).toByteArray();
    num2[1] = num.multiply(publicValue.modPow(k, prime)).mod(prime).toByteArray();
    return num2;
  }

  public void clearKeys()
  {
    prime = null;
    generator = null;
    publicValue = null;
    privateKey = null;
  }

  private void generateKeys(boolean best) throws CryptoException
  {
    Random rnd = new SecureRandom();

    // With best set, q takes keySize-1 bits; otherwise pickPrimeBits chooses its size.
    int pBits = best ? keySize - 1 : pickPrimeBits(keySize);

    // Generate the prime modulus p = 2kq + 1 of keySize bits, so that q divides p - 1.
    BigInteger q;
    // Builds p = 2kq + 1, with k's top bit set so k has exactly keySize - pBits bits, and retries
    // until p has exactly keySize bits and passes the primality test.
    do
    {
      q = new BigInteger(pBits, 100, rnd);
      BigInteger k = new BigInteger(keySize - pBits, rnd).setBit(keySize - pBits - 1);
      this.prime = q.multiply(k).shiftLeft(1).add(BigInteger.ONE);
    } while (this.prime.bitLength() != keySize || !this.prime.isProbablePrime(100));
    // Find the generator g.
    BigInteger g = null;
    BigInteger pMinus1 = null;
    BigInteger seed = null;

    // Candidates are redrawn while g squared, or g to the power q, reduces to a value whose int
    // form is 1.
    do
    {
      g = new BigInteger(keySize / 2, rnd);
      seed = g.modPow(BigInteger.valueOf(2), prime);
      pMinus1 = g.modPow(q, prime);
    } while (seed.intValue() == 1 || pMinus1.intValue() == 1);

    // The private exponent is drawn until it lies below p - 1, and the public value is g raised to
    // that exponent.
    do
    {
      privateKey = new BigInteger(keySize, rnd);
    }
    while (privateKey.compareTo(prime.subtract(BigInteger.ONE)) >= 0);
    publicValue = g.modPow(privateKey, prime);
    generator = g;
  }

  /**
   * Looks up a bit length for q from the modulus bit length, so 1024 gives 165. Beyond 5120 bits
   * it grows as one eighth of the length plus 200, so 8192 gives 1224.
   */
  private int pickPrimeBits(int gPrimeLen)
  {
    if (gPrimeLen <= 512)
      return 119;
    if (gPrimeLen <= 768)
      return 145;
    if (gPrimeLen <= 1024)
      return 165;
    if (gPrimeLen <= 1280)
      return 183;
    if (gPrimeLen <= 1536)
      return 198;
    if (gPrimeLen <= 1792)
      return 212;
    if (gPrimeLen <= 2048)
      return 225;
    if (gPrimeLen <= 2304)
      return 237;
    if (gPrimeLen <= 2560)
      return 249;
    if (gPrimeLen <= 2816)
      return 249;
    if (gPrimeLen <= 3072)
      return 259;
    if (gPrimeLen <= 3328)
      return 269;
    if (gPrimeLen <= 3584)
      return 279;
    if (gPrimeLen <= 3840)
      return 288;
    if (gPrimeLen <= 4096)
      return 296;
    if (gPrimeLen <= 4352)
      return 305;
    if (gPrimeLen <= 4608)
      return 313;
    if (gPrimeLen <= 4864)
      return 320;
    if (gPrimeLen <= 5120)
      return 328;
    if (gPrimeLen <= 2560)
      return 335;
    return gPrimeLen / 8 + 200;
  }

}
