/*
 * Runs 8-byte blocks through XteaCipher2 with a four-word key loaded at construction and a
 * configurable round count.
 */
package GardeZa;

class TeaStreamFilter extends ModeEngine {
	private int[] key = new int[4];
	private int rounds = 32;
	private int mode = 0;

	TeaStreamFilter(byte[] rawKey, byte[] initVector, int offset, int keySize, int rounds, int mode) {
		super(initVector, 8, 8, offset, keySize);
		XteaCipher2.loadKey(rawKey, this.key);
		this.rounds = rounds;
		this.mode = mode;
		this.finalised = true;
		this.closed = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// Enciphers for every mode value. The mode is only passed through.
		XteaCipher2.encipher(this.inputBuffer, this.key, this.rounds, this.mode);
	}
}
