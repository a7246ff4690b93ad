/*
 * Describes a Blowfish-style block cipher with 64-bit blocks and IVs and a default 128-bit key. It
 * hands out encrypting and decrypting transforms built from the key, the IV and the current cipher
 * and padding modes.
 */
package LanneTro;

public class BlowfishCipher2 extends AbstractStage
{
	public BlowfishCipher2()
	{
		legalKeySizes = new Entry[]{new Entry(1, 448, 1)};
		legalBlockSizes = new Entry[]{new Entry(64, 64, 0)};
		blockSize = 64;
		ivSize = 64;
		keySize = 128;
		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public BlockTransform2 newEncryptor(byte [] key, byte [] update) throws CryptoException3 {return new BlowfishEngine(key, update, cipherMode, paddingMode);}
	@Override
	public BlockTransform2 newDecryptor(byte [] key, byte [] update) throws CryptoException3 {return new BlowfishCipher(key, update, cipherMode, paddingMode);}
	/**
	 * Key and IV sizes are kept in bits, so a 128-bit key takes 128 / 8 = 16 random bytes.
	 */
	@Override
	public void initKey() throws CryptoException3 { setKey(CryptoUtils3.randomBytes(keySize / 8)); }
	@Override
	public void initIv() throws CryptoException3 { setIv(CryptoUtils3.randomBytes(ivSize / 8)); }
	@Override
	public void setKey(byte [] keyBytes) throws CryptoException3 { super.setKey(keyBytes); }
}
