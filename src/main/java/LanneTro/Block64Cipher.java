package LanneTro;

/**
 * 64-byte block mode whose cipher state is set up from key, IV and round count.
 */
class Block64Cipher extends BlockCipherMode {
	private CipherState state;
	Block64Cipher(byte[] key, byte[] iv, int operation, int padding, long rounds) {
		super(iv,64,64,operation,padding);
		state = new CipherState();
		state.init(key, iv, rounds);
		direct = true;
		started = true;
		finished = true;
	}
	@Override
	protected void processBlock() throws Exception {
		// Works on the whole data buffer in one call.
		state.processBlocks(workingBlock);
	}
}
