package LanneTro;

/**
 * A symmetric block cipher transform with an 8-byte block that encrypts
 * or decrypts using an expanded key schedule.
 *
 */
class KeyedBlockCipher6 extends BlockCipherMode3 {
	private int[] roundKeys = new int[16];
	private byte[] workBuffer = new byte[16];
	private int rounds = 16;

	/**
	 * Block and step are both 8 bytes. The round count comes from key expansion rather than
	 * staying at 16.
	 */
	KeyedBlockCipher6(byte[] key, byte[] initVector, int outputSize, int reportingSize) {
		super(initVector, 8, 8, outputSize, reportingSize);
		//Key setup...
		this.rounds = Cast5Cipher.expandKey(key, roundKeys, workBuffer);
		this.started = true;

		super.finished = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// Modes 3 and 4 encrypt the block and every other mode decrypts.
		if (this.mode == 4 || this.mode == 3)
		{
			Cast5Cipher.encryptBlock(this.workingBlock, this.roundKeys, this.workBuffer, this.rounds);
		}
		else
		{
			Cast5Cipher.decryptBlock(this.workingBlock, this.roundKeys, this.workBuffer, this.rounds);
		}
	}
}
