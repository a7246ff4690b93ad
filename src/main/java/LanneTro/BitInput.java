/*
 * Reads bit fields least-significant bit first, in little-endian order, from bytes that callers
 * feed in through appendData, and also hands out whole bytes through readBytes. Bits waiting to be
 * consumed sit in bitBuffer, counted by bitCount, while the bytes from readPos up to limit are
 * still unread. peekBits refills the buffer from the array and skipBits drops consumed bits. A
 * result of -1 means there is too little data, and in that case readBits consumes nothing.
 */
package LanneTro;

public class BitInput {
    private byte[] data;
    private int readPos = 0;
    private int limit = 0;
    private int bitBuffer = 0;
    private int bitCount = 0;

    /**
     * The buffer is refilled at most once per call, taking two bytes when two remain. With an
     * empty buffer and bytes 0x34 0x12, peekBits(4) loads 0x1234 and returns 0x4 without consuming
     * it.
     */
    public int peekBits(int bitCount) {
        // Refill the bit buffer with one or two bytes when it holds too few bits
        if (this.bitCount < bitCount) {
            if (readPos == limit) return -1;

            if (readPos == limit - 1) {
                if (this.bitCount + 8 < bitCount) return -1;

                bitBuffer |= (data[readPos++] & 0xff) << this.bitCount;
                this.bitCount = this.bitCount + 8;
            } else {
                int nextBitBuffer = data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8;

                bitBuffer |= nextBitBuffer << this.bitCount;
                this.bitCount = this.bitCount + 16;
            }
        }

        return bitBuffer & (1 << bitCount) - 1;
    }

    public void skipBits(int bitCount) {
        bitBuffer >>= bitCount;
        this.bitCount -= bitCount;
    }

    public int readBits(int bitCount) throws DriverException {
        int bits = peekBits(bitCount);
        if (bits != -1) skipBits(bitCount);
        return bits;
    }

    public int readBitsUnchecked(int bitCount) {
        int bits = peekBits(bitCount);

        if (bits != -1) skipBits(bitCount);
        return bits;
    }

    public int availableBits() {
        return this.bitCount;
    }

    public int bytesRemaining() {
        // Only whole bytes still in the buffer are counted, so 13 buffered bits add 1.
        return limit - readPos + (bitCount >> 3);
    }

    public void alignToByte() {
        bitBuffer >>= (bitCount & 7);
        bitCount &= 0xfff8;
    }

    public boolean isExhausted() {
        return readPos == limit;
    }

    public int readBytes(byte[] buf, int offset, int length) {

        int readed = 0;

        while (bitCount > 0 && length > 0) {
            buf[offset++] = (byte) bitBuffer;
            bitBuffer >>= 8;
            bitCount -= 8;

            length--;
            readed++;
        }

        if (length == 0) return readed;

        int count = limit - readPos;
        if (length > count) length = count;

        System.arraycopy(data, readPos, buf, offset, length);
        readPos += length;

        // When an odd number of bytes remains in the array, one is moved into the buffer so the
        // remainder stays even, as appendData also arranges.
        if (((readPos - limit) & 1) != 0) {
            bitBuffer = (data[readPos++] & 0xff);
            bitCount = 8;
        }

        return readed + length;
    }

    public void appendData(byte[] data, int offset, int length) throws DriverException {
        // Keep unread bytes by joining them with the new data
        if (this.readPos < limit) {
            byte[] bytes = new byte[length + limit - this.readPos];
            System.arraycopy(this.data, this.readPos, bytes, 0, limit - this.readPos);
            System.arraycopy(data, offset, bytes, limit - this.readPos, length);
            offset = 0;
            length = bytes.length;
            data = bytes;
        }
        int readPos = offset;
        int limit = readPos + length;

        // The range check runs after any joining, so length here is the leftover bytes plus the
        // new ones; a bad range throws DriverException 199.
        if (readPos < 0 || limit > data.length || readPos > limit)
            throw new DriverException(199, "Argument out of range");

        if ((length & 1) != 0) {
            bitBuffer |= (data[readPos++] & 0xff) << bitCount;
            bitCount += 8;
        }

        this.data = data;
        this.readPos = readPos;
        this.limit = limit;
    }
}
