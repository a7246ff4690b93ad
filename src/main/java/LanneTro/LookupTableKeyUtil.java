package LanneTro;

public class LookupTableKeyUtil extends AbstractSshHandler
{	    
	public LookupTableKeyUtil()
		{			
		// Keys may be 1 to 448 bits in steps of 1; the block is fixed at 64 bits.
		keySizes = new KeySizeRange[] { new KeySizeRange(1,448,1) };
		blockSizes = new KeySizeRange[] { new KeySizeRange(64,64,0) };
		
		blockSize = ivSize = 64;
		keySize = 128;
		
		mode = 1;
		padding = 1;
		}
		
	@Override
	public Transformer createDecryptor(byte[] key, byte[] iv) throws CryptoException3
		{
		// Decryption and encryption use different transformer classes with the same key, IV, mode
		// and padding.
		return new LookupTableCipher(key, iv, mode, padding);
		}
		
	@Override
	public Transformer createEncryptor(byte[] key, byte[] iv) throws CryptoException3
		{
		return new LookupTableEncryptor(key, iv, mode, padding);
		}
		
	@Override
	public void generateKey() throws CryptoException3
		{
		// keySize is in bits.
		setKey(DigestFactory.create(keySize/8));
		}
			
	@Override
	public void generateIv() throws CryptoException3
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
