/*
 * Fixes the HMAC hash name to "SHA256"; the no-argument form passes a null key.
 */
package GardeZa;

public class Sha256Hmac extends Hmac {
  public Sha256Hmac() throws CryptoException {
    this(null);
  }
  public Sha256Hmac(byte[] secretKey) throws CryptoException {
    super("SHA256", secretKey);
  }
}
