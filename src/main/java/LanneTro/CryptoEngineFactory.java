package LanneTro;

/**
 * Creates the ciphers, digests and random generators that CryptoUtils2 hands out by name; each
 * kind comes from the named lookup of its own base class.
 */
class CryptoEngineFactory
{
    private static final CryptoEngineFactory DEFAULT_FACTORY = new CryptoEngineFactory();

    public static CryptoEngineFactory getDefault()
    {
        return DEFAULT_FACTORY;
    }

    /**
     * The flag chooses no other engines: a new default factory is made either way.
     */
    public static CryptoEngineFactory getInstance(boolean flag)
    {
        return new CryptoEngineFactory();
    }

    public SymmetricCipher createSymmetricCipher(String name) throws QueryException
    {
        // CryptoUtils2 matches names in any case ("aes"); createByName knows them upper-case.
        return SymmetricCipher.createByName(name.toUpperCase());
    }

    public RandomGenerator createRandomGenerator(String name) throws QueryException
    {
        return RandomGenerator.create(name);
    }

    public Digest3 createDigest(String name) throws QueryException
    {
        return Digest3.getInstance(name);
    }

    // A MAC name is looked up as a hash name.
    public Digest3 createMac(String name) throws QueryException
    {
        return createDigest(name);
    }

    // Public key algorithms: names are matched exactly and case-sensitively; any other name throws.
    public AsymmetricAlgorithm createBodyCodec(String name) throws QueryException
    {
        if (name.equals("DSA"))
            return new DsaSha1Signature();
        else if (name.equals("RSA"))
            return RsaCipher.getInstance(name);
        else if (name.equals("ElGamal"))
            return new ElGamalAlgorithm();
        else
            throw new QueryException("Cryptographic algorithm " + name + " is not supported.");
    }

    // Keyed hashes are the HMAC engines, all of which are DnEntry subclasses.
    public DnEntry createParameterizedDigest(String name) throws QueryException
    {
        return (DnEntry) Mac.createHmac(name);
    }
}
