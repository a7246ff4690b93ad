package LanneTro;

abstract class BlockCipherMode3 extends BufferedBlockCipher {

    protected BlockCipherMode3(byte[] initVector, int padding, int encryptBlockSize, int decryptBlockSize, int mode) {
        super(initVector, padding, encryptBlockSize, decryptBlockSize, mode);
    }

    @Override
    protected void encryptCbcBlocks(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        while (inputLen > 0) {
            System.arraycopy(input, offset, this.block, 0, this.blockSize);
            offset += this.blockSize;
            processBlock();
            System.arraycopy(this.block, 0, output, offset2, this.blockSize);
            offset2 += this.blockSize;
            inputLen -= this.blockSize;
        }
    }

    @Override
    protected void decryptCbcBlocks(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        while (inputLen > 0) {
            System.arraycopy(input, offset, this.block, 0, this.blockSize);
            processBlock();
            for (int i = 0; i < this.blockSize; ++i) {
                this.block[i] ^= this.feedback[i];
                // Must happen after the XOR, since the old feedback value is still needed on this
                // byte.
                this.feedback[i] = input[offset++];
            }
            System.arraycopy(this.block, 0, output, offset2, this.blockSize);
            offset2 += this.blockSize;
            inputLen -= this.blockSize;
        }
    }

    @Override
    protected void encryptOfbBlocks(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        // The keystream block starts from the saved feedback and is re-encrypted each round,
        // independent of the data.
        System.arraycopy(this.feedback, 0, this.block, 0, this.blockSize);
        while (inputLen > 0) {
            processBlock();
            // The last round may be partial; the unused keystream bytes are dropped, not carried
            // to the next call.
            for (int i = Math.min(inputLen, this.blockSize), j = 0; j < i; ++j) {
                output[offset2++] = (byte) (this.block[j] ^ input[offset++]);
                --inputLen;
            }
        }
        // Stores the last keystream block so a following call resumes the chain.
        System.arraycopy(this.block, 0, this.feedback, 0, this.blockSize);
    }

    @Override
    protected void decryptOfbBlocks(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        System.arraycopy(this.feedback, 0, this.block, 0, this.blockSize);
        byte[] temp = new byte[this.blockSize];

        while (inputLen > 0) {
            System.arraycopy(this.block, 0, temp, 0, this.blockSize);
            processBlock();
            output[offset2++] = (byte) (this.block[0] ^ input[offset++]);
            --inputLen;
            // The new last byte is the output keystream byte, so this shifts in keystream rather
            // than ciphertext.
            this.block[this.blockSize - 1] = this.block[0];
            System.arraycopy(temp, 1, this.block, 0, this.blockSize - 1);
        }
        System.arraycopy(this.block, 0, this.feedback, 0, this.blockSize);
    }

    @Override
    protected void decryptCfbBlocks(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        System.arraycopy(this.feedback, 0, this.block, 0, this.blockSize);
        byte[] temp = new byte[this.blockSize];

        while (inputLen > 0) {
            System.arraycopy(this.block, 0, temp, 0, this.blockSize);
            processBlock();
            byte tempVal = (byte) (this.block[0] ^ input[offset]);
            // The ciphertext byte is what is fed back, so it is read before offset advances.
            this.block[this.blockSize - 1] = input[offset++];
            output[offset2++] = tempVal;
            --inputLen;
            System.arraycopy(temp, 1, this.block, 0, this.blockSize - 1);
        }
        System.arraycopy(this.block, 0, this.feedback, 0, this.blockSize);
    }

    @Override
    protected void encryptCfbBlocks(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        System.arraycopy(this.feedback, 0, this.block, 0, this.blockSize);
        while (inputLen > 0) {
            processBlock();
            for (int i = Math.min(inputLen, this.blockSize), j = 0; j < i; ++j) {
                byte tempVal = (byte) (this.block[j] ^ input[offset]);
                this.block[j] = input[offset++];
                output[offset2++] = tempVal;
                --inputLen;
            }
        }
        System.arraycopy(this.block, 0, this.feedback, 0, this.blockSize);
    }

    @Override
    protected void copyBlocks(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        // Reallocates the working block to the exact input length so processBlock sees all bytes
        // in one pass.
        if (this.block == null || this.block.length != inputLen) {
            this.block = new byte[inputLen];
        }
        System.arraycopy(input, offset, this.block, 0, inputLen);
        processBlock();
        System.arraycopy(this.block, 0, output, offset2, inputLen);
    }

