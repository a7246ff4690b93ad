package LanneTro;

import java.security.SecureRandom;

/**
 * Both directions ignore any key and overwrite the whole array with random bytes.
 */
public class SecureRandomBytes extends CipherTransform
{		
	private SecureRandom random = null;

	public SecureRandomBytes()
	{				
		random = new SecureRandom();
	}

	/**
	 * Fills the array with randomness
	 */
	@Override
	public void decrypt(byte[] data)
	{
		random.nextBytes(data);
	}

	/**
	 * Fills the array with randomness
	 */
	@Override
	public void encrypt(byte[] data)
	{
		decrypt(data);
	}
}
