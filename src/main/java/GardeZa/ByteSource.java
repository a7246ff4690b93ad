package GardeZa;

/** 
 * A stream interface over byte arrays. 
 *
 */
public interface ByteSource
{
    /**
     * Checks the byte at the current position against the specified value.
     *
     * @param target the target value
     */
    public boolean readFlag(int target) throws Exception;

    /**
     * Reads a value at the current position of the stream.
     */
    public int readInt() throws Exception;

    /** 
     * Skips forward <code>count</code> bytes.
     *
     * @param count the number of bytes to seek forward
     */
    public void skip(int count) throws Exception;

    /**
     * Reads a short value at the current position of the stream.
     */
    public int readShort() throws Exception;

    /** Returns true when there is no more data available to be read, otherwise false.
     *
     * @return true if there is no more data available to be read, otherwise false
     */
    public boolean isEndOfData() throws Exception;

    /** Returns <code>true</code> if this byte source contains additional data.
     *
     * @return <code>true</code> if this byte source contains additional data.
     */
    public boolean hasMore() throws Exception;

    /** Returns <code>true</code> if this byte source has been closed.
     *
     * @return <code>true</code> if this byte source is closed, otherwise <code>false</code>
     */
    public boolean isClosed();

}
