/*
 * Supplies a cipher setup whose constructor fixes the key, block and IV sizes plus mode and
 * padding codes. generateKey and generateIv fill random bytes sized from those bit counts. Both
 * factory methods pass the key, IV, mode, padding, iteration count and salt length to a new
 * transform, so later setter calls affect only transforms created afterwards.
 */
package LanneTro;

public class CipherSpec extends AbstractSession {

	private int iterationCount = 0;
	private int saltLength = 0;

	public CipherSpec() {
		keySizeRanges = new Entry[] { new Entry(128, 128, 0) };
		blockSizeRanges = new Entry[] { new Entry(64, 64, 0) };
		iterationCount = 64;
		blockSize = 64;
		keySize = 64;
		ivSize = 128;
		mode = 1;
		padding = 1;
	}

	@Override
	public void generateIv() throws ProcessingException {
		// ivSize 128 gives 128 / 8 = 16 random bytes.
		setIv(CryptoUtils.generateRandomBytes(ivSize / 8));
	}

	@Override
	public void generateKey() throws ProcessingException {
		// keySize 64 gives 64 / 8 = 8 random bytes, whatever keySizeRanges lists.
		setKey(CryptoUtils.generateRandomBytes(keySize / 8));
	}

	public void isValidBlockSize(int nValue) {
		// Stores the argument as the iteration count handed to each new transform.
		iterationCount = nValue;
	}

	public void setSaltLength(int len) {
		saltLength = len;
	}

	@Override
	public BlockTransform newDecryptor(
		byte[] key,
		byte[] iv
	)
	throws ProcessingException {
		return new StreamEncryptor(key, iv, mode, padding, iterationCount, saltLength);
	}

	@Override
	public BlockTransform newEncryptor(
		byte[] key,
		byte[] iv
	)
	throws ProcessingException {
		return new BlockCipherStream(key, iv, mode, padding, iterationCount, saltLength);
	}

}
