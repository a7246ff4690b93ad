/*
 * A BaseDigest2 using algorithm name "SHA384"; the no-argument constructor passes a null OID.
 */
package LanneTro;

public class Sha384Digest6 extends BaseDigest2
{
  public Sha384Digest6() throws CryptoException2
  {
    this(null);
  }

  public Sha384Digest6(byte[] ieee_oid) throws CryptoException2
  {
    super("SHA384", ieee_oid);
  }
}
