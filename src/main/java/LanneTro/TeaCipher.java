/*
 * Enciphers each working block with XteaEngine2 under a key loaded into four ints, passing the
 * given round count and initial value. The field default of 32 rounds is always replaced by the
 * constructor argument.
 */
package LanneTro;

class TeaCipher extends BlockCipherBase {

	private int key[];
	private int rounds = 32;
	private int initialValue = 0;

	TeaCipher(byte aKey[], byte initVector[], int sBlock, int encryptionRounds, int round, int initVal) {
		super(initVector, 8, 8, sBlock, encryptionRounds);

		key = new int[4];
		XteaEngine2.loadKey(aKey, key);
		rounds = round;
		initialValue = initVal;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception {
		XteaEngine2.encipher(workingBlock, key, rounds, initialValue);
	}
}
