/*
 * Wraps an input stream and writes every dot that starts a line twice. Bytes are read ahead into
 * buffer, and offset and count track the unread part across calls, so a doubled dot can span two
 * reads.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class DotStuffingInputStream extends InputStream {

    private static final byte LF = 0x0A;
    private static final byte DOT = 0x2E;
    private byte[] buffer = new byte[0];
    private int offset = 0;
    private int count = 0;
    /**
     * Starts true so a dot as the very first byte of the stream is also doubled.
     */
    private boolean atLineStart = true;
    InputStream source;

    DotStuffingInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];

        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] buf, int pos, int len) throws IOException {
        // Refills only when fewer than len bytes are buffered, moving the unread tail to the front
        // of a new len-sized buffer.
        if (len > count) {
            byte[] tmp = buffer;
            buffer = new byte[len];
            System.arraycopy(tmp, offset, buffer, 0, count);

            int read = source.read(buffer, count, len - count);

            // End of stream is reported only when no buffered bytes remain.
            if (read == -1) {
                if (count == 0) {
                    return -1;
                }
            } else {
                count += read;
            }

            offset = 0;
        }

        int appended = 0;
        int iMaxOffset = offset + count;

        // A dot at the start of a line is written twice.
        while (appended < len && offset < iMaxOffset) {
            // The first pass emits a dot without advancing offset and clears atLineStart, so the
            // next pass copies the same dot; a buffer holding "\n." comes out as "\n..".
            if (buffer[offset] == DOT && atLineStart == true) {
                buf[pos + appended++] = DOT;
                atLineStart = false;
            } else {
                atLineStart = buffer[offset] == LF;
                buf[pos + appended++] = buffer[offset++];
            }
        }

        // Leaves count at the bytes still unread, which stays above zero when a doubled dot filled
        // buf.
        count = iMaxOffset - offset;

        return appended;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
