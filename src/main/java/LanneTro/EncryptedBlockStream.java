/*
 * Encrypts each working block in place through AesCipherCore.encryptBlock, using a key schedule
 * and round count that the constructor expands once from the key.
 */
package LanneTro;

class EncryptedBlockStream extends BlockCipherBase {

	private int[] schedule = new int[64];
	private int rounds = 10;

	EncryptedBlockStream(byte[] key, byte[] vector, int ctr, int len) {
		super(vector, 16, 16, ctr, len);
		rounds = AesCipherCore.expandKey(key, schedule, new int[64]);
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception {
		AesCipherCore.encryptBlock(workingBlock, schedule, rounds);
	}

}
