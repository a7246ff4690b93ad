/*
 * Sets up a symmetric cipher with 128-bit blocks and keys from 64 bits upward in 32-bit steps,
 * defaulting to 64 bits, and makes random keys and IVs sized from those settings.
 */
package LanneTro;

public class KeyedCipherSpec extends BaseSslHandler2 {

	public KeyedCipherSpec() {
		this.legalBlockSizes = new Entry[] { new Entry(128, 128, 0) };
		this.legalKeySizes = new Entry[] {
				new Entry(64, 2147483615, 32) };
		this.feedbackSize = (keySize = 64);
		this.blockSize = 128;
		this.mode = 1;
		this.padding = 1;

	}

	@Override
	public void generateIv() throws QueryException {
		// A 128-bit block gives a 16-byte IV; the default 64-bit key gives 8 key bytes.
		this.setIv(CryptoUtils2.randomBytes(this.blockSize / 8));
	}

	@Override
	public void generateKey() throws QueryException {
		this.setKey(CryptoUtils2.randomBytes(this.keySize / 8));
	}

	@Override
	public StreamCodec newDecryptor(byte[] rgbKey, byte[] rgbIV) throws QueryException {
		return new CipherStream4(rgbKey, rgbIV, this.mode, this.padding);
	}

	@Override
	public StreamCodec newEncryptor(byte[] rgbKey, byte[] rgbIV) throws QueryException {
		return new XxteaEncryptor(rgbKey, rgbIV, this.mode, this.padding);
	}
}
