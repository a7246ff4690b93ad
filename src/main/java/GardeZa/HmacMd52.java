/*
 * HMAC keyed with the given bytes, using an MD5 digest created through
 * CipherUtil.createKeyGenerator.
 */
package GardeZa;

// HMAC using MD5.
class HmacMd52 extends HmacBase
{
    public HmacMd52(byte[] argKey) throws ValidationException
    {
        super("MD5", argKey);
    }

    @Override protected HashAlgorithm createDigest(String algorithmName) throws ValidationException
    {
        return CipherUtil.createKeyGenerator(algorithmName);
    }
}
