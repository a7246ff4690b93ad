package GardeZa;

/**
 * Marks the filter as not synchronous. Draining only flushes what is pending.
 */
class AsyncFlushTask extends ByteFilter2 {
    public AsyncFlushTask() {
        this.synchronous = false;
    }

    @Override
    protected void drain() {
        this.flushPending();
    }
}
