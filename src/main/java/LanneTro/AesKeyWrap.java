/*
 * Wraps and unwraps key data with a block cipher from CipherContext in six rounds over 8-byte
 * blocks, carrying an 8-byte register A through every step. Both directions require input of at
 * least 16 bytes in multiples of 8 and an 8-byte IV, and use DEFAULT_IV when the IV is null or
 * empty. Wrapping returns A followed by the mixed blocks, 8 bytes more than the input. Unwrapping
 * runs the steps backwards and throws unless the recovered A equals the IV.
 */
package LanneTro;

public class AesKeyWrap {
	private static final byte[] DEFAULT_IV = new byte[] { (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
			(byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6 };
	private static final int BLOCK_SIZE = 8;

	/**
	 * Writes i into the 8 bytes at offset, most significant byte first; for example 258 becomes
	 * six zero bytes followed by 0x01, 0x02.
	 */
	private static void putLongBigEndian(long i, byte[] data, int offset) {
		for (int byteOffset = BLOCK_SIZE - 1; byteOffset >= 0; byteOffset--) {
			data[offset + byteOffset] = (byte) (i & 0xFFL);
			i >>>= 8;
		}
	}

	/**
	 * RFC 3394 with default IV
	 */
	public byte[] wrap(byte[] key, byte[] sourceBlock, int srcOffset, int srcLen) throws Exception {
		return wrapWithIv(key, null, sourceBlock, srcOffset, srcLen);
	}

	/**
	 * RFC 3394 with custom IV
	 */
	public byte[] wrapWithIv(byte[] key, byte[] iv, byte[] sourceBlock, int srcOffset, int srcLen) throws Exception {
		if (iv == null || iv.length == 0) {
			iv = DEFAULT_IV;
		}
		if (srcLen < 16 || srcLen % 8 != 0 || iv.length != BLOCK_SIZE) {
			throw new QueryException("Invalid length.");
		}
		
		CipherContext wk = new CipherContext();		
		wk.setCipherMode(1);
		wk.setPaddingMode(2);
		wk.setKey(key);		
		StreamCodec cipher = wk.createEncryptor();		
		// The first 8 bytes of result serve as register A and the rest as R[1]..R[n]; with srcLen
		// 16, n is 2, the output is 24 bytes, and 12 encryptions run with counter values 1 to 12.
		byte[] result = new byte[srcLen + BLOCK_SIZE];
		byte[] data = new byte[BLOCK_SIZE * 2];
		int n = srcLen / BLOCK_SIZE;
		System.arraycopy(iv, 0, result, 0, BLOCK_SIZE);
		System.arraycopy(sourceBlock, srcOffset, result, BLOCK_SIZE, srcLen);
		for (int j = 0; j <= 5; j++) {
			for (int i = 1; i <= n; i++) {
				// A and R[i] must be copied into data before A is overwritten with the counter
				// below, because the encryption input needs the old A.
				System.arraycopy(result, 0, data, 0, BLOCK_SIZE);
				System.arraycopy(result, i * BLOCK_SIZE, data, BLOCK_SIZE, BLOCK_SIZE);
				cipher.transform(data,0,data.length,data,0);
				// A becomes the big-endian counter n*j+i XORed with the high half of the encrypted
				// block, and the low half replaces R[i].
				putLongBigEndian(i + j * n, result, 0);
				for (int k = 0; k < BLOCK_SIZE; k++) {
					result[k] ^= data[k];
				}
				System.arraycopy(data, BLOCK_SIZE, result, i * BLOCK_SIZE, BLOCK_SIZE);
			}
		}
		return result;
	}

	/**
	 * RFC3394 with default IV
	 */
	public byte[] unwrap(byte[] key, byte[] sourceBlock, int srcOffset, int srcLen) throws Exception {
		return unwrapWithIv(key, null, sourceBlock, srcOffset, srcLen);
	}

	/**
	 * RFC3394 with custom IV
	 */
	public byte[] unwrapWithIv(byte[] key, byte[] iv, byte[] sourceBlock, int srcOffset, int srcLen) throws Exception {
		if (iv == null || iv.length == 0) {
			iv = DEFAULT_IV;
		}
		if (srcLen < 16 || srcLen % 8 != 0 || iv.length != BLOCK_SIZE) {
			throw new QueryException("Invalid length.");
		}
		
		CipherContext wk = new CipherContext();		
		wk.setCipherMode(1);
		wk.setPaddingMode(2);
		wk.setKey(key);		
		StreamCodec cipher = wk.createDecryptor();		
		byte[] result = new byte[srcLen - BLOCK_SIZE];
		byte[] a = new byte[BLOCK_SIZE];
		byte[] data = new byte[BLOCK_SIZE * 2];
		int n = srcLen / BLOCK_SIZE - 1;

		// saída = A | R[1] | R[2] | .. | R[n]
		// entrada = C[0] | C[1] | C[2] | .. | C[n]
				System.arraycopy(sourceBlock, srcOffset, a, 0, BLOCK_SIZE);

		System.arraycopy(sourceBlock, srcOffset + BLOCK_SIZE, result, 0, result.length); 
		// Rounds and blocks run in reverse: each step XORs counter n*j+i into A, decrypts A
		// together with R[i], and splits the output back into A and R[i]; n excludes the leading A
		// block, so 24 input bytes give n=2.
		for (int j = 5; j >= 0; j--) {
			for (int i = n; i > 0; i--) {
				// a | 0
				putLongBigEndian(i + j * n, data, 0);
				for (int k = 0; k < BLOCK_SIZE; k++) {
					data[k] ^= a[k];
				}
				
				// c[i]
				System.arraycopy(result, (i - 1) * BLOCK_SIZE, data, BLOCK_SIZE, BLOCK_SIZE);
								
				cipher.transform(data,0,data.length,data,0);
				
				System.arraycopy(data, 0, a, 0, BLOCK_SIZE);
				System.arraycopy(data, BLOCK_SIZE, result, (i - 1) * BLOCK_SIZE, BLOCK_SIZE);

			}
		}
		for (int k = 0; k < BLOCK_SIZE; k++) {
			if (iv[k] != a[k])
				throw new QueryException("Integrity check failed.");
		}
		return result;
	}	
}
