package LanneTro;

/**
 * HMAC with the RIPEMD160 digest.
 */
public class RipeMd160Digest2 extends Hmac {
  public RipeMd160Digest2() throws CryptoException3 {
    // A null key is passed to the base HMAC.
    this(null);
  }

  public RipeMd160Digest2(byte[] key) throws CryptoException3 {
    super("RIPEMD160", key);
  }
}
