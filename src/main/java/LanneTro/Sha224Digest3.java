/*
 * Turns the inherited 256-bit hash into its 224-bit form by setting hashBits and reloading eight
 * different starting state words on every reset, including the reset run by the constructor.
 */
package LanneTro;

public class Sha224Digest3 extends Sha256Algorithm
{
	public Sha224Digest3()
	{
		hashBits = 224;
		try { reset(); } catch (Exception x) {}
	}

	@Override
	public Object clone()
			throws CloneNotSupportedException
	{
		Sha224Digest3 clone = new Sha224Digest3();
		copyStateTo(clone);
		return clone;
	}

	@Override
	public void reset()
			throws CryptoException2
	{
		super.reset();

		state[0] = 0xC1059ED8;
		state[1] = 0x367CD507;
		state[2] = 0x3070DD17;
		state[3] = 0xF70E5939;
		state[4] = 0xFFC00B31;
		state[5] = 0x68581511;
		state[6] = 0x64F98FA7;
		state[7] = 0xBEFA4FA4;
	}
}
