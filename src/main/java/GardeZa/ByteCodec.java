/*
 * Base for byte codecs that share an input window and an output engine. setInput or setInputRange
 * points at the bytes, readByte walks them for the abstract process, and output gathers in engine,
 * drained by decodeInto or finishInto. reset, start and stop move state among STATE_INIT,
 * STATE_ACTIVE and STATE_CLOSED.
 */
package GardeZa;

abstract class ByteCodec
{
    byte[] sourceBytes;
    int sourcePos;
    int sourceEnd;
    BitOutputBuffer engine;

    byte[] scratch;
    int stage;
    int headerType;
    long totalBytes;
    int state;

    static final int STATE_INIT      = 0;
    static final int STATE_ACTIVE    = 1;
    static final int STATE_FLUSHED   = 2;
    static final int STATE_CLOSED    = 3;

    static final int MAX_UNSIGNED_SHORT = 65535;
    static final short SENTINEL = (short)0xFFFF;
    static final int BLOCK_SIZE = 257;

    public void reset()
    {
        state = STATE_INIT;
        totalBytes = 0;
        engine.reset();
        stage = 1;
        headerType = 1;
    }

    public long getTotalBytes()
    {
        return totalBytes;
    }

    public boolean isInputExhausted()
    {
        return sourcePos == sourceEnd  &&  engine.isEmpty();
    }

    public boolean isDone()
    {
        return state == STATE_FLUSHED  &&  engine.isEmpty();
    }

    public boolean isIdle()
    {
        return state == STATE_INIT  &&  engine.isEmpty();
    }

    public int decodeInto(byte[] buffer, int offset, int length)
    {
        int count = engine.read(buffer, offset, length);
        // Only bytes drained here are counted in totalBytes.
        totalBytes += count;
        return count;
    }

    public int finishInto(byte[] buffer, int offset, int length)
    {
        // pad pending bits with an empty block before draining the buffer
        if (engine.bitCount > 0)
        {
            // The sequence is a zero 3-bit header, then flushBits to reach a byte boundary, then a
            // 16-bit length of 0 followed by 65535, its one's complement.
            engine.writeBits(0, 3);

            engine.flushBits();

            engine.writeBits(0, 16);

            engine.writeBits(MAX_UNSIGNED_SHORT, 16);
        }

        int count = engine.read(buffer, offset, length);
        return count;
    }

    public abstract int process(byte[] input, int offset, int length) throws ErrorUtil;

    public void setInput(byte[] input)
    {
        setInputRange(input, 0, input.length);
    }

    public void setInputRange(byte[] input, int offset, int length)
    {
        sourceBytes = input;
        sourcePos = offset;
        sourceEnd = offset + length;
    }

    public void start()
    {
        state = STATE_ACTIVE;
    }

    public void stop()
    {
        state = STATE_CLOSED;
    }

    int readByte()
    {
        // Masking with 0xFF gives 0..255, so a stored byte of -1 reads as 255 and never collides
        // with the -1 end-of-input result.
        if( sourcePos < sourceEnd)
            return sourceBytes[sourcePos++] & 0xFF;
        else
            return -1;
    }

    public static final int DEFAULT_LIMIT = 1000;
}
