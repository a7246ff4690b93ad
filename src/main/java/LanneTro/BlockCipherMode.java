package LanneTro;

/**
 * Base class for the block cipher modes. This extends the BufferedBlockCipher
 * class.
 *
 */
abstract class BlockCipherMode extends BufferedBlockCipher {
    /**
     * The constructor for the Block Cipher Mode.
     *
     * @param vector1
     *            - the Initialization Vector.
     * @param algorithmVector1Size
     *            - the size of the Cipher Engine's Initialization Vector.
     * @param algorithmBlockSize
     *            - the size of the algorithm's block size.
     * @param cipherMode
     *            - the enum integer for the mode.
     * @param paddingModel
     *            - an integer indicating the padding mode.
     */
    protected BlockCipherMode(byte[] vector1, int algorithmVector1Size, int algorithmBlockSize, int cipherMode,
            int paddingModel) {
        super(vector1,  algorithmVector1Size,  algorithmBlockSize,  cipherMode,
             paddingModel);
    }

    /**
     * Processes the message block by block.
     *
     * @param plaintext
     *            - the input message.
     * @param offset1
     *            - where to start in the input message.
     * @param length1
     *            - the input message's length.
     * @param ciphertext
     *            - the output message.
     * @param offset2
     *            - where to start in the output message.
     * @throws Exception
     *             - when something goes wrong.
     */
    @Override
    protected void processModeTwo(byte[] plaintext, int offset1, int length1, byte[] ciphertext, int offset2) throws Exception {
        // The loop steps a whole block at a time, so length1 must be a multiple of blockSize;
        // doFinal checks this for every mode except 3 and 4 before calling here.
        while (length1 > 0) {
            // copy the input data into the block buffer.
            System.arraycopy(plaintext, offset1, workingBlock, 0, blockSize);
            offset1 += blockSize;

            // process the block of data.
            processBlock();

            // put the processed results into the output array.
            System.arraycopy(workingBlock, 0, ciphertext, offset2, blockSize);
            offset2 += blockSize;

            // A remainder shorter than a block would drive length1 negative and end the loop, but
            // the last arraycopy would already have read past the input.
            length1 -= blockSize;
        }
    }

    /**
     * Processes the message in CBC mode.
     *
     * @param ciphertext
     *            - the cipher text message.
     * @param offset1
     *            - where to start in the cipher text.
     * @param length1
     *            - the ciphertext's length.
     * @param plaintext
     *            - the plain text message.
     * @param offset2
     *            - where to start in the plain text.
     * @throws Exception
     *             - when something goes wrong.
     */
    @Override
    protected void processModeOne(byte[] ciphertext, int offset1, int length1, byte[] plaintext, int offset2) throws Exception {
        while (length1 > 0) {
            // copy the input data into the block buffer.
            System.arraycopy(ciphertext, offset1, workingBlock, 0, blockSize);

            // process the data block.
            processBlock();

            // decrypt the data.
            for (int x = 0; x < blockSize; x++) {
                // The decrypted block is XORed with the previous ciphertext block, or the vector
                // for the first block, to give the plain text.
                workingBlock[x] ^= key[x];
                // The ciphertext byte is saved as the next vector before offset1 moves on, so the
                // following block chains to this one; ciphertext is only read here, never written.
                key[x] = ciphertext[offset1++];
            }

            // put the processed results into the output array.
            System.arraycopy(workingBlock, 0, plaintext, offset2, blockSize);
            offset2 += blockSize;

            // After the loop iv holds the last ciphertext block, so a later call continues the
            // same chain.
            length1 -= blockSize;
        }
    }

