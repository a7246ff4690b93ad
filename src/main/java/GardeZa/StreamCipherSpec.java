/*
 * Describes a cipher with one 64-bit block size and key sizes from 8 to 128 in steps of 8. It
 * generates random keys and IVs and builds IntKey ciphers with one key and one round.
 */
package GardeZa;

public class StreamCipherSpec extends AbstractFunction
{
	public StreamCipherSpec()
	{
		keySizes = new KeySizeRange[] { new KeySizeRange(8, 128, 8) };
		blockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
		blockSize = 64;
		ivLength = 64;
		keyLength = 64;
		keyCount = 1;
		roundCount = 1;
	}

	@Override
	public void generateKey()
		throws ConfigException
	{
		// keyLength and ivLength count bits, so 64 gives 8 random bytes here and in generateIv.
		byte[] key = CryptoUtils3.randomBytes(keyLength / 8);
		setKey(key);
	}

	@Override
	public void generateIv()
		throws ConfigException
	{
		byte[] iv = CryptoUtils3.randomBytes(ivLength / 8);
		setIv(iv);
	}

	@Override
	public CipherInstance createEncryptor(byte[] key, byte[] iv)
		throws ConfigException
	{
		// Every cipher gets the fixed keyCount and roundCount of 1, whatever key length is passed.
		return (new IntKeyBlockCipher(key, iv, keyCount, roundCount));
	}

	@Override
	public CipherInstance createDecryptor(byte[] key, byte[] iv)
		throws ConfigException
	{
		return (new IntKeyBlockDecipher(key, iv, keyCount, roundCount));
	}
}
