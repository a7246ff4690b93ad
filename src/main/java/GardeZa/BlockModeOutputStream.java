package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Deflating output stream in the GZIP file format (RFC 1952): a ten-byte header before the
 * encoded data, and the CRC-32 and the size of the uncompressed bytes (both little-endian) after
 * it. The write side of GzipHeaderInputStream.
 */
class BlockModeOutputStream extends EncodingOutputStream2
{
    // Magic, compression method 8 (deflate), no flags, no modification time, no extra flags,
    // operating system unknown.
    private static byte[] HEADER = new byte[] { 0x1F, (byte)0x8B, 8, 0, 0, 0, 0, 0, 0, (byte)0xFF };

    private CrcChecksum checksum = new CrcChecksum();

    private long size = 0;

    public BlockModeOutputStream(OutputStream out)
    {
        super(out);
    }

    @Override
    public void write(byte[] values, int offset, int length) throws IOException
    {
        super.write(values, offset, length);
        // The trailer covers the bytes given by the caller, not the encoded output.
        checksum.update(values, offset, length);
        size += length;
    }

    @Override
    protected void beginOutput() throws IOException
    {
        writer.write(HEADER, 0, HEADER.length);
    }

    @Override
    protected void endOutput() throws IOException
    {
        byte[] trailer = new byte[8];
        long crc = checksum.getValue();
        for (int i = 0; i < 4; i++)
        {
            trailer[i] = (byte)(crc >>> (8 * i));
            trailer[4 + i] = (byte)(size >>> (8 * i));
        }
        writer.write(trailer, 0, trailer.length);
    }
}
