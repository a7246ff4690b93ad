/*
 * Deflating output stream that adds zlib framing: a fixed two-byte header, and an Adler-32 trailer
 * computed over the bytes passed to write.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

public class ZlibOutputStream extends DeflaterBase {
    static private byte[] ZLIB_HEADER = new byte[] { (byte) 0x78, (byte) 0x9C };
    private Adler32Checksum checksum = new Adler32Checksum();

    public ZlibOutputStream(OutputStream os) {
        super(os);
    }

    public ZlibOutputStream(OutputStream os, boolean noHeader) {
        super(os);
        setNoHeader(noHeader);
    }

    public void write(byte[] buf, int start, int len)
        throws IOException
    {
        super.write(buf, start, len);
        // The checksum covers the uncompressed input. It is updated after the base class has
        // consumed the same range.
        checksum.update(buf, start, len);
    }

    protected void writeHeader() throws IOException {
        this.out.write(ZLIB_HEADER, 0, ZLIB_HEADER.length);
    }

    protected void writeTrailer() throws IOException {
        // The trailer holds the checksum bytes in the order getBytes returns them.
        byte[] checksumBytes = checksum.getBytes();
        this.out.write(checksumBytes, 0, checksumBytes.length);
    }
}
