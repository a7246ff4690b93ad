package GardeZa;

/**
 * A failure of a cryptographic operation, such as an unsupported algorithm, a key size that is
 * not allowed or invalid padding.
 */
public class CsvException extends CryptoException3
{
	public CsvException(String message)
	{
		super(message);
	}
}
