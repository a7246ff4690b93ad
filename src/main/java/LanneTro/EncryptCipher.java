package LanneTro;

/**
 * Base of the mask generation functions (see Mgf1Generator): a mask of the asked length is
 * built from a seed.
 */
public abstract class EncryptCipher
{
	public abstract byte[] generateMask(byte[] rgbSeed, int cbReturn) throws CryptoException3;
}
