package LanneTro;

/**
 * A keyed stream cipher run as a block cipher.
 */
class KeyedBlockStream2 extends BlockCipherBase
{
	private ChaCha20 engine = new ChaCha20();

	KeyedBlockStream2(byte[] key,
			byte[] iv,
			int offset,
			int step,
			long unique)
	{
		// 64-bit block and IV size.
		super(iv, 64, 64, offset, step);
		engine.init(key, iv, unique);

		// Runs in stream mode, so decrypting uses the same forward keystream as encrypting.
		direct = true;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception {
		engine.process(workingBlock);
	}
}
