/*
 * Implements block-cipher chaining and feedback on top of one primitive: subclasses supply
 * processBlock, which transforms the shared workingBlock array in place, and every method here
 * moves data through that array. The key field serves as the running register. The chaining and
 * feedback methods load their start state from it and write their final register back, so
 * consecutive calls continue one stream. process is the entry point: it checks bounds, then routes
 * to processDirect or to the ciphertext-stealing path for mode 5, or else pads (except in modes 3
 * and 4) and hands the data to processInto.
 */
package LanneTro;

abstract class BlockCipherMode4 extends BufferedBlockCipher {
    protected BlockCipherMode4(byte[] key, int blockSize, int outputSize, int mode,
                               int padding) {
        super(key, blockSize, outputSize, mode, padding);
    }

    @Override
    protected void processModeTwo(byte[] input, int inputOffset, int length, byte[] output,
                     int outputOffset) throws Exception {
        // Copies each block in, transforms it on its own and copies it out, with no state carried
        // between blocks. Each pass consumes a full blockSize, so length must be a whole number of
        // blocks.
        for (; length > 0; length -= this.blockSize) {
           System.arraycopy(input, inputOffset, this.workingBlock, 0, this.blockSize);
            inputOffset += this.blockSize;
            this.processBlock();
            System.arraycopy(this.workingBlock, 0, output, outputOffset, this.blockSize);
            outputOffset += this.blockSize;
        }

    }

    @Override
    protected void processModeOne(byte[] input, int inputOffset, int length, byte[] output,
                     int outputOffset) throws Exception {

        int index;
        // Seeds the register from key, then XORs each input block into the previous output before
        // transforming it, so every output block depends on all earlier ones. The inner loop
        // always reads blockSize bytes, so length must be a whole number of blocks.
        for (System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize); length > 0; length -= this.blockSize) {
            for (index = 0; index < this.blockSize; ++index) {
                this.workingBlock[index] ^= input[inputOffset++];
            }
            this.processBlock();
            System.arraycopy(this.workingBlock, 0, output, outputOffset, this.blockSize);
            outputOffset += this.blockSize;
        }

