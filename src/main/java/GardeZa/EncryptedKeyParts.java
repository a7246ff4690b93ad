package GardeZa;

/**
 * The parts of an RSA key as unsigned big-endian bytes: the public modulus and exponent, and,
 * for a private key, the private exponent and the CRT parts. Parts the key lacks stay null.
 */
class EncryptedKeyParts
{
	public byte[] modulus;
	public byte[] publicExponent;
	public byte[] privateExponent;
	public byte[] prime1;
	public byte[] prime2;
	public byte[] exponent1;
	public byte[] exponent2;
	public byte[] coefficient;
}
