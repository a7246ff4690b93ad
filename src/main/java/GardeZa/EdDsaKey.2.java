package GardeZa;

import java.security.KeyFactory;

/**
 * Provides a base class for EdDSA based keys.
 */
class EdDsaKey extends KeyBase
{
    protected EdCurve curveParams = null;

    public EdDsaKey()
    {
    }

    /**
     * Creates a new EdDSA key using the specified component values.
     *
     * @param keyVariant Key algorithm variant indicator.
     * @param publicKey  Key's public value.
     * @param privateKey Key's private value.
     * @param algorithm  Key algorithm name.
     * @param provider   Key data provider.
     * @throws ProtocolException When the key data is invalid.
     */
    public EdDsaKey(int keyVariant, byte[] publicKey, byte[] privateKey, String algorithm, String provider)
    {
        initialize(keyVariant, publicKey, privateKey, algorithm, provider);
    }

    /**
     * Returns the key variant indicator.
     *
     * @return Key algorithm variant.
     */
    @Override
    public int getVariant()
    {
        // The variant comes from the public key when one is present, otherwise from the private
        // key, and is 0 when neither is set.
        if (publicKey != null)
            return (((EdPublicKey3)publicKey).getKeyLength());

        if (privateKey != null)
            return (((KeyWithDigest)privateKey).getCurveType());

        return (0);
    }

    /**
     * Configures the key using the specified component values.
     *
     * @param keyVariant Key algorithm variant indicator.
     * @param publicKey  Key public value.
     * @param privateKey Key private value.
     * @param algorithm  Key algorithm name.
     * @param provider   Optional provider name.
     * @throws ProtocolException When the key data is invalid.
     */
    public void initialize(int keyVariant, byte[] publicKey, byte[] privateKey, String algorithm, String provider)
    {
        // At least one of the two values is required; either one may be null on its own.
        if (privateKey == null && publicKey == null)
            throw new ProtocolException("EdDsa key data contained no public or private values.");

        // curveParams is built before the keys because both key-building paths consume it.
        keySize = 4;
        curveParams = new EdCurve(keyVariant);

        try
        {
            // A named provider goes through a KeyFactory; with no provider the key classes are
            // built directly.
            if (!StringUtil4.isNullOrEmpty(provider))
            {
                KeyFactory keyFactory = createKeyFactory("EdDSA", provider);

                if (publicKey != null)
                    this.publicKey = keyFactory.generatePublic(new KeyMaterialSpec3(publicKey, curveParams));

                if (privateKey != null)
                    this.privateKey = keyFactory.generatePrivate(new KeyMaterialSpec(privateKey, curveParams));
            }
            else
            {
                if (publicKey != null)
                    this.publicKey = new EdPublicKey3(publicKey, curveParams);

                // The private key is built together with the raw public bytes, which may be null
                // here.
                if (privateKey != null)
                    this.privateKey = new KeyWithDigest(privateKey, publicKey, algorithm, curveParams);
            }
        }
        catch (Exception ex)
        {
            // Every failure while building either key is reported as the same code-280
            // ProtocolException; the cause is not attached.
            throw new ProtocolException(280, "Could not validate EdDSA key data.");
        }
    }
}
