/*
 * Holds a private and public key pair with size and type values for subclasses to fill in; these
 * are null or 0 until then, and getBitLength returns the same value as getKeySize.
 */
package LanneTro;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class CryptoKey
{

	protected PrivateKey privateKey = null;
	protected PublicKey publicKey = null;
	protected int keySize = 0;
	protected int keyType = 0;

	public int getType()
	{
		return keyType;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public int getKeySize()
	{
		return keySize;
	}

	public int getBitLength() { return getKeySize(); }

	protected static KeyFactory getKeyFactory(String type, String provider) throws Exception 
	{
		KeyFactory factory;
		// A non-empty provider name forces that provider, while null or empty uses the platform's
		// default lookup. Lookup failures propagate as the declared Exception.
		if(provider != null && provider.length() > 0)
			factory = KeyFactory.getInstance(type, provider);
		else
			factory = KeyFactory.getInstance(type);
		return factory;
	}
}
