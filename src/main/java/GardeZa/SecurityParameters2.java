package GardeZa;

/**
 * Structure holding parameters used during security negotiations.
 */
public class SecurityParameters2
{
  /** The client nonce. */
  public byte[] clientNonce  = null;

  /** The server nonce. */
  public byte[] serverNonce  = null;

  /** The shared secret. */
  public byte[] sharedSecret = null;

  /** Available key length */
  public int    keyLength;

  /** Digest type to be used. */
  public HashAlgorithm hashAlgorithm   = null;

  /** Key used for MAC and signature computation. */
  public byte[] sessionKey   = null;

  /** Signature. */
  public byte[] signature    = null;
}
