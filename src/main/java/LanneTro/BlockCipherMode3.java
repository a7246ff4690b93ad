/*
 * Runs byte data through an abstract single-block transform, processBlock, which works in place on
 * the inherited workingBlock, under several chaining schemes that use the inherited key array as
 * the chaining register. The byte-oriented and feedback schemes copy their final register back
 * into key, so a later call continues from it. process is the entry point: it checks bounds, picks
 * the direct, stealing or block path, and trims padding from the block result.
 */
package LanneTro;

abstract class BlockCipherMode3 extends BufferedBlockCipher {

    protected BlockCipherMode3(byte[] initVector, int padding, int encryptBlockSize, int decryptBlockSize, int mode) {
        super(initVector, padding, encryptBlockSize, decryptBlockSize, mode);
    }

    @Override
    protected void processModeTwo(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        // Each block is transformed on its own with no chaining; inputLen must be a multiple of
        // blockSize, or the final copy reads past the data.
        while (inputLen > 0) {
            System.arraycopy(input, offset, this.workingBlock, 0, this.blockSize);
            offset += this.blockSize;
            processBlock();
            System.arraycopy(this.workingBlock, 0, output, offset2, this.blockSize);
            offset2 += this.blockSize;
            inputLen -= this.blockSize;
        }
    }

    @Override
    protected void processModeOne(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        while (inputLen > 0) {
            System.arraycopy(input, offset, this.workingBlock, 0, this.blockSize);
            processBlock();
            // After the transform each byte is XORed with the register, which then takes this
            // block's input bytes, so every block after the first is XORed with the previous input
            // block.
            for (int i = 0; i < this.blockSize; ++i) {
                this.workingBlock[i] ^= this.key[i];
                this.key[i] = input[offset++];
            }
            System.arraycopy(this.workingBlock, 0, output, offset2, this.blockSize);
            offset2 += this.blockSize;
            inputLen -= this.blockSize;
        }
    }

    @Override
    protected void encryptModeThree(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        // The register feeds back on itself: each round transforms the previous result, and output
        // is that result XORed with the input; a partial last block uses only the leading bytes,
        // so any length works.
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
        while (inputLen > 0) {
            processBlock();
            for (int i = Math.min(inputLen, this.blockSize), j = 0; j < i; ++j) {
                output[offset2++] = (byte) (this.workingBlock[j] ^ input[offset++]);
                --inputLen;
            }
        }
        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
    }

    @Override
    protected void decryptModeThree(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
        byte[] temp = new byte[this.blockSize];

        // One byte per round: the transformed register's first byte XORs one input byte, then the
        // register is rebuilt from temp shifted left one byte with that transformed byte appended
        // at the end.
        while (inputLen > 0) {
            System.arraycopy(this.workingBlock, 0, temp, 0, this.blockSize);
            processBlock();
            output[offset2++] = (byte) (this.workingBlock[0] ^ input[offset++]);
            --inputLen;
            this.workingBlock[this.blockSize - 1] = this.workingBlock[0];
            System.arraycopy(temp, 1, this.workingBlock, 0, this.blockSize - 1);
        }
        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
    }

    @Override
    protected void decryptModeFour(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
        byte[] temp = new byte[this.blockSize];

        while (inputLen > 0) {
            System.arraycopy(this.workingBlock, 0, temp, 0, this.blockSize);
            processBlock();
            // Same shifting as decryptModeThree, but the byte appended to the register is the
            // input byte rather than the transformed one.
            byte tempVal = (byte) (this.workingBlock[0] ^ input[offset]);
            this.workingBlock[this.blockSize - 1] = input[offset++];
            output[offset2++] = tempVal;
            --inputLen;
            System.arraycopy(temp, 1, this.workingBlock, 0, this.blockSize - 1);
        }
        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
    }

    @Override
    protected void encryptModeFour(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
        while (inputLen > 0) {
            processBlock();
            // Each input byte XORs the transformed register byte and then replaces it, so the next
            // round transforms the previous input block; in a partial last block the untouched
            // bytes keep their transformed values.
            for (int i = Math.min(inputLen, this.blockSize), j = 0; j < i; ++j) {
                byte tempVal = (byte) (this.workingBlock[j] ^ input[offset]);
                this.workingBlock[j] = input[offset++];
                output[offset2++] = tempVal;
                --inputLen;
            }
        }
        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
    }

