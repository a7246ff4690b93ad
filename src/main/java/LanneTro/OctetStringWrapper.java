package LanneTro;

/**
 * XORs data in place with bytes taken from an RC4 keystream.
 */

public class OctetStringWrapper extends CipherParamSpec {
	/**
	 * XORs the data with the next bytes of the keystream.
	 * @param cipherText The data to transform in place.
	 * @param keyStream The keystream source.
	 */
	static void xorWithKeystream(byte[] cipherText, Rc4Cipher3 keyStream) {
		// Consumes as many keystream bytes as the data is long, so call order against one
		// keystream matters.
		byte[] rc4Bytes = new byte[cipherText.length];
		keyStream.writeBytes(rc4Bytes);

		for (int i = 0; i < cipherText.length; i++)
		{
			cipherText[i] ^= rc4Bytes[i];
		}
	}
	
	/**
	 * Same as {@link #xorWithKeystream}; the transform is its own inverse.
	 */
	static void applyKeystream(byte[] cipherText, Rc4Cipher3 keyStream) {
		xorWithKeystream(cipherText, keyStream);
	}
}
