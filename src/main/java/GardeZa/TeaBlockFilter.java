package GardeZa;

class TeaBlockFilter extends CipherParams {
	private int[] key = new int[4];
	private int rounds = 32;
	private int mode = 0;

	TeaBlockFilter(byte[] rawKey, byte[] initVector, int offset, int keySize, int rounds, int mode) {
		super(initVector, 8, 8, offset, keySize);
		// The key is expanded into four ints before the first block.
		XteaCipher3.readKey(rawKey, this.key);
		this.rounds = rounds;
		this.mode = mode;
		this.chainingEnabled = true;
		this.paddingEnabled = true;
	}

	@Override
	protected void process() throws Exception {
		// Cipher modes 3 and 4 encipher, and every other mode deciphers.
		if (cipherMode != 4 && cipherMode != 3)
			XteaCipher3.decipher(this.block, this.key, this.rounds, this.mode);
		else {
			XteaCipher3.encipher(this.block, this.key, this.rounds, this.mode);
		}
	}
}
