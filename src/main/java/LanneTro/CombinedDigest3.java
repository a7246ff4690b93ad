/*
 * Computes a combined hash by feeding the same bytes to an MD5 digest and a SHA1 digest, then
 * joining the two results with MD5 first.
 */
package LanneTro;

/**
 * Combined message digest (MD5 followed by SHA1).
 */
public class CombinedDigest3 extends DigestBase
{
	private DigestBase firstDigest;
	private DigestBase secondDigest;
	public CombinedDigest3()
	{
		// 128-bit MD5 plus 160-bit SHA1
		digestLength = 288;
		try
		{
			// reset creates both inner digests, and update needs them to be non-null. Any
			// exception is swallowed, which leaves them unset.
			reset();
		}
		catch (Exception e)
		{
		}
	}
	@Override
	public void reset() throws CryptoException3
	{
		firstDigest = new MessageDigestAlgorithm("MD5");
		secondDigest = DigestBase.forName("SHA1");
	}
	@Override
	protected void update(byte[] source, int offset, int length) throws CryptoException3
	{
		if (source == null) 
		{
			throw new NullParameterException("data");
		}
		// Source is passed as both input and output at the same offset, so both inner digests read
		// identical bytes.
		this.firstDigest.transformInto(source, offset, length, source, offset);
		this.secondDigest.transformInto(source, offset, length, source, offset);
	}
	@Override
	protected byte[] finish() throws CryptoException3
	{
		byte[] bytes = new byte[0];
		// An empty final transform runs on each inner digest before its value is read through
		// ArrayUtils.getDigest.
		this.firstDigest.transform(bytes, 0, bytes.length);
		this.secondDigest.transform(bytes, 0, bytes.length);
		byte[] firstHash = ArrayUtils.getDigest(this.firstDigest);
		byte[] secondHash = ArrayUtils.getDigest(this.secondDigest);
		// 288 bits / 8 gives 36 bytes: 16 MD5 bytes at offset 0, then 20 SHA1 bytes starting at
		// offset 16.
		this.digestValue = new byte[digestLength / 8];
		System.arraycopy(firstHash, 0, this.digestValue, 0, firstHash.length);
		System.arraycopy(secondHash, 0, this.digestValue, firstHash.length, secondHash.length);
        return digestValue;
	}
}
