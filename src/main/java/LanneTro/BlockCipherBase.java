package LanneTro;

/**
 * Base class for block ciphers, implementing the chaining modes on top of
 * the single block transform done by processBlock().
 */
abstract class BlockCipherBase extends CipherEngine
	{
	
			
	/**
     *  Constructs an instance of this class.
     *  
     *  @param feedback An array of bytes, the same size as inputBlockSize.
     *  	Used only in certain cipher modes.
     *  @param inputBlockSize The size of the input block.
     *  @param outputBlockSize The size of the output block.
     *  @param mode The cipher mode.
     *  @param padding The padding method.
     */
	protected BlockCipherBase(byte[] feedback,
			int inputBlockSize, int outputBlockSize,
			int mode, int padding)
		{
		super(feedback, inputBlockSize, outputBlockSize,
					mode, padding);
		}


	@Override
	protected void processEcb(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		// Assumes length is a whole number of blocks; a partial last block would read past the
		// input.
		for( ; length > 0; length -= blockSize )
			{
			System.arraycopy(inBuff, offset, block, 0, blockSize);
			offset += blockSize;
			processBlock();
			System.arraycopy(block, 0, outBuff, outOffset, blockSize);
			outOffset += blockSize;
			}
		}


	@Override
	protected void encryptCbc(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		// The previous ciphertext block, or the IV, is taken from feedback so chaining carries
		// across calls.
		System.arraycopy(feedback, 0, block, 0, blockSize);
		for( ; length > 0; length -= blockSize )
			{
			for(int n = 0; n < blockSize; n++)
				block[n] ^= inBuff[offset++];
			processBlock();
			System.arraycopy(block, 0, outBuff, outOffset, blockSize);
			outOffset += blockSize;
			}
		// The last ciphertext block is saved as the feedback for the next call.
		System.arraycopy(block, 0, feedback, 0, blockSize);
		}


	@Override
	protected void processOfb(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		System.arraycopy(feedback, 0, block, 0, blockSize);
		while( length > 0 )
			{
			processBlock();
			// A short last piece uses only part of the keystream block; the whole block is still
			// saved as feedback.
			int count = Math.min(length, blockSize);
			for(int n = 0; n < count; n++, length--)
				outBuff[outOffset++] = (byte)(block[n] ^ inBuff[offset++]);
			}
		System.arraycopy(block, 0, feedback, 0, blockSize);
		}


	@Override
	protected void processOfb8(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		System.arraycopy(feedback, 0, block, 0, blockSize);
		byte[] previous = new byte[blockSize];
		while( length > 0 )
			{
			System.arraycopy(block, 0, previous, 0, blockSize);
			processBlock();
			outBuff[outOffset++] = (byte)(block[0] ^ inBuff[offset++]);
			length--;
			// Shift the register one byte left and append the keystream byte.
			block[blockSize - 1] = block[0];
			System.arraycopy(previous, 1, block, 0, blockSize - 1);
			}
		System.arraycopy(block, 0, feedback, 0, blockSize);
		}


	@Override
	protected void encryptCfb8(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		System.arraycopy(feedback, 0, block, 0, blockSize);
		byte[] previous = new byte[blockSize];
		while( length > 0 )
			{
			System.arraycopy(block, 0, previous, 0, blockSize);
			processBlock();
			byte cipherByte = (byte)(block[0] ^ inBuff[offset++]);
			// Shift the register one byte left and append the cipher byte.
			block[blockSize - 1] = cipherByte;
			outBuff[outOffset++] = cipherByte;
			length--;
			System.arraycopy(previous, 1, block, 0, blockSize - 1);
			}
		System.arraycopy(block, 0, feedback, 0, blockSize);
		}


	@Override
	protected void encryptCfb(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		System.arraycopy(feedback, 0, block, 0, blockSize);
		while( length > 0 )
			{
			processBlock();
			int count = Math.min(length, blockSize);
			for(int n = 0; n < count; n++, length--)
				{
				byte cipherByte = (byte)(block[n] ^ inBuff[offset++]);
				// The ciphertext replaces the keystream in place and becomes the next register
				// value.
				block[n] = cipherByte;
				outBuff[outOffset++] = cipherByte;
				}
			}
		System.arraycopy(block, 0, feedback, 0, blockSize);
		}


	@Override
	protected void processStream(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		// The working block is resized to the whole input, so one call transforms it all at once.
		if( block == null || block.length != length )
			block = new byte[length];
		System.arraycopy(inBuff, offset, block, 0, length);
		processBlock();
		System.arraycopy(block, 0, outBuff, outOffset, length);
		}
	
	

	/**
	 * Encrypts the data using ciphertext stealing.
	 * 
	 * @return The encrypted data.
	 * 
	 * @throws Exception Some error occurred.
	 */
	protected byte[] processCts(byte[] inBuff, int offset, int length)
			throws Exception
		{
		byte[] out = new byte[length+ctsLength];

		int bytesWritten = processCtsBody(inBuff, offset, length,
							out, 0);
			
		// The tail must be longer than one block.
		if( ctsLength <= blockSize )
			throw new Exception("CTS require the plaintext to be longer "
							+ "than one block.");

		// Encrypt the first block of the tail.
		byte[] last1 = new byte[blockSize];
		// Continues the chain from the body, so the feedback must already hold the last body
		// block.
		encryptCbc(ctsTail, 0, blockSize, last1, 0); 
		
		// Zero pad the partial last block, then encrypt it.
		for(int n = ctsLength; n < ctsTail.length; n++)
			ctsTail[n] = 0x00;
			
		byte[] last2 = new byte[blockSize];
		// The zero-padded partial block is chained on from the block just encrypted.
		encryptCbc(ctsTail, blockSize, blockSize, last2, 0);
			
		// The two final blocks are swapped and the last one truncated.
		byte[] ret = new byte[bytesWritten+ctsLength];
		System.arraycopy(out, 0, ret, 0, bytesWritten);
		System.arraycopy(last2, 0, ret, bytesWritten, last2.length);
		// Only ctsLength - blockSize bytes are kept, so the output is as long as the input.
		System.arraycopy(last1, 0, ret, bytesWritten+last2.length,
							ctsLength-blockSize);

		return ret;
		}
		
	protected abstract void processBlock() throws Exception;
		
	/**
	  *  Does nothing in this class.
	  *  
	  *  @param key The key to use.
	  *  @param feedback An array of bytes, the same size as inputBlockSize.
	  *  @param paddingPattern The padding pattern.
	  */
	public void initialize(byte[] key, byte[] feedback, int paddingPattern) { }
			
		
	/**
	  *  Performs the final cipher processing of the passed data, padding it
	  *  first where the mode and padding method require.
	  *  
	  *  @param inBuff The data to process.
	  *  @param offset The offset of the data.
	  *  @param length The length of the data.
	  *  
	  *  @return The processed data.
	  */
	public byte[] doFinal(byte[] inBuff, int offset, int length)
			throws Exception
		{			
		// The sum can overflow for very large values; negative offsets are not checked here.
		if( offset + length > inBuff.length )
			throw new Exception("Offset and length combination goes beyond "
									+ "bounds of array.");
		
		// handle special case of stream cipiher
		if( this.streamMode )
			{
			byte[] out = new byte[length];
			processStream(inBuff, offset, length, out, 0);
			return out;
			}
			
		// Ciphertext stealing mode.
		if( mode == 5 )
			return processCts(inBuff, offset, length);
		
		// For example, length 20 with 8-byte blocks gives a surplus of 4 and 4 pad bytes.
		int surplus = length % blockSize;
		
		// Modes 3 and 4 need no padding.
		if( mode != 4
				&& mode != 3 )
			{
			if( surplus > 0 && this.padding == 1 )
				throw new Exception("Length is not a multiple "
						+ "of InputBlockSize and Padding is set to "
						+ "None.");
							
			if( this.padding != 1 )
				{					
				// A whole block is added when the input is already aligned, since surplus 0 gives
				// extra equal to blockSize.
				int extra = blockSize - surplus;
					
				if( extra > 0 )
					{
					byte[] temp = new byte[length + extra];
					System.arraycopy(inBuff, offset, temp, 0, length);
					length = length + extra;
					
					byte extraData = 0;
		
					switch( this.padding )
						{
						// Methods 2, 4 and 5 carry the pad count; 4 and 5 keep it only in the last
						// byte.
						case 2:
						case 4:
						case 5:
							extraData = (byte)extra; break;
						case 3: extraData = 0; break;
						}
							
					// Random filler is used only for method 5, but it is drawn for every padded
					// call.
					byte[] fillBytes = RandomBytes.generate(blockSize);

					for(int n = length - extra; n < length; n++)
						{
						byte padByte = extraData;

						// Padding methods 4 and 5 put the count in the last byte only.
						if( n < length - 1 )
							{
							if( this.padding == 4 )
								padByte = 0;
					
							if( this.padding == 5 )
								padByte = fillBytes[n%blockSize];
							}
						
						temp[n] = padByte;
						}
					
					inBuff = temp; 
					offset = 0;
					}
				}
			}
		
		byte[] ret = new byte[length];
		// The output is the padded length, so it can be one block longer than the input.
		update(inBuff, offset, length, ret, 0);	
		return ret;
		}
	}
