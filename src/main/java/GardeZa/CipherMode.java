/*
 * Base for block-cipher modes that share one dispatch path. transformBlock checks bounds, then
 * either hands every byte to processPassThrough or trims the length to whole blocks, except for
 * modes 3, 4 and 5, and calls processBlocks. processBlocks selects by mode: 2 calls processCbc, 1
 * calls processCfb, 3 and 4 call the OFB or CTR routine for the direction in encrypting, and 5
 * buffers input through bufferAndProcess. Subclasses supply the per-mode routines, processBytes
 * and finalBlock.
 */
package GardeZa;

abstract class CipherMode
    implements CipherInstance
{
    protected boolean finalised;
    protected boolean closed;
    protected int blockSize;
    protected int outputSize;
    protected byte inputBuffer[];
    protected byte iv[];
    protected int mode;
    protected int padding;
    protected boolean passThrough;
    protected byte carryBuffer[];
    protected int carryLength;
    protected boolean encrypting;

    /**
     * Fields get defaults first and are then overwritten by the arguments. The IV is cloned so
     * later changes to the caller's array do not reach it, and a null vector leaves iv null. The
     * input buffer holds one block and the carry buffer holds two.
     */
    protected CipherMode(byte vector[], int blockSize, int outputSize, int mode, int padding)
    {
        this.finalised = false;
        this.closed = false;
        this.blockSize = 0;
        this.outputSize = 0;
        this.inputBuffer = null;
        this.iv = null;
        this.mode = 2;
        this.padding = 1;
        this.passThrough = false;
        this.carryBuffer = null;
        this.carryLength = 0;
        this.encrypting = true;
        this.blockSize = blockSize;
        this.outputSize = outputSize;
        this.mode = mode;
        this.padding = padding;

        if (vector == null)
        {
            this.iv = null;
        }
        else
        {
            this.iv = (vector.clone());
        }

        inputBuffer = new byte[this.blockSize];
        carryBuffer = new byte[this.blockSize * 2];
        carryLength = 0;
        encrypting = true;
    }

    @Override
    public boolean isOpen()
    {
        return finalised;
    }

    @Override
    public boolean isFinished()
    {
        return closed;
    }

    @Override
    public int getBlockSize()
    {

        return blockSize;
    }

    @Override
    public int getOutputSize()
    {
        return outputSize;

    }

    /**
     * Sets the direction flag rather than padding; in this class it only chooses between the OFB
     * and CTR encrypt and decrypt routines.
     */
    public void setPadding(boolean encryption)
    {
        encrypting = encryption;
    }

    @Override
    public int transformBlock(byte inputBuffer[], int inputOffset, int inputLength, byte outputBuffer[], int outputOffset) throws Exception
    {
        // Both bounds checks use the length before rounding, so a range that would only fit after
        // trimming is still rejected.
        if (inputOffset + inputLength > inputBuffer.length)
        {
            throw new Exception("Input offset and length combination goes beyond bounds of array.");
        }

        if (outputOffset + inputLength > outputBuffer.length)
        {
            throw new Exception("Output offset and length combination goes beyond bounds of array.");
        }

        // Pass-through skips block trimming and reports the full input length as processed.
        if (passThrough)
        {
            processPassThrough(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
            return inputLength;
        }

        // Only OFB, CTR and buffered CFB take partial blocks; other modes round down to whole
        // blocks, so for blockSize 8 an input of 20 bytes is processed as 16.
        if (mode != 4 && mode != 3 && mode != 5)
        {
            int numBlocks = inputLength / blockSize;
            inputLength = numBlocks * blockSize;
        }

        return processBlocks(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
    }

    public int processBlocks(byte inputBuffer[], int inputOffset, int inputLength, byte outputBuffer[], int outputOffset) throws Exception
    {
        if (mode == 2)
        {
            processCbc(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
        }
        else if (mode == 1)
        {
            processCfb(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
        }
        else if (mode == 3)
        {
            if (encrypting)
            {
                encryptOfb(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
            }
            else
            {
                decryptOfb(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
            }
        }
        else if (mode == 4)
        {
            if (encrypting)
            {
                encryptCtr(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
            }
            else
            {
                decryptCtr(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
            }
        }
        else if (mode == 5)
        {
            return bufferAndProcess(inputBuffer, inputOffset, inputLength, outputBuffer, outputOffset);
        }

        // For every mode but 5 the returned count is the length passed in, already trimmed by
        // transformBlock. A mode number outside 1 to 5 calls no routine and returns that length
        // unchanged.
        return inputLength;
    }

    protected int bufferAndProcess(byte inputBuffer[], int inputOffset, int inputLength, byte outputBuffer[], int outputOffset) throws Exception
    {

        // Holds back up to two blocks in the carry buffer; only whole blocks beyond that are processed.
        int transformed = 0;

        // Keeps advancing by whole blocks while more than two blocks would remain. For example,
        // with blockSize 8, carryLength 4 and inputLength 20, the total is 24: one block is taken,
        // leaving 16, which is not over 16, so transformed is 8.
        while (carryLength + inputLength - transformed > blockSize * 2)
        {
            transformed += blockSize;
        }

        if (transformed > 0)
        {

            // Joins the carried bytes and the new input so processCfb sees one contiguous run
            // starting at the oldest byte.
            byte cfbBlock[] = new byte[carryLength + inputLength];

            System.arraycopy(carryBuffer, 0, cfbBlock, 0, carryLength);
            System.arraycopy(inputBuffer, inputOffset, cfbBlock, carryLength, inputLength);

            processCfb(cfbBlock, 0, transformed, outputBuffer, outputOffset);

            // Continuing the example, carryLength becomes 24 - 8 = 16, and bytes 8 to 23 move to
            // the front of the carry buffer. The loop guarantees this never exceeds two blocks.
            carryLength = cfbBlock.length - transformed;
            System.arraycopy(cfbBlock, transformed, carryBuffer, 0, carryLength);
        }
        else
        {

            // Here carryLength + inputLength is at most two blocks, so the append always fits the
            // carry buffer.
            System.arraycopy(inputBuffer, inputOffset, carryBuffer, carryLength, inputLength);
            carryLength += inputLength;
        }

        // The return counts output bytes written, not input consumed; all input is taken in, and
        // any excess stays in the carry buffer.
        return transformed;
    }

    @Override
    public abstract byte[] processBytes(byte input[], int inputOffset, int inputLength) throws Exception;

    protected abstract void processCbc(byte input[], int inputOffset, int inputLength, byte output[], int outputOffset) throws Exception;

    protected abstract void processCfb(byte input[], int inputOffset, int inputLength, byte output[], int outputOffset) throws Exception;

    protected abstract void encryptOfb(byte input[], int inputOffset, int inputLength, byte output[], int outputOffset) throws Exception;

    protected abstract void decryptOfb(byte input[], int inputOffset, int inputLength, byte output[], int outputOffset) throws Exception;

    protected abstract void encryptCtr(byte input[], int inputOffset, int inputLength, byte output[], int outputOffset) throws Exception;

    protected abstract void decryptCtr(byte input[], int inputOffset, int inputLength, byte output[], int outputOffset) throws Exception;

    protected abstract void processPassThrough(byte input[], int inputOffset, int inputLength, byte output[], int outputOffset) throws Exception;

    protected abstract byte[] finalBlock(byte input[], int inputOffset, int inputLength) throws Exception;
}
