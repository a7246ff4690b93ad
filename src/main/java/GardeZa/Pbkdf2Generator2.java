package GardeZa;

/**
 * Generates a derived key using pbkdf2 (RFC 2898). Uses HMACSHA1 by default.
 * 
 */
public class Pbkdf2Generator2
{
	private static byte[] EMPTY = new byte[0];

	private String macAlgorithm = "HMACSHA1";

	private byte[] salt = new byte[0];

	private byte[] info = new byte[0];

	private int iterations;

	private int keyLength;

	private byte[] derivedKey;

	public String getMacAlgorithm()
	{
		return macAlgorithm;
	}

	public void setMacAlgorithm(String macAlgorithm)
	{
		this.macAlgorithm = macAlgorithm;
	}

	public byte[] getSalt()
	{
		return salt;
	}

	public void setSalt(byte[] salt)
	{
		this.salt = salt;
	}

	public byte[] getInfo()
	{
		return info;
	}

	public void setInfo(byte[] info)
	{
		this.info = info;
	}

	public int getIterations()
	{
		return iterations;
	}

	public void setIterations(int iterations)
	{
		this.iterations = iterations;
	}

	public int getKeyLength()
	{
		return keyLength;
	}

	public void setKeyLength(int keyLength)
	{
		this.keyLength = keyLength;
	}

	public byte[] generate() throws CryptoException3
	{
		// The info bytes are passed as the password argument, so info acts as the key.
		return deriveKey(CryptoUtils3.createKeyFactory(getMacAlgorithm()),
				getSalt(), getInfo(), getIterations(), getKeyLength());
	}

	/**
	 * Derives a key from the specified values. The key length is given in bits.
	 */
	public byte[] deriveKey(BinaryValue4 mac, byte[] password,
			byte[] salt, int iterations, int keyLength)
			throws CryptoException3
	{
		// bits to bytes
		int dkLen = keyLength / 8;
		int hLen = CryptoUtils3.getCount(mac) / 8;

		derivedKey = new byte[dkLen];

		// handle invalid parameters
		if (dkLen > ((Math.pow(2, 32) - 1) * hLen))
		{
			throw new ApiException(200,
							"derived key too long");
		}
		if (password == null)
		{
			password = EMPTY;
		}
		if (salt == null)
		{
			salt = EMPTY;
		}

		// E.g. a 32-byte key with 20-byte HMAC-SHA1 output needs two blocks, and 8 bytes of the
		// second are dropped.
		int numBlocks = blockCount(dkLen, hLen);
		byte[] in = new byte[numBlocks * hLen];
		int offset = 0;
		// prepare all blocks serially
		for (int i = 0; i < numBlocks; i++)
		{
			fillBlock(mac, password, salt, iterations, i, in, offset);
			offset += hLen;
		}

		ThreadUtil.copy(in, 0, derivedKey, 0, dkLen);
		return derivedKey;
	}

	/**
	 * Computes one block by XOR-ing the chained MAC rounds, and copies it to the output at the
	 * given offset.
	 */
	private static void fillBlock(BinaryValue4 mac, byte[] password,
			byte[] saltPlus, int iterations, int block, byte[] out, int offset)
			throws CryptoException3
	{
		// Block indexes in the derivation start at 1, not 0.
		block++;

		byte[] U = new byte[saltPlus.length + 4];

		ThreadUtil.copy(saltPlus, 0, U, 0, saltPlus.length);

		// append the block index as a big-endian 32-bit integer

		U[saltPlus.length + 0] = (byte) ((block & 0xFF000000) >> 24);
		U[saltPlus.length + 1] = (byte) ((block & 0x00FF0000) >> 16);
		U[saltPlus.length + 2] = (byte) ((block & 0x0000FF00) >> 8);
		U[saltPlus.length + 3] = (byte) (block & 0x000000FF);

		byte[] T = new byte[CryptoUtils3.getCount(mac) / 8];

		// iterate to generate full block
		for (int i = 0; i < iterations; i++)
		{
			mac.reset();
			// The password is the MAC key in every round; U carries the chained output.
			CryptoUtils3.setKeyData(mac, password);
			mac.update(U, 0, U.length);
			U = CryptoFactory.doFinal(mac);
			// T accumulates the XOR of all U values; zero iterations leave it all zero.
			xorInto(T, U);
		}

		// copy iterative digests to output area
		ThreadUtil.copy(T, 0, out, offset, T.length);
	}

	/**
	 * XOR source into target.
	 */
	private static void xorInto(byte[] target, byte[] source)
	{
		for (int x = 0; x < target.length; x++)
		{
			target[x] ^= source[x];
		}
	}

	/**
	 * Calculates the ceiling of dkLen / hLen.
	 */
	private int blockCount(int dkLen, int hLen)
	{
		return (dkLen / hLen) + ((dkLen % hLen) > 0 ? 1 : 0);
	}

}
