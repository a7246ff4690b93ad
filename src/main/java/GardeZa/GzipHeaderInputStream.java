package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * This class implements an input stream filter that reads data compressed with the GZIP file format (RFC1952).
 */
public class GzipHeaderInputStream extends Capabilities {
    /**
     * The trailer is 8 bytes: a 4-byte CRC-32 followed by the 4-byte uncompressed size.
     */
    private static int HEADER_LENGTH = 8;

    private String fileName = "";

    private String comment = "";

    private int modificationSeconds = 0;

    private long expectedCrc = -1;

    private InputStream rawInput = null;

    private long inputPosition = 0;

    String getFileName() {
        return fileName;
    }

    String getComment() {
        return comment;
    }

    long getModificationTime() {
        // The header stores seconds; multiplying by 1000L gives milliseconds in long arithmetic,
        // so large values do not overflow.
        return modificationSeconds * 1000L;
    }

    private static PushbackInputStream toPushbackStream(InputStream rawInput, int size) {
        return (rawInput instanceof PushbackInputStream) ? (PushbackInputStream) rawInput : new PushbackInputStream(
                rawInput, size);
    }

    public GzipHeaderInputStream(InputStream in) throws IOException {
        // A pushback stream is needed so that unreadTrailer can return unused inflater input; a
        // stream that is already one is reused.
        super(toPushbackStream(in, 4096), new StreamInflater(), 4096);

        rawInput = in;
        setAutoFlush(true);
    }

    private String readNullTerminatedString(String encoding) throws IOException {
        ByteBuilder byteBuffer = new ByteBuilder();
        int numBytesRead = 0;
        int by;
        // Read until the terminating null byte, at most 500 bytes
        while ((by = source.read()) > 0 && numBytesRead++ < 500) {
            byteBuffer.appendByte((byte) (by & 0xFF));
        }
        // The terminating null byte counts toward the position only when it was actually read.
        position += numBytesRead + (by > 0 ? 0 : 1);
        if (by == -1 || numBytesRead == 500) {
            throw new CodedException2(102, "File name unreadable.");
        }
        return ByteUtil2.isEmpty(encoding) ? ByteUtil2.bytesToString(byteBuffer.toByteArray()) : ByteUtil2.decode(
                byteBuffer.toByteArray(), encoding);
    }

    public boolean hasMoreBytes() {
        try {
            return source.available() > 0;
        } catch (IOException e) {
            // A stream that cannot report its available bytes is treated as exhausted.
            return false;
        }
    }

    long getExpectedCrc() {
        return expectedCrc;
    }

    /**
     * Reads the last four bytes of the raw stream into the expected CRC and restores the stream position.
     */
    public void readCrcTrailer() {
        try {
            if (rawInput.markSupported()) {
                // The mark lets reset return to the current place after skipping to the last four
                // bytes.
                rawInput.mark(rawInput.available());
            }
            long available = rawInput.available() - 4;
            long skippedBytes = rawInput.skip(available);
            // The trailer is read only when the whole skip succeeded; otherwise the stream is just
            // restored and expectedCrc stays -1.
            if (Math.abs(skippedBytes) == available) {
                byte[] buf = new byte[4];
                rawInput.read(buf, 0, 4);
                // The mask keeps the CRC as an unsigned 32-bit value in a long.
                expectedCrc = readInt(buf, 0, 4) & 0xFFFFFFFFL;
                if (rawInput.markSupported()) {
                    rawInput.reset();
                } else {
                    rawInput.skip(-skippedBytes - 4);
                }
            } else {
                if (rawInput.markSupported()) {
                    rawInput.reset();
                } else {
                    rawInput.skip(-skippedBytes);
                }
            }
        } catch (Exception e) {
            // Ignore errors on streams that do not support these methods.
        }
    }

    /**
     * Reads the GZIP header.
     */
    public void readHeader(String encoding) throws IOException {
        // Check header magic: GZIP_MAGIC
        if (source.read() != 31) {
            throw new CodedException2(102, "The GZIP header is invalid.");
        }
        if (source.read() != 139) {
            throw new CodedException2(102, "The GZIP header is invalid.");
        }
        // Check compression type: DEFLATE_CM
        if (source.read() != 8) {
            throw new CodedException2(102, "The GZIP header is invalid.");
        }
        // Read the flags in the header
        int flg = source.read();
        // The top three flag bits are reserved and must be zero.
        if ((flg & 0xe0) != 0) { // check reserved flag bits
            throw new CodedException2(102, "The GZIP header is invalid.");
        }
        position += 4; // Skip CM and FLG fields
        // Read the modification time
        modificationSeconds = readHeaderInt();
        // Skip the extra flags
        readHeaderByte();
        // Skip the operating system id on which the compression was performed
        readHeaderByte();
        // Skip the extensions
        if ((flg & 4) != 0) {
            // The extra field length is two bytes, least significant first; for example 0x10 then
            // 0x01 gives 272 bytes to skip.
            int givenLength = source.read();
            position++;
            if (givenLength == -1) {
                throw new CodedException2(102, "The GZIP header is invalid.");
            }
            byte by1 = (byte) (givenLength & 0xFF);
            givenLength = this.source.read();
            position++;
            if (givenLength == -1) {
                throw new CodedException2(102, "The GZIP header is invalid.");
            }
            byte by2 = (byte) (givenLength & 0xFF);
            byte[] buf = new byte[(by1 & 0xFF) + ((by2 & 0xFF) << 8)];
            for (int x = 0; x < buf.length; x++) {
                readHeaderByte();
            }
        }
        // FNAME flag
        if ((flg & 8) != 0) {
            fileName = readNullTerminatedString(encoding);
        }
        // FCOMMENT flag
        if ((flg & 0x10) != 0) {
            comment = readNullTerminatedString(encoding);
        }
        // Check if crc16 should also be skipped
        if ((flg & 2) != 0) {
            readHeaderByte();
            readHeaderByte();
        }
        // Reset crc
        checksum = new CrcChecksum();
    }

    /**
     * Pushes the inflater's unused input back onto the stream and replaces the inflater.
     */
    public void unreadTrailer() throws IOException {
        byte[] buf = decoder.inflateAll();
        ((PushbackInputStream) source).unread(buf, 0, buf.length);
        // Pushed-back bytes are read again, so the position moves back by the same amount.
        position -= buf.length;
        decoder = new StreamInflater();
    }

    /**
     * Validates the file checksum from the trailer.
     */
    @Override
    protected void verifyFooter() throws IOException {
        byte[] buf = readFooter(HEADER_LENGTH);
        // Retrieves the crc32 checksum
        long crc32 = readInt(buf, 0, 4) & 0xFFFFFFFFL;
        // Retrieves the size of the uncompressed data
        long uncompressedSize = readInt(buf, 4, 4) & 0xFFFFFFFFL;
        // Validates the crc32 checksum
        if (crc32 != checksum.getValue()) {
            throw new CodedException2(127, "The CRC-32 checksum is incorrect.");
        }
    }

    /**
     * Closes the stream, checking the CRC first when one is expected.
     * 
     * @exception IOException
     *                if an I/O error has occured.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // A trailer CRC of zero means no check is made.
        if (expectedChecksum != 0 && checksum != null) {
            if (expectedChecksum != checksum.getValue()) {
                throw new CodedException2(127, "The CRC checksum is incorrect.");
            }
        }
        if (autoFlush) {
            source.close();
        }
        closed = true;
    }
}
