/*
 * Supplies the block-chaining loops for a cipher whose subclasses implement only processBlock,
 * which transforms inputBuffer in place. The loops share state inherited from CipherMode:
 * blockSize, inputBuffer, iv, the carry buffer and the mode, padding and passThrough settings. The
 * chaining routines leave their last register or input block in iv, so consecutive calls continue
 * one stream. processBytes is the entry point: it checks bounds, then takes the pass-through path,
 * the carried-tail path for mode 5 or processBlocks, and finally strips padding for the modes that
 * keep it.
 */
package GardeZa;

abstract class ModeEngine extends CipherMode
{
	protected ModeEngine(byte[] arg_iv, int arg_inputSize, int arg_carrySize, int arg_mode, int arg_padding)
	{
		super(arg_iv, arg_inputSize, arg_carrySize, arg_mode, arg_padding);
	}

	abstract protected void processBlock() throws Exception;

	/**
	 * Does nothing in this class; the AEAD engines override it to take the key, IV and tag size.
	 */
	public void init(byte[] key, byte[] iv, int tagBits)
	{
	}

	/**
	 * Does nothing in this class; the AEAD engines override it to take the key, IV, additional
	 * data and tag size for another message.
	 */
	public void initialize(byte[] key, byte[] iv, byte[] aad, int tagBits)
	{
	}

	/**
	 * Transforms each block on its own through processBlock without touching iv, consuming
	 * arg_length in steps of blockSize.
	 */
	@Override
	protected void processCbc(byte[] arg_input, int arg_inputOffset, int arg_length, byte[] arg_output, int arg_outputOffset) throws Exception
	{
		while(arg_length > 0)
		{
			System.arraycopy(arg_input, arg_inputOffset, inputBuffer, 0, blockSize);
			arg_inputOffset += blockSize;
			processBlock();
			System.arraycopy(inputBuffer, 0, arg_output, arg_outputOffset, blockSize);
			arg_outputOffset += blockSize;
			arg_length -= blockSize;
		}
	}

	/**
	 * Each output block is processBlock of the input block XOR the previous input block, starting
	 * from iv; iv then holds the last input block, so the next call continues the chain.
	 */
	@Override
	protected void processCfb(byte[] arg_input, int arg_inputOffset, int arg_length, byte[] arg_output, int arg_outputOffset) throws Exception
	{
		while(arg_length > 0)
		{
			System.arraycopy(arg_input, arg_inputOffset, inputBuffer, 0, blockSize);
			processBlock();
			for(int index = 0; index < blockSize; ++index)
			{
				inputBuffer[index] ^= iv[index];
				iv[index] = arg_input[arg_inputOffset++];
			}
			System.arraycopy(inputBuffer, 0, arg_output, arg_outputOffset, blockSize);
			arg_outputOffset += blockSize;
			arg_length -= blockSize;
		}
	}

	/**
	 * Starts the register from iv and runs processBlock on its own previous output for every
	 * block, XORing that stream with the input. A final partial block still costs a full
	 * processBlock, and iv keeps the last register so a later call resumes the same stream.
	 */
	@Override
	protected void encryptOfb(byte[] arg_input, int arg_inputOffset, int arg_length, byte[] arg_output, int arg_outputOffset) throws Exception
	{
		int index;
		int count;
		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
		while(arg_length > 0)
		{
			processBlock();
			count = Math.min(arg_length, blockSize);
			for(index = 0; index < count; ++index)
			{
				arg_output[arg_outputOffset++] = (byte)(inputBuffer[index] ^ arg_input[arg_inputOffset++]);
				--arg_length;
			}
		}
		System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
	}

	/**
	 * Works one byte per processBlock call: byte 0 of the block output is XORed with one input
	 * byte, then the register shifts left one byte and takes that output byte at its end. With
	 * blockSize 16, register bytes 1..15 move to 0..14 and byte 15 becomes output byte 0.
	 */
	@Override
	protected void decryptOfb(byte[] arg_input, int arg_inputOffset, int arg_length, byte[] arg_output, int arg_outputOffset) throws Exception
	{
		byte[] previous;
		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
		previous = new byte[blockSize];
		while(arg_length > 0)
		{
			System.arraycopy(inputBuffer, 0, previous, 0, blockSize);
			processBlock();
			arg_output[arg_outputOffset++] = (byte)(inputBuffer[0] ^ arg_input[arg_inputOffset++]);
			--arg_length;
			inputBuffer[blockSize - 1] = inputBuffer[0];
			System.arraycopy(previous, 1, inputBuffer, 0, blockSize - 1);
		}
		System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
	}

	/**
	 * Same one-byte shift as decryptOfb, but the byte fed into the end of the register is the
	 * input byte instead of the processBlock output, so the stream depends on the data consumed.
	 */
	@Override
	protected void decryptCtr(byte[] arg_input, int arg_inputOffset, int arg_length, byte[] arg_output, int arg_outputOffset) throws Exception
	{
		byte[] previous;
		byte value;
		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
		previous = new byte[blockSize];
		while(arg_length > 0)
		{
			System.arraycopy(inputBuffer, 0, previous, 0, blockSize);
			processBlock();
			value = (byte)(inputBuffer[0] ^ arg_input[arg_inputOffset]);
			inputBuffer[blockSize - 1] = arg_input[arg_inputOffset++];
			arg_output[arg_outputOffset++] = value;
			--arg_length;
			System.arraycopy(previous, 1, inputBuffer, 0, blockSize - 1);
		}
		System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
	}

