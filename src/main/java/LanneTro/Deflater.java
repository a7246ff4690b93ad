package LanneTro;

/**
 * Raw deflate compressor of the SSH transport's "zlib" compression, handing on to
 * java.util.zip.Deflater (the zlib header is written by the transport). After startBlock the
 * deflate calls compress all input given so far and end on a byte boundary (a sync flush), so the
 * other side can inflate each packet as it arrives; the stream itself is never finished.
 */
class Deflater
{
    private final java.util.zip.Deflater deflater =
        new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION, true);
    private int flushMode = java.util.zip.Deflater.NO_FLUSH;

    public void setInput(byte[] input, int offset, int length)
    {
        deflater.setInput(input, offset, length);
    }

    public void startBlock()
    {
        flushMode = java.util.zip.Deflater.SYNC_FLUSH;
    }

    /**
     * Writes compressed data into output and returns its length.
     */
    public int deflate(byte[] output, int offset, int length)
    {
        return deflater.deflate(output, offset, length, flushMode);
    }

    public boolean needsInput()
    {
        return deflater.needsInput();
    }

    /**
     * Writes what is still held back, ending on a byte boundary, and returns its length.
     */
    public int flush(byte[] output, int offset, int length)
    {
        flushMode = java.util.zip.Deflater.NO_FLUSH;
        return deflater.deflate(output, offset, length, java.util.zip.Deflater.SYNC_FLUSH);
    }
}
