package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a MIME stream in pieces that end at a delimiter: each read hands out the bytes before the
 * next delimiter and moves past it, or runs to the end of the input when none follows. With
 * consumeDelimiter set, a match only counts when '-', CR, LF, space or tab follows it, so a
 * boundary is not found inside a longer one. getPosition counts the bytes moved past; bytes read
 * from the stream beyond them are the read-ahead.
 */
class MimeLineReader {
    private InputStream input;
    private byte[] delimiter;
    private boolean consumeDelimiter = false;
    private boolean found = false;
    private byte[] buf = new byte[8192];
    private int pos = 0;
    private int filled = 0;
    private boolean more = true;
    private long position = 0;

    public MimeLineReader(InputStream input, byte[] delimiter) {
        this.input = input;
        this.delimiter = delimiter;
    }

    public void setConsumeDelimiter(boolean consume) {
        this.consumeDelimiter = consume;
    }

    public void setDelimiter(byte[] delimiter) {
        this.delimiter = delimiter;
    }

    public byte[] readLine() throws ApiException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scan(out);
        return out.toByteArray();
    }

    /**
     * Reads to the next delimiter and gives the bytes before it as text in the codec's charset.
     */
    public String readString(MimeHeaderCodec codec) throws ApiException {
        return codec.decode(readLine());
    }

    /**
     * Moves past the next delimiter; false when the input ended before one was found.
     */
    public boolean readUntilDelimiter() throws ApiException {
        scan(null);
        return this.found;
    }

    public long getPosition() {
        return this.position;
    }

    public int getReadAhead() {
        return this.filled - this.pos;
    }

    /**
     * Moves past the next delimiter, or to the end of the input when none follows. The bytes
     * before it go to out when out is given.
     */
    private void scan(ByteArrayOutputStream out) throws ApiException {
        this.found = false;
        while (true) {
            int need = this.delimiter.length + (this.consumeDelimiter ? 1 : 0);
            if (this.filled - this.pos < need && this.more) {
                fill();
                continue;
            }
            if (this.filled - this.pos < this.delimiter.length) {
                take(out, this.filled - this.pos);
                return;
            }
            if (matchesAt(this.pos) && endsBoundary(this.pos + this.delimiter.length)) {
                this.pos += this.delimiter.length;
                this.position += this.delimiter.length;
                this.found = true;
                return;
            }
            take(out, 1);
        }
    }

    private boolean matchesAt(int index) {
        for (int i = 0; i < this.delimiter.length; i++) {
            if (this.buf[index + i] != this.delimiter[i])
                return false;
        }
        return true;
    }

    /**
     * With consumeDelimiter set, the byte after a match must be '-', CR, LF, space or tab; a match
     * at the end of the input counts.
     */
    private boolean endsBoundary(int index) {
        if (!this.consumeDelimiter || index >= this.filled)
            return true;
        byte next = this.buf[index];
        return next == '-' || next == 13 || next == 10 || next == ' ' || next == 9;
    }

    private void take(ByteArrayOutputStream out, int count) {
        if (out != null)
            out.write(this.buf, this.pos, count);
        this.pos += count;
        this.position += count;
    }

    /**
     * Moves the unread bytes to the front, grows the buffer when it is full, and reads more.
     */
    private void fill() throws ApiException {
        int remaining = this.filled - this.pos;
        if (this.pos > 0) {
            System.arraycopy(this.buf, this.pos, this.buf, 0, remaining);
            this.pos = 0;
            this.filled = remaining;
        }
        if (this.filled == this.buf.length) {
            byte[] grown = new byte[this.buf.length * 2];
            System.arraycopy(this.buf, 0, grown, 0, this.filled);
            this.buf = grown;
        }
        try {
            int count = this.input.read(this.buf, this.filled, this.buf.length - this.filled);
            if (count == -1)
                this.more = false;
            else
                this.filled += count;
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
