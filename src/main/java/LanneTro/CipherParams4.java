/*
 * Holds a key, IV, tag, a length and curve parameters as public fields, with no logic of its own.
 */
package LanneTro;

public class CipherParams4 {

  public byte[] key = null;
  public byte[] iv = null;
  public byte[] tag = null;
  public int length;
  public EcCurveParams cipher = null;

}
