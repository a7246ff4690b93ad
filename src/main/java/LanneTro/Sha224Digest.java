/*
 * A 224-bit digest on the shared signer base. Construction resets it to its starting state and
 * ignores failures, and clone copies the state into a fresh instance through copyTo.
 */
package LanneTro;

public class Sha224Digest extends AbstractSignerBase
{
	public Sha224Digest() {
		digestBits = 224;
		try {
			reset();
		} catch (Exception ex) {}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Sha224Digest sha224digest = new Sha224Digest();
		copyTo(sha224digest);
		return sha224digest;
	}

	@Override
	public void reset() throws CryptoException3 {
		super.reset();
		// After the base reset, the eight state words receive fixed starting values.
		state[0] = -1056596264;
		state[1] = 914150663;
		state[2] = 812702999;
		state[3] = -150054599;
		state[4] = -4191439;
		state[5] = 1750603025;
		state[6] = 1694076839;
		state[7] = -1090891868;
	}
}
