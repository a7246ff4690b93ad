/*
 * HMAC keyed with the given bytes over an MD5 digest, which createDigest obtains from
 * CryptoFactory.
 */
package GardeZa;

class HmacMd5 extends HmacBase2
{
	public HmacMd5(byte[] key) throws CryptoException3
	{
		super("MD5", key);
	}
	
	@Override
	protected HashAlgorithm createDigest(String digestName) throws CryptoException3
	{
		return CryptoFactory.getDigest(digestName);
	}
}