    /**
     * Processes the message in OFB mode.
     *
     * @param input
     *            - the input message.
     * @param offset1
     *            - where to start in the input message.
     * @param length1
     *            - the message's length.
     * @param output
     *            - the output message.
     * @param offset2
     *            - where to start in the output message.
     * @throws Exception
     *             - when something goes wrong.
     */
    @Override
    protected void encryptModeThree(byte[] input, int offset1, int length1, byte[] output, int offset2) throws Exception {
        // put the vector into the processed output block.
        System.arraycopy(key, 0, workingBlock, 0, blockSize);

        // Each pass encrypts the buffer in place, so the keystream block becomes the next input;
        // the input bytes never feed back in this mode.
        while (length1 > 0) {
            // process the block of data.
            processBlock();

            byte[] keys = workingBlock;
            // The last pass may be short: with blockSize 16 and length1 20, the second pass uses
            // only 4 keystream bytes.
            int copyLen = Math.min(length1, blockSize);
            for (int x = 0; x < copyLen; x++) {
                output[offset2++] = (byte) (keys[x] ^ input[offset1++]);
                length1--;
            }
        }

        // copy the output block back to the vector.
        System.arraycopy(workingBlock, 0, key, 0, blockSize);
    }

    /**
     * Processes the message in 8-bit OFB mode.
     *
     * @param input
     *            - the input message.
     * @param offset1
     *            - where to start in the input message.
     * @param length1
     *            - the message's length.
     * @param output
     *            - the output message.
     * @param offset2
     *            - where to start in the output message.
     * @throws Exception
     *             - when something goes wrong.
     */
    @Override
    protected void decryptModeThree(byte[] input, int offset1, int length1, byte[] output, int offset2) throws Exception {
        // put the vector into the processed output block.
        System.arraycopy(key, 0, workingBlock, 0, blockSize);

        // Holds the shift register as it was before processBlock overwrote workingBlock.
        byte[] next_buf = new byte[blockSize];

        while (length1 > 0) {
            // put the current block buffer into the temp next_buf.
            System.arraycopy(workingBlock, 0, next_buf, 0, blockSize);

            // process the block buffer.
            processBlock();

            // Only the first byte of the processed block is used as keystream for each input byte.
            output[offset2++] = (byte) (workingBlock[0] ^ input[offset1++]);

            length1--;

            // move over the byte in the current block buffer.
            workingBlock[blockSize - 1] = workingBlock[0];

            // and insert the bytes from the previous next_buf.
            System.arraycopy(next_buf, 1, workingBlock, 0, blockSize - 1);
        }

        // put the processed block buffer into the vector.
        System.arraycopy(workingBlock, 0, key, 0, blockSize);
    }

    /**
     * Processes the message in 8-bit CFB mode.
     *
     * @param input
     *            - the input message.
     * @param offset1
     *            - where to start in the input message.
     * @param length1
     *            - the message's length.
     * @param output
     *            - the output message.
     * @param offset2
     *            - where to start in the output message.
     * @throws Exception
     *             - when something goes wrong.
     */
    @Override
    protected void decryptModeFour(byte[] input, int offset1, int length1, byte[] output, int offset2) throws Exception {
        // put the vector into the processed output block.
        System.arraycopy(key, 0, workingBlock, 0, blockSize);

        byte[] next_buf = new byte[blockSize];

        while (length1 > 0) {
            // put the current block buffer into the next_buf.
            System.arraycopy(workingBlock, 0, next_buf, 0, blockSize);

            // process the current block buffer.
            processBlock();

            // The result is taken before the input byte is stored, since input and output may
            // share an array.
            byte res = (byte) (workingBlock[0] ^ input[offset1]);

            // perform CFB8
            workingBlock[blockSize - 1] = input[offset1++];

            // append the byte to the output array.
            output[offset2++] = res;

            // One block operation per byte, so this mode costs blockSize times more engine calls
            // than full-block CFB.
            length1--;

            // move over the bytes from the next_buf.
            System.arraycopy(next_buf, 1, workingBlock, 0, blockSize - 1);
        }

        // put the processed block buffer into the vector.
        System.arraycopy(workingBlock, 0, key, 0, blockSize);
    }

