/*
 * Computes SHA-224 on the Sha256Digest3 machinery by setting a 224-bit output size and loading
 * SHA-224's own initial hash values.
 */
package LanneTro;

public
class Digest256 extends Sha256Digest3
{
	public Digest256()
	{
		//output size in bits
		hashSize = 224;

		try
		{
			reset();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public Object clone()
			throws CloneNotSupportedException
	{
		Digest256 s2 = new Digest256();

		copyTo(s2);

		return s2;
	}

	@Override
	public void reset()
			throws QueryException
	{
		// The base reset runs first, so the values set below replace whatever initial state it
		// loads.
		super.reset();

		//SHA-224 initial hash values
		hashState[0] = 0xC1059ED8;
		hashState[1] = 0x367CD507;
		hashState[2] = 0x3070DD17;
		hashState[3] = 0xF70E5939;
		hashState[4] = 0xFFC00B31;
		hashState[5] = 0x68581511;
		hashState[6] = 0x64F98FA7;
		hashState[7] = 0xBEFA4FA4;
	}
}
