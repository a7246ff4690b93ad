/*
 * Reads bits least-significant first from byte arrays supplied through appendInput, holding
 * pending bits in an int accumulator. peekBits tops the accumulator up two bytes at a time, or one
 * byte when only one remains, and returns -1 when too few bits are left. skipBits then consumes
 * the bits. appendInput keeps the unread byte count even by moving an odd leading byte into the
 * accumulator.
 */
package LanneTro;

public class BitBuffer {
    private byte[] data;
    private int pos = 0;
    private int end = 0;
    private int bitBuffer = 0;
    private int bitCount = 0;

    public int peekBits(int n) {
        if (this.bitCount < n) {
            if (this.pos == this.end)
                return -1;

            if (this.pos == this.end - 1) {
                if (this.bitCount + 8 < n)
                    return -1;

                this.bitBuffer |= (this.data[this.pos++] & 0xFF) << this.bitCount;
                this.bitCount += 8;
            } else {
                this.bitBuffer |= ((this.data[this.pos++] & 0xFF) | (this.data[this.pos++] & 0xFF) << 8) << this.bitCount;
                this.bitCount += 16;
            }
        }

        // Masks the low n bits; for example, for n = 3 the mask is (1 << 3) - 1 = 7.
        return this.bitBuffer & (1 << n) - 1;
    }

    public void skipBits(int n) {
        this.bitBuffer >>= n;
        this.bitCount -= n;
    }

    public int readBits(int n) throws ConfigException {
        int value = this.peekBits(n);
        if (value != -1)
            this.skipBits(n);

        return value;
    }

    public int readBitsSafe(int n) {
        int value = this.peekBits(n);
        if (value != -1)
            this.skipBits(n);

        return value;
    }

    public int getBitCount() {
        return this.bitCount;
    }

    public int available() {
        // Counts whole bytes: unread array bytes plus buffered bits divided by eight, so 10 bytes
        // and 12 bits give 11.
        return this.end - this.pos + (this.bitCount >> 3);
    }

    public void alignToByte() {
        this.bitBuffer >>= this.bitCount & 7;
        this.bitCount &= 0xfff8;
    }

    public boolean isEmpty() {
        return this.pos == this.end;
    }

    public int readBytes(byte[] output, int offset, int length) {
        int copied;
        // Buffered whole bytes are emitted first, low byte first, before any copying from the
        // array.
        for(copied = 0; this.bitCount > 0 && length > 0; ++copied) {
            output[offset++] = (byte)this.bitBuffer;
            this.bitBuffer >>= 8;
            this.bitCount -= 8;
            --length;
        }

        if (length == 0)
            return copied;

        int remaining = this.end - this.pos;
        // Caps the copy at the bytes left, so fewer bytes than requested may be returned.
        if (length > remaining)
            length = remaining;

        System.arraycopy(this.data, this.pos, output, offset, length);
        this.pos += length;
        if ((this.pos - this.end & 1) != 0) {
            this.bitBuffer = this.data[this.pos++] & 255;
            this.bitCount = 8;
        }

        copied += length;
        return copied;
    }

    public void appendInput(byte[] input, int offset, int length) throws ConfigException {
        byte[] buffer;
        // Unread bytes are copied ahead of the new input so that none are lost.
        if (this.pos < this.end) {
            // There is unread data we need to handle
            buffer = new byte[length + this.end - this.pos];
            System.arraycopy(this.data, this.pos, buffer, 0, this.end - this.pos);
            System.arraycopy(input, offset, buffer, this.end - this.pos, length);
            input = buffer;
            offset = 0;
            length = input.length;
        }

        buffer = input;
        int limit = offset + length;
        if (offset < 0 || limit > buffer.length || offset > limit)
            throw new ConfigException(199, "Argument out of range");

        // With an odd count, for example 5 bytes at bitCount 0, the first byte goes into the
        // accumulator (bitCount becomes 8) and 4 bytes remain for paired refills.
        if ((length & 1) != 0) {
            this.bitBuffer |= (input[offset++] & 255) << this.bitCount;
            this.bitCount += 8;
        }

        this.data = input;
        this.pos = offset;
        this.end = limit;
    }
}
