package GardeZa;

/** Computes the MD5 HMAC for a byte input. */
public class Md5Hmac extends HmacBase2
{
  public Md5Hmac() throws CryptoException3 {
    // A null key is handed to the base class unchanged.
    this(null);
  }

  public Md5Hmac(byte[] key) throws CryptoException3 {
    super("MD5", key);
  }
}
