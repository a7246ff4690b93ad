package GardeZa;

/**
 * Derives keys from a password and a salt using PBKDF2 with the configured MAC algorithm.
 */
public class Pbkdf2KeyGenerator
{
  private static byte[] EMPTY_BYTES = new byte[0];

  private String algorithm = "HMACSHA1";

  private byte[] password = new byte[0];

  private byte[] salt = new byte[0];

  private int iterationCount;

  private int keyLength;

  private byte[] derivedKey;

  /**
   * Gets the algorithm that will be used to derive the key.
   *
   * @return The algorithm name.
   */
  public String getAlgorithm()
  {
    return algorithm;
  }

  /**
   * Sets the algorithm that will be used to derive the key.
   *
   * @param algorithm
   *          The algorithm name.
   */
  public void setAlgorithm(String algorithm)
  {
    this.algorithm = algorithm;
  }

  /**
   * Gets the password that will be used as the MAC key.
   *
   * @return The password.
   */
  public byte[] getPassword()
  {
    return password;
  }

  /**
   * Sets the password that will be used as the MAC key.
   *
   * @param password
   *          The password.
   */
  public void setPassword(byte[] password)
  {
    this.password = password;
  }

  /**
   * Gets the salt that will be used to derive keys.
   *
   * @return The salt.
   */
  public byte[] getSalt()
  {
    return salt;
  }

  /**
   * Sets the salt that will be used to derive keys.
   *
   * @param salt
   *          The salt.
   */
  public void setSalt(byte[] salt)
  {
    this.salt = salt;
  }

  /**
   * Gets the iteration count that will be used to derive keys.
   *
   * @return The iteration count.
   */
  public int getIterationCount()
  {
    return iterationCount;
  }

  /**
   * Sets the iteration count that will be used to derive keys.
   *
   * @param iterationCount
   *          The iteration count.
   */
  public void setIterationCount(int iterationCount)
  {
    this.iterationCount = iterationCount;
  }

  /**
   * Gets the key length in bits that will be used to derive keys.
   *
   * @return The key length.
   */
  public int getKeyLength()
  {
    return keyLength;
  }

  /**
   * Sets the key length in bits that will be used to derive keys.
   *
   * @param keyLength
   *          The key length.
   */
  public void setKeyLength(int keyLength)
  {
    this.keyLength = keyLength;
  }

  /**
   * Generates a key derived from password using the parameters.
   *
   * @return The generated key.
   * @throws CryptoException
   *              If the key cannot be derived.
   */
  public byte[] generateKey() throws CryptoException
  {
    return deriveKey(BinaryCodec.getMac(this.getAlgorithm()), this.getPassword(), this.getSalt(),
        this.getIterationCount(), this.getKeyLength());
  }

  public byte[] deriveKey(BinaryValue4 hash, byte[] password,
      byte[] salt, int iterations, int derivedKeyBits) throws CryptoException
  {
    // Key length is given in bits; for example, 256 bits gives 32 bytes.
    int derivedKeyBytes = derivedKeyBits / 8;
    int hashBytes = BinaryCodec.getMacLength(hash) / 8;
    this.derivedKey = new byte[derivedKeyBytes];

    // The block count is limited to 2^32 - 1.
    if (derivedKeyBytes > ((Math.pow(2, 32) - 1) * hashBytes))
    {
      // Checked in double arithmetic, so the limit itself cannot overflow.
      throw new CodedException2(200, "derived key too long");
    }

    if (password == null)
    {
      password = EMPTY_BYTES;
    }

    if (salt == null)
    {
      salt = EMPTY_BYTES;
    }
    // With a 20-byte MAC and 32-byte key, two blocks give 40 bytes and the first 32 are kept.
    int blocks = blockCount(derivedKeyBytes, hashBytes);
    byte[] bulkKey = new byte[blocks * hashBytes];

    int offset = 0;
    for (int i = 0; i < blocks; i++)
    {
      computeBlock(hash, password, salt, iterations, i, bulkKey, offset);
      offset += hashBytes;
    }
    ArrayUtil.copy(bulkKey, 0, this.derivedKey, 0, derivedKeyBytes);

    return this.derivedKey;
  }

  private static void computeBlock(BinaryValue4 hash, byte[] password, byte[] salt,
      int iterations, int index, byte[] bulkKey, int offset) throws CryptoException
  {
    // Block numbers start at 1, written big-endian after the salt.
    index++;
    byte[] indexBytes = new byte[salt.length + 4];
    byte[] nextBytes;

    ArrayUtil.copy(salt, 0, indexBytes, 0, salt.length);
    indexBytes[salt.length + 0] = (byte) ((index & 0xFF000000) >> 24);
    indexBytes[salt.length + 1] = (byte) ((index & 0xFF0000) >> 16);
    indexBytes[salt.length + 2] = (byte) ((index & 0xFF00) >> 8);
    indexBytes[salt.length + 3] = (byte) (index & 0xFF);

    nextBytes = indexBytes;

    byte[] accrument = new byte[(BinaryCodec.getMacLength(hash) / 8)];

    // The first round hashes salt plus index, each later one the previous output; all are XORed
    // together.
    for (int i = 0; i < iterations; i++)
    {
      hash.reset();
      // The key is set again on every round because the reset comes first.
      BinaryCodec.setMacKey(hash, password);
      hash.update(nextBytes, 0, nextBytes.length);
      nextBytes = BinaryCodec.doFinal(hash);

      xorInto(accrument, nextBytes);
    }
    ArrayUtil.copy(accrument, 0, bulkKey, offset, accrument.length);
  }

  private static void xorInto(byte[] target, byte[] transform)
  {
    for (int i = 0; i < target.length; i++)
    {
      target[i] = (byte) (target[i] ^ transform[i]);
    }
  }

  private int blockCount(int keyBytes, int hashBytes)
  {
    // Rounds up: 32 key bytes with 20-byte blocks gives 1 + 1 = 2.
    int result = (keyBytes / hashBytes) + (((keyBytes % hashBytes) > 0) ? 1 : 0);

    return result;
  }

}
