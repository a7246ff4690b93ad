/*
 * Shared state for a block codec: an input window over a byte array (buffer, offset, exclusive
 * limit), an output bit buffer in source, a running byte total and a numeric state. Subclasses
 * consume input through writeBytes, and callers drain output with readBytes, which adds to
 * totalBytes, or with flushBytes, which first closes any partial bits. markReady sets state 1,
 * markDone sets 3, reset returns it to 0, and needsFlush tests for 2.
 */
package GardeZa;

abstract class BlockCodec
{
    int state;
    byte[] buffer;
    int offset;
    int limit;
    BitBuffer3 source;
    long totalBytes;
    byte[] workBuffer;
    int readOut;
    int writeIn;

    public void reset()
    {
        state = 0;
        totalBytes = 0L;

        source.reset();

        readOut = 1;
        writeIn = 1;
    }

    public boolean isFinished()
    {
        // Finished only when the whole input window is consumed and the bit buffer has nothing
        // left to read.
        return offset == limit && source.isEmpty();
    }

    public boolean needsFlush()
    {
        return state == 2 && source.isEmpty();
    }

    public boolean isIdle()
    {
        return state == 0 && source.isEmpty();
    }

    public int readBytes(byte[] outputBuffer, int outputOffset, int count)
    {
        int bytesRead = source.readBytes(outputBuffer, outputOffset, count);
        totalBytes += bytesRead;
        return bytesRead;
    }

    public int flushBytes(byte[] outputBuffer, int outputOffset, int count)
    {
        // Only a partial bit group triggers the closing marker, so flushing with no pending bits
        // just drains what is already buffered.
        if (source.bits > 0)
        {
            // Close the pending bits with a 0x0000/0xFFFF marker before draining.
            source.writeBits(0, 3);
            source.flushBits();

            source.writeBits(0, 16);
            source.writeBits(65535, 16);
        }
        return source.readBytes(outputBuffer, outputOffset, count);
    }

    public abstract int writeBytes(byte[] inputBuffer, int inputOffset, int inputLength) throws ProtocolException;

    public void setBuffer(byte[] newBuffer, int newOffset, int newLength)
    {
        buffer = newBuffer;
        offset = newOffset;
        // The stored limit is exclusive, so setBuffer(b, 10, 5) gives offset 10 and limit 15.
        limit = newOffset + newLength;
    }

    public void markReady()
    {
        state = 1;
    }

    public void markDone()
    {
        state = 3;
    }
}
