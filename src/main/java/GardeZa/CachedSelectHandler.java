package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Deflating output stream in the zlib format: a two-byte header before the encoded data and the
 * Adler-32 checksum of the uncompressed bytes after it. The write side of ZlibInputStream.
 */
class CachedSelectHandler extends EncodingOutputStream2
{
    private static byte[] HEADER = new byte[] { 0x78, (byte)0x9C };

    private Adler32Checksum checksum = new Adler32Checksum();

    private boolean syncFlush = true;

    public CachedSelectHandler(OutputStream out)
    {
        super(out);
    }

    /**
     * Sets the compression level of the encoder.
     */
    public void setLevel(int level)
    {
        setCompressionLevel(level);
    }

    /**
     * With sync flush, flush ends the pending deflate block on a byte boundary so that all bytes
     * written so far can be inflated; without it, flush only passes on what is already encoded.
     */
    public void setSyncFlush(boolean value)
    {
        syncFlush = value;
    }

    @Override
    public void flush() throws IOException
    {
        if (syncFlush || closed)
            super.flush();
        else
            writer.flush();
    }

    @Override
    public void write(byte[] values, int offset, int length) throws IOException
    {
        super.write(values, offset, length);
        // The checksum covers the bytes given by the caller, not the encoded output.
        checksum.update(values, offset, length);
    }

    @Override
    protected void beginOutput() throws IOException
    {
        writer.write(HEADER, 0, HEADER.length);
    }

    @Override
    protected void endOutput() throws IOException
    {
        byte[] data = checksum.toBytes();
        writer.write(data, 0, data.length);
    }
}
