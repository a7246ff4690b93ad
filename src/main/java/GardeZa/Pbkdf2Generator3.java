/*
 * Derives key bytes from a password, salt and iteration count in the PBKDF2 manner, using the
 * keyed digest of Sha1Digest2 as the pseudo-random function. The constructor or setters set the
 * three fields, and they must be set before derive. derive splits the output into 20-byte blocks,
 * computes each one with computeBlock and truncates the last block to fit the requested length.
 */
package GardeZa;

public class Pbkdf2Generator3 {
	byte[] password = null;
	byte[] salt = null;
	int iterations = 0;

	public Pbkdf2Generator3() {
	}

	public Pbkdf2Generator3(byte[] password, byte[] salt, int iterations) {
		// The arrays are kept by reference, not copied.
		this.password = password;
		this.salt = salt;
		this.iterations = iterations;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	private byte[] padKey(byte[] keyBytes) {
		int BLOCK_LENGTH = 64;
		byte[] newKey = new byte[BLOCK_LENGTH];

		if (keyBytes.length <= BLOCK_LENGTH)
			System.arraycopy(keyBytes, 0, newKey, 0, keyBytes.length);
		else
			System.arraycopy(keyBytes, 0, newKey, 0, BLOCK_LENGTH);

		return newKey;
	}

	private byte[] hmac(byte[] password, byte[] data) throws CryptoException6 {
		try {
			Sha1Digest2 hmac = new Sha1Digest2(password);
			byte[] b = hmac.digest(data);

			return b;
		} catch (CryptoException e) {
			// Only the message is carried over to the new exception.
			throw new CryptoException6(e.getMessage());
		}
	}

	private byte[] computeBlock(byte[] password, byte[] salt, int blockIndex) throws CryptoException6 {
		// salt followed by a 4-byte block index; only the low byte is set
		byte[] saltAndBlockIndexBuffer = new byte[salt.length + 4];

		System.arraycopy(salt, 0, saltAndBlockIndexBuffer, 0, salt.length);
		saltAndBlockIndexBuffer[(salt.length + 3)] = ((byte) (blockIndex));

		byte[] uBuffer = saltAndBlockIndexBuffer;

		byte[] resBuffer = new byte[20]; // SHA-1 generates 20 bytes

		// With zero or negative iterations the loop never runs and the returned block stays all
		// zeros.
		for (int c = 1; c <= iterations; c++) {
			// u(c) = HMAC(password, u(c-1))
			uBuffer = hmac(password, uBuffer);

			for (int j = 0; j < uBuffer.length; j++) {
				// u(1) ^ u(2) ^ ... ^ u(c)
				resBuffer[j] = (byte) (resBuffer[j] ^ uBuffer[j]);
			}
		}

		return resBuffer;
	}

	public byte[] derive(int dkLen) throws CryptoException6 {
		int BLOCK_LENGTH = 20; // SHA-1 generates 20 bytes
		byte[] derivedBytes;

		// For dkLen 32: blockCount is 1 + 31/20 = 2 and surpBytes is 40 - 32 = 8, so block 2
		// contributes 12 bytes at offset 20. A dkLen of 0 yields an empty array, though one block
		// is still computed.
		int blockCount = 1 + (dkLen - 1) / BLOCK_LENGTH;
		// bytes of the last block beyond dkLen
		int surpBytes = (BLOCK_LENGTH * blockCount) - dkLen;
		int outputBytes = BLOCK_LENGTH - surpBytes;
		derivedBytes = new byte[dkLen];

		byte[] resBlocks = new byte[BLOCK_LENGTH];
		byte[] currentBlock;

		// derived key = T1 + T2 + ... truncated to dkLen
		for (int i = 0; i < blockCount; i++) {
			currentBlock = computeBlock(password, salt, i + 1);

			outputBytes = BLOCK_LENGTH;

			if ((i + 1) == blockCount)
				outputBytes = BLOCK_LENGTH - surpBytes;

			System.arraycopy(currentBlock, 0, derivedBytes, (BLOCK_LENGTH * i), outputBytes);
		}

		return derivedBytes;
	}
}
