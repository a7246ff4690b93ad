package LanneTro;

/**
 * Class CryptoProviderFactory. Holds the default crypto provider and defines
 * the factory methods a provider implements.
 *
 */
abstract class CryptoProviderFactory
{
    // The default provider
    private static CryptoProviderFactory defaultProvider = new DefaultCryptoProvider3();

    public static Object newInstance( Class clazz ) throws Exception {
        return clazz.newInstance();
    }

    // Sets the default provider to the one returned by createProvider.
    public static void setDefaultFlag( boolean ne )
    {
        // createProvider ignores the flag, so this always restores a new default provider.
        setDefaultProvider( CryptoProviderFactory.createProvider( ne ) );

    }

    /**
     * Use the specified crypto provider object as the new default. Objects of
     * other types are ignored.
     *
     * @param defaultProviderObj
     *            Either a CryptoProviderFactory instance, or the name of a
     *            provider class. A null, empty or default provider name
     *            restores the default provider. If the named provider cannot
     *            be created, a {@link DriverException DriverException} is thrown.
     */
    public static void setDefaultProvider( Object defaultProviderObj )
    {

        // Any other object type, including null, leaves the current default unchanged.
        if( defaultProviderObj instanceof CryptoProviderFactory )
        {

            CryptoProviderFactory.defaultProvider = (CryptoProviderFactory) defaultProviderObj;

        }
        else if( defaultProviderObj instanceof String )
        {

            String className = (String) defaultProviderObj;

            // Check for null, empty or default provider name
            if( null == className || className.length() == 0 || StringUtil5.equalsIgnoreCase( className, "/n software Default Crypto Provider" ))
            {

                // Use default provider
                CryptoProviderFactory.defaultProvider = new DefaultCryptoProvider3();

            }
            else
            {

                try
                {

                    // Set default factory to a reflective factory.
                    CryptoProviderFactory.defaultProvider = new ReflectiveCryptoProvider( className );

                }
                catch( Exception e )
                {

                    throw new DriverException( e, 202, "Could not set default crypto provider: " + DriverException.messageOf(e) );
                }
            }
        }

    }

    /**
     * @return The current default crypto provider.
     */
    public static CryptoProviderFactory getDefaultProvider()
    {

        return CryptoProviderFactory.defaultProvider;

    }

    /**
     * Creates a new default provider. The flag is not used.
     *
     * @param ne unused
     *
     * @return CryptoProviderFactory instance.
     */
    public static CryptoProviderFactory createProvider( boolean ne )
    {

        return new DefaultCryptoProvider3();
    }

    /**
     * Get the name of this provider.
     *
     * @return Name of the provider.
     */
    public abstract String getProviderName();

    /**
     * Creates a signer for the given algorithm name.
     *
     * @param sig
     *            Name of the algorithm.
     */
    public abstract AsymmetricAlgorithm createSigner( String sig ) throws CryptoException3;

    /**
     * Creates a verifier for the given algorithm name.
     *
     * @param sig
     *            Name of the algorithm.
     */
    public abstract DigestBase createVerifier( String sig ) throws CryptoException3;

    /**
     * Creates a hash for the given algorithm name.
     *
     * @param hash
     *            Name of the hash.
     */
    public abstract DigestBase createHasher( String hash ) throws CryptoException3;

    /**
     * Creates a random source for the given algorithm name.
     *
     * @param algorithm
     *            Name of the algorithm.
     */
    public abstract KeyedHashAlgorithm createRandom( String algorithm ) throws CryptoException3;

    /**
     * Creates a key pair generator for the given algorithm name.
     *
     * @param keyStore
     *            Name of the algorithm.
     */
    public abstract ByteCipher createKeyPairGen( String keyStore ) throws CryptoException3;

    /**
     * Creates a key factory for the given type name.
     *
     * @param keyStoreType
     *            Name of the type.
     */
    public abstract AbstractCipherSpec createKeyFactory( String keyStoreType ) throws CryptoException3;

}
