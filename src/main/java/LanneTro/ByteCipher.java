package LanneTro;

/**
 * <p>Represents a cipher that encrypts and decrypts bytes.</p>
 */
public abstract class ByteCipher
{
	/**
	 * Encrypts the given data.
	 * @param data the bytes to encrypt
	 */
	public abstract void encrypt(byte[] data);

	/**
	 * Decrypts the given data.
	 * @param data the bytes to decrypt
	 */
	public abstract void decrypt(byte[] data);
}
