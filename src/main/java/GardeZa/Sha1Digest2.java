package GardeZa;

/**
 * Wrapper class for Sha1.
 */
public class Sha1Digest2 extends Hmac
{
  /**
   * Create a new SHA-1 digest.
   *
   * @exception CryptoException
   *                thrown on error.
   */
  public Sha1Digest2 () throws CryptoException
  {
    // A null key gives a plain digest without a key.
    this (null);
  }

  /**
   * Create a new SHA-1 digest with the specified key.
   *
   * @param key
   *            The key, or null.
   * @exception CryptoException
   *                thrown on error.
   */
  public Sha1Digest2 (byte[] key) throws CryptoException
  {
    // The name and the key are passed on to Hmac unchanged.
    super ("SHA1", key);
  }
}
