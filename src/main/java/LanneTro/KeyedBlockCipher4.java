package LanneTro;

/**
 * <p>Class that represents a keyed object to facilitate a symmetric encryption/decryption pair.</p> 
 */
class KeyedBlockCipher4 extends BlockCipherMode3 {
	/**
	 * The 40 words and the 1024-entry table are filled once by expandKey from the key.
	 */
	private int[] keySchedule = new int[40]; // expanded key words
	private int[] buffer = new int[1024]; // key-dependent lookup table
	
	/**
	 * <p>Constructor that creates a new instance of the cipher in the specified mode.</p>
	 * @param keyed byte array containing the key to apply to the block cipher algorithm.
	 * @param iv byte array of the initial vector to keep the stream from repeating.
	 * @param mode Constant specifying the mode of operation.
	 * @param padding Constant specifying the padding method to apply to short blocks. 
	 * @category Constructor
	 */
	KeyedBlockCipher4(byte[] keyed, byte[] iv, int mode, int padding) {		
		// Block and key widths are both 16 bytes.
		super(iv, 16, 16, mode, padding); // block size of 16 bytes
		TwofishAlgorithm.expandKey(keyed, keySchedule, buffer);
		this.started = true;
		finished = true;
	}

	/**
	 * <p>Transforms the contents of the block. It assumes that the block has been loaded with the correct bytes.</p>
	 */
	@Override
	protected void processBlock() throws Exception {
		// Modes 3 and 4 decrypt; every other mode encrypts.
		if (mode == 4 || mode == 3) { // decrypting or unwrapping
			TwofishAlgorithm.decryptBlock(workingBlock, keySchedule, buffer); // general function for decrypting a workingBlock
		} else { // wrap, or encrypting
			TwofishAlgorithm.encryptBlock(workingBlock, keySchedule, buffer); // general function for encrypting a workingBlock
		}
	}
}
