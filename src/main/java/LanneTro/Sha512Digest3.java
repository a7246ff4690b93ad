/*
 * A Sha512Base variant with hashBits set to 384 and its own eight starting state words, which
 * initialize loads after the base reset.
 */
package LanneTro;

public class Sha512Digest3 extends Sha512Base
{
	public Sha512Digest3()
	{
		super();
		hashBits = 384;

		try
		{
			initialize();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha512Digest3 clone = new Sha512Digest3();
		// Copies the current state over the fresh instance's initial one.
		copyStateTo(clone);
		return clone;
	}

	@Override
	public void initialize() throws ProcessingException
	{
		super.initialize();
state[0] = 0xcbbb9d5dc1059ed8L; state[1] = 0x629a292a367cd507L; state[2] = 0x9159015a3070dd17L; state[3] = 0x152fecd8f70e5939L; state[4] = 0x67332667ffc00b31L; state[5] = 0x8eb44a8768581511L; state[6] = 0xdb0c2e0d64f98fa7L; state[7] = 0x47b5481dbefa4fa4L; }
}