	/**
	 * Each register byte is replaced by the input byte it was XORed with, so the next processBlock
	 * works on the previous block of input; iv keeps the register at the end.
	 */
	@Override
	protected void encryptCtr(byte[] arg_input, int arg_inputOffset, int arg_length, byte[] arg_output, int arg_outputOffset) throws Exception
	{
		byte value;
		int index;
		int count;
		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
		while(arg_length > 0)
		{
			processBlock();
			count = Math.min(arg_length, blockSize);
			for(index = 0; index < count; ++index)
			{
				value = (byte)(inputBuffer[index] ^ arg_input[arg_inputOffset]);
				inputBuffer[index] = arg_input[arg_inputOffset++];
				arg_output[arg_outputOffset++] = value;
				--arg_length;
			}
		}
		System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
	}

	/**
	 * Treats the whole input as one block, resizing inputBuffer to arg_inputCount when needed, so
	 * processBlock must accept that length.
	 */
	@Override
	protected void processPassThrough(byte[] arg_input, int arg_inputOffset, int arg_inputCount, byte[] arg_output, int arg_outputOffset) throws Exception
	{
		if(inputBuffer == null || inputBuffer.length != arg_inputCount)
			inputBuffer = new byte[arg_inputCount];
		System.arraycopy(arg_input, arg_inputOffset, inputBuffer, 0, arg_inputCount);
		processBlock();
		System.arraycopy(inputBuffer, 0, arg_output, arg_outputOffset, arg_inputCount);
	}

	// handles the carried-over tail in CTS mode
	@Override
	protected byte[] finalBlock(byte[] arg_input, int arg_inputOffset, int arg_inputCount) throws Exception
	{
		byte[] processed;
		byte[] tempBlock;
		byte[] lastBlock;
		byte[] scratch;
		int processedLength;
		// bufferAndProcess handles everything before the carried tail, which stays in carryBuffer
		// with carryLength bytes; the steps below need more than one block carried.
		processed = new byte[arg_inputCount + carryLength];
		processedLength = bufferAndProcess(arg_input, arg_inputOffset, arg_inputCount, processed, 0);
		if(carryLength <= blockSize)
			throw new Exception("CTS require the cipher text to be longer than one block.");
		tempBlock = new byte[blockSize];
		// With blockSize 16 and carryLength 20, the 4 tail bytes padded with zeros become iv, and
		// lastBlock is processBlock of the first carried block XOR that padded tail. iv is then
		// restored, and scratch is the 4 tail bytes plus lastBlock bytes 4..15. The result
		// tempBlock is written before the first 4 bytes of lastBlock, adding 16 + 4 bytes after
		// the processed part.
		System.arraycopy(iv, 0, tempBlock, 0, blockSize);
		System.arraycopy(carryBuffer, blockSize, iv, 0, carryLength - blockSize);
		for(arg_inputOffset = carryLength - blockSize; arg_inputOffset < blockSize; ++arg_inputOffset)
			iv[arg_inputOffset] = 0;
		lastBlock = new byte[blockSize];
		processCfb(carryBuffer, 0, blockSize, lastBlock, 0);
		System.arraycopy(tempBlock, 0, iv, 0, blockSize);
		scratch = new byte[blockSize];
		System.arraycopy(carryBuffer, blockSize, scratch, 0, carryLength - blockSize);
		System.arraycopy(lastBlock, carryLength - blockSize, scratch, carryLength - blockSize, 2 * blockSize - carryLength);
		tempBlock = new byte[blockSize];
		processCfb(scratch, 0, blockSize, tempBlock, 0);
		scratch = new byte[processedLength + carryLength];
		System.arraycopy(processed, 0, scratch, 0, processedLength);
		System.arraycopy(tempBlock, 0, scratch, processedLength, tempBlock.length);
		System.arraycopy(lastBlock, 0, scratch, processedLength + tempBlock.length, carryLength - blockSize);
		return scratch;
	}

	@Override
	public byte[] processBytes(byte[] arg_input, int arg_inputOffset, int arg_inputCount) throws Exception
	{
		byte[] trimmed;
		byte[] output;
		int padLength;
		if(arg_inputOffset + arg_inputCount > arg_input.length)
			throw new Exception("Offset and length combination goes beyond bounds of array.");
		if(passThrough)
		{
			output = new byte[arg_inputCount];
			processPassThrough(arg_input, arg_inputOffset, arg_inputCount, output, 0);
			return output;
		}
		// In this method mode 5 takes the carried-tail path, and modes 3 and 4 accept any length
		// and skip padding removal.
		if(mode == 5)
			return finalBlock(arg_input, arg_inputOffset, arg_inputCount);
		if(!(mode == 4 ||
			mode == 3) &&
			arg_inputCount % blockSize != 0)
			throw new Exception("Length must be a multiple of InputBlockSize.");
		output = new byte[arg_inputCount];
		processBlocks(arg_input, arg_inputOffset, arg_inputCount, output, 0);
		if(mode == 4 ||
			mode == 3)
			return output;
		padLength = 0;
		// Padding 2, 4 and 5 read the pad length from the last byte, so a 16-byte result ending in
		// 4 is trimmed to 12; padding 3 counts trailing zero bytes; other values trim nothing.
		switch(padding)
		{
		case 2:
		case 4:
		case 5:
			padLength = output[output.length - 1];
			break;
		case 3:
			while(output.length > padLength && output[output.length - (1 + padLength)] == 0)
				++padLength;
			break;
		default:
			break;
		}
		// A pad count larger than the whole output cannot come from valid padding and is reported
		// as a ValidationException.
		if(padLength > output.length)
			throw new ValidationException("Invalid padding. This may be an indication that the key is incorrect.");
		if(padLength > 0)
		{
			trimmed = new byte[output.length - padLength];
			System.arraycopy(output, 0, trimmed, 0, trimmed.length);
			output = trimmed;
		}
		return output;
	}
}
