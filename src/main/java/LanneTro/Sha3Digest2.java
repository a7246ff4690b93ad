package LanneTro;

/**
 * SHA-3 digest with a 256-bit output.
 */
public class Sha3Digest2 extends BaseSettings
{
	public Sha3Digest2()
	{
		// 136 bytes is the SHA3-256 rate, 1600 - 2*256 bits.
		outputBits = 256;
		rate = 136;
		try
		{
			// An init failure is swallowed, so a broken instance is only noticed on use.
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
		// Builds a fresh instance and copies the state into it, instead of calling super.clone.
		Sha3Digest2 result = new Sha3Digest2();
		copyTo(result);
		return result;
	}
}
