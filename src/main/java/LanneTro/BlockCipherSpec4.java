package LanneTro;

/** 
 *  Cipher specification that creates the cipher transformers for a session.
 */
public class BlockCipherSpec4 extends AbstractStage
{
	/**
	 * Stays 0 in the code shown and is passed to every cipher that is created.
	 */
	private long counter = 0L; 

	/** Creates this handler. */

	public BlockCipherSpec4()
	{
		// Only one key size and one block size, both given in bits, are offered.
		this.legalKeySizes = new Entry[] {new Entry(256, 256, 0)};
		this.legalBlockSizes = new Entry[] {new Entry(512, 512, 0)};
		this.blockSize = 512;
		this.ivSize = 512;
		this.keySize = 256;
		this.cipherMode = 1;
		this.paddingMode = 1;
	}

	/** Sets the client random value.
	 * 
	 * @param value byte array containing the random value.
	 */

	@Override
	public void setIv(byte[] value)
	{
		// The array is cloned, so later changes by the caller do not affect the stored value; a
		// null value throws NullPointerException.
		this.iv = value.clone();
	}
    
	/** Generates a random key. */

	@Override
	public void initKey() throws CryptoException3
	{
		// Sizes are in bits, so 256 / 8 = 32 random key bytes.
		this.setKey(DigestFactory.randomBytes(this.keySize/8));
	}

	/** Generates a random client random value. */

	@Override
	public void initIv() throws CryptoException3
	{
		// 512 / 8 = 64 random bytes.
		this.setIv(DigestFactory.randomBytes(this.ivSize/8));
	}

	/** Factory method to generate a new Cipher.
	 * 
	 * @param key byte array with key bits.
	 * @param iv byte array with iv bits.
	 */

	@Override
	public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3 
	{
		return new Block64Cipher(key, iv, this.cipherMode, this.paddingMode, this.counter);
	}

	/** Factory method to generate a new Cipher.
	 * 
	 * @param key byte array with key bits.
	 * @param iv byte array with iv bits.
	 */

	@Override
	public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 
	{
		return new ChaChaStream(key, iv, this.cipherMode, this.paddingMode, this.counter);
	}
}
