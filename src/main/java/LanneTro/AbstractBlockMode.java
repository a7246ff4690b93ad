/*
 * Implements the shared part of the block-cipher modes. processBlock checks that both arrays can
 * hold len bytes from their offsets and sends the whole request to processBypassBlocks when bypass
 * is set. Otherwise it trims len to whole blocks for modes 1 and 2 and lets processMode dispatch
 * on mode to the abstract per-mode methods that subclasses supply. Mode 5 instead holds input in a
 * two-block buffer and encrypts only the blocks it can release, so its return value can be smaller
 * than len.
 */
package LanneTro;

abstract class AbstractBlockMode implements BlockTransform2 {
    protected boolean streaming = false;
    protected boolean encrypting = false;
    protected int blockSize = 0;
    protected int mainBlockSize = 0;
    protected byte[] inputBuffer = null; // always 1 block
    protected byte[] iv = null;
    protected int mode = 2;
    protected int padding = 1;
    protected boolean bypass = false;
    /**
     * Holds pending mode-5 input, and bufferCount counts its valid leading bytes. processBuffered
     * keeps that count at most 2 * blockSize, which is exactly the array's length.
     */
    protected byte[] buffer = null;
    protected int bufferCount = 0;
    protected boolean flag = true;

    protected AbstractBlockMode(byte[] iv, int blockSize, int mainBlockSize, int mode, int padding) {
        this.blockSize = blockSize;
        this.mainBlockSize = mainBlockSize;
        this.mode = mode;
        this.padding = padding;
        this.iv = iv != null ? iv.clone() : null;
        this.inputBuffer = new byte[this.blockSize];
        buffer = new byte[this.blockSize * 2]; // 2 blocks
        bufferCount = 0;
        flag = true;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Writes flag rather than encrypting. Only flag is read by processMode, where it chooses the
     * encrypt or decrypt routine for modes 3 and 4.
     */
    public void setEncrypting(boolean encrypt) {
        this.flag = encrypt;
    }

    @Override
    public int processBlock(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
        if (inOff + len > input.length) {
            throw new Exception("Input offset and length combination goes beyond bounds of array.");
        }

        if (outOff + len > output.length) {
            throw new Exception("Output offset and length combination goes beyond bounds of array.");
        }

        // Bypass is checked before the rounding below, so it receives the full len and reports it
        // unchanged.
        if (bypass) {
            processBypassBlocks(input, inOff, len, output, outOff);

            return len;
        }

        if (mode != 4 && mode != 3 && mode != 5) // Not stream or buffered mode
        {
            // For example, blockSize 16 and len 40 give 32. The trailing 8 bytes are not
            // processed, and the caller sees 32 returned.
            len = (len / blockSize) * blockSize; // Round down
        }

        return processMode(input, inOff, len, output, outOff);
    }

    public int transform(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception { return processBlock(input, inOff, len, output, outOff); }

// return number of bytes output
    public int processMode(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
        if (mode == 2) // cipher block chaining
        {
            processCbcBlocks(input, inOff, len, output, outOff);
        } else if (mode == 1) // Electronic codebook
        {
            processEcbBlocks(input, inOff, len, output, outOff);
        } else if (mode == 3) {
            if (flag == true) {
                encryptCfbBlocks(input, inOff, len, output, outOff);
            } else {
                decryptCfbBlocks(input, inOff, len, output, outOff);
            }
        } else if (mode == 4) // stream
        {
            if (flag == true)
            {
                encryptOfbBlocks(input, inOff, len, output, outOff);
            } else {
                decryptOfbBlocks(input, inOff, len, output, outOff);
            }
        } else if (mode == 5) {
            // Only mode 5 can return a count other than the len passed in.
            return processBuffered(input, inOff, len, output, outOff);
        }

        return len;
    }

    protected int processBuffered(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception {
        int processedCount = 0;
        // Releases whole blocks while more than two blocks would still be pending. For example,
        // with blockSize 8, bufferCount 10 and len 20 the total is 30. processedCount goes to 8
        // (22 left), then 16 (14 left), and stops, so 16 bytes are encrypted and 14 are kept.
        while ((bufferCount + len - processedCount) > 2 * blockSize) {
            processedCount += blockSize;
        }

        if (processedCount > 0) {
            // Joins the pending bytes and the new input, so a released block can straddle the
            // boundary between them.
            byte[] combined = new byte[bufferCount + len];
            System.arraycopy(buffer, 0, combined, 0, bufferCount);
            System.arraycopy(input, inOff, combined, bufferCount, len);

            // Mode 5 always goes through the ECB routine, whatever flag holds.
            processEcbBlocks(combined, 0, processedCount, output, outOff);

            // The remainder is at most 2 * blockSize, so it fits back into buffer.
            bufferCount = combined.length - processedCount;
            System.arraycopy(combined, processedCount, buffer, 0, bufferCount);
        } else {
            // Nothing is released here: the total is at most two blocks, so the append fits and
            // zero is returned.
            System.arraycopy(input, inOff, buffer, bufferCount, len);
            bufferCount += len;
        }

        return processedCount;
    }

    protected abstract void processCbcBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void processEcbBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void encryptCfbBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void decryptCfbBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void encryptOfbBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void decryptOfbBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;

    protected abstract void processBypassBlocks(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception;
}
