package GardeZa;

/**
 * A 128-bit key with 64-bit blocks and IV. The MAC length is also 64 unless it is changed.
 */
public class BlockCipherSpec3 extends AbstractFunction 
{
    private int macLength = 0;
    
    public BlockCipherSpec3() {
    	this.legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    	this.legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    	this.macLength = 64;
    	this.blockSize = 64;
    	this.ivSize = 64;
    	this.keySize = 128;
    	this.mode = 1;
    	this.padding = 1;
    }
    
    @Override
    public void generateKey() throws CertificateParseException 
    {
    	// Sizes are in bits, so 128 gives 16 random bytes.
    	setKey(CryptoUtils3.randomBytes(keySize / 8));
    }
    
	@Override
	public void generateIV() throws CertificateParseException 
	{
	    setIV(CryptoUtils3.randomBytes(ivSize / 8));
	}
	
	public void setMacLength(int l) 
	{
		macLength = l;
	}
	
	@Override
	public CipherInstance createEncryptor(byte[] key, byte[] iv) throws CertificateParseException 
	{
		// Encryption and decryption use different engine classes, and both share the mode, padding
		// and MAC length.
		return new AesCfbEngine(key, iv, mode, padding, macLength);
	}

	@Override
	public CipherInstance createDecryptor(byte[] key, byte[] iv) throws CertificateParseException 
	{
		return new KeyedCipherStream4(key, iv, mode, padding, macLength);
	}
}
