/*
 * Reads a zlib stream: it checks the two-byte header from RFC 1950 and lets the superclass inflate
 * the data. Every decompressed byte is fed into a running Adler-32 checksum, which is compared
 * with the 4-byte footer at stream end. The header is read in the constructor by default, or on
 * the first read while headerRead is still false.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends CompressedInputStream {

    private static int CHECKSUM_LENGTH = 4;

    public ZlibInputStream(InputStream inflatedStream) throws IOException{
        this(inflatedStream, true);
    }

    public ZlibInputStream(InputStream inflatedStream, boolean headerIncluded) throws IOException {
        super(inflatedStream, new OptionalFlagCodec(), 4 * 1024);


        // With headerIncluded false, the header is still parsed on the first read unless
        // setHeaderRead(true) is called first.
        if(headerIncluded)
            readHeader();
    }


    public void readHeader() throws IOException {
        int CMF;
        int FLG;

        CMF = source.read();

        if (CMF == -1) // CMF byte
            throw new IOException("The ZLIB header is invalid.");

        FLG = source.read();

        if (FLG == -1) // FLG byte
            throw new IOException("The ZLIB header is invalid.");

        if ((CMF & 0x0f) != 8) // The compression method value is always 8 for zlib.
            throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
        if (CMF > 0x7f) // Maximum length of LZ77 sliding window is 32K.
            throw new IOException("Unsupported LZ77 window size.");
        if ((FLG & 0x20) == 0x20) // Dictionaries are not supported.
            throw new IOException("Dictionaries are not supported.");
        // CMF * 256 + FLG must be a multiple of 31: 0x78 0x9C gives 30876 = 31 * 996 and passes.
        if (((CMF << 8) + (FLG)) % 31 != 0)
            throw new IOException("FCHECK value is incorrect.");

        bytesRead += 2;

        this.headerRead = true;
    }

    public void setHeaderRead(boolean value){
        this.headerRead = value;
    }

    @Override
    public int read(byte[] dest, int destOffset, int length) throws IOException {
        if (!headerRead)
            readHeader();
        int read1 =  super.read(dest, destOffset, length);

        if (read1 > 0)
            adler.update(dest, destOffset, read1);

        return read1;
    }

    @Override
    protected void onStreamEnd() throws IOException {
        byte[] checksumBytes = this.readFooter(CHECKSUM_LENGTH);
        byte[] hash = adler.digest();
        // The comparison is byte by byte, so the digest must come out in the footer's byte order.
        for (int i = 0; i < checksumBytes.length; ++i) {
            if (checksumBytes[i] != hash[i]) {
                throw new PgpException(127, "The Adler-32 checksum is incorrect.");
            }
        }
    }

    private Adler32Checksum adler = new Adler32Checksum();
    private boolean headerRead = false;
}
