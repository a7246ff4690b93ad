/*
 * Block engine that expands the key once into a 32-entry subkey table and, for each block, runs
 * IntKeyCipher.process on the inherited input buffer with that table.
 */
package GardeZa;

class CipherEngine extends ModeEngine {

	private int[] subKeys = new int[32];

	CipherEngine(final byte[] key, final byte[] nonce, final int macLength, final int mode) {
		super(nonce, 8, 8, macLength, mode);

		IntKeyCipher.expandKey(key, 0, subKeys);

		finalised = true;
		closed = true;
	}

	@Override
	protected void processBlock() throws Exception {
		IntKeyCipher.process(inputBuffer, subKeys);
	}
}
