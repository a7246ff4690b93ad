/*
 * Block cipher mode that loads the key into four int words with XxteaCipher.loadKey. It passes
 * each working block to XxteaCipher.encrypt, and its constructor marks it both started and
 * finished.
 */
package LanneTro;

class KeyWordCipherMode extends BlockCipherMode {
	private int[] keyWords;
	
	KeyWordCipherMode(byte[] key, byte[] blockBuffer, int blockPosition, int remainingBytes) {
		super(blockBuffer, blockBuffer.length, blockBuffer.length, blockPosition, remainingBytes);
		keyWords = new int[4];
		XxteaCipher.loadKey(key, keyWords);
		started = true;
		finished = true;
	}
	
	@Override
	protected void processBlock() throws Exception {
		XxteaCipher.encrypt(workingBlock, keyWords);
	}
}
