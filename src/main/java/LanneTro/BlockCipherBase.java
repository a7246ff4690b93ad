package LanneTro;

/**
 * Base class for block ciphers, implementing the chaining modes on top of
 * the single block transform done by processBlock().
 */
abstract class BlockCipherBase extends BufferedBlockCipher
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
	protected void processModeTwo(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		// Assumes length is a whole number of blocks; a partial last block would read past the
		// input.
		for( ; length > 0; length -= blockSize )
			{
			System.arraycopy(inBuff, offset, workingBlock, 0, blockSize);
			offset += blockSize;
			processBlock();
			System.arraycopy(workingBlock, 0, outBuff, outOffset, blockSize);
			outOffset += blockSize;
			}
		}


	@Override
	protected void processModeOne(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		// The previous ciphertext block, or the IV, is taken from feedback so chaining carries
		// across calls.
		System.arraycopy(key, 0, workingBlock, 0, blockSize);
		for( ; length > 0; length -= blockSize )
			{
			for(int n = 0; n < blockSize; n++)
				workingBlock[n] ^= inBuff[offset++];
			processBlock();
			System.arraycopy(workingBlock, 0, outBuff, outOffset, blockSize);
			outOffset += blockSize;
			}
		// The last ciphertext block is saved as the feedback for the next call.
		System.arraycopy(workingBlock, 0, key, 0, blockSize);
		}


	@Override
	protected void encryptModeThree(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		System.arraycopy(key, 0, workingBlock, 0, blockSize);
		while( length > 0 )
			{
			processBlock();
			// A short last piece uses only part of the keystream block; the whole block is still
			// saved as feedback.
			int count = Math.min(length, blockSize);
			for(int n = 0; n < count; n++, length--)
				outBuff[outOffset++] = (byte)(workingBlock[n] ^ inBuff[offset++]);
			}
		System.arraycopy(workingBlock, 0, key, 0, blockSize);
		}


	@Override
	protected void decryptModeThree(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		System.arraycopy(key, 0, workingBlock, 0, blockSize);
		byte[] previous = new byte[blockSize];
		while( length > 0 )
			{
			System.arraycopy(workingBlock, 0, previous, 0, blockSize);
			processBlock();
			outBuff[outOffset++] = (byte)(workingBlock[0] ^ inBuff[offset++]);
			length--;
			// Shift the register one byte left and append the keystream byte.
			workingBlock[blockSize - 1] = workingBlock[0];
			System.arraycopy(previous, 1, workingBlock, 0, blockSize - 1);
			}
		System.arraycopy(workingBlock, 0, key, 0, blockSize);
		}


	@Override
	protected void decryptModeFour(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		System.arraycopy(key, 0, workingBlock, 0, blockSize);
		byte[] previous = new byte[blockSize];
		while( length > 0 )
			{
			System.arraycopy(workingBlock, 0, previous, 0, blockSize);
			processBlock();
			byte cipherByte = (byte)(workingBlock[0] ^ inBuff[offset++]);
			// Shift the register one byte left and append the cipher byte.
			workingBlock[blockSize - 1] = cipherByte;
			outBuff[outOffset++] = cipherByte;
			length--;
			System.arraycopy(previous, 1, workingBlock, 0, blockSize - 1);
			}
		System.arraycopy(workingBlock, 0, key, 0, blockSize);
		}


	@Override
	protected void encryptModeFour(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		System.arraycopy(key, 0, workingBlock, 0, blockSize);
		while( length > 0 )
			{
			processBlock();
			int count = Math.min(length, blockSize);
			for(int n = 0; n < count; n++, length--)
				{
				byte cipherByte = (byte)(workingBlock[n] ^ inBuff[offset++]);
				// The ciphertext replaces the keystream in place and becomes the next register
				// value.
				workingBlock[n] = cipherByte;
				outBuff[outOffset++] = cipherByte;
				}
			}
		System.arraycopy(workingBlock, 0, key, 0, blockSize);
		}


	@Override
	protected void processDirect(byte[] inBuff, int offset, int length,
			byte[] outBuff, int outOffset) throws Exception
		{
		// The working block is resized to the whole input, so one call transforms it all at once.
		if( workingBlock == null || workingBlock.length != length )
			workingBlock = new byte[length];
		System.arraycopy(inBuff, offset, workingBlock, 0, length);
		processBlock();
		System.arraycopy(workingBlock, 0, outBuff, outOffset, length);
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
		byte[] out = new byte[length+pendingLength];

		int bytesWritten = processBlocks(inBuff, offset, length,
							out, 0);
			
		// The tail must be longer than one block.
		if( pendingLength <= blockSize )
			throw new Exception("CTS require the plaintext to be longer "
							+ "than one block.");

		// Encrypt the first block of the tail.
		byte[] last1 = new byte[blockSize];
		// Continues the chain from the body, so the feedback must already hold the last body
		// block.
		processModeOne(pending, 0, blockSize, last1, 0); 
		
		// Zero pad the partial last block, then encrypt it.
		for(int n = pendingLength; n < pending.length; n++)
			pending[n] = 0x00;
			
		byte[] last2 = new byte[blockSize];
		// The zero-padded partial block is chained on from the block just encrypted.
		processModeOne(pending, blockSize, blockSize, last2, 0);
			
		// The two final blocks are swapped and the last one truncated.
		byte[] ret = new byte[bytesWritten+pendingLength];
		System.arraycopy(out, 0, ret, 0, bytesWritten);
		System.arraycopy(last2, 0, ret, bytesWritten, last2.length);
		// Only ctsLength - blockSize bytes are kept, so the output is as long as the input.
		System.arraycopy(last1, 0, ret, bytesWritten+last2.length,
							pendingLength-blockSize);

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

	public void init(byte[] key, byte[] feedback, int paddingPattern) { initialize(key, feedback, paddingPattern); }
			
		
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
		if( this.direct )
			{
			byte[] out = new byte[length];
			processDirect(inBuff, offset, length, out, 0);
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
					byte[] fillBytes = CryptoHelper.randomBytes(blockSize);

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
		processInto(inBuff, offset, length, ret, 0);	
		return ret;
		}

	public byte[] process(byte[] inBuff, int offset, int length) throws Exception { return doFinal(inBuff, offset, length); }
	}
