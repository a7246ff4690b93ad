/*
 * Block mode whose per-block step encrypts the working block in place with RijndaelAlgorithm,
 * using a round key expanded once in the constructor.
 */
package LanneTro;

class KeyedCipherStream extends BlockCipherMode4 
{
	private int[]	roundKey = new int[120];
	private int		rounds = RijndaelAlgorithm.DEFAULT_OFFSET;
	private int		keySize = 10;
	
	KeyedCipherStream(byte[] key, byte[] blockSequence, int mode, int buffer, int rounds)
	{
		super(blockSequence, rounds, rounds, mode, buffer);

		this.rounds = rounds;
		
		// Key Expansion
		this.keySize = RijndaelAlgorithm.expandKey(key, rounds, new int[120], this.roundKey);
		
		this.started = true;
		this.finished = true;
	}

	@Override
	protected void processBlock() throws Exception 
	{
		RijndaelAlgorithm.encryptBlock(this.workingBlock, this.roundKey, this.keySize, this.rounds);
	}
}
