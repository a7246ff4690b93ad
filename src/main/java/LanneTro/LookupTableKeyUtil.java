package LanneTro;

public class LookupTableKeyUtil extends AbstractStage
{	    
	public LookupTableKeyUtil()
		{			
		// Keys may be 1 to 448 bits in steps of 1; the block is fixed at 64 bits.
		legalKeySizes = new Entry[] { new Entry(1,448,1) };
		legalBlockSizes = new Entry[] { new Entry(64,64,0) };
		
		blockSize = ivSize = 64;
		keySize = 128;
		
		cipherMode = 1;
		paddingMode = 1;
		}
		
	@Override
	public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3
		{
		// Decryption and encryption use different transformer classes with the same key, IV, mode
		// and padding.
		return new LookupTableCipher(key, iv, cipherMode, paddingMode);
		}
		
	@Override
	public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3
		{
		return new LookupTableEncryptor(key, iv, cipherMode, paddingMode);
		}
		
	@Override
	public void initKey() throws CryptoException3
		{
		// keySize is in bits.
		setKey(DigestFactory.create(keySize/8));
		}
			
	@Override
	public void initIv() throws CryptoException3
		{
		// ivSize is in bits, so 64 gives an 8-byte IV.
		setIv(DigestFactory.create(ivSize/8));
		}
			
	
	
	@Override
	public void setKey(byte[] key) throws CryptoException3
		{
		super.setKey(key);
		}		
	
}
