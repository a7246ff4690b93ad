package GardeZa;

/**
 * SHA-224 reuses the SHA-256 rounds with its own starting state and digestLength set to 224.
 */
public class Sha224Digest3 extends Sha256Digest2
{
	public Sha224Digest3()
	{
		digestLength = 224;
		try {
			// reset is declared to throw, but the constructor ignores any exception.
			reset();
		}
		catch(Exception e) {}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha224Digest3 copy = new Sha224Digest3();
		copyStateTo(copy);
		return copy;
	}

	@Override
	public void reset()
	throws CryptoException
	{
		// The parent reset clears the counters first, and then these initial words replace its
		// state.
		super.reset();

		this.state[0] = -1056596264;
		this.state[1] = 914150663;
		this.state[2] = 812702999;
		this.state[3] = -150054599;
		this.state[4] = -4191439;
		this.state[5] = 1750603025;
		this.state[6] = 1694076839;
		this.state[7] = -1090891868;
	}
}
