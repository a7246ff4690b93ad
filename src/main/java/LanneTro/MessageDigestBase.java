package LanneTro;

class MessageDigestBase extends CipherBase2 {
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
		Block64Cipher.expandKey(xor, 0, keyWords);
		inputLengthCheck = true;
		outputLengthCheck = true;
	}
	
	@Override
	protected void processBlock() throws Exception {
		// Types 3 and 4 decrypt the buffer; every other type encrypts it.
		if (type == 4 || type == 3) {
			Block64Cipher.decryptBlock(buffer, keyWords);
		} else {
			Block64Cipher.encryptBlock(buffer, keyWords);
		}
	}
}
