/*
 * Wraps a stream so reading starts after a number of skipped bytes and returns at most a given
 * count, or everything when that count is -1. Only read() is overridden, so the inherited bulk
 * reads go through it byte by byte.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class RangeInputStream extends InputStream
{
    private InputStream source;
    private IOException skipError;
    private long remaining;
    private boolean closeSource;

    /**
     * The skip happens at once; short skips are repeated. A skip that cannot reach the position,
     * or fails, is stored and rethrown on the first read rather than here.
     */
    RangeInputStream(InputStream source, long skip, long remaining, boolean closeSource) {
        this.skipError = null;
        this.closeSource = true;
        this.source = source;

        try {
            long left = skip;
            while(left > 0L) {
                long n = source.skip(left);
                if(n <= 0L) {
                    // A skip of zero may mean a stall rather than the end, so one byte is read to
                    // tell them apart.
                    if(source.read() == -1) {
                        break;
                    }
                    n = 1L;
                }
                left -= n;
            }
            if(left != 0L) {
                this.skipError = new IOException();
            }
        } catch (IOException e) {
            this.skipError = e;
        }

        this.remaining = remaining;
        this.closeSource = closeSource;
    }

    public int read() throws IOException {
        if(this.skipError != null) {
            throw this.skipError;
        } else if(this.remaining == -1L) {
            return this.source.read();
        } else if(this.remaining > 0L) {
            // The count drops even when the source is already at its end.
            --this.remaining;
            return this.source.read();
        } else {
            return -1;
        }
    }

    public void close() throws IOException {
        // The source stays open when closeSource was false.
        if(this.closeSource) {
            this.source.close();
        }

    }
}
