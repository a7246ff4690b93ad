/*
 * Mutable holder for one crypto operation's salt, IV, tag, iterations, curve parameters, key and
 * data.
 */
package LanneTro;

public class CryptoParams {
    public byte[] salt = null;
    public byte[] iv = null;
    public byte[] tag = null;
    public int iterations;
    public EcCurveParams parameters = null;
    public byte[] key = null;
    public byte[] data = null;
}
