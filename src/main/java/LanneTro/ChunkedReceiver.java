/*
 * Buffers bytes from a writer into large fixed-size chunks and hands them to a reader that parses
 * CR-terminated lines and counted byte runs. appendData fills the current write chunk and, when
 * the next piece would not fit, queues that chunk and wakes the reader. signalEnd queues the last
 * chunk, marks the end and informs any listener. On the reading side, nextChunk waits on the
 * shared lock until the needed chunk is queued. Both sides share the chunk list and the lock.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ChunkedReceiver {
    private RedisCommandGroup stream;
    private ChunkListener listener;
    private java.lang.Object lock = new java.lang.Object();
    /**
     * Upper bound in milliseconds for each single wait in waitForData; a timed-out wait simply
     * returns and nextChunk waits again.
     */
    private int timeoutMillis = 10000;
    private List<DataChunk> chunks;
    private DataChunk currentChunk;
    private DataChunk writeChunk;
    private int readIndex;
    private boolean ended = false;
    /**
     * Each chunk holds 4,096,000 bytes, so a single appendData count must not exceed this or
     * System.arraycopy throws.
     */
    private static final int CHUNK_SIZE = 4096000;

    public ChunkedReceiver(RedisCommandGroup request) {
        readIndex = 0;
        stream = request;
        currentChunk = null;
        writeChunk = new DataChunk();
        // Synchronized because the writer adds chunks while the reader reads size and entries.
        chunks = Collections.synchronizedList(new ArrayList<DataChunk>());
    }

    /**
     * A listener set after the end was signalled is told at once.
     */
    public void setListener(ChunkListener listener) throws FunctionException {
        boolean wasEnded;
        synchronized (lock) {
            this.listener = listener;
            wasEnded = ended;
        }
        // The listener is called outside the lock so its code never runs while the lock is held.
        if (wasEnded) {
            listener.onEnd();
        }
    }

    public void clearChunks() {
        chunks.clear();
    }

    public void clear() { clearChunks(); }

    public void close() { clearChunks(); }

    public void flushStream() throws FunctionException {
        // The stream is advanced first, and flushed only if that leaves it ready.
        stream.advance();
        if (stream.isReady()) {
            stream.flush();
        }
    }

    public void signalEnd() throws FunctionException {
        ChunkListener current;
        synchronized (lock) {
            // The partly filled write chunk is queued even if empty, so a waiting reader always
            // has a final chunk to reach.
            chunks.add(writeChunk);
            ended = true;
            lock.notify();
            current = listener;
        }

        if (current != null) {
            current.onEnd();
        }
    }

    void appendData(byte[] buffer, int i, int count) throws FunctionException {
        // Rolls over when the remaining space, CHUNK_SIZE minus end, is smaller than count; a
        // piece is never split across two chunks.
        if (count > CHUNK_SIZE - writeChunk.end) {
            writeChunk.last = true;
            chunks.add(writeChunk);
            writeChunk = new DataChunk();

            // Only the notify needs the lock; adding to the synchronized list is already
            // thread-safe.
            synchronized (lock) {
                lock.notify();
            }
        }
        System.arraycopy(buffer, i, writeChunk.data, writeChunk.end, count);
        writeChunk.end += count;
    }

    boolean isReadable() {
        return stream.isDone();
    }

    /**
     * Scans from start for the first CR byte (13) and decodes the bytes before it; if none is
     * found the rest of the chunk is returned.
     */
    String readLine() throws FunctionException {
        DataChunk chunk = nextChunk();
        int j = chunk.start;
        while (j < chunk.end) {
            if (chunk.data[j] == 13) {
                break;
            }
            j++;
        }

        int count = j - chunk.start;
        String s = StringUtil.decodeBytes(chunk.data, chunk.start, count);
        // Skips the CR and the byte after it; for data "OK\r\n" at start 0, j is 2, the result is
        // "OK" and start becomes 4.
        chunk.start += count + 2;
        return s;
    }

    String readBytes(int count) throws FunctionException {
        DataChunk chunk = nextChunk();
        String s = StringUtil.decodeBytes(chunk.data, chunk.start, count);
        // Also skips two trailing bytes; with count 5 at start 0, start becomes 7.
        chunk.start += count + 2;
        return s;
    }

    private void waitForData() throws FunctionException {
        synchronized (lock) {
            try {
                // Waits for a notify from appendData or signalEnd, or for the timeout; only an
                // interrupt turns into a FunctionException.
                lock.wait(timeoutMillis);
            } catch (InterruptedException e) {
                throw new FunctionException("RedisDataReceiver", "Receiving data timeout.");
            }
        }
    }

    /**
     * Returns the same chunk until its start reaches end, then waits for and moves to the next
     * queued chunk; the very first call waits for chunk 0.
     */
    private DataChunk nextChunk() throws FunctionException {
        if (currentChunk == null) {
            while (readIndex >= chunks.size()) {
                waitForData();
            }
            currentChunk = chunks.get(readIndex);
        } else if (currentChunk.start >= currentChunk.end) {
            while (readIndex + 1 >= chunks.size()) {
                waitForData();
            }
            readIndex++;
            currentChunk = chunks.get(readIndex);
        }
        return currentChunk;
    }

    /**
     * A chunk's readable bytes run from start to end; the writer advances end and the reader
     * advances start.
     */
    class DataChunk {
        public boolean last;
        public int start;
        public int end;
        public byte[] data;

        public DataChunk() {
            data = new byte[CHUNK_SIZE];
        }
    }
}
