package LanneTro;

import java.util.List;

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

    private boolean containsName( List names, String name )
    {
        for( int i = 0; i < names.size(); i++ )
        {
            if( StringUtil5.equalsIgnoreCase( name, (String) names.get( i ) ) )
                return true;
        }
        return false;
    }

    /**
     * Any error listing cipher names is treated as unsupported, and the hash and MAC checks below
     * do the same.
     */
    public boolean isCipherSupported( String name )
    {
        try
        {
            return containsName( getCipherNames(), name );
        }
        catch( Exception e )
        {
            return false;
        }
    }

    public boolean isHashSupported( String name )
    {
        try
        {
            return containsName( getHashNames(), name );
        }
        catch( Exception e )
        {
            return false;
        }
    }

    public boolean isMacSupported( String name )
    {
        try
        {
            return containsName( getMacNames(), name );
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * A signature algorithm is supported when the provider can create its signer.
     */
    public boolean isSignatureSupported( String name )
    {
        try
        {
            return createSigner( name ) != null;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * @return Names of the symmetric ciphers this provider supports.
     */
    public abstract List getCipherNames() throws CryptoException3;

    /**
     * @return Names of the hashes this provider supports.
     */
    public abstract List getHashNames() throws CryptoException3;

    /**
     * @return Names of the keyed hashes (HMAC) this provider supports.
     */
    public abstract List getMacNames() throws CryptoException3;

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
