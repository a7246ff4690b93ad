package LanneTro;

/**
 * The parts of an RSA key as unsigned big-endian bytes: the public modulus and exponent, and,
 * for a private key, the private exponent and the CRT parts. Parts the key lacks stay null.
 */
class AttributeBag
{
    public byte[] modulus;
    public byte[] publicExponent;
    public byte[] privateExponent;
    public byte[] primeP;
    public byte[] primeQ;
    public byte[] primeExponentP;
    public byte[] primeExponentQ;
    public byte[] crtCoefficient;
}
