/*
 * Abstract packet stream that moves bytes through a fixed 131072-byte buffer in both directions,
 * with subclasses supplying fillBuffer and flushBuffer. On the read side, getLength and readInto
 * consume buffer between readPos and writePos and call fillBuffer whenever it is drained.
 * readInput is the helper that draws from the input source under a byte limit and, once a limited
 * run is used up, reads the next length header from that same input. On the write side, write
 * packs bytes into buffer and flush hands them to flushBuffer. writeChunk sends a header byte
 * once, then passes data straight to output or, in new format, regroups it into 131072-byte
 * length-prefixed chunks, and finish emits what remains.
 */
package GardeZa;

/**
 * Buffered packet stream.
 * This class handles the low level streaming between the packet and its
 * input or output using an internal buffer.
 */
abstract class BufferedFilter extends BaseAttribute implements ReadableSource, ChunkSink {
    /**
     * Shared by both directions: reads take bytes from readPos up to writePos, writes append at
     * writePos.
     */
    protected byte[] buffer;
    protected int writePos;
    protected int readPos;

    private ChunkSink output;
    /**
     * Makes writeChunk emit the header byte and the body only on its first call.
     */
    private boolean firstWrite;
    private ReadableSource input;
    /**
     * Set from isPartialLength of each length header read; readInput reads another header only
     * while this is true.
     */
    private boolean lastBlock;
    /**
     * Bytes readInput may still take from input, with -1 meaning unlimited. It starts at 0, so
     * readInput returns -1 until setLimit is called.
     */
    private int limit;

    /**
     * New-format bytes not yet written out: writeChunk emits full 131072-byte chunks from it, and
     * finish writes the rest as the last chunk.
     */
    private ByteBuffer2 pending;

    public BufferedFilter() {
        buffer = new byte[131072];
        limit = 0;
        lastBlock = false;
        input = null;
        firstWrite = true;
        output = null;
        readPos = 0;
        writePos = 0;
        pending = new ByteBuffer2();
        pending.clear();
    }

    @Override
    public boolean isBuffered() {
        return true;
    }

    public abstract int getBufferedCount();

    /**
     * @param limit Maximum number of bytes to read. Negative values mean no limit.
     */
    public void setLimit(int limit) {
        if (limit < 0) {
            limit = -1;
        }

        this.limit = limit;
    }

    public void setLastBlock(boolean last) {
        this.lastBlock = last;
    }

    public void setInput(ReadableSource input) {
        this.input = input;
    }

    public void setOutput(ChunkSink output) {
        this.output = output;
    }

    protected int getLimit() {
        return limit;
    }

    protected boolean isLastBlock() {
        return this.lastBlock;
    }

    protected boolean hasInput() {
        return this.input != null;
    }

    protected boolean hasOutput() {
        return this.output != null;
    }

    /**
     * Returns the next byte as 0-255, refilling when drained, and returns -1 when fillBuffer
     * leaves writePos at 0, which is how a subclass signals the end of data.
     */
    public int getLength() throws CodedException2 {
        if (readPos >= writePos) {
            fillBuffer();
            if (writePos == 0) {
                return -1;
            }
        }

        return ((int) buffer[readPos++] & 0xFF);
    }

    /**
     * Fills data from index 0 and returns how many bytes were stored, which can be fewer than
     * length when a refill comes back empty; it returns -1 only when not even the first byte
     * exists. E.g. length 5 with 3 bytes left: 1 byte comes from getLength, 2 are copied, then a
     * refill supplies the rest or the call returns 3.
     */
    public int readInto(byte[] data, int length) throws CodedException2 {
        int b = getLength();
        if (b == -1) {
            return b;
        }
        data[0] = (byte) b;
        length--;
        int n = 0;
        int r = 1;
        while (length > 0) {
            if (readPos >= writePos) {
                fillBuffer();
                if (writePos == 0) {
                    return r;
                }
            }

            n = length < (writePos - readPos) ? length : (writePos - readPos);
            ArmorUtil.copy(buffer, readPos, data, r, n);
            length -= n;
            readPos += n;
            r += n;
        }

        return r;
    }

    /**
     * Only rewinds readPos, so the bytes already in buffer up to writePos can be read again.
     */
    public void reset() {
        readPos = 0;
    }

    /**
     * Copies in pieces and flushes whenever the buffer is full; the loop progresses only if
     * flushBuffer lowers writePos below 131072. E.g. writePos 131000 and 200 bytes: 72 are copied,
     * flush runs, then 128 follow.
     */
    public void write(byte[] data, int length) throws CodedException2 {
        int n;
        int offset = 0;
        while (length > 0) {
            if (writePos >= 131072) {
                flush();
            }

            n = ArmorUtil.min(length, 131072 - writePos);
            ArmorUtil.copy(data, offset, buffer, writePos, n);
            writePos += n;
            offset += n;
            length -= n;
        }
    }

