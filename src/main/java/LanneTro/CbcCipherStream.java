/*
 * Runs 16-byte blocks through Twofish, using a key expanded once in the constructor into subkeys
 * and tables, and decrypts when mode is 3 or 4 and encrypts otherwise.
 */
package LanneTro;

class CbcCipherStream extends BlockCipherMode3
{
	private int[] subKeys = new int[40];
	private int[] tables = new int[1024];

	CbcCipherStream(byte[] pbKey, byte[] pbIV, int iAlgorithm, int iDirection)
	{
		super(pbIV, 16, 16, iAlgorithm, iDirection);
		TwofishAlgorithm.expandKey(pbKey, subKeys, tables);
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		if (mode == 4 || mode == 3)
		{
			TwofishAlgorithm.decryptBlock(workingBlock, subKeys, tables);
		}
		else
		{
			TwofishAlgorithm.encryptBlock(workingBlock, subKeys, tables);
		}
	}
}
