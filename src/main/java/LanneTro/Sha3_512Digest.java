package LanneTro;

/**
 * SHA-3 digest with a 512-bit output.
 */
public class Sha3_512Digest extends BaseSettings
{
	public Sha3_512Digest()
	{
		// 72 bytes is the SHA3-512 rate, 1600 - 2*512 bits.
		outputBits = 512;
		rate = 72;
		try
		{
			init();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns a copy of this hash.
	 *
	 * @return a deep copy of object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha3_512Digest result = new Sha3_512Digest();
		copyTo(result);
		return result;
	}
}
