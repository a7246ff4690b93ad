package LanneTro;

/**
 * Base for block-mode codecs: it checks bounds, truncates the length to whole blocks and
 * dispatches on the mode number.
 */
abstract class BlockModeCodec implements StreamCodec {

    protected boolean forEncryption = false;
    protected int tagLength = 0;
    protected int blockSize = 0;
    protected int mode = 2;
    protected int padding = 1;
    protected byte[] block = null;
    protected boolean padded = false;
    protected byte[] buffer = null;
    protected byte[] key = null;
    protected boolean bypass = false;
    protected int bufferLength = 0;
    protected boolean flag = true;

    protected BlockModeCodec(byte[] key, int blockSize, int tagLength, int mode, int padding)
    {
        this.blockSize = blockSize;
        this.tagLength = tagLength;
        this.mode = mode;
        this.padding = padding;

        // The key is cloned, so later changes to the caller's array do not reach the cipher.
        this.key = key != null ? key.clone() : null;

        block = new byte[this.blockSize];
        // The buffer holds up to two blocks for the mode 5 path.
        buffer = new byte[this.blockSize * 2];
        bufferLength = 0;
        flag = true;
    }

    @Override
    public boolean needsInput()
    {
        return forEncryption;
    }

    @Override
    public boolean isFinished()
    {
        return padded;
    }

    @Override
    public int getInputSize()
    {
        return blockSize;
    }

    @Override
    public int getBlockSize()
    {
        // Returns tagLength, not blockSize.
        return tagLength;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    @Override
    public int transform(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception
    {
        // The output check uses the input length, because every mode writes one output byte per
        // input byte.
        if (offset + length > input.length)
            throw new Exception("Input offset and length combination goes beyond bounds of array.");
        if (outoffset + length > output.length)
            throw new Exception("Output offset and length combination goes beyond bounds of array.");

        if (bypass) {
            processBypass(input, offset, length, output, outoffset);
            return length;
        }

        // Modes 3, 4 and 5 take any length; the other modes round down to whole blocks, so with
        // 16-byte blocks 37 bytes becomes 32.
        if (mode != 4 && mode != 3 && mode != 5)
            length = length / blockSize * blockSize;

        return this.processMode(input, offset, length, output, outoffset);
    }

    public int processMode(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception
    {
        if (mode == 2) {

            processEcb(input, offset, length, output, outoffset);
        } else if (mode == 1) {

            processCbc(input, offset, length, output, outoffset);
        } else if (mode == 3) {

            // The flag selects the CFB or OFB routine for mode 3, and the CTR or CTR-decrypt
            // routine for mode 4.
            if (flag)
                processCfb(input, offset, length, output, outoffset);
            else
                processOfb(input, offset, length, output, outoffset);
        } else if (mode == 4) {

            if (flag)
                processCtr(input, offset, length, output, outoffset);
            else
                processCtrDecrypt(input, offset, length, output, outoffset);
        } else if (mode == 5) {

            return processBuffered(input, offset, length, output, outoffset);
        }
        return length;
    }

    protected int processBuffered(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception
    {
        int taken = 0;
        // At most two blocks are always kept back; with 16-byte blocks, 10 buffered bytes and 40
        // new ones, taken is 32 and 18 bytes stay buffered.
        while ((bufferLength + length) - taken > (blockSize * 2)) {
            taken += blockSize;
        }
        if (taken > 0) {
            byte[] buff = new byte[bufferLength + length];
            System.arraycopy(buffer, 0, buff, 0, bufferLength);
            System.arraycopy(input, offset, buff, bufferLength, length);
            input = buff;
            processCbc(input, 0, taken, output, outoffset);
            bufferLength = input.length - taken;
            System.arraycopy(input, taken, buffer, 0, bufferLength);
        } else {
            System.arraycopy(input, offset, buffer, bufferLength, length);
            bufferLength += length;
        }
        // Returns only the number of bytes written this call, which can be zero while the input is
        // still being buffered.
        return taken;
    }

    @Override
    public abstract byte[] transformAll(byte[] input, int offset, int length)
        throws Exception;

    protected abstract void processEcb(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception;

    protected abstract void processCbc(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception;

    protected abstract void processCfb(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception;

    protected abstract void processOfb(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception;

    protected abstract void processCtr(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception;

    protected abstract void processCtrDecrypt(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception;

    protected abstract void processBypass(byte[] input, int offset, int length, byte[] output, int outoffset)
        throws Exception;

    protected abstract byte[] processLast(byte[] input, int offset, int length)
        throws Exception;

}