        // Saving the last output block as key lets the next call chain on from it; encryptCts
        // relies on this between its two calls.
        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);

    }

    @Override
    protected void encryptModeThree(byte[] input, int inputOffset, int length, byte[] output,
                     int outputOffset) throws Exception {
        // The keystream comes from transforming the register again and again, independent of the
        // data, and each pass XORs up to one block of input. A short final pass uses only count
        // bytes (length 20 with blockSize 16 takes 16, then 4), yet the whole transformed register
        // is still saved to key.
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);

        while (length > 0) {
            this.processBlock();
            int count = Math.min(length, this.blockSize);
            for (int index = 0; index < count; ++index) {
                output[outputOffset++] = (byte) (this.workingBlock[index] ^ input[inputOffset++]);
                --length;
			}
		}

        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);

    }

	@Override
	protected void decryptModeThree(byte[] input, int inputOffset, int length, byte[] output,
			int outputOffset) throws Exception {
		// Works one byte per transform: the first byte of the transformed register is the
		// keystream byte for one input byte.
		System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
		// previous keeps the register as it was before processBlock overwrote it, so the shift
		// below can use the old contents.
		byte[] previous = new byte[this.blockSize];

		while (length > 0) {
			System.arraycopy(this.workingBlock, 0, previous, 0, this.blockSize);
			this.processBlock();
			output[outputOffset++] = (byte) (this.workingBlock[0] ^ input[inputOffset++]);
			--length;
			// Shifts the old register left by one byte and appends the keystream byte. This
			// assignment must come before the copy because it reads workingBlock[0], which the
			// copy overwrites.
			this.workingBlock[this.blockSize - 1] = this.workingBlock[0];
			System.arraycopy(previous, 1, this.workingBlock, 0, this.blockSize - 1);
        }

        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);

    }

    @Override
    protected void decryptModeFour(byte[] input, int inputOffset, int length, byte[] output,
                     int outputOffset) throws Exception {

        // Uses the same one-byte shift register as decryptModeThree, except that the byte appended
        // is the output byte rather than the keystream byte.
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
        byte[] previous = new byte[this.blockSize];

        while (length > 0) {
            System.arraycopy(this.workingBlock, 0, previous, 0, this.blockSize);
            this.processBlock();
            byte value = (byte) (this.workingBlock[0] ^ input[inputOffset++]);
            this.workingBlock[this.blockSize - 1] = value;
            output[outputOffset++] = value;

            --length;
            System.arraycopy(previous, 1, this.workingBlock, 0, this.blockSize - 1);
        }

        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
		 

    }

    @Override
    protected void encryptModeFour(byte[] input, int inputOffset, int length, byte[] output,
                     int outputOffset) throws Exception {

        // Full-block feedback: each transformed register is XORed with the input, and the result
        // replaces the register, so the next keystream block comes from this block's output. On a
        // short final block only the first count bytes are replaced, and the rest still hold
        // keystream when saved to key.
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
        while (length > 0) {
            this.processBlock();
            int count = Math.min(length, this.blockSize);
            for (int index = 0; index < count; ++index) {
                byte value = (byte) (this.workingBlock[index] ^ input[inputOffset++]);
                this.workingBlock[index] = value;
                output[outputOffset++] = value;
				--length;
			}
		}

        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);

    }

    @Override
    protected void processDirect(byte[] input, int inputOffset, int length, byte[] output,
                     int outputOffset) throws Exception {
        // Resizes workingBlock to the input length so the whole input goes through processBlock as
        // one unit; 40 bytes give a 40-byte array, and that array stays in place for later calls.
        if (this.workingBlock == null || this.workingBlock.length != length) {
            this.workingBlock = new byte[length];
        }

        System.arraycopy(input, inputOffset, this.workingBlock, 0, length);
        this.processBlock();
        System.arraycopy(this.workingBlock, 0, output, outputOffset, length);
    }

    protected byte[] encryptCts(byte[] input, int offset, int length) throws Exception {
        // head can hold every complete block plus the bytes already pending; the bytes still held
        // afterwards are read from pending and pendingLength.
        byte[] head = new byte[length + this.pendingLength];
        int written = this.processBlocks(input, offset, length, head, 0);
        // Stealing needs more than one block held back, so a pendingLength of blockSize or less
        // throws.
        if (this.pendingLength <= this.blockSize) {
            throw new Exception("CTS require the plaintext to be longer than one block.");
        } else {
            byte[] firstBlock = new byte[this.blockSize];
            this.processModeOne(this.pending, 0, this.blockSize, firstBlock, 0);

            int index;
            // Zero-fills pending after its used bytes so the partial second block is padded with
            // zeros before encryption.
            for (index = this.pendingLength; index < this.pending.length; ++index) {
                this.pending[index] = 0;
            }

            byte[] lastBlock = new byte[this.blockSize];
            // Chains from firstBlock, because processModeOne saved that block as key.
            this.processModeOne(this.pending, this.blockSize, this.blockSize, lastBlock, 0);
            // The output keeps the input size: the full second block comes before the leading part
            // of the first. With blockSize 16 and pendingLength 20, that is lastBlock's 16 bytes,
            // then firstBlock's first 4, giving 20 bytes after head.
            byte[] result = new byte[written + this.pendingLength];
            System.arraycopy(head, 0, result, 0, written);
            System.arraycopy(lastBlock, 0, result, written, lastBlock.length);
            System.arraycopy(firstBlock, 0, result, written + lastBlock.length, this.pendingLength - this.blockSize);
            return result;
        }
    }

    public void setIv(byte[] key, byte[] nonce, int tagLength) {
    }

    protected abstract void processBlock() throws Exception;

    public byte[] process(byte[] input, int offset, int length) throws Exception {
        if (offset + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        } else if (this.direct) {
            byte[] result = new byte[length];
            this.processDirect(input, offset, length, result, 0);
            return result;
        } else if (this.mode == 5) {
            return this.encryptCts(input, offset, length);
        } else {
            int remainder = length % this.blockSize;
            // Modes 3 and 4 handle partial blocks themselves, so they skip the padding step.
            if (this.mode != 4 && this.mode != 3) {
                if (remainder > 0 && this.padding == 1) {
                    throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");
                }

                if (this.padding != 1) {
                    // For non-negative length, padLength runs from 1 to blockSize, so aligned
                    // input gains a whole extra block. With blockSize 8, length 16 gives 8 pad
                    // bytes and length 13 gives 3.
                    int padLength = this.blockSize - remainder;
                    if (padLength > 0) {
                        byte[] padded = new byte[length + padLength];
                        System.arraycopy(input, offset, padded, 0, length);

                        byte padByte = 0;
                        // Padding 2 fills every pad byte with padLength, and 3 fills zeros.
                        // Padding 4 and 5 put padLength only in the last byte. Any other value
                        // leaves padByte at 0.
                        switch (this.padding) {
                            case 2:
                            case 4:
                            case 5:
                                padByte = (byte) padLength;
                                break;
                            case 3:
                                padByte = 0;
                                break;
                        }

                        byte[] randomBytes = CryptoHelper.randomBytes(this.blockSize);

                        // Every pad byte but the last is zero for padding 4 and random for padding
                        // 5. With blockSize 8 and length 13, padding 4 appends 00 00 03.
                        for (int index = length; index < length + padLength; ++index) {
                            byte value = padByte;
                            if (index < length + padLength - 1) {
                                if (this.padding == 4) {
                                    value = 0;
                                }

                                if (this.padding == 5) {
                                    value = randomBytes[index % this.blockSize];
                                }
                            }

                            padded[index] = value;
                        }

                        input = padded;
                        offset = 0;
                        length += padLength;
                    }
                }
            }

            byte[] result = new byte[length];
            this.processInto(input, offset, length, result, 0);
            return result;
        }
    }
}
