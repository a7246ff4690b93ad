package LanneTro;

class PaddedBlockCipher extends AbstractBlockCipher {
	private Rc4Cipher9 cipher;

	PaddedBlockCipher(byte[] key, byte[] vector, int bufferSize, int digestSize) {
		super(vector, 8, 8, bufferSize, digestSize);
		cipher = new Rc4Cipher9();
		cipher.setKey(key);

		padded = true;
		ready = true;

		encrypting = true;
	}

	@Override
	protected void finish() throws Exception {
		XorStreamHelper.xorWithStream(buffer, cipher);
	}
}
