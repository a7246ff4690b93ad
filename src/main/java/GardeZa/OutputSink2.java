/*
 * Interface for a byte sink that can be enabled, written in ranges, flushed and closed.
 */
package GardeZa;

import java.io.IOException;

interface OutputSink2 {
    void setEnabled(boolean enabled);

    void write(byte[] data, int offset, int length) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
