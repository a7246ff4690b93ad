package GardeZa;

/// <summary>
///   Provides a password-based key derivation mechanism equivalent to OpenSSL's EVP_BytesToKey.
/// </summary>
public class EvpKeyDerivation
{
	private static byte[] EMPTY = new byte[0];

	private String algorithm = "MD5";
	private String password = "";
	private byte[] salt = new byte[0];


	public String getAlgorithm()
	{
		return this.algorithm;
	}


	/**
	* The hash algorithm name, or an HMAC algorithm name (any name containing "hmac").
	*/
	public void setAlgorithm(String value)
	{
		this.algorithm = value;
	}


	public String getPassword()
	{
		return this.password;
	}


	public void setPassword(String value)
	{
		this.password = value;
	}


	public byte[] getSalt()
	{
		return this.salt;
	}


	public void setSalt(byte[] value)
	{
		this.salt = value;
	}


	/// <summary>
	///   Fills the given arrays with derived bytes, using one iteration.
	/// </summary>
	public void generate(byte[] first, byte[] second) throws CryptoException6
	{
		this.generate(1, first, second, false);
	}


	/// <summary>
	///   Fills the given arrays with derived bytes.
	/// </summary>
	/// <param name="iterations">Iteration count.</param>
	public void generate(int iterations, byte[] first, byte[] second) throws CryptoException6
	{
		this.generate(iterations, first, second, false);
	}


	/// <summary>
	///   Fills the given arrays, in order, with derived bytes. Null arrays are skipped.
	/// </summary>
	/// <param name="iterations">Iteration count.</param>
	/// <param name="prefix">Whether the previous block is hashed after the salt instead of before it.</param>
	public void generate(
	    int iterations,
	    byte[] first,
	    byte[] second,
	    boolean prefix) throws CryptoException6
	{
		int totalLength = 0;

		if (first != null)
			totalLength += first.length;

		if (second != null)
			totalLength += second.length;

		byte[] derived = derive(iterations, this.algorithm, this.password, this.salt, totalLength, prefix);
		int offset = 0;

		if (first != null)
		{
			System.arraycopy(derived, offset, first, 0, first.length);
			offset += first.length;
		}

		if (second != null)
		{
			System.arraycopy(derived, offset, second, 0, second.length);
			offset += second.length;
		}
	}


	/// <summary>
	///   Other names of generate and setPassword that callers use.
	/// </summary>
	public void derive(int iterations, byte[] first, byte[] second, boolean prefix) throws CryptoException6 { generate(iterations, first, second, prefix); }
	public void deriveKey(int iterations, byte[] first, byte[] second, boolean prefix) throws CryptoException6 { generate(iterations, first, second, prefix); }
	public void derive(int iterations, byte[] first, byte[] second) throws CryptoException6 { generate(iterations, first, second); }
	public void setPassphrase(String value) { setPassword(value); }


	public static byte[] derive(
	    int iterations,
	    String algorithm,
	    String saltText,
	    byte[] password,
	    int keyLength) throws CryptoException6
	{
		return derive(iterations, algorithm, saltText, password, keyLength, false);
	}


	/// <summary>
	///   Derives key bytes with OpenSSL's EVP_BytesToKey algorithm, or through KeyStoreApi for HMAC algorithms.
	/// </summary>
	/// <param name="iterations">Iteration count. If it is one or less then a single hash is done.</param>
	/// <param name="algorithm">The name of the hash algorithm.</param>
	/// <param name="saltText">Salt text.</param>
	/// <param name="password">Password.</param>
	/// <param name="keyLength">Key length in bytes.</param>
	/// <param name="prefix">Whether the previous block is hashed after the salt instead of before it.</param>
	/// <returns>The derived bytes.</returns>
	public static byte[] derive(
	    int iterations,
	    String algorithm,
	    String saltText,
	    byte[] password,
	    int keyLength,
	    boolean prefix) throws CryptoException6
	{

		if (algorithm.toLowerCase().indexOf("hmac") >= 0)
		{
			Pbkdf2Generator k = new Pbkdf2Generator();
			k.setAlgorithm(algorithm);
			k.setKeyLength(keyLength * 8);
			k.setSalt(ByteUtils.toBytes(saltText));
			k.setIterationCount(iterations);
			k.setPassword(password);
			try {
				return k.derive();
			} catch (CryptoException3 e) {
				throw new CryptoException6(e.getMessage());
			}
		}

		try {
			HashAlgorithm md = CipherUtil.createKeyAlgorithm(algorithm);
			byte[] salt = EMPTY;

			if ((saltText != null) && (saltText.length() > 0))
				salt = ByteUtils.toBytes(saltText);

			if (password == null)
				password = EMPTY;

			byte[] key = new byte[keyLength];

			byte[] keySave = EMPTY;
			int count = 0;
			int position = 0;
			int offset = 0;

			while (offset < keyLength)
			{
				md.reset();

				if (!prefix)
					md.transformBlock(keySave, 0, keySave.length, keySave, 0);

				md.transformBlock(salt, 0, salt.length, salt, 0);

				if (prefix)
					md.transformBlock(keySave, 0, keySave.length, keySave, 0);

				md.processBytes(password, 0, password.length);
				keySave = CipherUtil.getKeyBytes(md);

				for (int i = 1; i < iterations; i++)
				{
					md.reset();
					keySave = md.digest(keySave);
				}

				while ((offset < keyLength) && (position < keySave.length))
					key[offset++] = keySave[position++];

				count++;
				position = 0;
			}

			return key;
		} catch (CryptoException3 e) {
			throw new CryptoException6(e.getMessage());
		}
	}
}
