/*
 * Byte queue exposed as an InputStream: callers append data through the feed methods, read hands
 * out one byte at a time, and discardConsumed trims the bytes already read so the buffer does not
 * keep growing.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class BufferInputStream extends InputStream {
    private ByteBuilder2 buffer;
    /**
     * Index of the last byte returned by read, or -1 when nothing has been read since the last
     * trim or reset.
     */
    private int readPos;

    public BufferInputStream() {
        this.buffer = new ByteBuilder2();
        this.readPos = -1;
    }

    public void feed(byte[] data) {
        this.buffer.appendBytes(data);
    }

    public void feedRange(byte[] data, int start, int length) {
        this.buffer.appendBytes(data, start, start + length);
    }

    public void discardConsumed() {
        if (this.readPos >= 0 && this.buffer.length() > 0) {
            // Example: after feeding 3 bytes and reading 2, readPos is 1, so bytes 0 and 1 are
            // removed and one byte remains.
            this.buffer.removeRange(0, this.readPos + 1);
            this.readPos = -1;
        }
    }

    @Override
    public int read() throws IOException {
        ++this.readPos;
        // Running past the end clears the whole buffer, so bytes fed afterwards start again at
        // index 0.
        if (this.readPos < 0 || this.readPos >= this.buffer.length()) {
            this.readPos = -1;
            this.buffer.reset();
            return -1;
        } else {
            return this.buffer.byteAt(this.readPos) & 255;
        }
    }

    @Override
    public int available() throws IOException {
        return this.readPos < 0 ? this.buffer.length() : this.buffer.length() - this.readPos - 1;
    }

    @Override
    public void close() throws IOException {
        this.buffer.reset();
        this.readPos = -1;
    }
}
