package LanneTro;

/**
 * The parts of a DSA key as unsigned big-endian bytes: the domain parameters p, q and g (and
 * the optional cofactor j), the public value y and, for a private key, the private value x.
 * Parts the key lacks stay null.
 */
class DsaKey3
{
    public byte[] p;
    public byte[] q;
    public byte[] g;
    public byte[] j;
    public byte[] publicValue;
    public byte[] privateValue;
}
