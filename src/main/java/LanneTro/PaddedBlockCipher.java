/*
 * Block mode whose block step XORs each working block with an Rc4Cipher9 keystream set up from the
 * given key.
 */
package LanneTro;

class PaddedBlockCipher extends BlockCipherMode3 {
	private Rc4Cipher9 cipher;

	PaddedBlockCipher(byte[] key, byte[] vector, int bufferSize, int digestSize) {
		super(vector, 8, 8, bufferSize, digestSize);
		cipher = new Rc4Cipher9();
		cipher.setKey(key);

		direct = true;
		started = true;

		finished = true;
	}

	@Override
	protected void processBlock() throws Exception {
		XorStreamHelper.xorWithStream(workingBlock, cipher);
	}
}
