/*
 * Holds three keys, two salts, a length and curve parameters as public fields.
 */
package LanneTro;

public class KeyBundle2 {

  public byte[] keyA = null;
  public byte[] keyB = null;
  public byte[] keyC = null;
  
  public int length; 
  public EcCurveParams params = null;
  
  public byte[] saltF = null;
  public byte[] saltG = null;
  
}