    // Ciphertext-stealing decryption: the held-back tail is decrypted separately and appended.
    protected byte[] decryptCts(byte[] input, int offset, int length) throws Exception {
        // Extra room for the held-back tail that update leaves behind.
        byte[] temp = new byte[length + this.tailLength];
        int outputLen = update(input, offset, length, temp, 0);
        // The held-back tail must exceed one block, or there is no partial block to steal into.
        if (this.tailLength <= this.blockSize) {
            throw new Exception("CTS require the cipher text to be longer than one block.");
        }
        byte[] iv = new byte[this.blockSize];
        System.arraycopy(this.feedback, 0, iv, 0, this.blockSize);
        // The partial final block, zero-filled to a full block, serves as the chaining value for
        // decrypting the second-last block.
        System.arraycopy(this.tail, this.blockSize, this.feedback, 0, this.tailLength - this.blockSize);
        for (int i = this.tailLength - this.blockSize; i < this.blockSize; ++i) {
            this.feedback[i] = 0;
        }
        byte[] temp2 = new byte[this.blockSize];
        decryptCbcBlocks(this.tail, 0, this.blockSize, temp2, 0);
        // Restores the real previous cipher block as chaining value for the rebuilt final block.
        System.arraycopy(iv, 0, this.feedback, 0, this.blockSize);
        byte[] temp3 = new byte[this.blockSize];
        System.arraycopy(this.tail, this.blockSize, temp3, 0, this.tailLength - this.blockSize);
        // Fills the rest of the partial block from the intermediate result to form a full block.
        System.arraycopy(temp2, this.tailLength - this.blockSize, temp3, this.tailLength - this.blockSize, 2 * this.blockSize - this.tailLength);
        byte[] temp5 = new byte[this.blockSize];
        decryptCbcBlocks(temp3, 0, this.blockSize, temp5, 0);
        byte[] output = new byte[outputLen + this.tailLength];
        System.arraycopy(temp, 0, output, 0, outputLen);
        // Output order is the rebuilt block first, then the stolen partial plaintext.
        System.arraycopy(temp5, 0, output, outputLen, temp5.length);
        System.arraycopy(temp2, 0, output, outputLen + temp5.length, this.tailLength - this.blockSize);
        return output;
    }

    protected abstract void processBlock() throws Exception;

    /**
     * Intentionally does nothing here.
     */
    public void setInitVector(byte[] key, byte[] iv, byte[] output, int offset) {
    }

    public byte[] process(byte[] input, int offset, int length) throws Exception {
        if (offset + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }
        if (this.streamMode) {
            byte[] bytes = new byte[length];
            copyBlocks(input, offset, length, bytes, 0);
            return bytes;
        }
        // Mode 5 goes through ciphertext stealing and skips the length and padding checks.
        if (this.mode == 5) {
            return decryptCts(input, offset, length);
        }
        // Modes 3 and 4 work on any length; all others need whole blocks.
        if ((this.mode != 4) && (this.mode != 3) && (length % this.blockSize != 0)) {
            throw new Exception("Length must be a multiple of InputBlockSize.");
        }
        byte[] temp = new byte[length];
        transform(input, offset, length, temp, 0);

        if ((this.mode != 4) && (this.mode != 3)) {
            int padlen = 0;
            switch (this.padding) {
                case 2:
                case 4:
                case 5:
                    // The last byte gives the pad length; a negative byte value falls under padlen
                    // <= 0 and returns unstripped data.
                    padlen = temp[temp.length - 1];
                    break;
                case 3:
                    // Zero padding strips every trailing zero, including zeros that belonged to
                    // the data.
                    while ((temp.length > padlen) && (temp[(temp.length - (1 + padlen))] == 0)) {
                        ++padlen;
                    }
                    break;
                case 1:
                default:
                    break;
            }

            // A pad count larger than the data means the wrong key or corrupt input.
            if (padlen > temp.length) {
                throw new CryptoException5("Invalid padding. This may be an indication that the key is incorrect.");
            }
            if (padlen <= 0) {
                return temp;
            }

            byte[] bytes = new byte[temp.length - padlen];
            System.arraycopy(temp, 0, bytes, 0, bytes.length);
            return bytes;
        }

        return temp;
    }
}
