package GardeZa;

// HMAC using MD5.
class HmacMd52 extends HmacBase2
{
    public HmacMd52(byte[] argKey) throws CryptoException3
    {
        super("MD5", argKey);
    }

    /**
     * Gives the digest that the HMAC base class uses for the name passed in.
     */
    @Override protected HashAlgorithm createDigest(String algorithmName) throws CryptoException3
    {
        return CipherUtil.createKeyGenerator(algorithmName);
    }
}
