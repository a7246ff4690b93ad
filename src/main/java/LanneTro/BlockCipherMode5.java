/*
 * The chaining register lives in key, and every loop here copies data into workingBlock, runs
 * processBlock, and combines the result with that register. transformFinalBlock is the public
 * path: it checks bounds, then uses processDirect when direct is set, processCtsBlocks for mode 5,
 * and otherwise processBlocks followed by padding removal. Modes 3 and 4 work over bytes and copy
 * the register back into key at the end, so consecutive calls continue one stream; the other modes
 * need whole blocks.
 */
package LanneTro;

/**
 * Shared block-mode loops; a subclass supplies processBlock, which transforms workingBlock in
 * place.
 */
abstract class BlockCipherMode5 extends BufferedBlockCipher
{

    /**
     * Must transform exactly workingBlock, which every loop below fills before the call and reads
     * after.
     */
    abstract protected void processBlock() throws Exception;
    

    protected BlockCipherMode5(byte[] initialVector, int flags, int inputBlockSize, int padding, int cipherMode)
    {
        super(initialVector, flags, inputBlockSize, padding, cipherMode);
    }


    @Override
    protected void processModeTwo(byte[] input, int inOff, int length, byte[] output, int outOff) throws Exception
    {
        // Each block is transformed on its own with no register involved, so length must be a
        // whole number of blocks, which transformFinalBlock checks for this kind of mode.
        while (length > 0) {
            System.arraycopy(input, inOff, this.workingBlock, 0, this.blockSize);
            inOff += this.blockSize;
            processBlock();
            System.arraycopy(this.workingBlock, 0, output, outOff, this.blockSize);
            outOff += this.blockSize;
            length -= this.blockSize;
        }
    }


    @Override
    protected void processModeOne(byte[] input, int inOff, int length, byte[] output, int outOff) throws Exception
    {
        // Output block i is transform(input i) XOR register, and the register then becomes input
        // block i; with blockSize 8, the second output is transform(in2) XOR in1.
        while (length > 0) {
            System.arraycopy(input, inOff, this.workingBlock, 0, this.blockSize);
            processBlock();

            for (int i = 0; i < this.blockSize; ++i) {
                this.workingBlock[i] = (byte) (this.workingBlock[i] ^ this.key[i]);
                // The register byte is replaced only after the XOR has used its old value at the
                // same index.
                this.key[i] = input[inOff++];
            }

            System.arraycopy(this.workingBlock, 0, output, outOff, this.blockSize);
            outOff += this.blockSize;
            length -= this.blockSize;
        }
    }


    @Override
    protected void encryptModeThree(byte[] input, int inOff, int length, byte[] output, int outOff) throws Exception
    {
        // Keystream is built from iv in workingBlock, and the state is written back to iv at the
        // end so a later call continues the stream.
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);

