package LanneTro;

/**
 * Buffers incoming bytes and hands them to onBlockReady in runs of the set block length.
 */
class BlockBuffer {
    private TextBuffer3 buffer = new TextBuffer3();
    private int remaining;
    private int offset;

    public BlockBuffer() {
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

    public void setBlockLength(int length) {
        this.remaining = length;
    }

    /**
     * Example: with a block length of 4 and an empty buffer, 10 bytes emit blocks at 0 and 4, keep
     * 2 buffered, and return 10.
     */
    public int write(byte[] data, int position, int length) {
        int totalConsumed = position;
        int bytesStored = length;
        this.buffer.append(java.util.Arrays.copyOfRange(data, position, position + length), length);
        // The loop never runs while the block length is 0, so the data is appended and 0 is
        // returned.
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
            onBlockReady(this.buffer.getData(), this.offset, j);
            this.offset += j;
        }
        return totalConsumed - position;
    }

    /**
     * No-op hook for subclasses; data is the buffer's backing array.
     */
    public void onBlockReady(byte[] data, int position, int length) {
    }
}
