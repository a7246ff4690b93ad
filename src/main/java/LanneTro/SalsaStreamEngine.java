/*
 * Runs a keystream cipher over 64-byte blocks. The constructor sets up the ChaCha20 state from the
 * key, IV and starting byte offset, and each processBlock XORs the working block with keystream.
 */
package LanneTro;

class SalsaStreamEngine extends BlockCipherBase
{
	private int[] state = new int[16];
	private int[] tempState = new int[16];
	private byte[] keyStream = new byte[64];
	private int keyStreamOffset = 0;

	SalsaStreamEngine(byte[] key, byte[] iv, int mode, int padding, long byteOffset)
	{
		super(iv, 64, 64, mode, padding);

		ChaCha20.setupState(state, key, iv, byteOffset);
		direct = true;
		started = true;
		encrypting = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		ChaCha20.xorKeystream(workingBlock, state, tempState, keyStream, keyStreamOffset);
		// The offset wraps modulo 64. For example, 16-byte blocks give offsets 16, 32, 48, then 0.
		keyStreamOffset += workingBlock.length;
		keyStreamOffset %= keyStream.length;
	}
}
