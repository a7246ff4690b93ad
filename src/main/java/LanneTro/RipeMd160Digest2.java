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

  /** The hash comes from Bouncy Castle, as the JDK has no RIPEMD160. */
  @Override
  protected DigestBase createDigest(String name) throws CryptoException3 {
    return new Ripemd160DigestAlgorithm();
  }
}
