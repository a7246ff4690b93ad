/*
 * Supplies BlockCipherBase with a 16-byte block transform; the key is expanded once, in the
 * constructor, into subKeys and tables.
 */
package LanneTro;

class LongKeyBlockCipher extends BlockCipherBase
{
	private int[] subKeys = new int[40];
    private int[] tables = new int[1024];
	
	LongKeyBlockCipher(byte[] key, byte[] iv, int mode, int padding)
		{
		super(iv, 16, 16, mode, padding);
		TwofishAlgorithm.expandKey(key, subKeys, tables);
		started = finished = true;
		}
		

	@Override
	protected void processBlock() throws Exception {
		// Applies the forward transform in place for every mode.
		TwofishAlgorithm.encryptBlock(workingBlock, subKeys, tables);
	}		
	

}
