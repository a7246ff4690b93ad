/*
 * Reads an underlying stream through a 20000-byte buffer and stops at each occurrence of a
 * delimiter byte sequence, which read signals by returning -2 instead of data. Each refill moves
 * the unread bytes to the buffer front, then updateMatch rescans from pos and stores the delimiter
 * index in nextMatch, or filled+1 when none is buffered. Callers drain one part with readString,
 * readBytes or readUntilDelimiter, which loop until a negative result, and setDelimiter switches
 * the sequence for the next part. Read failures during a refill are stored and thrown by the next
 * read.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

class BoundaryInputStream2 extends InputStream {
    private InputStream input;
    private boolean more = true;
    private byte[] delimiter;
    private int bufferSize = 20000;
    private int totalRead = 0;
    private int pos = 0;
    /**
     * Index of the next delimiter in buf; filled+1 means none is buffered, so pos can never equal
     * it.
     */
    private int nextMatch = 20001;
    private int scanLimit = 0;
    private int filled = 0;
    private byte[] buf = new byte[20000];
    IOException error = null;
    private boolean matched = false;
    private boolean checkTerminator = false;

    BoundaryInputStream2(InputStream input, byte[] delimiter) {
        this.input = input;
        this.delimiter = delimiter;
    }

    private void updateMatch() {
        // Example: filled 100 and a 10-byte delimiter give 91; a delimiter starting at 91 would
        // need byte 100, which is not yet buffered.
        this.scanLimit = this.filled - this.delimiter.length + 1;
        int start = this.pos;

        while(true) {
            int index = ByteArrayBuilder.indexOf(this.buf, this.delimiter, start, this.filled);
            // With checkTerminator set, a match only counts when followed by '-', CR, LF, space or tab.
            if (this.checkTerminator && index != -1 && this.buf.length > index + this.delimiter.length) {
                byte next = this.buf[index + this.delimiter.length];
                if (next != 45 && next != 13 && next != 10 && next != 32 && next != 9) {
                    start = index + this.delimiter.length;
                    continue;
                }
            }

            this.nextMatch = index != -1 ? index : this.filled + 1;
            return;
        }
    }

    public void setCheckTerminator(boolean checkTerminator) {
        this.checkTerminator = checkTerminator;
    }

    void setDelimiter(byte[] delimiter) {
        // Clears matched and refills when fewer than delimiter.length bytes remain, so the rescan
        // can see a whole delimiter at pos.
        matched = false;
        this.delimiter = delimiter;
        if (pos + delimiter.length > filled)
            fill();
        updateMatch();
    }

    private void fill() {
        int remaining = this.filled - this.pos;
        // Moves unread bytes to the front so the read can append after them; callers run
        // updateMatch afterwards because nextMatch still holds the old offset.
        System.arraycopy(this.buf, this.pos, this.buf, 0, remaining);
        this.scanLimit -= this.pos;
        this.pos = 0;

        try {
            int count = this.input.read(this.buf, remaining, this.bufferSize - remaining);
            this.more = count != -1;
            if (!this.more) count = 0;

            this.filled = remaining + count;
            this.totalRead += count;
        } catch (IOException e) {
            this.error = e;
        }
    }

    private void resizeBuffer(int size) {
        int remaining = this.filled - this.pos;
        byte[] old = this.buf;
        this.bufferSize = size;
        this.buf = new byte[size];
        System.arraycopy(old, this.pos, this.buf, 0, remaining);
        this.pos = 0;

        try {
            int count = this.input.read(this.buf, remaining, size - remaining);
            this.more = count != -1;
            if (!this.more) count = 0;

            this.filled = remaining + count;
            this.totalRead += count;
        } catch (IOException ex) {
            this.error = ex;
        }
    }

    @Override
    public int read() throws IOException {
        if (error != null)
            throw error;

        // After the source reports end of stream, buffered bytes are handed out without delimiter
        // checks, then -1 follows.
        if (!more) {
            return pos < filled ? buf[pos++] & 0xFF : -1;
        }

        // At a delimiter the delimiter bytes are skipped, the next match is searched and -2 is
        // returned with no data.
        if (pos == nextMatch) {
            pos += delimiter.length;
            updateMatch();
            matched = true;
            return -2;
        }

        if (pos >= scanLimit) {
            fill();
            updateMatch();
            return read();
        }

        return buf[pos++] & 0xFF;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (error != null)
            throw error;

        if (!more) {
            int n = len < filled - pos ? len : filled - pos;
            if (n == 0)
                return -1;
            System.arraycopy(this.buf, pos, buf, off, n);
            pos += n;
            return n;
        }

        if (pos == nextMatch) {
            pos += delimiter.length;
            updateMatch();
            matched = true;
            return -2;
        }

        // When the delimiter lies inside the requested range, only the bytes before it are copied,
        // so the next call returns -2.
        if (pos + len >= nextMatch && nextMatch < filled) {
            int n = nextMatch - pos;
            System.arraycopy(this.buf, pos, buf, off, n);
            pos = nextMatch;
            return n;
        }

        // If the request plus one delimiter does not fit in the buffered bytes, the buffer is
        // reallocated to exactly len plus delimiter length and refilled, then the call retries.
        if (pos + len + delimiter.length > filled) {
            resizeBuffer(len + delimiter.length);
            updateMatch();
            return read(buf, off, len);
        }

        if (pos + len > scanLimit) {
            fill();
            updateMatch();
            return read(buf, off, len);
        }

        System.arraycopy(this.buf, pos, buf, off, len);
        pos += len;
        return len;
    }

    String readString(MimeHeaderCodec codec) throws PgpException {
        byte[] chunk = new byte[20000];
        ByteArrayBuilder builder = new ByteArrayBuilder();

        try {
            int count;
            while((count = read(chunk)) >= 0) {
                builder.append(chunk, 0, count);
            }
            return codec.toTextInCharset(builder.toByteArray());
        } catch (IOException ex) {
            throw new PgpException(ex);
        }
    }

    byte[] readBytes() throws PgpException {
        byte[] chunk = new byte[20000];
        ByteArrayBuilder builder = new ByteArrayBuilder();

        try {
            int count;
            while((count = read(chunk)) >= 0) {
                builder.append(chunk, 0, count);
            }
            return builder.toByteArray();
        } catch (IOException ex) {
            throw new PgpException(ex);
        }
    }

    long getPosition() {
        // Bytes taken from the source minus those still buffered; e.g. totalRead 30000, filled
        // 20000 and pos 5000 give 15000.
        return this.totalRead - (this.filled - this.pos);
    }

    long getBytesFetched() {
        return this.totalRead;
    }

    boolean readUntilDelimiter() throws PgpException {
        byte[] chunk = new byte[20000];

        try {
            int count;
            while((count = read(chunk)) >= 0) {
            }

            // True when draining stopped at a delimiter (-2), false when the stream ended (-1).
            return count == -2;
        } catch (IOException ex) {
            throw new PgpException(305, "Could not read file.");
        }
    }

    @Override
    public void close() throws IOException {
        this.input.close();
    }
}
