package LanneTro;

/**
 * Base for streaming transforms that read from a direct input buffer and
 * write through a bit buffer.
 */
abstract class AbstractStreamCodec {

    int state;

    byte[] input;

    long outputCount;

    int inputEnd;

    int inputPos;

    BitOutputBuffer2 bitOutput;

    byte[] scratch;

    int pendingA;

    int pendingB;

    /**
     * Resets stream.
     */
    public void reset() {
        state = 0;
        outputCount = 0;
        bitOutput.reset();
        // Both pending counters restart at 1, not 0.
        pendingA = 1;
        pendingB = 1;
    }

    /**
     * Returns true if there is no remaining input to be read.
     * 
     * @return True if the input buffer is drained.
     */
    public boolean isInputConsumed() {
        // This also waits for buffered output to drain; readByte checks the input bounds on its
        // own.
        return (inputPos == inputEnd) && bitOutput.isEmpty();
    }

    /**
     * Returns true if the state is 2 and no output is pending.
     */
    public boolean isFinishing() {
        return (state == 2) && bitOutput.isEmpty();
    }

    /**
     * Returns true if the state is 0 and no output is pending.
     */
    public boolean isFlushed() {
        return (state == 0) && bitOutput.isEmpty();
    }

    /**
     * Copies output into the supplied buffer, adds it to the output count and
     * returns the number of bytes copied.
     */
    public int countOutput(byte[] dest, int off, int len) {
        int nbytes = bitOutput.readInto(dest, off, len);
        outputCount += nbytes;
        return nbytes;
    }

    /**
     * Terminates any pending bits with a trailer, then copies output into the
     * supplied buffer and returns the number of bytes copied.
     */
    public int flushOutput(byte[] dest, int off, int len) {
        // A partial bit run is closed with three zero bits and padded to a byte boundary, then
        // followed by 0x0000 and 0xFFFF as 16-bit fields.
        if (bitOutput.bitCount > 0) {
            bitOutput.writeBits(0, 3);
            bitOutput.flushBits();
            bitOutput.writeBits(0, 16);
            bitOutput.writeBits(0xffff, 16);
        }

        return bitOutput.readInto(dest, off, len);
    }

    /**
     * Transforms the input and fills the internal output buffer with transformed bytes.
     * 
     * @return The number of bytes processed.
     */
    public abstract int transform(byte[] output, int offset, int bufferSize) throws EncodingException;

    /**
     * Sets the block of bytes to be read as input.
     * 
     * @param buffer
     *            Byte array containing data to process.
     * @param offset
     *            The offset within the buffer of the data to process.
     * @param source
     *            The number of bytes to be processed.
     */
    public void setInput(byte[] buffer, int offset, int source) {
        input = buffer;
        inputPos = offset;
        // inputEnd is exclusive; for example, offset 4 and length 10 read positions 4 through 13.
        inputEnd = offset + source;
    }

    /**
     * Indicates that the stream is being finished.
     */
    public void beginFinish() {
        state = 1;
    }

    /**
     * Tells stream that no further input will be written.
     */
    public void endStream() {
        state = 3;
    }

    /**
     * Returns the next unprocessed input byte. If the input buffer is exhausted, this method returns
     * -1.
     */
    int readByte() {
        if (inputPos < inputEnd) {
            return input[inputPos++] & 0xff;
        }

        return -1;
    }
}
