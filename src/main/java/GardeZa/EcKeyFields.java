/*
 * Public-field holder grouping key, nonce, tag and curve values; every reference starts null.
 */
package GardeZa;

public class EcKeyFields
{
    public byte[] key = null;
    public byte[] macKey = null;
    public byte[] nonce = null;
    public int rounds;
    public CurveParams params = null;
    public byte[] tag = null;
    public byte[] aad = null;
}
