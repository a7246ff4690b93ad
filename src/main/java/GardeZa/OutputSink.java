/*
 * Output channel contract for writing primitives, strings, records and raw bytes, with flushing,
 * auto-flush control, finishing and closing.
 */
package GardeZa;

import java.io.IOException;

interface OutputSink {
    void writeInt(int i);

    void writeBoolean(boolean z) throws IOException;

    void writeRecord(DataRecord dataRecord) throws IOException, ErrorUtil;

    void flushBuffer() throws ErrorUtil, IOException;

    /**
     * Only calls flushBuffer, so implementers need to supply flushBuffer alone.
     */
    default void flush() throws IOException { flushBuffer(); }

    void setAutoFlush(boolean z);

    void write(byte[] bArr, int i, int i2) throws IOException;

    void write(int i) throws IOException;

    void finish() throws ErrorUtil, IOException;

    void close() throws IOException;

    void writeString(String str);

    void writeLong(long j);
}
