/*
 * Compresses through DeflatingStream and frames the result as zlib: two fixed header bytes before
 * the compressed data and the Adler-32 checksum of all uncompressed input after it. The second
 * constructor passes argWriteHeader on to setWriteHeader.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

// Zlib stream: writes the zlib header before and an Adler-32 checksum after the compressed data.
public class ZlibOutputStream extends DeflatingStream
{
    private static byte[] ZLIB_HEADER = {0x78, (byte)0x9c};

    private Adler32Checksum2 checksum;

    public ZlibOutputStream(OutputStream argOutputStream)
    {
        super(argOutputStream);
        this.checksum = new Adler32Checksum2();
    }

    public ZlibOutputStream(OutputStream argOutputStream, boolean argWriteHeader)
    {
        super(argOutputStream);
        this.checksum = new Adler32Checksum2();
        super.setWriteHeader(argWriteHeader);
    }

    @Override public void write(byte[] argBuffer, int argOffset, int argLen) throws IOException
    {
        // The checksum covers the bytes as given by the caller, before compression.
        super.write(argBuffer, argOffset, argLen);
        this.checksum.update(argBuffer, argOffset, argLen);
    }

    @Override protected void writeHeader() throws IOException
    {
        baseStream.write(ZLIB_HEADER, 0, ZLIB_HEADER.length);
    }

    @Override protected void writeTrailer() throws IOException
    {
        byte[] c = this.checksum.getBytes();
        baseStream.write(c, 0, c.length);
    }
}
