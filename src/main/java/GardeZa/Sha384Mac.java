package GardeZa;

public class Sha384Mac extends Hmac {
  public Sha384Mac() throws CryptoException {
    // With no key given, the null key is passed on to the base class.
    this(null);
  }

  public Sha384Mac(byte[] key) throws CryptoException {
    super("SHA384", key);
  }
}
