/*
 * Runs 8-byte blocks through XteaCipher3 with a four-word key and a configurable round count.
 */
package GardeZa;

class TeaBlockFilter extends ModeEngine {
	private int[] key = new int[4];
	private int rounds = 32;
	private int mode = 0;

	TeaBlockFilter(byte[] rawKey, byte[] initVector, int offset, int keySize, int rounds, int mode) {
		super(initVector, 8, 8, offset, keySize);
		XteaCipher3.readKey(rawKey, this.key);
		this.rounds = rounds;
		this.mode = mode;
		this.finalised = true;
		this.closed = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// Modes 3 and 4 encipher. Every other mode value, for example 0, deciphers.
		if (mode != 4 && mode != 3)
			XteaCipher3.decipher(this.inputBuffer, this.key, this.rounds, this.mode);
		else {
			XteaCipher3.encipher(this.inputBuffer, this.key, this.rounds, this.mode);
		}
	}
}
