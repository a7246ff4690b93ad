package GardeZa;

/**
 * Abstract class for block cipher modes (ECB, CBC, CFB, OFB).<BR>
 * 
 */
abstract class BlockCipherMode3 implements BlockTransform2
{
	protected boolean finalized;
	protected boolean padded;
	protected int blockSize; // Size in bytes of a data block
	protected int bufferSize;
	protected byte[] workBlock;
	protected byte[] iv;
	protected int mode;
	protected int padding;
	protected boolean streaming;
	protected byte[] pending;
	protected int pendingLength;
	protected boolean encrypting; // true=encrypting, false=decrypting.

	// Initialize defaults.
	protected BlockCipherMode3(byte[] p_Iv, int p_BlockSize, int bufferSize0, int p_CryptoMode, int p_CfbFeedback)
	{
		finalized = false;
		padded = false;
		blockSize = 0;
		this.bufferSize = 0;
		workBlock = null;
		iv = null;
		mode = 2;
		padding = 1;
		streaming = false;
		pending = null;
		pendingLength = 0;
		encrypting = true;

		blockSize = p_BlockSize;
		this.bufferSize = bufferSize0;
		mode = p_CryptoMode;
		padding = p_CfbFeedback;
		// The IV is cloned so later changes to the caller's array do not affect chaining.
		iv = p_Iv != null ? p_Iv.clone() : null;

		workBlock = new byte[blockSize];
		// Holds up to two blocks of input not yet passed to buffered mode.
		pending = new byte[blockSize * 2];
		pendingLength = 0;

		encrypting = true;
	}

	public boolean isOpen()
	{
		return finalized;
	}

