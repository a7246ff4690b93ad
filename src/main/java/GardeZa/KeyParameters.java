package GardeZa;

/**
 * The parts of an ElGamal key as unsigned big-endian bytes: prime modulus p, generator g, public
 * value y and, for a private key, the secret exponent x.
 */
public class KeyParameters {
    public byte[] modulus = null;
    public byte[] generator = null;
    public byte[] publicValue = null;
    public byte[] privateValue = null;
}
