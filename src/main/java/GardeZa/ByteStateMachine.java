package GardeZa;

/**
 * Reads a header as a run of fixed-length blocks: expect sets the length of the next block, and
 * each block, once all its bytes are in, goes to onData, which sets the length of the one after
 * it (0 ends the run).
 */
abstract class ByteStateMachine {
    private ByteBuffer2 buffer = new ByteBuffer2();
    private int remaining;
    private int offset;

    public ByteStateMachine() {
        reset();
    }

    public boolean isEmpty() {
        return this.remaining == 0;
    }

    public void reset() {
        this.buffer.clear();
        this.remaining = 0;
        this.offset = 0;
    }

    public void expect(int length) {
        this.remaining = length;
    }

    /**
     * Takes length bytes of data from position and hands on each block that is complete. Returns
     * how many of the bytes were taken up by the blocks handed on and the block still pending.
     */
    public int write(byte[] data, int position, int length) {
        int totalConsumed = position;
        int bytesStored = length;
        byte[] part = new byte[length];
        System.arraycopy(data, position, part, 0, length);
        this.buffer.append(part, length);
        while (this.remaining > 0 && bytesStored > 0) {
            int availableBytes = this.buffer.length() - this.offset;
            if (this.remaining > availableBytes) {
                totalConsumed += bytesStored;
                bytesStored = 0;
                break;
            }
            int consumedFromLocal = availableBytes - this.remaining;
            int consumedFromData = bytesStored - consumedFromLocal;
            totalConsumed += consumedFromData;
            bytesStored -= consumedFromData;
            int j = this.remaining;
            onData(this.buffer.bytes, this.offset, j);
            this.offset += j;
        }
        return totalConsumed - position;
    }

    /**
     * A complete block; subclasses read it and call expect for the next one.
     */
    public abstract void onData(byte[] data, int offset, int length);
}
