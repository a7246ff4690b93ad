package LanneTro;

/**
 * The parts of an ElGamal key as unsigned big-endian bytes: prime p, generator g, public value y
 * and, for a private key, the secret exponent x.
 */
public class ElGamalKey2 {
    public byte[] p = null;
    public byte[] g = null;
    public byte[] y = null;
    public byte[] x = null;
}
