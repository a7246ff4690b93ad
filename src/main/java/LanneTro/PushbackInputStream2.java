/*
 * Buffers an input stream in reads of up to 4096 bytes and lets callers push bytes back in front
 * of what is still unread. Both read methods draw from the buffer and refill from the source when
 * it is empty; a refill that yields no bytes counts as end of stream.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class PushbackInputStream2 extends InputStream {
    private byte[] buffer = new byte[4096];
    private int pos = 0;
    private int count = 0;
    private InputStream source = null;

    public PushbackInputStream2(InputStream source) {
        this.source = source;
    }

    @Override
    public int available() throws IOException {
        int available = this.count - this.pos + this.source.available();
        return available > 0 ? available : 0;
    }

    @Override
    public int read(byte[] b, int start, int len) throws IOException {
        int total = 0;

        // Loops until len bytes are copied, so one call may pull several refills; a short count
        // comes back only at end of stream, and -1 when nothing was read.
        while(total < len) {
            if (this.pos >= this.count) {
                this.fill();
                if (this.count == 0) {
                    return total == 0 ? -1 : total;
                }
            }

            int n = len - total;
            if (this.count - this.pos < n) {
                n = this.count - this.pos;
            }

            System.arraycopy(this.buffer, this.pos, b, start, n);
            this.pos += n;
            start += n;
            total += n;
        }

        return total;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read() throws IOException {
        if (this.pos >= this.count) {
            this.fill();
            if (this.count == 0) {
                return -1;
            }
        }
        return this.buffer[this.pos++] & 0xff;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    public void unread(byte[] data) {
        // Example: 10 pushed-back bytes with 100 unread give n = 110 in a new 4096-byte buffer,
        // pushed bytes first.
        int n = data.length + this.count - this.pos;
        byte[] b = new byte[n > 4096 ? n : 4096];
        System.arraycopy(data, 0, b, 0, data.length);
        System.arraycopy(this.buffer, this.pos, b, data.length, this.count - this.pos);
        this.buffer = b;
        this.pos = 0;
        this.count = n;
    }

    private void fill() throws IOException {
        // Reads into the buffer from index 0 and at most 4096 bytes, even after unread enlarged
        // it; -1 from the source becomes count 0.
        this.count = 0;
        this.pos = 0;
        this.count = this.source.read(this.buffer, this.pos, 4096);
        if (this.count < 0) {
            this.count = 0;
        }
    }
}
