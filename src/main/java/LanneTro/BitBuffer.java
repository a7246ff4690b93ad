package LanneTro;

/**
 * Reads bits least significant first from a byte array, loading input two bytes at a time.
 */
public class BitBuffer {
    private byte[] data;
    private int pos = 0;
    private int end = 0;
    private int bitBuffer = 0;
    private int bitCount = 0;

    /**
     * Returns the low n bits without consuming them, or -1 when too few bits remain. At most 16
     * bits are loaded per call, so n should not be more than the bits held plus 16.
     */
    public int peekBits(int var1) {
        if (this.bitCount < var1) {
            if (this.pos == this.end)
                return -1;

            // With one byte left, only 8 bits can be added; if that is still short, nothing is
            // consumed.
            if (this.pos == this.end - 1) {
                if (this.bitCount + 8 < var1)
                    return -1;

                this.bitBuffer |= (this.data[this.pos++] & 0xFF) << this.bitCount;
                this.bitCount += 8;
            } else {
                this.bitBuffer |= ((this.data[this.pos++] & 0xFF) | (this.data[this.pos++] & 0xFF) << 8) << this.bitCount;
                this.bitCount += 16;
            }
        }

        // Example: n = 3 gives mask 0b111.
        return this.bitBuffer & (1 << var1) - 1;
    }

    public void skipBits(int var1) {
        this.bitBuffer >>= var1;
        this.bitCount -= var1;
    }

    public int readBits(int var1) throws ConfigException {
        int var2 = this.peekBits(var1);
        if (var2 != -1)
            this.skipBits(var1);

        return var2;
    }

    public int readBitsSafe(int var1) {
        int var2 = this.peekBits(var1);
        if (var2 != -1)
            this.skipBits(var1);

        return var2;
    }

    public int getBitCount() {
        return this.bitCount;
    }

    public int available() {
        // Counts whole buffered bytes as available; for example 3 unread bytes plus 12 buffered
        // bits gives 4.
        return this.end - this.pos + (this.bitCount >> 3);
    }

    public void alignToByte() {
        // Drops the partial-byte bits so that the next read starts on a byte boundary.
        this.bitBuffer >>= this.bitCount & 7;
        this.bitCount &= 0xfff8;
    }

    public boolean isEmpty() {
        return this.pos == this.end;
    }

    public int readBytes(byte[] var1, int var2, int var3) {
        int var4;
        for(var4 = 0; this.bitCount > 0 && var3 > 0; ++var4) {
            var1[var2++] = (byte)this.bitBuffer;
            this.bitBuffer >>= 8;
            this.bitCount -= 8;
            --var3;
        }

        if (var3 == 0)
            return var4;

        int var5 = this.end - this.pos;
        if (var3 > var5)
            var3 = var5;

        System.arraycopy(this.data, this.pos, var1, var2, var3);
        this.pos += var3;
        // Keeps an even count of unread bytes: an odd remainder is moved into the bit buffer, so
        // two-byte loads never overrun.
        if ((this.pos - this.end & 1) != 0) {
            this.bitBuffer = this.data[this.pos++] & 255;
            this.bitCount = 8;
        }

        var4 += var3;
        return var4;
    }

    public void appendInput(byte[] var1, int var2, int var3) throws ConfigException {
        byte[] var4;
        // Unread bytes are put ahead of the new input so no data is lost when the array is
        // replaced.
        if (this.pos < this.end) {
            // There is unread data we need to handle
            var4 = new byte[var3 + this.end - this.pos];
            System.arraycopy(this.data, this.pos, var4, 0, this.end - this.pos);
            System.arraycopy(var1, var2, var4, this.end - this.pos, var3);
            var1 = var4;
            var2 = 0;
            var3 = var1.length;
        }

        var4 = var1;
        int var6 = var2 + var3;
        if (var2 < 0 || var6 > var4.length || var2 > var6)
            throw new ConfigException(199, "Argument out of range");

        // Odd-length input takes its first byte into the bit buffer, leaving an even remainder for
        // the paired loads.
        if ((var3 & 1) != 0) {
            this.bitBuffer |= (var1[var2++] & 255) << this.bitCount;
            this.bitCount += 8;
        }

        this.data = var1;
        this.pos = var2;
        this.end = var6;
    }
}
