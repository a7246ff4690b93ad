package LanneTro;

/**
 * A failure of a cryptographic operation, such as missing or invalid key parameters.
 */
public class CryptographicException extends CryptoException3
{
	public CryptographicException(String message)
	{
		super(message);
	}
}
