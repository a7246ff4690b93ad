/*
 * Abstract public key that reports "EdDSA" as its algorithm and leaves the parameters and encoded
 * key bytes to subclasses.
 */
package LanneTro;

import java.security.PublicKey;

abstract class EdDsaPublicKey5
implements PublicKey
{
  public abstract EdDsaParameterSpec getParameters();
  public abstract byte[] getEncodedKey();


  public String getAlgorithm()
  {
    return "EdDSA";
  }


  public String getFormat()
  {
    return "";
  }
}
