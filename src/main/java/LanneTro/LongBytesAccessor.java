package LanneTro;

/**
 * Stores and gets long values using raw encoding.
 */
class LongBytesAccessor extends ByteOrderAccessor {

    /**
     * Stores the long integer value.
     * 
     * @param val
     *            The value to store.
     * @param buf
     *            The raw bytes.
     * @param offset
     *            The offset for the destination array.
     * @param len
     *            The length of the destination array.
     */
    @Override
    public void putLong(long val, byte[] buf, int offset, int len) {
        // The work is left to ByteUtils.putLong with the same offset and length.
        ByteUtils.putLong(val, buf, offset, len);
    }

    /**
     * Retrieves a long integer value.
     * 
     * @param buf
     *            The raw bytes.
     * @param offset
     *            The offset for the raw byte array.
     * @param len
     *            The length of the raw byte array.
     * @return A long integer.
     */
    @Override
    public long getLong(byte[] buf, int offset, int len) {
        // This reads back the bytes that putLong wrote, over the same offset and length.
        return ByteUtils.getLong(buf, offset, len);
    }
}