        while (length > 0) {
            // The register is transformed again for each chunk without mixing in any data, so the
            // keystream depends only on the starting register.
            processBlock();

            int blockChunk = Math.min(length, this.blockSize);

            // n and length both move once per byte, so the final chunk can be shorter than a
            // block; length 20 with blockSize 8 gives chunks of 8, 8 and 4.
            for (int n = 0; n < blockChunk; --length) {
                output[outOff++] = (byte) (this.workingBlock[n++] ^ input[inOff++]);
            }
        }

        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
    }


    @Override
    protected void decryptModeThree(byte[] input, int inOff, int length, byte[] output, int outOff) throws Exception
    {
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
        // temp keeps the register from before processBlock, because processBlock overwrites
        // workingBlock.
        byte[] temp = new byte[this.blockSize];

        // One transform per byte: only the first transformed byte is used, then the register
        // shifts left by one byte from the saved copy.
        while (length > 0) {
            System.arraycopy(this.workingBlock, 0, temp, 0, this.blockSize);
            processBlock();
            output[outOff++] = (byte) (this.workingBlock[0] ^ input[inOff++]);
            --length;
            // This must run before the copy below, because that copy overwrites workingBlock[0],
            // the byte being appended to the end.
            this.workingBlock[this.blockSize - 1] = this.workingBlock[0];
            System.arraycopy(temp, 1, this.workingBlock, 0, this.blockSize - 1);
        }

        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
    }


    @Override
    protected void decryptModeFour(byte[] input, int inOff, int length, byte[] output, int outOff) throws Exception
    {
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);
        byte[] temp = new byte[this.blockSize];

        // Same one-byte shift as the mode-three decrypt, except that the byte appended to the
        // register is the input byte, so the register follows the incoming data.
        while (length > 0) {
            System.arraycopy(this.workingBlock, 0, temp, 0, this.blockSize);
            processBlock();
            // The output byte is taken from workingBlock[0] before the copy at the end of the
            // iteration overwrites it.
            byte plaintextByte = (byte) (this.workingBlock[0] ^ input[inOff]);
            this.workingBlock[this.blockSize - 1] = input[inOff++];
            output[outOff++] = plaintextByte;
            --length;
            System.arraycopy(temp, 1, this.workingBlock, 0, this.blockSize - 1);
        }

        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
    }


    @Override
    protected void encryptModeFour(byte[] input, int inOff, int length, byte[] output, int outOff) throws Exception
    {
        System.arraycopy(this.key, 0, this.workingBlock, 0, this.blockSize);

        // Each transformed byte is XORed with the input, and the input byte then takes its place,
        // so the next transform runs on the previous chunk's input.
        while (length > 0) {
            processBlock();

            int blockChunk = Math.min(length, this.blockSize);

            for (int n = 0; n < blockChunk; --length) {
                // The result is saved before the register slot is overwritten with the input byte.
                byte plaintextByte = (byte) (this.workingBlock[n] ^ input[inOff]);
                this.workingBlock[n++] = input[inOff++];
                output[outOff++] = plaintextByte;
            }
        }

        System.arraycopy(this.workingBlock, 0, this.key, 0, this.blockSize);
    }


    @Override
    protected void processDirect(byte[] input, int inOff, int length, byte[] output, int outOff) throws Exception
    {
        // The working block is sized to the whole input, so processBlock sees all length bytes at
        // once; it is reallocated only when the length changes.
        if ((this.workingBlock == null) || (this.workingBlock.length != length)) {
            this.workingBlock = new byte[length];
        }

        System.arraycopy(input, inOff, this.workingBlock, 0, length);
        processBlock();
        System.arraycopy(this.workingBlock, 0, output, outOff, length);
    }


    protected byte[] processCtsBlocks(byte[] input, int inOff, int length) throws Exception
    {
        // processBlocks returns how many output bytes it produced; the held-back tail is then read
        // from pending, which must be longer than one block.
        byte[] output = new byte[length + this.pendingLength];
        int lengthToEncrypt = processBlocks(input, inOff, length, output, 0);

        if (this.pendingLength <= this.blockSize) {
            throw new Exception("CTS require the cipher text to be longer than one block.");
        }

        // The register is saved because both processModeOne calls below overwrite key, and it is
        // restored between them.
        byte[] tmpIv = new byte[this.blockSize];
        System.arraycopy(this.key, 0, tmpIv, 0, this.blockSize);
        // The short final fragment becomes the register; with blockSize 8 and pendingLength 13,
        // key gets pending[8..12] and then key[5..7] is zeroed.
        System.arraycopy(this.pending, this.blockSize, this.key, 0, this.pendingLength - this.blockSize);

        // Pad out short ciphertext
        for (int n = this.pendingLength - this.blockSize; n < this.blockSize; ++n) {
            this.key[n] = 0;
        }

        byte[] lastBlock = new byte[this.blockSize];
        processModeOne(this.pending, 0, this.blockSize, lastBlock, 0);
        System.arraycopy(tmpIv, 0, this.key, 0, this.blockSize);
        byte[] last2BlockCipher = new byte[this.blockSize];
        System.arraycopy(this.pending, this.blockSize, last2BlockCipher, 0, this.pendingLength - this.blockSize);
        // The fragment is completed into a full block with lastBlock's trailing bytes; in the
        // 13-byte example that is 5 fragment bytes plus lastBlock[5..7].
        System.arraycopy(lastBlock, this.pendingLength - this.blockSize, last2BlockCipher, this.pendingLength - this.blockSize, (2 * this.blockSize) - this.pendingLength);
        byte[] last2Block = new byte[this.blockSize];
        processModeOne(last2BlockCipher, 0, this.blockSize, last2Block, 0);
        // The result is the bytes from processBlocks, then the full second-to-last block, then
        // only the first pendingLength - blockSize bytes of lastBlock.
        byte[] destinationBlocks = new byte[lengthToEncrypt + this.pendingLength];
        System.arraycopy(output, 0, destinationBlocks, 0, lengthToEncrypt);
        System.arraycopy(last2Block, 0, destinationBlocks, lengthToEncrypt, last2Block.length);
        System.arraycopy(lastBlock, 0, destinationBlocks, lengthToEncrypt + last2Block.length, this.pendingLength - this.blockSize);

        return destinationBlocks;
    }


    public void initialize(byte[] key, byte[] iv, byte[] salt, int size)
    {
    }


    /**
     * Forwards to transformFinalBlock, so each call is handled as a final block.
     */
    public byte[] process(byte[] input, int inOff, int length) throws Exception { return transformFinalBlock(input, inOff, length); }


    public byte[] transformFinalBlock(byte[] input, int inOff, int length) throws Exception
    {
        // A range that runs past the end of input is rejected before any work is done.
        if (inOff + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }

        // Direct mode skips mode dispatch and padding removal and returns exactly length bytes.
        if (this.direct) {
            byte[] output = new byte[length];
            processDirect(input, inOff, length, output, 0);
            return output;
        }

        if (this.mode == 5) {
            return processCtsBlocks(input, inOff, length);
        }

        // Modes 3 and 4 accept any length; other block modes need whole blocks, so 20 bytes with
        // blockSize 8 is rejected.
        if (this.mode != 4 && this.mode != 3 && length % this.blockSize != 0) {
            throw new Exception("Length must be a multiple of InputBlockSize.");
        }

        byte[] output = new byte[length];
        processBlocks(input, inOff, length, output, 0);

        if (this.mode != 4 && this.mode != 3) {
            int padLength = 0;

            switch (this.padding) {
                case 2:
                case 4:
                case 5:
                    // The last byte gives the pad count; a final byte of 3 removes the last three
                    // bytes.
                    padLength = output[output.length - 1];
                    break;
                // Zero padding counts trailing zero bytes, so an output that is all zeros trims to
                // an empty array.
                case 3:
                    // count trailing zero bytes
                    while (output.length > padLength && output[output.length - (1 + padLength)] == 0) {
                        padLength++;
                    }
                    break;
                default:
                    break;
            }

            // A pad count larger than the output cannot belong to valid padding, so it is reported
            // as a padding error.
            if (padLength > output.length) {
                throw new CryptoException3("Invalid padding. This may be an indication that the key is incorrect.");
            }

            if (padLength > 0) {
                byte[] trimmed = new byte[output.length - padLength];
                System.arraycopy(output, 0, trimmed, 0, trimmed.length);
                output = trimmed;
            }
        }

        return output;
    }
}
