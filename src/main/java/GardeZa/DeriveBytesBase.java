package GardeZa;

/**
 * Base of the byte derivers (see PasswordKeyDeriver): key material of the asked length is
 * derived from a seed.
 */
public abstract class DeriveBytesBase
{
	public abstract byte[] deriveBytes(byte[] rgbSeed, int cbReturn) throws CryptoException;
}