    /**
     * Processes the message in CFB mode.
     *
     * @param input
     *            - the input message.
     * @param offset1
     *            - where to start in the input.
     * @param length1
     *            - the input's length.
     * @param output
     *            - the output message.
     * @param offset2
     *            - where to start in the output.
     * @throws Exception
     *             - when something goes wrong.
     */
    @Override
    protected void encryptModeFour(byte[] input, int offset1, int length1, byte[] output, int offset2) throws Exception {
        // put the vector into the processed output block.
        System.arraycopy(key, 0, workingBlock, 0, blockSize);

        while (length1 > 0) {
            // process the block of data.
            processBlock();

            byte[] keys = workingBlock;
            int copyLen = Math.min(length1, blockSize);
            for (int x = 0; x < copyLen; x++) {
                // The keystream byte is read before workingBlock[x] is overwritten with the input
                // byte; the reverse order would lose it.
                byte res = (byte) (keys[x] ^ input[offset1]);

                // feed the input byte back.
                workingBlock[x] = input[offset1++];

                output[offset2++] = res;
                length1--;
            }
        }

        // copy the output block back to the vector.
        System.arraycopy(workingBlock, 0, key, 0, blockSize);
    }

    /**
     * Processes the whole input as a single buffer.
     *
     * @param input
     *            - the input message.
     * @param offset1
     *            - where to start in the input message.
     * @param length1
     *            - the message's length.
     * @param output
     *            - the output message.
     * @param offset2
     *            - where to start in the output message.
     * @throws Exception
     *             - when something goes wrong.
     */
    @Override
    protected void processDirect(byte[] input, int offset1, int length1, byte[] output, int offset2) throws Exception {
        // The buffer is resized to the whole message, so processBlock here works on length1 bytes
        // rather than one block.
        if (workingBlock == null || workingBlock.length != length1) {
            workingBlock = new byte[length1];
        }

        // copy the data into the input block.
        System.arraycopy(input, offset1, workingBlock, 0, length1);

        processBlock();

        // put the processed output block into the output array.
        System.arraycopy(workingBlock, 0, output, offset2, length1);
    }

    /**
     * The subclass processes the block buffer in place.
     */
    protected abstract void processBlock() throws Exception;

    /**
     * Does nothing in this class.
     *
     * @param derivedKey
     *            - the derived key.
     * @param keyMask
     *            - the key mask.
     * @param ivtMask
     *            - the vector mask.
     * @param ivtPosition
     *            - the vector position.
     */
    public void initVector(byte[] derivedKey, byte[] keyMask, byte[] ivtMask, int ivtPosition) {
    }

    public void initAead(byte[] derivedKey, byte[] keyMask, byte[] ivtMask, int ivtPosition) { initVector(derivedKey, keyMask, ivtMask, ivtPosition); }

    public byte[] process(byte[] message, int offset, int length) throws Exception { return doFinal(message, offset, length); }

    /**
     * The public API for finalizing the encrypting and decrypting of the cipher.
     *
     * @param message
     *            - the message to process.
     * @param offset
     *            - the offset in the message to start processing.
     * @param length
     *            - the length of the data to process.
     */
    public byte[] doFinal(byte[] message, int offset, int length) throws Exception {
        // Negative offset or length is not caught here; those fail later in arraycopy.
        if (offset + length > message.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }

        // Direct mode skips the padding check and padding removal below.
        if (direct) {
            // the whole message is processed in one call.
            byte[] output = new byte[length];
            processDirect(message, offset, length, output, 0);
            return (output);
        }

        if (mode == 5) { // cts ciphertext stealing.
            return (processCts(message, offset, length));
        }

        // Modes 3 and 4 are stream-like and accept any length; every other mode needs whole
        // blocks.
        if (mode != 4 && mode != 3) { // most encryption modes.
            if (length % blockSize != 0) {
                throw new Exception("Length must be a multiple of InputBlockSize.");
            }
        }

        // create an output array the size of the message.
        byte[] output = new byte[length];

        /*
         * most encryption modes must be multiples of the block size, but
         * modes 3 and 4 can be irregular sized.
         */
        processBlocks(message, offset, length, output, 0);

        // modes 3 and 4 carry no padding.
        if (mode != 4 && mode != 3) {
            // Padding is removed after processing; encryption through this method strips padding
            // bytes too.
            int padLen = 0;
            switch (padding) {
                case 3:
                    // Mode 3 counts trailing zero bytes; a message ending in real zero bytes loses
                    // them too.
                    for (int z = 0; z < output.length; z++) {
                        if (output[output.length - (1 + z)] == 0) {
                            padLen++;
                        } else {
                            break;
                        }
                    }
                    break;

                case 2:
                case 4:
                case 5:
                    // The last byte gives the pad length; a byte value above 127 is negative in
                    // Java, so padLen stays below zero and nothing is stripped.
                    padLen = output[output.length - 1];
                    break;
            }

            // A pad length longer than the output means the data did not decrypt to valid padding.
            if (padLen > output.length) {
                throw new CryptoException3(
                        "Invalid padding. This may be an indication that the key is incorrect.");
            }

            if (padLen > 0) {
                byte[] newBuf = new byte[output.length - padLen];
                System.arraycopy(output, 0, newBuf, 0, newBuf.length);
                output = newBuf;
            } // end if
        } // end if

        return (output);
    } // end public byte[] doFinal(byte[] message, int offset, int length) throws
      // Exception.

