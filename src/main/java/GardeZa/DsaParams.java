package GardeZa;

/**
 * The parts of a DSA key as unsigned big-endian bytes: the domain parameters p, q and g, the
 * public value y, the cofactor j of the XML form and, for a private key, the private value x.
 * Parts the key lacks stay null.
 */
class DsaParams
{
	public byte[] p;
	public byte[] q;
	public byte[] g;
	public byte[] y;
	public byte[] j;
	public byte[] x;
}
