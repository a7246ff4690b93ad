package LanneTro;

/**
 * Base class for crypto providers that create engines for various
 * cryptographic operations.
 */
abstract class CryptoProvider2 {

  /**
   * All static users share this single provider until it is replaced through
   * setDefaultProviderFrom.
   */
  private static CryptoProvider2 defaultProvider = new DefaultCryptoProvider2();

  /**
   * The name of this CryptoProvider instance.
   *
   * @return CryptoProvider name
   */
  public abstract String getName();

  /**
   * Obtain a digest instance for the specified algorithm
   *
   * @param algorithm algorithm name
   * @return CursorBase
   * @throws CryptoException2 on failure
   */
  public abstract CursorBase getDigest(String algorithm) throws CryptoException2;

  /**
   * Obtain a cipher instance for the specified algorithm
   *
   * @param algorithm algorithm name
   * @return Digest
   * @throws CryptoException2 on failure
   */
  public abstract Digest getCipher(String algorithm) throws CryptoException2;

  /**
   * Obtain a Mac instance for the specified algorithm.
   *
   * @param algorithm algorithm name
   * @return Digest
   * @throws CryptoException2 on failure
   */
  public abstract Digest getMac(String algorithm) throws CryptoException2;

  /**
   * Obtain a signature instance for the specified algorithm
   *
   * @param algorithm algorithm name
   * @return ByteArrayHolder
   * @throws CryptoException2 on failure
   */
  public abstract ByteArrayHolder getSignature(String algorithm) throws CryptoException2;

  /**
   * Obtain a key pair generator instance for the specified key type.
   *
   * @param keyType key algorithm name
   * @return ByteSink5
   * @throws CryptoException2 on failure
   */
  public abstract ByteSink5 getKeyPairGenerator(String keyType) throws CryptoException2;

  /**
   * Obtain a key agreement instance for the specified key agreement type.
   *
   * @param keyAgreementType key agreement name
   * @return SymmetricAlgorithm
   * @throws CryptoException2 on failure
   */
  public abstract SymmetricAlgorithm getKeyAgreement(String keyAgreementType) throws CryptoException2;

  /**
   * Utility method used to create an instance of the given class
   *
   * @param c class to instantiate
   * @return the new instance
   * @throws Exception on instantiation failure
   */
  public static Object newInstance(Class c) throws Exception {
    return c.newInstance();
  }

  /**
   * Set the default provider to a newly created provider.
   *
   * @param setEmptyOnly passed to createProvider
   */
  public static void setDefaultProvider(boolean setEmptyOnly) {
    setDefaultProviderFrom(createProvider(setEmptyOnly));
  }

  /**
   * Set the default CryptoProvider. A CryptoProvider instance is used as is;
   * a class name creates a new named provider, while null, an empty string or
   * the default provider name selects a new default provider.
   *
   * @param driverOrClassName A CryptoProvider instance or a provider class name
   */
  public static void setDefaultProviderFrom(Object driverOrClassName) {
    // Any argument that is neither a provider nor a String, including null, leaves the current
    // default unchanged; a null value never reaches the String branch because instanceof is false
    // for null.
    if (driverOrClassName instanceof CryptoProvider2) {
      defaultProvider = (CryptoProvider2) driverOrClassName;

    } else if (driverOrClassName instanceof String) {

      String className = (String) driverOrClassName;
      // An empty class name or the default provider's name resets to a new default provider rather
      // than loading a class.
      if ((className == null) || (className.length() == 0) || ByteUtils.matches(className, "/n software Default Crypto Provider")) {
        defaultProvider = new DefaultCryptoProvider2();

      } else {
        try {
          // Construction failures are rethrown as PgpException 202, and the previous default is
          // kept because the assignment never happens.
          defaultProvider = new NamedCryptoProvider(className);

        } catch (Exception e) {
          throw new PgpException(e, 202,
                  "Could not set default crypto provider: " + PgpException.describe(e));
        }
      }
    }
  }

  /**
   * Returns the default CryptoProvider instance.
   *
   * @return default CryptoProvider implementation
   */
  public static CryptoProvider2 getDefaultProvider() {
    return defaultProvider;
  }

  /**
   * Creates a new default crypto provider.
   *
   * @param sharingEngineAllowed not used
   * @return crypto provider instance
   */
  public static CryptoProvider2 createProvider(boolean sharingEngineAllowed) {
    // The argument is ignored, so every call returns a new default provider.
    return new DefaultCryptoProvider2();
  }
}
