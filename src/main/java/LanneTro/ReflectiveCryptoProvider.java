/*
 * Adapts a provider class, loaded by name and instantiated once in the constructor, to
 * CryptoProviderFactory by calling its methods through reflection. The list getters call
 * no-argument methods. Each create method passes the algorithm name to a one-argument method and
 * casts the returned object, and createHasher falls back to the plain hash method when the TLS one
 * fails. getProviderName returns the class name given to the constructor.
 */
package LanneTro;

import java.util.List;

/**
 * Crypto provider instantiated via reflection
 */
class ReflectiveCryptoProvider extends CryptoProviderFactory {
    private String algorithmName = "";
    private Object provider = null;

    /**
     * Parameter types come from the arguments' runtime classes, so getMethod only finds a public
     * method declared with exactly those classes, such as String for an algorithm name. A null
     * element, or an exception inside the invoked method, is reported the same way as a missing
     * method.
     */
    private static Object invokeMethod(Object obj, String methodName, Object[] params) throws CryptoException3 {
        try {
            Class[] methodParams = new Class[0];
            if (params != null) {
                methodParams = new Class[params.length];
                for (int i = 0; i < params.length; i++) {
                    methodParams[i] = params[i].getClass();
                }
            }
            return obj.getClass().getMethod(methodName, methodParams).invoke(obj, params);
        } catch (Exception ex) {
            throw new CryptoException3("Could not call method \"" + methodName + "\": method does not exist.");
        }
    }

    /**
     * Any failure from invokeMethod is rewrapped with the type label and name, and
     * DriverException.messageOf supplies the original message text.
     */
    private static Object createInstance(Object obj, String methodName, String name, String type) throws CryptoException3 {
        try {
            return invokeMethod(obj, methodName, new Object[]{name});
        } catch (Exception ex) {
            throw new CryptoException3("Could not create instance of " + type + " \"" + name + "\": " + DriverException.messageOf(ex));
        }
    }

    public ReflectiveCryptoProvider(String providerName) throws Exception {
        // Class.forName throws when the class cannot be loaded; the fully qualified name is kept
        // for getProviderName.
        Class<?> clazz = Class.forName(providerName);
        provider = newInstance(clazz);
        algorithmName = providerName;
    }

    @Override
    public String getProviderName() {
        return algorithmName;
    }

    @Override
    public List getCipherNames() throws CryptoException3 {
        return (List) invokeMethod(provider, "getSymmetricAlgorithms", null);
    }

    @Override
    public List getHashNames() throws CryptoException3 {
        return (List) invokeMethod(provider, "getHashAlgorithms", null);
    }

    @Override
    public List getMacNames() throws CryptoException3 {
        return (List) invokeMethod(provider, "getKeyedHashAlgorithms", null);
    }

    @Override
    public AsymmetricAlgorithm createSigner(String algName) throws CryptoException3 {
        return (AsymmetricAlgorithm) createInstance(provider, "getAsymmetricAlgorithm", algName, "symmetric algorithm");
    }

    @Override
    public DigestBase createVerifier(String algName) throws CryptoException3 {
        return (DigestBase) createInstance(provider, "getHashAlgorithm", algName, "hash algorithm");
    }

    @Override
    public DigestBase createHasher(String algName) throws CryptoException3 {
        // getTLSHashAlgorithm is tried first; if it throws, getHashAlgorithm is used instead, so a
        // provider without the TLS variant still yields a digest.
        try {
            return (DigestBase) createInstance(provider, "getTLSHashAlgorithm", algName, "tls hash algorithm");
        } catch (CryptoException3 ex) {
            return createVerifier(algName);
        }
    }

    @Override
    public KeyedHashAlgorithm createRandom(String algName) throws CryptoException3 {
        return (KeyedHashAlgorithm) createInstance(provider, "getKeyedHashAlgorithm", algName, "keyed hash algorithm");
    }

    @Override
    public ByteCipher createKeyPairGen(String algName) throws CryptoException3 {
        return (ByteCipher) createInstance(provider, "getRandomNumberGenerator", algName, "random number generator");
    }

    @Override
    public AbstractCipherSpec createKeyFactory(String algName) throws CryptoException3 {
        return (AbstractCipherSpec) createInstance(provider, "getSymmetricAlgorithm", algName, "symmetric algorithm");
    }
}
