package LanneTro;

/**
 * The parts of an RSA key as unsigned big-endian bytes: the public modulus and exponent, and,
 * for a private key, the private exponent and the CRT parts (primes p and q, exponents d mod
 * (p-1) and d mod (q-1), coefficient q^-1 mod p). Parts the key lacks stay null.
 */
class RsaKey3
{
    public byte[] modulus;
    public byte[] publicExponent;
    public byte[] privateExponent;
    public byte[] primeP;
    public byte[] primeQ;
    public byte[] exponentP;
    public byte[] exponentQ;
    public byte[] coefficient;
}
