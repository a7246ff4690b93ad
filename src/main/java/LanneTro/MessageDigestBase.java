package LanneTro;

class MessageDigestBase extends BlockCipherMode3 {
	private int[] keyWords = new int[32];

	/**
	 * 
	 * @param xor
	 * @param kyl
	 * @param type
	 * @param olen
	 */
	MessageDigestBase(byte[] xor, byte[] kyl, int type, int olen) {
		super(kyl, 8, 8, type, olen);
		// The key schedule is expanded once from xor and serves both directions.
		WordMixer.unpack(xor, 0, keyWords);
		started = true;
		finished = true;
	}
	
	@Override
	protected void processBlock() throws Exception {
		// Types 3 and 4 (the feedback modes) run the cipher forward; every other type decrypts.
		if (mode == 4 || mode == 3) {
			WordMixer.encryptBlock(workingBlock, keyWords);
		} else {
			WordMixer.decryptBlock(workingBlock, keyWords);
		}
	}
}
