/*
 * Runs TeaCipher2 over 8-byte blocks through CipherStreamBase. The constructor loads the key bytes
 * into four ints and stores the round count, and nextBlock encrypts this.block with them.
 */
package GardeZa;

class XteaCipherMode
extends CipherStreamBase
{
	XteaCipherMode(byte[] keyBytes, byte[] iv, int mode, int padding, int rounds)
	{
		super(iv, 8, 8, mode, padding);
		TeaCipher2.loadKey(keyBytes, this.key);
		this.rounds = rounds;
		this.finished = true;
		this.closed = true;
	}
	
	@Override
	protected void nextBlock()
	throws Exception
	{
		TeaCipher2.encryptBlock(this.block, this.key, this.rounds);
	}
	
	private int[] key = new int[4];
	private int rounds = 32;
}
