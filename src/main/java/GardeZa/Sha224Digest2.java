/*
 * Computes SHA-224 by reusing the SHA-256 engine with the SHA-224 initial hash values and
 * digestBits set to 224.
 */
package GardeZa;

public class Sha224Digest2 extends Sha256Digest2
{

	public Sha224Digest2()
	{
		digestBits = 224;
		try
		{
			// reset runs after digestBits is set because it loads the initial state; a
			// CryptoException thrown here is ignored.
			this.reset();
		} catch(Exception ex) {}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha224Digest2 ret = new Sha224Digest2();
		// The running state is copied into a fresh instance, so a hash in progress can be forked.
		copyStateTo(ret);
		return ret;
	}

	@Override
	public void reset() throws CryptoException
	{
		super.reset();
		state[0] = 0xc1059ed8;
		state[1] = 0x367cd507;
		state[2] = 0x3070dd17;
		state[3] = 0xf70e5939;
		state[4] = 0xffc00b31;
		state[5] = 0x68581511;
		state[6] = 0x64f98fa7;
		state[7] = 0xbefa4fa4;
	}
}
