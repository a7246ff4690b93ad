package GardeZa;

/**
 * Wrapper class for Sha1.
 */
public class Sha1Digest2 extends DigestBase2
{
  /**
   * Create a new SHA-1 digest.
   *
   * @exception ValidationException
   *                thrown on error.
   */
  public Sha1Digest2 () throws ValidationException
  {
    // A null key gives a plain digest without a key.
    this (null);
  }

  /**
   * Create a new SHA-1 digest with the specified key.
   *
   * @param key
   *            The key, or null.
   * @exception ValidationException
   *                thrown on error.
   */
  public Sha1Digest2 (byte[] key) throws ValidationException
  {
    // The name and the key are passed on to DigestBase2 unchanged.
    super ("SHA1", key);
  }
}
