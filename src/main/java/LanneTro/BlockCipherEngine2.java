/*
 * Plugs XteaCipher2 into BlockCipherMode5: the key is loaded into four int words once, and each
 * processBlock call runs the working block through encipher or decipher with those words and the
 * round count.
 */
package LanneTro;

class BlockCipherEngine2 extends BlockCipherMode5
{			
	private int[] keyWords = new int[4];
	private int rounds = 32;
	
	BlockCipherEngine2(byte[] key, byte[] initVector, int padLength, int cipherNumber, int blockSize)
	{
		super(initVector, 8, 8, padLength, cipherNumber);

		// Key words
		
		XteaCipher2.loadKey(key, keyWords);
		
		// The blockSize argument sets the round count, replacing the default of 32.
		rounds = blockSize; 
		started = true;
		finished = true;
	}
	
	// Implementation of BlockCipherMode5 methods
	//-------------------------------------------------------------------------------------------
	@Override
	protected void processBlock() throws Exception 
	{
		// Modes 3 and 4 take the decrypting direction
		if (mode != 4 && mode != 3)
		{
			XteaCipher2.encipher(workingBlock, keyWords, rounds);
		}
		else
		{
			XteaCipher2.decipher(workingBlock, keyWords, rounds);
		}
	}	
}
