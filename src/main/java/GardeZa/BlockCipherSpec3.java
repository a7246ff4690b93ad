/*
 * Sets up a block cipher with a fixed 128-bit key, a 64-bit block and a 64-bit IV. Encryption runs
 * through BlockCipherStream and decryption through KeyedCipherStream4, and both get the same key,
 * IV, mode, padding and MAC length. Random keys and IVs are sized by bits divided by eight, so a
 * 128-bit key gives 16 bytes.
 */
package GardeZa;

public class BlockCipherSpec3 extends BlockCipher2 
{
    private int macLength = 0;
    
    public BlockCipherSpec3() {
    	this.keySizeRanges = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    	this.ivSizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    	this.macLength = 64;
    	this.blockSize = 64;
    	this.ivLength = 64;
    	this.keySize = 128;
    	this.mode = 1;
    	this.padding = 1;
    }
    
    @Override
    public void generateKey() throws CryptoException3 
    {
    	setKey(CryptoUtils3.randomBytes(keySize / 8));
    }
    
	@Override
	public void generateIv() throws CryptoException3 
	{
	    setIv(CryptoUtils3.randomBytes(ivLength / 8));
	}
	
	public void setMacLength(int l) 
	{
		macLength = l;
	}

	/**
	 * A round count is stored as the MAC length, which both streams then receive.
	 */
	public void setRounds(int r) { setMacLength(r); }
	
	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3 
	{
		return new BlockCipherStream(key, iv, mode, padding, macLength);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3 
	{
		return new KeyedCipherStream4(key, iv, mode, padding, macLength);
	}
}
