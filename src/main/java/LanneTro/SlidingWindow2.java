/*
 * Buffers decompressed output in a fixed-size circular byte array. writeByte and copyMatch append
 * literal bytes and back-references, fillFrom appends bytes read straight from a BitBuffer, and
 * readOut drains the oldest unread bytes. position marks the next write slot, and available counts
 * bytes written but not yet read out, which sit just behind position.
 */
package LanneTro;

/**
 * Circular output window; the size must be a power of two so that the mask wraps positions.
 */
public class SlidingWindow2 {
    private int windowSize = 0;
    private int mask = 0;
    private byte[] buffer = null;
    private int available = 0;
    private int position = 0;

    public SlidingWindow2(int size) {
        this.windowSize = size;
        this.mask = size - 1;
        this.buffer = new byte[size];
    }

    public void writeByte(int value) {
        ++this.available;
        this.buffer[this.position++] = (byte) value;
        this.position &= this.mask;
    }

    private void copyBytes(int src, int count, int distance) {
        while (count-- > 0) {
            this.buffer[this.position++] = this.buffer[src++];
            this.position &= this.mask;
            src &= this.mask;
        }
    }

    public void copyMatch(int length, int distance) {
        this.available += length;
        // The source starts distance bytes behind the write position, wrapped by the mask; with
        // size 8, position 1 and distance 3, start is 6.
        int start = this.position - distance & this.mask;
        int limit = this.windowSize - length;
        // The fast paths run only when neither the source run nor the destination run crosses the
        // end of the array, so no masking is needed inside them.
        if (start <= limit && this.position < limit) {
            // System.arraycopy is used only when the ranges cannot overlap; distance 1 with length
            // 4 must instead repeat the last byte four times.
            if (length <= distance) {
                System.arraycopy(this.buffer, start, this.buffer, this.position, length);
                this.position += length;
            } else {
                // overlapping match: copy byte by byte so repeated bytes are picked up
                int i = 0;
                while (i < length) {
                    this.buffer[this.position++] = this.buffer[start + i];
                    ++i;
                }
            }
        } else {
            // Runs that wrap go through copyBytes, which masks both indices after each byte.
            this.copyBytes(start, length, distance);
        }
    }

    public int fillFrom(BitBuffer input, int length) throws ConfigException {
        // The request is cut to the free space and then to what the input holds.
        if (this.windowSize - this.available < length) {
            length = this.windowSize - this.available;
        }
        if (input.available() < length) {
            length = input.available();
        }
        int tail = this.windowSize - this.position;
        int read;
        // A read that crosses the end is split: with size 8, position 6 and length 4, two bytes go
        // to slots 6 and 7 and two to slots 0 and 1, leaving position 2. The second part is read
        // only if the first filled the tail completely.
        if (length > tail) {
            read = input.readBytes(this.buffer, this.position, tail);
            if (read == tail) {
                read += input.readBytes(this.buffer, 0, length - tail);
            }
        } else {
            read = input.readBytes(this.buffer, this.position, length);
        }
        this.position += read;
        this.position &= this.mask;
        this.available += read;
        return read;
    }

    public int getFreeSpace() {
        return this.windowSize - this.available;
    }

    public int getAvailable() {
        return this.available;
    }

    public int readOut(byte[] outBuffer, int offset, int length) throws ConfigException {
        // Unread bytes end at position; a request smaller than available ends earlier, at the
        // oldest unread byte plus length, masked.
        int end = this.position;
        if (length > this.available) {
            length = this.available;
        } else {
            end = this.position - this.available + length & this.mask;
        }
        int count = length;
        // A positive difference means the run wraps: with size 8, position 2 and 5 unread bytes,
        // slots 5 to 7 are copied first, then slots 0 and 1.
        int wrapped = length - end;
        if (wrapped > 0) {
            System.arraycopy(this.buffer, this.windowSize - wrapped, outBuffer, offset, wrapped);
            offset += wrapped;
            length = end;
        }
        System.arraycopy(this.buffer, end - length, outBuffer, offset, length);
        this.available -= count;
        if (this.available < 0) {
            throw new ConfigException(199, "window not filled");
        }
        return count;
    }
}
