package LanneTro;

/**
 * The parts of a DSA key as unsigned big-endian bytes: the domain parameters (prime, subprime and
 * generator) and, when asked for, the private value. Parts not given stay null.
 */
public class DsaParams
{
    public byte[] prime;
    public byte[] subprime;
    public byte[] generator;
    public byte[] privateValue;
}
