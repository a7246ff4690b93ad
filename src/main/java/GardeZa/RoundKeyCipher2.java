/*
 * Block cipher stream over 8-byte blocks that expands three 8-byte key parts into 32-entry
 * schedules and passes each block to BlockCipherOps.encryptBlock with all three.
 */
package GardeZa;

class RoundKeyCipher2 extends CipherStreamBase
{
	private int[] keyA;
	private int[] keyB;
	private int[] keyC;
	
    RoundKeyCipher2(byte[] key, byte[] iv, int cs, int cp)
	{
        super(iv, 8, 8, cs, cp);
		
		this.keyA = new int[32];
		this.keyB = new int[32];

		IntKeyCipher.expandKey(key, 0, this.keyA);
		IntKeyCipher.expandKey(key, 8, this.keyB);
		
		// a 16-byte key reuses the first key part as the third
		if (key.length == 24)
		{
		   this.keyC = new int[32];
		   IntKeyCipher.expandKey(key, 16, this.keyC);
		}
		else
		{
		   this.keyC = this.keyA;
		}
		
		super.finished = true;
		super.closed = true;
	}

	@Override
	protected void nextBlock() throws Exception
	{
		BlockCipherOps.encryptBlock(super.block, this.keyA, this.keyB, this.keyC);
	}
}