    /**
     * Requires output to be set; output.flush runs after flushBuffer so the subclass's bytes reach
     * it first.
     */
    public void flush() throws CodedException2 {
        flushBuffer();
        output.flush();
    }

    /**
     * Flushes the buffer, writes any pending data as a final length-prefixed
     * chunk and, when requested, finishes the output as well.
     */
    public void finish(boolean forRestart) throws CodedException2 {
        flush();
        beforeFinish();

        if (pending.size() > 0) {
            ByteBuffer2 v2 = new ByteBuffer2();
            BaseAttribute.writeLength(v2, pending.size(), false);
            output.write(v2.getBytes(), v2.size());
            output.write(pending.getBytes(), pending.size());
            pending.clear();
        }

        if (forRestart ) {
            output.finish(forRestart);
        }
    }

    protected abstract void fillBuffer() throws CodedException2;

    /**
     * Throws code 105 when there is no input. A non-negative limit caps length, and the call
     * returns -1 once the limit is 0. After each read the limit shrinks, and at 0
     * writeLengthPrefix reads the next header to set a new one. E.g. limit 10 and length 4096: 10
     * bytes are read, the limit becomes 0, and the next header is read.
     */
    protected int readInput(byte[] data, int length) throws CodedException2 {
        int n;
        if (input == null) {
            throw new CodedException2(105, ArmorUtil.errorMessage(105));
        }

        if (getLimit() >= 0) {
            length = ArmorUtil.min(length, getLimit());
        }

        if (length <= 0) {
            return -1;
        }

        n = input.readInto(data, length);
        if (n < 0) {
            return n;
        }

        if (getLimit() >= 0) {
            setLimit(getLimit() - n);

            if (getLimit() == 0) {
                writeLengthPrefix();
            }
        }

        return n;
    }

    protected abstract void flushBuffer() throws CodedException2;

    protected void beforeFinish() throws CodedException2 {

    }

    /**
     * Writes the header on the first call; in new format the data is collected
     * and written as length-prefixed chunks.
     */
    protected void writeChunk(byte[] data, int length) throws CodedException2 {
        // In new format the body is kept in pending so it counts towards the first length-prefixed
        // chunk instead of going out on its own.
        if (firstWrite) {
            ByteBuffer2 v2 = new ByteBuffer2();
            writeHeaderByte(v2);
            output.write(v2.getBytes(), v2.size());
            pending.clear();

            if (isNewFormat()) {
                pending.append(getBody(), bodyLength());
            } else {
                output.write(getBody(), bodyLength());
            }

            firstWrite = false;
        }

        if (isNewFormat()) {
            pending.append(data, length);

            // The test is strictly greater-than, so exactly 131072 bytes stay pending for finish.
            // E.g. 300000 pending: two full chunks flagged partial are written and 37856 bytes
            // remain.
            while (pending.size() > 131072) {
                ByteBuffer2 v2 = new ByteBuffer2();
                BaseAttribute.writeLength(v2, 131072, true);
                output.write(v2.getBytes(), v2.size());
                output.write(pending.getBytes(), 131072);
                pending.discard(131072);
            }

        } else {
            output.write(data, length);
        }
    }

    /**
     * Reads the next length header from input. It takes the first byte, then as many more as
     * parseLength reports (data holds at most 5), then sets the new limit and lastBlock from them.
     * Runs only in new format, while lastBlock is set and input exists; running out of input
     * mid-header throws code 105.
     */
    private void writeLengthPrefix() throws CodedException2 {
        int n;

        if (isNewFormat() && isLastBlock() && hasInput()) {
            byte[] data = new byte[5];
            int value = input.getLength();

            if (value < 0) {
                throw new CodedException2(105, ArmorUtil.errorMessage(105));
            }
            data[0] = (byte) value;

            n = parseLength(data, isNewFormat(), true);

            for (int i = 0; i < n; i++) {
                int next = input.getLength();

                if (next < 0) {
                    throw new CodedException2(105, ArmorUtil.errorMessage(105));
                }
                data[i + 1] = (byte) next;
            }

            setLimit(parseLength(data, isNewFormat(), false));
            setLastBlock(BaseAttribute.isPartialLength(data[0]));
        }
    }

    /**
     * New format is 0x80|0x40 plus the low six tag bits, so tag 11 gives 0xCB. Old format is 0x80,
     * the low four tag bits shifted left by two, and 0x03, so tag 11 gives 0xAF.
     */
    private void writeHeaderByte(ByteBuffer2 w) {
        int value;

        if (isNewFormat()) {
            value = (0x40 | ((getTag() & 0x3F)));
            value |= 0x80;
            w.append((byte) (value & 0xFF));
        } else {
            value = (((getTag() & 0x0F) << 2) | 0x03);
            value |= 0x80;
            w.append((byte) (value & 0xFF));
        }
    }
}
