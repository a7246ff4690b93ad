package GardeZa;

class XteaCipherMode
extends ModeEngine
{
	XteaCipherMode(byte[] keyBytes, byte[] iv, int mode, int padding, int rounds)
	{
		super(iv, 8, 8, mode, padding);
		TeaCipher2.loadKey(keyBytes, this.key);
		this.rounds = rounds;
		this.finalised = true;
		this.closed = true;
	}
	
	@Override
	protected void processBlock()
	throws Exception
	{
		TeaCipher2.encryptBlock(this.inputBuffer, this.key, this.rounds);
	}
	
	private int[] key = new int[4];
	private int rounds = 32;
}
