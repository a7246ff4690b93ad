/*
 * Configures a cipher with 64-bit blocks. The constructor sets the key and IV size ranges, the
 * block and IV lengths, a 128-bit default key and the mode and padding codes, and the factory
 * methods pass these to the encrypting and decrypting transforms.
 */
package GardeZa;

public class BlockCipherConfig64 extends BlockCipher2
{
	public BlockCipherConfig64()
	{
		keySizeRanges = new CipherKeySpec[] { new CipherKeySpec(1, 448, 1) };
		ivSizeRanges = new CipherKeySpec[] { new CipherKeySpec(64, 64, 0) };

		blockSize = 64;
		ivLength = 64;

		keyBits = 128;// default key length

		mode = 1;
		padding = 1;
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] salt)
	throws CryptoException3
	{
		return new TableBlockCipher(key, salt, mode, padding);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] salt)
	throws CryptoException3
	{
		return new TableCipherStream(key, salt, mode, padding);
	}

	@Override
	public void generateKey()
	throws CryptoException3
	{
		// keyBits / 8 turns bits into bytes, so the default makes a 16-byte key.
		setKey(CryptoFactory.randomBytes(keyBits / 8));
	}

	@Override
	public void generateIv()
	throws CryptoException3
	{
		// The decryption setup creates a random IV of ivLength / 8 = 8 bytes.
		setIv(CryptoFactory.randomBytes(ivLength / 8));
	}
	
	@Override
	public void setKey(byte[] key)
	{
		super.setKey(key);
	}
}
