package LanneTro;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Base class for key pairs.
 */
abstract class AbstractKeyPair
{
	protected PrivateKey privateKey = null;
	protected PublicKey publicKey = null;
	protected int keySize = 0;
	
	/**
	 * Obtains the private key (if any) associated with the key pair.
	 * @return the private key.
	 */
    public PrivateKey getPrivateKey()
	{
		return privateKey;
	}
	
	/**
	 * Obtains the public key associated with the key pair.
	 * @return the public key.
	 */
    public PublicKey getPublicKey()
	{
		return publicKey;
	}
	
	/**
	 * Obtains the size of the key.
	 * @return the size of the key.
	 */
	public int getKeySize()
	{
		return keySize;
	}
	
	/**
	 * Obtains the ID of the algorithm used by this key pair.
	 * @return the ID value of the algorithm.
	 */
	public abstract int getAlgorithmId();
	
	protected static KeyFactory getKeyFactory(String name, String provider) throws Exception
	{
		if (provider != null && provider.length() > 0)
			return KeyFactory.getInstance(name, provider);

		return KeyFactory.getInstance(name);
	}
}
