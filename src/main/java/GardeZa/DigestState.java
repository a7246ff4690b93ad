package GardeZa;

public class DigestState extends Sha256Digest2
{
	public DigestState()
		{
		super();
		// This reuses the SHA-256 engine with a 224-bit output length and its own initial state.
		this.digestLength = 224;

		try
			{
			// reset loads the SHA-224 initial hash values. Any exception here is ignored.
			reset();
			} // try
		catch (Exception eV)
			{
			} // catch-all
		} // Sha224Digest.new

	@Override
	public Object clone() throws CloneNotSupportedException
		{
		// The clone is a new instance with the running state copied in, so both digests can
		// continue independently.
		DigestState sha224V = new DigestState();
		copyStateTo(sha224V);
		return sha224V;
		} // Sha224Digest.clone

	@Override
	public void reset() throws CryptoException
		{
		// The parent reset runs first, then the eight state words are overwritten with the SHA-224
		// initial values.
		super.reset();
		this.state[0] = 0xC1059ED8;
		this.state[1] = 0x367CD507;
		this.state[2] = 0x3070DD17;
		this.state[3] = 0xF70E5939;
		this.state[4] = 0xFFC00B31;
		this.state[5] = 0x68581511;
		this.state[6] = 0x64F98FA7;
		this.state[7] = 0xBEFA4FA4;
		} // Sha224Digest.reset
	} // class Sha224Digest
//:~ Sha224Digest
