package LanneTro;

/**
 * SHA-512/256 built on the SHA-512 core: the output is 256 bits and the initial state holds its own
 * eight 64-bit words.
 */
public class Sha512_256Digest extends Sha512Base
{
	public Sha512_256Digest()
	{
		super();
		hashBits = 256;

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
		Sha512_256Digest clone = new Sha512_256Digest();
		copyStateTo(clone);
		return clone;
	}

	@Override
	public void initialize() throws ProcessingException
	{
		super.initialize();
		state[0] = 0x22312194fc2bf72cL;
		state[1] = 0x9f555fa3c84c64c2L;
		state[2] = 0x2393b86b6f53b151L;
		state[3] = 0x963877195940eabdL;
		state[4] = 0x96283ee2a88effe3L;
		state[5] = 0xbe5e1e2553863992L;
		state[6] = 0x2b0199fc2c85b8aaL;
		state[7] = 0x0eb72ddc81c52ca2L;
	}
}
