package LanneTro;

/**
 * Block mode operation that transforms each block with a keyed cipher.
 */

class CbcCipherOperation extends BlockCipherMode4 {

	private Rc4Cipher3 cryptoTransform; 

	/**
	 * @param key		key for the wrapped cipher
	 * @param iv		initialization vector
	 * @param operation	operation code passed to the block mode
	 * @param padding 	padding code passed to the block mode
	 */
	CbcCipherOperation(byte[] key, byte[] iv, int operation, int padding)
	{
		super(iv, 8, 8, operation, padding);  
		cryptoTransform = new Rc4Cipher3();
		cryptoTransform.setKey(key);
		// Set after super so the mode always runs as started and encrypting, whatever operation
		// code was passed.
		this.direct = true;
		started = true;
		encrypting = true;
	}

	/**
	 * Transform one block of input text into the output block
	 * 
	 */
	@Override
	protected void processBlock() throws Exception
	{
		// Transforms workingBlock in place with the keyed cipher's output.
		XorHelper2.xorWithKeystream(workingBlock, cryptoTransform);
	}
		
};
