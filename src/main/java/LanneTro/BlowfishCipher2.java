package LanneTro;

public class BlowfishCipher2 extends KeyParamsBase
{
	public BlowfishCipher2()
	{
		// Keys may be 1 to 448 bits in steps of 1; blocks are fixed at 64 bits.
		keySizeRanges = new KeySizeRange2[]{new KeySizeRange2(1, 448, 1)};
		blockSizeRanges = new KeySizeRange2[]{new KeySizeRange2(64, 64, 0)};
		blockSize = 64;
		ivSize = 64;
		keySize = 128;
		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public BlockTransform4 createEncryptor(byte [] key, byte [] update) throws CryptoException2 {return new BlockCipherMode2(key, update, cipherMode, paddingMode);}
	@Override
	public BlockTransform4 createDecryptor(byte [] key, byte [] update) throws CryptoException2 {return new BlockCipherDecryptor(key, update, cipherMode, paddingMode);}
	@Override
	public void initEncryptionKey() throws CryptoException2 { setKey(CryptoUtils3.randomBytes(keySize / 8)); }
	@Override
	public void initDecryptionKey() throws CryptoException2 { setIv(CryptoUtils3.randomBytes(ivSize / 8)); }
	@Override
	public void setKey(byte [] keyBytes) throws CryptoException2 { super.setKey(keyBytes); }
}
