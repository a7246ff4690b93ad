/*
 * Runs ChaCha20 over 64-byte blocks through the BlockCipherMode3 base, keyed once from key, IV and
 * a starting block index.
 */
package LanneTro;

class BlockDecryptor extends BlockCipherMode3
{
	private ChaCha20 decryptor = new ChaCha20();

	BlockDecryptor(byte[] key, byte[] iv, int b, int t, long index)
	{
		super(iv, 64, 64, b, t);
		// Keying happens after the base constructor, so processBlock can run as soon as the object
		// exists.
		decryptor.init(key, iv, index);
		direct = true;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		decryptor.processChunk(workingBlock);
	}
}
