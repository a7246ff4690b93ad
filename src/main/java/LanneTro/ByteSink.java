package LanneTro;

/**
 * Abstraction for a sequential byte consumer.
 */
interface ByteSink {

    /**
     * Writes {@code length} bytes from {@code source} starting at
     * {@code offset}.
     *
     * @param source
     *            the source array.
     * @param offset
     *            the offset in the source array.
     * @param length
     *            the number of bytes to write to the sink.
     */
    public void write(byte[] source, int offset, int length) throws java.io.IOException;
}
