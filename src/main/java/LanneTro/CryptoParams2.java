/*
 * A mutable holder for an IV, three keys, a tag, a length and curve parameters.
 */
package LanneTro;

public class CryptoParams2 {
	public byte[] iv = null, keyA = null, keyB = null, keyC = null, tag = null;
	public int length;
	public EcCurveParams algorithm = null;

}
