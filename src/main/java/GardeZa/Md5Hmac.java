package GardeZa;

/** Computes the MD5 HMAC for a byte input. */
public class Md5Hmac extends Hmac
{
  public Md5Hmac() throws CryptoException {
    // A null key is handed to the base class unchanged.
    this(null);
  }

  public Md5Hmac(byte[] key) throws CryptoException {
    super("MD5", key);
  }
}
