/*
 * Wraps a ChaCha20 instance in the block-mode base with block size 64, handing each working block
 * straight to that instance's process call.
 */
package LanneTro;

class Block64Cipher extends BlockCipherMode {
	private ChaCha20 state;
	Block64Cipher(byte[] key, byte[] iv, int operation, int padding, long rounds) {
		super(iv,64,64,operation,padding);
		state = new ChaCha20();
		state.init(key, iv, rounds);
		direct = true;
		started = true;
		finished = true;
	}
	@Override
	protected void processBlock() throws Exception {
		state.process(workingBlock);
	}
}
