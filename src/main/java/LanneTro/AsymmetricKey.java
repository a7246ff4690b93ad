package LanneTro;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Base for the holders of one key pair. The subclass sets keyType (1 RSA, 2 DSA, 3 EC, 4 EdDSA)
 * and builds the keys from its own values; both keys stay null until then.
 */
abstract class AsymmetricKey
{
    protected PrivateKey privateKey = null;
    protected PublicKey publicKey = null;
    protected int keyType = 0;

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
     * Gets the key type.
     */
    public int getKeyType()
    {
        return keyType;
    }

    /**
     * Gets the key size in bits.
     */
    public abstract int getKeySize();

    /**
     * Get key factory instance, from the given provider when one is named.
     */
    protected static KeyFactory getKeyFactory(String algorithm, String provider)
        throws Exception
    {
        if ((provider == null) || (provider.length() <= 0))
        {
            return KeyFactory.getInstance(algorithm);
        }
        return KeyFactory.getInstance(algorithm, provider);
    }
}