    /**
     * Processes the message using Ciphertext Stealing.
     *
     * @param input
     *            - the input message.
     * @param offset
     *            - the offset in the input.
     * @param length
     *            - the length of the message.
     * @return the resulting message.
     * @throws Exception
     *             - when something goes wrong.
     */
    protected byte[] processCts(byte[] input, int offset, int length) throws Exception {
        // Room for the new input plus whatever update() had buffered in pending before this call.
        byte[] firstPart = new byte[length + pendingLength];
        int firstLen = processBlocks(input, offset, length, firstPart, 0);

        // After update(), pending must hold more than one block and, given the copies below, at
        // most two.
        if (pendingLength <= blockSize) {
            throw new Exception("CTS require the cipher text to be longer than one block.");
        }

        // The vector is saved because the first CBC call below runs with a different vector.
        byte[] vectorSave = new byte[blockSize];
        System.arraycopy(key, 0, vectorSave, 0, blockSize);

        // The tail after the first pending block becomes the vector, zero padded to a full block.
        System.arraycopy(pending, blockSize, key, 0, pendingLength - blockSize);
        // pad with zeros before using it with CBC.
        for (int x = pendingLength - blockSize; x < blockSize; x++) {
            key[x] = (byte) 0;
        }

        // create a holder for the next block.
        byte[] nextBlk = new byte[blockSize];

        // Decrypting the second-to-last block with that vector yields the plain tail in its first
        // bytes and the stolen bytes after them.
        processModeOne(pending, 0, blockSize, nextBlk, 0);

        // put the vector back.
        System.arraycopy(vectorSave, 0, key, 0, blockSize);

        byte[] processedBlk = new byte[blockSize];
        System.arraycopy(pending, blockSize, processedBlk, 0, pendingLength - blockSize);
        // The missing bytes of the last block are taken from the end of nextBlk; with blockSize 16
        // and pendingLength 20, 4 bytes come from pending and 12 from nextBlk.
        System.arraycopy(nextBlk, pendingLength - blockSize, processedBlk, pendingLength - blockSize, 2 * blockSize - pendingLength);

        byte[] nextBlk2 = new byte[blockSize];

        // This runs with the saved vector restored, so the rebuilt block chains to the earlier
        // output.
        processModeOne(processedBlk, 0, blockSize, nextBlk2, 0);

        byte[] message2 = new byte[firstLen + pendingLength];
        System.arraycopy(firstPart, 0, message2, 0, firstLen);
        // append the last block to the output
        System.arraycopy(nextBlk2, 0, message2, firstLen, nextBlk2.length);
        // and append the next block to the output
        System.arraycopy(nextBlk, 0, message2, firstLen + nextBlk2.length, pendingLength - blockSize);
        // The output is the leading blocks, a full block, then the short tail, so its length
        // equals firstLen plus pendingLength.
        return (message2);
    } // end protected byte[] processCts(byte[] input, int offset, int length).
} // end class BlockCipherMode extends BufferedBlockCipher.
