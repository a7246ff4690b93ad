/*
 * Reads a zlib stream. It validates the two-byte header, decodes through the inherited token
 * manager with a GzipDecoder and a 4096-byte buffer, and keeps an Adler-32 checksum over the
 * decoded bytes returned by read. At finish it compares that checksum with the four trailing
 * bytes.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream2
extends AbstractTokenManager {
    private boolean headerRead = false;
    private static int checksumLength = 4;
    private Adler32Checksum checksum = new Adler32Checksum();

    public ZlibInputStream2(InputStream input) throws IOException {
        this(input, true);
    }

    public ZlibInputStream2(InputStream stream, boolean readHeader) throws IOException {
        super(stream, new GzipDecoder(), 4096);
        // With readHeader false, the header is read on the first read call, unless
        // setHeaderRead(true) marks it as already consumed.
        if (readHeader) {
            this.readZlibHeader();
        }
    }

    public void readZlibHeader() throws IOException {
        int cmf = this.in.read();
        if (cmf == -1) {
            throw new IOException("The ZLIB header is invalid.");
        }
        int flg = this.in.read();
        if (flg == -1) {
            throw new IOException("The ZLIB header is invalid.");
        }
        // The low nibble of CMF is the compression method, and only 8 (deflate) is accepted. A CMF
        // above 127 means a window size that is not supported.
        if ((cmf & 15) != 8) {
            throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
        }
        if (cmf > 127) {
            throw new IOException("Unsupported LZ77 window size.");
        }
        if ((flg & 32) == 32) {
            throw new IOException("Dictionaries are not supported.");
        }
        // Header check example: for 0x78 0x9C, 120*256+156 = 30876 = 31*996, so it passes.
        if (((cmf << 8) + flg) % 31 != 0) {
            throw new IOException("FCHECK value is incorrect.");
        }
        // Counts the two header bytes in the running total.
        this.totalRead += 2L;
        this.headerRead = true;
    }

    public void setHeaderRead(boolean value) {
        this.headerRead = value;
    }

    @Override
    public int read(byte[] buffer, int offset, int blockSize) throws IOException {
        if (!this.headerRead) {
            this.readZlibHeader();
        }
        int result = super.read(buffer, offset, blockSize);
        if (result > 0) {
            this.checksum.update(buffer, offset, result);
        }
        return result;
    }

    @Override
    protected void finish() throws IOException {
        byte[] fileChecksum = this.readBytes(checksumLength);
        byte[] computedChecksum = this.checksum.getValueBytes();
        // Any differing byte throws error 127.
        for (int i = 0; i < fileChecksum.length; ++i) {
            if (fileChecksum[i] == computedChecksum[i]) continue;
            throw new ServiceException(127, "The Adler-32 checksum is incorrect.");
        }
    }
}
