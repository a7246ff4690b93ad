/*
 * Runs one block cipher under a block mode: the key is loaded once into a four-int schedule, and
 * each block is encrypted for modes 4 and 3, otherwise decrypted.
 */
package GardeZa;

class KeyedBlockCipher2 extends ModeEngine
{

	
	private int[] roundKeys = new int[4]; 
	
	KeyedBlockCipher2(byte[] p_Key,byte[] p_Iv,
			int cryptoMode, int p_Padding)
	{
		// The IV length sets both block and buffer size, so the IV must be non-null.
		super(p_Iv, p_Iv.length, p_Iv.length, cryptoMode, p_Padding);
		BlockCipherImpl.loadKey(p_Key, roundKeys);
		finalised = true;
		closed = true;
	}
	
	@Override
	protected void processBlock() throws Exception
	{
		if (mode == 4
				|| mode == 3)
		{ // use encrypt key schedule.
			BlockCipherImpl.encrypt(inputBuffer, roundKeys);
		}
		else
		{ // use decrypt key schedule.
			BlockCipherImpl.decrypt(inputBuffer, roundKeys);
		}
		
	}

}