    @Override
    protected void processDirect(byte[] input, int offset, int inputLen, byte[] output, int offset2) throws Exception {
        // workingBlock is sized to the whole input, reallocated only when the length changes, so
        // processBlock sees everything as one block.
        if (this.workingBlock == null || this.workingBlock.length != inputLen) {
            this.workingBlock = new byte[inputLen];
        }
        System.arraycopy(input, offset, this.workingBlock, 0, inputLen);
        processBlock();
        System.arraycopy(this.workingBlock, 0, output, offset2, inputLen);
    }

    // Ciphertext-stealing decryption: the held-back tail is decrypted separately and appended.
    protected byte[] decryptCts(byte[] input, int offset, int length) throws Exception {
        // The main run goes through processBlocks; the check after it requires pending to hold
        // more than one block, a full block plus a tail.
        byte[] temp = new byte[length + this.pendingLength];
        int outputLen = processBlocks(input, offset, length, temp, 0);
        if (this.pendingLength <= this.blockSize) {
            throw new Exception("CTS require the cipher text to be longer than one block.");
        }
        byte[] iv = new byte[this.blockSize];
        // Example with blockSize 16 and pendingLength 20: key is saved in iv and replaced by the 4
        // tail bytes plus 12 zeros, and the first pending block is chained against it into temp2.
        System.arraycopy(this.key, 0, iv, 0, this.blockSize);
        System.arraycopy(this.pending, this.blockSize, this.key, 0, this.pendingLength - this.blockSize);
        for (int i = this.pendingLength - this.blockSize; i < this.blockSize; ++i) {
            this.key[i] = 0;
        }
        byte[] temp2 = new byte[this.blockSize];
        processModeOne(this.pending, 0, this.blockSize, temp2, 0);
        // With key restored, temp3 is built from the 4 tail bytes and temp2's last 12 bytes and
        // chained against the original key into temp5.
        System.arraycopy(iv, 0, this.key, 0, this.blockSize);
        byte[] temp3 = new byte[this.blockSize];
        System.arraycopy(this.pending, this.blockSize, temp3, 0, this.pendingLength - this.blockSize);
        System.arraycopy(temp2, this.pendingLength - this.blockSize, temp3, this.pendingLength - this.blockSize, 2 * this.blockSize - this.pendingLength);
        byte[] temp5 = new byte[this.blockSize];
        processModeOne(temp3, 0, this.blockSize, temp5, 0);
        // Output is the main run, then temp5, then temp2's first 4 bytes, so it grows by exactly
        // pendingLength.
        byte[] output = new byte[outputLen + this.pendingLength];
        System.arraycopy(temp, 0, output, 0, outputLen);
        System.arraycopy(temp5, 0, output, outputLen, temp5.length);
        System.arraycopy(temp2, 0, output, outputLen + temp5.length, this.pendingLength - this.blockSize);
        return output;
    }

    protected abstract void processBlock() throws Exception;

    public void setInitVector(byte[] key, byte[] iv, byte[] output, int offset) {
    }

    public byte[] process(byte[] input, int offset, int length) throws Exception {
        if (offset + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }
        if (this.direct) {
            byte[] bytes = new byte[length];
            processDirect(input, offset, length, bytes, 0);
            return bytes;
        }
        if (this.mode == 5) {
            return decryptCts(input, offset, length);
        }
        // Modes 3 and 4 take any length; the other block paths need whole blocks.
        if ((this.mode != 4) && (this.mode != 3) && (length % this.blockSize != 0)) {
            throw new Exception("Length must be a multiple of InputBlockSize.");
        }
        byte[] temp = new byte[length];
        processBlocks(input, offset, length, temp, 0);

        if ((this.mode != 4) && (this.mode != 3)) {
            int padlen = 0;
            // Padding types 2, 4 and 5 read the count from the last byte, so a final byte of 4
            // drops 4 bytes; type 3 counts trailing zero bytes; type 1 and unknown types strip
            // nothing.
            switch (this.padding) {
                case 2:
                case 4:
                case 5:
                    padlen = temp[temp.length - 1];
                    break;
                case 3:
                    while ((temp.length > padlen) && (temp[(temp.length - (1 + padlen))] == 0)) {
                        ++padlen;
                    }
                    break;
                case 1:
                default:
                    break;
            }

            // A count longer than the data is reported as a padding error.
            if (padlen > temp.length) {
                throw new CryptoException3("Invalid padding. This may be an indication that the key is incorrect.");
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
