package GardeZa;

/**
 * Used for manually respecting the Content-Length field in the response of a
 * HTTP like request.
 */
class BodyLengthTracker
{
    /**
     * Internal buffer.
     */
    private ByteBuffer2 buffer;

    /**
     * Length of the expected response.
     */
    private int expectedLength;

    /**
     * Number of bytes which have already been passed to onChunk().
     */
    private int consumedLength;

    /**
     * Creates a new instance of BodyLengthTracker.
     */
    public BodyLengthTracker()
    {
        buffer = new ByteBuffer2();

        reset();
    }

    /**
     * @return true if no response length is expected.
     */
    public boolean isDone()
    {
        return expectedLength == 0;
    }

    public boolean isComplete() { return isDone(); }

    /**
     * Resets this object in case the tracker needs to be reused.
     */
    public void reset()
    {
        buffer.clear();
        expectedLength = 0;
        consumedLength = 0;
    }

    /**
     * Sets the expected response length value.
     * @param length Expected length of the response.
     */
    public void setExpectedLength( int length )
    {
        expectedLength = length;
    }

    /**
     * Consume a byte array. When the valid data is found, the range will be
     * passed to onChunk().
     *
     * @param message byte array to consume.
     * @param offset
     * @param length
     * @return number of bytes consumed.
     */
    public int consume( byte[] message, int offset, int length )
    {
        int pos = offset;
        // All of length is appended, starting at offset in message.
        buffer.append( java.util.Arrays.copyOfRange( message, offset, offset + length ), length );

        while ( expectedLength > 0 && length > 0 )
        {
            // What is the current buffer size?

            int bufSize = buffer.size() - consumedLength;

            // Too few bytes so far: the whole input is reported as consumed and the bytes stay
            // buffered.
            if ( bufSize < expectedLength )
            {
                // We have not yet arrived at the expected response length.

                pos += length;
                break;
            }

            // Only the part of this input that completes the body is counted; e.g. buffer size 150
            // after appending 100 bytes, expected 60 and consumed 0 gives 100 + 60 + 0 - 150 = 10
            // bytes.
            int remaining = length + expectedLength + consumedLength - buffer.size();

            pos += remaining;

            length -= remaining;

            // Arrived the expected length point in the stream.

            int contentLength = expectedLength;
            byte[] data = buffer.getBytes();
            
            onChunk( data, consumedLength, contentLength );

            consumedLength += contentLength;
        }
        int consumedLength = pos - offset;

        return consumedLength;
    }

    /**
     * This method will be called when the body chunk for the response
     * has been completely arrived.
     *
     * @param message Message buffer
     * @param offset Offset in the buffer that contains the first character of
     * the response.
     * @param length Length of the chunk
     *
     */
    public void onChunk( byte[] message, int offset, int length )
    {
    }
}
