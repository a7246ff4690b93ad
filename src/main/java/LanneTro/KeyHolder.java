package LanneTro;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * This class provides information about a key pair.
 */
abstract class KeyHolder
{
    protected PrivateKey	privateKey = null;
    protected PublicKey		publicKey = null;
    /**
     * Zero until a subclass sets it.
     */
    protected int			keyLength = 0;

    /**
     * Gets the private key.
     */
    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    /**
     * Gets the public key.
     */
    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    /**
     * Tells whether the private key is present.
     */
    public boolean hasPrivateKey()
    {
        return privateKey != null;
    }

    /**
     * Gets the key length.
     */
    public int getKeyLength()
    {
        return keyLength;
    }

    /**
     * Gets the key type.
     */
    public abstract int getKeyType();

    /**
        Get key factory instance, from the given provider when one is named.
    */
    protected static KeyFactory getKeyFactory(String algorithm, String provider)
        throws Exception
    {
        // A null or empty provider name uses the default provider lookup; a named provider must be
        // installed, or KeyFactory.getInstance throws.
        if ((provider == null) || (provider.length() <= 0))
        {
            return KeyFactory.getInstance(algorithm);
        }
        else
        {
            return KeyFactory.getInstance(algorithm, provider);
        }
    }
}
