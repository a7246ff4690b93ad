package GardeZa;

public class Sha256Hmac extends HmacBase2 {
  /**
   * Passes a null key through to the base class.
   */
  public Sha256Hmac() throws CryptoException3 {
    this(null);
  }
  public Sha256Hmac(byte[] secretKey) throws CryptoException3 {
    super("SHA256", secretKey);
  }
}
