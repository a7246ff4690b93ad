package GardeZa;

/**
 * The parts of an elliptic curve key: the curve's id, and as unsigned big-endian bytes the
 * private value and the public point's coordinates of a Weierstrass curve key, or the private and
 * public key data of an Edwards curve key. Parts the key lacks stay null.
 */
class EccKeyParams
{
	public int curveId = -1;
	public byte[] privateValue;
	public byte[] publicX;
	public byte[] publicY;
	public byte[] edPrivate;
	public byte[] edPublic;
	/** The domain parameters of the key's Weierstrass curve, loaded from curveId on use. */
	public CurveParams curveParams;
}