	public boolean isFinished()
	{
		return padded;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public int getOutputSize()
	{
		return bufferSize;
	}

	public int transformBlock(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception { return process(in, inOff, inLen, out, outOff); }

	public byte[] processBytes(byte[] in, int inOff, int inLen) throws Exception { return doFinal(in, inOff, inLen); }

	public abstract byte[] doFinal(byte[] in, int inOff, int inLen) throws Exception;

	/**
	 * Processes (encrypt/decrypt) input from input buffer and puts the result into given output array.
	 * 
	 * @param in
	 *            byte[] containing clear or cipher text.
	 * @param inOff
	 *            in array offset to indicate where processing should begin.
	 * @param inLen
	 *            number of bytes to process.
	 * @param out
	 *            byte[] in which the result will be put.
	 * @param outOff
	 *            offset in out buffer to indicate where writing shall start.
	 * @return number of bytes that were processed and put into output array.
	 * @throws Exception
	 */
	public int process(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception
	{

		// Check if input buffer can provide inLen number of bytes from offset.
		if (inOff + inLen > in.length)
		{
			throw new Exception("Input offset and length combination "
					+ "goes beyond bounds of array.");
		}
		if (outOff + inLen > out.length)
		{
			throw new Exception("Output offset and length combination "
					+ "goes beyond bounds of array.");
		}
		int iProcessed = 0; // How much data was processed in the method.

		// Streaming passes all bytes straight through and reports inLen as processed.
		if (streaming)
		{ // Do not go through buffering.
			processStream(in, inOff, inLen, out, outOff);
			return inLen;
		}
		else
		{
			// Get the whole block amount - if needed for exact
			// block only use and input that is divisible
			// with exact block.
			if ((mode == 3) || (mode == 4) || (mode == 5))
			{
				iProcessed = inLen; // The whole buffer was accepted.
			}
			else
			{ // If (mode==MODE_ECB || mode==MODE_CBC
				// AND (inLen % bsize) != 0)
				// THEN Out[] array will be getting outLen bytes of processed
				// cipher.
				iProcessed = (inLen / blockSize) * blockSize;
			}
		}
		return dispatch(in, inOff, iProcessed, out, outOff);
	}

	/**
	 * Move to processing the data with correct mode. Called if input is either divisible by block size or user has set
	 * mode to CIPHER_MODE_BUFFER.
	 * 
	 * @param in
	 * @param inOff
	 * @param iProcessed
	 * @param out
	 * @param outOff
	 * @return
	 * @throws Exception
	 */
	public int dispatch(byte[] in, int inOff, int iProcessed, byte[] out, int outOff) throws Exception
	{
		// Feed data to correct handlers.
		if (mode == 2)
		{
			processCbc(in, inOff, iProcessed, out, outOff);
		}
		else if (mode == 1)
		{
			processEcb(in, inOff, iProcessed, out, outOff);
		}
		else if (mode == 3)
		{ // true=encrypting, false=decrypting

			if (encrypting)
			{
				processCfbEncrypt(in, inOff, iProcessed, out, outOff);
			}
			else
			{
				processCfbDecrypt(in, inOff, iProcessed, out, outOff);
			}
		}
		else if (mode == 4)
		{ // true=encrypting, false=decrypting

			if (encrypting)
			{
				processOfbEncrypt(in, inOff, iProcessed, out, outOff);
			}
			else
			{
				processOfbDecrypt(in, inOff, iProcessed, out, outOff);
			}
		}
		else if (mode == 5)
		{
			return bufferBlocks(in, inOff, iProcessed, out, outOff);
		}
		return iProcessed;
	}

	protected int bufferBlocks(byte[] in, int inOff, int iProcessed, byte[] out, int outOff) throws Exception
	{
		int buffered = 0;
		// Always keeps between one and two blocks pending and encrypts the rest as ECB, so the
		// final blocks remain for padding at the end. Example: 16-byte blocks, 10 pending plus 40
		// new leaves 18 pending and processes 32.
		while (pendingLength + iProcessed - buffered > 2 * blockSize)
		{
			buffered += blockSize;
		}

		if (buffered > 0)
		{ // Copy pending data and new input in byte array.
			byte[] inputWithPending = new byte[pendingLength + iProcessed];
			System.arraycopy(pending, 0, inputWithPending, 0, pendingLength);
			System.arraycopy(in, inOff, inputWithPending, pendingLength, iProcessed);
			processEcb(inputWithPending, 0, buffered, out, outOff);
			pendingLength = inputWithPending.length - buffered;
			System.arraycopy(inputWithPending, buffered, pending, 0, pendingLength);
		}
		else
		{ // Copy new input to pending area.
			// Only valid when pending plus new input fits the 2-block area, which the loop above
			// guarantees when nothing is flushed.
			System.arraycopy(in, inOff, pending, pendingLength, iProcessed);
			pendingLength += iProcessed;
		}
		return buffered;
	}

	/**
	 * Cipher-Block Chaining (CBC) mode encryption.<BR>
	 */
	protected abstract void processCbc(byte[] p_Input, int inOff, int iProcessed, byte[] out, int outOff) throws Exception;

	/**
	 * Electronic-Code Book (ECB) mode encryption.
	 */
	protected abstract void processEcb(byte[] p_Input, int inOff, int iProcessed, byte[] out, int outOff) throws Exception;

	/**
	 * Cipher-Feedback (CFB) mode encryption.
	 */
	protected abstract void processCfbEncrypt(byte[] p_Input, int inOff, int iProcessed, byte[] out, int outOff) throws Exception;

	/**
	 * Cipher-Feedback (CFB) mode decryption.
	 */
	protected abstract void processCfbDecrypt(byte[] p_Input, int inOff, int iProcessed, byte[] out, int outOff) throws Exception;

	/**
	 * Output-Feedback (OFB) mode encryption.
	 */
	protected abstract void processOfbEncrypt(byte[] p_Input, int inOff, int iProcessed, byte[] out, int outOff) throws Exception;

	/**
	 * Output-Feedback (OFB) mode decryption.
	 */
	protected abstract void processOfbDecrypt(byte[] p_Input, int inOff, int iProcessed, byte[] out, int outOff) throws Exception;

	/**
	 * Stream mode encryption/decryption.
	 * 
	 * @param p_Input
	 *            - byte[] containing clear or cipher text.
	 * @param inOff
	 *            in array offset to indicate where processing should begin.
	 * @param inLen
	 *            number of bytes to process.
	 * @param out
	 *            byte[] in which the result will be put.
	 * @param outOff
	 *            offset in out buffer to indicate where writing shall start.
	 * @throws Exception
	 */
	protected abstract void processStream(byte[] p_Input, int inOff, int inLen, byte[] out, int outOff) throws Exception;

	/**
	 * Chooses the full-block feedback (true) or the 8-bit feedback (false) of modes 3 and 4.
	 */
	public void setEncrypting(boolean encrypting)
	{
		this.encrypting = encrypting;
	}
}
