/*
 * Keeps one process-wide default crypto provider in a static field, which starts as a new built-in
 * DefaultCryptoProvider. It declares the abstract create methods, each taking an algorithm name,
 * that every provider implements. The default can be replaced by a provider instance or a provider
 * name, or reset to the built-in one.
 */
package GardeZa;

abstract class CryptoProviderRegistry {
    private static CryptoProviderRegistry defaultProvider = new DefaultCryptoProvider();

    /**
     * Creates the object through the class's no-argument constructor.
     */
    public static Object newInstance(Class t) throws Exception {
        return t.newInstance();
    }

    public static void setDefaultProvider(boolean nssDefaultProvider) {
        setDefaultProvider(createProvider(nssDefaultProvider));
    }

    /**
     * Accepts either a provider instance, which is installed as it is, or a provider name. Any
     * other type, including null, leaves the current default unchanged.
     */
    public static void setDefaultProvider(Object instanceNameOrInstance) {

        if (instanceNameOrInstance instanceof CryptoProviderRegistry) {
            defaultProvider = (CryptoProviderRegistry) instanceNameOrInstance;
        }

        else if (instanceNameOrInstance instanceof String) {
            String instanceName = (String) instanceNameOrInstance;

            // An empty name, or the built-in provider's own name compared through textEquals,
            // installs a new built-in provider. Any other name is loaded through ProviderLoader,
            // and a failure to load becomes error 202 carrying the cause's message.
            if (instanceName != null && instanceName.length() != 0
                    && !ByteUtil2.textEquals(instanceName, "/n software Default Crypto Provider")) {
                try {
                    defaultProvider = new ProviderLoader(instanceName);
                }

                catch (Exception e) {
                    throw new CodedException2(e, 202,
                            "Could not set default crypto provider: " + CodedException2.messageOf(e));
                }
            }

            else {
                defaultProvider = new DefaultCryptoProvider();
            }
        }
    }

    public static CryptoProviderRegistry getDefaultProvider() {
        return defaultProvider;
    }

    public static CryptoProviderRegistry createProvider(boolean nssDefaultProvider) {
        return new DefaultCryptoProvider();
    }

    public abstract String getName();

    public abstract AsymmetricAlgorithm createHash(String name) throws CryptoException;

    public abstract BinaryValue4 createSignature(String name) throws CryptoException;

    public abstract HashAlgorithm createCipher(String name) throws CryptoException;

    public abstract ByteTransformer createKeyFactory(String name) throws CryptoException;

    public abstract BlockCipher2 createKeyGenerator(String name) throws CryptoException;

    public abstract HashAlgorithm createMac(String name) throws CryptoException;
}
