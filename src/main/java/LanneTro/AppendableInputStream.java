/*
 * An in-memory InputStream that callers feed by appending bytes. position holds the index of the
 * last byte returned, or -1 before the first read. compact drops the bytes already read, and
 * reading past the end discards the whole buffer.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class AppendableInputStream extends InputStream {

    private ByteArrayBuffer2 buffer;
    private int position;

    public AppendableInputStream() {
        buffer = new ByteArrayBuffer2();
        position = -1;
    }

    public void append(byte[] b) {
        buffer.append(b);
    }

    public void append(byte[] b, int off, int len) {
        buffer.appendBytes(b, off, len);
    }

    public void compact() {
        if (position >= 0 && buffer.length() > 0) {
            buffer.delete(0, position + 1);
            position = -1;
        }
    }

    @Override
    public int read() throws IOException {
        // position is advanced before the check, so -1 becomes 0 for the first byte. Running past
        // the end clears everything, so bytes appended later are read from index 0.
        position += 1;
        if (position < 0 || position >= buffer.length()) {
            position = -1;
            buffer.clear();
            return -1;
        }
        return buffer.get(position) & 0xFF;
    }

    @Override
    public int available() throws IOException {
        return position < 0 ? buffer.length() : buffer.length() - position - 1;
    }

    @Override
    public void close() throws IOException {
        buffer.clear();
        position = -1;
    }

}
